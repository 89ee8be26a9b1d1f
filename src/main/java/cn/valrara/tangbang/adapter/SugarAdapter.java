/*
 * Binds exercise records from a cursor into a RecyclerView list. Each row shows the sport name,
 * the energy value with a cal unit, a status icon from comparing the energy with the range set
 * through setRange, and the time. A date header appears only on the first row of each day, found
 * by moving the cursor to the previous row and back. onCreateViewHolder inflates through
 * inflateHolder, and bindViewHolder forwards to bindItem.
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

public class SugarAdapter extends CursorRecyclerAdapter {

    /**
     * Inclusive range. Both bounds stay 0 until setRange is called, so any positive energy gets
     * the caveat icon.
     */
    private int energyMin;

    private int energyMax;

    /**
     * Used only to get the current year, as the first four characters of a yyyy-MM string, for the
     * year label.
     */
    private SimpleDateFormat monthFormat;

    public Context context13;

    public SugarAdapter(Activity act, Cursor cursor) {
        super(act, cursor);
        context13 = act;
        context13.getResources();
        monthFormat = new SimpleDateFormat("yyyy-MM");
    }

    public class SugarViewHolder extends RecyclerView.ViewHolder {

        LinearLayout timeTag;
        TextView monthText;
        TextView dayText;
        TextView yearText;
        ImageView statusIcon;
        TextView timeText;
        TextView nameText;
        TextView energyText;
        TextView titleLabel1;
        TextView titleLabel2;
        TextView unitText;

        /**
         * Column titles and the unit's visibility are the same for every row, so they are set once
         * here rather than on each bind.
         */
        public SugarViewHolder(View view) {
            super(view);
            timeTag = (LinearLayout) view.findViewById(R.id.tag_time);
            monthText = (TextView) view.findViewById(R.id.group_list_item_month);
            dayText = (TextView) view.findViewById(R.id.group_list_item_day);
            yearText = (TextView) view.findViewById(R.id.group_list_item_year);
            statusIcon = (ImageView) view.findViewById(R.id.group_list_item_iv);
            timeText = (TextView) view.findViewById(R.id.group_list_item_time);
            nameText = (TextView) view.findViewById(R.id.group_list_item_text1);
            energyText = (TextView) view.findViewById(R.id.group_list_item_text2);
            titleLabel1 = (TextView) view.findViewById(R.id.group_list_item_title1);
            titleLabel2 = (TextView) view.findViewById(R.id.group_list_item_title2);
            unitText = (TextView) view.findViewById(R.id.group_list_item_unit);

            unitText.setVisibility(View.VISIBLE);

            titleLabel1.setText("运动类型");
            titleLabel2.setText("卡路里(cal)");
        }
    }

    public SugarViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_item_new_suger, parent, false);
        return new SugarViewHolder(v);
    }

    /**
     * Rows already bound keep their icons until they are bound again.
     */
    public void setRange(int energyMin, int energyMax) {
        this.energyMin = energyMin;
        this.energyMax = energyMax;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder vh, Cursor cursor) {
        bindItem((SugarViewHolder) vh, cursor);
    }

    public void bindItem(SugarViewHolder holder, Cursor cursor) {

        if (cursor != null) {
            String time = cursor.getString(cursor.getColumnIndex("inspect_at"));

            String sportName = cursor.getString(cursor.getColumnIndex("sport_name"));

            holder.nameText.setText(sportName);

            // The energy column must hold a decimal integer string, since parseInt throws on null,
            // empty or fractional text.
            int sugar = Integer.parseInt(cursor.getString(cursor.getColumnIndex("energy")));
            // With range 100-500: 300 gets the normal icon, 80 the low icon and 600 the caveat
            // icon.
            if (sugar >= energyMin && sugar <= energyMax) {
                holder.statusIcon.setImageResource(R.drawable.icon_record_normal);
            } else if (sugar < energyMin) {
                holder.statusIcon.setImageResource(R.drawable.icon_record_low);
            } else {
                holder.statusIcon.setImageResource(R.drawable.icon_record_caveat);
            }

            holder.energyText.setText(String.valueOf(sugar));
            holder.unitText.setText(" cal");
            holder.timeText.setText(CommonUtils.formatDateTime(time));

            int p = cursor.getPosition();
            // Looks at the previous row. The header hides only when both rows fall on the same
            // day, so each day's rows must be adjacent in cursor order.
            if (p > 0 && cursor.moveToPosition(p - 1)) {
                String time2 = cursor.getString(cursor.getColumnIndex("inspect_at"));
                if (CommonUtils.isSameDay(time, time2)) {
                    // INVISIBLE keeps the header's space, so rows of the same day stay aligned.
                    holder.timeTag.setVisibility(View.INVISIBLE);
                } else {
                    holder.dayText.setText(CommonUtils.getDay(time));
                    holder.monthText.setText(CommonUtils.formatMonth(CommonUtils.getMonth(time)) + "\u6708");
                    holder.timeTag.setVisibility(View.VISIBLE);

                    String curMonth = monthFormat.format(new Date());
                    // Compared as text, so getYear must return a four-digit year in the yyyy form
                    // for the label to hide.
                    if (!TextUtils.equals(CommonUtils.getYear(time), curMonth.substring(0, 4))) {
                        holder.yearText.setVisibility(View.VISIBLE);
                        holder.yearText.setText(CommonUtils.getYear(time));
                    } else {
                        holder.yearText.setVisibility(View.GONE);
                    }
                }
            } else {
                // Reached for the first row, or when the previous row cannot be reached, so the
                // header is always shown here.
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
