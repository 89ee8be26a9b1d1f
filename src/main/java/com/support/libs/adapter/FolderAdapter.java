/*
 * Lists image folders, with an extra first row that stands for all images. Position 0 shows the
 * total count and the first group's cover, and position n shows the group at index n - 1, so
 * getCount, getFolder and bindView all shift by one. selectedIndex marks one row with the
 * indicator and is compared against these shifted positions.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.support.libs.R;
import com.support.libs.model.Group;

import java.util.List;

public class FolderAdapter extends BaseListAdapter<Group> {
    int selectedIndex = 0;

    public FolderAdapter(Context context, List<Group> values, int layoutId) {
        super(context, values, layoutId);
    }

    /**
     * Sums the image counts of all groups; for groups of 3 and 5 images the first row shows 8.
     */
    private int countAllImages() {
        int size = 0;
        if (items != null && items.size() > 0) {
            for (Group group : items) {
                size += group.items.size();
            }
        }

        return size;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    @Override
    protected View newView(int position) {
        FolderHolder holder = new FolderHolder();

        View view = inflater.inflate(layoutId, null);

        holder.cover = (ImageView)view.findViewById(R.id.cover);
        holder.name = (TextView)view.findViewById(R.id.name);
        holder.size = (TextView)view.findViewById(R.id.size);
        holder.indicator = (ImageView)view.findViewById(R.id.indicator);

        view.setTag(holder);

        return view;
    }

    @Override
    protected void bindView(View view, int position) {
        FolderHolder holder = (FolderHolder)view.getTag();
        Group item = null;

        if (position == 0) {
            // With no groups, the all-images row has no cover and a count of zero.
            item = items.size() > 0 ? items.get(0) : null;
            holder.name.setText(context.getString(R.string.folder_all));
            holder.size.setText(countAllImages() + context.getString(R.string.zhang));
        } else if (position <= items.size()) {
            item = items.get(position - 1);
            holder.name.setText(item.name);
            holder.size.setText(item.items.size() + context.getString(R.string.zhang));
        }

        if (selectedIndex == position) {
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            holder.indicator.setVisibility(View.INVISIBLE);
        }

        // The cover is loaded through Glide from the name of the group's item field.
        if (item != null) {
            Glide.with(context)
                    .load(item.item.name)
                    .into(holder.cover);
        }
    }

    class FolderHolder {
        ImageView cover;
        TextView name;
        TextView size;
        ImageView indicator;
    }

    /**
     * A null or empty argument clears the current list in place instead of replacing it, so items
     * must already be non-null.
     */
    public void setFolders(List<Group> folders) {
        if (folders != null && folders.size() > 0) {
            items = folders;
        } else {
            items.clear();
        }

        notifyDataSetChanged();
    }

    public Group getFolder(int position) {
        // Position 0 is the all-images row and has no folder; every other position maps to index
        // position - 1.
        return position == 0 ? null : items.get(position - 1);
    }

    public void setSelectedIndex(int index) {
        if (selectedIndex != index) {
            selectedIndex = index;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
