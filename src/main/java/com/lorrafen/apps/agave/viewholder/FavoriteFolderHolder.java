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
     * Fixed at three; index i maps to nodeDetails_(i+1).
     */
    public final TextView detailViews[] = new TextView[3];
    private final ImageView onOff;
    private final TextView lastRunTime;
    private final TextView lastFinishTime;
    private final TextView nextRunTime;

    /**
     * Builds over the given holder's itemView; absent ids leave fields null.
     */
    public FavoriteFolderHolder(NodeViewHolder holder) {
        super(holder.itemView);

        this.status = (TextView) holder.itemView.findViewById(R.id.nodeStatus);
        detailViews[0] = (TextView) holder.itemView.findViewById(R.id.nodeDetails_1);
        detailViews[1] = (TextView) holder.itemView.findViewById(R.id.nodeDetails_2);
        detailViews[2] = (TextView) holder.itemView.findViewById(R.id.nodeDetails_3);
        onOff = (ImageView) holder.itemView.findViewById(R.id.nodeOnOff);
        lastRunTime = (TextView) holder.itemView.findViewById(R.id.lastRunTime);
        lastFinishTime = (TextView) holder.itemView.findViewById(R.id.lastFinishTime);
        nextRunTime = (TextView) holder.itemView.findViewById(R.id.nextRunTime);
    }
}
