/*
 * Static helpers for an Android app: lenient number parsing, text and date formatting, day
 * arithmetic on date strings, reminder scheduling through AlarmManager, keyboard control, a couple
 * of dialogs, JPEG saving, MD5 hashing and input checks. Most date methods build a new
 * SimpleDateFormat per call, while the shared dateTimeFormat also fixes the 19-character input
 * length that getYear, getDatePart, getTimePart, getMonth, getDay and getMonthDay require.
 * computeAlarmTime turns a repeat rule into the next trigger time with parseIntArray or
 * parseLongPairs, and that time fits scheduleAlarm, whose request code must also be passed to
 * cancelAlarm to remove the alarm. formatRelativeDate and compareWithToday both rely on
 * formatToday and daysBetween. The only mutable state read across calls is lastClickTime, used by
 * isRapidClick.
 */
package cn.valrara.tangbang.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.valrara.tangbang.AlarmReceiver;
import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.widget.LoginDialog;
import com.support.libs.utils.EmoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {
    /**
     * Time of the last click isRapidClick accepted; it starts at 0, so the first call sees a huge
     * gap and is always accepted.
     */
    private static long lastClickTime;
    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday sits at index 0; addDaysWithWeekday relies on
     * this order.
     */
    public static String WEEK_NAMES[] = {"日", "一", "二", "三", "四", "五", "六"};

    public static String cachedString = null;

    public static ArrayList<Map> mapList = new ArrayList<Map>();
    public static ArrayList<String> stringList = new ArrayList<String>();

    /**
     * Parses input in formatTimeAgo, and its pattern length (19) is the exact length the substring
     * getters demand before cutting fixed positions.
     */
    private final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");
    /**
     * Output format for formatTimeAgo once the time is more than four days old.
     */
    private final static SimpleDateFormat slashDateFormat = new SimpleDateFormat("yyyy/MM/dd");

    /**
     * Both malformed text and null end in the default, since Double.parseDouble throws for either
     * and the catch takes any Exception.
     */
    public static double parseDoubleOrDefault(String num, double defaultValue) {
        try {
            return Double.parseDouble(num);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Converts dp to px.
     *
     * @param context The application context.
     * @param dp      The number of density-independent pixels.
     * @return px The number of pixels the given number of dp corresponds to.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 10dp at density 1.5 gives 15; for negative products it
        // can differ from dpToPxRounded (-2.6 gives -3 here, -2 there).
        return (int) Math.round(dp * scale);
    }

    public static int parseIntOrDefault(String num, int defaultValue) {
        try {
            return Integer.parseInt(num);
        } catch (Exception e) {
            return defaultValue;
        }
    }


    /**
     * Shorthand for compareDatesWithPattern with a day-only pattern, so times of day play no part.
     */
    public static int compareDates(String d1, String d2) {
        return compareDatesWithPattern(d1, d2, "yyyy-MM-dd");
    }


    /**
     * 比较两个日期的大小
     *
     * @param firstDate 日期字符串1
     * @param lastDate  日期字符串2
     * @param pattern   日期格式
     * @return 若firstDate大于lastDate返回1，等于返回0， 小于返回-1
     */
    public static int compareDatesWithPattern(String firstDate, String lastDate,
                                              String pattern) {
        // Stays 0 when either string fails to parse, so unparseable input compares as equal rather
        // than throwing.
        int result = 0;
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        try {
            Date dt1 = df.parse(firstDate);
            Date dt2 = df.parse(lastDate);
            if (dt1.getTime() > dt2.getTime()) {
                result = 1;
            } else if (dt1.getTime() < dt2.getTime()) {
                result = -1;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * repeatType 1 is one given date ("yyyy-MM-dd"), 2 a comma list of weekdays, 3 "months|days"
     * lists; time is "HH:mm". Returns the earliest future trigger in milliseconds, or 0 when none
     * applies, including for any other repeatType.
     */
    public static long computeAlarmTime(int repeatType, String repeatData, String time) {
        long alarmTimeInMillis = 0;
        SimpleDateFormat sdf = new SimpleDateFormat();
        // The calendar is taken before now is read, so if a type-1 date fails to parse the
        // calendar stays at or before now and the result becomes 0.
        Calendar calendar = Calendar.getInstance();
        long now = System.currentTimeMillis();
        try {
            if (1 == repeatType) {// 特定日期
                sdf.applyPattern("yyyy-MM-dd");
                Date date = sdf.parse(repeatData);
                calendar.setTimeInMillis(date.getTime());
            }
            sdf.applyPattern("HH:mm");
            Date date = sdf.parse(time);
            calendar.set(Calendar.HOUR_OF_DAY, date.getHours());
            calendar.set(Calendar.MINUTE, date.getMinutes());
            // Zeroing seconds and milliseconds makes every candidate fall exactly on the minute.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (1 == repeatType) {
            alarmTimeInMillis = calendar.getTimeInMillis();
            if (now >= alarmTimeInMillis) {
                alarmTimeInMillis = 0;
            }
        } else if (2 == repeatType) {
            int[] week = parseIntArray(repeatData);
            if (week != null) {
                for (int item : week) {
                    // Stored values are shifted by one, so 0 means Sunday (DAY_OF_WEEK 1) and 6
                    // Saturday; getNextScheduledTime instead takes DAY_OF_WEEK values unshifted.
                    int dayOfWeek = item + 1;
                    // Setting DAY_OF_WEEK moves within the current week. Example: now Wednesday
                    // 10:00, time "08:00", data "3" gives Wednesday 08:00, already past, so 7 days
                    // are added for next Wednesday.
                    calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                    long alarmTime = calendar.getTimeInMillis();
                    if (alarmTime <= now) {
                        // one week later
                        alarmTime += 604800000L;
                    }
                    // 0 marks "nothing found yet"; after that the smallest candidate wins.
                    if (0 == alarmTimeInMillis) {
                        alarmTimeInMillis = alarmTime;
                    } else {
                        alarmTimeInMillis = Math.min(alarmTime, alarmTimeInMillis);
                    }
                }
            }
        } else if (3 == repeatType) {
            // parseLongPairs always returns the outer array, so indexing it is fine; its halves
            // can be null after a parse failure, which the check below covers.
            long[][] longArrays = parseLongPairs(repeatData);
            long[] months = longArrays[0];
            long[] dates = longArrays[1];
            if (dates != null && months != null) {
                for (long month : months) {
                    // Calendar months are zero-based, so a stored 1 selects January.
                    calendar.set(Calendar.MONTH, (int) (month - 1));
                    for (Long date : dates) {
                        calendar.set(Calendar.DAY_OF_MONTH, date.intValue());
                        long alarmTime = calendar.getTimeInMillis();
                        boolean nextYear = false;
                        if (alarmTime <= now) {
                            // A month 3, day 15 pair whose time has passed this year moves to next
                            // year; Calendar is lenient, so a day beyond the month's end rolls
                            // into the following month.
                            calendar.add(Calendar.YEAR, 1);
                            alarmTime = calendar.getTimeInMillis();
                            nextYear = true;
                        }
                        if (nextYear) {
                            // Rolls the year back so the next month/day pair starts again from the
                            // current year rather than drifting forward.
                            calendar.add(Calendar.YEAR, -1);
                        }
                        if (0 == alarmTimeInMillis) {
                            alarmTimeInMillis = alarmTime;
                        } else {
                            alarmTimeInMillis = Math.min(alarmTime, alarmTimeInMillis);
                        }
                    }
                }
            }
        }
        return alarmTimeInMillis;
    }

    public static SpannableString createSpannableString(Context context, String content, int len) {
        return EmoUtils.getSpannable(context, content, len);
    }

    /**
     * Integer division floors, so 1999 gives "1k+" and 2500 gives "2k+"; only exactly 1000 gets
     * "1k" without the plus, and negatives print as they are.
     */
    public static String formatCount(int count) {
        if (count > 1000) {
            return count / 1000 + "k+";
        } else if (count == 1000) {
            return "1k";
        } else {
            return String.valueOf(count);
        }
    }

    public static String formatMillis(long millis, String format) {
        // Fixed to Locale.CHINA so month or weekday names in the pattern come out in Chinese
        // regardless of the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        Date date = new Date(millis);
        return sdf.format(date);
    }

    /**
     * Returns null when dateString does not match pattern; Calendar handles rollover, so the 31st
     * of January plus 1 gives the 1st of February in the same pattern.
     */
    public static String addDaysAndFormat(String dateString, String pattern, int days) {
        String strdate = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(sdf.parse(dateString));
            calendar.add(Calendar.DATE, days);
            strdate = sdf.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return strdate;
    }

    /**
     * srcPattern must be at least 10 characters, its first 10 being the date part; both strings
     * are reparsed day-only so the gap counts whole calendar days. Future dates give "", 1 day
     * "昨天", today "上午/下午HH:mm", and older dates a month-day form with the year added past 365 days
     * (always "yyyy-MM-dd" when fullDate).
     */
    public static String formatRelativeDate(String relativeDate, String srcPattern, boolean fullDate) {
        int dataGapCount = 0;
        String day = null;
        if (TextUtils.isEmpty(relativeDate)) {
            return "无数据";
        }
        String today = formatToday(srcPattern);
        String sub = srcPattern.substring(0, 10).trim();
        try {
            // If this throws, the gap stays 0 and the method falls through to the today branch,
            // where a second parse failure returns "".
            dataGapCount = daysBetween(relativeDate, today, sub);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (dataGapCount < 0) {
            return "";
        } else if (dataGapCount == 1) {
            day = "昨天";
        } else {
            SimpleDateFormat formatSrc = new SimpleDateFormat(srcPattern);

            Date date = null;

            try {
                date = formatSrc.parse(relativeDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date == null) {
                return "";
            }

            long ts = date.getTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(ts);
            if (dataGapCount == 0) {
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                // AM_PM is 0 for the morning half of the day, choosing the 上午 prefix; otherwise
                // 下午.
                if (calendar.get(Calendar.AM_PM) == 0) {
                    day = "上午" + format.format(calendar.getTime());
                } else {
                    day = "下午" + format.format(calendar.getTime());
                }
            } else {
                if (dataGapCount > 365) {
                    SimpleDateFormat format = new SimpleDateFormat(fullDate ? "yyyy-MM-dd" : "yyyy年MM月dd日");
                    day = format.format(calendar.getTime());
                } else {
                    SimpleDateFormat format = new SimpleDateFormat(fullDate ? "yyyy-MM-dd" : "MM月dd日");
                    day = format.format(calendar.getTime());
                }
            }
        }
        return day;
    }

    /**
     * If parsing fails the calendar keeps the current time, so the output is the present moment in
     * outputSdf rather than null.
     */
    public static String reformatDate(String dateString, SimpleDateFormat sdf, SimpleDateFormat outputSdf) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(sdf.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return outputSdf.format(calendar.getTime());
    }

    /**
     * 将字节数组转换为十六进制字符串
     *
     * @param b 字节数组
     * @return 十六进制字符串
     */
    private static String bytesToHex(byte[] b) {

        char hexDigit[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'A', 'B', 'C', 'D', 'E', 'F'};

        StringBuilder sb = new StringBuilder(b.length * 2);

        for (int i = 0; i < b.length; i++) {

            sb.append(hexDigit[(b[i] & 0xf0) >>> 4]); // 将字节高四位对应的十六进制字符添加到字符串尾部

            sb.append(hexDigit[b[i] & 0x0f]); // 将字节低四位对应的十六进制字符添加到字符串尾部

        }

        return sb.toString();

    }

    /**
     * Method used to cancel pending alarms
     */
    public static void cancelAlarm(int requestCode, Context context) {

        /*
         * Intent to fire an Alarm receiver component, use the same requestCode
         * as it was used to schedule reminders
         */
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // Intent matching ignores extras, so this PendingIntent matches the one scheduleAlarm
        // built with the same receiver and request code even though it lacks the "request_code"
        // extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                requestCode, alarmIntent, 0);
        /* Getting a reference to the System Service ALARM_SERVICE */
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
                /* Cancel alarms */
        alarmManager.cancel(pendingIntent);
    }

    public static void hideKeyboard(Activity activity) {
        try {
            // 隐藏软键盘
            InputMethodManager inputMethodManager = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            // The whole block sits in a catch-all, so a missing window or service only prints a
            // stack trace.
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(activity
                        .getWindow().getDecorView().getWindowToken(), 0);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * true shows the "submitted for review" notice, false the "not submitted, role changed"
     * notice; the single button only closes the dialog.
     */
    public static void showIdentityDialog(Activity activity, boolean status) {
        String content;
        if (status) {
            content = "您的身份已经提交申请审核，我们将会在3个工作日之内完成对您的身份的审核，届时将会通过系统消息通知您，敬请留意。";
        } else {
            content = "很抱歉，由于您的资料未提交认证，您的角色将转变成为其他，如有任何疑问，请咨询小糖，或者在我的资料里再次修改为医生角色，进行认证。";
        }
        DialogHelper.createNoCancelDialog(activity, "提示", content, "确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
    }

    /**
     * Method used to schedule reminders
     */
    public static void scheduleAlarm(Context context, int requestCode, long alarmTimeInMillis) {

        // Intent to fire an Alarm receiver component
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // Carries the request code to AlarmReceiver, the same number that keys the PendingIntent.
        alarmIntent.putExtra("request_code", requestCode);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                requestCode, alarmIntent, 0);

        // Getting a reference to the System Service ALARM_SERVICE
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Set single alarm
        alarmManager.set(AlarmManager.RTC, alarmTimeInMillis,
                pendingIntent);

    }

    public static void hideSoftInput(Context context, EditText et) {
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    /**
     * bitName must contain a parent directory, which is created when missing; the image is written
     * as JPEG at quality 70, and the bitmap is recycled in every case, so callers must not use it
     * afterwards.
     */
    public static void saveBitmap(String bitName, Bitmap mBitmap) {
        File f = new File(bitName);
        try {
            File parent = f.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            FileOutputStream fOut = null;
            fOut = new FileOutputStream(f);
            try {
                if (mBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut)) {
                    fOut.flush();
                }
            } finally {
                fOut.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mBitmap.recycle();
        }
    }

    /**
     * Within 800 ms of the last accepted click returns true without moving lastClickTime, so the
     * window runs from the last accepted click: clicks at 0, 500 and 900 ms give accepted,
     * rejected, accepted. A zero or negative gap counts as accepted.
     */
    public static boolean isRapidClick() {
        boolean rapidClick = false;
        long now = System.currentTimeMillis();
        long gap = now - lastClickTime;
        if (0 < gap && gap < 800) {
            rapidClick = true;
        } else {
            lastClickTime = now;
        }
        return rapidClick;
    }

    /**
     * When no user is logged in, opens the login dialog as a side effect and returns false so the
     * caller can stop.
     */
    public static boolean checkLogin(Context context) {
        if (UserManager.getCurrentUser().isLogin()) {
            return true;
        } else {
            LoginDialog dialog = new LoginDialog(context, R.style.Theme_NoTitle);
            dialog.show();
            return false;
        }
    }

    public static boolean isAlphanumeric(String s) {
        // ASCII letters and digits only, at least one character; an empty string gives false.
        return s.matches("^[a-z0-9A-Z]+$");
    }

    public static int dpToPxRounded(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Positive when time lies before today, negative when after, 0 for today, empty input or a
     * parse failure; pattern needs at least 10 characters, as in formatRelativeDate.
     */
    public static int compareWithToday(String time, String pattern) {
        int result = 0;
        if (!TextUtils.isEmpty(time)) {
            String today = formatToday(pattern);
            try {
                result = daysBetween(time, today, pattern.substring(0, 10).trim());

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns bdate minus smdate in days, truncated toward zero, e.g. the 1st to the 3rd of a
     * month gives 2; only the fields in pattern count.
     */
    public static int daysBetween(String smdate, String bdate, String pattern) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Calendar cal = Calendar.getInstance();
        cal.setTime(sdf.parse(smdate));
        long time1 = cal.getTimeInMillis();
        cal.setTime(sdf.parse(bdate));
        long time2 = cal.getTimeInMillis();
        long between_days = (time2 - time1) / (1000 * 3600 * 24);

        return Integer.parseInt(String.valueOf(between_days));
    }

    public static String getOneMonthAgoDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        // Calendar.add clamps the day, so on the 31st of March this yields the last day of
        // February.
        calendar.add(Calendar.MONTH, -1);
        long mills = calendar.getTimeInMillis();
        return sdf.format(mills);
    }

    public static String formatDate(long date, String pattern) {
        Date d = new Date(date);
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        return f.format(d);
    }

    public static String genderText(String s) {

        // Only "1" maps to 男; "2" and every other value map to 女, and null throws.
        if (s.equals("1")) return "男";
        else if (s.equals("2")) return "女";
        else return "女";
    }

    /**
     * pattern is used only to parse; the output is always "MM月dd日  星期X", with X taken from
     * WEEK_NAMES after the shift. Returns null on a parse failure.
     */
    public static String addDaysWithWeekday(String dateString, String pattern, int days) {
        String strdate = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(sdf.parse(dateString));
            calendar.add(Calendar.DATE, days);
            sdf = new SimpleDateFormat("MM月dd日" + "  星期" + WEEK_NAMES[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
            strdate = sdf.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return strdate;
    }

    public static void showSoftInput2(Context context, EditText et) {
        // 显示软键盘
        InputMethodManager m = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        m.showSoftInput(et, 0);
    }

    public static String getCurrentDateTime() {
        return formatToday("yyyy-MM-dd HH:mm:ss");
    }

    public static String addDaysWithChineseDate(String dateString, String pattern, int days) {
        String strdate = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(sdf.parse(dateString));
            calendar.add(Calendar.DATE, days);
            // The output is always "yyyy年MM月dd日" followed by two spaces; pattern only governs
            // parsing.
            sdf = new SimpleDateFormat("yyyy年MM月dd日" + "  " + "");
            strdate = sdf.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return strdate;
    }

    public static boolean isPhoneNumber(String data) {
        // Matches exactly 11 characters: a 1, one character from the bracketed class, then nine
        // digits.
        String zz = "^1[3|4|5|7|8][0-9]\\d{8}$";
        Pattern p = Pattern.compile(zz);
        Matcher m = p.matcher(data);
        return m.matches();
    }

    public static boolean isSameDay(String time1, String time2) {
        // Compares only the first 10 characters as text, so both strings must share one date
        // layout; null or shorter input gives false.
        if (time1 != null && time1.length() >= 10 && time2 != null && time2.length() >= 10) {
            String day1 = time1.substring(0, 10);
            String day2 = time2.substring(0, 10);
            return day1.equals(day2);
        } else {
            return false;
        }
    }

    /**
     * Current year minus the first four characters read as a year, so month and day play no part;
     * non-digit characters there throw NumberFormatException.
     */
    public static String getAge(String birthday) {
        String age = "";
        if (!TextUtils.isEmpty(birthday) && birthday.length() >= 4) {
            Calendar calendar = Calendar.getInstance();
            String yearString = birthday.substring(0, 4);
            int year = Integer.parseInt(yearString);
            age = String.valueOf(calendar.get(Calendar.YEAR) - year);
        }
        return age;
    }

    public static boolean isJellyBeanOrLater() {
        // SDK levels 16 and 11 are the first Jelly Bean and Honeycomb releases.
        return Build.VERSION.SDK_INT >= 16;
    }

    public static String getNextDay(String dateString) {
        return addDaysAndFormat(dateString, "yyyy-MM-dd", 1);
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= 11;
    }

    public static String formatDateTime(String dateString) {
        // Same as formatRelativeDate with the full date-time pattern and the Chinese month-day
        // output.
        return formatRelativeDate(dateString, "yyyy-MM-dd HH:mm:ss", false);
    }

    /**
     * Elapsed time picks the unit: over 4 days the "yyyy/MM/dd" date, else whole days, hours or
     * minutes, e.g. 90 minutes gives "1小时前". A minute or less, and any future time, gives "1分钟前".
     */
    public static String formatTimeAgo(String timeString) {
        String result = "";
        if (!TextUtils.isEmpty(timeString)) {
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateTimeFormat.parse(timeString));
                long timeInMillis = System.currentTimeMillis()
                        - calendar.getTimeInMillis();
                if (timeInMillis > 345600000L) {
                    result = slashDateFormat.format(calendar.getTime());
                } else if (timeInMillis > 86400000L) {
                    result = timeInMillis / 86400000L + "天前";
                } else if (timeInMillis > 3600000L) {
                    result = timeInMillis / 3600000L + "小时前";
                } else if (timeInMillis > 60000L) {
                    result = timeInMillis / 60000L + "分钟前";
                } else {
                    result = "1分钟前";
                }

            } catch (Exception e) {
                // keep the original text when it can't be parsed
                result = timeString;
            }
        }
        return result;
    }

    /**
     * Keeps the text before the first '.', so "12.5" gives "12" and ".5" gives ""; "." splits to
     * an empty array and is returned unchanged.
     */
    public static String stripDecimal(String number) {
        if (number == null || number.length() == 0) {
            return "0";
        }
        String[] split = number.split("[.]");
        if (split.length > 0) {
            number = split[0];
        }
        return number;
    }

    public static String orDash(String s) {
        return TextUtils.isEmpty(s) ? "-" : s;
    }

    public static String getMonthDay(String dateString) {
        String result = "01:01";
        // Only input of exactly 19 characters is cut, at fixed positions of "yyyy-MM-dd HH:mm:ss";
        // anything else gets the fixed default.
        int sourceFormatLen = dateTimeFormat.toPattern().length();
        if (!TextUtils.isEmpty(dateString) && dateString.length() == sourceFormatLen) {
            result = dateString.substring(5, 10);
        }
        return result;
    }

    public static String getDay(String dateString) {
        String result = "01";
        int sourceFormatLen = dateTimeFormat.toPattern().length();
        if (!TextUtils.isEmpty(dateString) && dateString.length() == sourceFormatLen) {
            result = dateString.substring(8, 10);
        }
        return result;
    }

    public static String getMonth(String dateString) {
        String result = "01";
        int sourceFormatLen = dateTimeFormat.toPattern().length();
        if (!TextUtils.isEmpty(dateString) && dateString.length() == sourceFormatLen) {
            result = dateString.substring(5, 7);
        }
        return result;
    }

    /** "05" -> "5" */
    public static String formatMonth(String month) {
        // Non-numeric input goes through toInt and comes out as "0".
        return String.valueOf(toInt(month));
    }

    public static String formatTime(String timeString) {
        return formatTimeAgo(timeString);
    }

    /** 列表中的标题、摘要：连续空白合成一个空格 */
    public static String formatText(String text) {
        return text == null ? "" : text.replaceAll("\\s+", " ").trim();
    }

    public static boolean isValidPassword(String password) {
        return isAlphanumeric(password);
    }

    /** 服务器保存的是密码的md5 (login时再加盐) */
    public static String encryptPassword(String password) {
        // Returns the uppercase hex MD5 from md5, i.e. 32 characters.
        return md5(password);
    }

    public static String getYear(String dateString) {
        String result = "2015";
        int sourceFormatLen = dateTimeFormat.toPattern().length();
        if (!TextUtils.isEmpty(dateString) && dateString.length() == sourceFormatLen) {
            result = dateString.substring(0, 4);
        }
        return result;
    }

    public static String getDatePart(String dateString) {
        String result = "1970:01:01";
        int sourceFormatLen = dateTimeFormat.toPattern().length();
        if (!TextUtils.isEmpty(dateString) && dateString.length() == sourceFormatLen) {
            result = dateString.substring(0, 10);
        }
        return result;
    }

    public static String getTimePart(String dateString) {
        String result = "00:00";
        int sourceFormatLen = dateTimeFormat.toPattern().length();
        if (!TextUtils.isEmpty(dateString) && dateString.length() == sourceFormatLen) {
            result = dateString.substring(11, 16);
        }
        return result;
    }

    /**
     * Formats the current moment; adding 0 days leaves it unchanged.
     */
    public static String formatToday(String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 0);
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        return f.format(calendar.getTime());
    }

    public static String md5(String sourceText) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash depends on that encoding for
            // non-ASCII text.
            md.update(sourceText.getBytes());
            byte bb[] = md.digest();
            return bytesToHex(bb);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only if the MD5 algorithm is unavailable.
        return "";

    }

    /**
     * The result is now plus whole days, so the current time of day is kept; when today is listed
     * the next listed day is chosen, not today. Example: "2,4,6" on a Wednesday (4) gives 2 days
     * later; on a Saturday (7) the wrap branch gives 2 - 7 + 7 = 2 days, Monday.
     */
    public static long getNextScheduledTime(String timeType) {
        int[] week = parseIntArray(timeType);
        Calendar calendar = Calendar.getInstance();
        int today = calendar.get(Calendar.DAY_OF_WEEK);

        int todayId = -1;
        // The values are compared directly with DAY_OF_WEEK, where 1 is Sunday, and the list is
        // assumed to be ascending. If today is not in the list, todayId is the last earlier day,
        // or -1 when there is none, so week[0] is taken as next.
        for (int i = 0; i < week.length; i++) {
            if (today == week[i]) {
                todayId = i;
                break;
            }
            if (week[i] < today) {
                todayId = i;
            }
        }
        long nextScheduledTime = 0;
        if (todayId < (week.length - 1)) {
            nextScheduledTime = (week[todayId + 1] - today) * 24 * 60 * 60 * 1000 + System.currentTimeMillis();
        } else {
            nextScheduledTime = (week[0] - today + 7) * 24 * 60 * 60 * 1000 + System.currentTimeMillis();
        }
        return nextScheduledTime;

    }

    /**
     * Returns null when the split itself fails, e.g. on null; a bad element stops filling, so
     * "1,x,3" gives [1, 0, 0]. Spaces around numbers also fail.
     */
    public static int[] parseIntArray(String repeatDate) {
        int[] week = null;
        try {
            String[] weekString = repeatDate.split(",");
            week = new int[weekString.length];
            int i = 0;
            for (String s : weekString) {
                week[i++] = Integer.valueOf(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return week;
    }

    /**
     * Expects "months|days", each a comma list. Without a '|' both halves stay null; a bad number
     * leaves zeros from that point in its half.
     */
    public static long[][] parseLongPairs(String repeatDate) {
        long[][] longs = new long[2][];
        try {
            String[] monthGrp = repeatDate.split("\\|");
            String[] thisMonth = monthGrp[0].split(",");
            String[] nextMonth = monthGrp[1].split(",");

            longs[0] = new long[thisMonth.length];
            longs[1] = new long[nextMonth.length];

            int i = 0;
            for (String dd : thisMonth) {
                longs[0][i++] = Long.valueOf(dd);
            }
            i = 0;
            for (String dd : nextMonth) {
                longs[1][i++] = Long.valueOf(dd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return longs;
    }

    public static String extractHeadIconName(String headIconUrl) {
        String headIcon = null;
        if (!TextUtils.isEmpty(headIconUrl)) {
            // Takes what follows the last "file" plus one separator character, or else the last
            // path segment; the extension after the last '.' is dropped and remaining '/' removed,
            // so ".../file/abc/def.png" gives "abcdef". Empty input returns null.
            int startPos = headIconUrl.lastIndexOf("file");
            if (startPos != -1) {
                headIcon = headIconUrl.substring(startPos + 5, headIconUrl.length());
            } else {
                headIcon = headIconUrl.substring(headIconUrl.lastIndexOf("/") + 1, headIconUrl.length());
            }
            if (headIcon.contains(".")) {
                headIcon = headIcon.substring(0, headIcon.lastIndexOf("."));
            }
            headIcon = headIcon.replace("/", "");
            Log.d("dev", "headIcon:" + headIcon);
        }
        return headIcon;
    }

    /**
     * 转换成 int 数字
     */
    public static int toInt(String num) {
        return parseIntOrDefault(num, 0);
    }

    /**
     * 转换成 double 数字
     */
    public static double toDouble(String num) {
        return parseDoubleOrDefault(num, 0);
    }

    /**
     * 解析并去掉[]内容
     */
    public static String removeBracketTags(String content) {
        String string = null;
        if (!TextUtils.isEmpty(content)) {
            // Removes each bracket pair with at least one non-']' character inside, so "a[x]b[]"
            // gives "ab[]"; empty input returns null.
            Pattern pattern = Pattern.compile("\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(content);
            string = matcher.replaceAll("");
        }
        return string;
    }
}
