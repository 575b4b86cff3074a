/*
 * Shows a fixed list of images with captions in a RecyclerView. Row i takes its image from the
 * resource named by ids[i] and its caption from labels[i]. A click on a row is handled by the
 * row's view holder, which passes the row's id string to a small callback created for each holder.
 * That callback forwards it to the adapter's optional ImageListener.
 */
package com.lorrafen.apps.agave.adapters;

import android.content.Context;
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

public class ImageFolderAdapter extends RecyclerView.Adapter implements Filterable {
	private static String tag = "MyFolderAdapter";
	private final Context context;
	private final int layoutId;
	/**
	 * Resource names, one per row, which also set the item count. Because getIdentifier is called
	 * with a null type, each entry must include its resource type, as in type/name form.
	 */
	private final String[] ids;
	/**
	 * Captions matched to ids by index. The array must be at least as long as ids, or binding
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private final String[] labels;
	private ImageListener listener;
    /**
     * -1 means no override, so the inflated layout keeps its own background. Any other value is
     * applied to every bound row.
     */
    private int backgroundRes = -1;

	public ImageFolderAdapter(Context context, String[] ids, String[] labels, int id) {
		this.ids = ids;
		this.labels = labels;
		layoutId = id;
		this.context = context;
	}

    /**
     * The per-holder callbacks read this field on each click, so holders created before a listener
     * is set or replaced still report to the new one.
     */
    public void setListener(ImageListener listener) {
        this.listener = listener;
    }

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		bindImageViewHolder((ImageViewHolder) viewHolder, i);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
			int viewType) {
		return (createImageViewHolder(parent, viewType));
	}

	public ImageViewHolder createImageViewHolder(final ViewGroup parent, final int viewType) {
		// The layout named by layoutId must contain views with the ids imageView and imageDesc,
		// which the holder looks up once here.
		ImageViewHolder viewHolder = new ImageViewHolder(LayoutInflater.from(parent.getContext())
                                            .inflate(layoutId, parent, false), new ImageViewHolder.ImageViewHolderListener() {
            @Override
            public void onClick(final View v, final String id) {
                if (listener != null) {
                    listener.onImageClick(v, id);
                }
            }
        });
		return (viewHolder);
	}

	public void bindImageViewHolder(ImageViewHolder viewHolder, final int position) {
        if (backgroundRes != -1) {
            viewHolder.itemView.setBackgroundResource(backgroundRes);
        }
		// The id is stored on the holder at each bind, so a recycled holder reports the row it
		// currently shows, not the one it was created for.
		viewHolder.name = ids[position];
		viewHolder.descView.setText(labels[position]);
		// getIdentifier returns 0 when no resource matches the name.
		viewHolder.imageView
        .setImageResource(context.getResources().getIdentifier(ids[position], null,
                context.getPackageName()));
	}

	@Override
	public int getItemCount() {
		// A null ids array gives an empty list.
		return (ids == null ? 0 : ids.length);
	}

	@Override
	public Filter getFilter() {
		return (null);
	}


    public static class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView imageView;
        final ImageViewHolderListener listener;
        TextView descView;
        /**
         * Set on every bind and null until the holder is first bound.
         */
        String name;
        final View itemView;

        public ImageViewHolder(View itemView, ImageViewHolderListener clickListener) {
            super(itemView);
            listener = clickListener;
            imageView = itemView.findViewById(R.id.imageView);
            descView = itemView.findViewById(R.id.imageDesc);
            this.itemView = itemView;
            // The holder is its own click handler and forwards clicks together with name.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            if (listener != null) {
                listener.onClick(v, name);
            } else {
                Toast.makeText(v.getContext(), "No Listener Implemented in StringAdapter", Toast.LENGTH_LONG).show();
            }
        }

        public interface ImageViewHolderListener {
            public void onClick(final View v, final String id);
        }
    }

    public interface ImageListener{
        void onImageClick(View v, String id);
    }
}
