/*
 * Shows a full-width dialog pinned to the bottom of the screen, with the given strings on a
 * WheelView that starts at index. On the right button it passes the stored position to the OK
 * listener. The wheel's selection callback keeps that position up to date, so the value sent is
 * whatever the callback last stored, or the constructor's index if the wheel never reported a
 * change.
 */
package cn.valrara.tangbang.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.widget.wheel.WheelView;

import java.util.List;

public class UserInfoSelectRoleDialog extends Dialog {
	
	/**
	 * Position handed to the OK listener; it starts as the constructor value.
	 */
	private int index = 0;
	
	private Context context;
	
	private OnOKClickListener onOKClickListener;
	
	private WheelView wheelView;
	
	private List<String> mList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_user_selection_role);
		initViews();
		initValues();
	}
	public UserInfoSelectRoleDialog(Context context, int theme,int index, List<String> list) {
		super(context, theme);
		
		this.context = context;
		this.index = index;
		this.mList = list;
		init();
	}
	
	public UserInfoSelectRoleDialog(Context context,int index, List<String> list) {
		this(context, R.style.Theme_Dialog_From_Bottom,index,list);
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
		
		wheelView = (WheelView) this.findViewById(R.id.wheelView);
		wheelView.setOffset(1);
		wheelView.setItems(mList);
		// The starting position is the constructor's index as given, without the adjustment
		// applied in the callback below.
		wheelView.setSeletion(index);
		wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			
			@Override
			public void onSelected(int index, String item) {
				// Stores one less than the index the wheel reports; for example, a report of 3
				// leaves index at 2, which is what the OK button sends. The field is written
				// through the outer class name because the parameter of the same name hides it.
				UserInfoSelectRoleDialog.this.index = index - 1 ;
			}
		});
		
	}
	
	View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_left:
				UserInfoSelectRoleDialog.this.dismiss();
				break;
			case R.id.btn_right:
				if(onOKClickListener != null){
					// Sends the stored index, not a value read from the wheel at click time.
					onOKClickListener.onOKClick(view,index);
				}
				UserInfoSelectRoleDialog.this.dismiss();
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
		public void onOKClick(View view,int index);
	}
	
}
