/*
 * Profile row holder that redeclares image, name and itemView and adds a delete image. It looks up
 * the same ids as NodeViewHolder, so its own fields and the inherited ones point to the same
 * views.
 */
package com.lorrafen.apps.agave.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

public class ProfileViewHolder extends NodeViewHolder {

    public final ImageView image;
    public final TextView name;
    public View itemView;
    public final ImageView delete;

    public ProfileViewHolder(View view) {
        super(view);
        this.itemView = view;
        this.image = view.findViewById(R.id.nodeImage);
        this.name = view.findViewById(R.id.nodeName);
        this.delete = view.findViewById(R.id.nodeDelete);
    }

}
