/*
 * Robolectric tests of the statistics screen, opened from the last cell of the health records
 * grid. Records are posted straight to the stub server's evaluate endpoints with the logged-in
 * user's session key, dated a given number of days before today, so they fall inside or outside a
 * range on any run day. show switches the category through the title's popup list, pick sets the
 * range start or end through the date dialog and waits for the main looper to go idle, and rows
 * reads the texts of the one statistics list that is shown.
 */
package cn.valrara.tangbang;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.valrara.tangbang.activity.MyRecordTypeActivity;
import cn.valrara.tangbang.activity.TangRecordActivityNEW;
import cn.valrara.tangbang.update.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The statistics of the five record types over a date range, from 健康档案's last cell. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * Example: daysAgo(12, " 07:10") gives the date twelve days before today as yyyy-MM-dd,
     * followed by " 07:10".
     */
    static String daysAgo(int days, String time) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + time;
    }

    /** Records a log as the record screens do, through stubs/server. */
    static void record(String kind, String... fields) throws Exception {
        StringBuilder form = new StringBuilder("user_session_key=" + UserManager.getUserToken());
        // Fields come in name and value pairs, and only the values are URL-encoded; ("value",
        // "6.3") appends &value=6.3. An odd number of fields throws on the missing value.
        for (int i = 0; i < fields.length; i += 2) form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("api.server") + "/im/api/v1/evaluate/" + kind + ".json").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request; anything other than 200 fails the test
        // here.
        assertEquals(200, post.getResponseCode());
    }

    /** What the shown statistics list holds, its rows laid out. */
    static List<String> rows(TangRecordActivityNEW stats) {
        List<String> out = new ArrayList<String>();
        // Several views may share the listView id; only the shown one is read.
        for (View list : AdviceTest.views(stats.getWindow().getDecorView(), View.class)) {
            if (list.getId() != R.id.listView || !list.isShown()) continue;
            // The list is measured and laid out in a 480 by 4000 box so it creates its row views;
            // without a layout it has no children to read.
            list.measure(0, 0);
            list.layout(0, 0, 480, 4000);
            out.addAll(AppDriver.texts(list));
        }
        return out;
    }

    /**
     * The order matches the popup's rows, so a category's index is the row that show clicks.
     */
    static final List<String> CATEGORIES = java.util.Arrays.asList("血糖统计", "血压统计", "体重统计", "饮食统计", "运动统计");

    /** Opens the title's drop-down and picks the category's row. */
    static void show(TangRecordActivityNEW stats, String category) {
        stats.findViewById(R.id.title_rl).performClick();
        // The drop-down is the latest popup window, and its content view is the category list.
        ListView list = (ListView) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int row = CATEGORIES.indexOf(category);
        // A row view built by the adapter is passed as the clicked view, with the row's index as
        // both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AppDriver.idleFor(300);
    }

    /** Picks the day in the date dialog that the field opens, as a user does. */
    static void pick(TangRecordActivityNEW stats, int field, int daysAgo) {
        // The same field id may exist on several pages; only the shown one is clicked, which opens
        // the date dialog.
        for (View v : AdviceTest.views(stats.getWindow().getDecorView(), View.class)) if (v.getId() == field && v.isShown()) v.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        // Calendar months count from 0, as DatePicker's updateDate expects, so the month passes
        // through unchanged.
        AdviceTest.views(dialog.getWindow().getDecorView(), DatePicker.class).get(0).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the screen settles: nothing keeps re-laying it out (the main looper runs dry)
        for (int i = 0; i < 1000 && !shadowOf(android.os.Looper.getMainLooper()).isIdle(); i++) shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertTrue(shadowOf(android.os.Looper.getMainLooper()).isIdle());
        AppDriver.idleFor(300);
    }

    static TangRecordActivityNEW statistics(String phone) {
        MyRecordTypeActivity records = AdviceTest.healthRecords(phone);
        GridView grid = (GridView) records.findViewById(R.id.main_gridview);
        // Position 5 is the sixth and last grid cell, the one that opens the statistics.
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
        return AppDriver.follow(records, TangRecordActivityNEW.class);
    }

    @Test
    public void theFiveKindsOverARange() throws Exception {
        // Logs in as this user first, so record() gets a session token; the records exist before
        // the statistics screen loads.
        AdviceTest.healthRecords("13800000002");
        record("new_sugar_log", "category", "0", "status", "0", "value", "6.3", "inspect_at", daysAgo(12, " 07:10"));
        record("new_sugar_log", "category", "2", "status", "0", "value", "12.4", "inspect_at", daysAgo(12, " 10:00"));
        record("new_weight_log", "value", "61.5", "inspect_at", daysAgo(12, " 08:00:00"));
        // Forty-five days back is outside the default range, so this weight shows only after the
        // start date is moved back.
        record("new_weight_log", "value", "64.8", "inspect_at", daysAgo(45, " 08:00:00"));
        record("new_pressure_log", "category", "0", "systolic", "128", "diastolic", "83", "inspect_at", daysAgo(12, " 09:00:00"));
        record("new_sport_log", "sport_id", "11", "value", "40", "energy", "120", "inspect_at", daysAgo(12, " 18:00:00"));
        record("new_diet_log_batch", "diet_list", "[{\"category\":\"0\",\"inspect_at\":\"" + daysAgo(12, " 07:30:00") + "\",\"food_id\":\"101\",\"food_name\":\"米饭\","
                + "\"unit_id\":\"1\",\"unit_name\":\"碗\",\"weight\":\"1\",\"energy\":\"174\"}]");

        TangRecordActivityNEW stats = statistics("13800000002");
        // blood sugar first: the month up to today, one row per day, each reading in its column
        AppDriver.idleUntil(() -> AppDriver.texts(stats).contains("12.4"));
        assertTrue(AppDriver.texts(stats).containsAll(java.util.Arrays.asList("6.3", "空腹", "早餐后2小时")));
        assertFalse(AppDriver.texts(stats).contains("暂无数据"));
        // Moves the blood sugar start date back fifty days; the weight page's start is picked
        // again after switching.
        pick(stats, R.id.tv_date_start, 50);

        show(stats, "体重统计");
        AppDriver.idleUntil(() -> rows(stats).contains("61.5"));
        // Before its start date is moved, the weight range still excludes the record from 45 days
        // back.
        assertFalse(rows(stats).contains("64.8"));
        pick(stats, R.id.tv_date_start, 50);
        AppDriver.idleUntil(() -> rows(stats).contains("64.8") && rows(stats).contains("61.5"));

        show(stats, "血压统计");
        // The systolic value appears before the diastolic one in the joined row texts.
        AppDriver.idleUntil(() -> String.join(" ", rows(stats)).matches(".*128.*83.*"));
        show(stats, "饮食统计");
        AppDriver.idleUntil(() -> rows(stats).contains("174"));
        show(stats, "运动统计");
        // The sport page shows the energy, the time of day and a total row.
        AppDriver.idleUntil(() -> rows(stats).contains("120") && rows(stats).contains("18:00") && rows(stats).contains("总计"));
    }

    @Test
    public void aRangeWithNoRecordsShowsTheEmptyView() throws Exception {
        TangRecordActivityNEW stats = statistics("13800000001");
        show(stats, "体重统计");
        // A range from 400 to 380 days back, which holds none of this user's records.
        pick(stats, R.id.tv_date_start, 400);
        pick(stats, R.id.tv_date_end, 380);
        AppDriver.idleUntil(() -> {
            // Ready once the empty view is shown in place of the list.
            for (View v : AdviceTest.views(stats.getWindow().getDecorView(), View.class)) if (v.getId() == R.id.emptyView && v.isShown()) return true;
            return false;
        });
        assertTrue(rows(stats).isEmpty());
    }
}
