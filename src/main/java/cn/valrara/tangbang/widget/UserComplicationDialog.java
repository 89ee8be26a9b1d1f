/*
 * Shows a full-width dialog pinned to the bottom of the screen, with a list of complications that
 * each have a checkbox, and reports the checked ones when the right button is pressed. The
 * constructor marks the items already chosen in indexs, and onCreate then builds the list. Each
 * checkbox click updates two things: the item's selected flag, which decides how the row is
 * redrawn, and myComplications, the list handed to the OK listener. The row at position 0 is an
 * exclusive choice: checking it clears every other row.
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
import cn.valrara.tangbang.model.Complication;

import java.util.ArrayList;

//多选并发症
public class UserComplicationDialog extends Dialog {

	/**
	 * Text searched with indexOf for each complication's id to set the starting selection; null or
	 * empty means nothing is preselected and no flags are touched.
	 */
	private String  indexs;
	
	private Context context;
	
	private OnOKClickListener onOKClickListener;
	
	private CommonListAdapter<Complication> adapter;
	
	private ListView listView;
	
	private ArrayList<Complication> complications;
	
	/**
	 * Checked items in the order they were checked; filled by init and by the checkbox listeners,
	 * and given as-is to the OK listener.
	 */
	private ArrayList<Complication> myComplications = new ArrayList<Complication>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before initViews, because initViews looks up its views in this layout.
		this.setContentView(R.layout.dialog_user_complication);
		initViews();
		initValues();
	}
	public UserComplicationDialog(Context context, int theme,String indexs,ArrayList<Complication> complications) {
		super(context, theme);
		this.context = context;
		this.indexs = indexs;
		this.complications = complications;
		init();
	}
	
	public UserComplicationDialog(Context context,String indexs,ArrayList<Complication> complications) {
		this(context, R.style.Theme_Dialog_From_Bottom,indexs,complications);
	}
	
	private void init(){
		this.setCanceledOnTouchOutside(true);
		this.setCancelable(true);
		if(indexs == null || indexs.length() == 0)
			return;
		// Every item's flag is set one way or the other, so flags left over on these same objects
		// from an earlier use are overwritten.
		for(Complication complication : complications){
			if(indexs.indexOf(complication.getId()) != -1){
				complication.setSelected(true);
				myComplications.add(complication);
			}else{
				complication.setSelected(false);
			}
		}
	}
	
	
	private void initValues(){
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		DisplayMetrics d = context.getResources().getDisplayMetrics(); 
		// Stretches the window to the screen's pixel width and pins it to the bottom edge.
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
	 * The first call builds the adapter over complications and attaches it. Later calls only
	 * refresh it, which runs setValues again, so each checkbox takes its state from the item's
	 * selected flag.
	 */
	private void notifyDataSetChanged(){
		if(adapter == null){
			adapter = new CommonListAdapter<Complication>(context,complications,R.layout.item_for_complication_dialog) {
				
				@Override
				public void setValues(ViewHolder holder, final Complication item, int position) {
					holder.setText2(R.id.item_0, item.getName());
					final CheckBox checkBox = (CheckBox) holder.getView(R.id.item_1);
					// The box state and its listener are set again each time a row is bound, so
					// the item's flag, not the box, is the lasting record.
					checkBox.setChecked(item.isSelected());
					if(position == 0){
						checkBox.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								boolean b = ((CheckBox)v).isChecked();
								if(b){
									//选中无
									myComplications.clear();
									// Checking row 0 leaves it as the only selection. For example,
									// with rows 2 and 3 checked, the list becomes just row 0 and
									// rows 2 and 3 lose their flags.
									myComplications.add(item);
									complications.get(0).setSelected(true);
									for(int i = 1 ; i < complications.size() ; i ++){
										Complication complication = complications.get(i);
										complication.setSelected(false);
									}
									// Needed because only the other rows' flags were cleared;
									// without a redraw their boxes would still look checked.
									notifyDataSetChanged();
								}else{
									// Unchecking row 0 touches no other row, so the selection can
									// end up empty.
									myComplications.remove(item);
									item.setSelected(false);
								}
							}
						});
					}else{
						checkBox.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								boolean b = ((CheckBox)v).isChecked();
								if(b){
									// 选中的并发症，在 无 选中的情况下，，删除无
									myComplications.add(item);
									item.setSelected(true);
									// Picking a real complication while "none" is chosen drops
									// "none" from the list. It also clears its flag and redraws
									// the rows.
									if(complications.get(0).isSelected()){
										myComplications.remove(complications.get(0));
										complications.get(0).setSelected(false);
										notifyDataSetChanged();
									}
								}else{
									// No redraw is needed here, since only this row changed and
									// its box already shows that.
									myComplications.remove(item);
									item.setSelected(false);
								}
							}
						});
					}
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
				UserComplicationDialog.this.dismiss();
				break;
			case R.id.btn_right:
				if(onOKClickListener != null){
					// The listener gets the dialog's own myComplications object, not a copy, and
					// the dialog closes whether or not a listener is set.
					onOKClickListener.onOKClick(view,myComplications);
				}
				UserComplicationDialog.this.dismiss();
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
		public void onOKClick(View view,ArrayList<Complication> complications);
	}
	
}
