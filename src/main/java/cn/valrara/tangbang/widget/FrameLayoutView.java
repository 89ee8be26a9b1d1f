package cn.valrara.tangbang.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that tells its listener when the soft keyboard resizes it: 1 when it opens (the
 * layout shrinks by more than a quarter), 0 when it closes.
 */
public class FrameLayoutView extends FrameLayout {

    public interface KeyBordStateListener {
        void stateChange(int state);
    }

    private KeyBordStateListener mListener;
    private int mMaxHeight;

    public FrameLayoutView(Context context) {
        super(context);
    }

    public FrameLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyBordStateListener(KeyBordStateListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMaxHeight = Math.max(mMaxHeight, h);
        if (mListener == null || oldh == 0 || w != oldw)
            return;
        if (h < oldh && mMaxHeight - h > mMaxHeight / 4)
            mListener.stateChange(1);
        else if (h > oldh && mMaxHeight - h <= mMaxHeight / 4)
            mListener.stateChange(0);
    }
}
