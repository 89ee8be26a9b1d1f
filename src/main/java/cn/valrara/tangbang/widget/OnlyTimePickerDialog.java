/*
 * A full-width dialog at the bottom of the screen with two cyclic wheels, for hours 0-23 and
 * minutes 0-59. The wheels start at the time given to the constructor as text, or at the current
 * time when that text is null or empty. The right button passes the chosen hour and minute to the
 * registered listener and then dismisses; the left button only dismisses. The wheels and window
 * size are set up in onCreate, so the wheel fields stay null until the dialog is first created.
 */
package cn.valrara.tangbang.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.widget.wheel.NumericWheelAdapter;
import cn.valrara.tangbang.widget.wheel.WheelView;

import java.util.Calendar;

public class OnlyTimePickerDialog extends Dialog{
	private Context context;
	private WheelView Hour,Minute;
	private String date;
	
	public OnlyTimePickerDialog(Context context,String datetime){
		this(context, R.style.Theme_Dialog_From_Bottom,datetime);
	}
	
	public OnlyTimePickerDialog(Context context,int dialogTheme, String datetime) {
		super(context, dialogTheme);
		this.context = context;
		this.date = datetime;
		this.init();
	}

	private void init() {
		// The dialog can be dismissed by tapping outside it or pressing back, as well as by its
		// buttons.
		setCanceledOnTouchOutside(true);
		setCancelable(true); 
	}

	private void initValues() {
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		lp.width = screenWidth;
		lp.gravity = Gravity.BOTTOM;
		dialogWindow.setAttributes(lp);
	}

	private void initViews() {
		findViewById(R.id.btn_left).setOnClickListener(clickListener);
		findViewById(R.id.btn_right).setOnClickListener(clickListener);
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		String hour;
		String minute;
		if(TextUtils.isEmpty(date)){
			hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
			minute = String.valueOf(calendar.get(Calendar.MINUTE));		
		}else{
			// The text must hold the two-digit hour at 0-1 and the minute at 3-4, as in "09:30",
			// which gives 9 and 30. Text shorter than five characters throws.
			hour = date.substring(0, 2);
			minute = date.substring(3, 5);
		}
		
		
		Hour = (WheelView) findViewById(R.id.hour);
		Hour.setAdapter(new NumericWheelAdapter(0, 23));
		Hour.setCyclic(true);
		// The parsed hour serves directly as the item index, which lines up only because the
		// adapter starts at 0. The same holds for minutes below.
		Hour.setCurrentItem(Integer.parseInt(hour));

		Minute = (WheelView) findViewById(R.id.minute);
		Minute.setAdapter(new NumericWheelAdapter(0, 59));
		Minute.setCyclic(true);
		Minute.setCurrentItem(Integer.parseInt(minute));
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_user_onlydateminutepicker);
		initViews();
		// The window is sized after the content is set: it spans the screen width and sits at the
		// bottom.
		initValues();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_left:
				OnlyTimePickerDialog.this.dismiss();
				break;
			case R.id.btn_right:
				// Hour and minute are handed on as the adapters' item text at the current
				// positions, not as numbers.
				String hour = (String) Hour.getAdapter().getItem(Hour.getCurrentItem());
				String minute = (String) Minute.getAdapter().getItem(Minute.getCurrentItem());
				// The listener is optional; without one the button just closes the dialog.
				if (onOKClickListener != null)
					onOKClickListener.onOKClick(v, hour, minute);
				OnlyTimePickerDialog.this.dismiss();
				break;
			}
		}
	};

	private OnOKClickListener onOKClickListener;

	public void setOnOKClickListener(OnOKClickListener onOKClickListener) {

		this.onOKClickListener = onOKClickListener;
	}

	public interface OnOKClickListener {
		public void onOKClick(View v, String hour, String minute);
	}

}
