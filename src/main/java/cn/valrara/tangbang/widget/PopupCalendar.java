/*
 * A popup wrapping a CalendarView, shown below an anchor view, that dismisses itself and reports
 * the tapped day as a "yyyy-MM-dd" string.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.PopupWindow;

import java.util.Locale;

/**
 * 在日期文字下方弹出的日历：点一天就以"yyyy-MM-dd"回调并收起
 */
public class PopupCalendar extends PopupWindow {

    public interface OnDateSelectListener {
        void onDateSelect(String date);
    }

    public PopupCalendar(Context context, final OnDateSelectListener listener) {
        // The final true makes the popup focusable, which together with the outside-touchable flag
        // and a background lets outside taps close it.
        super(new CalendarView(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(0xffffffff));
        setOutsideTouchable(true);
        ((CalendarView) getContentView()).setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int day) {
                dismiss();
                if (listener != null) {
                    // CalendarView months are zero-based, hence month + 1; Locale.US keeps the
                    // digits ASCII, with zero padding to four, two and two digits.
                    listener.onDateSelect(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
                }
            }
        });
    }

    public void showPopupCalendar(View anchor) {
        showAsDropDown(anchor);
    }
}
