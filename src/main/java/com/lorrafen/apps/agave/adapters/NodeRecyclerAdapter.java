/*
 * Binds cursor rows to a shared row layout whose content area is rebuilt on each bind. Column 4
 * decides whether a row is a scene or a node, and column 1 holds the key used to load it from the
 * matching data source. Scenes go to the scene binder, and nodes go to one of two node binders
 * chosen by family. The constructor builds every binder and data source once, all with the same
 * context.
 */
package com.lorrafen.apps.agave.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.objects.SwitchScene;
import com.lorrafen.apps.agave.viewholder.NodeViewHolder;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.utils.db.NodeViewBinder;
import com.lorrafen.apps.agave.utils.db.NodeViewBuilder;
import com.lorrafen.apps.agave.utils.db.SceneItemBinder;
import com.lorrafen.apps.agaveshared.adapter.CursorRecyclerAdapter;
import com.lorrafen.apps.agaveshared.model.Node2;

public class NodeRecyclerAdapter extends CursorRecyclerAdapter {
	private String tag = "NodeRecyclerAdapter";
	private final Context context;
    private final NodeViewBuilder nodeViewBuilder;
    private final NodeViewBinder nodeViewBinder;
    private final NodeDataSource nodeStore;
    private final SceneDataSource sceneStore;
    private final SceneItemBinder sceneBinder;

	public NodeRecyclerAdapter(final Cursor cursor, final Context context) {
		super(cursor);
		this.context = context;
        nodeStore = new NodeDataSource(this.context);
        sceneStore = new SceneDataSource(this.context);
		nodeViewBuilder = new NodeViewBuilder(this.context, false);
		nodeViewBinder = new NodeViewBinder(this.context, false);
        sceneBinder = new SceneItemBinder(this.context, false);
		// With stable ids enabled, RecyclerView expects getItemId to return the same id for a row
		// across data changes.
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
        // Every row uses item_node_base. The kind-specific views are added into its node_content
        // area at bind time, so viewType is not used.
        final NodeViewHolder holder = new NodeViewHolder(LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.item_node_base, parent, false));
		return (holder);
	}

	public void bindNodeViewHolder(final NodeViewHolder holder, final Cursor cursor) {
		// node_content is the slot in item_node_base that every binder fills.
		ViewGroup parent = holder.itemView.findViewById(R.id.node_content);
        // Holders are recycled, so views left by a previous row's binder must be removed before
        // the next binder adds its own, or they would stack up.
        parent.removeAllViews();

        // Rows with "0" in column 4 hold a scene, the others a node
        if(cursor.getString(4).equals("0")) {
            // In this branch column 1 is the scene key. In the node branch below the same column
            // is the node address.
            SwitchScene scene = new SwitchScene(sceneStore.getScene(cursor.getString(1)), context);
            sceneBinder.bindScene(parent, holder, scene);
        }else {
            Node2 node = nodeStore.getNodeByAddress(cursor.getString(1));
            // Only family 4 nodes go to nodeViewBuilder. Every other family is bound by nodeViewBinder.
            if (node.getFamily() == 4) {
                nodeViewBuilder.bindNode(parent, holder, node);
            } else {
                nodeViewBinder.bind(parent, holder, node);
            }
        }
	}

}
