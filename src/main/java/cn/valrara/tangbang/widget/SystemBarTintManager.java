/*
 * Sets the activity window's status bar to a colour resource, but only once tinting is enabled and
 * only on Lollipop or later; otherwise setStatusBarTintResource does nothing.
 */
package cn.valrara.tangbang.widget;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar of an activity's window.
 */
public class SystemBarTintManager {
    private final Window mWindow;
    private boolean mEnabled;

    public SystemBarTintManager(Activity activity) {
        mWindow = activity.getWindow();
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setStatusBarTintResource(int res) {
        if (!mEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        // The translucent flag is cleared and bar-background drawing is requested because the
        // window paints the colour given to setStatusBarColor only under those flags.
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        mWindow.setStatusBarColor(mWindow.getContext().getResources().getColor(res));
    }
}
