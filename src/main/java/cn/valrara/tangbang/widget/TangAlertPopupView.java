/*
 * Shows a centered, full-screen popup offering three ways to add an alert and reports the choice
 * as an integer code. onClick calls the listener before dismissing, and a tap on the backdrop
 * layout dismisses with no callback.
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

public class TangAlertPopupView extends PopupWindow implements View.OnClickListener{
	private Context mContext;
	private RelativeLayout mLayout;
	private OnDismissListener mOnDismissListener;

	public TangAlertPopupView(Context context, OnDismissListener onDismissListener) {
		mContext = context;
		mLayout = (RelativeLayout) View.inflate(context, R.layout.tang_alert_layout, null);
		mOnDismissListener = onDismissListener;

		mLayout.findViewById(R.id.add_alert_choose_layout).setOnClickListener(this);
		mLayout.findViewById(R.id.add_self_alert).setOnClickListener(this);
		mLayout.findViewById(R.id.add_friend_alert).setOnClickListener(this);
		mLayout.findViewById(R.id.add_sms_alert).setOnClickListener(this);
		
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		setContentView(mLayout);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The codes follow the view ids, not the order of the cases: add_self_alert sends 0,
		// add_sms_alert sends 1, and add_friend_alert sends 2.
		case R.id.add_friend_alert:
			if(null != mOnDismissListener){
				mOnDismissListener.onDismiss(2);
			}
			dismiss();
			break;
		case R.id.add_self_alert:
			if(null != mOnDismissListener){
				mOnDismissListener.onDismiss(0);
			}
			dismiss();
			break;
		case R.id.add_sms_alert:
			if(null != mOnDismissListener){
				mOnDismissListener.onDismiss(1);
			}
			dismiss();
			break;
		// The surrounding layout acts as a backdrop, so tapping it closes the popup without a
		// result.
		case R.id.add_alert_choose_layout:
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Nothing is reset here, because the result depends only on which view was tapped.
	 */
	public void show(View parant) {
		showAtLocation(parant, Gravity.CENTER, 0, 0);
		update();
	}

	public static interface OnDismissListener {
		public void onDismiss(int value);
	}
}
