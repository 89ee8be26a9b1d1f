/*
 * Base RecyclerView adapter over a CopyOnWriteArrayList of items, giving counts and lookups that
 * treat a null list as empty.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected CopyOnWriteArrayList<T> items;
    protected Context context;

    public BaseRecyclerAdapter(Context context, CopyOnWriteArrayList<T> values) {
        items = values;
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change when items move or are inserted.
        return position;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public T getItem(int position) {
        // Yields null for -1 or for positions past the end.
        return items != null && position < items.size() && position != -1 ? items.get(position) : null;
    }
}
