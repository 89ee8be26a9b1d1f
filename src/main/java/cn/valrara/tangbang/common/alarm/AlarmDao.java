/*
 * Reads and writes alarm rows through the content provider at ProviderContract.Alarm.contentUri.
 * Each row links a request_code to an id, a title, date, weeks, content, two flags and a userId.
 * fromCursor turns one row into an AlarmRecord, and findByRequestCode returns that record for the
 * first match. clearAll cancels every stored request code through CommonUtils.cancelAlarm before
 * deleting all rows. updateId and deleteById change only rows belonging to
 * UserManager.getUserId(), while the lookups by request code or by id match rows of any user.
 */
package cn.valrara.tangbang.common.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;

import java.util.ArrayList;

public class AlarmDao {
    /**
     * 查询响铃
     */
    public static AlarmRecord findByRequestCode(Context context, int requestCode) {
        // Stays null when the context is null, when no row matches, or when the query throws.
        AlarmRecord alarmRecord = null;
        if (context == null)
            return null;
        Cursor c = null;

        try {
            // A null projection returns all columns, which fromCursor needs.
            c = context.getContentResolver().query(
                    ProviderContract.Alarm.contentUri,
                    null,
                    "request_code=?",
                    new String[]{String.valueOf(requestCode)},
                    null
            );
            // Only the first matching row is used, even if several rows share the request code.
            if (null != c && c.getCount() > 0 && c.moveToFirst()) {
                alarmRecord = fromCursor(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return alarmRecord;
    }

    /**
     * Reads the row the cursor currently points at, without moving it. Every column must be
     * present in the projection, because a missing one gives index -1 and the read then fails.
     * alarm_once and available are stored as integers, and only the value 1 counts as true.
     */
    public static AlarmRecord fromCursor(Cursor cursor) {
        AlarmRecord alarmRecord = new AlarmRecord();
        int columnIndex = cursor.getColumnIndex("id");
        alarmRecord.id = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("request_code");
        alarmRecord.requestCode = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex("alarm_once");
        alarmRecord.alarmOnce = cursor.getInt(columnIndex) == 1;

        columnIndex = cursor.getColumnIndex("available");
        alarmRecord.available = cursor.getInt(columnIndex) == 1;

        columnIndex = cursor.getColumnIndex("title");
        alarmRecord.title = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("date");
        alarmRecord.date = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("weeks");
        alarmRecord.weeks = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("content");
        alarmRecord.content = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("userId");
        alarmRecord.userId = cursor.getString(columnIndex);

        return alarmRecord;
    }

    public static void clearAll(Context context) {
        if (null == context) {
            return;
        }

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ProviderContract.Alarm.contentUri,
                    new String[]{"request_code"},
                    null,
                    null,
                    null
            );
            if (null != cursor) {
                ArrayList<String> temp = new ArrayList<String>();
                // Each alarm is cancelled with its stored request code, so no scheduled alarm
                // outlives its deleted row.
                while (cursor.moveToNext()) {
                    temp.add(cursor.getString(0));
                    CommonUtils.cancelAlarm(cursor.getInt(0), context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        // This runs outside the try, so rows are deleted even when the query failed, and an
        // exception from delete reaches the caller.
        context.getContentResolver().delete(
                ProviderContract.Alarm.contentUri,
                null,
                null
        );
    }

    public static void updateId(Context context, int requestCode, String id) {
        if (context == null)
            return;
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        // Changes only rows that have this request code and belong to the current user.
        context.getContentResolver().update(
                ProviderContract.Alarm.contentUri,
                cv,
                "request_code =? AND userId =? ",
                new String[]{String.valueOf(requestCode), UserManager.getUserId()}
        );
    }

    public static void deleteById(Context context, String id) {
        if (context == null)
            return;
        context.getContentResolver().delete(
                ProviderContract.Alarm.contentUri,
                "id =? AND userId =? ",
                new String[]{id, UserManager.getUserId()}
        );
    }

    public static void insert2(Context context, String id, int requestCode, boolean alarm_once, String title,
                               String date, String weeks, String content, int available, String userId) {
        if (null == context) {
            return;
        }
        ContentValues cv = new ContentValues();

        cv.put("request_code", requestCode);
        // Stored as a boolean, and fromCursor reads it back as an integer equal to 1.
        cv.put("alarm_once", alarm_once);
        cv.put("title", title);
        cv.put("date", date);
        cv.put("weeks", weeks);
        cv.put("content", content);
        cv.put("available", available);
        cv.put("userId", userId);
        cv.put("id", id);
        // 插入失败时按 id 更新已有记录
        cv.put("update_on_insert_failure", true);
        cv.put("update_on_insert_failure_key", "id");

        context.getContentResolver().insert(
                ProviderContract.Alarm.contentUri,
                cv
        );
    }

    /**
     * Returns every request code stored under the id, for any user, or an empty list when there
     * are none. Any failure, including a null context, is caught here and also gives an empty
     * list.
     */
    public static ArrayList<Integer> findRequestCodes(Context context, String id) {

        final ArrayList<Integer> requestCode = new ArrayList<Integer>();

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ProviderContract.Alarm.contentUri,
                    new String[]{"request_code"},
                    "id=?",
                    new String[]{id},
                    null
            );

            if (null != cursor) {
                while (cursor.moveToNext()) {
                    requestCode.add(cursor.getInt(0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return requestCode;
    }

    /**
     * One alarm row as built by fromCursor. alarmOnce and available come from integer columns that
     * hold 0 or 1.
     */
    public static class AlarmRecord {
        public int requestCode;
        public boolean alarmOnce;
        public boolean available;
        public String title;
        public String date;
        public String weeks;
        public String content;
        public String id;
        public String userId;
    }
}
