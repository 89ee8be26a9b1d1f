/*
 * Feeds rows of a Cursor to a RecyclerView, with item ids taken from the cursor's "_id" column.
 * Two observers keep the list in step: a content observer requeries the cursor when its content
 * changes, and a data-set observer updates dataValid and refreshes the adapter attached to the
 * RecyclerView given to setRecyclerView. swapCursor moves both observers to the new cursor and
 * returns the old one. changeCursor also closes the old one. Filtering goes through CursorFilter,
 * which uses queryCursor and convertToString.
 */
package com.support.libs.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable, CursorFilter.CursorSource {
    protected boolean dataValid;
    protected int rowIdColumn;
    protected Cursor cursor;
    protected CursorRecyclerAdapter<VH>.CursorContentObserver contentObserver;
    protected DataSetObserver dataSetObserver;
    protected RecyclerView recyclerView;
    protected int lastPosition;
    protected int flags2;
    protected Context context;
    protected CursorFilter filter;
    protected FilterQueryProvider filterQueryProvider;

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        // Flag value 2 is the only flag tested in init, so this constructor always creates both
        // observers.
        int flags = 2;
        init(context, cursor, flags);
    }

    /**
     * Returns a new Cursor with values matching the given constraint.
     * @param constraint search text entered with auto complete
     * @return A Cursor that has the constrained values if it is defined or the
     *         previous cursor otherwise */
    public Cursor queryCursor(CharSequence constraint) {
        if (filterQueryProvider != null) {
            return filterQueryProvider.runQuery(constraint);
        } else {
            return cursor;
        }
    }

    /**Converts a Cursor to a string
     * @param cursor the Cursor instance to convert
     * @return cursor.toString() if it is defined or "" otherwise
     */
    public CharSequence convertToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }

    void init(Context context, Cursor cursor, int flags) {
        boolean cursorPresent = cursor != null;
        this.cursor = cursor;
        this.dataValid = cursorPresent;
        this.context = context;
        // Throws IllegalArgumentException at construction if the cursor lacks an "_id" column. -1
        // marks the no-cursor state.
        this.rowIdColumn = cursorPresent ? cursor.getColumnIndexOrThrow("_id") : -1;
        if ((flags & 2) == 2) {
            contentObserver = new CursorContentObserver();
            dataSetObserver = new CursorDataSetObserver();
        } else {
            contentObserver = null;
            dataSetObserver = null;
        }

        if (cursorPresent) {
            if (contentObserver != null) {
                cursor.registerContentObserver(contentObserver);
            }

            if (dataSetObserver != null) {
                cursor.registerDataSetObserver(dataSetObserver);
            }
        }

        //True if the items in the adapter are considered to be stable, false if the ids can changes as the adapter's data changes.
        setHasStableIds(true);
    }

    public abstract void bindViewHolder(final VH holder, final Cursor cursor);

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public Cursor getCursor() {
        return this.cursor;
    }

    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    public Cursor swapCursor(Cursor newCursor) {
        // Returning null for the same cursor stops changeCursor from closing the cursor still in
        // use.
        if (newCursor == cursor) {
            return null;
        }

        Cursor oldCursor = cursor;
        if (oldCursor != null) {
            if (contentObserver != null) {
                oldCursor.unregisterContentObserver(contentObserver);
            }

            if (dataSetObserver != null) {
                oldCursor.unregisterDataSetObserver(dataSetObserver);
            }
        }

        cursor = newCursor;
        if (newCursor != null) {
            if (contentObserver != null) {
                newCursor.registerContentObserver(contentObserver);
            }

            if (dataSetObserver != null) {
                newCursor.registerDataSetObserver(dataSetObserver);
            }

            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            notifyDataSetChanged();
        } else {
            rowIdColumn = -1;
            dataValid = false;
            notifyDataSetChanged();
        }

        // The caller owns the returned cursor and must close it unless it goes through
        // changeCursor.
        return oldCursor;
    }

    protected void requeryCursor() {
        if (cursor != null && !cursor.isClosed()) {
            // A failed requery returns false. That marks the data invalid, so getItemCount reports
            // 0.
            dataValid = cursor.requery();
        }
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new CursorFilter(this);
        }

        return filter;
    }

    public int getItemCount() {
        return (dataValid && cursor != null) ? cursor.getCount() : 0;
    }


    public long getItemId(int position) {
        // A position outside the cursor makes moveToPosition fail, and the id falls back to 0.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        } else {
            return 0;
        }
    }


    public void onBindViewHolder(VH holder, int position) {
        // Binding while invalid throws instead of showing stale rows. An out-of-range position
        // just leaves the holder unbound.
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        } else if (cursor.moveToPosition(position)) {
            bindViewHolder(holder, cursor);
        }
    }

    private class CursorDataSetObserver extends DataSetObserver {
        public void onChanged() {
            dataValid = true;
            try {
                // The refresh goes through the RecyclerView from setRecyclerView. If that was
                // never set, the exception is swallowed and no refresh happens.
                CursorRecyclerAdapter.this.recyclerView.getAdapter().notifyDataSetChanged();
            } catch (Exception e) {
                // notification failures are ignored
            }
        }

        public void onInvalidated() {
            dataValid = false;
            try {
                CursorRecyclerAdapter.this.recyclerView.getAdapter().notifyDataSetChanged();
            }catch (Exception e){
                // notification failures are ignored
            }
        }
    }

    private class CursorContentObserver extends ContentObserver {
        public CursorContentObserver() {
            // new Handler() binds to the looper of the constructing thread, so the adapter must be
            // built on a looper thread such as the main thread, and onChange runs there.
            super(new Handler());
        }

        public boolean deliverSelfNotifications() {
            return true;
        }

        public void onChange(boolean selfChange) {
            requeryCursor();
        }
    }
}
