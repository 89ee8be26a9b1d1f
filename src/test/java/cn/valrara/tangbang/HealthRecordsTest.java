/*
 * Drives the health-record pages of the Me tab under Robolectric: adds blood sugar, blood pressure
 * and weight values through their entry screens, then reads the record list's rows, texts and
 * status icons. Each entry helper opens the form from the list page, sets a value by dragging a
 * tune wheel or typing, submits, and hands the form's result back so the list page gets it. The
 * grid cell index chooses the page, 0 for sugar, 3 for weight and 4 for pressure. Further tests
 * check refused input, a date search with no hit and deleting the only record.
 */
package cn.valrara.tangbang;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valrara.tangbang.activity.NewBloodPressureActivity;
import cn.valrara.tangbang.activity.NewBloodSugarActivity;
import cn.valrara.tangbang.activity.NewWeightActivity;
import cn.valrara.tangbang.activity.RecordsSugarActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Record blood sugar, blood pressure and weight from the Me tab's 健康档案. */
@RunWith(RobolectricTestRunner.class)
public class HealthRecordsTest {

    @Test
    public void recordBloodSugar() {
        RecordsSugarActivity records = HealthDriver.openRecords("13800000001", 0);
        // drag moves the finger from x=400 to 400-dx, so 300 slides it 300 px left; the trailing
        // comments give the reading each drag yields, here 9.4 and below 3.2.
        addSugar(records, 300, R.id.tv_afterlunch); // 6.4 -> 9.4 after lunch
        addSugar(records, -320, R.id.tv_moring_none); // 6.4 -> 3.2 fasting
        // Waits until the adapter holds exactly two rows, after the page has loaded what the
        // server returned.
        RecyclerView list = HealthDriver.list(records, 2);
        // newest first; the goals (4.4-7.0 by default) give the icon: 3.2 low, 9.4 high
        assertEquals("3.2", text(list.getChildAt(0), R.id.group_list_item_text2));
        assertEquals("空腹", text(list.getChildAt(0), R.id.group_list_item_text1));
        assertEquals(R.drawable.icon_record_low, HealthDriver.imageOf(list.getChildAt(0), R.id.group_list_item_iv));
        assertEquals("9.4", text(list.getChildAt(1), R.id.group_list_item_text2));
        assertEquals("午餐后", text(list.getChildAt(1), R.id.group_list_item_text1));
        assertEquals(R.drawable.icon_record_caveat, HealthDriver.imageOf(list.getChildAt(1), R.id.group_list_item_iv));
    }

    @Test
    public void recordBloodPressure() {
        RecordsSugarActivity records = HealthDriver.openRecords("13800000001", 4);
        addPressure(records, 0); // 100/70
        addPressure(records, 500); // 150/70
        RecyclerView list = HealthDriver.list(records, 2);
        // A set is used because these rows are compared without their order.
        java.util.Set<String> shown = new java.util.HashSet<String>();
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            shown.add(text(row, R.id.group_list_item_text1) + "/" + text(row, R.id.group_list_item_text2));
            // the goals (systolic 90-130, diastolic 60-80 by default) give the icon
            assertEquals(text(row, R.id.group_list_item_text1).equals("100") ? R.drawable.icon_record_normal : R.drawable.icon_record_caveat,
                    HealthDriver.imageOf(row, R.id.group_list_item_iv));
        }
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("100/70", "150/70")), shown);
    }

    @Test
    public void recordWeight() {
        RecordsSugarActivity records = HealthDriver.openRecords("13800000001", 3);
        addWeight(records, "65.5");
        addWeight(records, "80");
        RecyclerView list = HealthDriver.list(records, 2);
        java.util.Set<String> shown = new java.util.HashSet<String>();
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            shown.add(text(row, R.id.group_list_item_text1));
            // the goals (50-70 kg by default) give the icon
            assertEquals(text(row, R.id.group_list_item_text1).equals("65.5") ? R.drawable.icon_record_normal : R.drawable.icon_record_caveat,
                    HealthDriver.imageOf(row, R.id.group_list_item_iv));
        }
        // The typed "80" comes back as "80.0", so the list shows weights in decimal form.
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("65.5", "80.0")), shown);
    }

    @Test
    public void emptyOrOutOfRangeValuesAreRefusedWithTheScreensOwnMessage() {
        RecordsSugarActivity records = HealthDriver.openRecords("13800000002", 3);
        records.findViewById(R.id.record_imageview).performClick();
        NewWeightActivity weight = AppDriver.follow(records, NewWeightActivity.class);
        // The submit with an empty field is refused first, before any value is typed.
        weight.findViewById(R.id.btn_submit).performClick();
        assertEquals("请填写体重", HealthDriver.toast());
        ((EditText) weight.findViewById(R.id.editText2)).setText("0.5");
        weight.findViewById(R.id.btn_submit).performClick();
        assertEquals("体重至少要大于1", HealthDriver.toast());
        // A refused weight keeps the form open, so the user can correct it.
        assertFalse(weight.isFinishing());

        records = HealthDriver.openRecords("13800000002", 0);
        records.findViewById(R.id.record_imageview).performClick();
        NewBloodSugarActivity sugar = AppDriver.follow(records, NewBloodSugarActivity.class);
        // A drag of -620 moves the finger 620 px right, from x=400 to 1020, which the comment
        // gives as 0.2, a value the screen refuses.
        HealthDriver.drag(sugar.findViewById(R.id.tune_wheel), -620); // 0.2
        sugar.findViewById(R.id.btn_submit).performClick();
        assertEquals(sugar.getString(R.string.health_manager_blood_value_reminder), HealthDriver.toast());
        assertFalse(sugar.isFinishing());
    }

    @Test
    public void dateSearchAndDeletingTheLastRecord() {
        RecordsSugarActivity records = HealthDriver.openRecords("13800000901", 4); // a user whose pressure log no other test fills
        addPressure(records, 100);
        RecyclerView list = HealthDriver.list(records, 1);
        // the toolbar's menu: 记录查询 opens the calendar; a day with no record is told
        org.robolectric.Shadows.shadowOf(records).clickMenuItem(R.id.action_right);
        // The popup opened by the toolbar item holds record_location, which opens the calendar
        // dialog.
        HealthDriver.clickInPopup(R.id.record_location);
        // CalendarView months count from 0, so this picks 1 January 2001, a day with no record.
        pickDay(2001, 0, 1);
        assertEquals("未找到该日期数据", HealthDriver.toast());
        // long press, confirm: the record leaves the server and the list
        list.getChildAt(0).performLongClick();
        HealthDriver.clickInDialog("确定");
        // The row leaves the list once the adapter holds zero items.
        HealthDriver.list(records, 0);
        AppDriver.idleFor(2000); // the page reloads from the server, which no longer has it
        // Checked after the reload, so the record must be gone on the server too, not only on the
        // screen.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** Taps a day in the CalendarDialog shown last, as its CalendarView reports a tap. */
    private static void pickDay(int year, int month, int day) {
        // Reads the calendar's private delegate and its date listener through reflection and calls
        // the listener as a tap on the day would; this depends on the framework's field names
        // mDelegate and mOnDateChangeListener.
        android.widget.CalendarView calendar = calendarIn(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        Object delegate = org.robolectric.util.ReflectionHelpers.getField(calendar, "mDelegate");
        android.widget.CalendarView.OnDateChangeListener listener = org.robolectric.util.ReflectionHelpers.getField(delegate, "mOnDateChangeListener");
        listener.onSelectedDayChange(calendar, year, month, day);
    }

    private static android.widget.CalendarView calendarIn(View view) {
        // Searches depth first and returns the first CalendarView found, or null when the tree
        // holds none.
        if (view instanceof android.widget.CalendarView) return (android.widget.CalendarView) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.widget.CalendarView found = calendarIn(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void addPressure(RecordsSugarActivity records, int drag) {
        records.findViewById(R.id.record_imageview).performClick();
        NewBloodPressureActivity add = AppDriver.follow(records, NewBloodPressureActivity.class);
        // Only the first wheel is dragged; the trailing comments in recordBloodPressure give
        // 100/70 for no drag and 150/70 for 500.
        HealthDriver.drag(add.findViewById(R.id.tune_wheel1), drag);
        add.findViewById(R.id.btn_submit).performClick();
        // Waits for the form to finish, then delivers its result to the list page as the host
        // would.
        HealthDriver.returnResult(add, records);
    }

    private static void addWeight(RecordsSugarActivity records, String kg) {
        records.findViewById(R.id.record_imageview).performClick();
        NewWeightActivity add = AppDriver.follow(records, NewWeightActivity.class);
        ((EditText) add.findViewById(R.id.editText2)).setText(kg);
        add.findViewById(R.id.btn_submit).performClick();
        HealthDriver.returnResult(add, records);
    }

    private static void addSugar(RecordsSugarActivity records, int drag, int timeButton) {
        records.findViewById(R.id.record_imageview).performClick();
        NewBloodSugarActivity add = AppDriver.follow(records, NewBloodSugarActivity.class);
        HealthDriver.drag(add.findViewById(R.id.tune_wheel), drag);
        // The reading's time slot is chosen from a popup, so the popup has to be opened before its
        // button can be clicked.
        add.findViewById(R.id.ll_time_popup).performClick();
        HealthDriver.clickInPopup(timeButton);
        add.findViewById(R.id.btn_submit).performClick();
        HealthDriver.returnResult(add, records);
    }

    /**
     * Throws a ClassCastException if the id does not name a TextView, and a NullPointerException
     * if the row has no view with that id.
     */
    static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
