/*
 * Wraps a weather row from an existing NodeViewHolder. It caches text views for current, high and
 * low temperature and forecast conditions, each found by id on the shared item view and null if
 * the layout lacks it.
 */
package com.lorrafen.apps.agave.viewholder;

import android.widget.TextView;

import com.lorrafen.apps.agave.R;

public class WeatherViewHolder extends NodeViewHolder {

    public final TextView currentTemperature;
    public final TextView highTemp;
    public final TextView lowTemp;
    public final TextView forecastConditions;

    public WeatherViewHolder(NodeViewHolder holder) {
        super(holder.itemView);
        this.currentTemperature = holder.itemView.findViewById(R.id.txt_current_temperature);
        this.highTemp = holder.itemView.findViewById(R.id.txt_high_temp);
        this.lowTemp = holder.itemView.findViewById(R.id.txt_low_temp);
        this.forecastConditions = holder.itemView.findViewById(R.id.txt_forcast_conditions);
    }
}
