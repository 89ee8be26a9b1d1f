/*
 * Edit text with an eye icon at its right end. Lifting a finger over the icon's area flips the
 * text between masked and visible, keeps the cursor in range, and reports the new state to the
 * listener. Each text change sends the full content through the same listener.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Password field with an eye at its end: a tap on the eye shows or hides the text (onChecked),
 * and every edit goes to onChangeClick with the new content. setCheck(true) hides the text.
 */
public class ViewableTextView extends EditText implements TextWatcher {

    public interface OnTextChangedListener {
        void onChangeClick(View v, String content);

        void onChecked(boolean isCheck);
    }

    private OnTextChangedListener mListener;
    /**
     * True while the text is masked; it starts false, so the first tap on the eye masks the text.
     */
    private boolean mChecked;

    public ViewableTextView(Context context) {
        this(context, null);
    }

    public ViewableTextView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.editTextStyle);
        Drawable eye = getResources().getDrawable(android.R.drawable.ic_menu_view);
        // The eye is sized to 1.2 times the text size (24 px for 20 px text) and given explicit
        // bounds, which setCompoundDrawables needs in order to draw it.
        int size = (int) (getTextSize() * 1.2f);
        eye.setBounds(0, 0, size, size);
        setCompoundDrawables(null, null, eye, null);
        addTextChangedListener(this);
    }

    public void setCheck(boolean check) {
        mChecked = check;
        // The end of the selection is saved across the input-type change and restored clamped to
        // 0..length, so the cursor stays where it was.
        int selection = getSelectionEnd();
        setInputType(InputType.TYPE_CLASS_TEXT | (check ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
        setSelection(Math.max(0, Math.min(selection, length())));
    }

    public void setHintColor(int color) {
        setHintTextColor(color);
    }

    public void setHintText(String hint) {
        setHint(hint);
    }

    public void setMaxlength(int max) {
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
    }

    public void setNeedFocusChangeListener(OnFocusChangeListener listener) {
        setOnFocusChangeListener(listener);
    }

    public void setOnChangeListener(OnTextChangedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A release right of width minus the total right padding, which covers the drawable,
        // counts as a tap on the eye; the event is then consumed instead of reaching the text
        // field.
        if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > getWidth() - getTotalPaddingRight()) {
            setCheck(!mChecked);
            if (mListener != null)
                mListener.onChecked(mChecked);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mListener != null)
            mListener.onChangeClick(this, s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
