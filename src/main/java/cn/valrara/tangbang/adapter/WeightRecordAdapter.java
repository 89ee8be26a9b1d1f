/*
 * Lists weight readings grouped by day, in the same way as the blood sugar list. Each cursor row
 * shows the time part of inspect_at, the weight in kg and a status icon, chosen by comparing the
 * value with the range given to setThresholds. Each day's first row carries a date header, found
 * by moving the cursor to the previous row, comparing days and moving back. The view holder reuses
 * a shared list item layout, relabels its first title and hides the second value column and its
 * title.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.adapter.CursorRecyclerAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 体重列表适配器
 */
public class WeightRecordAdapter extends CursorRecyclerAdapter {
    private float minNormal;
    private float maxNormal;
    public Context context;
    private SimpleDateFormat dateFormat;

    public WeightRecordAdapter(Activity activity, Cursor cursor) {
        super(activity, cursor);
        context = activity;
        dateFormat = new SimpleDateFormat("yyyy-MM");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public WeightViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_item_new_press, parent, false);
        return new WeightViewHolder(view);
    }

    /**
     * Stores the inclusive normal range without rebinding rows. Until this is called both limits
     * are 0, so any positive weight gets the caveat icon.
     */
    public void setThresholds(float minNormal, float maxNormal) {
        this.minNormal = minNormal;
        this.maxNormal = maxNormal;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        bindItem((WeightViewHolder) viewHolder, cursor);
    }

    public void bindItem(WeightViewHolder holder, Cursor c) {

        if (null != c) {
            String inspectAt = c.getString(c.getColumnIndex("inspect_at"));
            holder.timeText.setText(CommonUtils.getTimePart(inspectAt));
            // A null or non-numeric value column makes Float.parseFloat throw, which stops the
            // bind.
            float weight = Float.parseFloat(c.getString(c.getColumnIndex("value")));
            // E.g. with a range of 50 to 70, 48 shows the low icon, 70 the normal icon and 72.5
            // the caveat icon.
            if (weight >= minNormal && weight <= maxNormal) {
                holder.statusIcon.setImageResource(R.drawable.icon_record_normal);
            } else if (weight < minNormal) {
                holder.statusIcon.setImageResource(R.drawable.icon_record_low);
            } else {
                holder.statusIcon.setImageResource(R.drawable.icon_record_caveat);
            }
            holder.weightText.setText(String.valueOf(weight));
            holder.unitText.setText(" kg");
            //日期判断
            int position = c.getPosition();
            boolean sameToP = false;
            if (position > 0) {
                // On the first row, or if the move fails, sameToP stays false and the header is
                // shown.
                sameToP = c.moveToPosition(position - 1);
            }
            if (sameToP && CommonUtils.isSameDay(inspectAt, c.getString(c.getColumnIndex("inspect_at")))) {
                holder.tagTime.setVisibility(View.INVISIBLE);
            } else {
                holder.dayText.setText(CommonUtils.getDay(inspectAt));
                holder.monthText.setText(CommonUtils.toInt(CommonUtils.getMonth(inspectAt)) + "月");
                holder.tagTime.setVisibility(View.VISIBLE);
                String today = dateFormat.format(new Date());
                // Compares the reading's year with the first four characters of the current
                // year-month, showing the year only for readings from other years.
                if (!TextUtils.equals(CommonUtils.getYear(inspectAt), today.substring(0, 4))) {
                    holder.yearText.setVisibility(View.VISIBLE);
                    holder.yearText.setText(CommonUtils.getYear(inspectAt));
                } else {
                    holder.yearText.setVisibility(View.GONE);
                }
            }
            // Moves back to the bound row so the cursor is not left one row earlier after binding.
            c.moveToPosition(position);
        }
    }

    public class WeightViewHolder extends RecyclerView.ViewHolder {
        TextView monthText, dayText, yearText, timeText;
        ImageView statusIcon;
        TextView weightText, secondaryText, titleText1, titleText2, unitText;
        LinearLayout tagTime;//日期容器

        public WeightViewHolder(View view) {
            super(view);

            tagTime = (LinearLayout) view.findViewById(R.id.tag_time);
            monthText = (TextView) view.findViewById(R.id.group_list_item_month);
            dayText = (TextView) view.findViewById(R.id.group_list_item_day);
            yearText = (TextView) view.findViewById(R.id.group_list_item_year);
            statusIcon = (ImageView) view.findViewById(R.id.group_list_item_iv);
            timeText = (TextView) view.findViewById(R.id.group_list_item_time);
            weightText = (TextView) view.findViewById(R.id.group_list_item_text1);
            secondaryText = (TextView) view.findViewById(R.id.group_list_item_text2);
            titleText1 = (TextView) view.findViewById(R.id.group_list_item_title1);
            titleText2 = (TextView) view.findViewById(R.id.group_list_item_title2);
            unitText = (TextView) view.findViewById(R.id.group_list_item_unit);
            titleText1.setText("体重(kg)");
            // Weight rows do not use the layout's second value column and title, so these are
            // hidden once when the holder is created rather than on each bind.
            secondaryText.setVisibility(View.GONE);
            titleText2.setVisibility(View.GONE);
            unitText.setVisibility(View.VISIBLE);
        }

    }

}
