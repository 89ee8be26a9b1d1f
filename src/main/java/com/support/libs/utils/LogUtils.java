/*
 * Mirrors each debug and error line to logcat and, while StoragePaths.DEBUG is true, also queues
 * it in one shared buffer as "level/tag: message". The buffer is appended to log.txt under
 * StoragePaths.logDir once it grows past 8192 chars, or whenever flush() is called.
 */
package com.support.libs.utils;

import android.util.Log;

import com.support.libs.config.StoragePaths;

import java.io.File;
import java.io.FileWriter;

/**
 * Logs to logcat; while tracing is on, lines are also kept and written to the log folder.
 */
public class LogUtils {

    private static final StringBuilder buffer = new StringBuilder();

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
        append("D", tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        append("E", tag, msg);
    }

    /**
     * Synchronized on the class, like flush(), so an append never lands in the buffer while it is
     * being written out or cleared.
     */
    private static synchronized void append(String level, String tag, String msg) {
        if (StoragePaths.DEBUG) {
            buffer.append(level).append('/').append(tag).append(": ").append(msg).append('\n');
            // Checked after the append, so a single write can be somewhat longer than 8192 chars.
            if (buffer.length() > 8192) {
                flush();
            }
        }
    }

    /**
     * 写入日志文件
     */
    public static synchronized void flush() {
        if (buffer.length() == 0) {
            return;
        }
        try {
            File dir = new File(StoragePaths.logDir);
            dir.mkdirs();
            FileWriter writer = new FileWriter(new File(dir, "log.txt"), true);
            try {
                writer.write(buffer.toString());
            } finally {
                writer.close();
            }
        } catch (Exception e) {
        }
        // Runs even when the write threw, so those lines are dropped rather than kept for the next
        // flush.
        buffer.setLength(0);
    }
}
