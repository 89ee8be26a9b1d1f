/*
 * A horizontal list that inflates every adapter item as a child during layout and places them side
 * by side from x = 0, then scrolls the whole strip with scrollTo offsets. A GestureDetector turns
 * drags into direct offset changes, flings into Scroller runs that computeScroll plays out, and
 * taps into item clicks found by hit-testing the children. Offsets are always clamped between 0
 * and the strip width past the view's right edge.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * List laid out left to right that scrolls sideways; a tap on an item goes to the item click
 * listener, and scrollTo(position) brings an item to the middle.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    private final Scroller mScroller;
    private final GestureDetector mGesture;
    /**
     * Any data change drops all children and asks for layout, which makes onLayout rebuild them
     * from the adapter.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            removeAllViewsInLayout();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Touching down stops a running fling, so a finger can catch the strip.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx is the finger's distance since the last scroll event, so adding it moves
                // content along with the finger.
                scrollTo(clamp(getScrollX() + (int) dx), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Negative velocity because scrolling runs opposite to the finger; the fling is
                // bounded to the same 0 to maxScroll range as clamp.
                mScroller.fling(getScrollX(), 0, (int) -vx, 0, 0, maxScroll(), 0, 0);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The tap is turned into content coordinates; child index equals adapter position
                // because children are added in adapter order.
                float x = e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(mObserver);
        // Called even for the same or a null adapter, so the current children are always dropped
        // and rebuilt.
        mObserver.onChanged();
    }

    @Override
    public View getSelectedView() {
        // There is no selection concept here.
        return null;
    }

    @Override
    public void setSelection(int position) {
        scrollTo(position);
    }

    /** Scrolls so that the item at position sits in the middle, as far as the ends allow. */
    public void scrollTo(int position) {
        if (position < 0 || position >= getChildCount())
            return;
        View child = getChildAt(position);
        // Example: a child at left 400, width 100, in a 300-wide view gives 400 + 50 - 150 = 300,
        // then clamped.
        int target = clamp(child.getLeft() + child.getWidth() / 2 - getWidth() / 2);
        mScroller.forceFinished(true);
        mScroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, 300);
        invalidate();
    }

    /**
     * The furthest offset, where the last child's right edge meets the view's right edge; 800 px
     * of content in a 300 px view gives 500, and content narrower than the view gives 0.
     */
    private int maxScroll() {
        int count = getChildCount();
        return count == 0 ? 0 : Math.max(0, getChildAt(count - 1).getRight() - getWidth());
    }

    private int clamp(int x) {
        return Math.max(0, Math.min(x, maxScroll()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children may be as wide as they like but no taller than this view.
        int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(MeasureSpec.UNSPECIFIED, childHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null)
            return;
        int childHeight = MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.AT_MOST);
        // Children are only rebuilt when their count differs from the adapter's, such as after the
        // observer removed them all.
        if (getChildCount() != mAdapter.getCount()) {
            removeAllViewsInLayout();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View child = mAdapter.getView(i, null, this);
                LayoutParams lp = child.getLayoutParams();
                // Items without layout params get wrap-content width and full height.
                addViewInLayout(child, -1, lp != null ? lp : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
                child.measure(MeasureSpec.UNSPECIFIED, childHeight);
            }
        }
        // Children are packed left to right with no gaps, each at its measured size.
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // Re-clamps the offset in case the content shrank.
        scrollTo(clamp(getScrollX()), 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGesture.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taps and downs pass through to the children; the parent takes over only on a move the
        // detector treated as a scroll.
        return mGesture.onTouchEvent(ev) && ev.getAction() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public void computeScroll() {
        // Each frame applies the Scroller's next position and asks for another frame until the
        // animation ends.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            invalidate();
        }
    }
}
