/*
 * Wraps a folder row already held by a NodeViewHolder. Lookups on that same item view add its
 * status text, three detail lines, on/off image and last-run, last-finish and next-run labels.
 */
package com.lorrafen.apps.agave.viewholder;

import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

/**
 * Subclass of NodeViewHolder for displaying folder items.
 * Includes an On/Off switch, status message and additional messages for details.
 *
 */
public class FavoriteFolderHolder extends NodeViewHolder {
    public final TextView status;
    /**
     * Has a fixed size of three: indexes 0 to 2 map to nodeDetails_1 to nodeDetails_3, so callers
     * writing detail lines must stay within that range.
     */
    public final TextView detailViews[] = new TextView[3];
    private final ImageView onOff;
    private final TextView lastRunTime;
    private final TextView lastFinishTime;
    private final TextView nextRunTime;

    public FavoriteFolderHolder(NodeViewHolder holder) {
        super(holder.itemView);

        this.status = holder.itemView.findViewById(R.id.nodeStatus);
        detailViews[0] = holder.itemView.findViewById(R.id.nodeDetails_1);
        detailViews[1] = holder.itemView.findViewById(R.id.nodeDetails_2);
        detailViews[2] = holder.itemView.findViewById(R.id.nodeDetails_3);
        onOff = holder.itemView.findViewById(R.id.nodeOnOff);
        lastRunTime = holder.itemView.findViewById(R.id.lastRunTime);
        lastFinishTime = holder.itemView.findViewById(R.id.lastFinishTime);
        nextRunTime = holder.itemView.findViewById(R.id.nextRunTime);
    }
}
