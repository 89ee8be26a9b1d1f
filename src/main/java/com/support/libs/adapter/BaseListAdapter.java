/*
 * Base for list adapters backed by a List. It reports the size and bounds-checked items, and
 * getView creates a row through newView only when no recycled view is passed, then always calls
 * bindView. Subclasses therefore set all per-row state in bindView.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected final LayoutInflater inflater;   // 填充视图布局的对象
    protected Context context;
    protected List<T> items;

    protected int layoutId;
    protected int itemWidth;

    public BaseListAdapter(Context context, List<T> values, int layoutId) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.items = values;

        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for negative or out-of-range positions rather than throwing.
        return items != null && position < items.size() && position > -1 ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row shares id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = newView(position);
        }

        bindView(view, position);

        return view;
    }

    protected abstract View newView(int position);

    protected abstract void bindView(View view, int position);
}
