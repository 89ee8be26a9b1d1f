/*
 * Base for paged, pull-to-refresh RecyclerView lists whose subclasses supply the adapter, the
 * request and the JSON parsing. loadData decides whether to call requestData, and the
 * success/error callbacks store or roll back the page number. A per-loader timestamp and page
 * stored in SharedPreferences throttle plain (non-refresh, non-load-more) loads. The scroll
 * listener triggers loadMoreItems at the list end, and setFooterVisibility decides through
 * mCanLoadMore whether more pages exist. The empty view shows loading, no-data and network-error
 * states whenever the adapter has no items.
 */
package com.support.libs.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.support.libs.R;
import com.support.libs.adapter.HeaderFooterAdapter;
import com.support.libs.config.PrefsHelper;
import com.support.libs.config.StoragePaths;
import com.support.libs.utils.NetworkUtils;
import com.support.libs.utils.ToastUtils;
import com.support.libs.widgets.EmptyView;
import com.support.libs.widgets.MyImageSwitcher;
import com.support.libs.widgets.MyRecyclerView;

import org.json.JSONObject;

public abstract class BaseRecyclerListFragment extends BaseFragment implements HeaderFooterAdapter.OnItemClickListener {

    /**
     * Page size; a full page count is what lets setFooterVisibility allow loading more.
     */
    public static int ITEMS_NUM_PER_PAGE = 20;
    /**
     * Argument key for the loader id, which also suffixes the preference keys so each list
     * throttles separately.
     */
    protected static final String ARG_LOAD_ID = "load_id";

    protected RecyclerView.Adapter mAdapter;
    protected MyRecyclerView mListView;
    protected SwipeRefreshLayout mRefreshLayout;
    protected LinearLayoutManager mLayoutManager;
    protected MyImageSwitcher mSwitcher;

    protected View mTopView;
    protected int mLoaderId;
    protected boolean mInitialize;
    /**
     * Set while a request is in flight so the scroll listener does not start a second load-more.
     */
    protected boolean mLoading;
    /**
     * Current page, starting at 1; reset by refresh, incremented by load-more, and restored from
     * preferences when a request is throttled.
     */
    protected int mPageNo = 1;
    protected int mPageNum = 1;
    protected EmptyView mEmptyView;
    private int mEmptyImageRes;
    private int mEmptyNetErrorRes;
    private int mLastVisibleItem = 0;
    private boolean isTopUp;
    /**
     * Remembers whether the pending request was a load-more, so onRequestError knows to undo the
     * page increment.
     */
    private boolean mLoadingMore;
    protected boolean mMoveTop = false;
    protected boolean mCanLoadMore = true;

    protected abstract boolean hasData();

    protected abstract void requestData();

    protected abstract boolean resolveJson(JSONObject json);

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract void createView(LayoutInflater inflater, View view);

    @Override
    public void onPause() {
        super.onPause();
        if (mSwitcher != null) {
            mSwitcher.stopAutoSwitch();
        }
    }

    /**
     * Inflates the banner (the default layout when res is 0), wires its dots and touch listeners,
     * and adds it as a list header or footer; mListView must already exist, so call this after
     * onCreateView has set it up.
     */
    protected void initBanner(LayoutInflater inflater, int res, boolean isHeader) {
        View view = inflater.inflate(res == 0 ? R.layout.fragment_banner_layout : res, null);
        mSwitcher = (MyImageSwitcher) view.findViewById(R.id.banner_image);
        mSwitcher.setVisibility(View.GONE);
        mSwitcher.setInterceptTouchEvent(false);
        mSwitcher.setAnimations(R.anim.anim_in_alpha, R.anim.anim_out_alpha);
        mSwitcher.setPadding(0, 0, 0, 0);
        LinearLayout dotLayout = (LinearLayout) view.findViewById(R.id.banner_dot);
        mSwitcher.setDotLayout(dotLayout);
        mSwitcher.setOnRefreshListener(new MyImageSwitcher.OnRefreshListener() {
            @Override
            public void onRefresh(boolean enable) {
                setRefreshEnable(enable);
            }
        });
        // While the banner reports a conflict, the refresh layout's parent is told not to
        // intercept touches, so a horizontal banner swipe is not stolen.
        mSwitcher.setOnConflictListener(new MyImageSwitcher.OnConflictListener() {
            @Override
            public void onConflict(boolean conflict) {
                mRefreshLayout.getParent().requestDisallowInterceptTouchEvent(conflict);
            }
        });

        if (isHeader) {
            mListView.addHeaderView(view);
        } else {
            mListView.addFooterView(view);
        }
        createBannerView(view);
    }

    protected void createBannerView(View view) {
    }

    /**
     * Refresh and load-more requests are always allowed; a plain load is blocked if the last
     * successful request for this loader is within duration milliseconds. A duration of 0 picks a
     * default: 3,600,000 ms (1 hour) on Wi-Fi, otherwise 43,200,000 ms (12 hours).
     */
    protected boolean canRequest(boolean refresh, boolean loadMore, long duration) {
        boolean canRequest = true;

        if (!refresh && !loadMore) {
            long previous = PrefsHelper.getLong(mContext, "prefs_topic_list_last_request_" + mLoaderId, 0L);
            if (0 == duration) {
                if (NetworkUtils.isWifi(mContext)) {  //WIFI
                    duration = 1000 * 3600;
                } else {
                    duration = 1000 * 3600 * 12;    //12小时
                }
            }
            // A stored value of 0 means no successful request was recorded yet, so the request is
            // allowed.
            if (0 != previous) {
                if (Math.abs(System.currentTimeMillis() - previous) <= duration) {
                    canRequest = false;
                }
            }
        }

        return canRequest;
    }

    /**
     * Adjusts the page before deciding: refresh sets page 1, load-more goes e.g. from 2 to 3; only
     * when the request is allowed does it mark loading and call requestData.
     */
    protected void loadData(boolean refresh, boolean loadMore) {
        if (refresh) {
            mPageNo = 1;
        }
        if (loadMore) {
            mPageNo++;
        }
        if (StoragePaths.DEBUG) {
            Log.d("Lib.Fragment", "refresh:" + refresh + ",loadMore:" + loadMore + "mLoaderId:" + mLoaderId);
        }

        boolean canRequest = canRequest(refresh, loadMore, 0);

        // Marks the list as initialised so onResume does not trigger another initial load.
        mInitialize = true;
        if (!canRequest) {
            SharedPreferences sharedPref = PrefsHelper.getPreferences(mContext);
            // When throttled, the page saved by onRequestSuccess is restored so later load-more
            // continues from where the cached list ended.
            mPageNo = (sharedPref.getInt("prefs_topic_list_current_page_" + mLoaderId, 1));

            if (refresh) {
                mPageNo = 1;
            }

            if (!hasData()) {
                setEmptyDataView();
            }
        } else {
            setEmptyView(EmptyView.State.LOADING, false);
        }

        if (canRequest) {
            mLoading = true;
            mLoadingMore = loadMore;
            requestData();
        }
    }

    /**
     * Allows more pages only when the item count is non-zero and an exact multiple of
     * ITEMS_NUM_PER_PAGE: 40 items gives true, 35 gives false because the last page was short.
     */
    protected void setFooterVisibility() {
        if (mAdapter.getItemCount() == 0
                || mAdapter.getItemCount() % ITEMS_NUM_PER_PAGE != 0
                || !canLoadMoreItems()) {
            mCanLoadMore = false;
        } else {
            mCanLoadMore = true;
        }

        if (StoragePaths.DEBUG) {
            Log.i("Lib.Fragment", "Footer visible: " + ", mPageNo:" + mPageNo + ", size:" + mListView.getAdapter().getItemCount() + ",mCanLoadMore:" + canLoadMoreItems());
        }
    }

    public boolean hasMoreItems() {
        return mCanLoadMore;
    }

    protected boolean canLoadMoreItems() {
        return true;
    }

    protected void loadMoreItems() {
        loadData(false, true);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mSwitcher != null) {
            if (hidden) {
                mSwitcher.stopAutoSwitch();
            } else {
                mSwitcher.startAutoSwitch();
            }
        }
    }

    /**
     * The first resume triggers the initial (throttled) load; the banner auto-switch restarts on
     * every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!mInitialize) {
            loadData(false, false);
        }
        if (mSwitcher != null) {
            mSwitcher.startAutoSwitch();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        createActivity();
    }

    /**
     * Reuses an existing adapter so a recreated view keeps its data; onDestroy detaches it from
     * the list.
     */
    protected void createActivity() {
        if (mAdapter == null) {
            mAdapter = createAdapter();
        }
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mListView != null) {
            mListView.setAdapter(null);
        }
    }

    /**
     * Requires arguments carrying the layout resource and loader id; getArguments returning null
     * would throw here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = getArguments().getInt("layoutResId");
        mLoaderId = getArguments().getInt(ARG_LOAD_ID);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = null;
        } else {
            mListView = (MyRecyclerView) view.findViewById(R.id.my_list);
            mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.my_refresh_layout);
            mLayoutManager = getLayoutManager();
            mListView.setLayoutManager(mLayoutManager);
            mTopView = view.findViewById(R.id.top_view);
            if (mTopView != null) {
                mTopView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListView != null) {
                            mListView.smoothScrollToPosition(0);
                        }
                    }
                });
            }
            mEmptyView = (EmptyView) view.findViewById(R.id.empty_view);
            if (mEmptyView != null) {
                mEmptyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the empty view retries only when it is not already loading or
                        // showing no data, and the network is available.
                        if ((mEmptyView == null || (mEmptyView != null && mEmptyView.getState() != EmptyView.State.LOADING
                        && mEmptyView.getState() != EmptyView.State.NO_DATA))
                                && NetworkUtils.isNetworkAvailable(getActivity())) {
                            setEmptyView(EmptyView.State.LOADING, true);
                            loadData(true, false);
                        }
                    }
                });
            }
            if (mRefreshLayout != null) {
                mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh();
                    }
                });
                mRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
            }
            mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Positions are refreshed here and in onScrolled so the end-of-list checks
                    // below see the current layout.
                    mLastVisibleItem = mLayoutManager.findLastCompletelyVisibleItemPosition();
                    int firstVisibleItem = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                    if (newState == recyclerView.SCROLL_STATE_DRAGGING) {
                        isTopUp = false;
                    }
                    // isTopUp is cleared on drag and set by any scroll with dy >= 0, so
                    // setTopRefresh fires only when the list settles at the very top after the
                    // last movement went upward.
                    if (!recyclerView.canScrollVertically(-1) && firstVisibleItem == 0 && newState == recyclerView.SCROLL_STATE_IDLE && !isTopUp) {
                        setTopRefresh();
                        Log.d("baseactivity", "canScrollVertically");
                    }

                    // Load-more needs an idle list whose last completely visible position is the
                    // adapter's last item, e.g. position 39 with 40 items.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && mCanLoadMore && canLoadMoreItems()
                            && mLastVisibleItem + 1 == mListView.getAdapter().getItemCount()) {
                        if (!mLoading) {
                            loadMoreItems();
                        }
                    } else if (recyclerView.computeVerticalScrollOffset() > 0 && !recyclerView.canScrollVertically(1)
                            && newState == recyclerView.SCROLL_STATE_IDLE && mLastVisibleItem + 1 == mListView.getAdapter().getItemCount()
                            && !mCanLoadMore) {
                        ToastUtils.show(mContext, "没有更多了");
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Records the direction of the last scroll for the top-refresh check in
                    // onScrollStateChanged.
                    isTopUp = dy >= 0 ? true : false;
                    if (mMoveTop) {
                        int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                        // With the back-to-top button enabled via setTopEnable, it appears once
                        // the first visible position is beyond 2.
                        mTopView.setVisibility(firstVisibleItem > 2 ? View.VISIBLE : View.INVISIBLE);
                    }
                    mLastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                    onScroll(recyclerView, dx, dy);
                }
            });

            mListView.setOnItemClickListener(this);
            createView(inflater, view);
        }

        return view;
    }

    protected LinearLayoutManager getLayoutManager() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        return mLayoutManager;
    }

    protected void onScroll(RecyclerView recyclerView, int dx, int dy) {}

    protected void refresh() {
        loadData(true, false);
    }

    protected abstract void setEmptyDataView();

    protected void setEmptyTextView() {
        mEmptyView.setState(EmptyView.State.NO_DATA, "", mEmptyImageRes);
    }

    protected void setEmptyNetErrorRes(int res) {
        mEmptyNetErrorRes = res;
    }

    protected void setEmptyImageRes(int mEmptyImageRes) {
        this.mEmptyImageRes = mEmptyImageRes;
    }

    /**
     * Does nothing while the adapter has items. If the empty view is missing and show is true, it
     * retries once after 2000 ms with show false, so no further retries follow.
     */
    protected void setEmptyView(EmptyView.State state, boolean show) {
        if (null == mEmptyView && show) {
            // Empty view not available yet; retry later
            final EmptyView.State finalState = state;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setEmptyView(finalState, false);
                }
            }, 2000);
        } else if (null != mEmptyView) {
            try {
                if (mListView.getAdapter().getItemCount() > 0) return;
            } catch (NullPointerException e) {
            }

            // A no-data state while offline is shown as a network error with the image from
            // setEmptyNetErrorRes.
            if (EmptyView.State.NO_DATA == state && !NetworkUtils.isNetworkAvailable(getActivity())) {
                mEmptyView.setState(EmptyView.State.NETWORK_ERROR, mEmptyNetErrorRes);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setState(state, null);
                // INVISIBLE rather than GONE keeps the list's layout space while the empty view is
                // shown.
                mListView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the given message, or a default text when it is null or empty; unlike the state
     * overload it neither checks the item count nor hides the list.
     */
    protected void setEmptyView(String message) {
        if (mEmptyView != null) {
            if (TextUtils.isEmpty(message)) {
                message = "这里什么都没有";
            }
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                mEmptyView.setState(EmptyView.State.NETWORK_ERROR, message, mEmptyNetErrorRes);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setState(EmptyView.State.NO_DATA, message, mEmptyImageRes);
            }
        }
    }


    protected void closeRefresh() {
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Undoes a load-more page increment, e.g. page 4 back to 3, so the next scroll retries the
     * same page.
     */
    @Override
    protected void onRequestError(String result) {
        super.onRequestError(result);
        mLoading = false;
        if (mLoadingMore) {
            mLoadingMore = false;
            mPageNo--;
        }
        closeRefresh();
        setEmptyView(EmptyView.State.NETWORK_ERROR, false);
    }

    /**
     * Only a true result from resolveJson stores the request time and page, which is what
     * canRequest and loadData read to throttle later plain loads.
     */
    @Override
    protected void onRequestSuccess(JSONObject jsonObject) {
        closeRefresh();
        mLoading = false;
        if (mContext != null) {
            if (resolveJson(jsonObject)) {
                SharedPreferences.Editor editor = PrefsHelper.getPreferences(mContext).edit();
                editor.putLong("prefs_topic_list_last_request_" + mLoaderId, System.currentTimeMillis());
                editor.putInt("prefs_topic_list_current_page_" + mLoaderId, mPageNo);
                editor.commit();
            }
        }
    }

    protected void setTopRefresh() {

    }

    protected void setRefreshEnable(boolean enable) {
        if (mRefreshLayout != null) {
            mRefreshLayout.setEnabled(enable);
        }
    }

    protected void setTopEnable(boolean enable) {
        mMoveTop = enable;
    }
}
