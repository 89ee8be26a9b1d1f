/*
 * Binds blood-pressure rows from a database cursor into a RecyclerView list, one holder per row.
 * Each row shows the systolic and diastolic values, a status icon chosen by comparing them with
 * the ranges passed to setRange, and the measurement time. A date header appears only on the first
 * row of each day: binding looks at the previous cursor row to compare days, then moves the cursor
 * back. onCreateViewHolder inflates through inflateHolder, and bindViewHolder forwards to
 * bindItem.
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

public class BloodPressureAdapter extends CursorRecyclerAdapter {

    /**
     * Inclusive bounds set through setRange. They stay 0 until it is called, so any positive
     * reading gets the caveat icon.
     */
    private int systolicMax;

    private int systolicMin;

    private int diastolicMax;

    private int diastolicMin;

    /**
     * Used only to get the current year, as the first four characters of a yyyy-MM string, when
     * deciding whether to show the year label.
     */
    private SimpleDateFormat monthFormat;

    public Context context12;

    public BloodPressureAdapter(Activity context, Cursor cursor) {
        super(context, cursor);
        context12 = context;
        monthFormat = new SimpleDateFormat("yyyy-MM");
    }

    public class BloodPressureViewHolder extends RecyclerView.ViewHolder {
        LinearLayout timeTag;
        TextView monthText;
        TextView dayText;
        TextView yearText;
        ImageView statusIcon;
        TextView timeText;
        TextView systolicText;
        TextView diastolicText;

        public BloodPressureViewHolder(View view) {
            super(view);
            timeTag = (LinearLayout) view.findViewById(R.id.tag_time);
            monthText = (TextView) view.findViewById(R.id.group_list_item_month);
            dayText = (TextView) view.findViewById(R.id.group_list_item_day);
            yearText = (TextView) view.findViewById(R.id.group_list_item_year);
            statusIcon = (ImageView) view.findViewById(R.id.group_list_item_iv);
            timeText = (TextView) view.findViewById(R.id.group_list_item_time);
            systolicText = (TextView) view.findViewById(R.id.group_list_item_text1);
            diastolicText = (TextView) view.findViewById(R.id.group_list_item_text2);
        }
    }

    public BloodPressureViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_item_new_press, parent, false);
        return new BloodPressureViewHolder(v);
    }

    /**
     * Stores the inclusive ranges that bindItem reads. Rows already bound keep their icons until
     * they are bound again.
     */
    public void setRange(int systolicMin, int systolicMax, int diastolicMin, int diastolicMax) {
        this.systolicMin = systolicMin;
        this.systolicMax = systolicMax;
        this.diastolicMin = diastolicMin;
        this.diastolicMax = diastolicMax;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder vh, Cursor cursor) {
        bindItem((BloodPressureViewHolder) vh, cursor);
    }

    public void bindItem(BloodPressureViewHolder holder, Cursor cursor) {

        if (cursor != null) {
            String time = cursor.getString(cursor.getColumnIndex("inspect_at"));

            String systolicStr = cursor.getString(cursor.getColumnIndex("systolic"));
            String diastolicStr = cursor.getString(cursor.getColumnIndex("diastolic"));
            // A missing value leaves the status icon blank, while the text fields below still go
            // through orDash.
            if (TextUtils.isEmpty(systolicStr) || TextUtils.isEmpty(diastolicStr)) {
                holder.statusIcon.setImageDrawable(null);
            } else {
                // Non-empty values must be decimal integers, because parseInt throws on anything
                // else.
                int systolic = Integer.parseInt(systolicStr);
                int diastolic = Integer.parseInt(diastolicStr);
                // With ranges 90-140 and 60-90: 120/80 is normal. 150/85 passes both minimums but
                // exceeds a maximum, so it gets the caveat icon. 85/70 or 150/55 falls below a
                // minimum and gets the low icon.
                if (systolic >= systolicMin && systolic <= systolicMax && diastolic >= diastolicMin && diastolic <= diastolicMax) {
                    holder.statusIcon.setImageResource(R.drawable.icon_record_normal);
                } else if (systolic >= systolicMin && diastolic >= diastolicMin) {
                    holder.statusIcon.setImageResource(R.drawable.icon_record_caveat);
                } else {
                    holder.statusIcon.setImageResource(R.drawable.icon_record_low);
                }
            }

            holder.systolicText.setText(CommonUtils.orDash(systolicStr));
            holder.diastolicText.setText(CommonUtils.orDash(diastolicStr));
            holder.timeText.setText(CommonUtils.formatDateTime(time));

            // Headers group correctly only when the cursor keeps each day's rows next to each
            // other, since only the previous row is compared.
            int p = cursor.getPosition();
            if (p > 0 && cursor.moveToPosition(p - 1)) {
                String time2 = cursor.getString(cursor.getColumnIndex("inspect_at"));
                if (CommonUtils.isSameDay(time, time2)) {
                    // INVISIBLE rather than GONE keeps the header's space, so rows of the same day
                    // stay aligned with the row that shows the header.
                    holder.timeTag.setVisibility(View.INVISIBLE);
                } else {
                    holder.dayText.setText(CommonUtils.getDay(time));
                    holder.monthText.setText(CommonUtils.formatMonth(CommonUtils.getMonth(time)) + "\u6708");
                    holder.timeTag.setVisibility(View.VISIBLE);

                    String curMonth = monthFormat.format(new Date());
                    // Both years are compared as text, so getYear must return the same four-digit
                    // form as the yyyy pattern for the label to hide.
                    if (!TextUtils.equals(CommonUtils.getYear(time), curMonth.substring(0, 4))) {
                        holder.yearText.setVisibility(View.VISIBLE);
                        holder.yearText.setText(CommonUtils.getYear(time));
                    } else {
                        holder.yearText.setVisibility(View.GONE);
                    }
                }
            } else {
                // Reached for the first row, or when the previous row cannot be reached, so the
                // header is shown here without any comparison.
                holder.dayText.setText(CommonUtils.getDay(time));
                holder.monthText.setText(CommonUtils.formatMonth(CommonUtils.getMonth(time)) + "\u6708");
                holder.timeTag.setVisibility(View.VISIBLE);

                String curMonth = monthFormat.format(new Date());
                if (!TextUtils.equals(CommonUtils.getYear(time), curMonth.substring(0, 4))) {
                    holder.yearText.setVisibility(View.VISIBLE);
                    holder.yearText.setText(CommonUtils.getYear(time));
                } else {
                    holder.yearText.setVisibility(View.GONE);
                }
            }
            // Moves the cursor back to this row's position, even after a failed move, so the look
            // at the previous row does not leak out of this call.
            cursor.moveToPosition(p);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }
}
