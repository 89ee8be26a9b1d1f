/*
 * Base for fragments that load a Cursor through the support LoaderManager. onCreate reads the
 * loader id from the arguments, and initLoader and restartLoader use that id with no extra
 * arguments. Subclasses supply the loader through createLoader, which onCreateLoader throttles.
 * Finished non-null cursors are stored in mCursor and passed to loadFinish, and a reset is
 * forwarded to loadReset.
 */
package cn.valrara.tangbang.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

public abstract class BaseCursorFragment extends MyBaseFragment implements
        LoaderManager.LoaderCallbacks {
	/**
	 * Read from ARG_LOADER_ID in onCreate. Missing arguments throw NullPointerException, and a
	 * missing key gives 0.
	 */
	protected int mLoaderId;
    public static final String ARG_LOADER_ID = "loaderId";
    /**
     * Each load type has a distinct value, so the types can serve as separate loader ids within
     * one LoaderManager.
     */
    public static final int LOAD_TYPE_SHOP = 12;
    public static final int LOAD_TYPE_CASH = 9;
    public static final int LOAD_TYPE_MY_FANS = 5000;
    public static final int LOAD_TYPE_MY_FOLLOWS = 1000;
    public static final int LOAD_TYPE_SUGAR = 200;
    public static final int LOAD_TYPE_PRESSURE = 300;
    public static final int LOAD_TYPE_WEIGHT = 100;
    public static final int LOAD_TYPE_FOOD = 400;
    public static final int LOAD_TYPE_SPORT = 500;
    public static final int LOAD_TYPE_ARTICLE = 20000;
    public static final int LOAD_TYPE_EXPERT_QUESTION = 10;
    public static final int LOAD_TYPE_EXPERT = 3;
    public static final int LOAD_TYPE_TOPIC_LABEL = 8;
    public static final int LOAD_TYPE_ARTICLE_LABEL = 4;
    public static final int LOAD_TYPE_MESSAGE_REPLY = 6;
    public static final int LOAD_TYPE_MESSAGE = 5;
    public static final int LOAD_TYPE_BANNER = 7;
    public static final int LOAD_TYPE_MISSION = 14;
    public static final int LOAD_TYPE_MISSION_HISTORY = 13;
    public static final int LOAD_TYPE_CHAT_BACKGROUND = 15;
    public static final int LOAD_TYPE_TOPIC_MY_REPLY = 16;
    public static final int LOAD_TYPE_TOPIC_REPLY = 30000;
    public static final int LOAD_TYPE_TOPIC = 10000;
    public static final int LOAD_TYPE_MY_FAVOURITE = 17;
    public static final int  LOAD_TYPE_SEARCH=20;

    /**
     * Last non-null cursor delivered. It is not cleared on reset.
     */
    protected Cursor mCursor;

    protected abstract Loader createLoader(int id,Bundle bundle);
    protected abstract void loadFinish(Cursor c);
    protected abstract void loadReset();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoaderId = getArguments().getInt(
        		ARG_LOADER_ID);
    }
    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        // Every non-null loader returned by createLoader must be castable to CursorLoader, or this throws
        // ClassCastException.
        Loader loader = createLoader(id, args);
        if (loader != null) {
            ((CursorLoader) loader).setUpdateThrottle(300L);
        }
        return loader;
    }

    /**
     * LoaderManager reuses an existing loader with this id and calls onCreateLoader only when none
     * exists.
     */
    protected void initLoader(){
        getLoaderManager().initLoader(mLoaderId, null, this);
    }


    /**
     * A null cursor is ignored, so the previous mCursor and displayed data remain.
     */
    public void onLoadFinished(Loader loader, Cursor data){
        if(data != null) {
            mCursor = data;
            loadFinish(data);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onLoadFinished(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        loadReset();
    }
    
    /**
     * Discards any existing loader with this id and starts a new one; any exception is printed and
     * the reload skipped.
     */
    public void restartLoader(){
    	try {
    		getLoaderManager().restartLoader(mLoaderId, null, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
