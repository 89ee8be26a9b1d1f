/*
 * The base class maps positions to FoodBeanTag groups and their getTwoList records; this subclass
 * inflates a new row on every call, leaving convertView unused, and fills it with the record's
 * time, meal name, food name and energy. Colour is chosen from the parsed energy, but the text
 * shown is the record's energy string as stored.
 */
package cn.valrara.tangbang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.model.FoodBean;
import cn.valrara.tangbang.model.FoodBeanTag;
import cn.valrara.tangbang.util.CommonUtils;

import java.util.List;

/**
 * Diet records grouped by day: a date header per group, and under it one row per record whose
 * energy is coloured against the inclusive range energyMin..energyMax.
 */
public class FoodRecordGroupAdapter extends DayGroupAdapter<FoodBeanTag, FoodBean> {

	/**
	 * Both bounds are inclusive: with 300..600, 300 and 600 are green, 299 is grey and 601 is red.
	 */
	private int energyMin, energyMax;

	public FoodRecordGroupAdapter(Context context, List<FoodBeanTag> groups, int energyMin, int energyMax) {
		super(context, groups);
		this.energyMin = energyMin;
		this.energyMax = energyMax;
	}

	@Override
	protected List<FoodBean> children(FoodBeanTag group) {
		return group.getTwoList();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.listview_item_time, parent, false);
		// The spacer above a date is hidden only for the first group, so the list starts without a
		// gap.
		view.findViewById(R.id.blackhole).setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);
		((TextView) view.findViewById(R.id.tv_day)).setText(getGroup(groupPosition).getDay());
		((TextView) view.findViewById(R.id.tv_month)).setText(getGroup(groupPosition).getMoonth());
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		FoodBean bean = getChild(groupPosition, childPosition);
		View view = LayoutInflater.from(context).inflate(R.layout.listview_item_food_record, parent, false);
		((TextView) view.findViewById(R.id.blood_food_listview_time)).setText(CommonUtils.getTimePart(bean.inspect_at));
		((TextView) view.findViewById(R.id.blood_food_listview_type)).setText(MealRecordAdapter.mealName(CommonUtils.parseIntOrDefault(bean.category, -1)));
		((TextView) view.findViewById(R.id.blood_food_listview_foodname)).setText(bean.food_name);
		ImageView iv = (ImageView) view.findViewById(R.id.blood_food_listview_tag);
		TextView energyView = (TextView) view.findViewById(R.id.blood_food_listview_glucose_value);
		// The integer from CommonUtils.toInt is used only for the comparison below; the displayed
		// text is set separately at the end.
		int energy = CommonUtils.toInt(bean.energy);
		if (energy >= energyMin && energy <= energyMax) {
			energyView.setTextColor(context.getResources().getColor(R.color.common_gray_green));
			iv.setImageResource(R.drawable.green_circle);
		} else {
			// Below the range is grey and above it red, but the tag image is red_circle in both
			// cases.
			energyView.setTextColor(context.getResources().getColor(energy < energyMin ? R.color.common_grey : R.color.common_red));
			iv.setImageResource(R.drawable.red_circle);
		}
		// The raw energy string is shown, not the parsed integer used for colouring.
		energyView.setText(bean.energy);
		return view;
	}
}
