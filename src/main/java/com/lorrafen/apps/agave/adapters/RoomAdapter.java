/*
 * Binds a caller-owned vector of ConnectionInfo folders to rows inflated from a caller-chosen
 * layout. The constructor keeps the vector reference, so changes to it appear once the adapter is
 * notified. The listener and the row background are set after construction and read later, the
 * background on each bind and the listener on each click. Only getName is shown per row; the whole
 * folder object goes back to the listener.
 */
package com.lorrafen.apps.agave.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;
import com.lorrafen.lib.list.info.ConnectionInfo;

import java.util.Vector;

/**
 * Rooms (controller folders), one row each showing the folder's display name (its name). A tap
 * on the row reports onItemClick. In delete mode each row also shows a remove icon that reports
 * onItemDelete. The mode is fixed when the adapter is built.
 */
public class RoomAdapter extends RecyclerView.Adapter {
    private static String TAG = "RoomAdapter";

    private final Vector<ConnectionInfo> folders;
    private final int layoutResId;
    private final boolean deleteMode;

    private OnFolderActionListener listener;

    /**
     * The value -1 means no background was chosen. Any other resource id is applied to every row
     * on each bind, not only to one selected row.
     */
    private int backgroundResId = -1;

    public interface OnFolderActionListener {
        void onItemClick(View view, ConnectionInfo item);

        void onItemDelete(View view, ConnectionInfo item);
    }

    public static class FolderViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final TextView folderName;
        final ImageView delete;

        public FolderViewHolder(View view) {
            super(view);
            itemView = view;
            folderName = view.findViewById(R.id.folder);
            // This is null when the layout has no nodeDelete view, and onBindViewHolder checks for
            // that before touching it.
            delete = view.findViewById(R.id.nodeDelete);
        }
    }

    public RoomAdapter(Vector<ConnectionInfo> folders, int layoutResId, boolean deleteMode) {
        this.folders = folders;
        this.layoutResId = layoutResId;
        this.deleteMode = deleteMode;
    }

    public void setListener(OnFolderActionListener listener) {
        this.listener = listener;
    }

    public void setSelectedBackground(int backgroundResId) {
        this.backgroundResId = backgroundResId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new FolderViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final FolderViewHolder holder = (FolderViewHolder) viewHolder;
        // The folder is captured at bind time, so each click reports the folder this row showed,
        // even if the vector changes before the tap.
        final ConnectionInfo folder = folders.get(position);

        holder.folderName.setText(folder.getName());
        if (backgroundResId != -1) {
            holder.itemView.setBackgroundResource(backgroundResId);
        }

        // The listener is read at click time, so one set after binding still gets the event.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, folder);
                }
            }
        });

        // Layouts without a remove icon skip this block, so deleteMode has no effect for them.
        if (holder.delete != null) {
            if (deleteMode) {
                holder.delete.setVisibility(View.VISIBLE);
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemDelete(v, folder);
                        }
                    }
                });
            } else {
                holder.delete.setVisibility(View.GONE);
                // Along with GONE, clearing the handler leaves no delete callback on the icon of a
                // row that is not in delete mode.
                holder.delete.setOnClickListener(null);
            }
        }
    }

    /**
     * A null folder list gives an empty list.
     */
    @Override
    public int getItemCount() {
        return folders == null ? 0 : folders.size();
    }
}
