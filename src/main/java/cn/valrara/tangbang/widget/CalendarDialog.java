/*
 * Shows a bare CalendarView in a no-title dialog and turns the selected day into a zero-padded
 * date string.
 */
package cn.valrara.tangbang.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.CalendarView;

import cn.valrara.tangbang.R;

import java.util.Locale;

/**
 * 日历对话框：点一天就以"yyyy-MM-dd"回调并关闭
 */
public class CalendarDialog extends Dialog {

    public interface OnClickListener {
        void onDateSelect(String value);
    }

    public CalendarDialog(Context context, final OnClickListener listener) {
        super(context, R.style.Theme_NoTitle);
        CalendarView calendar = new CalendarView(context);
        calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int day) {
                // The dialog closes before the listener runs, and it still closes when no listener
                // was given.
                dismiss();
                if (listener != null) {
                    // CalendarView months start at 0, so month 0 becomes "01"; Locale.US keeps the
                    // digits ASCII.
                    listener.onDateSelect(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
                }
            }
        });
        setContentView(calendar);
    }
}
