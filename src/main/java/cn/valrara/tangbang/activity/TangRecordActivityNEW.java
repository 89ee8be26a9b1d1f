/*
 * Shows one of five health-statistics fragments (blood sugar, blood pressure, weight, diet, sport)
 * in the fl_content container and lets the user switch between them from a drop-down list under
 * the title bar. setupView fills the category names, builds the adapter and shows category 0. A
 * tap on title_rl builds a fresh PopupWindow around a ListView backed by that adapter. Picking a
 * row updates the title text, calls ChangeUI with the row position, stores that position in
 * posindex so the next popup highlights it, and dismisses the popup. The order of the names list
 * must stay in step with the case numbers in ChangeUI.
 */
package cn.valrara.tangbang.activity;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.StatisticalBloodPressureFragment;
import cn.valrara.tangbang.fragment.StatisticalBloodSugarFragment;
import cn.valrara.tangbang.fragment.StatisticalFoodFragment;
import cn.valrara.tangbang.fragment.StatisticalSportFragment;
import cn.valrara.tangbang.fragment.StatisticalWeightFragment;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class TangRecordActivityNEW extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
	
	
	private MyAdapter adapter;
	/**
	 * Positions here are the indexes ChangeUI switches on: 0 blood sugar, 1 blood pressure, 2
	 * weight, 3 diet, 4 sport; reordering the adds without changing ChangeUI would show the wrong
	 * fragment for a chosen title.
	 */
	private List<String> names=new ArrayList<String>();
	
	/**
	 * Position of the category now on screen; MyAdapter.getView compares each row's position to it
	 * to decide which row is drawn highlighted.
	 */
	private int posindex;

	/**
	 * Replaced by a new popup on every title tap; onItemClick dismisses whichever one was opened
	 * last.
	 */
	private PopupWindow pw;

	private TextView text_category;

	private RelativeLayout title_rl;
	
	private StatisticalSportFragment SportFragment; // 运动统计
	private StatisticalBloodSugarFragment BloodSugarFragment; // 血糖统计
	private StatisticalBloodPressureFragment BloodPressureFragment; // 血压统计
	private StatisticalFoodFragment FoodFragment; // 饮食统计
	private StatisticalWeightFragment WeightFragment; // 体重统计
	public TangRecordActivityNEW fragment = this;

	private String friend_id;

	@Override
	public int getLayoutResource() {
		return R.layout.viewpager_fourth_new;
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	@Override
	protected void setupView() {

		if (mToolbar != null) {
			mToolbar.setTitle("");
		}
		names.add("血糖统计");
		names.add("血压统计");
		names.add("体重统计");
		names.add("饮食统计");
		names.add("运动统计");
		// The adapter keeps a reference to this same list, so entries added to names before the
		// popup opens show up as rows.
		adapter = new MyAdapter(names);
		posindex=0;
		 text_category=(TextView) this.findViewById(R.id.text_category);
		 title_rl=(RelativeLayout) this.findViewById(R.id.title_rl);
		 title_rl.setOnClickListener(this);
		 // Category 0 is shown first, which agrees with posindex being 0 so the first popup
		 // highlights the blood sugar row.
		 this.ChangeUI(0);
		 posindex=0;
		 friend_id = getIntent().getStringExtra("friend_id");
		 this.initViews();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 标题
		case R.id.title_rl:
			ListView list = new ListView(this);
            list.setCacheColorHint(Color.WHITE);
            list.setVerticalScrollBarEnabled(false);
            list.setFadingEdgeLength(0);
            list.setAdapter(adapter);  
            list.setOnItemClickListener(this); 
            // The popup is as wide as the title bar and 200 dp tall, converted to pixels for the
            // current screen density, and it drops down 15 pixels below the bar.
            pw = new PopupWindow(list, title_rl.getWidth(),CommonUtils.dpToPx(this, 200.0F));  
            // A background drawable together with focusable lets a tap outside the popup or the
            // back key close it without a selection.
            pw.setBackgroundDrawable(new BitmapDrawable()); 
            pw.setFocusable(true);
            pw.showAsDropDown(title_rl, 0, 15);
			break;
	
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row text doubles as the new title, so the title always matches one of the names
		// entries.
		String value=(String) adapter.getItem(position);
		text_category.setText(value);
		// The fragment switch uses the raw position, so row order and ChangeUI cases must agree;
		// posindex only affects colours when the next popup builds a new ListView.
		this.ChangeUI(position);
		posindex=position;
		posindex=position;
		pw.dismiss();
	}
	static class ViewHolder {
		TextView name;

	}

	/**
	 * Adapter over the category names; getItemId returns 0 for every row, so selection handling
	 * relies on position, not id.
	 */
	private class MyAdapter extends BaseAdapter {

		private List<String> names;

		public MyAdapter(List<String> names) {
			this.names = names;

		}

		@Override
		public int getCount() {
			return names.size();
		}

		@Override
		public Object getItem(int index) {
			return names.get(index);
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		/**
		 * Rows are recycled through the ViewHolder stored in the view tag; both colour branches
		 * set background and text colour because a reused view may still carry the highlight from
		 * a different position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = View.inflate(getApplicationContext(), R.layout.recordslist_item, null);
				holder = new ViewHolder();
				holder.name= (TextView)  convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			}
			if (posindex == position){
				convertView.setBackgroundColor(getResources().getColor(R.color.popupwindow));
				holder.name.setTextColor(getResources().getColor(R.color.white));
			}else {
				convertView.setBackgroundColor(getResources().getColor(R.color.white));
				holder.name.setTextColor(getResources().getColor(R.color.text_color_c3));
			}
			String entity=names.get(position);
			holder.name.setText(entity);
			return convertView;
		}
	}
	/**
	 * Builds one transaction that first hides every fragment created so far, then brings in the
	 * one for index. The first time a category is picked its fragment is added with a tag; later
	 * picks create a new instance and call replace, which removes every fragment currently added
	 * to fl_content, so the chosen category starts over. Example: picking 0, then 2, then 0 adds
	 * blood sugar, then adds weight with blood sugar hidden, then replaces both with a new blood
	 * sugar fragment. An index outside 0 to 4 only hides.
	 */
	protected void ChangeUI(int index) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// 想要显示一个fragment,先隐藏所有fragment,防止重叠
		hideAllFragment(transaction);

		switch (index) {
		case 0: //血糖统计

			if (BloodSugarFragment == null) {
				BloodSugarFragment = StatisticalBloodSugarFragment.newInstance(this, R.layout.activity_statisical_blood_sugar);
				transaction.add(R.id.fl_content, BloodSugarFragment, "sportsRecord");
			} else {
				BloodSugarFragment = StatisticalBloodSugarFragment.newInstance(this, R.layout.activity_statisical_blood_sugar);
				transaction.replace(R.id.fl_content, BloodSugarFragment);
			}
			transaction.show(BloodSugarFragment);
			break;
		case 1: //血压

			if (BloodPressureFragment == null) {
				BloodPressureFragment = StatisticalBloodPressureFragment.newInstance(this, R.layout.activity_statisical_blood_pressure);
				transaction.add(R.id.fl_content, BloodPressureFragment, "bloodPressure");
			} else {
				BloodPressureFragment = StatisticalBloodPressureFragment.newInstance(this, R.layout.activity_statisical_blood_pressure);
				transaction.replace(R.id.fl_content, BloodPressureFragment);
			}
			transaction.show(BloodPressureFragment);
			break;
		case 2: //体重统计

			if (WeightFragment == null) {
				WeightFragment = StatisticalWeightFragment.newInstance(this, R.layout.activity_statisical_weight);
				transaction.add(R.id.fl_content, WeightFragment, "weightRecord");
			} else {
				WeightFragment = StatisticalWeightFragment.newInstance(this, R.layout.activity_statisical_weight);
				transaction.replace(R.id.fl_content, WeightFragment);
			}
			transaction.show(WeightFragment);
			break;
		case 3: //饮食

			if (FoodFragment == null) {
				FoodFragment = StatisticalFoodFragment.newInstance(this, R.layout.activity_statisical_diet);
				transaction.add(R.id.fl_content, FoodFragment, "foodRecord");
			} else {
				FoodFragment = StatisticalFoodFragment.newInstance(this, R.layout.activity_statisical_diet);
				transaction.replace(R.id.fl_content, FoodFragment);
			}
			transaction.show(FoodFragment);
			break;
		case 4: //运动统计

			if (SportFragment == null) {
				SportFragment = StatisticalSportFragment.newInstance(this, R.layout.activity_statisical_sport);
				transaction.add(R.id.fl_content, SportFragment, "bloodSugar");
			} else {
				SportFragment = StatisticalSportFragment.newInstance(this, R.layout.activity_statisical_sport);
				transaction.replace(R.id.fl_content, SportFragment);
			}
			transaction.show(SportFragment);
			break;
		}

		// commit schedules the hide, add or replace and show steps to run together on the main
		// thread rather than immediately.
		transaction.commit();
	}


	private void initViews() {
	
	}
	/**
	 * Only fragments that have been created are hidden; a null field means that category was never
	 * added, so there is nothing to hide.
	 */
	private void hideAllFragment(FragmentTransaction transaction) {
		if (BloodSugarFragment != null) {
			transaction.hide(BloodSugarFragment);
		}
		if (FoodFragment != null) {
			transaction.hide(FoodFragment);
		}
		if (WeightFragment != null) {
			transaction.hide(WeightFragment);
		}
		if (BloodPressureFragment != null) {
			transaction.hide(BloodPressureFragment);
		}
		if (SportFragment != null) {
			transaction.hide(SportFragment);
		}
	}
}
