/*
 * Keeps a single static ProgressDialog with a fixed message that touching outside can't close.
 * showLoading replaces whatever dialog is already showing, and dismissLoading closes it and
 * forgets it.
 */
package com.support.libs.volley;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 请求时的等待框
 */
public class BaseApi {

    private static ProgressDialog loadingDialog;

    public static void showLoading(Context context) {
        // Only an activity can host the dialog; one dialog is shown at a time.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        // Closes any earlier dialog first, so a second request doesn't leave an orphan dialog on
        // screen.
        dismissLoading();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage("请稍候...");
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    public static void dismissLoading() {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
            }
            // Cleared even when dismiss threw, so the next call starts fresh.
            loadingDialog = null;
        }
    }
}
