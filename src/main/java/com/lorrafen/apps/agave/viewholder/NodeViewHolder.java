/*
 * Base holder for node rows. It caches the image, the image background and the name, routes taps
 * on the background to the image's click handler, and swaps the row background while
 * ItemTouchHelper drags or swipes it. Subclasses pass an existing holder's item view, which reruns
 * these lookups on the same view.
 */
package com.lorrafen.apps.agave.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.adapter.touch.ItemTouchViewHolder;

public class NodeViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
    public final ImageView image;
    public final ImageView imageBg;
    public final TextView name;
    public View itemView;

    public NodeViewHolder(final View view) {
        super(view);
        this.itemView = view;
        this.image = view.findViewById(R.id.nodeImage);
        this.imageBg = view.findViewById(R.id.nodeImage_bg);
        this.name = view.findViewById(R.id.nodeName);

        // Only layouts with a background image get this wiring. A tap shows the background as
        // pressed and replays the click on the image, so one handler on image serves both views.
        if (imageBg != null) {
            imageBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageBg.setPressed(true);
                    image.callOnClick();
                }
            });
        }

    }

    @Override
    public void onItemSelected() {
        itemView.setBackgroundResource(R.drawable.item_favorite_dark_bg);
    }

    @Override
    public void onItemClear() {
        AgaveApplication.getInstance();
        itemView.setBackgroundResource(R.drawable.item_favorite_bg);
    }
}
