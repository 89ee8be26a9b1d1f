/*
 * Shows a full-width dialog pinned to the bottom of the screen, with a picture button, a camera
 * button and a left button that closes it. Each of the two source buttons calls the OK listener
 * with a fixed code string and then closes the dialog; the left button closes without calling it.
 */
package cn.valrara.tangbang.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import cn.valrara.tangbang.R;

public class UserInfoHeadDialog extends Dialog {
	
	private Context context;
	
	private OnOKClickListener onOKClickListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that initViews can find the buttons.
		this.setContentView(R.layout.dialog_user_info_head);
		initViews();
		initValues();
	}
	public UserInfoHeadDialog(Context context) {
		this(context,R.style.Theme_Dialog_From_Bottom);
	}
	
	public UserInfoHeadDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		init();
	}
	
	
	private void init(){
		this.setCanceledOnTouchOutside(true);
		this.setCancelable(true);
	}
	
	
	private void initValues(){
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		DisplayMetrics d = context.getResources().getDisplayMetrics();
		lp.width = d.widthPixels; // 宽度
		lp.gravity = Gravity.BOTTOM;
		dialogWindow.setAttributes(lp);
	}
	
	private void initViews(){
		this.findViewById(R.id.btn_left).setOnClickListener(clickListener);
		this.findViewById(R.id.picture_btn).setOnClickListener(clickListener);
		Button camera_btn = (Button) this.findViewById(R.id.camera_btn);
		camera_btn.setOnClickListener(clickListener);
		
		// SM-N9008 机型上隐藏拍照按钮
		String phoneModel = Build.MODEL;
		// The model check is an exact, case-sensitive match. Any other model, or an empty model
		// string, leaves the button visible.
		if (!TextUtils.isEmpty(phoneModel)
				&& TextUtils.equals("SM-N9008", phoneModel)) {
			camera_btn.setVisibility(View.GONE);
		} else {
			camera_btn.setVisibility(View.VISIBLE);
		}
		
	}
	
	
	View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_left:
				UserInfoHeadDialog.this.dismiss();
				break;
			case R.id.picture_btn:
				if(onOKClickListener != null){
					// "1" tells the listener that the picture button was tapped.
					onOKClickListener.onOKClick(view,"1");
				}
				UserInfoHeadDialog.this.dismiss();
				break;
			case R.id.camera_btn:
				if(onOKClickListener != null){
					// "0" tells the listener that the camera button was tapped; callers tell the
					// two buttons apart only by this string.
					onOKClickListener.onOKClick(view,"0");
				}
				UserInfoHeadDialog.this.dismiss();
				break;
			default:
				break;
			}
		}
		
	};
	
	public void setOnOKClickListener(OnOKClickListener onOKClickListener){
		this.onOKClickListener = onOKClickListener;
	}
	
	/**
	 * Receives the tapped view and its code string.
	 */
	public interface OnOKClickListener{
		public void onOKClick(View view,String value);
	}
	
}
