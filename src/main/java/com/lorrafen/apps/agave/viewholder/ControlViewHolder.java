/*
 * Re-wraps an existing NodeViewHolder's item view and looks up the control widgets: value fields,
 * status texts, switch, slider and range labels. findViewById returns null for any id the inflated
 * layout lacks, so callers must null-check fields their layout may not have. The backup button is
 * kept private and only hidden when present.
 */
package com.lorrafen.apps.agave.viewholder;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

public class ControlViewHolder extends NodeViewHolder {

    public final EditText initValue;
    public final TextView currentValue;
    public final TextView lastUpdate;
    public final TextView currentStatus;
    public final TextView minimumValue;
    public final TextView maximumValue;
    public final SwitchCompat onOffSwitch;
    public final SeekBar slider;
    private final TextView backupButton;

    public ControlViewHolder(NodeViewHolder holder) {
        super(holder.itemView);
        initValue = holder.itemView.findViewById(R.id.init_val);
        currentValue = holder.itemView.findViewById(R.id.current_val);
        lastUpdate = holder.itemView.findViewById(R.id.lastUpdate);
        currentStatus = holder.itemView.findViewById(R.id.current_status);
        onOffSwitch = holder.itemView.findViewById(R.id.nodeOnOff);
        slider = holder.itemView.findViewById(R.id.node_slider);
        minimumValue = holder.itemView.findViewById(R.id.minimum_val);
        maximumValue = holder.itemView.findViewById(R.id.maximum_val);
        backupButton = holder.itemView.findViewById(R.id.btn_save_backup);
        // Some layouts have no backup button, so it is hidden only when the lookup found one.
        if (backupButton != null)
            backupButton.setVisibility(View.GONE);
    }
}
