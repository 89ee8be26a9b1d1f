/*
 * Another KeyboardDetector subtype whose only addition is a with factory returning this type.
 */
package com.support.libs.utils;

import android.content.Context;

public class InputPanelHelper extends KeyboardDetector {

    protected InputPanelHelper(Context context) {
        super(context);
    }

    public static InputPanelHelper with(Context context) {
        return new InputPanelHelper(context);
    }
}
