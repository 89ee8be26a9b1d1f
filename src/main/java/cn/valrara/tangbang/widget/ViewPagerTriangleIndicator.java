/*
 * Draws a row of equal-width title tabs with a white triangle under the current page, and moves
 * the triangle as a ViewPager scrolls. setTabItemTitles builds the tabs, and setViewPager links
 * the pager and registers this view for its scroll callbacks. onPageScrolled stores a fractional
 * page position, which dispatchDraw turns into the triangle's x. Tapping a tab turns the linked
 * pager to that page.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Row of tab titles over a ViewPager with a small triangle under the current one; a tap on a
 * title turns the pager to it.
 */
public class ViewPagerTriangleIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    /**
     * This is the number of slots the row is divided into; it is read only in setTabItemTitles, so
     * it must be set before the titles.
     */
    private int mVisibleCount = 4;
    /**
     * Page position with its fraction; for example, 1.5 is halfway between pages 1 and 2.
     */
    private float mOffset;
    private ViewPager mPager;

    public ViewPagerTriangleIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerTriangleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mPaint.setColor(Color.WHITE);
    }

    public void setVisibleTabCount(int count) {
        mVisibleCount = count;
    }

    public void setTabItemTitles(List<String> titles) {
        removeAllViews();
        for (int i = 0; i < titles.size(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(titles.get(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPager != null)
                        mPager.setCurrentItem(index);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // The weight sum is at least the tab count. With 3 titles and mVisibleCount 4, each tab
        // takes a quarter of the width and the last quarter stays empty; with 6 titles, each takes
        // a sixth.
        setWeightSum(Math.max(mVisibleCount, titles.size()));
    }

    public void setViewPager(ViewPager pager, int position) {
        mPager = pager;
        pager.addOnPageChangeListener(this);
        pager.setCurrentItem(position);
        mOffset = position;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (getChildCount() == 0)
            return;
        // The first tab's width stands for all tabs, since each tab has the same weight.
        float tabWidth = getChildAt(0).getWidth();
        float size = getHeight() / 6f;
        // With tabs 100 px wide and mOffset 1.5, the apex sits at x = 200. height/6 is both half
        // the base width and the height of the upward-pointing triangle.
        float x = tabWidth * (mOffset + 0.5f);
        mPath.reset();
        mPath.moveTo(x - size, getHeight());
        mPath.lineTo(x + size, getHeight());
        mPath.lineTo(x, getHeight() - size);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mOffset = position + positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
