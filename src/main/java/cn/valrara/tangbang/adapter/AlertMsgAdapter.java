/*
 * Binds rows of a Cursor to alert-message list items. Each row's nick_name and content fill two
 * text views, and its head_icon URL is loaded into an avatar with Glide. CursorRecyclerAdapter
 * calls onCreateViewHolder to inflate alert_msg_list_item into an AlertViewHolder. It then calls
 * bindViewHolder, which casts the holder and passes it to bindItem with the cursor already on the
 * row. The gender column only chooses which default head drawable shows while the image loads or
 * when there is no icon.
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
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.util.CommonUtils;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;

public class AlertMsgAdapter extends CursorRecyclerAdapter {
    public Context context;

    public AlertMsgAdapter(Activity activity, Cursor cursor) {
        super(activity, cursor);
        context = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public AlertViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_msg_list_item, parent, false);
        return new AlertViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        bindItem((AlertViewHolder) viewHolder, cursor);
    }

    /**
     * Reads all four columns from the row the cursor is currently on; a null cursor leaves the
     * holder unchanged.
     */
    public void bindItem(AlertViewHolder holder, Cursor c) {
        if (null != c) {
            String gender = c.getString(c.getColumnIndex("gender"));
            String iconUrl = c.getString(c.getColumnIndex("head_icon"));
            String content = c.getString(c.getColumnIndex("content"));
            String nickName = c.getString(c.getColumnIndex("nick_name"));
            int defaultRes;
            // Only a gender that CommonUtils.toInt turns into 1 picks the male default head; every
            // other value, including 0, falls back to the female one.
            if (CommonUtils.toInt(gender) == 1) {
                defaultRes = R.drawable.user_default_head_man;
            } else {
                defaultRes = R.drawable.user_default_head_woman;
            }
            // Both an empty URL and the literal text "null" count as no icon, so the default head
            // is set directly instead of starting a request bound to TangApp.instance.
            if (!TextUtils.isEmpty(iconUrl) && !iconUrl.equals("null")) {
                Glide.with(TangApp.instance).load(iconUrl)
                        .centerCrop()
                        .placeholder(defaultRes)
                        .into(holder.avatarImage);
            } else {
                holder.avatarImage.setImageResource(defaultRes);
            }
            holder.nameText.setText(nickName);
            holder.contentText.setText(content);
        }
    }

    public class AlertViewHolder extends RecyclerView.ViewHolder {

        ImageView avatarImage;
        TextView nameText, contentText;

        public AlertViewHolder(View view) {
            super(view);
            avatarImage = (ImageView) view.findViewById(R.id.item_0);
            nameText = (TextView) view.findViewById(R.id.item_1);
            contentText = (TextView) view.findViewById(R.id.item_2);
        }
    }

}
