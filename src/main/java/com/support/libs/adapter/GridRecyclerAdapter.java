/*
 * Lays out another adapter's items as a grid. Each outer item is a horizontal LinearLayout row
 * that holds columnCount cells, created once from the inner adapter. Binding a row maps each
 * column to an inner position and hides cells past the end. Cell clicks read the inner position
 * stored in a view tag and report it plus itemOffset to the HeaderFooterAdapter listener. Call
 * setItemSize and setItemPadding before rows are created, because each row reads the values once
 * at construction.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.support.libs.R;

/**
 * Wraps an adapter and shows its items in rows of a fixed column count.
 */
public class GridRecyclerAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener{
    private Context context;
    private RecyclerView.Adapter adapter;
    private int columnCount;
    /**
     * If setItemSize is never called, itemWidth and itemHeight stay 0, and every cell is given a
     * zero size.
     */
    private int itemWidth, itemHeight, dividerWidth, paddingRight, paddingTop, paddingLeft = 0, paddingBottom;
    public HeaderFooterAdapter.OnItemClickListener itemClickListener = null;
    private int itemOffset;

    public GridRecyclerAdapter(Context context, int columnCount, RecyclerView.Adapter adapter) {
        this.context = context;
        this.adapter = adapter;
        this.columnCount = columnCount;
    }

    public RecyclerView.Adapter getInnerAdapter() {
        return adapter;
    }

    public RowViewHolder createRowViewHolder(ViewGroup parent, int viewType) {
        LinearLayout rowContainerView = new LinearLayout(context);
        rowContainerView.setOrientation(LinearLayout.HORIZONTAL);

        // The transparent drawable is dividerWidth wide, and SHOW_DIVIDER_MIDDLE places it only
        // between cells. This spaces columns without adding outer margins.
        if (dividerWidth != 0) { //Set Spacing
            GradientDrawable gd = new GradientDrawable();
            gd.setSize(dividerWidth, itemHeight);
            gd.setColor(Color.TRANSPARENT);
            rowContainerView.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            rowContainerView.setDividerDrawable(gd);
        }

        //Set Row Container Padding.
        rowContainerView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        return new RowViewHolder(rowContainerView, parent, viewType);
    }

    public void setItemSize(int itemWidth, int itemHeight) {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    public void setItemPadding(int paddingLeft, int paddingRight, int paddingTop, int paddingBottom, int dividerWidth) {
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        this.dividerWidth = dividerWidth;
    }

    public void setItemClickListener(HeaderFooterAdapter.OnItemClickListener l, int itemOffset) {
        this.itemClickListener = l;
        this.itemOffset = itemOffset;
    }

    public void bindRowViewHolder(RowViewHolder holder, int position) {
        final int mColumnCount = holder.cells.length;
        for (int i = 0; i != mColumnCount; ++i) {
            if (holder.cells[i] == null) {
                continue;
            }
            // For example, with 3 columns, row 2 and column 1 map to inner position 2*3+1 = 7.
            final int itemPos = position * columnCount + i;
            // With 8 inner items, row 2 covers positions 6, 7 and 8. Position 8 is hidden, so the
            // last row can be partly empty.
            if (adapter == null || itemPos >= adapter.getItemCount()) {
                holder.cells[i].itemView.setVisibility(View.GONE);

            } else {
                holder.cells[i].itemView.setVisibility(View.VISIBLE);
                // The tag is what onClick and onLongClick read back, so a cell is clickable only
                // after it has been bound.
                holder.cells[i].itemView.setTag(R.id.position, Integer.valueOf(itemPos));
                adapter.onBindViewHolder(holder.cells[i], itemPos);
            }
        }
    }

    public int getItemCount() {
        // Rounds up so a partial last row still counts. For example, 8 items in 3 columns give
        // ceil(2.67) = 3 rows.
        return adapter != null ?
                (int)Math.ceil(adapter.getItemCount() * 1.0f / columnCount)
                : 0;
    }

    public long getItemId(int i) {
        return adapter != null ? adapter.getItemId(i) : -1L;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRowViewHolder((RowViewHolder)holder, position);
    }

    public void onClick(View view) {
        int position = (Integer) view.getTag(R.id.position);
        if (itemClickListener != null) {
            // itemOffset shifts the reported position, for example to account for rows placed
            // before the grid by a wrapping adapter.
            itemClickListener.onItemClick(view, position + itemOffset);
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createRowViewHolder(viewGroup, i);
    }

    public boolean onLongClick(View view) {
        int position = (Integer) view.getTag(R.id.position);
        if (itemClickListener != null) {
            itemClickListener.onItemLongClick(view, position + itemOffset);
        }
        // Returning true consumes every long click, even when no listener is set, so no ordinary
        // click follows it.
        return true;
    }

    public class RowViewHolder extends RecyclerView.ViewHolder {
        public RecyclerView.ViewHolder[] cells;

        public RowViewHolder(LinearLayout rowContainerView, ViewGroup viewGroup, int i) {
            super(rowContainerView);
            // The cell count is fixed when the row is built. bindRowViewHolder loops over this
            // array, not over the current columnCount.
            cells = new RecyclerView.ViewHolder[columnCount];

            for (int c = 0; c < columnCount; ++c) {
                // Every cell is created with the outer view type. That is always the default
                // because getItemViewType is not overridden here.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(viewGroup, i);
                ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                layoutParams.width = itemWidth;
                layoutParams.height = itemHeight;
                // This adapter handles all cell clicks centrally and resolves the position from
                // the tag.
                holder.itemView.setOnClickListener(GridRecyclerAdapter.this);
                holder.itemView.setOnLongClickListener(GridRecyclerAdapter.this);
                holder.itemView.setLayoutParams(layoutParams);
                rowContainerView.addView(holder.itemView);
                cells[c] = holder;
            }
        }
    }
}
