/*
 * Finishes the given activity after five minutes with no call to onActivity. The constructor
 * starts the countdown, each onActivity restarts it, and shutdown cancels it; without shutdown,
 * finish still runs later.
 */
package cn.valrara.tangbang.zxing.decoding;

import android.app.Activity;
import android.os.Handler;

/**
 * 扫描页长时间（5分钟）没有扫到东西就关闭，省电
 */
public final class InactivityTimer {
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler mHandler = new Handler();
    private final Runnable mFinish;

    public InactivityTimer(final Activity activity) {
        mFinish = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
        onActivity();
    }

    public void onActivity() {
        mHandler.removeCallbacks(mFinish);
        mHandler.postDelayed(mFinish, INACTIVITY_DELAY_MS);
    }

    public void shutdown() {
        mHandler.removeCallbacks(mFinish);
    }
}
