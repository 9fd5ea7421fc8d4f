/*
 * Adapts a database Cursor to a RecyclerView. Item count, stable ids and binding all read from the
 * current cursor, and each item id comes from the row's "_id" column. A DataSetObserver registered
 * on the cursor sets the dataValid flag and refreshes the list whenever the cursor reports a
 * change or an invalidation. swapCursor moves that observer from the old cursor to the new one.
 * Subclasses supply bindViewHolder to fill a row's views.
 */
package com.ixsatra.app.data.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;
    /**
     * False when there is no cursor or the cursor has been invalidated; while false the adapter
     * reports zero items and refuses to bind.
     */
    private boolean dataValid;
    /**
     * Index of the "_id" column, or -1 when there is no cursor; getColumnIndex also gives -1 when
     * the column is absent.
     */
    private int idColumn;
    private final DataSetObserver changeObserver;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
        this.dataValid = this.cursor != null;
        this.idColumn = this.dataValid ? this.cursor.getColumnIndex("_id"): -1;
        this.changeObserver = new CursorObserver();
        Cursor current = this.cursor;
        if (current != null) {
            current.registerDataSetObserver(this.changeObserver);
        }

    }

    /**
     * A static setter lets the inner observer change the private flag on the adapter instance it
     * belongs to.
     */
    public static final void setDataValid(CursorRecyclerViewAdapter adapter, boolean valid) {
        adapter.dataValid = valid;
    }

    public Cursor getCursor() {
        return this.cursor;
    }

    /**
     * Puts newCursor in place of the current one and returns the old cursor without closing it,
     * or null when newCursor is the current one.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Returning early skips re-registering the observer, so the same cursor is never
        // registered twice.
        if (newCursor == this.cursor) {
            return null;
        }
        Cursor old = this.cursor;
        if (old != null) {
            old.unregisterDataSetObserver(this.changeObserver);
        }
        this.cursor = newCursor;
        if (newCursor != null) {
            newCursor.registerDataSetObserver(this.changeObserver);
            this.idColumn = newCursor.getColumnIndex("_id");
            this.dataValid = true;
        } else {
            this.idColumn = -1;
            this.dataValid = false;
        }
        // The list redraws even when newCursor is null, which empties it because getItemCount then
        // returns 0.
        notifyDataSetChanged();
        return old;
    }

    public int getItemCount() {
        Cursor current = this.cursor;
        return this.dataValid && current != null ? current.getCount() : 0;
    }

    public long getItemId(int position) {
        // moveToPosition fails for positions outside 0..count-1, and those positions get id 0.
        if (this.dataValid && this.cursor != null && cursor.moveToPosition(position)){
            Cursor current = this.cursor;
            return current != null ? current.getLong(this.idColumn) : 0L;
        } else {
            return 0L;
        }
    }

    public void onBindViewHolder(VH viewHolder, int position) {
        if (!this.dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        } else {
            Cursor current = this.cursor;
            // bindViewHolder receives the cursor already moved to this row and reads its values from
            // there.
            if (current.moveToPosition(position)) {
                this.bindViewHolder(viewHolder, this.cursor);
            } else {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }
        }
    }

    // Stable ids are always enabled, whatever the caller asks for.
    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(true);
    }

    public abstract void bindViewHolder(VH viewHolder, Cursor cursor);


    private final class CursorObserver extends DataSetObserver {
        /**
         * Marks the data valid again and redraws, for example when an invalidated cursor reports
         * new content.
         */
        public void onChanged() {
            super.onChanged();
            CursorRecyclerViewAdapter.setDataValid(CursorRecyclerViewAdapter.this, true);
            CursorRecyclerViewAdapter.this.notifyDataSetChanged();
        }

        /**
         * After invalidation the list shows no items until the cursor reports a change or a new
         * cursor is swapped in.
         */
        public void onInvalidated() {
            super.onInvalidated();
            CursorRecyclerViewAdapter.setDataValid(CursorRecyclerViewAdapter.this, false);
            CursorRecyclerViewAdapter.this.notifyDataSetChanged();
        }
    }
}
