/*
 * Pull-to-refresh is done by resizing a header that sits at height 0 when idle. onTouchEvent grows
 * it while the list is at the top, and on release either snaps it to mRefreshHeight and calls
 * onRefresh, or collapses it. Load-more fires from onScroll when the last item is visible, or from
 * a footer tap. startLoadMore keeps the two from overlapping and from repeating. The caller ends
 * each state with stopRefresh or stopLoadMore.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView that refreshes when pulled down past its header's height and loads more when its end
 * (the "查看更多" footer) comes into view or is tapped. stopRefresh/stopLoadMore end each state.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Both callbacks run on the UI thread, from touch and scroll handling.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** The library's name for the same listener. */
    public interface XListViewListener extends IXListViewListener {
    }

    private IXListViewListener mListener;
    /**
     * The caller's scroll listener. The list itself keeps this view as its real listener.
     */
    private OnScrollListener mScrollListener;
    private LinearLayout mHeader;
    private TextView mHeaderText, mHeaderTime, mFooterText;
    /**
     * Release threshold and resting height while refreshing: 60 dp, which is 120 px at density 2.
     */
    private int mRefreshHeight;
    /**
     * -1 means no drag is being tracked.
     */
    private float mLastY = -1;
    /**
     * Pull-to-refresh starts on, and load-more starts off until setPullLoadEnable(true).
     */
    private boolean mPullRefresh = true, mPullLoad, mRefreshing, mLoading;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRefreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
        mHeader = new LinearLayout(context);
        mHeader.setOrientation(LinearLayout.VERTICAL);
        mHeader.setGravity(Gravity.CENTER);
        mHeaderText = new TextView(context);
        mHeaderTime = new TextView(context);
        mHeaderTime.setVisibility(View.GONE);
        mHeader.addView(mHeaderText);
        mHeader.addView(mHeaderTime);
        // Height 0 hides the header. Its height is the pull distance.
        mHeader.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Not selectable, so the header never counts as a clickable item.
        addHeaderView(mHeader, null, false);

        LinearLayout footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER);
        mFooterText = new TextView(context);
        mFooterText.setGravity(Gravity.CENTER);
        // Three quarters of the refresh height, 90 px at density 2.
        mFooterText.setMinHeight(mRefreshHeight * 3 / 4);
        mFooterText.setText("查看更多");
        // Hidden until load-more is enabled.
        mFooterText.setVisibility(View.GONE);
        mFooterText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        footer.addView(mFooterText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
        // Registered on super, because this class's own setOnScrollListener only stores the
        // caller's listener.
        super.setOnScrollListener(this);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefresh = enable;
        // Collapses a header that is already open.
        if (!enable)
            setHeaderHeight(0);
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoad = enable;
        mFooterText.setVisibility(enable ? View.VISIBLE : View.GONE);
        // Clears an unfinished load, so it can't block later loads once load-more is enabled
        // again.
        if (!enable)
            mLoading = false;
    }

    public void setRefreshTime(String time) {
        mHeaderTime.setText("最后更新：" + time);
        mHeaderTime.setVisibility(View.VISIBLE);
    }

    public boolean isRefresh() {
        return mRefreshing;
    }

    public boolean isLoadMore() {
        return mLoading;
    }

    public void stopRefresh() {
        // Cleared before the resize, so setHeaderHeight resets the header text.
        mRefreshing = false;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        mLoading = false;
        mFooterText.setText("查看更多");
    }

    private void startLoadMore() {
        // No load starts while one is running, during a refresh, or while load-more is off.
        if (!mPullLoad || mLoading || mRefreshing)
            return;
        mLoading = true;
        mFooterText.setText("正在加载...");
        if (mListener != null)
            mListener.onLoadMore();
    }

    private void setHeaderHeight(int height) {
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mHeader.getLayoutParams();
        // Negative heights from dragging up are clamped to 0.
        lp.height = Math.max(0, height);
        mHeader.setLayoutParams(lp);
        // Skipped while refreshing, so the refreshing text stays.
        if (!mRefreshing)
            mHeaderText.setText(height > mRefreshHeight ? "松开刷新数据" : "下拉刷新");
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The height before this event is what both the drag and the release work from.
        int height = mHeader.getLayoutParams().height;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLastY < 0)
                    mLastY = ev.getRawY();
                float dy = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // Only at the top of the list, and only while opening or already open. Drags are
                // damped: 180 px of finger movement adds 100 px of header.
                if (mPullRefresh && !mRefreshing && getFirstVisiblePosition() == 0 && (height > 0 || dy > 0)) {
                    setHeaderHeight((int) (height + dy / 1.8f));
                    // Keeps the list pinned to the top while the header grows. Returning true
                    // stops the list from scrolling as well.
                    setSelection(0);
                    return true;
                }
                break;
            default:
                // UP, CANCEL and any other action end the drag.
                mLastY = -1;
                if (!mRefreshing && height > 0) {
                    if (height > mRefreshHeight && mPullRefresh) {
                        // setHeaderHeight runs before mRefreshing is set, so it writes the pull
                        // text first, and the next line replaces it with the refreshing text.
                        setHeaderHeight(mRefreshHeight);
                        mRefreshing = true;
                        mHeaderText.setText("正在刷新...");
                        if (mListener != null)
                            mListener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Only stored, and forwarded from onScroll and onScrollStateChanged.
        mScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollListener != null)
            mScrollListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Needs at least one real item beyond the headers and footers. With 2 of those and a total
        // of 12, seeing items from 5 to 12 (5 + 7 >= 12) triggers a load. startLoadMore ignores
        // repeats while a load runs.
        if (totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount)
            startLoadMore();
        if (mScrollListener != null)
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
