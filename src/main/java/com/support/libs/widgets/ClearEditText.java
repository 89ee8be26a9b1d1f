/*
 * An EditText that keeps its end drawable in mClear and shows it only while the field has focus
 * and text. Focus changes and text changes both toggle it through showClear, which swaps only the
 * right-hand slot. A touch released inside that slot empties the text, and that text change then
 * hides the icon again.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear button at its end, shown while it has focus and text; a tap on it empties
 * the field.
 */
public class ClearEditText extends EditText implements TextWatcher {
    private Drawable mClear;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Index 2 is the right-hand drawable, taken from XML if one was given.
        mClear = getCompoundDrawables()[2];
        if (mClear == null)
            mClear = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // A square 1.2 times the text size, so 40 px text gives a 48 px icon.
        int size = (int) (getTextSize() * 1.2f);
        mClear.setBounds(0, 0, size, size);
        addTextChangedListener(this);
        // Starts hidden. The drawable stays in mClear so it can be put back later.
        showClear(false);
    }

    private void showClear(boolean show) {
        Drawable[] d = getCompoundDrawables();
        // Only the right slot changes, so left, top and bottom drawables are kept.
        setCompoundDrawables(d[0], d[1], show ? mClear : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The drawable column lies between the right padding and the total right padding. For
        // width 500, padding 10 and total padding 70, a hit is x in (430, 490). It only counts
        // while the icon is shown.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getTotalPaddingRight() && event.getX() < getWidth() - getPaddingRight()) {
            // Consumed, so the tap doesn't also move the cursor. The emptied text hides the icon
            // through onTextChanged.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Hides the icon on focus loss, and brings it back on focus if the field already has text.
        showClear(focused && length() > 0);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mClear != null)
            showClear(hasFocus() && s.length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
