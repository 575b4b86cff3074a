/*
 * Shows an array of strings as RecyclerView rows and narrows them with a text filter. The code
 * never writes to items; it keeps the list shown of indexes into that array, which getItemCount,
 * onBindViewHolder and getItemId all read, so row position p shows items[shown.get(p)]. The
 * constructor fills shown with every index, and the filter's publishResults later replaces it and
 * redraws the list. Taps go to whichever listener was set when each holder was made.
 */
package com.lorrafen.apps.agave.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrafen.apps.agave.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a fixed array of names, one row each with the name in R.id.folder. The filter
 * narrows the shown rows to the names that contain the typed text, ignoring case.
 */
public class StringListAdapter extends RecyclerView.Adapter implements Filterable {
    private static String TAG = "StringListAdapter";

    private final String[] items;
    private final int layoutResId;
    /**
     * Indexes into items of the rows shown, in array order.
     */
    private final List<Integer> shown = new ArrayList<>();

    private OnItemClickListener listener;

    /**
     * -1 keeps the layout's own row background.
     */
    private int backgroundResId = -1;

    private Filter filter;

    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    /**
     * Each holder sets itself as its row's click handler once, when it is made, and passes on only
     * the tapped view, so the listener gets no position or index and must read what it needs from
     * that view, such as the text in folderName.
     */
    public static class StringViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final OnItemClickListener clickListener;
        public final TextView folderName;
        final View itemView;

        public StringViewHolder(View view, OnItemClickListener listener) {
            super(view);
            clickListener = listener;
            folderName = view.findViewById(R.id.folder);
            itemView = view;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(v);
            } else {
                // With no listener, a tap only shows a long toast and nothing else happens.
                Toast.makeText(v.getContext(), "No Listener Implemented in StringAdapter", Toast.LENGTH_LONG).show();
            }
        }
    }

    public StringListAdapter(String[] items, int layoutResId) {
        this.items = items;
        this.layoutResId = layoutResId;
        // A null array leaves shown empty, so the list has no rows; an array of three names gives
        // shown = [0, 1, 2].
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                shown.add(i);
            }
        }
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedBackground(int backgroundResId) {
        this.backgroundResId = backgroundResId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        // The listener is read when the holder is made, so it must be set before the list is
        // shown.
        return new StringViewHolder(itemView, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StringViewHolder row = (StringViewHolder) holder;
        // The position is mapped through shown: after filtering {"Den", "Kitchen", "Office"} by
        // "en", shown is [0, 1], so position 1 shows "Kitchen".
        row.folderName.setText(items[shown.get(position)]);
        // The background is applied on every bind, so a recycled row gets it again.
        if (backgroundResId != -1) {
            row.itemView.setBackgroundResource(backgroundResId);
        }
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    /**
     * A row's id is its index in the full array, so it stays the same while filtering.
     */
    @Override
    public long getItemId(int position) {
        return shown.get(position);
    }

    @Override
    public Filter getFilter() {
        // The filter is built on first use and kept, so every later call returns the same
        // instance.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Matching runs on the Filter's worker thread and only builds a new index
                    // list; shown is not touched until publishResults runs on the main thread.
                    List<Integer> matches = new ArrayList<>();
                    // A null constraint becomes the empty string, which every name contains, so
                    // clearing the text brings back every row.
                    String text = constraint == null ? "" : constraint.toString().toLowerCase();
                    if (items != null) {
                        for (int i = 0; i < items.length; i++) {
                            // Both sides are lowercased with the default locale, so "KIT" matches
                            // "Kitchen".
                            if (items[i].toLowerCase().contains(text)) {
                                matches.add(i);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // shown is replaced in place, and notifyDataSetChanged redraws every row
                    // because no finer change is reported.
                    shown.clear();
                    shown.addAll((List<Integer>) results.values);
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
