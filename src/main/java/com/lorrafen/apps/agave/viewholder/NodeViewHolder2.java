/*
 * Looks up a node's image, name and favorite icon from an item view. Both constructors run the
 * same lookups; one takes the view directly and the other reuses another GenericViewHolder's view.
 * This class's own itemView field is set to that same view.
 */
package com.lorrafen.apps.agave.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

public class NodeViewHolder2 extends GenericViewHolder {

    public final View itemView;
    public final ImageView image;
    public final TextView name;
    public final ImageView favorite;

    public NodeViewHolder2(View itemView) {
        super(itemView);
        this.itemView = itemView;
        image = itemView.findViewById(R.id.nodeImage);
        name = itemView.findViewById(R.id.nodeName);
        favorite = itemView.findViewById(R.id.imageFavorite);
    }

    public NodeViewHolder2(GenericViewHolder holder) {
        super(holder.itemView);
        itemView = holder.itemView;
        image = holder.itemView.findViewById(R.id.nodeImage);
        name = holder.itemView.findViewById(R.id.nodeName);
        favorite = holder.itemView.findViewById(R.id.imageFavorite);
    }
}
