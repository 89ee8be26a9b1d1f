/*
 * Wraps any plain adapter in a HeaderFooterAdapter, built from this view's header list, footer
 * list and item listener. Adding a header or footer notifies the current adapter. The item
 * listener is kept so that a later setAdapter can apply it, and it is also pushed onto the current
 * wrapper. Separately, height changes in onSizeChanged are read as the soft keyboard opening or
 * closing.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.support.libs.adapter.HeaderFooterAdapter;

import java.util.ArrayList;

/**
 * RecyclerView with list-style header and footer views. The adapter set on it is wrapped in a
 * HeaderFooterAdapter, so getAdapter() returns the wrapper and positions count the headers.
 */
public class MyRecyclerView extends RecyclerView {
    /**
     * Negative values, so they can't be confused with real positions or counts.
     */
    public static final int KEYBOARD_STATE_SHOW = -3;
    public static final int KEYBOARD_STATE_HIDE = -2;

    /** Told KEYBOARD_STATE_SHOW or KEYBOARD_STATE_HIDE when the soft keyboard resizes the list. */
    public interface KeyboardStateListener {
        void onKeyBoardStateChange(int state);
    }

    /**
     * These lists are handed to every wrapper this view builds.
     */
    private final ArrayList<View> mHeaders = new ArrayList<>();
    private final ArrayList<View> mFooters = new ArrayList<>();
    private HeaderFooterAdapter.OnItemClickListener mItemClickListener;
    private KeyboardStateListener mKeyboardStateListener;
    private int mMaxHeight;

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Null or an already-wrapped adapter is passed through as is, so it is never wrapped
        // twice.
        if (adapter == null || adapter instanceof HeaderFooterAdapter) {
            super.setAdapter(adapter);
            return;
        }
        HeaderFooterAdapter wrapper = new HeaderFooterAdapter(mHeaders, mFooters, adapter);
        // Applies a listener that was set before the adapter.
        wrapper.setOnItemClickListener(mItemClickListener);
        super.setAdapter(wrapper);
    }

    public void addHeaderView(View view) {
        mHeaders.add(view);
        // With no adapter yet, the view is only queued. The wrapper built later by setAdapter
        // receives the list.
        if (getAdapter() != null)
            getAdapter().notifyDataSetChanged();
    }

    public void addFooterView(View view) {
        mFooters.add(view);
        if (getAdapter() != null)
            getAdapter().notifyDataSetChanged();
    }

    public int getHeaderSize() {
        return mHeaders.size();
    }

    public void setOnItemClickListener(HeaderFooterAdapter.OnItemClickListener listener) {
        // Stored as well as applied, so it survives a later setAdapter.
        mItemClickListener = listener;
        if (getAdapter() instanceof HeaderFooterAdapter)
            ((HeaderFooterAdapter) getAdapter()).setOnItemClickListener(listener);
    }

    public void setKeyboardStateListener(KeyboardStateListener listener) {
        mKeyboardStateListener = listener;
    }

    /** A shrink by more than a quarter of the tallest height seen means the keyboard opened. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The tallest height seen so far is the baseline for the keyboard test.
        mMaxHeight = Math.max(mMaxHeight, h);
        // The first layout, with oldh at 0, is not a keyboard change.
        if (mKeyboardStateListener == null || oldh == 0)
            return;
        // Max 1600 gives a quarter of 400. Shrinking to 1000 is 600 below max, which reports SHOW;
        // growing back to 1600 is 0 below, which reports HIDE. Smaller changes report nothing.
        if (h < oldh && mMaxHeight - h > mMaxHeight / 4)
            mKeyboardStateListener.onKeyBoardStateChange(KEYBOARD_STATE_SHOW);
        else if (h > oldh && mMaxHeight - h <= mMaxHeight / 4)
            mKeyboardStateListener.onKeyBoardStateChange(KEYBOARD_STATE_HIDE);
    }
}
