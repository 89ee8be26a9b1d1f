/*
 * Lists point missions from a database cursor. Each row shows the mission name, its points as
 * "+points", and the current count against the maximum completion count. bindItem reads the
 * columns by name, fills the texts and shows exactly one of four states: unlimited, a sign button,
 * the unfinished counter or finished. The sign button calls back through OnSignItemClickListener,
 * set by setSignListener, with the row's id; the adapter changes no data itself.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;

import com.support.libs.adapter.CursorRecyclerAdapter;

public class MissionAdapter extends CursorRecyclerAdapter {
    public Context context5;
    private OnSignItemClickListener signListener;

    public MissionAdapter(Activity fragment, Cursor cursor) {
        super(fragment, cursor);
        context5 = fragment;
    }

    /**
     * The argument passed in is the id column of the tapped row.
     */
    public interface OnSignItemClickListener {
        public void onSignItemClicked(int currentNum);
    }

    public class MissionViewHolder extends RecyclerView.ViewHolder {
        TextView priceView;
        TextView nameView;
        TextView currentTimesView, slashView, maxTimesView;
        LinearLayout unfinishLayout;
        TextView signView;
        TextView finishView;
        TextView unlimitedView;

        public MissionViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            priceView = (TextView) itemView.findViewById(R.id.tv_price);
            currentTimesView = (TextView) itemView.findViewById(R.id.current_time);
            maxTimesView = (TextView) itemView.findViewById(R.id.max_time);
            slashView = (TextView) itemView.findViewById(R.id.slash);
            unfinishLayout = (LinearLayout) itemView.findViewById(R.id.unfinish);
            unlimitedView = (TextView) itemView.findViewById(R.id.tv_unlimited);
            finishView = (TextView) itemView.findViewById(R.id.tv_finish);

            signView = (TextView) itemView.findViewById(R.id.tv_sign);
        }
    }

    public MissionViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.point_mission_item, parent, false);
        return new MissionViewHolder(v);
    }

    /**
     * Can be set before or after binding, since the click handler reads the field at tap time;
     * null makes taps do nothing.
     */
    public void setSignListener(OnSignItemClickListener listener) {
        this.signListener = listener;
    }


    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        this.bindItem((MissionViewHolder) holder, cursor);
    }

    /**
     * The cursor must have name, points, max_times, id, current_times and status columns; a null
     * cursor leaves the row unchanged.
     */
    public void bindItem(MissionViewHolder holder, Cursor cursor) {
        if (cursor != null) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String points = cursor.getString(cursor.getColumnIndex("points"));
            final int maxTimes = cursor.getInt(cursor.getColumnIndex("max_times"));
            final int id = cursor.getInt(cursor.getColumnIndex("id"));
            int currentTimes = cursor.getInt(cursor.getColumnIndex("current_times"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            holder.nameView.setText(name);
            holder.priceView.setText("+" + points);
            holder.maxTimesView.setText(String.valueOf(maxTimes));
            holder.currentTimesView.setText(String.valueOf(currentTimes));
            // A new listener is attached on every bind so that a reused holder reports this row's
            // id, not the previous row's; ids below zero are ignored.
            holder.signView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (signListener != null && id > -1) {
                        signListener.onSignItemClicked(id);
                    }
                }
            });
            // Comparing the string form of maxTimes with "0" is the same as maxTimes == 0. Because
            // the branches are checked in order, this case wins over all others, including the row
            // with id 1.
            if (TextUtils.equals("0", String.valueOf(maxTimes))) {// 没有次数限制
                holder.unfinishLayout.setVisibility(View.GONE);
                holder.unlimitedView.setVisibility(View.VISIBLE);
                holder.finishView.setVisibility(View.GONE);
                holder.signView.setVisibility(View.GONE);
            } else if (TextUtils.equals("1", String.valueOf(id))
                    && status != 2 && currentTimes < maxTimes) {
                // Only the mission with id 1 gets the sign button, and only while status is not 2
                // and current_times is below max_times. For example, id 1 at 0 of 1 shows the
                // button, while at 1 of 1 it falls through to finished.
                holder.unfinishLayout.setVisibility(View.GONE);
                holder.unlimitedView.setVisibility(View.GONE);
                holder.signView.setVisibility(View.VISIBLE);
                holder.finishView.setVisibility(View.GONE);
            } else if ((status == 2 || currentTimes >= maxTimes) == false) {// 未完成
                holder.unfinishLayout.setVisibility(View.VISIBLE);
                holder.finishView.setVisibility(View.GONE);
                holder.signView.setVisibility(View.GONE);
                holder.unlimitedView.setVisibility(View.GONE);
            } else {
                // Reached when status is 2 or current_times has reached max_times, for example 3
                // of 3, or any count with status 2.
                holder.unfinishLayout.setVisibility(View.GONE);
                holder.unlimitedView.setVisibility(View.GONE);
                holder.signView.setVisibility(View.GONE);
                holder.finishView.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
