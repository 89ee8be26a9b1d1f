/*
 * Shows a centered placeholder that switches between a progress view, a message and an image
 * according to a state enum. The constructor looks up the three child views from an inflated
 * layout. Each setState overload stores its inputs in fields and then calls internalSetState,
 * which sets each child's visibility and content from mState, mEmptyString and mEmptyImageRes.
 * Some repeat calls return early without rendering again.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.support.libs.R;

public final class EmptyView extends LinearLayout {

	/**
	 * Starts as LOADING, but no child visibility is set until a setState call reaches
	 * internalSetState.
	 */
	private State mState = State.LOADING;
	private View mLoadingView;
	private TextView mTextView;
	private ImageView mEmptyImg;
	private String mEmptyString;
	private int mEmptyImageRes;
	/**
	 * Shared by all instances and filled by the first constructor that finds it null.
	 */
	public static State[] stateValues;
	public enum State {
		LOADING, NO_DATA, SERVER_ERROR, NETWORK_ERROR,NO_DATA_IMG
	}
	
	public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(android.view.Gravity.CENTER);

        if (stateValues == null) {
        	stateValues = State.values();
        }

        (LayoutInflater.from(context)).inflate(R.layout.empty_view, this, true);

        mLoadingView = findViewById(R.id.empty_view_progress);
        mTextView = (TextView) findViewById(R.id.empty_view_text);
        mEmptyImg = (ImageView) findViewById(R.id.empty_view_image);
    }
    
    
    private void internalSetState() {
		switch (mState) {
		case LOADING:
			mLoadingView.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.GONE);
			mEmptyImg.setVisibility(View.GONE);
			break;
		case NO_DATA:
			mLoadingView.setVisibility(View.GONE);
			mTextView.setVisibility(View.VISIBLE);
			// In NO_DATA the image appears only when a nonzero resource was given.
			mEmptyImg.setVisibility(mEmptyImageRes != 0 ? View.VISIBLE : View.GONE);
			if (mEmptyImageRes != 0) mEmptyImg.setImageResource(mEmptyImageRes);
			mTextView.setText(mEmptyString);
			break;
		case NO_DATA_IMG:
			mLoadingView.setVisibility(View.GONE);
			mTextView.setVisibility(View.GONE);
			mEmptyImg.setVisibility(View.VISIBLE);
			mEmptyImg.setImageResource(mEmptyImageRes);
			break;
		case SERVER_ERROR:
			mLoadingView.setVisibility(View.GONE);
			mTextView.setVisibility(View.VISIBLE);
			mEmptyImg.setVisibility(View.GONE);
			// SERVER_ERROR and NETWORK_ERROR render the same way, with the same fixed text.
			mTextView.setText(" 连接失败 ");
			break;
		case NETWORK_ERROR:
			mLoadingView.setVisibility(View.GONE);
			mTextView.setVisibility(View.VISIBLE);
			mEmptyImg.setVisibility(View.GONE);
			mTextView.setText(" 连接失败 ");
			break;
		default:
			break;
		}
	}

	/**
	 * @return The view's state.
	 */
	public final State getState() {
		return mState;
	}

    /**
     * Sets the view's state.
     *
     * @param state The new state.
     */
    public final void setState(final State state,String emptyString) {
        // A changed string is stored and always rendered. With the same string, the call returns
        // when the state is unchanged, or when NO_DATA would replace a shown error, so an error is
        // not replaced by an empty result.
        if(!TextUtils.equals(this.mEmptyString, emptyString)) {
            this.mEmptyString = emptyString;
        }else if (state == mState || (state == State.NO_DATA && (mState == State.NETWORK_ERROR || mState == State.SERVER_ERROR))) {
        	return;
        }
        this.mState = state;
        try {
        	internalSetState();
		} catch (Exception e) {
		}
    }
    
    /** Shows emptyString together with the image res (0 for none). */
    public final void setState(final State state, String emptyString, int res) {
        this.mEmptyImageRes = res;
        // Nulling mState makes both early-return checks fail, so the new image resource is always
        // rendered.
        this.mState = null;
        setState(state, emptyString);
    }

    public final void setState(final State state, int res) {
        this.mEmptyImageRes = res;
        // The resource is stored before this check, so it takes effect on a later render even when
        // this call returns early.
        if (state == mState || (state == State.NO_DATA_IMG && (mState == State.NETWORK_ERROR || mState == State.SERVER_ERROR))) {
        	return;
        }
        this.mState = state;
        try {
        	internalSetState();
		} catch (Exception e) {
		}
    }
    
}
