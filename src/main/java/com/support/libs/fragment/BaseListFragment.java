/*
 * Pull-to-refresh list fragment over a cursor loader, with page counting, a request throttle and a
 * scroll-to-top button. onCreateView finds the list, empty view and top button and wires their
 * listeners, and onActivityCreated builds the adapter and starts the loader. onResume, taps on the
 * empty view, and the list's refresh and load-more callbacks all go through loadData. loadData
 * asks shouldRequest whether a network request is due; it then either calls onLoadData, or
 * restores the saved page and falls back to onLoadEmpty.
 */
package com.support.libs.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.support.libs.R;
import com.support.libs.config.PrefsHelper;
import com.support.libs.config.StoragePaths;
import com.support.libs.utils.NetworkUtils;
import com.support.libs.widgets.EmptyView;
import com.support.libs.widgets.XListView;

/**
 * <p> Fragment基类，装载带有上拉刷新、下拉加载更多的ListView，附带设置顶按钮
 */
public abstract class BaseListFragment extends BaseCursorFragment {

    protected XListView listView;
    protected CursorAdapter adapter;
    protected View topView;
    protected EmptyView emptyView;
    protected int page = 1;
    protected int startPage = 1; // 列表开始页
    protected boolean topButtonShown = false; // 是否显示查看最新按钮
    protected boolean refreshing; // 标志记录刷新请求是否已发出
    protected int loaderId; // LoaderManager id
    protected boolean requested;
    protected String tag; // 数据来源的标签ID

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both keys match the constants in the parent classes, and the layout falls back to
        // whatever BaseFragment already chose.
        loaderId = getArguments().getInt("loaderId");
        mLayoutResId = getArguments().getInt("layoutResId", mLayoutResId);
        tag = getArguments().getString("tagId");

        // This is the same value that BaseCursorFragment.onCreate already read from loaderId.
        mLoaderId = loaderId;
    }

    /**
     * create the relative adapter, and bind the adapter to the list view, return the adapter
     */
    protected abstract CursorAdapter createAdapter(int loaderId);

    /**
     * when user try load data, this method would call
     *
     * @param refresh is it refresh action
     * @param more    is it load more action
     */
    protected void loadData(boolean refresh, boolean more) {
        // A refresh restarts at page 1, and load-more advances one page before the throttle check.
        if (refresh) {
            page = 1;
        }

        if (more) {
            page++;
        }

        if (StoragePaths.DEBUG)
            Log.d("Lib.Fragment", "refresh:" + refresh + ",loadMore:" + more + "mLoaderId:" + mLoaderId);
        // Passing 0 selects the default interval inside shouldRequest.
        boolean valid = shouldRequest(refresh, more, 0);
        if (valid) {
            refreshing = true;

            onLoadData();
        }

        // Set on every call, whether or not a request went out.
        requested = true;

        // When throttled, the page is read back from the preference saved under this loader id,
        // defaulting to 1.
        if (!valid) {
            page = PrefsHelper.getPreferences(mContext).getInt(
                    "prefs_topic_list_current_page_" + mLoaderId, 1);
            if (refresh) {
                page = 1;
            }

            // A null cursor does not trigger onLoadEmpty; only a loaded cursor with no rows does.
            if (mCursor != null && mCursor.getCount() == 0) {
                // 从本地数据库加载完成之后，没有数据，则向服务器请求
                onLoadEmpty();
            }

        } else {
            showEmptyState(EmptyView.State.LOADING, false);
        }
    }

    /**
     * 加载之前的条件判断
     */
    protected boolean shouldRequest(boolean refresh, boolean more, long interval) {
        boolean valid = true;

        // Only plain loads are throttled; refresh and load-more always pass.
        if (!refresh && !more) {
            long lastRequestAt = PrefsHelper.getLong(mContext,
                    "prefs_topic_list_last_request_" + mLoaderId, 0L);
            // The default interval is 1 hour on Wi-Fi and 12 hours otherwise.
            if (interval == 0L)
                interval = NetworkUtils.isWifi(mContext) ? 3600 * 1000L : 12 * 3600 * 1000L;
            // For example, on Wi-Fi with the last request 30 minutes ago, 1,800,000 ms is within
            // 3,600,000 ms, so no request is made. A stored 0 means the list was never requested,
            // so the load always passes. Math.abs also throttles when the stored time lies in the
            // future by less than the interval.
            if (lastRequestAt != 0L
                    && Math.abs(System.currentTimeMillis() - lastRequestAt) <= interval) {
                valid = false;
            }
        }

        return valid;
    }

    /**
     * load more
     */
    protected void loadMore() {
        loadData(false, true);
    }

    /**
     * refresh the list
     */
    protected void refresh() {
        loadData(true, false);
    }

    /**
     * set up the views of the sub class
     */
    protected abstract void setupViews2(LayoutInflater inflater, View view);

    /**
     * when the user click the empty view, maybe request the date here, or when user refresh the
     * list
     */
    protected abstract void onLoadData();

    /**
     * if the data is empty, we can do this
     */
    protected abstract void onLoadEmpty();

    /**
     * when the user click the item, we can do something
     */
    protected abstract void onItemClicked(int position, Cursor cursor);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v == null) {
            return null;
        }

        // 初始化ListView
        listView = (XListView) v.findViewById(R.id.my_list);

        topView = v.findViewById(R.id.top_view);
        if (topView != null) {
            topView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listView != null) {
                        listView.smoothScrollToPosition(0);
                    }
                }
            });
        }

        // 没有数据时，显示的页面
        emptyView = (EmptyView) v.findViewById(R.id.empty_view);
        // emptyView and listView are used without null checks, so the layout must contain both
        // empty_view and my_list.
        emptyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Taps do nothing while a load is already showing or while offline; otherwise a
                // plain load runs, which shouldRequest may still throttle.
                if ((emptyView == null || emptyView.getState() != EmptyView.State.LOADING) &&
                        NetworkUtils.isNetworkAvailable(getActivity())) {
                    showEmptyState(EmptyView.State.LOADING, true);
                    loadData(false, false);
                }
            }
        });

        listView.setEmptyView(emptyView);
        listView.setOnScrollListener(new ListScrollListener());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Subtracting the header count maps list rows to cursor rows, but onItemClicked
                // still receives the raw list position.
                if (moveCursorIndex(mCursor, position, listView.getHeaderViewsCount())) {
                    onItemClicked(position, mCursor);
                }
            }
        });

        listView.setXListViewListener(new XListView.XListViewListener() {

            @Override
            public void onRefresh() {
                refresh();

            }

            @Override
            public void onLoadMore() {
                loadMore();
            }
        });

        // Subclass setup runs last, after all the shared listeners are in place.
        setupViews2(inflater, v);

        return v;
    }

    /**
     * @param index   第几项被点击
     * @param headerSize header的个数
     */
    protected boolean moveCursorIndex(Cursor cursor, int index, int headerSize) {
        // A tap on a header gives a negative row, which selects nothing.
        return cursor != null && index >= headerSize && cursor.moveToPosition(index - headerSize);
    }

    /**
     * An existing adapter is reused when the view is rebuilt, and the loader starts only after the
     * list has its adapter.
     */
    protected void initAdapter() {
        if (adapter == null) {
            adapter = createAdapter(mLoaderId);
        }
        listView.setAdapter(adapter);
        initLoader();
    }

    /**
     * show the empty view
     */
    protected void showEmptyState(final EmptyView.State state, boolean delay) {
        // the empty view is not ready yet, so try later
        if (emptyView == null && delay) {
            // Retries once after 2 seconds with delay turned off, so if the view is still missing
            // then, the call is skipped.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    showEmptyState(state, false);
                }
            }, 2000L);

        } else if (emptyView != null && emptyView.isShown()) {
            // if the statue is empty, whether is empty or net work error
            if (EmptyView.State.NO_DATA == state && !NetworkUtils.isNetworkAvailable(getActivity())) {
                emptyView.setState(EmptyView.State.NETWORK_ERROR, null);
            } else {
                // Any other state is applied as given, and an empty view that exists but is not on
                // screen ignores every state.
                emptyView.setState(state, null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume tries a plain load, so the throttle in shouldRequest is what stops each
        // resume from reaching the network.
        loadData(false, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (listView != null)
            listView.setAdapter(null);
        // changeCursor also closes the old cursor, which a swap would not do.
        if (adapter != null)
            adapter.changeCursor(null);
    }

    /**
     * 允许显示时，列表滚过第一项后显示回到顶部按钮，否则隐藏
     */
    public class ListScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (topButtonShown && topView != null) {
                // For example, the button shows when firstVisibleItem is 2 and hides when it is 0
                // or 1. With topButtonShown off, the button is left as it is.
                if (firstVisibleItem > 1 && totalItemCount > 0) {
                    topView.setVisibility(View.VISIBLE);
                } else {
                    topView.setVisibility(View.GONE);
                }
            }
        }

    }

}
