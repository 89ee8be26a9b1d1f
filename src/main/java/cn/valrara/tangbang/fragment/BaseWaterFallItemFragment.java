/*
 * Base fragment for a paged, multi-column cursor list: subclasses supply the adapter, header view,
 * item click handling and data, and this class wires the list view, its empty view and paging.
 * onCreateView finds the views and installs listeners, onActivityCreated then attaches the adapter
 * and starts the loader, and loadFinish swaps each new cursor in and decides between the empty
 * view and the load-more state. Paging is kept in mPageNo: a pull-to-refresh resets it to 1, and a
 * scroll that stops on the last row increments it through loadMoreItems. mLoading and mCanLoadMore
 * are shared with PagedScrollListener and gate that scroll trigger.
 */
package cn.valrara.tangbang.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.PrefHelper;
import com.support.libs.utils.NetworkUtils;
import com.support.libs.utils.graphics.ImageFetcher;
import com.support.libs.widgets.EmptyView;
import com.support.libs.widgets.XListView;
import cn.valrara.tangbang.widget.waterfall.MultiColumnListView;
import cn.valrara.tangbang.widget.waterfall.PLA_AbsListView;
import cn.valrara.tangbang.widget.waterfall.PLA_AdapterView;

import org.json.JSONObject;

public abstract  class BaseWaterFallItemFragment  extends BaseCursorFragment {
    public static final int TOPIC_LIST_TYPE = 6;
    public static final int MAIN_LIST_TYPE = 1;
    public static final int ITEMS_NUM_PER_PAGE = 10;
    public static final String ARG_PLACE = "place";
    protected MultiColumnListView mListView;
    protected CursorAdapter mAdapter;
    /**
     * Page counter, starting at 1; loadData resets it to 1 on refresh and adds one per load-more.
     */
    protected int mPageNo = 1;
    protected int mPageNum = 1;
    protected int mPlace;
    protected int mType;
    protected EmptyView mEmptyView;
    protected ImageFetcher mImageFetcher;
    /**
     * True while a request is in flight; both request callbacks clear it, and the scroll listener
     * skips loading more while it is set.
     */
    protected boolean mLoading;
    protected boolean mHasRequest;
    /**
     * Starts true so the first scroll to the bottom can page before any cursor has arrived;
     * setFooterVisibility recomputes it after loads.
     */
    protected boolean mCanLoadMore = true;

    /**
     * Hook for subclasses; setFooterVisibility ANDs it with the page-size check.
     */
    protected boolean canLoadMoreItems(){
        return true;
    };

    protected abstract CursorAdapter createAdapter(int id);

    /**
     * Decides whether a non-forced request is due: refresh and load-more always pass, otherwise
     * the last request time stored under the loader id is compared with the expiry.
     */
    protected boolean canRequest(boolean isRefresh, boolean isLoadMore, long expiredTime) {
        if (isRefresh || isLoadMore) {
            return true;
        }
        // A missing entry reads as 0, which always allows the request.
        long lastModifiedTime = PrefHelper.getRequestLong(mContext, "prefs_topic_list_last_request_" + mLoaderId,
                0L);

        // A zero expiry picks a default: 3,600,000 ms (one hour) on Wi-Fi, and 43,200,000 ms
        // (twelve hours) otherwise.
        if (expiredTime == 0L) {
            if (NetworkUtils.isWifi(mContext)) {
                // 一小时
                expiredTime = 1000 * 60 * 60;
            } else {
                // 12 小时
                expiredTime = 1000 * 60 * 60 * 12;
            }
        }

        // Math.abs also treats a stored time slightly in the future as recent. Example on Wi-Fi
        // with the default expiry: a request 30 minutes ago gives 1,800,000 <= 3,600,000, so it
        // returns false; after 61 minutes it returns true.
        if (lastModifiedTime != 0
                && Math.abs(System.currentTimeMillis() - lastModifiedTime) <= expiredTime) {
            return false;
        }

        return true;
    }

    protected void createActivity() {
        // The adapter is built only once per fragment instance. Later calls reuse it on the new
        // list view and run initLoader again.
        if (mAdapter == null) {
            mAdapter = createAdapter(mLoaderId);
            if (mImageFetcher != null) {
                mImageFetcher.setExitTasksEarly(false);
            }
        }
        // The adapter is reattached on every call because onCreateView may have built a new list
        // view.
        mListView.setAdapter(mAdapter);
        initLoader();
    }

    @Override
    protected void loadFinish(Cursor cursor) {
        // A null cursor changes nothing, and the refresh indicator is left running.
        if (cursor != null) {
            mAdapter.swapCursor(cursor);
            // 设置空界面可见与隐藏
            if (cursor.getCount() == 0) {
                // An empty result shows NO_DATA only when a request has been made and is no longer
                // loading, otherwise LOADING; the load-more flag is then recomputed only if the
                // list has no empty view attached, so otherwise the previous value stays.
                setEmptyView(!mLoading && mHasRequest ? EmptyView.State.NO_DATA
                        : EmptyView.State.LOADING, false);
                //去掉上拉更多
                if(mListView.getEmptyView() == null){
                    setFooterVisibility();
                }
            }else{
                //上拉更多
                setFooterVisibility();
            }
            if ((mListView != null)) {
                mListView.stopRefresh();
            }
        }

    }

    @Override
    protected void loadReset() {
        // Clears the adapter's cursor when the loader resets so the list no longer holds the
        // loader's cursor.
        if (mAdapter != null)
            mAdapter.swapCursor(null);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        createActivity();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Requires the fragment to be created with arguments holding ARG_PLACE; mType is derived
        // from it, for example place 3 gives type 1003.
        mPlace = getArguments().getInt(ARG_PLACE);
        mType = mPlace + 1000;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Nothing is wired when the base class supplies no view.
        if (v == null) {
            return null;
        }
        mListView = (MultiColumnListView) v
                .findViewById(R.id.listView);
        mEmptyView = (EmptyView) v.findViewById(R.id.empty);
        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry runs only while there is a network. loadData(false, false)
                // leaves the page number unchanged.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    setEmptyView(EmptyView.State.LOADING, true);
                    loadData(false, false);
                }
            }
        });
        mListView.setOnScrollListener(new PagedScrollListener(
                BaseWaterFallItemFragment.this));
        // Only pull-to-refresh is handled here; loading more is driven by PagedScrollListener
        // instead of onLoadMore.
        mListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                refresh();
            }

            @Override
            public void onLoadMore() {
            }
        });
        mListView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(PLA_AdapterView<?> parent, View view,
                                    int position, long id) {
                // The first three list positions are header rows and are ignored; position 5, for
                // example, maps to cursor row 2.
                if (position > 2) {
                    position = position - 3;// 减去头部大小
                } else {
                    return;
                }
                // The click is dropped when there is no cursor or it is shorter than the mapped
                // position.
                if (mCursor != null && mCursor.moveToPosition(position)) {
                    itemClicked(position, mCursor);
                }
            }
        });
        // Subclasses add their header views last, after all listeners are set.
        createHeadView(inflater, v);
        return v;
    }

    abstract void createHeadView(LayoutInflater inflater, View v);

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the adapter and dropping its cursor on destroy keeps the list from reading the
        // cursor afterwards.
        if(mListView !=null){
            mListView.setAdapter(null);
        }
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRequestError(String s) {
        super.onRequestError(s);
        // Clears the loading flag so scrolling can trigger a new load, then stops the refresh
        // indicator and shows the network-error state.
        mLoading = false;
        if (mListView != null && mListView != null) {
            mListView.stopRefresh();
        }
        setEmptyView(EmptyView.State.NETWORK_ERROR, false);
    }

    @Override
    protected void onRequestSuccess(JSONObject jsonObject) {
        // Success only ends the refresh indicator and the loading state; the empty view is left
        // for loadFinish to update.
        if (mListView != null && mListView != null) {
            mListView.stopRefresh();
        }
        mLoading = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    protected abstract void itemClicked(int position, Cursor cursor);

    /**
     * Here loadData only moves the page counter: refresh sets it to 1, load-more adds one, and
     * (false, false) keeps it.
     */
    protected void loadData(boolean isRefresh, boolean isLoadMore) {
        if (isRefresh) {
            // 刷新重置下标
            mPageNo = 1;
        }
        if (isLoadMore) {
            mPageNo++;
        }
    }

    protected void loadMoreItems() {
        loadData(false, true);
    }

    protected void refresh() {
        loadData(true, false);
    }

    /**
     * Triggers paging when scrolling stops with the last item visible.
     */
    public static class PagedScrollListener implements PLA_AbsListView.OnScrollListener {
        final BaseWaterFallItemFragment fragment;

        public PagedScrollListener(BaseWaterFallItemFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onScroll(PLA_AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
            // 0: 滚动停止
            if (fragment.mLoading || scrollState != 0
                    || !fragment.mCanLoadMore) {
                return;
            }
            // Positions are zero-based, so with 13 items the trigger needs last visible position
            // 12.
            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                fragment.loadMoreItems();
            }
        }
    }

    /**
     * With delay set and no empty view yet, it retries once after 2000 ms without delay; the
     * Handler binds to the calling thread's looper, so the caller needs one. An empty view that is
     * not shown is left unchanged.
     */
    protected void setEmptyView(EmptyView.State state, boolean delay) {
        if (mEmptyView == null && delay) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setEmptyView(state, false);
                }
            }, 2000);
        } else if (mEmptyView != null && mEmptyView.isShown()) {
            // NO_DATA is replaced by NETWORK_ERROR while there is no network.
            if (EmptyView.State.NO_DATA == state && !NetworkUtils.isNetworkAvailable(getActivity())) {
                mEmptyView.setState(EmptyView.State.NETWORK_ERROR, null);
            } else {
                mEmptyView.setState(state, null);
            }
        }
    }

    /**
     * Shows NO_DATA with custom text and removes the click listener, so tapping no longer retries.
     */
    protected void setEmptyView(String text) {
        if(mEmptyView !=null){
            mEmptyView.setOnClickListener(null);
            mEmptyView.setState(EmptyView.State.NO_DATA, text);
        }
    }


    protected void setFooterVisibility() {
        // Another page is assumed only when the count is a non-zero multiple of
        // ITEMS_NUM_PER_PAGE: 20 rows allow paging, 23 or 0 do not. Requires mAdapter to be set.
        mCanLoadMore = mAdapter.getCount() != 0 && mAdapter.getCount() % ITEMS_NUM_PER_PAGE == 0 && canLoadMoreItems();
        Log.i("TB.Fragment",
                "Footer visible: " + mCanLoadMore + ", mPageNo:" + mPageNo + ", size:" + mAdapter.getCount() + ",canLoadMore:" + canLoadMoreItems());
    }
}
