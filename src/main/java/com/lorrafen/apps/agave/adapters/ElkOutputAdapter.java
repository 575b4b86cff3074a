/*
 * Binds a cursor of Elk output rows to views showing a name, a status label and an on/off switch.
 * For each row, the output number in cursor column 1 is looked up in ElkDataSource for its current
 * status. It is wrapped in an ElkOutputNode, and the node's position is used to find the matching
 * zone object for the names. Flipping the switch by hand turns the output on or off, and tapping
 * the row opens DetailsActivity for that output. Any exception while binding goes to the optional
 * OutputErrorListener.
 */
package com.lorrafen.apps.agave.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.DetailsActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.viewholder.ElkOutputViewHolder;
import com.lorrafen.apps.agave.data.store.ElkDataSource;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.ElkOutputNode;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.adapter.CursorRecyclerAdapter;
import com.lorrafen.apps.agaveshared.model.data.elk.ElkObjectType;
import com.lorrafen.apps.agaveshared.model.data.elk.Zone;

public class ElkOutputAdapter extends CursorRecyclerAdapter {
	private static String TAG = "ElkOutputRecyclerAdapter";

	private final Context context;
	private OutputErrorListener errorListener;
	private final ElkDataSource elkDataStore;
	private final IconMapper iconHelper;

	public interface OutputErrorListener{
		public void onError();
	}

	public ElkOutputAdapter(Cursor c, Context context) {
		super(c);
		this.context = context;
		elkDataStore = new ElkDataSource(this.context);
		iconHelper = new IconMapper(this.context);
	}

	public void bindItem(final ElkOutputViewHolder holder, Cursor cursor) {
		try {
			// Cursor column 1 holds the output number used to fetch the live status.
			final ElkOutputNode node = new ElkOutputNode(elkDataStore.getOutputStatus(cursor.getInt(1)), context);
			Zone zone = elkDataStore.findObject(ElkObjectType.ELK_OUTPUT, node.position, 0);
			holder.name.setText(zone.getDisplayName());
			holder.image.clearAnimation();
			TextView outputName = holder.itemView.findViewById(R.id.output_hint);
			// The secondary hint shows the stored name only when the display name differs from it;
			// otherwise it is blank.
			if(zone.getName().equals(zone.getDisplayName())) {
				outputName.setText("");
			} else {
				outputName.setText(zone.getName());
			}
			
			// Any nonzero state gets the bypass icon, but the label and the switch count only
			// state 1 as on. So state 2 would show the bypass icon with the off label and an
			// unchecked switch.
			if (node.getState() != 0) {
				holder.image.setImageResource(R.drawable.ic_security_elk_bypass);
			} else {
				holder.image.setImageResource(R.drawable.ic_security_elk_no_alert);
			}
			
			// The on and off labels come from AgavePrefs, keyed by the zone's Elk key, with the
			// string resources as defaults.
			holder.status.setText(node.getState() == 1 ? AgavePrefs.getOnStatus(zone.toElkKey(),context.getString(R.string.status_on), context) :  AgavePrefs.getOffStatus(zone.toElkKey(), context.getString(R.string.status_off), context));
			holder.onOff.setChecked(node.getState() == 1 ? true: false);
			// isPressed() limits reactions to user touches. This matters because setChecked above
			// runs while the listener from the holder's previous bind is still attached.
			holder.onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (buttonView.isPressed() && isChecked) {
						node.turnOn(bypassCallback);
					} else if (buttonView.isPressed() && !isChecked) {
						node.turnOff(bypassCallback);
					}
				}

			});

			holder.itemView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					ButtonFeedback.getInstance(context).playClickFeedback(holder.itemView);
					Intent intent = new Intent(context, DetailsActivity.class);
					// The output position is passed as a string extra.
					intent.putExtra("ELK_Output", ""+node.position);
					// The context must be an Activity for the scene transition cast to succeed.
					context.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(
	                        (Activity) context).toBundle());
				}
			});
		} catch (Exception e) {
			// Errors such as a failed lookup or a null zone end here. The row stays as it was, and
			// the listener, if set, is told.
			if (errorListener != null){
				errorListener.onError();
			}
			// The stack trace is printed only while the application's paused flag is set.
			if (AgaveApplication.getInstance().paused){
				e.printStackTrace();
			}
		}
	}

	@Override
	public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
		bindItem((ElkOutputViewHolder)holder, cursor);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return inflateViewHolder(viewGroup,i);
	}

	public ElkOutputViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_elk_output, parent, false);
		return new ElkOutputViewHolder(itemView);
	}
	

	public void setErrorListener(OutputErrorListener listener){
		errorListener = listener;
	}

	/**
	 * Both results of turnOn and turnOff are ignored here.
	 */
	private final ActionCallback bypassCallback = new ActionCallback(){

		@Override
		public void onSuccess() {
		}

		@Override
		public void onFailure() {
		}};
}
