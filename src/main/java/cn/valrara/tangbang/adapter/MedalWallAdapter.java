/*
 * Shows medal groups in a two-column grid from a cursor, each cell with the group picture, its
 * name and how many medals the user has earned in it. The constructor derives the picture size
 * from the screen width, and each MedalWallHolder applies that size when it is created. bindHolder
 * then fills the name, the count text and the picture from the "medal_group_name",
 * "user_current_level" and "group_image" columns.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;

public class MedalWallAdapter extends CursorRecyclerAdapter {

    public Context activityContext;

    /**
     * Picture width and height in pixels, shared by every holder.
     */
    private int itemWidth;
    private int itemHeight;

    public MedalWallAdapter(Activity context, Cursor cursor) {
        super(context, cursor);
        activityContext = context;

        Resources resources = activityContext.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Three margins are taken from the screen width and the rest is split in two; a 1080-pixel
        // screen with a 20-pixel margin gives a width of (1080 - 60) / 2 = 510.
        itemWidth = (metrics.widthPixels - resources.getDimensionPixelOffset(R.dimen.medal_wall_mid_margin) * 3) / 2;
        // Height is the width scaled by a fixed factor and truncated; a width of 510 gives a
        // height of 582.
        itemHeight = (int) (itemWidth * 1.1428572F);
    }

    public MedalWallHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.medal_wall_gridview_item, parent, false);
        return new MedalWallHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindHolder((MedalWallHolder) holder, cursor);
    }

    public void bindHolder(MedalWallHolder holder, Cursor cursor) {
        if (cursor == null) return;
        String medalGroupName = cursor.getString(cursor.getColumnIndex("medal_group_name"));
        // Read as a string so that a null column value can be caught by the empty check below.
        String userCurrentLevel = cursor.getString(cursor.getColumnIndex("user_current_level"));
        holder.nameView.setText(medalGroupName);
        // An empty or null level shows a count of 0; any other value is placed as it is between
        // the same prefix and suffix.
        if (TextUtils.isEmpty(userCurrentLevel)) {
            holder.levelView.setText("已获得0枚");
        } else {
            holder.levelView.setText("已获得" + userCurrentLevel + "枚");
        }
        String imgUrl = cursor.getString(cursor.getColumnIndex("group_image"));
        // Reset first, so a reused cell without a URL shows the default picture.
        holder.picView.setImageResource(R.drawable.default_img);
        if (!TextUtils.isEmpty(imgUrl) && !imgUrl.equals("null")) {
            Glide.with(activityContext).load(imgUrl).placeholder(R.drawable.default_img).into(holder.picView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class MedalWallHolder extends RecyclerView.ViewHolder {

        public ImageView picView;
        public TextView nameView;
        public TextView levelView;

        public MedalWallHolder(View itemView) {
            super(itemView);
            picView = (ImageView) itemView.findViewById(R.id.iv_pic);
            ViewGroup.LayoutParams layoutParams = picView.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            picView.setLayoutParams(layoutParams);

            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            levelView = (TextView) itemView.findViewById(R.id.tv_level);
        }
    }

}
