/*
 * Lists profiles from a cursor, showing the name from column 1 with a default icon. Click, long
 * click and remove requests go to an optional ProfileActionListener, along with the id from column
 * 0 and the shown name. Every profile except the current one in AgavePrefs gets a remove button. A
 * removal is refused with a toast while the cursor holds only one row. The adapter only reports
 * these actions, and switching or deleting a profile is left to the listener.
 */
package com.lorrafen.apps.agave.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.viewholder.ProfileViewHolder;
import com.lorrafen.apps.agave.data.store.ProfileDataSource;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agaveshared.adapter.CursorRecyclerAdapter;

public class ProfileListAdapter extends CursorRecyclerAdapter {
	private String tag = "ProfileListAdapter";
	private final Context context;
    private final ProfileDataSource profileRepo;
    private ProfileActionListener listener;

	public ProfileListAdapter(final Cursor cursor, final Context context) {
		super(cursor);
		this.context = context;
		setHasStableIds(true);
        profileRepo = new ProfileDataSource(this.context);
	}

	@Override
	public void bindView(final RecyclerView.ViewHolder viewHolder, final Cursor cursor) {
		bindProfileViewHolder((ProfileViewHolder) viewHolder, cursor);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
			final int viewType) {
		return (createProfileViewHolder(parent, viewType));
	}

	public ProfileViewHolder createProfileViewHolder(final ViewGroup parent,
			final int viewType) {
        final ProfileViewHolder holder = new ProfileViewHolder(LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.item_profile_row, parent, false));
		return (holder);
	}

	public void bindProfileViewHolder(final ProfileViewHolder holder, final Cursor cursor) {
        holder.name.setText(cursor.getString(1));
        holder.image.setImageResource(R.drawable.icon_default_agave);

        // Captured as final so each handler below reports this row's id. Each bind installs fresh
        // handlers, so a recycled holder never keeps an old row's id on click or long click.
        final int profileId = cursor.getInt(0);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The name is read back from the TextView at click time, so it is the text set
                    // by the latest bind.
                    listener.onProfileClick(profileId, holder.name.getText().toString());
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onProfileLongClick(profileId, holder.name.getText().toString());
                    // Returning true consumes the long press. With no listener the method returns
                    // false and the press is not consumed.
                    return true;
                }
                return false;
            }
        });


        // The current profile gets no delete button, so it cannot be removed from this list.
        if(profileId != AgavePrefs.getCurrentProfile(context)) {
            holder.delete.setVisibility(View.VISIBLE);
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count is read from the captured cursor at click time. For example, with
                    // one row left the toast is shown and the listener is not called.
                    if(cursor.getCount() <= 1){
                        Toast.makeText(context, "Can not remove last profile", Toast.LENGTH_SHORT).show();
                    }else if (listener != null) {
                            listener.onProfileRemove(profileId, holder.name.getText().toString());
                    }
                }
            });
        }else{
            // GONE lets the row take back the button's space. Any handler left from an earlier
            // binding stays attached to the hidden button.
            holder.delete.setVisibility(View.GONE);
        }

	}

    /**
     * Handlers read this field on each event, so a listener set after rows are bound still
     * receives later actions.
     */
    public void setListener(ProfileActionListener listener) {
        this.listener = listener;
    }

    public interface ProfileActionListener{
        void onProfileClick(int profileId, String profileName);
        void onProfileLongClick(int profileId, String profileName);
        void onProfileRemove(int profileId, String profileName);
    }
}
