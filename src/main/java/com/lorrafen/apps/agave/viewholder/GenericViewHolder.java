/*
 * A plain RecyclerView holder whose package-private constructor lets only classes in this package
 * create one.
 */
package com.lorrafen.apps.agave.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GenericViewHolder extends RecyclerView.ViewHolder {


    GenericViewHolder(View view) {
        super(view);
    }
}
