/*
 * The base class maps positions to PressureBeanTag groups and their getTwoList records; this
 * subclass inflates a new row per call from the sport record layouts and reuses their view ids for
 * pressure fields. getChildView turns each reading into a whole number, lets show set its text and
 * colour, and tints the row's tag green only when both readings are in range.
 */
package cn.valrara.tangbang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.model.PressureBean;
import cn.valrara.tangbang.model.PressureBeanTag;
import cn.valrara.tangbang.util.CommonUtils;

import java.util.List;

/**
 * Blood pressure records grouped by day: a group row shows the day and month, a child row the time
 * and both readings, coloured against the reference ranges (blue low, green normal, red high).
 */
public class PressureGroupAdapter extends DayGroupAdapter<PressureBeanTag, PressureBean> {

    /**
     * Bounds are inclusive, the same way for both readings.
     */
    private int systolicMin, systolicMax, diastolicMin, diastolicMax;

    public PressureGroupAdapter(Context context, List<PressureBeanTag> groups, int systolicMin, int systolicMax,
                                int diastolicMin, int diastolicMax) {
        super(context, groups);
        this.systolicMin = systolicMin;
        this.systolicMax = systolicMax;
        this.diastolicMin = diastolicMin;
        this.diastolicMax = diastolicMax;
    }

    @Override
    protected List<PressureBean> children(PressureBeanTag group) {
        return group.getTwoList();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.sportsrecordtitle, parent, false);
        PressureBeanTag tag = getGroup(groupPosition);
        ((TextView) view.findViewById(R.id.tv_month)).setText(tag.getDay());
        ((TextView) view.findViewById(R.id.tv_total_bu)).setText(tag.getMoonth());
        // No else branch is needed because every group view is freshly inflated with the spacer
        // visible.
        if (groupPosition == 0) {
            view.findViewById(R.id.view).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.sportsrecorditem, parent, false);
        PressureBean bean = getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.sportDate)).setText(CommonUtils.getTimePart(bean.inspect_at));
        // Readings are compared and shown as whole numbers after the decimal part is stripped.
        int systolic = CommonUtils.toInt(CommonUtils.stripDecimal(bean.systolic));
        int diastolic = CommonUtils.toInt(CommonUtils.stripDecimal(bean.diastolic));
        // The non-short-circuit & makes show run for the diastolic view as well; with &&, a
        // systolic of 150 against a maximum of 139 would leave the diastolic field empty.
        boolean normal = show((TextView) view.findViewById(R.id.sportName), systolic, systolicMin, systolicMax)
                & show((TextView) view.findViewById(R.id.tv_total_bu), diastolic, diastolicMin, diastolicMax);
        ((ImageView) view.findViewById(R.id.iv_tag)).setImageResource(normal ? R.drawable.green_circle : R.drawable.red_circle);
        return view;
    }

    /** Shows value in its colour; true when it lies in [min, max]. */
    private boolean show(TextView tv, int value, int min, int max) {
        tv.setText(String.valueOf(value));
        // With min 90 and max 139: 89 is blue, 140 is the high colour, and 90 and 139 are green.
        int color = value < min ? R.color.text_log_blue : value > max ? R.color.text_log_high_waring : R.color.text_log_green;
        tv.setTextColor(context.getResources().getColor(color));
        // The in-range result is derived from the chosen colour, so the range rule lives only in
        // the line above.
        return color == R.color.text_log_green;
    }
}
