/*
 * Shows a full-screen, centered popup that lists alert types and passes the tapped type's visible
 * text to a callback. The constructor inflates the layout and routes each option and the
 * surrounding container to onClick. show clears the previous selection before displaying. onClick
 * records the choice, dismisses, then notifies the listener.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.valrara.tangbang.R;

public class TangAlertAddPopupView extends PopupWindow implements View.OnClickListener{
	private Context mContext;
	private LinearLayout mLayout;
	private OnDismissListener mOnDismissListener;
	/**
	 * Text of the last tapped option; it is null from each show until an option is tapped.
	 */
	private String mCurSelectString;

	public TangAlertAddPopupView(Context context, OnDismissListener onDismissListener) {
		mContext = context;
		mOnDismissListener = onDismissListener;
		mLayout = (LinearLayout) View.inflate(context, R.layout.tang_alert_add_layout, null);

		mLayout.findViewById(R.id.tang_type_popcontent).setOnClickListener(this);
		mLayout.findViewById(R.id.alert_blood_tang_text).setOnClickListener(this);
		mLayout.findViewById(R.id.alert_blood_pressure_text).setOnClickListener(this);
		mLayout.findViewById(R.id.alert_eject_text).setOnClickListener(this);
		mLayout.findViewById(R.id.alert_check_text).setOnClickListener(this);
		mLayout.findViewById(R.id.alert_sport_text).setOnClickListener(this);
		mLayout.findViewById(R.id.alert_eat_text).setOnClickListener(this);
		mLayout.findViewById(R.id.alert_other_text).setOnClickListener(this);

		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		// A non-null background lets outside touches and the back key dismiss the window on older
		// Android releases.
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		setContentView(mLayout);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A tap on the container reports the current selection. That is normally null, because
		// show resets it and any option tap has already dismissed the popup.
		case R.id.tang_type_popcontent:
			dismiss();
			if (null != mOnDismissListener) {
				mOnDismissListener.onDismiss(mCurSelectString);
			}
			break;
		case R.id.alert_blood_tang_text:
		case R.id.alert_blood_pressure_text:
		case R.id.alert_eject_text:
		case R.id.alert_check_text:
		case R.id.alert_sport_text:
		case R.id.alert_eat_text:
		case R.id.alert_other_text:
			// Options are expected to be TextViews, and their visible label, not the view id,
			// becomes the result.
			mCurSelectString = ((TextView) v).getText().toString();
			dismiss();
			if (null != mOnDismissListener) {
				mOnDismissListener.onDismiss(mCurSelectString);
			}
			break;

		default:
			break;
		}
	}

	public void show(View parant) {
		mCurSelectString = null;
		showAtLocation(parant, Gravity.CENTER, 0, 0);
		update();
	}

	/**
	 * Being nested here, this type hides PopupWindow.OnDismissListener, so the field and
	 * constructor use this String-taking version.
	 */
	public interface OnDismissListener {
		public void onDismiss(String value);
	}
}
