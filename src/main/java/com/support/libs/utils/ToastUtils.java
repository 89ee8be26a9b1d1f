/*
 * Shows short toasts, and quietly skips a null context or empty text.
 */
package com.support.libs.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtils {

    public static void show(Context context, String text) {
        if (context != null && !TextUtils.isEmpty(text)) {
            // The toast is built on the application context rather than the caller's.
            Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void show(Context context, int resId) {
        if (context != null) {
            // A string resource that resolves to empty text shows nothing.
            show(context, context.getString(resId));
        }
    }
}
