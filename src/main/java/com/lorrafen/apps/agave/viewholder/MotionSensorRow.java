/*
 * Wraps a motion sensor row from an existing NodeViewHolder. It adds image views for low battery,
 * motion and dusk/dawn state, plus battery and temperature text. All are found by id on the same
 * item view and are null if the layout lacks them.
 */
package com.lorrafen.apps.agave.viewholder;

import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

public class MotionSensorRow extends NodeViewHolder {
    public final ImageView lowBattery;
    public final ImageView motion;
    public final ImageView duskDawn;
    public final TextView batteryLevel;
    public final TextView temperature;

    public MotionSensorRow(NodeViewHolder node) {
        super(node.itemView);
        lowBattery = node.itemView.findViewById(R.id.imgLowBattery);
        motion  = node.itemView.findViewById(R.id.imgMotion);
        duskDawn  = node.itemView.findViewById(R.id.imgDuskDawn);
        batteryLevel  = node.itemView.findViewById(R.id.battery_level);
        temperature = node.itemView.findViewById(R.id.temperature);
    }
}
