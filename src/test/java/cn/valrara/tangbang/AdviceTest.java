/*
 * Robolectric tests of the self-test and of the advice pages reached from 健康档案 on the Me tab. The
 * answer helper fills the self-test row by row through the same dialogs a user would use.
 * rangesText reads the reference-value list that appears after submitting. type edits fields key
 * by key so the screens' text watchers fire. serverGoals then reads the goals back over HTTP from
 * the server named by the api.server property, confirming the edits were saved.
 */
package cn.valrara.tangbang;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import cn.valrara.tangbang.activity.HelpBloodfoodActivity;
import cn.valrara.tangbang.activity.HelpBloodsugarActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.MyRecordTypeActivity;
import cn.valrara.tangbang.activity.RecordsSugarActivity;
import cn.valrara.tangbang.activity.SelfTestActivity;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.widget.SelfTestDialog;
import cn.valrara.tangbang.widget.wheel.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The self-test and its reference ranges, and advice and goals, from the Me tab's 健康档案. */
@RunWith(RobolectricTestRunner.class)
public class AdviceTest {

    /** A man of 1980, 170 cm, 80 kg, 2型, light work, no other illness: the wheels' first positions. */
    static final int[] MAN = {0, 1980, 170, 80, 1, -1, 3, 0, 1, 1, 1, 1, 1, 0};
    /** A woman of 1955, 160 cm, 50 kg, hypertensive, bedridden. */
    static final int[] OLD_WOMAN = {1, 1955, 160, 50, 1, 2, 10, 1, 0, 1, 2, 2, 0, 0};

    @Before
    public void freshProcess() {
        // The flag is static and begin() sets it to true, so each test resets it to false before
        // it can assert on it.
        TangApp.enableStrictMode = false;
    }

    static MyRecordTypeActivity healthRecords(String phone) {
        // loggedIn gives the main screen for this account; the Me tab is indicator_four.
        MainActivity main = AppDriver.loggedIn(phone, "123456");
        main.findViewById(R.id.indicator_four).performClick();
        // The Me tab's rows appear a little later, so the test waits for the text before clicking
        // it.
        AppDriver.idleUntil(() -> AppDriver.texts(main).contains("健康档案"));
        AppDriver.click(main.getWindow().getDecorView(), "健康档案");
        return AppDriver.follow(main, MyRecordTypeActivity.class);
    }

    /** Answers the rows of the self-test as a user does through its dialogs; -1 leaves a row as the code fills it. */
    static void answer(SelfTestActivity test, int[] answers, int upTo) {
        ListView rows = (ListView) test.findViewById(R.id.self_test_listview);
        for (int row = 0; row < upTo; row++) {
            // A negative answer skips the row, so the app's own value or empty state stays in
            // place.
            if (answers[row] < 0) continue;
            // Builds the row's view from the adapter and sends it as a click on that position, as
            // a tap on the list would.
            rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
            // Row 13 is not a wheel: the two layouts are clicked in order, with no dialog to
            // confirm, and the loop moves on.
            if (row == 13) {
                test.findViewById(R.id.check_no_layout).performClick();
                test.findViewById(R.id.self_test_check_layout).performClick();
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            List<WheelView> wheels = views(dialog.getWindow().getDecorView(), WheelView.class);
            // Only the first wheel of the dialog is set. On row 1 the wheel's items begin at 1900,
            // so the year 1980 becomes item 80; other rows use the answer as the item index.
            wheels.get(0).setCurrentItem(row == 1 ? answers[row] - 1900 : answers[row]);
            if (row == 1) {
                // The year dialog's confirm is found by its 确定 label; every other row's dialog
                // confirms with btn_right.
                for (Button b : views(dialog.getWindow().getDecorView(), Button.class)) if (b.getText().toString().equals("确定")) b.performClick();
            } else {
                dialog.findViewById(R.id.btn_right).performClick();
            }
            // Lets the dialog's result reach the row before the next row opens.
            AppDriver.idleFor(100);
        }
        AppDriver.idleFor(100);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new java.util.ArrayList<T>();
        // Depth-first: the root is tested first, then each child in order, so the list follows
        // layout order.
        if (type.isInstance(root)) out.add((T) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    static String rangesText(SelfTestActivity test) {
        // The reference list exists only once the 评测结果 text has appeared.
        AppDriver.idleUntil(() -> String.join("\n", AppDriver.texts(test)).contains("评测结果"));
        ListView list = (ListView) test.findViewById(R.id.lv_refence_value);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's view is built fresh from the adapter, so rows that are not on screen are
            // read too.
            all.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_ref_value)).getText()).append('\n');
        }
        return all.toString();
    }

    /** The ending row's button: 开始管理. */
    static void begin(SelfTestActivity test) {
        ListView list = (ListView) test.findViewById(R.id.lv_refence_value);
        // Position 6 is the ending row, which holds the button_go button.
        list.getAdapter().getView(6, null, list).findViewById(R.id.button_go).performClick();
    }

    /** Selects the characters start..end of the field and types the text over them, key by key, as a keyboard does. */
    static void type(TextView field, int start, int end, String text) {
        // Selecting the range makes the typed keys replace it. For example, "5.0" with start 2 and
        // end 3 selects "0", and typing "5" gives "5.5".
        android.text.Selection.setSelection((android.text.Spannable) field.getText(), start, end);
        // Key events come from the virtual keyboard's character map and go through
        // dispatchKeyEvent, so the field's text watchers run as they do on a real device.
        for (android.view.KeyEvent key : android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            field.dispatchKeyEvent(key);
        }
    }

    static JSONObject serverGoals() throws Exception {
        String url = System.getProperty("api.server") + "/im/api/v1/tang/info/ref_goal.json?user_session_key=" + UserManager.getUserToken();
        // The \A delimiter makes Scanner return the whole response as one token, which is then
        // parsed as JSON. The streams are closed on the way out.
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return new JSONObject(s.next()).getJSONObject("data");
        }
    }

    @Test
    public void selfTestShowsThePersonalRanges() {
        MyRecordTypeActivity records = healthRecords("13800000001");
        shadowOf(records).clickMenuItem(R.id.action_right);
        SelfTestActivity test = AppDriver.follow(records, SelfTestActivity.class);
        answer(test, MAN, 14);
        assertTrue(AppDriver.texts(test).contains("都不是"));
        test.findViewById(R.id.test_submit_btn).performClick();
        String ranges = rangesText(test);
        // Age is this year minus 1980. BMI is 80 / 1.70² = 80 / 2.89 ≈ 27.68, shown as 27.7.
        assertTrue(ranges, ranges.contains("您" + (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 1980) + "岁，身高170厘米，体重80公斤，体质指数27.7，体重偏重。"));
        assertTrue(ranges, ranges.contains("糖化血红蛋白  4.0-7.0%"));
        assertTrue(ranges, ranges.contains("空腹血糖/餐前血糖 4.4-7.0mmol/L"));
        assertTrue(ranges, ranges.contains("收缩压  90-130mmHg"));
        // These bounds equal a BMI of 18.5 to 24 at 1.70 m: 18.5 × 2.89 ≈ 53.5 and 24 × 2.89 ≈
        // 69.4.
        assertTrue(ranges, ranges.contains("建议体重控制范围  53.5-69.4KG"));
        assertTrue(ranges, ranges.contains("一天需要的总热量  975-1300大卡"));
        // the ending row's button closes the test and turns the advice on
        begin(test);
        assertTrue(test.isFinishing());
        // The ending button turned on the static flag that freshProcess reset.
        assertTrue(TangApp.enableStrictMode);
    }

    @Test
    public void adviceAsksForTheTestFirstThenShowsTipsAndSavesChangedGoals() throws Exception {
        MyRecordTypeActivity records = healthRecords("13800000902"); // a user whose goals no other test sets
        AppDriver.click(records.getWindow().getDecorView(), "血糖");
        RecordsSugarActivity sugar = AppDriver.follow(records, RecordsSugarActivity.class);
        shadowOf(sugar).clickMenuItem(R.id.action_right);
        AppDriver.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "建议");
        // This user has not done the self-test yet, so 建议 shows the dialog that asks for it
        // instead of opening the advice page.
        assertTrue(ShadowDialog.getLatestDialog() instanceof SelfTestDialog);
        AppDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "去自测");
        SelfTestActivity test = AppDriver.follow(sugar, SelfTestActivity.class);
        answer(test, OLD_WOMAN, 14);
        test.findViewById(R.id.test_submit_btn).performClick();
        rangesText(test);
        begin(test);

        // With the test now done, the same menu entry opens the advice page.
        shadowOf(sugar).clickMenuItem(R.id.action_right);
        AppDriver.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "建议");
        HelpBloodsugarActivity help = AppDriver.follow(sugar, HelpBloodsugarActivity.class);
        final TextView tips = (TextView) help.findViewById(R.id.sugar_tips);
        final TextView min = (TextView) help.findViewById(R.id.before_sugar_min);
        // Waits for the goals and tips fetched for this profile: a minimum of 5.0 and a tip about
        // older age.
        AppDriver.idleUntil(() -> min.getText().toString().equals("5.0") && tips.getText().toString().contains("年龄较大"));
        AppDriver.idleFor(1000); // the fetched goals, echoed by the field's watcher, reach the server first
        type(min, 2, 3, "5"); // 5.0 becomes 5.5
        // The edit is saved asynchronously, so the test polls the server until the new value
        // appears.
        AppDriver.idleUntil(() -> serverGoals().getString("before_sugar_min").equals("5.5"));

        // the food page reads and writes its goal under another path: the same store
        sugar.finish();
        AppDriver.click(records.getWindow().getDecorView(), "饮食");
        RecordsSugarActivity food = AppDriver.follow(records, RecordsSugarActivity.class);
        shadowOf(food).clickMenuItem(R.id.action_right);
        AppDriver.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "建议");
        HelpBloodfoodActivity diet = AppDriver.follow(food, HelpBloodfoodActivity.class);
        final TextView energyMax = (TextView) diet.findViewById(R.id.energy_max);
        // The diet page's field must show the server's stored value. The tips text below is read
        // once this has loaded.
        AppDriver.idleUntil(() -> energyMax.getText().toString().equals(serverGoals().getString("energy_max")));
        assertTrue(((TextView) diet.findViewById(R.id.food_tips)).getText().toString().contains("主食定量"));
        AppDriver.idleFor(1000); // the fetched goals, echoed by the field's watcher, reach the server first
        type(energyMax, 1, 2, "5"); // 1800 becomes 1500
        AppDriver.idleUntil(() -> serverGoals().getString("energy_max").equals("1500"));
        // The earlier sugar goal survived the diet page's write, so both pages write the same
        // stored goals.
        assertEquals("5.5", serverGoals().getString("before_sugar_min"));
    }

    @Test
    public void anUnansweredQuestionGetsTheAppsAnswer() {
        MyRecordTypeActivity records = healthRecords("13800000001");
        shadowOf(records).clickMenuItem(R.id.action_right);
        SelfTestActivity test = AppDriver.follow(records, SelfTestActivity.class);
        // Only rows 0 to 11 are answered, leaving rows 12 and 13 open.
        answer(test, OLD_WOMAN, 12);
        test.findViewById(R.id.test_submit_btn).performClick();
        assertEquals(test.getString(R.string.test_check_alert), HealthDriver.toast());
        // The submission was refused, so no result list appeared.
        assertFalse(String.join("\n", AppDriver.texts(test)).contains("评测结果"));
    }

    /** A man may leave one question open, but not his age: the app's answer again. */
    @Test
    public void aManWhoLeavesHisAgeOpenGetsTheAppsAnswer() {
        MyRecordTypeActivity records = healthRecords("13800000001");
        shadowOf(records).clickMenuItem(R.id.action_right);
        SelfTestActivity test = AppDriver.follow(records, SelfTestActivity.class);
        // Cloned so the shared MAN answers stay unchanged for other tests.
        int[] noAge = MAN.clone();
        noAge[1] = -1;
        answer(test, noAge, 14);
        test.findViewById(R.id.test_submit_btn).performClick();
        assertEquals(test.getString(R.string.test_check_alert), HealthDriver.toast());
        assertFalse(String.join("\n", AppDriver.texts(test)).contains("评测结果"));
    }
}
