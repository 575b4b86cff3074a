/*
 * Feeds a list of AccessLevel label/level pairs to an ArrayAdapter. The given layout is inflated
 * for both the closed view and each drop-down row, and the entry's label is written into its
 * R.id.textView child.
 */
package com.lorrafen.apps.agave.access;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

import java.util.List;

public class AccessLevelAdapter extends ArrayAdapter<AccessLevelAdapter.AccessLevel> {
    private final Context context;
    /**
     * The same list is handed to super. getCount and createView read this reference directly
     * rather than going through ArrayAdapter's own storage.
     */
    private final List<AccessLevel> levels;
    private final int layoutResId;

    public AccessLevelAdapter(Context context, int textViewResourceId, List<AccessLevel> objects) {
        super(context, textViewResourceId, objects);
        this.layoutResId = textViewResourceId;
        this.context = context;
        this.levels = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    /**
     * Inflates a new row from layoutResId on every call. Passing false as the third argument
     * applies the parent's layout params without adding the row to the parent.
     */
    private View createView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(layoutResId, parent, false);

        TextView tv = view.findViewById(R.id.textView);
        // If the position is out of range or the label cannot be set, the row shows the literal
        // text Error instead of throwing.
        try {
            tv.setText(levels.get(position).label);
        } catch (Exception e) {
            tv.setText("Error");
        }
        return view;
    }

    @Override
    public int getCount() {
        return levels.size();
    }
    /**
     * An immutable pair of a display label and a numeric level; this adapter reads only the label.
     */
    public static class AccessLevel {
        public final String label;
        public final int level;

        public AccessLevel(String label, int level) {
            this.label = label;
            this.level = level;
        }
    }
}
