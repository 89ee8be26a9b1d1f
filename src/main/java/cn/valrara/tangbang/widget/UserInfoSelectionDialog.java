/*
 * Shows a full-width dialog pinned to the bottom of the screen, with KeyValue items on a wheel
 * through an ArrayWheelAdapter, starting at index. On the right button it hands the KeyValue under
 * the wheel to the OK listener and then closes. The list passed in is both the adapter's source,
 * copied into an array, and the list looked up on confirm, so the two share one order.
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
import cn.valrara.tangbang.model.KeyValue;
import cn.valrara.tangbang.widget.wheel.ArrayWheelAdapter;

import java.util.ArrayList;

public class UserInfoSelectionDialog extends Dialog {
	
	/**
	 * Only places the wheel at the start; the confirmed item is read from the wheel itself.
	 */
	private int index = 0;
	
	private Context context;
	
	private OnOKClickListener onOKClickListener;
	
	private cn.valrara.tangbang.widget.wheel.WheelView wheelView;
	
	private ArrayList<KeyValue> items;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_user_selection);
		initViews();
		initValues();
	}
	public UserInfoSelectionDialog(Context context, int theme,int index, ArrayList<KeyValue> items) {
		super(context, theme);
		this.context = context;
		this.items = items;
		this.index = index;
		init();
	}
	
	public UserInfoSelectionDialog(Context context,int index, ArrayList<KeyValue> items) {
		this(context, R.style.Theme_Dialog_From_Bottom,index,items);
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
		// The adapter takes an array, so the list is copied in its current order; items added to
		// or removed from the list later do not reach the wheel.
		KeyValue[] array = items.toArray(new KeyValue[items.size()]);
		wheelView = (cn.valrara.tangbang.widget.wheel.WheelView) this.findViewById(R.id.wheelView);
		wheelView.setAdapter(new ArrayWheelAdapter<KeyValue>(array));
		// The starting item is index as given; for example, 2 shows the third entry.
		wheelView.setCurrentItem(index);
	}
	
	View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_left:
				UserInfoSelectionDialog.this.dismiss();
				break;
			case R.id.btn_right:
				if(onOKClickListener != null){
					// Reads the wheel's position at click time and looks it up in items; since
					// both follow the same order, the position maps straight to the KeyValue
					// shown.
					onOKClickListener.onOKClick(view,items.get(wheelView.getCurrentItem()));
				}
				UserInfoSelectionDialog.this.dismiss();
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
		public void onOKClick(View view,KeyValue keyValue);
	}
	
}
