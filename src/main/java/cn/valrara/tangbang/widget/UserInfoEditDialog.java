/*
 * Shows a full-width dialog pinned to the bottom of the screen, with one text field that opens
 * holding defaultValue. On the right button it passes the field's text to the OK listener and then
 * closes; the left button just closes. The inputType given to the constructor decides how the
 * field is limited when onCreate builds the views.
 */
package cn.valrara.tangbang.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import cn.valrara.tangbang.R;

public class UserInfoEditDialog extends Dialog {
	
	/**
	 * Values for inputType. Any other value acts like ALL and leaves the field as the layout
	 * defines it.
	 */
	public static final int ALL    = 0;
	public static final int PHONE  = 1;
	public static final int NAME   = 2;
	
	// 0:所有 1:电话号码  2:姓名
	private int inputType = 0;
	
	private String defaultValue = "";
	
	private EditText et_content;
	
	private Context context;
	
	private OnOKClickListener onOKClickListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_user_info_edit);
		initViews();
		initValues();
	}
	public UserInfoEditDialog(Context context, int theme,int inputType,String defaultValue) {
		super(context, theme);
		this.context = context;
		this.inputType = inputType;
		this.defaultValue = defaultValue;
		init();
	}
	
	public UserInfoEditDialog(Context context,int inputType,String defaultValue) {
		this(context, R.style.Theme_Dialog_From_Bottom,inputType,defaultValue);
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
		this.findViewById(R.id.btn_right).setOnClickListener(clickListener);
		
		et_content = (EditText) this.findViewById(R.id.et_content);
		
		// PHONE gives a single line with a phone keypad and at most 11 characters; NAME gives a
		// single line of at most 20 characters.
		if(inputType == PHONE){
			et_content.setSingleLine();
			et_content.setInputType(InputType.TYPE_CLASS_PHONE);
			InputFilter[] filters = { new InputFilter.LengthFilter(11) };
		    et_content.setFilters(filters);
		}else if(inputType ==NAME){
			et_content.setSingleLine();
			InputFilter[] filters2 ={ new InputFilter.LengthFilter(20) };
		    et_content.setFilters(filters2);
		}
		// The text is set after the filters, so the length filter cuts a longer default; for
		// example, a 12-character default in PHONE mode shows only 11 characters.
		et_content.setText(defaultValue);
		// Puts the cursor at the end of the text. The catch covers a null defaultValue, where
		// length() throws, and a default cut by the filter, where the position passes the end (12
		// against 11 characters).
		try {
			et_content.setSelection(defaultValue.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_left:
				UserInfoEditDialog.this.dismiss();
				break;
			case R.id.btn_right:
				if(onOKClickListener != null){
					// The text is read when the button is clicked, and the dialog closes with or
					// without a listener.
					onOKClickListener.onOKClick(view,et_content.getText().toString());
				}
				UserInfoEditDialog.this.dismiss();
				break;
			default:
				break;
			}
		}
		
	};
	
	public void setOnOKClickListener(OnOKClickListener onOKClickListener){
		this.onOKClickListener = onOKClickListener;
	}
	
	public interface OnOKClickListener{
		public void onOKClick(View view,String value);
	}
	
}
