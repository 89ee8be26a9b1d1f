/*
 * Lists friends to choose from: each cursor row's nick_name fills a text view, and its head_icon
 * URL is loaded into an avatar with Glide. A generic default head is the placeholder. The base
 * CursorRecyclerAdapter inflates item_choose_friend via onCreateViewHolder and passes each
 * positioned row to bindItem through bindViewHolder.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;

public class FriendChooseAdapter extends CursorRecyclerAdapter {

    public Context context;

    public FriendChooseAdapter(Activity activity, Cursor cursor) {
        super(activity, cursor);
        context = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public FriendViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_friend, parent, false);
        return new FriendViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        bindItem((FriendViewHolder) viewHolder, cursor);
    }

    public void bindItem(FriendViewHolder holder, Cursor c) {
        if (null != c) {
            String friendName = c.getString(c.getColumnIndex("nick_name"));
            String headIcon = c.getString(c.getColumnIndex("head_icon"));
            holder.nameText.setText(friendName);
            // A null or empty head_icon skips the image request and shows the default head.
            if (!TextUtils.isEmpty(headIcon)) {
                Glide.with(context).load(headIcon)
                        .placeholder(R.drawable.user_default_head)
                        .into(holder.avatarImage);
            } else {
                // Clearing first cancels any Glide load still pending for this recycled ImageView,
                // so it cannot later replace the default head with another friend's picture.
                Glide.clear(holder.avatarImage);
                holder.avatarImage.setImageResource(R.drawable.user_default_head);
            }
        }
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView avatarImage;

        public FriendViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.item_1);
            avatarImage = (ImageView) view.findViewById(R.id.item_0);
        }
    }
}
