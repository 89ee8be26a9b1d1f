/*
 * Same year, month and day picker as UserBirthdayDialog, with the same OK listener, under another
 * class name.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;

/**
 * 选一天(年、月、日)，从传入的"yyyy-MM-dd"开始，空时从今天开始
 */
public class YearDatePickerDialog extends UserBirthdayDialog {

    public YearDatePickerDialog(Context context, String date) {
        super(context, date);
    }
}
