/*
 * Lists blood sugar readings grouped by day. Each row shows its meal category label, the value in
 * mmol/L and the time part of inspect_at. It also shows a status icon chosen by comparing the
 * value with the limits from setThresholds, which are 0 until that call. A date header shows only
 * on each day's first row, found by moving the cursor to the previous row and back. Rows are
 * created and bound through the CursorRecyclerAdapter hooks.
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
 * 血糖列表适配器
 */
public class SugarRecordAdapter extends CursorRecyclerAdapter {

    private float minNormal;
    private float maxNormal;
    private float minAlert;
    private float maxAlert;
    private float minCritical;
    private float maxCritical;
    private int normalColor;
    /**
     * Formats the current date as year-month; only its first four characters, the year, decide
     * whether a header shows the year.
     */
    private SimpleDateFormat dateFormat;
    public Context context;

    public SugarRecordAdapter(Activity activity, Cursor cursor) {
        super(activity, cursor);
        context = activity;
        normalColor = context.getResources().getColor(R.color.record_normal);
        dateFormat = new SimpleDateFormat("yyyy-MM");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        return inflateViewHolder(parent,viewType);
    }

    /**
     * Maps stored category codes 0 to 9 to meal-time labels; any other code returns an empty
     * string, which leaves the meal text blank.
     */
    public static String getMealLabel(int category) {
        String label = "";
        switch (category) {
            case 0:
                label = "空腹";
                break;
            case 1:
                label = "早餐后1小时";
                break;
            case 2:
                label = "早餐后2小时";
                break;
            case 3:
                label = "早餐后3小时";
                break;
            case 4:
                label = "午餐前";
                break;
            case 5:
                label = "午餐后";
                break;
            case 6:
                label = "晚餐前";
                break;
            case 7:
                label = "晚餐后";
                break;
            case 8:
                label = "睡前";
                break;
            case 9:
                label = "随机";
                break;
            default:
                break;
        }
        return label;
    }

    public SugarViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_item_new_suger, parent, false);
        return new SugarViewHolder(view);
    }

    /**
     * Only stores the limits; rows already bound keep their icons until they are bound again.
     */
    public void setThresholds(float minNormal, float maxNormal, float minAlert, float maxAlert, float minCritical, float maxCritical) {
        this.minNormal = minNormal;
        this.maxNormal = maxNormal;
        this.minAlert = minAlert;
        this.maxAlert = maxAlert;
        this.minCritical = minCritical;
        this.maxCritical = maxCritical;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        bindItem((SugarViewHolder)viewHolder,cursor);
    }
    public void bindItem(SugarViewHolder holder,Cursor c) {

        if(null != c){
            String inspectAt = c.getString(c.getColumnIndex("inspect_at"));
            // The category text passes through CommonUtils.stripDecimal before Integer.parseInt,
            // so it must reduce to an integer string or parseInt throws NumberFormatException.
            String mealType = getMealLabel(Integer.parseInt(CommonUtils.stripDecimal(c.getString(c.getColumnIndex("category")))));
            holder.mealText.setText(mealType);
            float sugarValue = Float.parseFloat(c.getString(c.getColumnIndex("value")));
            // Values from minNormal to maxNormal inclusive are normal, values below are low and
            // values above get the caveat icon; e.g. with limits 4 and 7, 3.5 is low, 7 is normal
            // and 8.2 is caveat.
            if (sugarValue >= minNormal && sugarValue <= maxNormal) {
                holder.statusIcon.setImageResource(R.drawable.icon_record_normal);
            } else if (sugarValue < minNormal) {
                holder.statusIcon.setImageResource(R.drawable.icon_record_low);
            } else {
                holder.statusIcon.setImageResource(R.drawable.icon_record_caveat);
            }
            holder.valueText.setText(String.valueOf(sugarValue));
            holder.unitText.setText("mmol/L");
            holder.timeText.setText(CommonUtils.getTimePart(inspectAt));
            //日期判断
            int position = c.getPosition();
            // On the first row, or if the move fails, sameToP stays false and the date header is
            // shown.
            boolean sameToP = false;
            if (position > 0) {
                sameToP = c.moveToPosition(position - 1);
            }
            if (sameToP && CommonUtils.isSameDay(inspectAt, c.getString(c.getColumnIndex("inspect_at")))) {
                // INVISIBLE keeps the header's space, so later readings of a day stay aligned with
                // the one that shows the date.
                holder.tagTime.setVisibility(View.INVISIBLE);
            } else {
                holder.dayText.setText(CommonUtils.getDay(inspectAt));
                holder.monthText.setText(CommonUtils.toInt(CommonUtils.getMonth(inspectAt)) + "月");
                holder.tagTime.setVisibility(View.VISIBLE);
                String today = dateFormat.format(new Date());
                // The year shows only when the reading's year differs from the current one;
                // otherwise its view is GONE and takes no space.
                if (!TextUtils.equals(CommonUtils.getYear(inspectAt), today.substring(0, 4))) {
                    holder.yearText.setVisibility(View.VISIBLE);
                    holder.yearText.setText(CommonUtils.getYear(inspectAt));
                } else {
                    holder.yearText.setVisibility(View.GONE);
                }
            }
            // Restores the cursor to the bound row; without this, the cursor would be left on the
            // previous row for whatever reads it after this bind.
            c.moveToPosition(position);
        }
    }

    public class SugarViewHolder extends RecyclerView.ViewHolder {

        TextView monthText, dayText, yearText, timeText;
        TextView valueText, mealText,unitText;
        ImageView statusIcon;
        LinearLayout tagTime;//日期容器

        public SugarViewHolder(View view) {
            super(view);

            tagTime = (LinearLayout) view.findViewById(R.id.tag_time);
            monthText = (TextView) view.findViewById(R.id.group_list_item_month);
            dayText = (TextView) view.findViewById(R.id.group_list_item_day);
            yearText = (TextView) view.findViewById(R.id.group_list_item_year);
            statusIcon = (ImageView) view.findViewById(R.id.group_list_item_iv);
            timeText = (TextView) view.findViewById(R.id.group_list_item_time);
            mealText = (TextView) view.findViewById(R.id.group_list_item_text1);
            valueText = (TextView) view.findViewById(R.id.group_list_item_text2);
            unitText = (TextView) view.findViewById(R.id.group_list_item_unit);
            unitText.setVisibility(View.VISIBLE);
        }
    }
}
