/*
 * Sensor row holder built from a NodeViewHolder's item view. It caches status text, battery level
 * and two on/off controls: an image under nodeOnOff and a switch under nodeOnOffSwitch. Either
 * control is null if the layout lacks it.
 */
package com.lorrafen.apps.agave.viewholder;

import android.support.v7.widget.SwitchCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

public class SensorRow extends NodeViewHolder {
    public final TextView sensorStatus;
    public final ImageView onOff;
    public final SwitchCompat onOffSwitch;
    public final TextView batteryLevel;

    public SensorRow(NodeViewHolder holder) {
        super(holder.itemView);
        this.sensorStatus = holder.itemView.findViewById(R.id.nodeStatusSensor);
        this.onOff = holder.itemView.findViewById(R.id.nodeOnOff);
        this.onOffSwitch = holder.itemView.findViewById(R.id.nodeOnOffSwitch);

        this.batteryLevel = holder.itemView.findViewById(R.id.battery_level);
    }
}
