/*
 * Supplies an AdapterView with a list of selected photo paths, one image cell per path. getView
 * reuses a recycled cell together with the PhotoViewHolder stored in its tag. loadImage then loads
 * the path with Glide into the cell's photo view.
 */
package cn.valrara.tangbang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApp;

import com.bumptech.glide.Glide;

import java.util.List;

public class PhotoSelectAdapter extends BaseAdapter {
    private class PhotoViewHolder {
        ImageView photoView, deleteView;
    }

    private Context context;
    private List<String> paths;
    private int imageSize;

    public PhotoSelectAdapter(Context context, List<String> paths) {
        this.context = context;
        // The list is kept by reference, so changes the caller makes are seen by getCount and
        // getItem on the next read.
        this.paths = paths;
        imageSize = context.getResources().getDimensionPixelOffset(R.dimen.chat_image_width) * 2;
    }

    /**
     * Does nothing for an out-of-range position or a null holder; clears the photo for an empty path.
     */
    private void loadImage(PhotoViewHolder holder, int position) {
        if (position > paths.size() - 1 || position < 0) {
            return;
        }
        if (holder == null) {
            return;
        }
        String url = paths.get(position);
        // Clearing the drawable stops a recycled cell from showing the previous path's photo; the
        // text "null" counts as no path.
        if (TextUtils.isEmpty(url) || url.equals("null")) {
            holder.photoView.setImageDrawable(null);
            return;
        } else {
            // Glide gets the application context from TangApp.appContext, so the load follows the
            // application's lifecycle rather than an activity's.
            Glide.with(TangApp.appContext).load(url).into(holder.photoView);
        }
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoViewHolder holder = null;
        if (convertView == null) {
            holder = new PhotoViewHolder();
            // The layout is inflated with no parent, so the inflater does not apply layout
            // parameters from the root of img_select_item.
            convertView = LayoutInflater.from(context).inflate(R.layout.img_select_item, null);
            holder.photoView = (ImageView) convertView.findViewById(R.id.photo_item_image);
            holder.deleteView = (ImageView) convertView.findViewById(R.id.photo_item_delete);
            convertView.setTag(holder);
        } else {
            holder = (PhotoViewHolder) convertView.getTag();
        }

        loadImage(holder, position);

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

}
