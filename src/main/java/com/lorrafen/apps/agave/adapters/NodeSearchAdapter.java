/*
 * Binds search-result cursor rows to the shared node row layout. Each row's node is looked up in
 * the node store and passed to one of three binders. Family 4 goes to the view builder, family 10
 * to the failure builder, and every other family to the general binder. The constructor builds all
 * binders and data sources once, with the adapter's context.
 */
package com.lorrafen.apps.agave.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.viewholder.NodeViewHolder;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.PropertyDataSource;
import com.lorrafen.apps.agave.utils.db.NodeFailureBuilder;
import com.lorrafen.apps.agave.utils.db.NodeViewBinder;
import com.lorrafen.apps.agave.utils.db.NodeViewBuilder;
import com.lorrafen.apps.agaveshared.adapter.CursorRecyclerAdapter;
import com.lorrafen.apps.agaveshared.model.Node2;

/**
 * Search results. Each row refers to a node by the address in column 2, and its binder is chosen
 * by node family.
 */
public class NodeSearchAdapter extends CursorRecyclerAdapter {
	private String tag = "NodeRecyclerAdapter";
	private final Context context;
    private final NodeViewBuilder nodeViewBuilder;
    private final NodeViewBinder nodeViewBinder;
    private final NodeDataSource nodeStore;
    private final PropertyDataSource propertyStore;
    private final NodeFailureBuilder nodeFailureBuilder;

	public NodeSearchAdapter(final Cursor cursor, final Context context) {
		super(cursor);
		this.context = context;
        propertyStore = new PropertyDataSource(this.context);
        nodeStore = new NodeDataSource(this.context);
		nodeViewBuilder = new NodeViewBuilder(this.context, false);
		nodeFailureBuilder = new NodeFailureBuilder(this.context, false);
        nodeViewBinder = new NodeViewBinder(this.context, false);
		// With stable ids enabled, getItemId must give each result row a fixed id across cursor
		// changes.
		setHasStableIds(true);
	}

	@Override
	public void bindView(final RecyclerView.ViewHolder viewHolder, final Cursor cursor) {
		bindNodeViewHolder((NodeViewHolder) viewHolder, cursor);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
			final int viewType) {
		return (createNodeViewHolder(parent, viewType));
	}

	public NodeViewHolder createNodeViewHolder(final ViewGroup parent,
			final int viewType) {
        // viewType is not used. Every result uses item_node_base and gets its real content only
        // when bound.
        return new NodeViewHolder(LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.item_node_base, parent, false));
	}

	public void bindNodeViewHolder(final NodeViewHolder holder, final Cursor cursor) {
		ViewGroup parent = holder.itemView.findViewById(R.id.node_content);
        // Clears views left by the recycled holder's previous row before the chosen binder fills
        // the area again.
        parent.removeAllViews();

        // Search rows keep the node address in column 2, while the main node list reads it from
        // column 1.
        Node2 node = nodeStore.getNodeByAddress(cursor.getString(2));
        try {
            // Families are tested in order. For example, a family 10 node fails the first test and
            // is bound as a failure row.
            if (node.getFamily() == 4) {
                nodeViewBuilder.bindNode(parent, holder, node);
            } else if (node.getFamily() == 10) {
                nodeFailureBuilder.bind(parent, holder, node);
            } else {
                nodeViewBinder.bind(parent, holder, node);
            }
        }catch (NullPointerException e){
            if(AgaveApplication.getInstance().paused) {
                e.printStackTrace();
            }
        }
	}
}
