/*
 * Shows an array of strings in a RecyclerView and lets the user reorder them by dragging. The
 * touch helper reports each step through onItemMoved, which swaps the two array slots in place and
 * passes the same array to the OrderChangeListener. Each row shows the string and picks an icon by
 * matching the text exactly. Filtering and dismissal are declared but do nothing.
 */
package com.lorrafen.apps.agave.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.adapter.touch.ItemTouchCallback;

public class ConnectionSortAdapter extends RecyclerView.Adapter implements ItemTouchCallback, Filterable {
    private static String TAG = "ConnectionSortAdapter";

    /**
     * Held by reference, so the swaps in onItemMoved also change the caller's array.
     */
    private final String[] items;

    private final int layoutResId;


	private OrderChangeListener sortListener;

	/**
	 * A value of -1 means row backgrounds are left as they are; any other value is applied in
	 * bindViewHolder.
	 */
	private int backgroundResId = -1;
	/**
	 * dragFrom keeps the first source position of a drag, and dragTo keeps the latest target
	 * position.
	 */
	private long dragFrom = -1;
	private long dragTo = -1;

	/**
	 * Forwards row clicks to its ClickListener, or shows a toast when no listener was given.
	 */
	public static class StringViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener{
        final ClickListener clickListener;
        public final TextView folderName;
		final View itemView;
		final ImageView folderImage;

		public interface ClickListener{
			void onItemClick(View view);
		}

		public StringViewHolder(View view, ClickListener listener) {
			super(view);
			clickListener = listener;
			folderName = view.findViewById(R.id.folder);
			itemView = view;
			folderImage = view.findViewById(R.id.folderImage);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				clickListener.onItemClick(v);
			}else {
				Toast.makeText(v.getContext(), "No Listener Implemented in StringAdapter", Toast.LENGTH_LONG).show();
			}
		}
    }

	public ConnectionSortAdapter(String[] items, int layoutResId) {
		this.items = items;
		this.layoutResId = layoutResId;
	}

	@Override
	public void onItemDismissed(int position) {


	}

	/**
	 * The two slots are swapped rather than shifted, which matches one-step moves. For example,
	 * with {"portal","primary","secondary"}, a move from 0 to 1 leaves
	 * {"primary","portal","secondary"}. The adapter is notified before the array changes.
	 */
	@Override
	public void onItemMoved(int fromPosition, int toPosition) {

		// Only the first move of a gesture sets dragFrom, and later moves update only dragTo.
		if (this.dragFrom == -1){
			this.dragFrom = fromPosition;
		}

		this.dragTo = toPosition;
		notifyItemMoved(fromPosition, toPosition);

		String prev = items[fromPosition];
		String next = items[toPosition];
		items[fromPosition] = next;
		items[toPosition] = prev;
		if (sortListener != null){
			// The listener receives the adapter's own array, not a copy.
			sortListener.onOrderChanged(items);
		}
	}

	@Override
	public void onDragCompleted() {

	}

	public void setOrderChangeListener(OrderChangeListener listener){
		sortListener = listener;
	}
	public interface OrderChangeListener {
		void onOrderChanged(String[] items);
	}

	@Override
	public Filter getFilter() {
		//placeholder
		return null;
	}

	/**
	 * Each holder gets a click listener that does nothing, so the toast fallback in
	 * StringViewHolder is not reached for these rows.
	 */
	public StringViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
		return new StringViewHolder(itemView, new StringViewHolder.ClickListener(){
			@Override
			public void onItemClick(View view) {
			}
			
		});
	}

	public void bindViewHolder(StringViewHolder holder, int position) {
		holder.folderName.setText(items[position]);
		if (backgroundResId != -1){
			holder.itemView.setBackgroundResource(backgroundResId);
		}

        // The match is exact and case-sensitive. Any other text leaves the icon background as the
        // recycled view already had it.
        switch (items[position]){
            case "portal":
            	holder.folderImage.setBackgroundResource(R.drawable.ic_subscription_portal_on_48dp);
                break;
            case "primary":
				holder.folderImage.setBackgroundResource(R.drawable.ic_subscription_primary_on_48dp);
                break;
            case "secondary":
				holder.folderImage.setBackgroundResource(R.drawable.ic_subscription_secondary_on_48dp);
                break;
        }
	}
	
	/**
	 * A null array is treated as an empty list.
	 */
	public int getItemCount() {
		if (items == null){
			return 0;
		}else{
			return items.length;
		}
	}


    @SuppressWarnings("unchecked")
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only produces StringViewHolder instances.
        bindViewHolder((StringViewHolder)holder, position);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
	
}
