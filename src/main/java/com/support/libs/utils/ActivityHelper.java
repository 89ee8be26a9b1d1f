package com.support.libs.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * With a translucent status bar adjustResize has no effect; this resizes the content view to the
 * visible area when the soft keyboard opens or closes.
 */
public class ActivityHelper {

    public static void attach(Activity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        final View content = root == null ? null : root.getChildAt(0);
        if (content == null) {
            return;
        }
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int usableHeight;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                content.getWindowVisibleDisplayFrame(r);
                int height = r.bottom;
                if (height != usableHeight && height > 0) {
                    int fullHeight = content.getRootView().getHeight();
                    ViewGroup.LayoutParams params = content.getLayoutParams();
                    // A keyboard takes more than a quarter of the screen.
                    params.height = fullHeight - height > fullHeight / 4 ? height : ViewGroup.LayoutParams.MATCH_PARENT;
                    content.requestLayout();
                    usableHeight = height;
                }
            }
        });
    }
}
