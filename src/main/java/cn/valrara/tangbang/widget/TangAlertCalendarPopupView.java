/*
 * Shows a bottom popup with a date/time wheel and, when the confirm area is tapped, passes the
 * picked value to a callback in reformatted form. The constructor seeds the wheel with the current
 * date-time. show must run first, because it sets whether the date columns are visible, and that
 * same flag decides which wheel getter onClick reads.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.util.CommonUtils;

public class TangAlertCalendarPopupView extends PopupWindow implements View.OnClickListener{
	
	private Context mContext;
	private RelativeLayout mLayout;
	private DatePickWheel mDatePickWheel;
	private OnDismissListener mOnDismissListener;
	/**
	 * Chooses between the full-date getter and the other getter in onClick; it stays false until
	 * show sets it.
	 */
	private boolean mFrequenceOnlyOnce;
	public TangAlertCalendarPopupView(Context context, OnDismissListener onDismissListener) {
		mContext = context;
		mLayout = (RelativeLayout) View.inflate(context, R.layout.date_select_layout, null);
		mDatePickWheel = (DatePickWheel) mLayout.findViewById(R.id.time_pick);
        mDatePickWheel.setCurAlertDate(CommonUtils.getCurrentDateTime());
		mLayout.findViewById(R.id.add_alert_choose_layout).setOnClickListener(this);
		
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		setContentView(mLayout);
        this.mOnDismissListener = onDismissListener;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_alert_choose_layout:
			if (null != mOnDismissListener) {
                // The wheel returns semicolon-separated parts. For example, the parts X;08;30
                // become "X 08:30", and 08;30 becomes "08:30".
                String curSelectDate = mFrequenceOnlyOnce ? mDatePickWheel.getCurSelectDate() : mDatePickWheel.getCurSelectSelfDate();
                String[] cycleDates = curSelectDate.split(";");
                if(cycleDates.length == 3){
                    mOnDismissListener.onDismiss(cycleDates[0]+" " +cycleDates[1] + ":" + cycleDates[2]);
                }else if(cycleDates.length == 2){
                    mOnDismissListener.onDismiss(cycleDates[0] + ":" + cycleDates[1]);
                }
			}
			// The popup is dismissed whether or not a value was sent; a part count other than two
			// or three sends nothing.
			dismiss();
			break;
		default:
			break;
		}
	}


    public void show(View parent, boolean isFrequene) {
        mFrequenceOnlyOnce = isFrequene;
        if(mFrequenceOnlyOnce){
            // The date columns are toggled to match the getter that onClick will later read.
            mDatePickWheel.showDate();
        }else{
            mDatePickWheel.hideDate();
        }
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        update();
    }

    public static interface OnDismissListener {
		public void onDismiss(String value);
	}
}
