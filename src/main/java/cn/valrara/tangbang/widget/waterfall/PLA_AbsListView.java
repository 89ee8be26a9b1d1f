/*
 * Base of the waterfall list that offers its own scroll listener type, whose callbacks receive
 * this view instead of a framework AbsListView. setOnScrollListener wraps the given listener in a
 * framework scroll listener and installs it through the inherited overload. The first visible,
 * visible count and total item numbers pass through unchanged.
 */
package cn.valrara.tangbang.widget.waterfall;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * Scrolling of the waterfall list: its scroll listener is told of this view.
 */
public abstract class PLA_AbsListView extends PLA_AdapterView<ListAdapter> {

    public interface OnScrollListener {
        void onScrollStateChanged(PLA_AbsListView view, int scrollState);

        void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public PLA_AbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(final OnScrollListener listener) {
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listener.onScrollStateChanged(PLA_AbsListView.this, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                listener.onScroll(PLA_AbsListView.this, first, visible, total);
            }
        });
    }
}
