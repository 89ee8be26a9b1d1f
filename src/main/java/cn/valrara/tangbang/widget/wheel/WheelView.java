/*
 * Vertical wheel that draws adapter items around a fixed middle row and settles on one item. mPos
 * holds the scroll position. A drag changes mPos directly; a release or tap starts a Scroller
 * animation to a whole row. computeScroll steps mPos along that animation and, when it ends, fixes
 * the current item and reports it. setCurrentItem jumps without animation and does not report.
 */
package cn.valrara.tangbang.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Adapter;
import android.widget.Scroller;

import java.util.List;

/**
 * Vertical wheel that picks one item: dragged or flung, it comes to rest with one item in the
 * middle row. offset items show above and below it; a cyclic wheel wraps around.
 */
public class WheelView extends View {

    public interface OnWheelViewListener {
        /** index is the item's position plus the offset. */
        void onSelected(int index, String item);
    }

    private WheelAdapter mAdapter;
    private OnWheelViewListener mListener;
    /**
     * Rows shown each side of the middle one. It also sets the measured height and is added to the
     * index the listener receives.
     */
    private int mOffset = 2;
    private boolean mCyclic;
    private int mCurrent;
    /** Scroll position in px; item i sits in the middle at i * mItemHeight. */
    private float mPos;
    private float mLastY, mDownY;
    private final int mItemHeight;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller mScroller;
    private VelocityTracker mVelocity;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mItemHeight = (int) (40 * density);
        mPaint.setTextSize(18 * density);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mScroller = new Scroller(context);
    }

    public void setAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        setCurrentItem(0);
    }

    public WheelAdapter getAdapter() {
        return mAdapter;
    }

    /** Items taken from a list adapter, shown by their toString(). */
    public void setLayoutAdapter(final Adapter adapter) {
        setAdapter(new WheelAdapter() {
            @Override
            public int getItemsCount() {
                return adapter.getCount();
            }

            @Override
            public String getItem(int index) {
                return index < 0 || index >= adapter.getCount() ? null : String.valueOf(adapter.getItem(index));
            }
        });
    }

    public void setItems(final List<String> items) {
        setAdapter(new WheelAdapter() {
            @Override
            public int getItemsCount() {
                return items.size();
            }

            @Override
            public String getItem(int index) {
                return index < 0 || index >= items.size() ? null : items.get(index);
            }
        });
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    /** Number of items shown above and below the chosen one. */
    public void setOffset(int offset) {
        mOffset = offset;
        requestLayout();
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        mListener = listener;
    }

    public int getCurrentItem() {
        return mCurrent;
    }

    public void setCurrentItem(int index) {
        mScroller.forceFinished(true);
        int count = count();
        // A running animation is stopped first so it cannot overwrite mPos. The index is clamped
        // to 0..count-1 (7 with 5 items gives 4); an empty adapter gives 0.
        mCurrent = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
        mPos = mCurrent * mItemHeight;
        invalidate();
    }

    public void setSeletion(int index) {
        setCurrentItem(index);
    }

    private int count() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 2 * mOffset + 1 rows plus padding (5 rows of 40 dp for offset 2), limited by
        // the parent's spec.
        int height = resolveSize(mItemHeight * (2 * mOffset + 1) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = count();
        float center = getHeight() / 2f;
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(0, center - mItemHeight / 2f, getWidth(), center - mItemHeight / 2f, mPaint);
        canvas.drawLine(0, center + mItemHeight / 2f, getWidth(), center + mItemHeight / 2f, mPaint);
        if (count == 0)
            return;
        // first is the row at or just above the middle. The loop spans half the view's rows plus
        // two on each side, so partly scrolled rows are drawn too.
        int first = (int) Math.floor(mPos / mItemHeight);
        int rows = getHeight() / mItemHeight / 2 + 2;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        for (int i = first - rows; i <= first + rows; i++) {
            // A cyclic wheel wraps the row into 0..count-1, so row -1 with 5 items shows item 4; a
            // non-cyclic wheel skips rows outside the adapter.
            int index = mCyclic ? ((i % count) + count) % count : i;
            if (index < 0 || index >= count)
                continue;
            float y = center + i * mItemHeight - mPos;
            // distance runs from 0 at the middle to 1 at mOffset + 1 rows away. Rows within half a
            // row of the middle are black and the rest gray, and alpha falls from 255 to 76.
            float distance = Math.min(1f, Math.abs(y - center) / (mItemHeight * (mOffset + 1)));
            mPaint.setColor(distance < 0.5f / (mOffset + 1) ? Color.BLACK : Color.GRAY);
            mPaint.setAlpha((int) (255 * (1 - distance * 0.7f)));
            String text = mAdapter.getItem(index);
            canvas.drawText(text == null ? "" : text, getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0)
            return false;
        if (mVelocity == null)
            mVelocity = VelocityTracker.obtain();
        mVelocity.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mLastY = mDownY = event.getY();
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up raises mPos and brings later items to the middle; a
                // non-cyclic wheel stops at its first and last items.
                mPos = clamp(mPos + mLastY - event.getY());
                mLastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocity.computeCurrentVelocity(1000);
                // A release projects the fling 0.3 s ahead: an upward fling of 1000 px/s moves the
                // target 300 px further. A cancel settles from the current position.
                float target = event.getAction() == MotionEvent.ACTION_UP ? mPos - mVelocity.getYVelocity() * 0.3f : mPos;
                // A touch that moves less than a quarter row and lasts under 200 ms counts as a
                // tap, and the target becomes the row under the finger.
                if (Math.abs(event.getY() - mDownY) < mItemHeight / 4f && event.getEventTime() - event.getDownTime() < 200)
                    target = mPos + event.getY() - getHeight() / 2f;
                // The target is clamped, then rounded to the nearest row.
                scrollTo(Math.round(clamp(target) / mItemHeight));
                mVelocity.recycle();
                mVelocity = null;
                break;
        }
        return true;
    }

    private float clamp(float pos) {
        return mCyclic ? pos : Math.max(0, Math.min(pos, (count() - 1) * mItemHeight));
    }

    /** Animates to row (unwrapped for a cyclic wheel) and selects it there. */
    private void scrollTo(int row) {
        // Animates over 300 ms to the row's position, which on a cyclic wheel may be negative or
        // past the last item.
        mScroller.startScroll(0, (int) mPos, 0, row * mItemHeight - (int) mPos, 300);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (!mScroller.computeScrollOffset())
            return;
        mPos = mScroller.getCurrY();
        if (mScroller.isFinished()) {
            int count = count();
            // The final row is wrapped into range (row -1 with 5 items becomes item 4), and mPos
            // is reset to that item's position.
            int row = Math.round(mPos / mItemHeight);
            mCurrent = ((row % count) + count) % count;
            mPos = mCurrent * mItemHeight;
            // The listener gets the item index plus mOffset (item 3 with offset 2 reports 5),
            // together with the item's text.
            if (mListener != null)
                mListener.onSelected(mCurrent + mOffset, mAdapter.getItem(mCurrent));
        }
        invalidate();
    }
}
