/*
 * Re-wraps a NodeViewHolder's item view and looks up the sensor status text, on/off image and
 * battery level text. Any id the layout lacks leaves that field null.
 */
package com.lorrafen.apps.agave.viewholder;

import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

public class SensorViewHolder extends NodeViewHolder {

    public final TextView status;
    public final ImageView onOff;
    public final TextView batteryLevel;

    public SensorViewHolder(NodeViewHolder holder) {
        super(holder.itemView);
        status = holder.itemView.findViewById(R.id.nodeStatus);
        onOff = holder.itemView.findViewById(R.id.nodeOnOff);
        batteryLevel = holder.itemView.findViewById(R.id.battery_level);
    }
}
