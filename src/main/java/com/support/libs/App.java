/*
 * Sets up process-wide services when the application starts. It publishes itself through a static
 * instance and chooses the debug flag, then installs a crash handler that writes reports under the
 * log directory, and finally initialises the Volley helper and an in-memory image cache.
 */
package com.support.libs;

import android.app.Application;

import com.support.libs.config.PrefsHelper;
import com.support.libs.config.StoragePaths;
import com.support.libs.utils.graphics.ImageCache;
import com.support.libs.volley.request.VolleyHelper;

public class App extends Application {

    public static App instance = null;

    public ImageCache getImageCache() {
        return imageCache;
    }

    private ImageCache imageCache;

    private Thread.UncaughtExceptionHandler exceptionHandler;

    // 初始化图片缓存
    private void initImageCache() {
        ImageCache.ImageCacheConfig config = new ImageCache.ImageCacheConfig(this, App.class.getSimpleName());
        config.setMemoryCacheRatio(0.2f);
        config.diskCacheEnabled = false;

        imageCache = new ImageCache(config);
    }

    private void initVolley() {
        VolleyHelper.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        // Non-release builds always enable debugging; release builds enable it only when the
        // stored tracing preference is true, which defaults to false.
        StoragePaths.DEBUG = !BuildConfig.BUILD_TYPE.equals("release") ? true : PrefsHelper.getBoolean(this, "pref_enable_tracing", false);

        // The handler registers itself as the default in its constructor, so exceptions thrown by
        // the later initialisation steps are also reported.
        initCrashHandler();

        initVolley();
        initImageCache();
    }

    private void initCrashHandler() {
        // Save crash to file
        exceptionHandler = new CrashHandler(this, StoragePaths.logDir) {
            @Override
            protected void onCrashSaved(String stacktrace) {
            }
        };
    }
}
