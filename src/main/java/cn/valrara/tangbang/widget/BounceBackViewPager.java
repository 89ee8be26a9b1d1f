/*
 * Wraps ViewPager touch handling: edge drags move the whole pager instead of paging, and release
 * animates it back.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that lets the first and last page be pulled past the edge by a third of the drag and
 * springs back on release.
 */
public class BounceBackViewPager extends ViewPager {
    private float mDownX;

    public BounceBackViewPager(Context context) {
        super(context);
    }

    public BounceBackViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no adapter or a single page, last is 0, so page 0 bounces in both directions.
        int last = getAdapter() == null ? 0 : getAdapter().getCount() - 1;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if ((getCurrentItem() == 0 && dx > 0) || (getCurrentItem() == last && dx < 0)) {
                    // A third of the finger's travel, e.g. 90 px of drag moves the pager 30 px;
                    // the move is consumed and never reaches ViewPager.
                    setTranslationX(dx / 3);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getTranslationX() != 0) {
                    // Slides back over 200 ms and swallows the release, so ViewPager does not also
                    // settle a page.
                    animate().translationX(0).setDuration(200).start();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
