/*
 * Lays out the medals of one group in a three-column grid from a cursor. It marks the medal the
 * user has chosen and shows an earned or unearned picture for each medal. The constructor works
 * out a square cell size from the screen width, and each MedalDetailHolder applies that size to
 * its picture when created. bindHolder reads the saved choice (level and group id) from
 * preferences when row 0 is bound, keeps it in fields, and compares every row against it.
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
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.util.CommonUtils;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;

public class MedalDetailAdapter extends CursorRecyclerAdapter {

    public Context activityContext;

    /**
     * Cell side in pixels, shared by every holder this adapter creates.
     */
    private int itemWidth;
    private int itemHeight;
    private String savedLevel;
    private String savedMedalId;

    public MedalDetailAdapter(Activity context, Cursor cursor) {
        super(context, cursor);
        activityContext = context;

        Resources resources = activityContext.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Room for four spacings is taken from the screen width and the rest is split three ways;
        // a 1080-pixel screen with 30-pixel spacing gives (1080 - 120) / 3 = 320.
        itemWidth = (metrics.widthPixels - resources.getDimensionPixelOffset(R.dimen.medal_type_spacing) * 4) / 3;
        itemHeight = itemWidth;
    }

    public MedalDetailHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.medal_detail_gridview_item, parent, false);
        return new MedalDetailHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindHolder((MedalDetailHolder) holder, cursor);
    }

    public void bindHolder(MedalDetailHolder holder, Cursor cursor) {
        if (cursor == null) return;

        // The saved choice is read again only when the first row is bound; other rows reuse the
        // values from the last read.
        if (cursor.getPosition() == 0) {
            savedLevel = PrefHelper.getString2(activityContext, "prefs_medal_level", "0");
            savedMedalId = PrefHelper.getString2(activityContext, "prefs_medal_id", "0");
        }

        String medalName = cursor.getString(cursor.getColumnIndex("medal_name"));
        int medalLevel = cursor.getInt(cursor.getColumnIndex("medal_level"));
        int medalGroupId = cursor.getInt(cursor.getColumnIndex("medal_group_id"));
        int userCurrentLevel = cursor.getInt(cursor.getColumnIndex("user_current_level"));
        // Both the saved level and the saved group id must match this row to show the chosen mark;
        // with the "0" defaults, only a row with level 0 in group 0 would match.
        if (CommonUtils.toInt(savedLevel) == medalLevel && CommonUtils.toInt(savedMedalId) == medalGroupId) {
            holder.selectedView.setVisibility(View.VISIBLE);
        } else {
            holder.selectedView.setVisibility(View.GONE);
        }
        holder.nameView.setText(medalName);
        String imageUrl;
        // A user level at or above this medal's level counts as earned, so the earned-image column
        // is used; user level 2 gives earned pictures for levels 1 and 2 and the plain one for
        // level 3.
        if (userCurrentLevel >= medalLevel) {
            imageUrl = cursor.getString(cursor.getColumnIndex("medal_image_get"));
        } else {
            imageUrl = cursor.getString(cursor.getColumnIndex("medal_image"));
        }
        // Reset first, so a reused cell with no URL shows the default medal picture instead of the
        // previous one.
        holder.picView.setImageResource(R.drawable.default_medal_img);
        if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equals("null")) {
            Glide.with(activityContext).load(imageUrl).placeholder(R.drawable.default_img).into(holder.picView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class MedalDetailHolder extends RecyclerView.ViewHolder {

        public ImageView picView;
        public ImageView selectedView;
        public TextView nameView;

        public MedalDetailHolder(View itemView) {
            super(itemView);
            picView = (ImageView) itemView.findViewById(R.id.iv_pic);
            selectedView = (ImageView) itemView.findViewById(R.id.iv_pic_selected);

            // Sizes the picture to the square cell computed in the adapter's constructor.
            ViewGroup.LayoutParams layoutParams = picView.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            picView.setLayoutParams(layoutParams);

            nameView = (TextView) itemView.findViewById(R.id.tv_name);
        }

    }

}
