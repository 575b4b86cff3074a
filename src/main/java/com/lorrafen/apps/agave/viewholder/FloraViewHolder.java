/*
 * Wraps a Flora sensor row from an existing NodeViewHolder, adding its status and detail text
 * views under Flora-specific ids rather than the shared nodeStatus.
 */
package com.lorrafen.apps.agave.viewholder;

import android.widget.TextView;

import com.lorrafen.apps.agave.R;

/**
 * Viewholder for Flora sensor.
 *
 */
public class FloraViewHolder extends NodeViewHolder {

    public final TextView status;
    public final TextView detail;

    public FloraViewHolder(NodeViewHolder holder) {
        super(holder.itemView);

        this.status = holder.itemView.findViewById(R.id.nodeStatus1Flora);
        this.detail = holder.itemView.findViewById(R.id.nodeDetailFlora);
    }
}
