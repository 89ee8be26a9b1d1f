/*
 * Shows a cursor of expert groups as rows of nicknames and marks one row as selected.
 * selectedPosition holds the cursor position to highlight. Binding compares each row's cursor
 * position against it and sets the name view's selected state, which the layout can style.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valrara.tangbang.R;

import com.support.libs.adapter.CursorRecyclerAdapter;

public class ExpertGroupAdapter extends CursorRecyclerAdapter {
    public Context activityContext;
    /**
     * Starts at 0, so the first row is selected until the caller picks another.
     */
    private int selectedPosition = 0;

    public ExpertGroupAdapter(Activity context, Cursor c) {
        super(context, c);
        this.activityContext = context;

    }

    public ExpertGroupViewHolder createExpertGroupViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_expert_group_item_layout, parent, false);
        ExpertGroupViewHolder holder = new ExpertGroupViewHolder(itemView);
        return holder;
    }

    /**
     * Only stores the position. Rows already on screen keep their old state until they are bound
     * again, so the caller has to refresh the list for the change to show.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindExpertGroupViewHolder((ExpertGroupViewHolder) holder, cursor);
    }

    public void bindExpertGroupViewHolder(ExpertGroupViewHolder holder, Cursor cursor) {
        if (cursor != null) {
            String name = cursor.getString(cursor.getColumnIndex("nick_name"));
            holder.nameView.setText(name);
            // Both branches set the state because holders are reused. Without the else, a recycled
            // row would keep the highlight of the row it showed before.
            if (cursor.getPosition() == selectedPosition) {
                holder.nameView.setSelected(true);
            } else {
                holder.nameView.setSelected(false);
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createExpertGroupViewHolder(parent, viewType);
    }

    public class ExpertGroupViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;

        public ExpertGroupViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.expert_name);
        }
    }
}
