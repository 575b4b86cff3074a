/*
 * Wraps a smoke bridge row from an existing NodeViewHolder, caching its low-battery and alarm
 * images and a details text view, each looked up by id on the shared item view.
 */
package com.lorrafen.apps.agave.viewholder;

import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

public class SmokeBridgeViewHolder extends NodeViewHolder {
    public final ImageView lowBattery;
    public final ImageView alarm;
    public final TextView details;

    public SmokeBridgeViewHolder(NodeViewHolder node) {
        super(node.itemView);
        lowBattery = node.itemView.findViewById(R.id.imgLowBattery);
        alarm  = node.itemView.findViewById(R.id.imgAlarm);
        details  = node.itemView.findViewById(R.id.txtDetails);
    }
}
