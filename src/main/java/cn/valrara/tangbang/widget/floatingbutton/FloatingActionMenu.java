/*
 * Vertical layout whose inflated children are menu items hidden behind a "+" toggle button placed
 * after them. The toggle switches between open, where the items are visible and "+" is rotated 45
 * degrees, and closed, where the items are gone and the rotation is 0. close can also be called
 * from outside. With close-on-outside on, a touch down that reaches the layout itself closes an
 * open menu.
 */
package cn.valrara.tangbang.widget.floatingbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Column of action buttons over a "+" button at the bottom; the "+" opens and closes the column.
 * The buttons given in the layout are the menu items.
 */
public class FloatingActionMenu extends LinearLayout {
    private final Button mToggle;
    private boolean mOpen, mIconAnimated = true, mCloseOutside;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        // The toggle is built here but is added only in onFinishInflate, after the layout's
        // inflated children, so it ends up below them.
        mToggle = new Button(context);
        mToggle.setText("+");
        mToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOpen)
                    close(true);
                else
                    open();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(mToggle);
        // Items start hidden, so the menu appears closed.
        showItems(false);
    }

    private void open() {
        mOpen = true;
        showItems(true);
        if (mIconAnimated)
            mToggle.animate().rotation(45).setDuration(200).start();
    }

    public void close(boolean animate) {
        mOpen = false;
        showItems(false);
        if (animate && mIconAnimated)
            mToggle.animate().rotation(0).setDuration(200).start();
        else
            mToggle.setRotation(0);
    }

    /**
     * Every child except the toggle counts as an item, including views added later. Closed items
     * are GONE so they take no space.
     */
    private void showItems(boolean show) {
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) != mToggle)
                getChildAt(i).setVisibility(show ? VISIBLE : GONE);
    }

    public void setIconAnimated(boolean animated) {
        mIconAnimated = animated;
    }

    public void setClosedOnTouchOutside(boolean close) {
        mCloseOutside = close;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child consumed reach this method, so taps on the buttons do not
        // close the menu this way.
        if (mCloseOutside && mOpen && event.getAction() == MotionEvent.ACTION_DOWN) {
            close(true);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
