package cn.valrara.tangbang.widget.waterfall;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Space;

import java.util.ArrayList;

/**
 * Waterfall list: the adapter's items stand side by side in two columns, row by row. Item clicks
 * give the item's position after the header rows (header count + item index), not the row's.
 */
public class MultiColumnListView extends PLA_AbsListView {
    private static final int COLUMNS = 2;
    private PLA_AdapterView.OnItemClickListener mItemClickListener;
    private ArrayList<View> mHeads;
    private int mColumnPaddingLeft;

    public MultiColumnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Each column's cells keep this space on their left. */
    public void setColumnPaddingLeft(int padding) {
        mColumnPaddingLeft = padding;
    }

    @Override
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        // XListView adds its pull-to-refresh header while it is built, before this class's fields
        // are set: the list is made here.
        if (mHeads == null) {
            mHeads = new ArrayList<View>();
        }
        mHeads.add(v);
        super.addHeaderView(v, data, isSelectable);
    }

    /** The header views in the order they were added; 0 is the pull-to-refresh header. */
    public View getHeadView(int index) {
        return mHeads.get(index);
    }

    public void setOnItemClickListener(PLA_AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new ColumnRows(adapter));
    }

    private class ColumnRows extends BaseAdapter {
        private final ListAdapter mItems;
        private int mObservers;
        private final DataSetObserver mRelay = new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            };

        ColumnRows(ListAdapter items) {
            mItems = items;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            if (mObservers++ == 0) {
                mItems.registerDataSetObserver(mRelay);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            if (--mObservers == 0) {
                mItems.unregisterDataSetObserver(mRelay);
            }
        }

        @Override
        public int getCount() {
            return (mItems.getCount() + COLUMNS - 1) / COLUMNS;
        }

        @Override
        public Object getItem(int row) {
            return null;
        }

        @Override
        public long getItemId(int row) {
            return row;
        }

        @Override
        public View getView(int row, View convertView, ViewGroup parent) {
            LinearLayout line = convertView != null ? (LinearLayout) convertView : new LinearLayout(getContext());
            View[] old = new View[COLUMNS];
            for (int c = 0; c < COLUMNS; c++) {
                old[c] = line.getChildAt(c);
            }
            line.removeAllViews();
            for (int c = 0; c < COLUMNS; c++) {
                final int index = row * COLUMNS + c;
                View cell;
                if (index < mItems.getCount()) {
                    // A cell's old view is reused for the item; the filler of a short last row is not.
                    cell = mItems.getView(index, old[c] instanceof Space ? null : old[c], line);
                    cell.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mItemClickListener != null) {
                                mItemClickListener.onItemClick(MultiColumnListView.this, v,
                                        getHeaderViewsCount() + index, mItems.getItemId(index));
                            }
                        }
                    });
                } else {
                    cell = new Space(getContext());
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                params.leftMargin = mColumnPaddingLeft;
                line.addView(cell, params);
            }
            return line;
        }
    }
}
