/*
 * Binds a cursor of experts to list rows that show nickname, field of expertise, title and avatar.
 * onCreateViewHolder creates the rows and bindViewHolder fills them, reading each column by name
 * from the cursor's current row. The avatar is loaded from its URL by Glide, or falls back to a
 * bundled default picture chosen by the sex column.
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

public class ExpertAdapter extends CursorRecyclerAdapter {
    /**
     * Holds the activity passed in. Glide's image requests are tied to it.
     */
    public Context activityContext;

    public ExpertAdapter(Activity context, Cursor c) {
        super(context, c);
        this.activityContext = context;
        context.getResources();
    }

    public ExpertViewHolder createExpertViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_expert_item_layout, parent, false);
        ExpertViewHolder holder = new ExpertViewHolder(itemView);
        return holder;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindExpertViewHolder((ExpertViewHolder) holder, cursor);
    }

    public void bindExpertViewHolder(ExpertViewHolder holder, Cursor cursor) {
        if (cursor != null) {

            String name = cursor.getString(cursor.getColumnIndex("nick_name"));
            holder.nameView.setText(name);
            String desc = cursor.getString(cursor.getColumnIndex("areas_of_expertise"));
            holder.descView.setText(desc);
            String title = cursor.getString(cursor.getColumnIndex("title"));
            holder.titleView.setText(title);
            String avatar = cursor.getString(cursor.getColumnIndex("head_icon"));

            // Defaults to the woman's head picture. Only a sex value of exactly 1 switches to the
            // man's, so 0 or 2 keep the woman's.
            int avatarRes = R.drawable.user_default_head_woman;
            int sex = cursor.getInt(cursor.getColumnIndex("sex"));
            if (sex == 1) {
                avatarRes = R.drawable.user_default_head_man;
            }


            // An empty URL or the literal text "null" counts as no avatar and shows the default
            // picture directly. Otherwise the default picture is the placeholder while Glide loads
            // the remote image and center-crops it into the view.
            if (!TextUtils.isEmpty(avatar) && !avatar.equals("null")) {
                Glide.with(activityContext).load(avatar).centerCrop().placeholder(avatarRes).into(holder.headImage);
            } else {
                // Setting the resource explicitly also replaces whatever image a reused holder
                // showed for its previous row.
                holder.headImage.setImageResource(avatarRes);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createExpertViewHolder(parent, viewType);
    }

    public class ExpertViewHolder extends RecyclerView.ViewHolder {
        ImageView headImage;
        TextView nameView;
        TextView descView;
        TextView titleView;

        public ExpertViewHolder(View itemView) {
            super(itemView);
            headImage = (ImageView) itemView.findViewById(R.id.expert_head);
            nameView = (TextView) itemView.findViewById(R.id.expert_name);
            titleView = (TextView) itemView.findViewById(R.id.expert_title);
            descView = (TextView) itemView.findViewById(R.id.expert_desc);
        }
    }
}
