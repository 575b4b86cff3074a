/*
 * Holds direct references to an output row's name, status, image and on/off switch, so binding
 * code sets them without looking them up each time. Any view missing from the inflated layout is
 * null.
 */
package com.lorrafen.apps.agave.viewholder;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

public class ElkOutputViewHolder extends RecyclerView.ViewHolder {
    public final TextView name;
    public final TextView status;
    public final ImageView image;
    public final SwitchCompat onOff;

    public ElkOutputViewHolder(View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.elk_output_name);
        status = itemView.findViewById(R.id.elk_output_status);
        image = itemView.findViewById(R.id.elk_output_image);
        onOff = itemView.findViewById(R.id.nodeOnOff);
    }
}
