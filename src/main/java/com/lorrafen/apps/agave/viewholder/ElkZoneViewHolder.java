/*
 * Caches a zone row's name, definition, status text and icon, found by id in the inflated row, so
 * an adapter can fill them on each bind. An id missing from the layout leaves its field null.
 */
package com.lorrafen.apps.agave.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

public class ElkZoneViewHolder extends RecyclerView.ViewHolder {
     public final TextView name;
     public final TextView definition;
     public final TextView status;
     public final android.widget.ImageView icon;

    public ElkZoneViewHolder(View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.zone_name);
        icon = itemView.findViewById(R.id.zone_icon);
        definition = itemView.findViewById(R.id.zone_definition);
        status = itemView.findViewById(R.id.zone_status);
    }
}
