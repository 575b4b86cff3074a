/*
 * Room row holder built from an existing GenericViewHolder's item view. It caches the root plus
 * the image, name, current-room text and the selected checkmark. rootView is the same object as
 * itemView.
 */
package com.lorrafen.apps.agave.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

public class RoomViewHolder extends GenericViewHolder {

    public final View rootView;
    public final ImageView image;
    public final TextView name;
    public final TextView description;
    public final ImageView checkmark;

    public RoomViewHolder(GenericViewHolder holder) {
        super(holder.itemView);
        this.rootView = holder.itemView;
        this.image = holder.itemView.findViewById(R.id.nodeImage);
        this.name = holder.itemView.findViewById(R.id.nodeName);
        this.description = holder.itemView.findViewById(R.id.node_current_room);
        this.checkmark = holder.itemView.findViewById(R.id.node_room_selected);
     }
}
