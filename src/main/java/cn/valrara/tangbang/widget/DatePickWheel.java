/*
 * Lays out three WheelViews in a 2:1:1 width ratio. setCurAlertDate fills the date wheel with
 * consecutive days and positions the hour and minute wheels, and the getters join the selected
 * items with ";". Call setCurAlertDate before reading a date; until then the date part is empty.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import cn.valrara.tangbang.widget.wheel.NumericWheelAdapter;
import cn.valrara.tangbang.widget.wheel.WheelView;

/**
 * Date, hour and minute wheels side by side. The date wheel offers a year of days from the date
 * given to setCurAlertDate; getCurSelectDate gives "yyyy-MM-dd;HH;mm", getCurSelectSelfDate
 * "HH;mm".
 */
public class DatePickWheel extends LinearLayout {
    private final WheelView mDate, mHour, mMinute;
    private final List<String> mDates = new ArrayList<>();

    public DatePickWheel(Context context) {
        this(context, null);
    }

    public DatePickWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mDate = new WheelView(context);
        mHour = new WheelView(context);
        mMinute = new WheelView(context);
        // Both adapters start at 0, so a wheel index equals the hour or minute it shows, which
        // setCurAlertDate relies on; cyclic lets 23 roll over to 0.
        mHour.setAdapter(new NumericWheelAdapter(0, 23));
        mHour.setCyclic(true);
        mMinute.setAdapter(new NumericWheelAdapter(0, 59));
        mMinute.setCyclic(true);
        addView(mDate, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
        addView(mHour, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mMinute, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /** date is "yyyy-MM-dd HH:mm[:ss]". */
    public void setCurAlertDate(String date) {
        Calendar calendar = Calendar.getInstance();
        try {
            // parse reads from the start of the string, so trailing seconds are ignored; on
            // failure the exception is swallowed and the calendar stays at the current time.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(date));
        } catch (Exception e) {
        }
        // Read before the loop below moves the calendar forward day by day.
        int hour = calendar.get(Calendar.HOUR_OF_DAY), minute = calendar.get(Calendar.MINUTE);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        mDates.clear();
        // 365 entries starting at the parsed day, each one calendar day later, so month and year
        // ends roll over through Calendar.add.
        for (int i = 0; i < 365; i++) {
            mDates.add(format.format(calendar.getTime()));
            calendar.add(Calendar.DATE, 1);
        }
        mDate.setItems(mDates);
        mHour.setCurrentItem(hour);
        mMinute.setCurrentItem(minute);
    }

    public String getCurSelectDate() {
        return (mDates.isEmpty() ? "" : mDates.get(mDate.getCurrentItem())) + ";" + getCurSelectSelfDate();
    }

    public String getCurSelectSelfDate() {
        return mHour.getAdapter().getItem(mHour.getCurrentItem()) + ";" + mMinute.getAdapter().getItem(mMinute.getCurrentItem());
    }

    public void showDate() {
        mDate.setVisibility(View.VISIBLE);
    }

    public void hideDate() {
        // GONE takes the wheel out of the layout, so the hour and minute wheels share the full
        // width.
        mDate.setVisibility(View.GONE);
    }
}
