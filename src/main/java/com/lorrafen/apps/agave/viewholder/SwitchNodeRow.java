/*
 * Holds an on/off row's status, slider and switch, looked up by the same three ids whether the row
 * is built from an existing holder or from a raw view.
 */
package com.lorrafen.apps.agave.viewholder;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

/**
 * Viewholder for an on/off node.
 * Includes an On/Off switch, a seek bar, and status message.
 *
 */
public class SwitchNodeRow extends NodeViewHolder {

    public final TextView status;
    public final SeekBar slider;
    public final SwitchCompat onOff;

    public SwitchNodeRow(NodeViewHolder holder) {
        super(holder.itemView);

        this.status = holder.itemView.findViewById(R.id.nodeStatus);
        this.slider = holder.itemView.findViewById(R.id.nodeSlider);
        this.onOff = holder.itemView.findViewById(R.id.nodeOnOff);
    }

    /**
     * Takes the view directly so a row can be built without an existing holder. NodeViewHolder's
     * lookups and click wiring run first in both constructors.
     */
    public SwitchNodeRow(View view) {
        super(view);
        this.status = view.findViewById(R.id.nodeStatus);
        this.slider = view.findViewById(R.id.nodeSlider);
        this.onOff = view.findViewById(R.id.nodeOnOff);
    }
}
