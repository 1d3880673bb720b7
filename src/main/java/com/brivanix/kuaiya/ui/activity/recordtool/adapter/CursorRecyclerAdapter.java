/*
 * Adapts a database Cursor to a RecyclerView. Subclasses supply onCreateViewHolder and bindView.
 * The adapter keeps the current cursor, the index of its "_id" column and a dataValid flag, and
 * every count, id and bind checks that flag. Observers registered on the cursor flip dataValid and
 * send RecyclerView notifications. swapCursor and changeCursor move the observers to a new cursor.
 * getFilter plugs the adapter into CursorFilter through queryCursor and changeCursor.
 */
package com.brivanix.kuaiya.ui.activity.recordtool.adapter;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable, CursorFilter.FilterSource {

    private CursorContentObserver contentObserver;
    private DataSetObserver dataSetObserver;
    private CursorFilter filter;
    private FilterQueryProvider filterQueryProvider;
    /**
     * True only while a cursor is set and has not been invalidated. getItemCount, getItemId and
     * onBindViewHolder read it before touching the cursor.
     */
    private boolean dataValid;
    private Cursor cursor;
    /**
     * Index of the "_id" column in the current cursor, or -1 when there is no cursor.
     */
    private int idColumn;


    public CursorRecyclerAdapter(Cursor cursor) {
        setCursor(cursor);
    }

    /**
     * It is called from the constructor. Unlike swapCursor, it neither touches a previous cursor
     * nor sends RecyclerView notifications. A non-null cursor without an "_id" column makes
     * getColumnIndexOrThrow throw IllegalArgumentException.
     */
    void setCursor(Cursor cursor) {
        boolean cursorPresent = cursor != null;
        this.cursor = cursor;
        dataValid = cursorPresent;
        idColumn = cursorPresent ? cursor.getColumnIndexOrThrow("_id") : -1;
        contentObserver = new CursorContentObserver();
        dataSetObserver = new CursorDataObserver();
        if (cursorPresent) {
            if (contentObserver != null)
                cursor.registerContentObserver(contentObserver);
            if (dataSetObserver != null)
                cursor.registerDataSetObserver(dataSetObserver);
        }
    }


    /**
     * Called when the {@link ContentObserver} on the cursor receives a change
     * notification. Does nothing by default; sub classes may override it.
     *
     * @see ContentObserver#onChange(boolean)
     */
    protected void onContentChanged() {
    }

    @Override
    public int getItemCount() {
        // Reports 0 rows when there is no cursor or after onInvalidated, so RecyclerView never
        // asks to bind a row it cannot read.
        return (dataValid && cursor != null) ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Moves the shared cursor to the row as a side effect. It returns 0 when the move fails,
        // for example for a position past the last row.
        return dataValid && cursor != null && cursor.moveToPosition(position) ? cursor.getLong(idColumn) : 0;
    }

    @Override
    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // When swapCursor returns null because the same cursor was passed again, nothing is
        // closed, so the live cursor stays open.
        Cursor oldCursor = swapCursor(cursor);
        if (oldCursor != null)
            oldCursor.close();
    }

    /**
     * Replaces the cursor without closing the old one.
     *
     * @return the previous cursor, or null if the given cursor is already in use
     */
    public Cursor swapCursor(Cursor cursor) {
        // Passing the cursor already held is a no-op that returns null. Observers are not
        // registered twice and no notification is sent.
        if (cursor == this.cursor)
            return null;

        Cursor oldCursor = this.cursor;
        if (oldCursor != null) {
            if (contentObserver != null)
                oldCursor.unregisterContentObserver(contentObserver);
            if (dataSetObserver != null)
                oldCursor.unregisterDataSetObserver(dataSetObserver);
        }
        this.cursor = cursor;

        if (cursor != null) {
            if (contentObserver != null)
                cursor.registerContentObserver(contentObserver);
            if (dataSetObserver != null)
                cursor.registerDataSetObserver(dataSetObserver);
            // A new cursor must also contain "_id", or this throws after the observers are already
            // registered on it.
            idColumn = cursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            notifyDataSetChanged();
        } else {
            // With no new cursor, every old row is reported removed instead of a full data-set
            // change.
            idColumn = -1;
            // The removed range is the old cursor's count, taken while dataValid still holds.
            notifyItemRangeRemoved(0, dataValid ? oldCursor.getCount() : 0);
            dataValid = false;
        }
        return oldCursor;
    }

    /**
     * Constructing it calls new Handler(), which binds to the creating thread's Looper. The
     * adapter must therefore be built on a thread that has one, such as the main thread. Change
     * callbacks are posted there.
     */
    private class CursorContentObserver extends ContentObserver {

        public CursorContentObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Also reports changes made through this same observer, so onContentChanged is called
            // for them too.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }

    private class CursorDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            // Fires when the cursor's data set changes, for example after a requery. It marks the
            // data usable again and redraws every row.
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // The count is read before dataValid is cleared, because getItemCount returns 0
            // afterwards. With 5 rows this sends notifyItemRangeRemoved(0, 5).
            int itemCount = getItemCount();
            dataValid = false;
            notifyItemRangeRemoved(0, itemCount);
        }
    }

    public abstract void bindView(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // The cursor is positioned here, so bindView reads the requested row directly instead of
        // moving the cursor itself.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindView(holder, cursor);
    }


    @Override
    public CharSequence convertToString(Cursor cursor) {
        // Gives "" for null. Otherwise it returns the cursor's own toString, not any column value.
        return cursor == null ? "" : cursor.toString();
    }

    @Override
    public Cursor queryCursor(CharSequence constraint) {
        // Without a FilterQueryProvider the current cursor is returned unchanged, and
        // CursorFilter.publishResults then sees the same cursor and changes nothing.
        if (filterQueryProvider != null) {
            return filterQueryProvider.runQuery(constraint);
        }

        return cursor;
    }

    @Override
    public Filter getFilter() {
        // Created lazily on first request and reused for every later call.
        if (filter == null) {
            filter = new CursorFilter(this);
        }
        return filter;
    }
}
