package cn.valrara.tangbang;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valrara.tangbang.activity.NewBloodSugarActivity;
import cn.valrara.tangbang.activity.RecordsSugarActivity;

import static org.junit.Assert.assertEquals;

/** Jobs #18-#20: record blood sugar, blood pressure and weight from the Me tab's 健康档案. */
@RunWith(RobolectricTestRunner.class)
public class HealthRecordsTest {

    @Test
    public void recordBloodSugar() {
        RecordsSugarActivity records = HealthDriver.openRecords("13800000001", 0);
        addSugar(records, 300, R.id.tv_afterlunch); // 6.4 -> 9.4 after lunch
        addSugar(records, -320, R.id.tv_moring_none); // 6.4 -> 3.2 fasting
        RecyclerView list = HealthDriver.list(records, 2);
        // newest first; the goals (4.4-7.0 by default) give the icon: 3.2 low, 9.4 high
        assertEquals("3.2", text(list.getChildAt(0), R.id.group_list_item_text2));
        assertEquals("空腹", text(list.getChildAt(0), R.id.group_list_item_text1));
        assertEquals(R.drawable.icon_record_low, HealthDriver.imageOf(list.getChildAt(0), R.id.group_list_item_iv));
        assertEquals("9.4", text(list.getChildAt(1), R.id.group_list_item_text2));
        assertEquals("午餐后", text(list.getChildAt(1), R.id.group_list_item_text1));
        assertEquals(R.drawable.icon_record_caveat, HealthDriver.imageOf(list.getChildAt(1), R.id.group_list_item_iv));
    }

    private static void addSugar(RecordsSugarActivity records, int drag, int timeButton) {
        records.findViewById(R.id.record_imageview).performClick();
        NewBloodSugarActivity add = AppDriver.follow(records, NewBloodSugarActivity.class);
        HealthDriver.drag(add.findViewById(R.id.tune_wheel), drag);
        add.findViewById(R.id.ll_time_popup).performClick();
        HealthDriver.clickInPopup(timeButton);
        add.findViewById(R.id.btn_submit).performClick();
        HealthDriver.returnResult(add, records);
    }

    static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
