/*
 * Shows the favorites list from a cursor of mixed favorite types and saves drag reordering back to
 * FavoritesDataSource. Every row inflates the same base layout. bindItem reads the row's type
 * column and uses it to pick the data source and binder that fill the favorite_content container.
 * A row whose lookup throws NullPointerException is replaced by a "missing" row with a Remove
 * button. During a drag, onItemMoved only moves views and records the endpoints. onDragCompleted
 * then writes the new sort orders and requeries the cursor through the handler.
 */
package com.lorrafen.apps.agave.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.adapter.touch.ItemTouchCallback;
import com.lorrafen.apps.agave.viewholder.FailedNodeRow;
import com.lorrafen.apps.agave.viewholder.NodeViewHolder;
import com.lorrafen.apps.agave.data.store.ClimateDataSource;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.ProgramDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.data.store.VariableDataSource;
import com.lorrafen.apps.agave.objects.IsyVariable;
import com.lorrafen.apps.agave.objects.ProgramNode;
import com.lorrafen.apps.agave.objects.SwitchScene;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.db.ClimateItemBuilder;
import com.lorrafen.apps.agave.utils.db.FavoriteItemBinder;
import com.lorrafen.apps.agave.utils.db.NodeFailureBuilder;
import com.lorrafen.apps.agave.utils.db.NodeViewBinder;
import com.lorrafen.apps.agave.utils.db.NodeViewBuilder;
import com.lorrafen.apps.agave.utils.db.SceneItemBinder;
import com.lorrafen.apps.agave.utils.db.VariableViewBinder;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.adapter.CursorRecyclerAdapter;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.data.weather.WeatherField;

public class FavoriteAdapter extends CursorRecyclerAdapter implements ItemTouchCallback {
    private final String TAG = "FavoriteRecyclerAdapter";
    private final Handler handler;
    private final Context context;

    int moveCount;
	/**
	 * Both are -1 when no drag is in progress. dragFrom is fixed at the first move of a gesture,
	 * and dragTo follows the latest move.
	 */
	private long dragFrom;
	private long dragTo;

    private final NodeDataSource nodeStore;
	private final ProgramDataSource programStore;
	private final SceneDataSource sceneStore;
	private final VariableDataSource variableStore;

	private final FavoritesDataSource favoriteStore;
	private final NodeViewBuilder nodeViewBuilder;
    private final NodeFailureBuilder nodeFailureBuilder;
	private final NodeViewBinder defaultBinder;
    private final FavoriteItemBinder favoriteBinder;
	private final SceneItemBinder sceneBinder;
	private final VariableViewBinder variableBinder;

	private final ClimateItemBuilder weatherBinder;

	private final IconMapper iconHelper;
	/**
	 * Set only when a cursor is passed to the constructor. With a null cursor it stays 0.
	 */
	private int typeColumnIndex;
	private int viewType;

	private Boolean dragging;
	public FavoriteAdapter(Cursor c, Context context) {
		super(c);
		handler = new Handler();
		moveCount = 0;
		dragFrom = -1;
		dragTo = -1;
		viewType = 0;
		dragging = false;
		
		this.context = context;

        this.nodeStore = new NodeDataSource(this.context);
		this.sceneStore = new SceneDataSource(this.context);
		this.programStore = new ProgramDataSource(this.context);
		this.variableStore = new VariableDataSource(this.context);

		this.nodeViewBuilder = new NodeViewBuilder(this.context, true);
        this.nodeFailureBuilder = new NodeFailureBuilder(this.context, true);
		this.defaultBinder = new NodeViewBinder(this.context, true);
		this.favoriteBinder = new FavoriteItemBinder(this.context);
		this.sceneBinder = new SceneItemBinder(this.context, true);
		this.variableBinder = new VariableViewBinder(this.context, true);

		this.weatherBinder = new ClimateItemBuilder(this.context);
		this.favoriteStore = new FavoritesDataSource(this.context);
		if (c != null){
			// getColumnIndex returns -1 when the column is missing, and an index of 0 is also
			// mapped to -1 here.
			this.typeColumnIndex = c.getColumnIndex("_type") != 0 ? c.getColumnIndex("_type"): -1 ;
		}
		this.iconHelper = new IconMapper(this.context);
	}
    
    /**
     * Records the position and always reports type 0, so every row uses item_favorite_base.
     */
    @Override 
    public int getItemViewType(int position) {
    	viewType = position;
    	return 0;
    }

	public void bindItem(final NodeViewHolder holder, Cursor cursor) {
		// Read outside the try block, so a failure here is not handled by the missing-row
		// fallback.
		final int type = cursor.getInt(this.typeColumnIndex);
		ViewGroup group = holder.itemView.findViewById(R.id.favorite_content);

		// Holders are recycled, so earlier content is removed before the new binder adds its
		// views.
		group.removeAllViews();
		
		AgaveLogger.debug(TAG, "TYPE : " + type);

		try {
			// Type codes: 0 scene, 9999 program folder, 9998 program, 9997 variable, 9996 weather.
			// Any other value is a node looked up by the address in column 1.
			if (type == 0) {
				final SwitchScene switchScene = new SwitchScene(sceneStore.getScene(cursor.getString(1)), context);
				sceneBinder.bindScene(group, holder, switchScene);
			} else if (type == 9999) {
				final ProgramNode folder = new ProgramNode(this.programStore.getProgramByFid(cursor.getString(1)), context);
                favoriteBinder.bindFolder(group, holder, folder);
			} else if (type == 9998) {
				final ProgramNode program = new ProgramNode(this.programStore.getProgramByFid(cursor.getString(1)), context);
				this.favoriteBinder.bindProgram(group,  holder, program);
			} else if (type == 9997) {
				// Column 1 is "A_B": parts[1] is the first argument to getVariableId and parts[0]
				// the second. For example, "2_15" calls getVariableId(15, 2).
				String[] parts = cursor.getString(1).split("_");
				IsyVariable isyVariable = new IsyVariable(this.variableStore.getVariable(this.variableStore.getVariableId(Integer.parseInt(parts[1]), Integer.parseInt(parts[0]))), context);
				this.variableBinder.bindVariable(group, holder, isyVariable);
			} else if (type == 9996) {
				ClimateDataSource climateStore = new ClimateDataSource(context);
				FavoritesDataSource favoriteStore = new FavoritesDataSource(context);
				// If the weather setting is not "true", the "weather1" favorite is deleted, but
				// the row is still bound this time.
				if (!climateStore.getClimate(climateStore.findIdByNode(WeatherField.ENABLED.getLabel())).getValue().equals("true")) {
					favoriteStore.deleteFavoriteByAddress("weather1");
				}
				this.weatherBinder.bind(group, holder);
			} else {
				final Node2 node = this.nodeStore.getNodeByAddress(cursor.getString(1));

				// Node families 4 and 10 have their own binders; every other family uses the default
				// binder.
				if (node.getFamily() == 4) {
					this.nodeViewBuilder.bindNode(group, holder, node);
				} else if (node.getFamily() == 10) {
                    this.nodeFailureBuilder.bind(group, holder, node);
                } else {
					this.defaultBinder.bind(group, holder, node);
				}
			}

            // On API 18 and below, set the content height from its measured height plus 48dp
            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2){
                // Passing 0 for both specs measures the content unconstrained, so its natural
                // height is used.
                group.measure(0,0);
                ViewGroup.LayoutParams params = group.getLayoutParams();
                float pxHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
                params.height = group.getMeasuredHeight() + (int)pxHeight;
                group.setLayoutParams(params);
            }
			holder.itemView.setSelected(true);

		} catch (NullPointerException ex) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View nodeView = inflater.inflate(R.layout.item_favorite_node_missing, group, false);

			// Saved as a final local so the Remove click handler can delete by this address later.
			final String address = cursor.getString(1);
			group.removeAllViews();
			group.addView(nodeView, 0);

            FailedNodeRow failedNodeRow = new FailedNodeRow(holder);
			failedNodeRow.image.setImageResource(this.iconHelper.getIconForSpecialCode(cursor.getString(1), 0));
			failedNodeRow.sendRemove.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The favorite is deleted and then the cursor is requeried on the handler, so
					// the row disappears.
					favoriteStore.deleteFavoriteByAddress(address);
					handler.post(refreshTask);
				}});

			failedNodeRow.name.setText(cursor.getString(1));
			failedNodeRow.status.setText(Html.fromHtml("Failed to load node. Reload data under settings or " + "<b>Remove</b> node if no longer valid."));

			ex.printStackTrace();
		}
	}

	@Override
	public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
		bindItem((NodeViewHolder)holder, cursor);
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return inflateViewHolder(viewGroup,i);
	}


	public NodeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorite_base, parent, false);
		return new NodeViewHolder(itemView);
	}

	/**
	 * Only the views move here; the database is updated in onDragCompleted.
	 */
	@Override
	public void onItemMoved(int fromPosition, int toPosition) {
		dragging = false;

		if (this.dragFrom == -1){
			this.dragFrom = fromPosition;
		}

		this.dragTo = toPosition;
		notifyItemMoved(fromPosition, toPosition);
	}

	@Override
	public void onItemDismissed(int position) {
	}

	@Override
	public void onDragCompleted() {
		// The cursor still holds the old order, so this first loop renumbers every favorite to its
		// old position, 0 to n-1.
		for(int i = 0; i < getItemCount(); i++){
			favoriteStore.updateFavorite((int)getItemId(i), favoriteStore.getFavorite((int) getItemId(i)).address, i);
		}

		// This replays the drag as neighbour swaps on the old ids. For dragFrom 1 and dragTo 3,
		// step i=1 gives the dragged item 2 and the item at 2 gets 1. Step i=2 gives the dragged
		// item 3 and the item at 3 gets 2. Old positions 0,1,2,3 end with orders 0,3,1,2.
		if (dragFrom < dragTo){
			for (int i = (int) dragFrom; i < dragTo; i++){
				long tmp = getItemId(i + 1);
				new ItemUpdateTask((int) getItemId((int) dragFrom), favoriteStore.getFavorite((int) getItemId((int) dragFrom)).address, i+1).run();	
				new ItemUpdateTask((int) tmp, favoriteStore.getFavorite((int) tmp).address, i).run();
			}

		}else{
			for (int i = (int) dragFrom; i > dragTo; i--){
				long tmp = getItemId(i - 1);
				new ItemUpdateTask((int) getItemId((int) dragFrom), favoriteStore.getFavorite((int) getItemId((int) dragFrom)).address, i-1).run();	
				new ItemUpdateTask((int) tmp, favoriteStore.getFavorite((int) tmp).address, i).run();
			}

		}
		// The requery is posted so the cursor is swapped after this callback returns. The
		// endpoints are then reset for the next drag.
		handler.post(refreshTask);
		AgaveLogger.debug(TAG, "clear");
		dragFrom = -1;
		dragTo = -1;
		dragging = true;
	}

	/**
	 * Holds one favorite's id (position), address (zoneName) and sort order (index). Here it is
	 * run directly, on the calling thread.
	 */
	private class ItemUpdateTask implements Runnable {
		private final int position;
		private final String zoneName;
		private final int index;

		public ItemUpdateTask(int folderId, String name, int sortOrder) {
			this.position = folderId;
			this.zoneName = name;
			this.index = sortOrder;
		}

		@Override
		public void run() {
			favoriteStore.updateFavorite(position, zoneName, index);
		}
	}
	/**
	 * Requeries all favorites and swaps in the new cursor, which redraws the list in stored order.
	 */
	private final Runnable refreshTask = new Runnable(){

		@Override
		public void run() {
			changeCursor(favoriteStore.queryFavorites());
		}};


}
