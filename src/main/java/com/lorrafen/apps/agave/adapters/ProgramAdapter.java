package com.lorrafen.apps.agave.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.objects.IsyVariable;
import com.lorrafen.apps.agave.viewholder.NodeViewHolder;
import com.lorrafen.apps.agave.data.store.VariableDataSource;
import com.lorrafen.apps.agave.utils.db.VariableViewBinder;
import com.lorrafen.apps.agaveshared.adapter.CursorRecyclerAdapter;

/**
 * Variable list over a cursor of agave_variables rows. Each row loads its variable by the _id in
 * column 0 and binds it with a list-mode VariableViewBinder, which reports edits to the listener.
 */
public class ProgramAdapter extends CursorRecyclerAdapter {
	private String tag = "ProgramAdapter";
	private final Context context;
    private final VariableDataSource variableRepo;
    private final VariableViewBinder variableBinder;

	public ProgramAdapter(final Cursor cursor, final Context context, final VariableViewBinder.EditingListener listener) {
		super(cursor);
		this.context = context;
        variableRepo = new VariableDataSource(this.context);
        variableBinder = new VariableViewBinder(this.context, listener, false);
	}

	@Override
	public void bindView(final RecyclerView.ViewHolder viewHolder, final Cursor cursor) {
		bindVariableViewHolder((NodeViewHolder) viewHolder, cursor);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
			final int viewType) {
		return new NodeViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_node_base, parent, false));
	}

	public void bindVariableViewHolder(final NodeViewHolder holder, final Cursor cursor) {
		ViewGroup parent = holder.itemView.findViewById(R.id.node_content);
        // Holders are recycled, so the previous row's content is cleared before binding.
        parent.removeAllViews();

        IsyVariable variable = new IsyVariable(variableRepo.getVariable(cursor.getInt(0)), context);
        variableBinder.bindVariable(parent, holder, variable);
	}
}
