/*
 * Renders list items as single text labels for a spinner-like title menu, highlighting the
 * selected position and shortening long labels. The protected constructor leaves items null, so a
 * subclass must supply the list before binding.
 */
package com.support.libs.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.support.libs.R;

/**
 * customized Spinner-like ActionBar Title items
 */
public class SpinnerRecyclerAdapter<T> extends BaseRecyclerAdapter<T, RecyclerView.ViewHolder> {
    private int selectedPosition;

    public class SpinnerHolder extends RecyclerView.ViewHolder {
        TextView label;

        public SpinnerHolder(View view) {
            super(view);

            this.label = (TextView)view.findViewById(android.R.id.text1);
        }
    }

    protected SpinnerRecyclerAdapter() {
        super(null, null);
    }

    public void setSelectedPosition(int position) {
        // Does not notify the adapter, so the highlight moves only when rows are bound again.
        this.selectedPosition = position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Positions outside the list are ignored, leaving the row unchanged.
        if (position <= this.items.size() - 1 && position >= 0 && viewHolder != null) {
            ((SpinnerHolder)viewHolder).label.setBackgroundColor(selectedPosition == position ? Color.parseColor("#f6f6f6") : Color.TRANSPARENT);

            String item = this.items.get(position).toString();
            if (!TextUtils.isEmpty(item) && item.getBytes().length > 10) {
                // Shorten long labels unless they start with a CJK ideograph
                char first = item.charAt(0);
                if (first < '\u4e00' || first >= '\u9fa5') {
                    item = item.substring(0, 4) + "...";
                }
            }

            ((SpinnerHolder)viewHolder).label.setText(item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_spinner_item_layout, parent, false);

        return new SpinnerHolder(view);
    }


}
