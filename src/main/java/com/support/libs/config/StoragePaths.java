/*
 * Builds fixed folder paths under external storage and reads the screen size once, in a static
 * block that runs when the class is first used, so App.instance must already be set by then. DEBUG
 * evaluates to false because the two literals it compares are equal, so any code gated on it is
 * skipped.
 */
package com.support.libs.config;

import android.content.res.Resources;
import android.os.Environment;

import com.support.libs.App;

public class StoragePaths {

    public static boolean DEBUG = !"release".equals("release");

    // 为1时使用测试目录
    public static int testMode = 1;
    public static final String externalRoot;
    public static final String appRoot;
    public static final String voiceDir;
    public static final String picDir;
    public static final String tempDir;
    public static final String downloadDir;
    public static final String shareImagePath; // 分享的图片
    public static final String tempCacheDir; // 本地临时文件缓存
    public static final String logDir; // Log文件

    public static final int screenWidth;
    public static final int screenHeight;
    public static final float widthScale;
    public static final float heightScale;

    static {
        externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        // With testMode 1 the root is the external directory plus /TddTest/; any other value gives
        // /Tdd/.
        appRoot = externalRoot + "/Tdd" + (testMode == 1 ? "Test" : "") + "/";
        voiceDir = appRoot + "Voice/";
        picDir = appRoot + "Pic/";
        tempDir = appRoot + "Temp/";
        downloadDir = appRoot + "Download/";
        shareImagePath = picDir + "share.jpg";
        // Points to the same directory as tempDir.
        tempCacheDir = appRoot + "Temp/";
        logDir = appRoot + "Log/";

        Resources resources = App.instance.getResources();
        // scale
        screenWidth = resources.getDisplayMetrics().widthPixels;
        screenHeight = resources.getDisplayMetrics().heightPixels;

        // These are ratios against a 640 by 1136 base; for example, a screen 1080 pixels wide
        // gives a widthScale of 1.6875.
        widthScale = screenWidth / 640F;
        heightScale = screenHeight / 1136F;
    }
}
