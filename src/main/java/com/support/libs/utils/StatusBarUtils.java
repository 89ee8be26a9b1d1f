/*
 * Looks up the platform's status_bar_height dimension by name and converts it to pixels for the
 * current display.
 */
package com.support.libs.utils;

import android.content.Context;

public class StatusBarUtils {

    /**
     * 状态栏高度，取不到时为0
     */
    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
