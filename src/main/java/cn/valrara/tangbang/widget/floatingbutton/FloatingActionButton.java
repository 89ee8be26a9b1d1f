/*
 * Plain Button subclass with the two standard constructors, so it can be created in code or
 * inflated from a layout.
 */
package cn.valrara.tangbang.widget.floatingbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * One round action button of a FloatingActionMenu.
 */
public class FloatingActionButton extends Button {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
