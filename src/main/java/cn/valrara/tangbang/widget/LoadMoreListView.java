/*
 * A ListView that watches its own scrolling and calls onLoadMore when the last row becomes
 * visible, showing a footer label while a load runs. The mEnabled and mLoading flags gate the
 * call, so one request is made per load until onLoadMoreComplete, and none after
 * removeLoadMoreListener until resetLoadMoreListener.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView that calls onLoadMore once when its last item comes into view, showing "正在加载..."
 * until onLoadMoreComplete. removeLoadMoreListener stops this (no more pages), and
 * resetLoadMoreListener turns it back on.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener mListener;
    private OnScrollListener mScrollListener;
    private final TextView mFooter;
    private boolean mEnabled = true, mLoading;

    public LoadMoreListView(Context context) {
        this(context, null);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout footer = new LinearLayout(context);
        mFooter = new TextView(context);
        mFooter.setGravity(Gravity.CENTER);
        mFooter.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
        mFooter.setText("正在加载...");
        mFooter.setVisibility(View.GONE);
        footer.addView(mFooter, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The footer wrapper stays in the list at all times and is not selectable; only the label
        // inside it is shown or hidden.
        addFooterView(footer, null, false);
        // The list registers itself as its scroll listener via super, since the overridden setter
        // below only stores the caller's listener.
        super.setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mListener = listener;
    }

    public void onLoadMoreComplete() {
        mLoading = false;
        mFooter.setVisibility(View.GONE);
    }

    /**
     * Also clears the loading flag and hides the footer, so a later reset can trigger a fresh
     * load.
     */
    public void removeLoadMoreListener() {
        mEnabled = false;
        onLoadMoreComplete();
    }

    public void resetLoadMoreListener() {
        mEnabled = true;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // The outside listener is kept and forwarded every event, so it coexists with the
        // load-more check.
        mScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollListener != null)
            mScrollListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount counts header and footer rows, so at least one data row must exist; with
        // 10 rows and 1 footer, 11 total, rows 5 onward visible as 6 items reach 11 and trigger.
        if (mEnabled && !mLoading && mListener != null && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // Set before calling out so that scroll events during the load do not fire again.
            mLoading = true;
            mFooter.setVisibility(View.VISIBLE);
            mListener.onLoadMore();
        }
        if (mScrollListener != null)
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
