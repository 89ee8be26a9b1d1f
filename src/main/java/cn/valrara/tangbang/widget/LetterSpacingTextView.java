/*
 * A TextView that uses a letter spacing of 0.3 em unless one was already set.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView with wider letter spacing, for codes and numbers.
 */
public class LetterSpacingTextView extends TextView {

    public LetterSpacingTextView(Context context) {
        this(context, null);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A spacing set through XML attributes is kept; only the default of zero is replaced.
        if (getLetterSpacing() == 0)
            setLetterSpacing(0.3f);
    }
}
