/*
 * Wraps a multi-sensor row already held by a NodeViewHolder. It caches text views for sensor,
 * battery, humidity, temperature, luminance, UV and alarm, plus an image for motion.
 */
package com.lorrafen.apps.agave.viewholder;

import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

/**
 *  Viewholder for sensor with many properties.
 *  Includes Multple Status messages.
 *  Not intended for on/Off interaction
 */
public class MultiSensorRow extends NodeViewHolder {

    public final TextView sensorStatus;
    public final TextView batteryStatus;
    public final TextView humidity;
    public final TextView temperature;
    public final TextView luminance;
    public final TextView uv;
    public final TextView alarm;
    public final ImageView motion;

    /**
     * The passed holder supplies only its item view; super repeats the name and image lookups and
     * the background click wiring. Each field below is null when its id is absent from the
     * inflated layout.
     */
    public MultiSensorRow(NodeViewHolder holder) {
        super(holder.itemView);

        this.sensorStatus = holder.itemView.findViewById(R.id.nodeStatusSensor);
        this.batteryStatus = holder.itemView.findViewById(R.id.nodeStatusBattery);
        this.humidity = holder.itemView.findViewById(R.id.nodeStatusHumidity);
        this.temperature = holder.itemView.findViewById(R.id.nodeStatusTemp);
        this.luminance = holder.itemView.findViewById(R.id.nodeStatusLumins);
        this.uv = holder.itemView.findViewById(R.id.nodeStatusUV);
        this.alarm = holder.itemView.findViewById(R.id.nodeSensorAlarm);
        this.motion = holder.itemView.findViewById(R.id.nodeStatusMotion);
    }
}
