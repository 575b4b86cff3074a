/*
 * Binds a cursor of Elk security zones to rows showing the zone name, type label, status and an
 * icon. The rows come from the cursor's columns plus a live ElkZone status fetched by zone number
 * from ElkDataSource. A zone that is not in the NORMAL state gets a long-press dialog that opens
 * ElkKeypadFragment2 for that zone inside ElkActivity. Any exception while binding is reported to
 * the optional ZoneErrorListener.
 */
package com.lorrafen.apps.agave.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.ElkActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.viewholder.ElkZoneViewHolder;
import com.lorrafen.apps.agave.data.store.ElkDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.elk.ElkKeypadFragment2;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.adapter.CursorRecyclerAdapter;
import com.lorrafen.apps.agaveshared.model.data.elk.ElkZone;
import com.lorrafen.apps.agaveshared.model.data.elk.ZoneCircuit;
import com.lorrafen.apps.agaveshared.model.data.elk.ZoneState;
import com.lorrafen.apps.agaveshared.model.data.elk.ZoneType;

public class ElkZoneAdapter extends CursorRecyclerAdapter {
	private static String TAG = "ElkZoneRecyclerAdapter";

	private final Context context;
	private ZoneErrorListener errorListener;
	private final ElkDataSource elkDataStore;
	private final NodeDataSource nodeStore;
	private final IconMapper iconHelper;

	public interface ZoneErrorListener{
		void onError();
	}

	public ElkZoneAdapter(Cursor c, Context context) {
		super(c);
		this.context = context;
		elkDataStore = new ElkDataSource(this.context);
		nodeStore = new NodeDataSource(this.context);
		iconHelper = new IconMapper(this.context);
	}

	public void bindItem(final ElkZoneViewHolder holder, final Cursor cursor) {
		try {
			// Cursor columns used: 1 is the zone number, 3 the name, and 5 the ZoneType ordinal.
			holder.name.setText(cursor.getString(3));
			// An ordinal outside ZoneType.values() throws and falls through to the catch block.
			holder.definition.setText(ZoneType.values()[cursor.getInt(5)].getLabel());
			final ElkZone zone = elkDataStore.getZoneStatus(cursor.getInt(1));

			// A NORMAL zone shows its state label; any other zone shows its circuit label instead.
			if (zone.state == ZoneState.NORMAL) {
				holder.status.setText(zone.state.getLabel());
			} else {
				holder.status.setText(zone.circuit.getLabel());
			}

			int zoneType = cursor.getInt(5);
			
			// && binds tighter than ||, so this means NON_ALARM, or any type from 26 to 31. Those
			// rows get the blue icon whatever their state.
			if (zoneType == ZoneType.NON_ALARM.ordinal() || zoneType >= 26 && zoneType <= 31) {
				holder.icon.setImageResource(R.drawable.ic_security_elk_blue);
			} else {
				switch (zone.state) {
					case BYPASSED:
						holder.icon.setImageResource(R.drawable.ic_security_elk_bypass);
						break;
					case VIOLATED:
					case TROUBLE:
						// A violated or trouble zone whose circuit is OPEN gets the arming icon;
						// otherwise it gets the alert icon.
						if (zone.circuit == ZoneCircuit.OPEN) {
							holder.icon.setImageResource(R.drawable.ic_security_elk_arming);
						} else {
							holder.icon.setImageResource(R.drawable.ic_security_elk_alert);
						}
						break;
					default:
						holder.icon.setImageResource(R.drawable.ic_security_elk_no_alert);
						break;
				}
			}

			// The listener is cleared first so a recycled holder does not keep the long-press from
			// a zone bound earlier.
			holder.icon.setOnLongClickListener(null);
			if (zone.state != ZoneState.NORMAL){
				holder.icon.setOnLongClickListener(new View.OnLongClickListener(){
					@Override
					public boolean onLongClick(View v) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage("Toggle bypass of ( " + holder.name.getText() + " ) zone.");
						builder.setCancelable(true);
						builder.setIcon(R.drawable.icon_default_agave);
						
				        // The adapter must be built with an ElkActivity as its context, or this
				        // cast and replaceFragment will fail.
				        LayoutInflater inflater = ((ElkActivity)context).getLayoutInflater();
			            View startTitle = inflater.inflate(R.layout.alert_dialog_title, null);
			            TextView dialogTitle = startTitle.findViewById(R.id.dialog_title_text);
			            dialogTitle.setText("Bypass Zone");
				        builder.setCustomTitle(startTitle);
  
						builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Continue passes the zone number under "zoneid" to the keypad
								// fragment and swaps it into the zone container.
								ElkKeypadFragment2 fragment = new ElkKeypadFragment2();
								Bundle bundle = new Bundle();
								bundle.putInt("zoneid", zone.zoneNumber);
								fragment.setArguments(bundle);
								((ElkActivity)context).replaceFragment(R.id.elk_fragment_zone_container, fragment);
							}
						});
						// Cancel only closes the dialog.
						builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						builder.show();
						return true;
					}
				});
			}
		
		} catch (Exception e) {

			// A failed lookup or a bad column value leaves the row partly bound; the listener, if
			// set, is told.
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
		bindItem((ElkZoneViewHolder)holder, cursor);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return inflateViewHolder(viewGroup,i);
	}

	public ElkZoneViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_elk_zone, parent, false);
		return new ElkZoneViewHolder(itemView);
	}
	

	public void setErrorListener(ZoneErrorListener listener){
		errorListener = listener;
	}

}
