/*
 * Wraps another RecyclerView adapter and places fixed header views before its items and footer
 * views after them. Positions split into header, wrapped and footer ranges. Header and footer rows
 * get negative view types that encode their index, and onCreateViewHolder decodes those types to
 * pick the fixed view, while non-negative types go to the wrapped adapter. Binding stores the
 * outer position on each non-header row, and the click handlers read it back for the listener.
 */
package com.support.libs.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.support.libs.R;

import java.util.ArrayList;

public class HeaderFooterAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    /** Views that will be displayed before the inner {@code Adapter} supplied views */
    private ArrayList<View> headerViews;

    /** Views that will be displayed after the inner {@code Adapter} supplied views */
    private ArrayList<View> footerViews;

    /**
     * Shared by every instance created with a null header or footer list.
     */
    static final ArrayList<View> EMPTY_VIEWS = new ArrayList<>();

    /**
     * The last position passed to {@link #getItemViewType(int)}.
     */
    private int lastPosition;

    /**
     * The {@code Adapter} that provides the non-header/footer data; may be null.
     */
    private RecyclerView.Adapter wrappedAdapter;

    /**
     * For a GridRecyclerAdapter, the listener is handed over when holders are created, so it must
     * be set before rows appear. Other wrapped adapters read it at click time.
     */
    public OnItemClickListener listener = null;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public HeaderFooterAdapter(ArrayList<View> headerViews, ArrayList<View> footerViews, RecyclerView.Adapter wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;

        if (headerViews == null) {
            this.headerViews = EMPTY_VIEWS;
        } else {
            this.headerViews = headerViews;
        }

        if (footerViews == null) {
            this.footerViews = EMPTY_VIEWS;
        } else {
            this.footerViews = footerViews;
        }
    }


    /**
     * @return the number of header views
     */
    public int getHeaderCount() {
        return headerViews.size();
    }

    /**
     * @return the number of footer views
     */
    public int getFooterCount() {
        return footerViews.size();
    }

    @Override
    public int getItemCount() {
        if (wrappedAdapter != null) {
            return this.getHeaderCount() + this.getFooterCount() + wrappedAdapter.getItemCount();
        } else {
            return this.getHeaderCount() + this.getFooterCount();
        }
    }

    @Override
    public long getItemId(int position) {
        int headerCount = this.getHeaderCount();

        if (wrappedAdapter != null && position >= headerCount) {
            int adjPosition = position - headerCount;
            int adapterCount = wrappedAdapter.getItemCount();
            if (adjPosition < adapterCount) {
                return wrappedAdapter.getItemId(adjPosition);
            }
        }

        // Header rows, footer rows and any position outside the wrapped range have no stable id.
        return RecyclerView.NO_ID;
    }

    @Override
    public int getItemViewType(int position) {
        lastPosition = position;

        int headerCount = this.getHeaderCount();
        if (position < headerCount) {
            // Headers map to -1, -2 and so on by index, so the wrapped adapter must use only
            // non-negative view types.
            return -1 - position;
        } else {
            int adjPosition = position - headerCount;
            int adapterCount = 0;

            if (wrappedAdapter != null) {
                adapterCount = wrappedAdapter.getItemCount();

                if (adjPosition < adapterCount) {
                    return wrappedAdapter.getItemViewType(adjPosition);
                }
            }


            // Footers continue the negative sequence: with 2 headers and 5 items, position 7 is
            // the first footer and gets -1 - (7 - 5) = -3.
            return -1 - (position - adapterCount);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int headerCount = this.getHeaderCount();

        // Header rows are fixed views and are not bound; footer rows get the position tag but are
        // not bound either.
        if (position >= headerCount) {
            // The tag is the outer position including headers, which is the position onClick and
            // onLongClick report.
            holder.itemView.setTag(R.id.position, position);

            int adjPosition = position - headerCount;
            if (wrappedAdapter != null) {
                if (adjPosition < wrappedAdapter.getItemCount()) {
                    wrappedAdapter.onBindViewHolder(holder, adjPosition);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        final int position = (Integer)view.getTag(R.id.position);

        if (listener != null) {
            listener.onItemClick(view, position);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        final int position = (Integer)view.getTag(R.id.position);

        if (listener != null) {
            listener.onItemLongClick(view, position);
        }

        // Returning false means the long press is not reported as consumed.
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder;
        int headerCount = this.getHeaderCount();

        if (viewType <= -1 - headerCount) { // Footer
            // Decodes the footer index: with 2 headers, type -3 gives (-1 - 2) - (-3) = 0, the
            // first footer.
            View viewToAdd = footerViews.get((-1 - headerCount) - viewType);
            holder = new HeaderFooterAdapter.FixedViewHolder(viewToAdd);
        } else if (viewType <= -1) { // Header
            View viewToAdd = headerViews.get(-1 - viewType);
            holder = new HeaderFooterAdapter.FixedViewHolder(viewToAdd);
        } else {
            // Without a wrapped adapter no non-negative type is produced, so this branch is
            // reached only when one is set.
            holder = wrappedAdapter.onCreateViewHolder(parent, viewType);
            if (wrappedAdapter instanceof GridRecyclerAdapter) {
                ((GridRecyclerAdapter)wrappedAdapter).setItemClickListener(this.listener, this.getHeaderCount());
            } else {
                holder.itemView.setOnClickListener(this);
                holder.itemView.setOnLongClickListener(this);
            }
        }

        return holder;
    }

    private static class FixedViewHolder extends RecyclerView.ViewHolder {
        public FixedViewHolder(View itemView) {
            super(itemView);
        }
    }
}
