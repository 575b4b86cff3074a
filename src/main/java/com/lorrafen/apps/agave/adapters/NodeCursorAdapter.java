package com.lorrafen.apps.agave.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.objects.SwitchScene;
import com.lorrafen.apps.agave.viewholder.NodeViewHolder;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.utils.db.SceneItemBinder;
import com.lorrafen.apps.agaveshared.adapter.CursorRecyclerAdapter;

/**
 * Scene list over a cursor of (_id, address) rows, such as the merged cursor NodesActivity
 * builds. Each row looks its scene up by the address in column 1 and binds it in the shared
 * item layout.
 */
public class NodeCursorAdapter extends CursorRecyclerAdapter {
	private String tag = "NodeCursorAdapter";
	private final Context context;
    private final SceneDataSource sceneRepo;
    private final SceneItemBinder sceneBinder;

	public NodeCursorAdapter(final Cursor cursor, final Context context) {
		super(cursor);
		this.context = context;
        sceneRepo = new SceneDataSource(this.context);
        sceneBinder = new SceneItemBinder(this.context, false);
		// Stable ids are declared, so a row's id must stay the same for as long as the row is in
		// the cursor.
		setHasStableIds(true);
	}

	@Override
	public void bindView(final RecyclerView.ViewHolder viewHolder, final Cursor cursor) {
		bindSceneViewHolder((NodeViewHolder) viewHolder, cursor);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
			final int viewType) {
		return new NodeViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_node_base, parent, false));
	}

	public void bindSceneViewHolder(final NodeViewHolder holder, final Cursor cursor) {
		ViewGroup parent = holder.itemView.findViewById(R.id.node_content);
        // Holders are recycled, so the previous row's content is cleared before binding.
        parent.removeAllViews();

        SwitchScene scene = new SwitchScene(sceneRepo.getScene(cursor.getString(1)), context);
        sceneBinder.bindScene(parent, holder, scene);
	}
}
