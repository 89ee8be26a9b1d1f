/*
 * Recycler list fragment fed by a cursor loader. onCreate derives the main loader id from the
 * arguments, and createActivity binds the cursor adapter and starts that loader. onLoadFinished
 * sends main results to loadFinish and results from any other loader to mCursorMap and
 * loadOtherFinish. Loaders added with addOtherLoader carry their own adapters, which onLoaderReset
 * clears. Item taps move mCursor to the tapped row before it is handed to the subclass hooks.
 */
package com.support.libs.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.config.StoragePaths;
import com.support.libs.utils.DeviceUtils;
import com.support.libs.widgets.EmptyView;

import java.util.Map;

/**
 * 说明 ：带CursorLoader的列表Fragment
 */
public abstract class BaseCursorListFragment extends BaseRecyclerListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    protected static final String ARG_TAG_ID = "tagId";

    protected Cursor mCursor;
    protected CursorRecyclerAdapter mCursorAdapter;
    protected Map<Integer, CursorRecyclerAdapter> mCursorAdapterMap;
    protected Map<Integer, Cursor> mCursorMap;

    protected String mTag; // 数据来源的标签ID
    protected int mLoadType; // 加载类型

    /**
     * Packs the tag, load type and layout into the arguments that onCreate reads back; a null
     * fragment is returned unchanged.
     */
    public static BaseCursorListFragment newInstance(int loadType, String tag, int layoutResId, BaseCursorListFragment fragment) {
        if (fragment != null) {
            Bundle args = new Bundle(3);
            args.putString(ARG_TAG_ID, tag);
            args.putInt("load_id", loadType);
            args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLoadType = getArguments().getInt("load_id");
        mLayoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
        mTag = getArguments().getString(ARG_TAG_ID);

        // The loader id is the load type plus the value DeviceUtils.hash gives for the tag, so one
        // load type with different tags gets separate loaders whenever those sums differ.
        mLoaderId = mLoadType + DeviceUtils.hash(mTag);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        createActivity();
    }

    @Override
    protected void createActivity() {
        super.createActivity();

        // Both maps exist only when needQueryMoreCursor returns true, so a subclass that uses
        // addOtherLoader or extra loader ids must override it to return true.
        if (needQueryMoreCursor()) {
            mCursorMap = new ArrayMap<>();
            mCursorAdapterMap = new ArrayMap<>();
        }

        // initLoader runs last, after the adapter is bound to mListView, because results are
        // swapped straight into mCursorAdapter.
        mCursorAdapter.setRecyclerView(mListView);

        initLoader();
    }

    @Override
    protected boolean hasData() {
        return (mCursor != null && mCursor.getCount() > 0);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        mCursorAdapter = createCursorAdapter();
        return mCursorAdapter;
    }

    /**
     * 实例化CursorAdapter
     */
    protected abstract CursorRecyclerAdapter createCursorAdapter();

    /**
     * Cursor变化监听
     */
    protected abstract Loader<Cursor> createLoader(int loaderId, Bundle args);

    /**
     * 初始化加载器
     */
    protected void initLoader() {
        getLoaderManager().initLoader(mLoaderId, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Uses the same 300 ms update throttle as BaseCursorFragment; createLoader must return an
        // AsyncTaskLoader or null.
        AsyncTaskLoader loader = (AsyncTaskLoader<Cursor>) createLoader(loaderId, args);
        if (loader != null)
            loader.setUpdateThrottle(300L);
        return loader;
    }

    /**
     * cursor更新完成后，再更新adapter数据
     */
    protected void loadFinish(Cursor data) {
        if (null != data) {
            // The adapter takes the new cursor first, and the visibility below is then chosen from
            // that cursor's row count.
            mCursorAdapter.swapCursor(data);

            if (data.getCount() == 0) {
                if (StoragePaths.DEBUG)
                    Log.d(BaseFragment.TAG, "loadFinish count is 0, mLoading:" + mLoading + ",mInitialize:" + mInitialize);
                // An empty result that arrives while a request is still running, or before
                // initialisation, shows the loading state instead of the no-data page.
                if (mLoading || !mInitialize) {
                    setEmptyView(EmptyView.State.LOADING, false);
                } else {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.INVISIBLE);
                    setEmptyDataView();
                }
            } else {
                mListView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.INVISIBLE);

                // 底部加载更多消失
                setFooterVisibility();
            }
            // An exception from notifying the adapter is printed and does not stop closeRefresh
            // from running.
            try {
                mListView.getAdapter().notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            closeRefresh();
        }
    }

    /**
     * 加载其他的Cursor，不是第一个
     */
    protected void loadOtherFinish(int loaderId, Cursor data) {
    }

    /**
     * 让Cursor指向 position 位置
     */
    protected boolean moveCursorIndex(Cursor cursor, int position, int headerSize) {
        // Positions inside the header clamp to row 0. For example, position 3 with 1 header moves
        // to row 2, while position 0 with 1 header also lands on row 0.
        int index = Math.max(0, position - headerSize);
        return cursor != null && cursor.moveToPosition(index);
    }

    /**
     * 是否需要查询多个Cursor
     */
    protected boolean needQueryMoreCursor() {
        return false;
    }

    /**
     * 根据索引点击那一项
     */
    protected abstract void itemClicked(Cursor cursor);

    protected void itemLongClicked(Cursor cursor) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Takes the cursor away from the adapter so that nothing reads it once the fragment is
        // gone.
        if (mCursorAdapter != null)
            mCursorAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results for any id other than the main one are stored by id and passed to
        // loadOtherFinish, null results included, and they never touch mCursor.
        if (loader.getId() != mLoaderId) {
            mCursorMap.put(loader.getId(), data);
            loadOtherFinish(loader.getId(), data);
            return;
        }

        // A null main cursor leaves mCursor and the list unchanged.
        if (null != data) {
            mCursor = data;
            loadFinish(data);
        }
    }

    public void restartLoader(int loaderId) {
        try {
            getLoaderManager().restartLoader(loaderId, null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // The click reaches itemClicked only if the cursor could move to that row, and mCursor is
        // left positioned there.
        if (moveCursorIndex(mCursor, position, mListView.getHeaderSize())) {
            itemClicked(mCursor);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        if (moveCursorIndex(mCursor, position, mListView.getHeaderSize())) {
            itemLongClicked(mCursor);
        }
    }

    /**
     * Starts or reuses the loader for this id and records which adapter onLoaderReset should
     * clear. The id should differ from mLoaderId, because results for the main id go to
     * loadFinish.
     */
    public void addOtherLoader(int loaderId, CursorRecyclerAdapter adapter) {
        getLoaderManager().initLoader(loaderId, null, this);
        mCursorAdapterMap.put(loaderId, adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // For an extra id with a registered adapter, only that adapter is cleared. In every other
        // case, including an extra id with no adapter, the main adapter is cleared.
        if (loader.getId() != mLoaderId) {
            CursorRecyclerAdapter adapter = mCursorAdapterMap.get(loader.getId());
            if (null != adapter) {
                adapter.swapCursor(null);
                return;
            }
        }
        if (null != mCursorAdapter)
            mCursorAdapter.swapCursor(null);
    }
}
