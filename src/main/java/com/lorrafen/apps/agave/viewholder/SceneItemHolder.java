/*
 * Wraps a scene row from an existing NodeViewHolder, adding its status text and on/off switch,
 * both found by id on the same item view.
 */
package com.lorrafen.apps.agave.viewholder;

import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

public class SceneItemHolder extends NodeViewHolder {
    public final SwitchCompat onOff;
    public final TextView status;

    public SceneItemHolder(NodeViewHolder holder) {
        super(holder.itemView);

        this.status = holder.itemView.findViewById(R.id.nodeStatus);
        this.onOff = holder.itemView.findViewById(R.id.nodeOnOff);
    }
}
