/*
 * Wraps a program row already held by a NodeViewHolder. It looks up the status, details, on/off
 * image and last-run, last-finish and next-run labels on the same item view.
 */
package com.lorrafen.apps.agave.viewholder;

import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

/**
 * Subclass of NodeViewHolder for displaying program items.
 * Includes an On/Off switch, status message and additional messages for details.
 *
 */
public class FavoriteProgramHolder extends NodeViewHolder {

    public final TextView status;
    public final TextView details;
    public final ImageView onOff;
    public final TextView lastRunTime;
    private final TextView lastFinishTime;
    public final TextView nextRunTime;

    public FavoriteProgramHolder(NodeViewHolder holder) {
        // Calling super with the same item view repeats the base lookups and the image click
        // wiring, so this holder and the one passed in share every widget.
        super(holder.itemView);

        this.status = holder.itemView.findViewById(R.id.nodeStatus);
        this.details = holder.itemView.findViewById(R.id.nodeDetails);
        this.onOff = holder.itemView.findViewById(R.id.nodeOnOff);
        this.lastRunTime = holder.itemView.findViewById(R.id.lastRunTime);
        this.lastFinishTime = holder.itemView.findViewById(R.id.lastFinishTime);
        this.nextRunTime = holder.itemView.findViewById(R.id.nextRunTime);
    }
}
