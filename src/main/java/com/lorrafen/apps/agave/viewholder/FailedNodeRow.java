/*
 * Reuses an existing NodeViewHolder's row view and adds its status text and two action views for
 * details and removal. The base fields are looked up again on that same view.
 */
package com.lorrafen.apps.agave.viewholder;

import android.widget.TextView;

import com.lorrafen.apps.agave.R;

public class FailedNodeRow extends NodeViewHolder {

    public final TextView status;
    public final TextView sendDetails;
    public final TextView sendRemove;

    public FailedNodeRow(NodeViewHolder nodeViewHolder) {
        super(nodeViewHolder.itemView);
        this.status = nodeViewHolder.itemView.findViewById(R.id.nodeStatus);
        this.sendDetails = nodeViewHolder.itemView.findViewById(R.id.btnSendDetails);
        this.sendRemove = nodeViewHolder.itemView.findViewById(R.id.btnSendRemove);
    }
}
