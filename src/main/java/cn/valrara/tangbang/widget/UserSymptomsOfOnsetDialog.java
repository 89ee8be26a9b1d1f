/*
 * Shows a full-width, multi-choice list of symptoms pinned to the bottom of the screen. It reuses
 * the complication dialog's layouts and, on the right button, hands the checked items to the OK
 * listener. The constructor turns the comma-separated indexs into list positions and marks those
 * items. Each checkbox click then keeps the item's selected flag and mySymptoms_of_onsets in step,
 * and no row changes any other row.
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
import android.widget.CheckBox;
import android.widget.ListView;

import cn.valrara.tangbang.CommonListAdapter;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.ViewHolder;
import cn.valrara.tangbang.model.SymptomsOfOnset;
import cn.valrara.tangbang.util.CommonUtils;

import java.util.ArrayList;

//多选症状
public class UserSymptomsOfOnsetDialog extends Dialog {

	/**
	 * Comma-separated one-based positions. Null, empty or the literal text "null" means nothing is
	 * preselected.
	 */
	private String  indexs;
	
	private Context context;
	
	private OnOKClickListener onOKClickListener;
	
	private CommonListAdapter<SymptomsOfOnset> adapter;
	
	private ListView listView;
	
	private ArrayList<SymptomsOfOnset> symptoms_of_onsets;
	
	/**
	 * Checked items in the order they were checked, starting with those from indexs; the OK
	 * listener gets this same object.
	 */
	private ArrayList<SymptomsOfOnset> mySymptoms_of_onsets = new ArrayList<SymptomsOfOnset>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the complication dialog's layout, so this class depends on the same button and list
		// ids.
		this.setContentView(R.layout.dialog_user_complication);
		initViews();
		initValues();
	}
	public UserSymptomsOfOnsetDialog(Context context, int theme,String indexs,ArrayList<SymptomsOfOnset> symptoms_of_onsets) {
		super(context, theme);
		this.context = context;
		this.indexs = indexs;
		this.symptoms_of_onsets = symptoms_of_onsets;
		init();
	}
	
	public UserSymptomsOfOnsetDialog(Context context,String indexs,ArrayList<SymptomsOfOnset> symptoms_of_onsets) {
		this(context, R.style.Theme_Dialog_From_Bottom,indexs,symptoms_of_onsets);
	}
	
	private void init(){
		this.setCanceledOnTouchOutside(true);
		this.setCancelable(true);
		if(indexs == null || indexs.length() == 0 || "null".equals(indexs) )
			return;
		// 1,2,3
		String[] idArr = indexs.split(",");
		for(int i = 0 ; i < idArr.length ; i ++){
			// Each piece, converted by CommonUtils.toInt, minus one is used as a list position;
			// for example, "1,3" selects positions 0 and 2. Each number must lie between 1 and the
			// list size for get to succeed.
			int num = CommonUtils.toInt(idArr[i]) - 1;
			SymptomsOfOnset item = symptoms_of_onsets.get(num);
			// Items not named in indexs keep whatever flag they already had.
			item.setSelected(true);
			mySymptoms_of_onsets.add(item);
		}
	}
	
	
	private void initValues(){
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		DisplayMetrics d = context.getResources().getDisplayMetrics(); 
		lp.width = d.widthPixels;
		lp.gravity = Gravity.BOTTOM;
		dialogWindow.setAttributes(lp);
	}
	
	private void initViews(){
		this.findViewById(R.id.btn_left).setOnClickListener(clickListener);
		this.findViewById(R.id.btn_right).setOnClickListener(clickListener);
		listView = (ListView) this.findViewById(R.id.listView);
		this.notifyDataSetChanged();
	}
	
	/**
	 * The first call builds and attaches the adapter; later calls only refresh it, which runs
	 * setValues again.
	 */
	private void notifyDataSetChanged(){
		if(adapter == null){
			adapter = new CommonListAdapter<SymptomsOfOnset>(context,symptoms_of_onsets,R.layout.item_for_complication_dialog) {
				
				@Override
				public void setValues(ViewHolder holder, final SymptomsOfOnset item, int position) {
					holder.setText2(R.id.item_0, item.getName());
					final CheckBox checkBox = (CheckBox) holder.getView(R.id.item_1);
					// Each bind sets the box from the item's flag and attaches a new listener tied
					// to that item.
					checkBox.setChecked(item.isSelected());
					checkBox.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							boolean b = ((CheckBox)v).isChecked();
							// The flag and the list follow the box's new state: checking adds the
							// item, unchecking removes it.
							item.setSelected(b);
							if(b){
								mySymptoms_of_onsets.add(item);
							}else{
								mySymptoms_of_onsets.remove(item);
							}
						}
					});
				}
			};
			listView.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}
	
	
	View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_left:
				UserSymptomsOfOnsetDialog.this.dismiss();
				break;
			case R.id.btn_right:
				if(onOKClickListener != null){
					// Passes the dialog's own list object, then closes whether or not a listener
					// is set.
					onOKClickListener.onOKClick(view,mySymptoms_of_onsets);
				}
				UserSymptomsOfOnsetDialog.this.dismiss();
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
		public void onOKClick(View view,ArrayList<SymptomsOfOnset> complications);
	}
	
}
