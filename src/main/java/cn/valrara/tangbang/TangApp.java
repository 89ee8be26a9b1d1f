package cn.valrara.tangbang;

import cn.valrara.tangbang.chat.AppSdkHelper;
import android.os.AsyncTask;

import com.support.libs.App;
import com.support.libs.config.StoragePaths;
import com.support.libs.utils.EmoUtils;

public class TangApp extends App {

    public static boolean enableLog = true;
    public static boolean enableStrictMode = false;

    public static boolean isForeground = false;

    public static final AppSdkHelper appInitializer = new AppSdkHelper();

    public static boolean isFirstRun=false;

    @Override
    public void onCreate() {
        // Base setup runs first. The helpers below are initialised once per process, since the
        // application onCreate runs once.
        super.onCreate();
        StoragePaths.DEBUG = !"release".equals("release");

        appInitializer.init(this);


        EmoUtils.init(this);
    }
}
