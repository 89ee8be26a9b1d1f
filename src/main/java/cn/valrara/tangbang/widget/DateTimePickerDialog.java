/*
 * A bottom-sheet dialog with numeric wheels for year, month, day, hour and minute, seeded from a
 * parsed string or the current time. Changing the year or month rebuilds the day wheel so it holds
 * that month's real length. Pressing OK dismisses the dialog, reads each wheel's displayed item as
 * a string and hands the array to onOK, which subclasses override to report fewer columns.
 */
package cn.valrara.tangbang.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.widget.wheel.NumericWheelAdapter;
import cn.valrara.tangbang.widget.wheel.WheelView;

import java.util.Calendar;

/**
 * 用滚轮选年、月、日、时、分；传入"yyyy-MM-dd HH:mm"时从该时间开始，否则从现在开始。
 * 只选日期的对话框继承它，只用前三个滚轮。
 */
public class DateTimePickerDialog extends Dialog {

    public interface OnOKClickListener {
        void onOKClick(View v, String year, String month, String day, String hour, String minute);
    }

    /**
     * Year wheel bounds; updateDays turns the year wheel's index back into a year by adding
     * MIN_YEAR.
     */
    static final int MIN_YEAR = 1900, MAX_YEAR = 2100;

    /** 年、月、日、时、分 */
    final WheelView[] wheels;
    private OnOKClickListener onOKClickListener;

    public DateTimePickerDialog(Context context, String dateTime) {
        this(context, R.style.Theme_Dialog_From_Bottom, dateTime, 5);
    }

    /**
     * columns must be at least 3, because updateDays always reads wheels 0, 1 and 2.
     */
    DateTimePickerDialog(Context context, int theme, String dateTime, int columns) {
        super(context, theme);
        int[] value = parse(dateTime);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xffffffff);
        LinearLayout row = new LinearLayout(context);
        wheels = new WheelView[columns];
        // Index i of min and max bounds wheel i, and a wheel's item index is value minus min; for
        // example hour 9 is item 9 and month 3 is item 2.
        int[] min = {MIN_YEAR, 1, 1, 0, 0};
        int[] max = {MAX_YEAR, 12, 31, 23, 59};
        for (int i = 0; i < columns; i++) {
            wheels[i] = new WheelView(context);
            wheels[i].setAdapter(new NumericWheelAdapter(min[i], max[i]));
            wheels[i].setCurrentItem(value[i] - min[i]);
            row.addView(wheels[i], new LinearLayout.LayoutParams(0, -2, 1));
        }
        // 年或月变了，日的个数跟着变
        WheelView.OnWheelViewListener refreshDays = new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int index, String item) {
                updateDays();
            }
        };
        // The same listener is shared by the year and month wheels; the day wheel has none, since
        // its own choice never changes the month length.
        wheels[0].setOnWheelViewListener(refreshDays);
        wheels[1].setOnWheelViewListener(refreshDays);
        // Run once after the wheels are seeded, so the day wheel starts with the seeded month's
        // length rather than 31.
        updateDays();
        root.addView(row);
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button ok = new Button(context);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items are read from each wheel's current adapter, so the day value reflects the
                // rebuilt range.
                dismiss();
                String[] s = new String[wheels.length];
                for (int i = 0; i < s.length; i++) {
                    s[i] = wheels[i].getAdapter().getItem(wheels[i].getCurrentItem());
                }
                onOK(v, s);
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(buttons);
        setContentView(root);
        getWindow().setLayout(-1, -2);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    private void updateDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        // The month wheel's item index is already zero-based like Calendar's month field, so item
        // 1 (February) sets month 1.
        c.set(MIN_YEAR + wheels[0].getCurrentItem(), wheels[1].getCurrentItem(), 1);
        int day = wheels[2].getCurrentItem();
        // For February of a leap year getActualMaximum gives 29, so the day wheel gets 1 to 29.
        wheels[2].setAdapter(new NumericWheelAdapter(1, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        // The day index is kept across the rebuild, so day 15 stays on day 15.
        wheels[2].setCurrentItem(day);
    }

    /** "yyyy-MM-dd HH:mm"里能读出的数字，其余取现在的时间 */
    private static int[] parse(String dateTime) {
        Calendar c = Calendar.getInstance();
        int[] value = {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
        // The date part is required and the time part is optional; anything after the minutes,
        // such as seconds, is allowed by the regex.
        if (dateTime != null && dateTime.trim().matches("\\d{4}-\\d{1,2}-\\d{1,2}( \\d{1,2}:\\d{1,2}.*)?")) {
            String[] parts = dateTime.trim().split("[- :]");
            // At most five numbers are taken, so "2000-1-2 03:04:05" fills year to minute and
            // drops the seconds; a date-only string keeps the current hour and minute.
            for (int i = 0; i < Math.min(parts.length, value.length); i++) {
                value[i] = Integer.parseInt(parts[i]);
            }
        }
        return value;
    }

    public void setOnOKClickListener(OnOKClickListener listener) {
        onOKClickListener = listener;
    }

    /** values: 两位数的年、月、日[、时、分] */
    void onOK(View v, String[] values) {
        // Assumes five values, which holds only when all five wheels were built.
        if (onOKClickListener != null) {
            onOKClickListener.onOKClick(v, values[0], values[1], values[2], values[3], values[4]);
        }
    }
}
