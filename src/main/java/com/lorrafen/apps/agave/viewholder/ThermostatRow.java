/*
 * Wraps a thermostat row from an existing NodeViewHolder, caching the up/down images and the
 * status and set-point text views.
 */
package com.lorrafen.apps.agave.viewholder;

import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

/**
 *  Viewholder for a thermostat node.
 * Includes temperature up/down buttons, set points, and a status message.
 */
public class ThermostatRow extends NodeViewHolder {
    public final TextView status;
    public final TextView setTemp;
    public final TextView setTemp2;
    /**
     * Mutable per-row state for binding code. active starts true in the constructor and mode
     * starts at the int default of 0.
     */
    public Boolean active;
    public int mode;

    public final ImageView thermoUp;
    public final ImageView thermoDown;

    public ThermostatRow(NodeViewHolder holder) {
        super(holder.itemView);

        this.thermoUp = holder.itemView.findViewById(R.id.thermoUp);
        this.thermoDown = holder.itemView.findViewById(R.id.thermoDown);
        this.status = holder.itemView.findViewById(R.id.nodeStatus);
        this.setTemp = holder.itemView.findViewById(R.id.setTemp);
        this.setTemp2 = holder.itemView.findViewById(R.id.setTemp2);
        this.active = true;
    }
}
