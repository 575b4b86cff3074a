/*
 * Adapts a database Cursor to a RecyclerView through the shared cursor adapter base. Both the row
 * layout and the per-row binding are delegated to a pluggable ItemBinder. Rows are inflated from
 * the binder's layout and wrapped in NodeViewHolder2. bindView forwards each holder and cursor to
 * the binder, and skips binding when no binder was given.
 */
package com.lorrafen.apps.agave.adapter.cursor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrafen.apps.agave.viewholder.GenericViewHolder;
import com.lorrafen.apps.agave.viewholder.NodeViewHolder2;
import com.lorrafen.apps.agave.data.db.source.DataSource;

public class CursorRecyclerAdapter extends com.lorrafen.apps.agaveshared.adapter.CursorRecyclerAdapter<GenericViewHolder> {
    private final DataSource dataSource;
    private final Context context;
    private final ItemBinder binder;

    public CursorRecyclerAdapter(Cursor cursor, Context context, ItemBinder binder) {
        super(cursor);
        this.context = context;
        this.dataSource = new DataSource(this.context);
        this.binder = binder;
    }

    @Override
    public void bindView(GenericViewHolder viewHolder, Cursor cursor) {
        if (binder != null) {
            binder.bindView(viewHolder, cursor);
        }
    }

    @Override
    public GenericViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The layout comes from the binder, so one binder fixes the layout for every row whatever
        // the viewType.
        View view = LayoutInflater.from(parent.getContext()).inflate(binder.getLayoutResId(), parent, false);
        return new NodeViewHolder2(view);
    }

    /**
     * Lets callers supply the row layout and binding logic without subclassing the adapter.
     */
    public interface ItemBinder {
        void bindView(GenericViewHolder viewHolder, Cursor cursor);

        int getLayoutResId();
    }
}
