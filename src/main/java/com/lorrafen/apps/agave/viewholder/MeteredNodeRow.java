package com.lorrafen.apps.agave.viewholder;

import android.widget.TextView;

import com.lorrafen.apps.agave.R;

/**
 *  Viewholder for an on/off node with power monitoring.
 * Includes an On/Off switch, seek bar and power notation.
 *
 */
public class MeteredNodeRow extends SwitchNodeRow {

    /**
     * Null when the layout has no power_use view.
     */
    public TextView powerUse;

    /**
     * Builds over the given holder's itemView; the holder itself is not kept.
     */
    public MeteredNodeRow(NodeViewHolder holder) {
        super(holder.itemView);

        this.powerUse = holder.itemView.findViewById(R.id.power_use);
    }
}
