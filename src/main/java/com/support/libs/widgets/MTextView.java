package com.support.libs.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for text mixed with emoji image spans, with settable line and letter spacing in px.
 */
public class MTextView extends TextView {

    public MTextView(Context context) {
        super(context);
    }

    public MTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMText(CharSequence text) {
        setText(text);
    }

    /** Extra px between lines. */
    public void setLineSpace(float space) {
        setLineSpacing(space, 1.0f);
    }

    /** Extra px between letters. */
    public void setTextSpace(float space) {
        setLetterSpacing(space / getTextSize());
    }
}
