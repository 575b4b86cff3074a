package com.lorrafen.apps.agave.viewholder;

import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

/**
 * Viewholder for for a row with fixed data.
 * Includes an icon, Name and status message.
 * Not intended for on/off interaction.
 *
 */
public class MeterRow extends NodeViewHolder {

    public final TextView total;
    public final TextView status;
    private final ImageView onOff;
    public final TextView batteryLevel;
    public final ImageView batteryIcon;

    public MeterRow(NodeViewHolder holder) {
        super(holder.itemView);

        this.status = holder.itemView.findViewById(R.id.nodeStatus);
        this.total = holder.itemView.findViewById(R.id.nodeTotal);
        this.onOff = holder.itemView.findViewById(R.id.nodeOnOff);

        // Battery views are null in layouts without them.
        this.batteryLevel = holder.itemView.findViewById(R.id.battery_level);
        this.batteryIcon = holder.itemView.findViewById(R.id.battery_icon);
    }
}
