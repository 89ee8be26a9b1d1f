/*
 * Holds process-wide constants: storage paths under a TangBang folder on external storage, a flag
 * for Samsung devices, and the screen size with scale factors measured against a 640×1136 pixel
 * design. The static block reads the display metrics through TangApp.instance, so that instance
 * must exist before any member of this class is first used.
 */
package cn.valrara.tangbang.common;

import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import cn.valrara.tangbang.TangApp;

public class AppConfig {
	/** 当前界面风格，UserManager.b_resId按它取滚轮项的布局 */
	public static int currentTang = 0;


    public static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String appDir = externalStorageDir + "/TangBang/";  //存储目录
	public static final String voiceDir = appDir + "Voice/";                //唐帮语音目录
	public static final String picDir = appDir + "Pic/";                    //唐帮图片目录
	public static final String tempDir = appDir + "Temp/";                  //临时目录
	public static final String downloadDir = appDir + "Download/";          //存储下载apk目录
	public static final String shareImagePath = picDir + "share.png";
	public static final String logDir = appDir + "Log/";
	public static final boolean isSamsung = "samsung".equalsIgnoreCase(Build.BRAND);

	public static final int screenWidth;
	public static final int screenHeight;

	static {
		Resources resources = TangApp.instance.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}

	/**
	 * This is declared after the static block, so screenWidth is already set, because Java runs
	 * static initializers in source order. For a screen 1080 pixels wide, this gives 1080 / 640 =
	 * 1.6875.
	 */
	public static final float widthScale = screenWidth / 640.0f;      //以640px*1136px尺寸为基准
	public static final float heightScale = screenHeight / 1136.0f;   //以640px*1136px尺寸为基准
}
