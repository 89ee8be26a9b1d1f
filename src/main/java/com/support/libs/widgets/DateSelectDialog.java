package com.support.libs.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

/**
 * Dialog that picks a date; its 确定/取消 buttons go to the given listener, and getDate() gives
 * the chosen year, 0-based month and day. It shows itself when made, as its callers expect.
 */
public class DateSelectDialog extends AlertDialog {
    private final DatePicker mPicker;

    public DateSelectDialog(Context context, DialogInterface.OnClickListener listener, int year, int month, int day) {
        super(context);
        mPicker = new DatePicker(context);
        mPicker.setCalendarViewShown(false);
        mPicker.init(year, month, day, null);
        setView(mPicker);
        setButton(BUTTON_POSITIVE, "确定", listener);
        setButton(BUTTON_NEGATIVE, "取消", listener);
        show();
    }

    public int[] getDate() {
        mPicker.clearFocus();
        return new int[]{mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth()};
    }
}
