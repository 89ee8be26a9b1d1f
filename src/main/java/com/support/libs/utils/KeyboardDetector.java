/*
 * Coordinates the soft keyboard with a custom bottom panel for one activity. Callers chain the
 * setters or their bind aliases, then call build. build makes the window resize with the keyboard,
 * attaches the click and touch listeners and starts listening for layouts; buttons added after
 * build get no click listener. onGlobalLayout keeps the last keyboard height it measured, and a
 * button click hides the keyboard and shows the panel at that height. Touching the edit text
 * closes the panel, touching the anchor closes both, and handleBackPressed lets back close the
 * panel first.
 */
package com.support.libs.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Switches between the soft keyboard and a bottom panel. A click on a bound button hides the
 * keyboard, opens the panel at the keyboard's height and reports the button with that height.
 */
public class KeyboardDetector implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    public interface OnButtonClickListener {
        void onButtonClick(View v, int panelHeight);
    }

    /**
     * The context passed in must be an Activity; otherwise the constructor throws
     * ClassCastException.
     */
    protected final Activity activity;
    private final List<View> buttons = new ArrayList<View>();
    private View panel;
    private EditText editText;
    private OnButtonClickListener listener;
    /**
     * The last height that onGlobalLayout took for a keyboard; 0 until one has been seen.
     */
    private int keyboardHeight;

    protected KeyboardDetector(Context context) {
        activity = (Activity) context;
    }

    public static KeyboardDetector with(Context context) {
        return new KeyboardDetector(context);
    }

    public KeyboardDetector setPanel(View panel) {
        this.panel = panel;
        return this;
    }

    public KeyboardDetector bindPanel(View panel) {
        return setPanel(panel);
    }

    public KeyboardDetector setEditText(EditText editText) {
        this.editText = editText;
        return this;
    }

    public KeyboardDetector bindEditText(EditText editText) {
        return setEditText(editText);
    }

    public KeyboardDetector addButton(View button) {
        buttons.add(button);
        return this;
    }

    public KeyboardDetector bindButton(View button) {
        return addButton(button);
    }

    /**
     * A touch on the anchor (the content above the input) closes keyboard and panel.
     */
    public KeyboardDetector bindAnchorView(View anchor) {
        if (anchor != null) {
            anchor.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        hideInputs();
                    }
                    // Returning false lets the anchor handle the touch as usual.
                    return false;
                }
            });
        }
        return this;
    }

    /**
     * The result is cast to whatever type the caller assigns it to, so assigning it to a subtype
     * that this object is not fails with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T extends KeyboardDetector> T build() {
        // Resize mode shrinks the visible frame while the keyboard is open, which is what
        // onGlobalLayout measures; the keyboard also starts hidden.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        for (View button : buttons) {
            button.setOnClickListener(this);
        }
        if (editText != null) {
            // Typing goes to the keyboard, so the panel closes.
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        hidePanel();
                    }
                    // Returning false keeps normal touch handling, so the field still takes focus
                    // and shows the keyboard.
                    return false;
                }
            });
        }
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
        return (T) this;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGlobalLayout() {
        View decor = activity.getWindow().getDecorView();
        Rect r = new Rect();
        decor.getWindowVisibleDisplayFrame(r);
        // The part of the screen below the visible frame.
        int height = decor.getRootView().getHeight() - r.bottom;
        // Only a gap over a fifth of the screen counts as a keyboard, and smaller gaps are
        // ignored. Example: a root of 1920 and a visible bottom of 1100 give 820, above 384, so
        // 820 is stored. The stored value stays after the keyboard closes.
        if (height > decor.getRootView().getHeight() / 5) {
            keyboardHeight = height;
        }
    }

    @Override
    public void onClick(View v) {
        hideKeyboard();
        // Sizes the panel to the keyboard's last height, so the panel takes the space the keyboard
        // had.
        int height = getPanelHeight();
        if (panel != null) {
            ViewGroup.LayoutParams params = panel.getLayoutParams();
            if (params != null) {
                params.height = height;
                panel.setLayoutParams(params);
            }
            panel.setVisibility(View.VISIBLE);
        }
        if (listener != null) {
            listener.onButtonClick(v, height);
        }
    }

    /** The keyboard's last measured height, or 250dp before the keyboard has been seen. */
    public int getPanelHeight() {
        // For example, 750 px at a density of 3 before any keyboard has been measured.
        return keyboardHeight > 0 ? keyboardHeight : (int) (250 * activity.getResources().getDisplayMetrics().density);
    }

    private void hideKeyboard() {
        // Uses the bound field's window token, or the focused view's when no field is bound; with
        // neither, nothing is hidden.
        View focus = editText != null ? editText : activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void hidePanel() {
        if (panel != null) {
            panel.setVisibility(View.GONE);
        }
    }

    public void hideInputs() {
        hidePanel();
        hideKeyboard();
    }

    /**
     * An open panel is closed by back; returns whether it was.
     */
    public boolean handleBackPressed() {
        if (panel != null && panel.getVisibility() == View.VISIBLE) {
            hidePanel();
            return true;
        }
        return false;
    }

    /**
     * Another name for handleBackPressed.
     */
    public boolean interceptBackPress() {
        return handleBackPressed();
    }
}
