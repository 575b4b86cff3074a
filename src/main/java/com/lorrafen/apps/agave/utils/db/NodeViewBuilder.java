/*
 * Builds the view for one home-automation node row inside a list item. bindNode reads the node's
 * type code and model string and picks one of the private bind methods. That method inflates a
 * favorite or regular layout into parentView, wraps the holder in a row class, and fills labels,
 * icons and listeners from a device wrapper built around the node. The builder keeps state between
 * calls: nodeType and rowView are overwritten on each bindNode, and lastTouchTime is reused by
 * every press-and-release button it wires. Any exception thrown while binding is caught in
 * bindNode and turned into an error row by showFailure, which also offers to send node details or
 * remove the favorite. User actions go out through the wrappers' command methods, whose
 * ActionCallback handlers roll the control back and give feedback on failure.
 */
package com.lorrafen.apps.agave.utils.db;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.DetailsActivity;
import com.lorrafen.apps.agave.HomeActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.ThermostatActivity;
import com.lorrafen.apps.agave.viewholder.FailedNodeRow;
import com.lorrafen.apps.agave.viewholder.MeteredNodeRow;
import com.lorrafen.apps.agave.viewholder.MeterRow;
import com.lorrafen.apps.agave.viewholder.MotionSensorRow;
import com.lorrafen.apps.agave.viewholder.MultiSensorRow;
import com.lorrafen.apps.agave.viewholder.NodeViewHolder;
import com.lorrafen.apps.agave.viewholder.SensorRow;
import com.lorrafen.apps.agave.viewholder.SensorViewHolder;
import com.lorrafen.apps.agave.viewholder.SwitchNodeRow;
import com.lorrafen.apps.agave.viewholder.ThermostatRow;
import com.lorrafen.apps.agave.net.AuthenticatedClient;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.PropertyDataSource;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.AeonMultiSensorDevice;
import com.lorrafen.apps.agave.objects.AeonMultiSensorNode;
import com.lorrafen.apps.agave.objects.AuxStatusNode;
import com.lorrafen.apps.agave.objects.DimmerNode;
import com.lorrafen.apps.agave.objects.DoorLockNode;
import com.lorrafen.apps.agave.objects.EverspringMultiSensorNode;
import com.lorrafen.apps.agave.objects.GoControlNode;
import com.lorrafen.apps.agave.objects.LinkedSwitchNode;
import com.lorrafen.apps.agave.objects.MeterNode;
import com.lorrafen.apps.agave.objects.MimoLiteDevice;
import com.lorrafen.apps.agave.objects.MotionSensorNode;
import com.lorrafen.apps.agave.objects.SensorNode;
import com.lorrafen.apps.agave.objects.SwitchNode;
import com.lorrafen.apps.agave.objects.ThermostatNode2;
import com.lorrafen.apps.agave.objects.ViewUpdateCallback;
import com.lorrafen.apps.agave.utils.AddressHistoryCleaner;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.device.DeviceType;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.lib.callback.MessageListener;
import com.lorrafen.lib.list.ItemList;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

/**
 * One instance serves many rows, and nodeType and rowView are instance fields, so bindNode calls
 * must not interleave; showFailure reads the nodeType left by the bindNode call that invoked it.
 */
public class NodeViewBuilder {
	private final Context context;
	private final LayoutInflater inflater;
	private final IconMapper iconResolver;

	/**
	 * Parsed from the node's type string at the start of each bindNode; most bind methods pass its
	 * subtype to the icon lookup, while a few use fixed codes instead.
	 */
	private DeviceType nodeType;
	/**
	 * Holds the row inflated by the current binder; bindDoorLock searches it for the battery
	 * image, so it must be assigned before that lookup.
	 */
	private View rowView;

	/**
	 * When true, favorite layouts are used, only the icon opens details, and the regular-row
	 * backgrounds are skipped; a null constructor argument leaves it false.
	 */
	private Boolean favorite = false;
	/**
	 * Longest press, in milliseconds, that still counts as a tap on the hold-style buttons: a
	 * release 150 ms after the press acts, one at 250 ms does not.
	 */
	private final int touchWindowMs = 200;
	/**
	 * Written on ACTION_DOWN and read on ACTION_UP by the door lock, contact and alarm buttons;
	 * every row this builder wires shares this one field.
	 */
	private long lastTouchTime;

	private String logTag = "ZWaveNodeBuilder";

	/**
	 * Maximum label length handed to the wrappers' getLabel for most rows.
	 */
	private final int labelLength = 30;

	/**
	 * The context is later cast to Activity for the storage-permission check and the scene
	 * transitions, so it has to be an Activity when those handlers run.
	 */
	public NodeViewBuilder(Context context, Boolean favorite) {
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if(favorite != null) this.favorite = favorite;

		iconResolver = new IconMapper(this.context);
	}

	/**
	 * Chooses a binder by subtype first and model string second. The branches are tested in order,
	 * so a node that matches an earlier subtype never reaches the model-only checks at the end.
	 * For example, subtype 147 with model "12" fails the 147 test and lies outside 148–179, so it
	 * ends in the metered-switch model test or in bindSwitch.
	 */
	public void bindNode(final ViewGroup parentView, NodeViewHolder holder, final Node2 node) {
		nodeType = new DeviceType(node.getType());

		// Subtypes rejected here get no row at all: nothing is inflated and the holder keeps
		// whatever its views already show.
		if(isUnsupported(nodeType, holder)) return;
        // Favorites keep the background from their own layout; regular rows get the list item
        // background.
        if(!favorite) holder.itemView.setBackgroundResource(R.drawable.item_bg);
        // Every binder runs inside this block, so a runtime exception such as a missing property
        // shows the error row instead of escaping to the list.
        try {
			// Pick the row layout by device subtype and device code
			//Thermostat
			if(nodeType.getSubtype() == 140) { bindThermostat(parentView, holder, node);
			} else if(nodeType.getSubtype() == 111) { bindDoorLock(parentView, holder, node);
			} else if(nodeType.getSubtype() == 118) {
				NodeDataSource nodeDataSource = new NodeDataSource(context);
				nodeDataSource.queryNodes("node_primary = " + DatabaseUtils.sqlEscapeString(node.getAddress()), null);

				// Within subtype 118 the model prefix decides: "134.258" and "96.6.1" go to the
				// multi-sensor row, "134.2.9" to the meter row, and anything else to the plain
				// sensor row.
				if(node.getModel().startsWith("134.258") || node.getModel().startsWith("96.6.1")) bindMultiSensor(parentView, holder, node);
				else if(node.getModel().startsWith("134.2.9")) bindMeter(parentView, holder, node);
				else bindSimpleSensor(parentView, holder, node);

			} else if(nodeType.getSubtype() == 147 && node.getModel().equals("11")) { bindContactSensor(parentView, holder, node);
			} else if((nodeType.getSubtype() == 104) || (nodeType.getSubtype() == 137) || (nodeType.getSubtype() == 138)
					|| (nodeType.getSubtype() >= 148 && nodeType.getSubtype() <= 179)) {
				// Model "9" is compared with equals, so a model such as "9.1" does not match it
				// here and goes on to the prefix tests below.
				if(node.getModel().equals("9")) { bindMultiSensor(parentView, holder, node);
				} else if(node.getModel().startsWith("543.3.")) { bindAlarmSwitch(parentView, holder, node);
				} else if(node.getModel().startsWith("265.8194") || node.getModel().startsWith("335.8194") || node.getModel().startsWith("99.18765")) { bindMotionSensor(parentView, holder, node);
				} else bindSimpleSensor(parentView, holder, node);
			} else if(nodeType.getSubtype() == 185) {
				// Here too, model "9" and the "265.8225" prefix take the multi-sensor row; all
				// other models of this subtype get the battery sensor row.
				if(node.getModel().equals("9") || node.getModel().startsWith("265.8225")) { bindMultiSensor(parentView, holder, node);
				} else bindBatterySensor(parentView, holder, node);
			} else if(nodeType.getSubtype() >= 143 && nodeType.getSubtype() <= 146) { bindMeter(parentView, holder, node);
			} else if(nodeType.getSubtype() == 184) { bindAlarmSwitch(parentView, holder, node);
			} else if(node.getModel().startsWith("134.259") || node.getModel().startsWith("134.3.6") || node.getModel().startsWith("634.257.")) { bindMeteredSwitch(parentView, holder, node);
			} else bindSwitch(parentView, holder, node);
		} catch (Exception e) {
			// The full stack trace is rendered to text so that showFailure can put it in the
			// report body.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			showFailure(parentView, holder, node, sw.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the row with an error layout that shows the node's name, type and address. It wires
	 * two buttons: one gathers node details from the server and sends them with the trace, the
	 * other drops the node from favorites and starts HomeActivity.
	 */
	private void showFailure(ViewGroup parentView, NodeViewHolder holder, final Node2 node, final String stackTrace){
		if(favorite) rowView = inflater.inflate(R.layout.item_favorite_node_fail, parentView, false);
		else rowView = inflater.inflate(R.layout.item_node_fail, parentView, false);

		// A binder that failed midway may already have added its row at index 0; clearing first
		// leaves only the error row in the container.
		parentView.removeAllViews();
		parentView.addView(rowView, 0);

		final FailedNodeRow row = new FailedNodeRow(holder);
		// Uses the nodeType set by the bindNode call that failed.
		row.image.setImageResource(iconResolver.getIconForCode(node.getAddress(), nodeType.getSubtype()));
		if(!favorite) row.image.setBackgroundResource(R.drawable.icon_blank);

		row.name.setText(node.getName());

		String errorText = "ERROR: Device failed or not supported.\nType: "
				+ node.getType() + "\nAddr: " + node.getAddress() + "\nPlease Report to Developer";

		row.status.setText(errorText);

		row.sendDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
			    // Nothing happens unless storage permission is granted, since the report is
			    // written to a file before it is attached.
			    if (FileTools.hasStoragePermission((Activity) context, true)) {

                    ButtonFeedback.getInstance(context).playClickFeedback(row.sendDetails);

                    PropertyDataSource propertyDataSource = new PropertyDataSource(context);
                    // Loads the node's stored properties from the local property store onto the
                    // node before the report is assembled.
                    node.setProperties(propertyDataSource.listNodeProperties(node.getAddress()));

                    final StringBuilder builder = new StringBuilder();
                    final String orderBy = "CustomName";
                    // The saved sort preference, with CustomName as the fallback, orders the item
                    // list, and that order decides which item counts as last in the callback
                    // below.
                    final String deviceSort = AgavePrefs.getCurrentDeviceSort(orderBy, context);
                    NodeDataSource nodeDataSource = new NodeDataSource(context);
                    final String quotedAddress = DatabaseUtils.sqlEscapeString(node.getAddress());
                    // Selects the node itself and every node whose primary address is this one;
                    // the address is SQL-escaped before it goes into the where clause.
                    final ItemList<Node2> items = nodeDataSource.listNodes("node_primary = " + quotedAddress + " OR node_addr = " + quotedAddress, deviceSort);

                    if (items != null) {
                        for (final Node2 item : items) {
                            // Requests go out only when the application has a connection entry for
                            // its current token; with no entry, no request is made and no report
                            // is sent.
                            if (AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token) != null) {
                                AuthenticatedClient authenticatedClient = new AuthenticatedClient(
                                        AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token).getUsername(),
                                        AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token).getPassword());
                                // Fetches each node's REST description from the stored endpoint
                                // with the stored credentials and a 10000 ms timeout; each
                                // response comes back through onMessage.
                                authenticatedClient.getSecure(
                                        AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token).getEndPoint(),
                                        AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token).isSecure(),
                                        "/rest/nodes/" + item.getAddress(),
                                        10000,
                                        new MessageListener() {
                                            @Override
                                            public void onMessage(final String message) {
                                                // Callbacks for the separate requests all append to
                                                // this one builder, so each append and the last-item
                                                // check run under its lock.
                                                synchronized (builder) {
                                                    builder.append(message);
                                                    builder.append("\n-----------------------------------\n");

                                                    // Send the report once the last node's details have arrived
                                                    if (item.getAddress().equals(items.get(items.size() - 1).getAddress())) {
                                                        String details = FileTools.writeDetailsFile(builder.toString(), context);
                                                        // The captured stack trace goes into the message
                                                        // body, and the written details file is attached as
                                                        // plain text.
                                                        FileTools.sendEmail(context, "support@helpdesk.example", "Agave node Failure", "Node " + node.getAddress() + " details attached:\n" + stackTrace, details, "plain/text");
                                                    }
                                                }
                                            }
                                        });
                            }
                        }
                    }
                }
			}
		});

		// Exceptions raised while wiring the remove button are printed only when the application's
		// paused flag is set.
		try {
			row.sendRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FavoritesDataSource favoritesDataSource = new FavoritesDataSource(context);
					// Favorites are deleted by address, and HomeActivity is started afterwards.
					favoritesDataSource.deleteFavoriteByAddress(node.getAddress());

					Intent intent = new Intent(context, HomeActivity.class);
					context.startActivity(intent);
				}
			});
		} catch (Exception e) {
			if(AgaveApplication.getInstance().paused) e.printStackTrace();
		}
	}

	/**
	 * Returns true only for subtypes 126 and 129, which bindNode skips entirely; the holder
	 * argument is not read.
	 */
	private Boolean isUnsupported(DeviceType nodeType, NodeViewHolder holder){
		if((nodeType.getSubtype() == 129) || (nodeType.getSubtype() == 126)){
			return true;
		}
		return false;
	}

	////SWITCH NODE////
	private void bindSwitch(final ViewGroup parentView, final NodeViewHolder holder, final Node2 node) {
		// Builds an on/off row from a DimmerNode wrapper, with a level slider when the node
		// reports a suitable ST unit; disabled nodes get blocked controls and the disabled label.
		if(favorite) rowView = inflater.inflate(R.layout.item_favorite_node, parentView, false);
		else rowView = inflater.inflate(R.layout.item_node, parentView, false);

		// Inserted at the front of parentView; this method does not clear the container first.
		parentView.addView(rowView, 0);

		final SwitchNodeRow row = new SwitchNodeRow(holder);

		final DimmerNode dimmer = new DimmerNode(node, context);

		row.name.setText(dimmer.getLabel(labelLength));
		// Only enabled nodes get live status text and listeners; disabled ones fall to the else
		// branch, which blocks input.
		if(node.isEnabled()) {
			try {
				// While the node is on, a level text other than "ON" is shown as it is, and a
				// plain "ON" is replaced by the user's per-address on label, which defaults to
				// status_on. A NullPointerException from the wrapper shows "NA".
				if (dimmer.isOn()) {
					if (!dimmer.getLevelText().equals("ON"))
						row.status.setText(dimmer.getLevelText());
					else {
						row.status.setText(AgavePrefs.getOnStatus(node.getAddress(), context.getString(R.string.status_on), context));
					}
				} else {
					row.status.setText(AgavePrefs.getOffStatus(node.getAddress(), context.getString(R.string.status_off), context));
				}
			}catch (NullPointerException e){
				row.status.setText("NA");
			}

			// The slider appears only when the ST property exists and its unit is "51"; any other
			// unit hides it.
			if(node.getProperty("ST") != null && node.getProperty("ST").getUnit().equals("51")) {
				row.slider.setVisibility(View.VISIBLE);
				if (node.getProperty("ST") != null) {
					// Maps the raw level to a 0–100 bar: if getMaxLevel() returned 255, a value of
					// 128 gives 128 * 100.0 / 255 = 50.2, truncated to 50.
					int percent = (int) (dimmer.getProperty("ST").getValue() * 100.0 / dimmer.getMaxLevel());
					row.slider.setProgress(percent);
				}

				row.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// History entries for this address are purged before the new level is
						// sent.
						AddressHistoryCleaner.getInstance(context).purgeAddressEntries(dimmer.getAddress());

						// Converts back with integer math: progress 50 and a maximum of 255 send
						// 50 * 255 / 100 = 127. Progress 0 sends an off command instead of level
						// 0. No callback is passed, so a failure leaves the bar where the user
						// dropped it.
						if (seekBar.getProgress() > 0) dimmer.setLevel(seekBar.getProgress() * dimmer.getMaxLevel() / 100, null);
						else dimmer.turnOff(null);
					}
				});
			} else {
				row.slider.setVisibility(View.GONE);
			}

			// The listener below sends commands only while the button is pressed, which separates
			// user taps from state set in code like this line.
			row.onOff.setChecked(dimmer.isOn());

			row.onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
					// Feedback and the history purge run on every checked change, including the
					// rollback made in onFailure; only the on/off command is limited to presses.
					ButtonFeedback.getInstance(context).playClickFeedback(row.onOff);

					AddressHistoryCleaner.getInstance(context).purgeAddressEntries(dimmer.getAddress());

					if(buttonView.isPressed()) {
						if(isChecked){
							dimmer.turnOn(new ActionCallback() {
								@Override
								public void onSuccess() {/*ignore*/}

								@Override
								public void onFailure() {
									ButtonFeedback.getInstance(context).playPatternFeedback(row.onOff);
									Toast.makeText(context, "Update Failure", Toast.LENGTH_SHORT).show();
									// Reverts the switch when the on command fails; the listener
									// sees this change as well but sends a command only while the
									// button is pressed.
									buttonView.setChecked(false);
								}
							});
						} else {
							dimmer.turnOff(new ActionCallback() {
								@Override
								public void onSuccess() {/*ignore*/}

								@Override
								public void onFailure() {
									ButtonFeedback.getInstance(context).playPatternFeedback(row.onOff);
									Toast.makeText(context, "Update Failure", Toast.LENGTH_SHORT).show();
									// Restores the on position after a failed off command, with
									// the same feedback and toast as the on path.
									buttonView.setChecked(true);
								}
							});
						}
					}

				}
			});
		} else {
			// Disabled node: the switch is blocked, and the slider is hidden for non-dimmable
			// nodes or only disabled otherwise.
			row.onOff.setEnabled(false);

			if(!dimmer.isDimmable()) row.slider.setVisibility(View.GONE);
			else row.slider.setEnabled(false);

			row.status.setText(R.string.status_disabled);
		}

		// The icon is chosen from the node's address and subtype.
		row.image.setImageResource(iconResolver.getIconForCode(node.getAddress(), nodeType.getSubtype()));
		if(!favorite) row.image.setBackgroundResource(R.drawable.icon_blank);

		// Favorites respond only to taps on the icon and regular rows to taps anywhere; the other
		// view's listener is cleared so that only one target opens the details.
		if(favorite) {
			row.itemView.setOnClickListener(null);
			row.image.setOnClickListener(detailsClickListener(node, row));
		} else {
			row.image.setOnClickListener(null);
			row.itemView.setOnClickListener(detailsClickListener(node, row));
		}


	}

	////METERED SWITCH NODE////
	private void bindMeteredSwitch(ViewGroup parentView, NodeViewHolder holder, final Node2 node) {
		// Follows the same flow as bindSwitch, but uses a MeterNode wrapper built with "143" and
		// the metered layouts, and adds the power reading from getStatusText.
		if(favorite) rowView = inflater.inflate(R.layout.item_favorite_metered_node, parentView, false);
		else rowView = inflater.inflate(R.layout.item_metered_node, parentView, false);

		parentView.addView(rowView, 0);

		final MeteredNodeRow row = new MeteredNodeRow(holder);

		final MeterNode meter = new MeterNode(node, "143", context);

		row.name.setText(meter.getLabel(labelLength));
		if(node.isEnabled()) {
			try {
				if (meter.isOn()) {
					if (!meter.getLevelText().equals("ON"))
						row.status.setText(meter.getLevelText());
					else {
						row.status.setText(AgavePrefs.getOnStatus(node.getAddress(), context.getString(R.string.status_on), context));
					}
				} else {
					row.status.setText(AgavePrefs.getOffStatus(node.getAddress(), context.getString(R.string.status_off), context));
				}
			}catch (NullPointerException e){
				row.status.setText("NA");
			}

			if(node.getProperty("ST") != null && node.getProperty("ST").getUnit().equals("51")) {
				row.slider.setVisibility(View.VISIBLE);
				if (node.getProperty("ST") != null) {
					// Same scaling as the dimmer row: the level divided by getMaxLevel(), times
					// 100, truncated to an int.
					int percent = (int) (meter.getProperty("ST").getValue() * 100.0 / meter.getMaxLevel());
					row.slider.setProgress(percent);
				}

				row.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						AddressHistoryCleaner.getInstance(context).purgeAddressEntries(meter.getAddress());

						// Same integer conversion back to a raw level; progress 0 turns the device
						// off instead of setting level 0.
						if (seekBar.getProgress() > 0) meter.setLevel(seekBar.getProgress() * meter.getMaxLevel() / 100, null);
						else meter.turnOff(null);
					}
				});
			} else {
				row.slider.setVisibility(View.GONE);
			}

			row.onOff.setChecked(meter.isOn());

			row.onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
					ButtonFeedback.getInstance(context).playClickFeedback(row.onOff);

					AddressHistoryCleaner.getInstance(context).purgeAddressEntries(meter.getAddress());

					// As in the plain switch, only a pressed button sends a command, so the
					// rollbacks in onFailure do not loop back into new requests.
					if(buttonView.isPressed()) {
						if(isChecked){
							meter.turnOn(new ActionCallback() {
								@Override
								public void onSuccess() {/*ignore*/}

								@Override
								public void onFailure() {
									ButtonFeedback.getInstance(context).playPatternFeedback(row.onOff);
									Toast.makeText(context, "Update Failure", Toast.LENGTH_SHORT).show();
									buttonView.setChecked(false);
								}
							});
						} else {
							meter.turnOff(new ActionCallback() {
								@Override
								public void onSuccess() {/*ignore*/}

								@Override
								public void onFailure() {
									ButtonFeedback.getInstance(context).playPatternFeedback(row.onOff);
									Toast.makeText(context, "Update Failure", Toast.LENGTH_SHORT).show();
									buttonView.setChecked(true);
								}
							});
						}
					}

				}
			});

			// Power use is filled only for enabled nodes; disabled rows leave the field as it was
			// inflated.
			row.powerUse.setText(meter.getStatusText());
		} else {
			row.onOff.setEnabled(false);

			if(!meter.isDimmable()) row.slider.setVisibility(View.GONE);
			else row.slider.setEnabled(false);

			row.status.setText(R.string.status_disabled);
		}

		// The icon and click wiring match the plain switch row: icon from address and subtype, and
		// favorites open details only from the icon.
		row.image.setImageResource(iconResolver.getIconForCode(node.getAddress(), nodeType.getSubtype()));
		if(!favorite) row.image.setBackgroundResource(R.drawable.icon_blank);

		if(favorite) {
			row.itemView.setOnClickListener(null);
			row.image.setOnClickListener(detailsClickListener(node, row));
		} else {
			row.image.setOnClickListener(null);
			row.itemView.setOnClickListener(detailsClickListener(node, row));
		}
	}

	/**
	 * Builds a lock row whose button acts only on a short tap; the touch listener handles press
	 * and release itself instead of using a click listener, hence the lint suppression. In
	 * favorites the battery field can instead show the state of a sensor linked to the lock.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void bindDoorLock(ViewGroup parentView, NodeViewHolder holder, final Node2 node) {
		if(favorite) rowView = inflater.inflate(R.layout.item_favorite_doorlock, parentView, false);
		else rowView = inflater.inflate(R.layout.item_doorlock, parentView, false);

		parentView.addView(rowView, 0);

		final SensorViewHolder row = new SensorViewHolder(holder);

		final DoorLockNode doorLock = new DoorLockNode(node, context);

		// Uses the raw custom name rather than a length-limited label.
		row.name.setText(node.getCustomName());

		row.image.setImageResource(iconResolver.getIconForCode(node.getAddress(), nodeType.getSubtype()));
		if(!favorite) row.image.setBackgroundResource(R.drawable.icon_blank);

		if(favorite)  {
			row.itemView.setOnClickListener(null);
			row.image.setOnClickListener(detailsClickListener(node, row));
		} else {
			row.image.setOnClickListener(null);
			row.itemView.setOnClickListener(detailsClickListener(node, row));
		}

		row.status.setText(doorLock.getStatusText());
		// Locked shows the "large_off" drawable and unlocked the "large_on" one; the touch handler
		// swaps them while the finger is down.
		if(doorLock.isLocked()) row.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
		else if(!doorLock.isLocked()) row.onOff.setBackgroundResource(R.drawable.switch_control_color_large_on);

		row.onOff.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// On release the resting drawable for the current lock state is restored first,
				// and then the press length decides whether to act.
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					if (doorLock.isLocked()) {
						row.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
					} else if (!doorLock.isLocked()) {
						row.onOff.setBackgroundResource(R.drawable.switch_control_color_large_on);
					}

					// Acts only when the release comes within touchWindowMs of the press: down at
					// 1000 ms and up at 1150 ms sends a command, while up at 1300 ms only plays
					// the pattern feedback.
					if (Calendar.getInstance().getTimeInMillis() - lastTouchTime < touchWindowMs) {

						// A lock reported unlocked and not locked gets a lock command, and a lock
						// not reported unlocked gets an unlock command; if it reports both
						// unlocked and locked, nothing is sent.
						if (doorLock.isUnlocked()) {

							if (!doorLock.isLocked()) {
								ButtonFeedback.getInstance(context).playClickFeedback(row.onOff);

								AddressHistoryCleaner.getInstance(context).purgeAddressEntries(doorLock.getAddress());

								doorLock.lock(new ActionCallback() {
									@Override
									public void onSuccess() {/*ignore*/}

									@Override
									public void onFailure() {
										// On failure only the pattern feedback plays; the drawable
										// already shows the unchanged state because it was
										// restored on release.
										ButtonFeedback.getInstance(context).playPatternFeedback(row.onOff);
									}
								});
							}

						} else if (!doorLock.isUnlocked()) {

							ButtonFeedback.getInstance(context).playClickFeedback(row.onOff);

							AddressHistoryCleaner.getInstance(context).purgeAddressEntries(doorLock.getAddress());

							doorLock.unlock(new ActionCallback() {
								@Override
								public void onSuccess() {/*ignore*/}

								@Override
								public void onFailure() {
									ButtonFeedback.getInstance(context).playPatternFeedback(row.onOff);
								}
							});
						}

					} else {
						ButtonFeedback.getInstance(context).playPatternFeedback(row.onOff);
					}
					// Returning true for down and up consumes the gesture, so the view never turns
					// it into a click; other actions return false.
					return true;
				} else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					//start timer
					lastTouchTime = Calendar.getInstance().getTimeInMillis();

					// Pressed look: the drawable opposite to the resting state for the current
					// lock state.
					if (doorLock.isLocked()) {
						row.onOff.setBackgroundResource(R.drawable.switch_control_color_large_on);
					} else if (!doorLock.isLocked()) {
						row.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
					}

					return true;
				} else return false;
			}
		});

		//Don't create link switch view unless enabled
		if(favorite && AgavePrefs.getBoolean2("pref_doorlock_link_sensor_" + doorLock.getAddress(), false, context) &&
				!AgavePrefs.getString2("pref_doorlock_sensor_" + doorLock.getAddress(), "", context).equals("") ) {
			// The battery image is hidden because batteryLevel now carries the linked sensor's
			// state instead of the lock's battery.
			ImageView batteryImage = rowView.findViewById(R.id.battery_image);
			batteryImage.setVisibility(View.GONE);

			NodeDataSource nodeDataSource = new NodeDataSource(context);
			Node2 linkedNode;

			try {
				// Looks up the sensor address saved for this lock; any failure while fetching or
				// wrapping it shows "NA".
				linkedNode = nodeDataSource.getNodeByAddress(AgavePrefs.getString2("pref_doorlock_sensor_" + doorLock.getAddress(), "", context));
				LinkedSwitchNode linkedSwitchNode = new LinkedSwitchNode(linkedNode, context);

				String statusTrue;
				String statusFalse;
				// The linked node's subtype picks the label pair: 2, 17 and 9 use open/closed, 8
				// uses dry/wet, and anything else uses on/off.
				int linkedType = new DeviceType(linkedSwitchNode.getType()).getSubtype();

				if ((linkedType == 2) || (linkedType == 17)) {
					statusTrue = context.getString(R.string.status_open);
					statusFalse = context.getString(R.string.status_closed);
				} else {
					switch (linkedType) {
						case 8:
							statusTrue = context.getString(R.string.status_dry);
							statusFalse = context.getString(R.string.status_wet);
							break;
						case 9:
							statusTrue = context.getString(R.string.status_open);
							statusFalse = context.getString(R.string.status_closed);
							break;
						default:
							statusTrue = context.getString(R.string.status_on);
							statusFalse = context.getString(R.string.status_off);
							break;
					}
				}

				// A reversed-button preference swaps which label each state shows, and the
				// per-address custom labels in AgavePrefs override these defaults.
				if (linkedSwitchNode.isOn()) {
					if (AgavePrefs.getReverseButton(linkedSwitchNode.getAddress(), context)) {
						row.batteryLevel.setText(AgavePrefs.getOffStatus(linkedSwitchNode.getAddress(), statusFalse, context));
					} else {
						row.batteryLevel.setText(AgavePrefs.getOnStatus(linkedSwitchNode.getAddress(), statusTrue, context));
					}
				} else {
					if (AgavePrefs.getReverseButton(linkedSwitchNode.getAddress(), context)) {
						row.batteryLevel.setText(AgavePrefs.getOnStatus(linkedSwitchNode.getAddress(), statusTrue, context));
					} else row.batteryLevel.setText(AgavePrefs.getOffStatus(linkedSwitchNode.getAddress(), statusFalse, context));
				}
			}catch (Exception e){
				e.printStackTrace();
				row.batteryLevel.setText("NA");
			}
		} else if(row.batteryLevel != null) {
			// Without a linked sensor the field shows the lock's own battery text, but only if the
			// inflated layout has that field.
			row.batteryLevel.setText(doorLock.getBatteryText());
		}
	}

	////THERMOSTAT NODE////
	private void bindThermostat(ViewGroup parentView, NodeViewHolder holder, final Node2 node) {
		// Builds the thermostat row: tapping opens ThermostatActivity for this address, and the up
		// and down buttons batch quick taps into one setpoint change.
		if(favorite) rowView = inflater.inflate(R.layout.item_favorite_thermostat, parentView, false);
		else rowView = inflater.inflate(R.layout.item_thermostat, parentView, false);

		parentView.addView(rowView, 0);

		final ThermostatRow row = new ThermostatRow(holder);

		final ThermostatNode2 thermostat = new ThermostatNode2(node, context);

		// The name is limited to 15 characters, and the icon is a fixed HVAC drawable rather than
		// an IconMapper lookup.
		row.name.setText(thermostat.getShortName(15));
		row.status.setText(thermostat.getTemperatureText());

		row.image.setImageResource(R.drawable.icon_hvac);
		if(!favorite) row.image.setBackgroundResource(R.drawable.icon_blank);

		if(favorite) {
			row.itemView.setOnClickListener(null);
			row.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ButtonFeedback.getInstance(context).playClickFeedback(row.image);

					Intent intent = new Intent(context, ThermostatActivity.class);
					// ThermostatActivity receives the thermostat's address under this extra.
					intent.putExtra("com.lorrafen.intent.CATEGORY", thermostat.getAddress());
					context.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context).toBundle());
				}
			});
		} else {
			row.image.setOnClickListener(null);
			row.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ButtonFeedback.getInstance(context).playClickFeedback(row.itemView);

					Intent intent = new Intent(context, ThermostatActivity.class);
					intent.putExtra("com.lorrafen.intent.CATEGORY", thermostat.getAddress());
					context.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context).toBundle());
				}
			});
		}

		row.thermoUp.setImageResource(R.drawable.button_up);
		row.thermoDown.setImageResource(R.drawable.button_down);

		// Each callback is tied to its own button view and is handed to the matching setpoint
		// call.
		final ViewUpdateCallback upCallback = new ViewUpdateCallback(context, row.thermoUp);
		final ViewUpdateCallback downCallback = new ViewUpdateCallback(context, row.thermoDown);

		// A no-argument Handler uses the looper of the thread that creates it, so the delayed
		// runnables run on that same thread.
		final Handler handler = new Handler();

		// Repeated taps are collected and sent as one setpoint change after a second
		final Runnable upRunnable = new Runnable() {
			@Override
			public void run() {
				// row.mode holds the tap count collected since the last send and is reset after
				// it, so three quick taps on up call raiseSetpoint with 3.
				thermostat.raiseSetpoint(row.mode, null, upCallback);
				row.mode = 0;
			}
		};

		final Runnable downRunnable = new Runnable() {
			@Override
			public void run() {
				thermostat.lowerSetpoint(row.mode, null, downCallback);
				row.mode = 0;
			}
		};

		row.thermoUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ButtonFeedback.getInstance(context).playClickFeedback(row.thermoUp);

				AddressHistoryCleaner.getInstance(context).purgeAddressEntries(thermostat.getAddress());

				// row.active records the last direction, true for up; a switch from down cancels
				// the pending down change and restarts the count from zero.
				if(!row.active){
					handler.removeCallbacks(downRunnable);
					row.mode = 0;
					row.active = true;
				}
				row.mode++;
				handler.removeCallbacks(upRunnable);
				// Re-posting on each tap pushes the send back: taps at 0, 400 and 900 ms produce a
				// single send at 1900 ms with a count of 3.
				handler.postDelayed(upRunnable, 1000);
			}
		});

		row.thermoDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                ButtonFeedback.getInstance(context).playClickFeedback(row.thermoDown);

				AddressHistoryCleaner.getInstance(context).purgeAddressEntries(thermostat.getAddress());

				// Mirror of the up button: switching to down drops the pending up change and
				// restarts the count.
				if(row.active){
					handler.removeCallbacks(upRunnable);
					row.mode = 0;
					row.active = false;
				}
				row.mode++;
				handler.removeCallbacks(downRunnable);
				handler.postDelayed(downRunnable, 1000);
			}
		});

		// Mode 3 shows both setpoints, cool in blue above heat in red; modes 1 and 2 show a fixed
		// label and their single setpoint.
		if(thermostat.getMode() == 3) {
			row.setTemp.setText(thermostat.getCoolSetpointText());
			row.setTemp.setTextColor(Color.BLUE);
			row.setTemp2.setText(thermostat.getHeatSetpointText());
			row.setTemp2.setTextColor(Color.RED);
		} else if(thermostat.getMode() == 1) {
			row.setTemp.setText("Heat");
			row.setTemp2.setText(thermostat.getHeatSetpointText());
			row.setTemp2.setTextColor(Color.RED);
		} else if(thermostat.getMode() == 2) {
			row.setTemp.setText("Cool");
			row.setTemp2.setText(thermostat.getCoolSetpointText());
			row.setTemp2.setTextColor(Color.BLUE);
		} else {
			// Any other mode shows the entry of MODE_NAMES at that index; a mode outside the array
			// throws, and bindNode then shows the error row.
			row.setTemp.setText(ThermostatNode2.MODE_NAMES[thermostat.getMode()]);
			row.setTemp2.setText("");
		}
	}

	////BATTERY SENSOR NODE////
	private void bindBatterySensor(ViewGroup parentView, NodeViewHolder holder, final Node2 node){
		// Binds an open/closed sensor through an AuxStatusNode wrapper; the battery layout is used
		// only when the wrapper reports a battery text.
		AuxStatusNode auxStatusNode = new AuxStatusNode(node, context);

		String statusTrue = context.getString(R.string.status_open);
		String statusFalse = context.getString(R.string.status_closed);

		// The same null test picks the layout here and guards the batteryLevel write below, so the
		// field is written only when the battery layout was inflated.
		if(auxStatusNode.getBatteryText() != null) {
			if (favorite) rowView = inflater.inflate(R.layout.item_favorite_sensor_battery, parentView, false);
			else rowView = inflater.inflate(R.layout.item_sensor_battery, parentView, false);
		} else if (favorite) rowView = inflater.inflate(R.layout.item_favorite_sensor_simple, parentView, false);
		else rowView = inflater.inflate(R.layout.item_sensor_simple, parentView, false);

		parentView.addView(rowView, 0);

		SensorRow row = new SensorRow(holder);

		row.name.setText(auxStatusNode.getLabel(labelLength));

		row.image.setImageResource(iconResolver.getIconForCode(node.getAddress(), nodeType.getSubtype()));
		if(!favorite) row.image.setBackgroundResource(R.drawable.icon_blank);

		// The reverse preference, keyed by address, swaps the labels: an on sensor with reverse
		// set shows the off label, closed by default.
		if(auxStatusNode.isOn()) {
			if(AgavePrefs.getReverseButton(auxStatusNode.getAddress(), context)) row.sensorStatus.setText(AgavePrefs.getOffStatus(node.getAddress(), statusFalse, context));
			else row.sensorStatus.setText(AgavePrefs.getOnStatus(node.getAddress(), statusTrue, context));
		} else {
			if(AgavePrefs.getReverseButton(auxStatusNode.getAddress(), context)) row.sensorStatus.setText(AgavePrefs.getOnStatus(node.getAddress(), statusTrue, context));
			else row.sensorStatus.setText(AgavePrefs.getOffStatus(node.getAddress(), statusFalse, context));
		}

		if(auxStatusNode.getBatteryText() != null) row.batteryLevel.setText(auxStatusNode.getBatteryText());

		if(favorite)  {
			row.itemView.setOnClickListener(null);
			row.image.setOnClickListener(detailsClickListener(node, row));
		} else {
			row.image.setOnClickListener(null);
			row.itemView.setOnClickListener(detailsClickListener(node, row));
		}
	}

	////SIMPLE SENSOR NODE////
	private void bindSimpleSensor(ViewGroup parentView, NodeViewHolder holder, final Node2 node){
		// Binds a generic on/off sensor through a SensorNode built with "2"; layout choice and
		// battery handling follow the same pattern as the battery sensor row.
		SensorNode sensor2 = new SensorNode(node, "2", context);

		if(sensor2.getBatteryText() != null) {
			if (favorite) rowView = inflater.inflate(R.layout.item_favorite_sensor_battery, parentView, false);
			else rowView = inflater.inflate(R.layout.item_sensor_battery, parentView, false);
		} else if (favorite) rowView = inflater.inflate(R.layout.item_favorite_sensor_simple, parentView, false);
		else rowView = inflater.inflate(R.layout.item_sensor_simple, parentView, false);

		parentView.addView(rowView, 0);

		SensorRow row = new SensorRow(holder);

		row.name.setText(sensor2.getLabel(labelLength));

		row.image.setImageResource(iconResolver.getIconForCode(node.getAddress(), nodeType.getSubtype()));
		if(!favorite) row.image.setBackgroundResource(R.drawable.icon_blank);

		// The off label is shown only when the sensor is off and its linked node either has no
		// address or is on. In every other case, including an off sensor whose linked node is off,
		// the on label is shown, and the reverse preference swaps the two.
		if(!sensor2.isOn() && (sensor2.isOn() || sensor2.getLinkedNode().getAddress() == null || sensor2.getLinkedNode().isOn())) {

			if (AgavePrefs.getReverseButton(sensor2.getAddress(), context)) row.sensorStatus.setText(AgavePrefs.getOnStatus(node.getAddress(), context.getString(R.string.status_on), context));
			else row.sensorStatus.setText(AgavePrefs.getOffStatus(node.getAddress(), context.getString(R.string.status_off), context));

		} else {
			if (AgavePrefs.getReverseButton(sensor2.getAddress(), context)) row.sensorStatus.setText(AgavePrefs.getOffStatus(node.getAddress(), context.getString(R.string.status_off), context));
			else row.sensorStatus.setText(AgavePrefs.getOnStatus(node.getAddress(), context.getString(R.string.status_on), context));

		}

		if(sensor2.getBatteryText() != null) row.batteryLevel.setText(sensor2.getBatteryText());

		if(favorite) {
			row.itemView.setOnClickListener(null);
			row.image.setOnClickListener(detailsClickListener(node, row));
		} else {
			row.image.setOnClickListener(null);
			row.itemView.setOnClickListener(detailsClickListener(node, row));
		}

	}

	////MULTI SENSOR NODE////
	private void bindMultiSensor(ViewGroup parentView, NodeViewHolder holder, final Node2 node) {
		// Models "9", "96.6.1" and "265.8225" use the smaller multisensor layout; every other
		// model uses the "6" layout with the UV, motion and alarm views.
		if(favorite) {
			if(node.getModel().equals("9") || node.getModel().startsWith("96.6.1") || node.getModel().startsWith("265.8225")) {
				rowView = inflater.inflate(R.layout.item_favorite_multisensor, parentView, false);
			} else rowView = inflater.inflate(R.layout.item_favorite_multisensor6, parentView, false);
		} else if(node.getModel().equals("9") || node.getModel().startsWith("96.6.1") || node.getModel().startsWith("265.8225")) {
			rowView = inflater.inflate(R.layout.item_multisensor, parentView, false);
		} else rowView = inflater.inflate(R.layout.item_multisensor6, parentView, false);


		parentView.addView(rowView, 0);

		final MultiSensorRow row = new MultiSensorRow(holder);

		final SwitchNode multiSensor;

		// The wrapper class follows the same model tests used by the casts below, so each cast
		// matches the object built here.
		if(node.getModel().equals("9") || node.getModel().startsWith("265.8225")) multiSensor = new AeonMultiSensorDevice(node, context);
		else if(node.getModel().startsWith("96.6.1")) multiSensor = new EverspringMultiSensorNode(node, context);
		else multiSensor = new AeonMultiSensorNode(node, context);

		row.name.setText(multiSensor.getLabel(30));

		// The icon uses the fixed code 7 instead of the node's subtype.
		row.image.setImageResource(iconResolver.getIconForCode(node.getAddress(), 7));
		if(!favorite) row.image.setBackgroundResource(R.drawable.icon_blank);

		if(node.getModel().equals("9") || node.getModel().startsWith("265.8225")) {
			if (multiSensor.isOn()) {
				row.sensorStatus.setText(AgavePrefs.getOnStatus(node.getAddress(), context.getString(R.string.status_on), context));
			} else {
				row.sensorStatus.setText(AgavePrefs.getOffStatus(node.getAddress(), context.getString(R.string.status_off), context));
			}

			// Readings are turned into text by concatenation; only the temperature gets a degree
			// sign.
			row.humidity.setText(((AeonMultiSensorDevice) multiSensor).getHumidity() + "");
			row.luminance.setText(((AeonMultiSensorDevice) multiSensor).getLuminance() + "");
			row.temperature.setText(((AeonMultiSensorDevice) multiSensor).getTemperature() + "°");
			row.batteryStatus.setText(((AeonMultiSensorDevice) multiSensor).getBatteryLevel() + "");

		} else {
			if (node.getModel().startsWith("96.6.1")) {
				// This model has no on/off status or luminance reading here, so those fields get
				// an empty text and "N/A".
				row.sensorStatus.setText("");
				row.humidity.setText(((EverspringMultiSensorNode) multiSensor).getHumidity() + "");
				row.luminance.setText("N/A");

				row.temperature.setText(((EverspringMultiSensorNode) multiSensor).getTemperature() + "°");
				row.batteryStatus.setText(((EverspringMultiSensorNode) multiSensor).getBatteryLevel() + "");
			} else {
				row.humidity.setText(((AeonMultiSensorNode) multiSensor).getHumidity() + "");
				row.luminance.setText(((AeonMultiSensorNode) multiSensor).getLuminance() + "");

				row.temperature.setText(((AeonMultiSensorNode) multiSensor).getTemperature() + "°");
				row.batteryStatus.setText(((AeonMultiSensorNode) multiSensor).getBatteryLevel() + "");

				row.uv.setText(((AeonMultiSensorNode) multiSensor).getUvIndex() + "");

				// The motion animation starts when sensor 155 is tripped and is cleared otherwise,
				// before the alarm checks below run.
				if (((AeonMultiSensorNode) multiSensor).isSensor155Tripped()) {
					row.motion.setBackgroundResource(R.drawable.motion_detected);
					((AnimationDrawable) row.motion.getBackground()).start();
				} else row.motion.setBackground(null);

				// When anything is tripped, the row gets the accent background and a red label for
				// the first match in order: Tamper (157), Intrusion (172), Glass (153), Motion
				// (155), otherwise "Alarm" with motion cleared.
				if (((AeonMultiSensorNode) multiSensor).isAnyTripped()) {
					row.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorAccentTranparent));
					row.alarm.setTextColor(Color.RED);
					if (((AeonMultiSensorNode) multiSensor).isSensor157Tripped()) {
						row.alarm.setText("Tamper");
					} else if (((AeonMultiSensorNode) multiSensor).isSensor172Tripped()) {
						row.alarm.setText("Intrusion");
					} else if (((AeonMultiSensorNode) multiSensor).isSensor153Tripped()) {
						row.alarm.setText("Glass");
					} else if (((AeonMultiSensorNode) multiSensor).isSensor155Tripped()) {
						row.motion.setBackgroundResource(R.drawable.motion_detected);
						((AnimationDrawable) row.motion.getBackground()).start();
						row.alarm.setText("Motion");
					} else {
						row.alarm.setText("Alarm");
						row.motion.setBackground(null);
					}
				} else {
					// Nothing tripped: normal text color, the all_clear string and no motion
					// animation.
					row.alarm.setTextColor(context.getResources().getColor(R.color.text_color));
					row.alarm.setText(R.string.all_clear);
					row.motion.setBackground(null);
				}

			}
		}

		if(favorite) {
			row.itemView.setOnClickListener(null);
			row.image.setOnClickListener(detailsClickListener(node, row));
		} else {
			row.image.setOnClickListener(null);
			row.itemView.setOnClickListener(detailsClickListener(node, row));
		}
	}

	////METER NODE////
	private void bindMeter(ViewGroup parentView, NodeViewHolder holder, final Node2 node) {
		// Meter row with status, total power and an optional battery reading, and no click
		// handling.
		if(favorite) rowView = inflater.inflate(R.layout.item_favorite_meter, parentView, false);
		else rowView = inflater.inflate(R.layout.item_meter, parentView, false);

		parentView.addView(rowView, 0);

		final MeterRow row = new MeterRow(holder);

		final MeterNode meterNode = new MeterNode(node, "143", context);
		row.name.setText(meterNode.getLabel(labelLength));

		row.image.setImageResource(iconResolver.getIconForCode(node.getAddress(), nodeType.getSubtype()));
		if(!favorite) row.image.setBackgroundResource(R.drawable.icon_blank);

		if(meterNode.getStatusText() != null) {
			// The status turns red when the linked node's ST value is above 0 and uses the normal
			// text color otherwise.
			if (meterNode.getLinkedNode().getProperty("ST").getValue() > 0) {
				row.status.setTextColor(Color.RED);
			} else row.status.setTextColor(context.getResources().getColor(R.color.text_color));
			row.status.setText(meterNode.getStatusText());

		} else {
			// Without a status text, the user's per-address off label, or status_off, is shown.
			row.status.setText(AgavePrefs.getOffStatus(node.getAddress(), context.getString(R.string.status_off), context));
		}
		// The total reads "Total: N/A" when the wrapper has no total power text.
		if(meterNode.getTotalPowerText() != null){
			row.total.setText(String.format("Total: %s", meterNode.getTotalPowerText()));
		} else row.total.setText("Total: N/A");

		// The battery text and icon are shown or hidden together, following whether the wrapper
		// reports a battery text.
		if(meterNode.getBatteryText() != null) {
			row.batteryLevel.setVisibility(View.VISIBLE);
			row.batteryIcon.setVisibility(View.VISIBLE);
			row.batteryLevel.setText(meterNode.getBatteryText());
		} else {
			row.batteryLevel.setVisibility(View.GONE);
			row.batteryIcon.setVisibility(View.GONE);
		}

		// Both click listeners are cleared, so meter rows open nothing.
		row.itemView.setOnClickListener(null);
		row.image.setOnClickListener(null);
	}

	////MOTION SENSOR NODE////
	private void bindMotionSensor(ViewGroup parentView, NodeViewHolder holder, final Node2 node) {
		// Motion sensor row built from a MotionSensorNode wrapper, showing motion state, battery
		// and temperature.
		if(favorite) rowView = inflater.inflate(R.layout.item_favorite_zmotionsensor, parentView, false);
		else rowView = inflater.inflate(R.layout.item_zmotionsensor, parentView, false);

		parentView.addView(rowView, 0);

		final MotionSensorRow row = new MotionSensorRow(holder);

		final MotionSensorNode motionNode = new MotionSensorNode(node, context);

		row.name.setText(motionNode.getLabel(labelLength));

		// The icon uses the fixed code 300 instead of the subtype.
		row.image.setImageResource(iconResolver.getIconForCode(node.getAddress(), 300));
		if(!favorite) row.image.setBackgroundResource(R.drawable.icon_blank);

		// Motion shows the animated drawable, started right away; otherwise a static no-motion
		// icon is set.
		if(motionNode.isOn()){
			row.motion.setBackgroundResource(R.drawable.motion_detected);
			((AnimationDrawable) row.motion.getBackground()).start();
		} else row.motion.setBackgroundResource(R.drawable.ic_motion_no_36dp);

		row.batteryLevel.setText(motionNode.getBatteryText());
		row.temperature.setText(motionNode.getTemperatureText());

		if(favorite) {
			row.itemView.setOnClickListener(null);
			row.image.setOnClickListener(detailsClickListener(node, row));
		} else {
			row.image.setOnClickListener(null);
			row.itemView.setOnClickListener(detailsClickListener(node, row));
		}

	}

	////CONTACT SWITCH NODE////
	private void bindContactSensor(ViewGroup parentView, NodeViewHolder holder, final Node2 node) {
		// Contact row for the MimoLiteDevice wrapper; a per-address preference chooses between a
		// momentary push button and a toggle switch.
		rowView = inflater.inflate(favorite ? R.layout.item_favorite_sensor : R.layout.item_sensor, parentView, false);

		parentView.addView(rowView, 0);

		final SensorRow row = new SensorRow(holder);

		final MimoLiteDevice contact = new MimoLiteDevice(node, context);

		row.name.setText(contact.getLabel(labelLength));

		// Status labels are looked up by the alternate device's address, while the reverse
		// preference is read by the contact's own address.
		if(contact.isEnabled()) {
			if(contact.getStatus()) {
				if(AgavePrefs.getReverseButton(contact.getAddress(), context)) {
					row.sensorStatus.setText(AgavePrefs.getOffStatus(contact.getAltDevice().getAddress(), context.getString(R.string.status_off), context));
				} else {
					row.sensorStatus.setText(AgavePrefs.getOnStatus(contact.getAltDevice().getAddress(), context.getString(R.string.status_on), context));
				}

			} else {
				if(AgavePrefs.getReverseButton(contact.getAddress(), context)) {
					row.sensorStatus.setText(AgavePrefs.getOnStatus(contact.getAltDevice().getAddress(), context.getString(R.string.status_on), context));
				} else row.sensorStatus.setText(AgavePrefs.getOffStatus(contact.getAltDevice().getAddress(), context.getString(R.string.status_off), context));
			}



			// With the single-button preference set, the momentary push button replaces the toggle
			// switch.
			if(AgavePrefs.getSingleButton(contact.getAddress(), context)) {

				row.onOffSwitch.setVisibility(View.GONE);
				row.onOff.setVisibility(View.VISIBLE);


				row.onOff.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
							row.onOff.setBackgroundResource(R.drawable.switch_control_color_large_on);
							// Only presses shorter than touchWindowMs fire; a longer hold just
							// restores the off drawable.
							if (Calendar.getInstance().getTimeInMillis() - lastTouchTime < touchWindowMs) {

								ButtonFeedback.getInstance(context).playClickFeedback(row.onOff);

								AddressHistoryCleaner.getInstance(context).purgeAddressEntries(contact.getAddress());

								// Momentary press: switch back off once the on command succeeds
								contact.turnOn(new ActionCallback() {
									@Override
									public void onSuccess() {
										// The off command carries no callback, so a failure to
										// switch back is not reported; the drawable returns to off
										// as soon as the on command succeeds.
										contact.turnOff(null);
										row.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
									}

									@Override
									public void onFailure() {
										ButtonFeedback.getInstance(context).playPatternFeedback(row.onOff);
										Toast.makeText(context, "Update Failure", Toast.LENGTH_SHORT).show();
										row.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
									}
								});

							} else {
								row.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
							}
							return true;
						} else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							lastTouchTime = Calendar.getInstance().getTimeInMillis();
							return true;
						} else return false;
					}
				});
			} else {

				// Toggle mode: the switch mirrors isOn, and only user presses send on or off
				// commands.
				row.onOffSwitch.setVisibility(View.VISIBLE);
				row.onOff.setVisibility(View.GONE);

				row.onOffSwitch.setChecked(contact.isOn());

				row.onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {

						if(buttonView.isPressed()) ButtonFeedback.getInstance(context).playClickFeedback(row.onOffSwitch);

						if(buttonView.isPressed()) {

							if (isChecked) {
								contact.turnOn(new ActionCallback() {
									@Override
									public void onSuccess() {/*ignore*/}

									@Override
									public void onFailure() {
										ButtonFeedback.getInstance(context).playPatternFeedback(row.onOffSwitch);
										// Reverts the toggle after a failed on command; unlike the
										// off path, no toast is shown here.
										row.onOffSwitch.setChecked(false);
									}
								});
							} else {
								contact.turnOff(new ActionCallback() {
									@Override
									public void onSuccess() {/*ignore*/}

									@Override
									public void onFailure() {
										ButtonFeedback.getInstance(context).playPatternFeedback(row.onOffSwitch);
										row.onOffSwitch.setChecked(true);
										Toast.makeText(context, "Update Failure", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}
				});
			}
		} else {

			// Disabled node: the disabled label and a disabled push-button look are set; the
			// toggle switch is left as it was inflated.
			row.sensorStatus.setText(R.string.status_disabled);
			row.onOff.setEnabled(false);
			row.onOff.setBackgroundResource(R.drawable.switch_control_color_disabled);
		}

		// The icon uses the fixed code 2 instead of the subtype.
		row.image.setImageResource(iconResolver.getIconForCode(node.getAddress(), 2));
		if(!favorite) row.image.setBackgroundResource(R.drawable.icon_blank);

		if(favorite) {
			row.itemView.setOnClickListener(null);
			row.image.setOnClickListener(detailsClickListener(node, row));
		} else {
			row.image.setOnClickListener(null);
			row.itemView.setOnClickListener(detailsClickListener(node, row));
		}
	}

	////ALARM SWITCH NODE////
	private void bindAlarmSwitch(ViewGroup parentView, NodeViewHolder holder, final Node2 node) {
		// Alarm switch row for the GoControlNode wrapper that always uses the push button; a short
		// tap flips the current state.
		if(favorite) rowView = inflater.inflate(R.layout.item_favorite_sensor, parentView, false);
		else rowView = inflater.inflate(R.layout.item_sensor, parentView, false);

		parentView.addView(rowView, 0);

		final SensorRow row = new SensorRow(holder);

		GoControlNode goControl = new GoControlNode(node, context);

		row.name.setText(goControl.getLabel(labelLength));

		if(goControl.isEnabled()) {
			if (goControl.isOn()) {
				// A level text other than the status_on string is shown as it is; otherwise the
				// labels follow the reverse preference as in the other sensor rows.
				if(!goControl.getLevelText().equals(context.getString(R.string.status_on))) {
					row.sensorStatus.setText(goControl.getLevelText());

				} else {
					if(!AgavePrefs.getReverseButton(goControl.getAddress(), context)) {
						row.sensorStatus.setText(AgavePrefs.getOnStatus(node.getAddress(), context.getString(R.string.status_on), context));
					} else row.sensorStatus.setText(AgavePrefs.getOffStatus(node.getAddress(), context.getString(R.string.status_off), context));
				}
			} else {

				if(!AgavePrefs.getReverseButton(goControl.getAddress(), context)) {
					row.sensorStatus.setText(AgavePrefs.getOffStatus(node.getAddress(), context.getString(R.string.status_off), context));
				} else row.sensorStatus.setText(AgavePrefs.getOnStatus(node.getAddress(), context.getString(R.string.status_on), context));


			}


			row.onOffSwitch.setVisibility(View.GONE);
			row.onOff.setVisibility(View.VISIBLE);

			row.onOff.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						row.onOff.setBackgroundResource(R.drawable.switch_control_color_large_on);
						// As with the other push buttons, only a release within touchWindowMs of
						// the press sends a command.
						if (Calendar.getInstance().getTimeInMillis() - lastTouchTime < touchWindowMs) {

							ButtonFeedback.getInstance(context).playClickFeedback(row.onOff);

							AddressHistoryCleaner.getInstance(context).purgeAddressEntries(goControl.getAddress());

							// The command depends on isOn at release time: a device that is on is
							// turned off and one that is off is turned on; either way the drawable
							// returns to off when the result arrives.
							if (goControl.isOn()) {
								goControl.turnOff(new ActionCallback() {
									@Override
									public void onSuccess() {
										row.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
									}

									@Override
									public void onFailure() {
										ButtonFeedback.getInstance(context).playPatternFeedback(row.onOff);
										Toast.makeText(context, "Update Failure", Toast.LENGTH_SHORT).show();
										row.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
									}
								});
							} else {
								goControl.turnOn(new ActionCallback() {
									@Override
									public void onSuccess() {
										row.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
									}

									@Override
									public void onFailure() {
										ButtonFeedback.getInstance(context).playPatternFeedback(row.onOff);
										Toast.makeText(context, "Update Failure", Toast.LENGTH_SHORT).show();
										row.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
									}
								});
							}

						} else {
							row.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
						}
						return true;
					} else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						lastTouchTime = Calendar.getInstance().getTimeInMillis();
						return true;
					} else return false;
				}
			});
		} else {

			// Disabled node: the status shows the disabled label and the push button is blocked
			// with its disabled drawable.
			row.sensorStatus.setText(R.string.status_disabled);
			row.onOff.setEnabled(false);
			row.onOff.setBackgroundResource(R.drawable.switch_control_color_disabled);
		}

		// The icon uses the fixed code 2, as in the contact row.
		row.image.setImageResource(iconResolver.getIconForCode(node.getAddress(), 2));
		if(!favorite) row.image.setBackgroundResource(R.drawable.icon_blank);

		if(favorite) {
			row.itemView.setOnClickListener(null);
			row.image.setOnClickListener(detailsClickListener(node, row));
		} else {
			row.image.setOnClickListener(null);
			row.itemView.setOnClickListener(detailsClickListener(node, row));
		}
	}

	/**
	 * Returns a listener that opens DetailsActivity with the node address under "Node". On
	 * Lollipop and later, when the holder has an icon, the icon is animated as a shared element
	 * together with the status and navigation bar backgrounds.
	 */
	private View.OnClickListener detailsClickListener(final Node2 node, final NodeViewHolder holder){
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ButtonFeedback.getInstance(context).playClickFeedback(view);

				Intent intent = new Intent(context, DetailsActivity.class);
				intent.putExtra("Node", node.getAddress());

				if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (holder.image != null)){
					Pair<View, String> imagePair = Pair.<View, String>create(holder.image, "nodeImageTrans");

					// The bar background views are looked up in the hosting activity so they can
					// take part in the transition.
					View statusBar = ((Activity) context).findViewById(android.R.id.statusBarBackground);
					View navBar = ((Activity) context).findViewById(android.R.id.navigationBarBackground);

					Pair<View, String> statusPair = Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME);
					Pair<View, String> navPair = Pair.create(navBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME);

					ActivityOptionsCompat options;
					// If building the options with the bar pairs throws, the transition falls back
					// to the icon alone.
					try {
						options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, imagePair, statusPair, navPair);
					}catch (Exception e){
						options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, imagePair);
					}
					context.startActivity(intent, options.toBundle());
				} else {
					// On older versions, or for rows without an icon, the activity starts with a
					// plain scene transition and no shared elements.
					context.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context).toBundle());
				}
			}
		};
	}
}
