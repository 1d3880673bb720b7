/*
 * Runs a cursor filter against a FilterSource. performFiltering, which Android's Filter runs on a
 * worker thread, asks the owner for a cursor and wraps it with its row count. publishResults, on
 * the UI thread, then hands that cursor back through changeCursor.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.adapter;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {

    FilterSource owner;

    CursorFilter(FilterSource owner) {
        this.owner = owner;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return owner.convertToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = owner.queryCursor(constraint);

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
        Cursor oldCursor = owner.getCursor();

        // Nothing is swapped when the query gave no cursor or returned the cursor already shown.
        // Otherwise changeCursor closes the previous cursor, so each filter pass that yields a new
        // cursor releases the old one.
        if (results.values != null && results.values != oldCursor) {
            owner.changeCursor((Cursor) results.values);
        }
    }

    interface FilterSource {

        CharSequence convertToString(Cursor cursor);

        Cursor queryCursor(CharSequence constraint);

        Cursor getCursor();

        void changeCursor(Cursor cursor);
    }
}
