/*
 * The base class maps positions to SportBeanTag groups and their getTwoList records; this subclass
 * inflates new views on every call and fills a child row with the time, sport name and energy.
 * Energy is parsed to an integer once, and that integer is used both for the colour and for the
 * text shown.
 */
package cn.valrara.tangbang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.model.SportBean;
import cn.valrara.tangbang.model.SportBeanTag;
import cn.valrara.tangbang.util.CommonUtils;

import java.util.List;

/**
 * Sport records grouped by day: a date header per group, and under it one row per record whose
 * energy is coloured against the inclusive range sportMin..sportMax.
 */
public class SportRecordGroupAdapter extends DayGroupAdapter<SportBeanTag, SportBean> {

	/**
	 * Both bounds are inclusive: with 100..300, 100 and 300 are normal, 99 is blue and 301 is the
	 * high colour.
	 */
	private int sportMin, sportMax;

	public SportRecordGroupAdapter(Context context, List<SportBeanTag> groups, int sportMin, int sportMax) {
		super(context, groups);
		this.sportMin = sportMin;
		this.sportMax = sportMax;
	}

	@Override
	protected List<SportBean> children(SportBeanTag group) {
		return group.getTwoList();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.sportsrecordtitle, parent, false);
		// The spacer is hidden only above the first date.
		view.findViewById(R.id.view).setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);
		((TextView) view.findViewById(R.id.tv_month)).setText(getGroup(groupPosition).getDay());
		((TextView) view.findViewById(R.id.tv_total_bu)).setText(getGroup(groupPosition).getMoonth());
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		SportBean bean = getChild(groupPosition, childPosition);
		View view = LayoutInflater.from(context).inflate(R.layout.sportsrecorditem, parent, false);
		((TextView) view.findViewById(R.id.sportDate)).setText(CommonUtils.getTimePart(bean.inspect_at));
		((TextView) view.findViewById(R.id.sportName)).setText(bean.name);
		ImageView iv = (ImageView) view.findViewById(R.id.iv_tag);
		TextView energyView = (TextView) view.findViewById(R.id.tv_total_bu);
		int energy = CommonUtils.toInt(bean.energy);
		if (energy >= sportMin && energy <= sportMax) {
			energyView.setTextColor(context.getResources().getColor(R.color.text_log_green));
			iv.setImageResource(R.drawable.ic_measure_normal);
		} else {
			// Blue below the range and the high colour above it; both cases use the same exception
			// icon.
			energyView.setTextColor(context.getResources().getColor(energy < sportMin ? R.color.text_log_blue : R.color.text_log_high_waring));
			iv.setImageResource(R.drawable.ic_measure_exception);
		}
		// The parsed integer is shown rather than the stored string, so displayed text and colour
		// always agree.
		energyView.setText(String.valueOf(energy));
		return view;
	}
}
