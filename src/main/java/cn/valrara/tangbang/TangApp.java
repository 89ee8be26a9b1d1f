/*
 * Application subclass that keeps process-wide flags and context references in static fields and
 * runs startup work in onCreate. onCreate stores itself in context, appContext and app, sets the
 * storage debug flag, and initializes the SDK helper and emoji utilities. Code reading these
 * statics relies on onCreate having run first.
 */
package cn.valrara.tangbang;

import android.content.Context;
import cn.valrara.tangbang.chat.AppSdkHelper;
import android.os.AsyncTask;

import com.support.libs.App;
import com.support.libs.config.StoragePaths;
import com.support.libs.utils.EmoUtils;

public class TangApp extends App {

    public static boolean enableLog = true;
    public static boolean enableStrictMode = false;

    public static boolean isForeground = false;

    /**
     * Created when the class loads, but only initialized once onCreate runs.
     */
    public static final AppSdkHelper appInitializer = new AppSdkHelper();

    public static boolean isFirstRun=false;

    public static Context context;
    public static Context appContext;
    public static TangApp app;

    public static boolean soundEnabled = true;
    public static boolean vibrateEnabled = true;
    public static boolean hasProfile = false;
    /** 收藏的食物有变动 / 记过饮食 / 当前饮食记录的餐次 */
    public static boolean favoriteFoodChanged, dietRecordChanged;
    public static int foodCategory;

    @Override
    public void onCreate() {
        super.onCreate();
        context = appContext = app = this;
        // Two identical literals are compared, so DEBUG is set to false.
        StoragePaths.DEBUG = !"release".equals("release");

        appInitializer.initialize(this);


        EmoUtils.init(this);
    }
}
