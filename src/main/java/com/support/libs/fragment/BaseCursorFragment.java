/*
 * Fragment base that runs one cursor loader, whose id comes from the loaderId argument read in
 * onCreate, so arguments must be set before creation. Subclasses supply the loader in
 * createLoader, handle results in loadFinish and clear state in loadReset. initLoader starts or
 * reuses the loader, and restartLoader forces a fresh query.
 */
package com.support.libs.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

/**
 * 说明 ：带CursorLoader的Fragment
 */
public abstract class BaseCursorFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String ARG_LOADER_ID = "loaderId";
    protected Cursor mCursor;
    protected int mLoaderId; // LoaderManager id

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLoaderId = getArguments().getInt(ARG_LOADER_ID);
    }

    protected abstract void loadReset();

    protected abstract void loadFinish(Cursor data);

    protected abstract Loader<Cursor> createLoader(int id, Bundle args);

    protected void initLoader() {
        getLoaderManager().initLoader(mLoaderId, null, this);
    }

    /**
     * 重启 Loader
     */
    public void restartLoader() {
        // Any exception from the loader manager is printed, and the restart is skipped.
        try {
            getLoaderManager().restartLoader(mLoaderId, null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads triggered by content changes are spaced at least 300 ms apart. The cast requires
        // createLoader to return an AsyncTaskLoader or null.
        AsyncTaskLoader loader = (AsyncTaskLoader<Cursor>) createLoader(id, args);
        if (loader != null)
            loader.setUpdateThrottle(300L);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor is ignored, so mCursor keeps the last non-null result.
        if (null != data) {
            this.mCursor = data;
            loadFinish(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        loadReset();
    }
}
