/*
 * onCreateViewHolder inflates mission_history_item and keeps its three TextViews in a
 * HistoryViewHolder; bindViewHolder looks up the desc, create_time and delta columns by name in
 * the given cursor and writes them as text. The description and time are shown as stored; only the
 * delta is reformatted.
 */
package cn.valrara.tangbang.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.provider.ProviderContract;

import com.support.libs.adapter.CursorRecyclerAdapter;

/**
 * 积分明细：每行是 mission_history 表的一条(desc 事由、create_time 时间、delta 积分变化)
 */
public class MissionHistoryAdapter extends CursorRecyclerAdapter {

    public MissionHistoryAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView descView, timeView, deltaView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            descView = (TextView) itemView.findViewById(R.id.tv_history_desc);
            timeView = (TextView) itemView.findViewById(R.id.tv_history_time);
            deltaView = (TextView) itemView.findViewById(R.id.tv_history_delta);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every row uses the same layout and holder.
        return new HistoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mission_history_item, parent, false));
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        // The cast holds only for holders made by this adapter's onCreateViewHolder.
        HistoryViewHolder holder = (HistoryViewHolder) viewHolder;
        // A null delta is shown as null; "0" becomes "+0", since only a leading "-" suppresses the
        // plus sign.
        String delta = cursor.getString(cursor.getColumnIndex(ProviderContract.MissionHistory.delta));
        holder.descView.setText(cursor.getString(cursor.getColumnIndex(ProviderContract.MissionHistory.desc)));
        holder.timeView.setText(cursor.getString(cursor.getColumnIndex(ProviderContract.MissionHistory.createTime)));
        // 正数前加 "+"，如 "+5"、"-20"
        holder.deltaView.setText(delta != null && !delta.startsWith("-") ? "+" + delta : delta);
    }
}
