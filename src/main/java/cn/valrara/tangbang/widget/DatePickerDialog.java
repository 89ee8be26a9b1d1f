/*
 * A date-only picker that builds just the year, month and day wheels of the date-and-time dialog.
 * The dialog shows its first three wheel values and passes them to its own three-argument
 * listener.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.view.View;

/**
 * 用给定主题选一天(年、月、日)，从传入的"yyyy-MM-dd"开始
 */
public class DatePickerDialog extends DateTimePickerDialog {

    public interface OnOKClickListener {
        void onOKClick(String year, String month, String day);
    }

    private OnOKClickListener onOKClickListener;

    public DatePickerDialog(Context context, int theme, String date) {
        // Three columns means only wheels 0 to 2 exist, and the day count still follows the chosen
        // year and month.
        super(context, theme, date, 3);
    }

    public void setOnOKClickListener(OnOKClickListener listener) {
        onOKClickListener = listener;
    }

    /**
     * Overridden because the values array has only three entries here, so the parent's five-value
     * callback would index past its end.
     */
    @Override
    void onOK(View v, String[] values) {
        if (onOKClickListener != null) {
            onOKClickListener.onOKClick(values[0], values[1], values[2]);
        }
    }
}
