/*
 * The base class maps positions to WeightBeanTag groups and their getTwoList records; unlike the
 * other day-group adapters, this one reuses convertView, so every bind sets each changing property
 * in both branches. A child row shows the time and the weight, parsed as a number and coloured
 * against the inclusive range min..max.
 */
package cn.valrara.tangbang.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.model.WeightBean;
import cn.valrara.tangbang.model.WeightBeanTag;
import cn.valrara.tangbang.util.CommonUtils;

import java.util.List;

/**
 * 体重记录按天分组：组是 WeightBeanTag(日、月)，子项是当天的 WeightBean。
 * 范围内(含边界)绿色，低于范围蓝色，高于范围橙色。行来自分组列表，游标是同一份记录在数据库里的副本。
 */
public class WeightRecordExpandableAdapter extends DayGroupAdapter<WeightBeanTag, WeightBean> {
    /**
     * Inclusive float bounds: with 50..70, 50.0 and 70.0 are green, 49.9 is blue and 70.1 is
     * orange.
     */
    private float min, max;

    public WeightRecordExpandableAdapter(Context context, List<WeightBeanTag> groups, float min, float max, Cursor cursor) {
        super(context, groups);
        this.min = min;
        this.max = max;
    }

    @Override
    protected List<WeightBean> children(WeightBeanTag group) {
        return group.getTwoList();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.weight_time_gorup_item, parent, false);
        WeightBeanTag tag = getGroup(groupPosition);
        // Both visibilities are set because a recycled first-group view would otherwise keep its
        // spacer hidden in later groups.
        view.findViewById(R.id.rl_bottom).setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.tv_time)).setText(tag.getDay());
        ((TextView) view.findViewById(R.id.tv_week)).setText(CommonUtils.formatMonth(tag.getMoonth()) + "月");
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.weight_list_item, parent, false);
        WeightBean bean = getChild(groupPosition, childPosition);
        ImageView iv = (ImageView) view.findViewById(R.id.iv_normal);
        TextView value = (TextView) view.findViewById(R.id.tv_value);
        ((TextView) view.findViewById(R.id.tv_normal_desp)).setText(CommonUtils.getTimePart(bean.inspect_at));
        // A value that cannot be parsed becomes 0, which lies below any positive min and so shows
        // as blue with the attention icon.
        float weight = (float) CommonUtils.parseDoubleOrDefault(bean.value, 0);
        if (weight >= min && weight <= max) {
            value.setTextColor(context.getResources().getColor(R.color.green));
            iv.setImageResource(R.drawable.icon_good);
        } else {
            // The colour and icon are set on both paths, so a recycled row never keeps its
            // previous state.
            value.setTextColor(context.getResources().getColor(weight < min ? R.color.blue : R.color.orange));
            iv.setImageResource(R.drawable.icon_attention);
        }
        // String.valueOf(float) always shows a decimal part: a stored "65" is shown as "65.0".
        value.setText(String.valueOf(weight));
        return view;
    }
}
