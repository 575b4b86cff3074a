/*
 * Extends a node row with fan controls: a status line, a slider, an on/off switch and three
 * multi-state speed toggles. It is built from an existing NodeViewHolder and reruns the base
 * lookups on the same item view, so both holders refer to the same widgets. An id absent from the
 * layout gives a null field.
 */
package com.lorrafen.apps.agave.viewholder;

import android.support.v7.widget.SwitchCompat;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;
import com.lorrafen.lib.mstb.MultiStateToggleButton;

public class FanViewHolder extends NodeViewHolder {

    public final TextView status;
    public final SeekBar slider;
    public final SwitchCompat onOff;
    public final MultiStateToggleButton fanSpeed;
    public final MultiStateToggleButton fanSpeed0;
    public final MultiStateToggleButton fanSpeed1;

    public FanViewHolder(NodeViewHolder holder) {
        super(holder.itemView);

        this.status = holder.itemView.findViewById(R.id.nodeStatus);
        this.slider = holder.itemView.findViewById(R.id.nodeSlider);
        this.onOff = holder.itemView.findViewById(R.id.nodeOnOff);
        this.fanSpeed = holder.itemView.findViewById(R.id.nodeFanSpeed);
        this.fanSpeed0 = holder.itemView.findViewById(R.id.nodeFanSpeed0);
        this.fanSpeed1 = holder.itemView.findViewById(R.id.nodeFanSpeed1);
    }
}
