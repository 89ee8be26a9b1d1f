package cn.valrara.tangbang.widget;

import android.content.Context;
import android.view.View;

import cn.valrara.tangbang.R;

/**
 * 选一天(年、月、日)，从传入的"yyyy-MM-dd"开始，空时从今天开始
 */
public class YearDatePickerDialog extends DateTimePickerDialog {

    public interface OnOKClickListener {
        void onOKClick(View v, String year, String month, String date);
    }

    private OnOKClickListener onOKClickListener;

    public YearDatePickerDialog(Context context, String date) {
        super(context, R.style.Theme_Dialog_From_Bottom, date, 3);
    }

    public void setOnOKClickListener(OnOKClickListener listener) {
        onOKClickListener = listener;
    }

    @Override
    void onOK(View v, String[] values) {
        if (onOKClickListener != null) {
            onOKClickListener.onOKClick(v, values[0], values[1], values[2]);
        }
    }
}
