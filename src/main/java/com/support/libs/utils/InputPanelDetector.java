/*
 * A KeyboardDetector subtype whose with factory returns this type, so build() can be assigned to
 * it.
 */
package com.support.libs.utils;

import android.content.Context;

public class InputPanelDetector extends KeyboardDetector {

    protected InputPanelDetector(Context context) {
        super(context);
    }

    public static InputPanelDetector with(Context context) {
        return new InputPanelDetector(context);
    }
}
