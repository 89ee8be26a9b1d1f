/*
 * Records uncaught exceptions to a text report before the process dies. Construction captures the
 * previous default handler and installs this one. On a crash, uncaughtException calls handleCrash,
 * which fills infoMap with custom info and Build fields; saveCrash then writes those entries plus
 * the stack traces to a timestamped file. When handleCrash returns false, logs are flushed and the
 * previous handler runs; otherwise the process sleeps briefly and kills itself. Subclasses hook in
 * through addCustomInfo, onCrashSaved and handleCrash.
 */
package com.support.libs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.support.libs.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 全局Crash异常捕获，写入log文件
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * saveCrash uses this value as the directory path for reports on external storage, not as a
     * log tag.
     */
    protected final String appTag;

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final Map<String, String> infoMap;

    protected final DateFormat dateFormat;

    protected final Context context;

    public CrashHandler(Context context, String appTag) {
        this.appTag = appTag;
        this.context = context.getApplicationContext();

        this.dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Insertion order is kept, so the report lists product info, custom info, the device
        // marker and Build fields in the order they were collected; collecting again overwrites
        // the same keys.
        this.infoMap = new LinkedHashMap<String, String>();

        // The previous handler must be captured before this call so that uncaughtException can
        // delegate to it.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Called after the crash report has been saved.
     */
    protected void onCrashSaved(String stacktrace) {

    }

    private void collectDeviceInfo() {
        try {
            infoMap.put("[Product]", "");

            // Failures in subclass custom info are swallowed so that the device fields are still
            // collected.
            addCustomInfo(infoMap);
        } catch (Exception e) {
        }

        infoMap.put("[Device]", "");

        // Reads every public static Build field; a field whose value is null or unreadable throws
        // and is skipped.
        final Field[] fields = Build.class.getFields();

        for (final Field field : fields) {
            try {
                infoMap.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves the exception report to a file. Override this method to save in another way.
     */
    protected void saveCrash(final Throwable e) {
        final StringBuilder report = new StringBuilder();

        for (final Map.Entry<String, String> entry : infoMap.entrySet())
            report.append(entry.getKey()).append('=').append(entry.getValue()).append("\n");

        report.append("\n[Exception]\n");

        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);

        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            cause.printStackTrace(printWriter);
        }

        printWriter.close();

        final String stacktrace = result.toString();

        report.append(stacktrace);

        // The name has second precision, so two crashes in the same second share a file name and
        // the later write replaces the earlier one.
        final String fileName = "crash-" + dateFormat.format(new Date()) + ".txt";

        // Falls back to internal app storage when external storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            final File dir = new File(appTag);

            if (!dir.exists()) {
                dir.mkdirs();
            }

            writeFile(report, dir, fileName);
        } else {
            writeFile(report, context.getFilesDir(), fileName);
        }

        onCrashSaved(stacktrace);
    }

    /**
     * Write errors are swallowed, so a failed save still lets onCrashSaved run and the crash
     * continue on to the previous handler.
     */
    private void writeFile(final StringBuilder report, final File dir, final String fileName) {
        FileOutputStream writer = null;

        try {
            writer = new FileOutputStream(new File(dir, fileName));
            writer.write(report.toString().getBytes());
        } catch (final Throwable thr) {
        } finally {
            if (writer != null)
                try {
                    writer.close();
                } catch (final Throwable err) {
                }
        }
    }

    /**
     * Override this method to add custom info.
     */
    protected void addCustomInfo(final Map<String, String> map) {
        infoMap.put("VersionName", "1.0");
        infoMap.put("VersionCode", String.valueOf(1));
        infoMap.put("PackageName", "com.support.libs");
    }

    /**
     * Collects the report and saves it. Override this method to report whether the exception was handled.
     */
    public boolean handleCrash(final Thread thread, final Throwable ex) {
        collectDeviceInfo();
        saveCrash(ex);

        return false;
    }

    // 继承UncaughtExceptionHandler :得到全局异常后在这里处理
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        boolean handled = handleCrash(thread, ex);

        // Logs are flushed before delegating because the default handler normally ends the
        // process.
        if (!handled) {
            LogUtils.flush();

            // 系统处理
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // sleeping
            try {
                Thread.sleep(1500);
            } catch (final InterruptedException ie) {
            }

            // close process
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(-1);
        }
    }
}
