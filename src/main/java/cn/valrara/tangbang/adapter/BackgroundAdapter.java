/*
 * Shows chat background choices in a grid; each cursor row gives a bg_id and a picture URL. The
 * picture is loaded as a preview, and a mark is shown on the background the user currently uses,
 * as returned by UserManager.getBgImage. The constructor computes one preview size from the screen
 * width, and each new BackgroundViewHolder applies it to its preview, so all cells match. Binding
 * runs through onCreateViewHolder, bindViewHolder and bindItem.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.update.UserManager;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;

public class BackgroundAdapter extends CursorRecyclerAdapter {

    public Context context;

    public BackgroundAdapter(Activity activity, Cursor cursor) {
        super(activity, cursor);
        context = activity;
        Resources resources = context.getResources();
        // Two columns share the screen width minus three margins; e.g. a 1080 px screen with a 30
        // px margin gives (1080 - 90) / 2 = 495 px per preview.
        flags2 = (resources.getDisplayMetrics().widthPixels-resources.getDimensionPixelOffset(R.dimen.chat_background_margin)*3)/2;
        // The height is the width times 1.1428572, truncated to int, so a 495 px wide preview
        // becomes 565 px tall.
        lastPosition = (int) (flags2 * 1.1428572F);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public BackgroundViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.back_ground_gridview_item, parent, false);
        return new BackgroundViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        bindItem((BackgroundViewHolder) viewHolder, cursor);
    }

    public void bindItem(BackgroundViewHolder holder, Cursor c) {
        if (null != c) {
            String bgId = c.getString(c.getColumnIndex("bg_id"));
            String bgPic = c.getString(c.getColumnIndex("pic"));
            boolean isUsing = false;
            // A row counts as in use when the user has no stored background and its bg_id is
            // "default", or when the stored background equals the row's pic URL.
            if ((TextUtils.isEmpty(UserManager.getBgImage()) && TextUtils.equals("default", bgId)) ||
                    TextUtils.equals(UserManager.getBgImage(), bgPic)) {
                isUsing = true;
            }
            if (isUsing) {
                holder.selectedImage.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the mark's space, so the cell layout is the
                // same whether or not it is selected.
                holder.selectedImage.setVisibility(View.INVISIBLE);
            }
            if (!TextUtils.isEmpty(bgPic)&&!bgPic.equals("null")) {
                Glide.with(context).load(bgPic).placeholder(R.drawable.default_img).into(holder.previewImage);
            } else {
                holder.previewImage.setImageResource(R.color.background_grey);
                holder.previewImage.setBackgroundResource(R.color.background_grey);
            }
        }
    }

    public class BackgroundViewHolder extends RecyclerView.ViewHolder {

        ImageView previewImage;
        ImageView selectedImage;

        public BackgroundViewHolder(View view) {
            super(view);
            previewImage = (ImageView) view.findViewById(R.id.iv_pic);
            ViewGroup.LayoutParams params = previewImage.getLayoutParams();
            //根据屏幕宽度来设定背景图片的大小
            params.width = BackgroundAdapter.this.flags2;
            params.height = BackgroundAdapter.this.lastPosition;
            previewImage.setLayoutParams(params);
            selectedImage = (ImageView) view.findViewById(R.id.iv_selectedd);
        }

    }
}
