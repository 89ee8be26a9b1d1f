/*
 * Runs Filter requests against a CursorSource. performFiltering asks the source for a cursor
 * matching the constraint, and publishResults hands that cursor back to the source when it is new.
 * Under the Filter contract, the first runs on a worker thread and the second on the UI thread.
 */
package com.support.libs.adapter;

import android.database.Cursor;
import android.widget.Filter;

/**
 * <p>
 * <b>A custom Filter implementation that delegates filtering to a CursorSource instance.</b>
 * </p>
 */
class CursorFilter extends Filter {
    interface CursorSource {
        java.lang.CharSequence convertToString(android.database.Cursor cursor);

        android.database.Cursor queryCursor(java.lang.CharSequence constraint);

        android.database.Cursor getCursor();

        void changeCursor(android.database.Cursor cursor);
    }

    CursorSource source;

    CursorFilter(CursorSource $source) {
        source = $source;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return source.convertToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = source.queryCursor(constraint);

        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = source.getCursor();

        // A null result keeps the current cursor, and the same cursor is not set twice; closing or
        // swapping is left to the source's changeCursor.
        if (results.values != null && results.values != oldCursor) {
            source.changeCursor((Cursor) results.values);
        }
    }
}
