package cn.valrara.tangbang.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.valrara.tangbang.R;

import com.support.libs.adapter.CursorRecyclerAdapter;

/**
 * Cursor rows for a ListView, made and bound by the view holders of a RecyclerView cursor adapter,
 * so the old list screens show the rows of the current adapters.
 */
public class CursorListAdapter extends CursorAdapter {
    private final CursorRecyclerAdapter mRows;

    public CursorListAdapter(Context context, CursorRecyclerAdapter rows) {
        super(context, null, 0);
        mRows = rows;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        RecyclerView.ViewHolder holder = mRows.onCreateViewHolder(parent, 0);
        holder.itemView.setTag(R.id.list_row_holder, holder);
        return holder.itemView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        mRows.bindViewHolder((RecyclerView.ViewHolder) view.getTag(R.id.list_row_holder), cursor);
    }
}
