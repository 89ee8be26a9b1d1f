/*
 * Recycler list fragment backed by an in-memory CopyOnWriteArrayList, which other threads can
 * write while the list reads it. onCreate creates the empty list, and onActivityCreated lets the
 * subclass fill it through initData and then refreshes the adapter. Item taps are mapped past the
 * header rows to list indexes before they reach itemClicked or itemLongClicked.
 */
package com.support.libs.fragment;

import android.os.Bundle;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 说明 ：CopyOnWriteArrayList线程安全的数据
 */
public abstract class BaseDataListFragment<T> extends BaseRecyclerListFragment {

    protected static final String ARG_TAG_ID = "tagId";

    protected CopyOnWriteArrayList<T> mData; // 线程安全的
    protected String mTag; // 数据来源的标签ID

    /**
     * Uses the same argument keys as BaseCursorListFragment.newInstance; a null fragment is
     * returned unchanged.
     */
    public static BaseDataListFragment newInstance(int loadType, String tag, int layoutResId, BaseDataListFragment fragment) {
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

        mTag = getArguments().getString(ARG_TAG_ID);
        mData = new CopyOnWriteArrayList<T>();
    }

    @Override
    protected boolean hasData() {
        return (mData != null && mData.size() > 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initData();

        // Any exception from the refresh, such as when no adapter is set yet, is dropped silently.
        try {
            mListView.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    protected abstract void initData();

    /**
     * 点击那一项
     *
     * @param index
     */
    protected abstract void itemClicked(int index, T t);

    protected void itemLongClicked(int index, T t) {
    }

    /**
     * For example, position 3 with 1 header gives index 2, which is valid only if mData holds at
     * least 3 items; positions in the header or past the end give -1.
     */
    protected int getDataIndex(int position, int headerSize) {
        int index = position - headerSize;
        if (mData == null || index < 0 || index > mData.size() - 1)
            return -1;

        return index;
    }

    @Override
    protected boolean resolveJson(JSONObject json) {
        // JSON is not handled at this level, so false is returned.
        return false;
    }

    @Override
    public void onItemClick(View view, int position) {
        int index = getDataIndex(position, mListView.getHeaderSize());
        if (index != -1) {
            itemClicked(index, mData.get(index));
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        int index = getDataIndex(position, mListView.getHeaderSize());
        if (index != -1) {
            itemLongClicked(index, mData.get(index));
        }
    }
}
