package com.lorrafen.apps.agave.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter over plain strings. The row layout (list_padded or list_standard) is a single
 * TextView, which ArrayAdapter fills with each string for both the closed spinner and its
 * drop-down list.
 */
public class StringArrayAdapter extends ArrayAdapter<String> {

    public StringArrayAdapter(Context context, int layoutResId, List<String> items) {
        super(context, layoutResId, items);
    }
}
