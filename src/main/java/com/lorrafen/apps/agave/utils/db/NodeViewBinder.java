/*
 * Turns a Node2 record from the local device store into one list or favorites row. bind parses the
 * node's type string into a DeviceType, picks a binder by type and subtype, and that binder
 * inflates a layout into the parent, fills a row holder built from the NodeViewHolder, and wires
 * the controls to device wrappers (DimmerNode, FanNode, DoorLockNode2 and others) that send
 * commands. If binding throws, bind catches the exception and draws a failure row instead, which
 * can mail the node's controller details or drop the node from favorites. The deviceType and
 * lastTouchDownTime fields are shared across calls, so bind has to run before any binder, and
 * every row's press timing reads the same timestamp. Favorite mode is fixed at construction and
 * changes the layouts, the label length and which view opens the details screen.
 */
package com.lorrafen.apps.agave.utils.db;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.DetailsActivity;
import com.lorrafen.apps.agave.FloraActivity;
import com.lorrafen.apps.agave.HomeActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.ThermostatActivity;
import com.lorrafen.apps.agave.viewholder.FailedNodeRow;
import com.lorrafen.apps.agave.viewholder.FanViewHolder;
import com.lorrafen.apps.agave.viewholder.FloraViewHolder;
import com.lorrafen.apps.agave.viewholder.MotionSensorRow;
import com.lorrafen.apps.agave.viewholder.NodeViewHolder;
import com.lorrafen.apps.agave.viewholder.SensorRow;
import com.lorrafen.apps.agave.viewholder.SensorViewHolder;
import com.lorrafen.apps.agave.viewholder.SmokeBridgeViewHolder;
import com.lorrafen.apps.agave.viewholder.SwitchNodeRow;
import com.lorrafen.apps.agave.viewholder.ThermostatRow;
import com.lorrafen.apps.agave.net.AuthenticatedClient;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.PropertyDataSource;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.DimmerNode;
import com.lorrafen.apps.agave.objects.DoorLockNode2;
import com.lorrafen.apps.agave.objects.FanNode;
import com.lorrafen.apps.agave.objects.LinkedSwitchNode;
import com.lorrafen.apps.agave.objects.MotionSensorNode2;
import com.lorrafen.apps.agave.objects.SmokeBridgeNode;
import com.lorrafen.apps.agave.objects.SwitchNode;
import com.lorrafen.apps.agave.objects.ThermostatNode;
import com.lorrafen.apps.agave.objects.ViewUpdateCallback;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.AddressHistoryCleaner;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.device.DeviceType;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.lib.callback.MessageListener;
import com.lorrafen.lib.list.ItemList;
import com.lorrafen.lib.mstb.SegmentedControl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

/**
 * One instance serves many rows. Fields that change per bind (itemView, deviceType) hold only the
 * values from the most recent call. Listeners created for earlier rows keep their own captured
 * locals and are not affected.
 */
public class NodeViewBinder {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Holds the layout most recently inflated by a binder and is overwritten on each bind.
     * bindThermostat attaches its list-mode row click listener to this field directly.
     */
    private View itemView;
    /**
     * Parsed from the node's type string at the start of every bind. The binders and showFailure
     * read it later for dispatch and icon lookup, so it always reflects the node currently being
     * bound.
     */
    private DeviceType deviceType;

    /**
     * Built once per binder and reused for every row to turn an address plus a type or code into a
     * drawable id.
     */
    private final IconMapper iconResolver;
    // maximum press duration (ms) that still counts as a tap
    private final int tapTimeoutMs = 200;
    /**
     * Boxed so the constructor can accept null; it is only assigned in the constructor.
     */
    private Boolean favoriteMode = false;

    /**
     * Time of the last ACTION_DOWN on any door-lock or single-button sensor control bound by this
     * instance, compared on ACTION_UP against tapTimeoutMs. It is a single field, so a press on
     * one row overwrites the start time recorded for another.
     */
    private long lastTouchDownTime = 0;

    private static String logTag = "NodeBuilder";
    /**
     * Character limit passed to the wrappers' label methods: 30 in list mode, reduced to 15 by the
     * constructor in favorite mode.
     */
    private int maxNameLength = 30;

    /**
     * Needs a Context that is an Activity, because the click handlers cast it to Activity for
     * permission checks and scene transitions. The inflater and icon mapper are taken from this
     * context once.
     */
    public NodeViewBinder(Context c, Boolean favoriteMode) {
        context = c;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null argument leaves favorite mode at its default of false.
        if (favoriteMode != null) {
            this.favoriteMode = favoriteMode;
        }
        // Favorite rows have less room for text, so labels are cut to 15 characters instead of 30.
        if (this.favoriteMode) {
            maxNameLength = 15;
        }

        iconResolver = new IconMapper(context);
    }

    /**
     * Entry point for one row. It does nothing when node is null; otherwise it checks type and
     * subtype in order, and the first match wins. For example, type 4 goes to bindFlora only when
     * the node's family is 1; with any other family it passes every check and ends in
     * showSwitchNode.
     */
    public void bind(ViewGroup parent, NodeViewHolder holder, final Node2 node) {
        if (node == null) return;

        String typeString = node.getType();

        // Stored in the field rather than a local so the chosen binder and the failure row read
        // the same parsed value.
        deviceType = new DeviceType(typeString);

        // Only list rows get the item background here; favorite rows keep whatever background
        // their layout supplies.
        if (!favoriteMode) {
            holder.itemView.setBackgroundResource(R.drawable.item_bg);
        }

        try {
            if (deviceType.getType() == 4 && node.getFamily() == 1) {
                bindFlora(parent, holder, node);
            } else if (deviceType.getType() == 5) {
                bindThermostat(parent, holder, node);
            } else if (deviceType.getType() == 7) {
                // Within type 7, subtype 0 gets the sensor row with a partner control; any other
                // subtype is drawn as a plain switch.
                if (deviceType.getSubtype() == 0) {
                    bindSensor(parent, holder, node);
                } else {
                    showSwitchNode(parent, holder, node, deviceType.getType());
                }
            } else if (deviceType.getType() == 15 && deviceType.getSubtype() == 10) {
                bindDoorlock(parent, holder, node);
            } else if (deviceType.getType() == 16) {
                // Within type 16, subtypes 1 and 3 go to bindMotionSensor and 10 to
                // bindSmokeBridge. Every other subtype goes to bindSimpleSensor, which receives
                // the subtype so it can pick its state words.
                if (deviceType.getSubtype() == 1 || deviceType.getSubtype() == 3) {
                    bindMotionSensor(parent, holder, node);
                } else if (deviceType.getSubtype() == 10) {
                    bindSmokeBridge(parent, holder, node);
                } else {
                    bindSimpleSensor(parent, holder, node, deviceType.getSubtype());
                }
            } else if (deviceType.getType() == 1 && deviceType.getSubtype() == 46) {
                bindFan(parent, holder, node);
            } else {
                // Any type not matched above, including unknown ones, gets the generic
                // switch/dimmer row with the type passed in for its wording.
                showSwitchNode(parent, holder, node, deviceType.getType());
            }

        } catch (Exception e) {
            // The trace is rendered to text so the failure row can put it into the report mail
            // built in showFailure.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String errorStackTrace = sw.toString();
            // A binder may already have added its layout to the parent before throwing.
            // showFailure clears the parent first, so only the failure row remains.
            showFailure(parent, holder, node, errorStackTrace);
            e.printStackTrace();
        }
    }


    /**
     * Replaces the row with an error layout that shows the node name, type and address, and wires
     * two buttons. One button gathers the controller's REST reply for this node and for every node
     * whose primary or own address matches it, then mails them with the stack trace. The other
     * deletes the node's favorite entry and starts HomeActivity.
     */
    private void showFailure(ViewGroup parent, NodeViewHolder holder, final Node2 node, final String stackTrace) {
        if (favoriteMode) {
            itemView = inflater.inflate(R.layout.item_favorite_node_fail, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.item_node_fail, parent, false);
        }

        // Unlike the other binders, this one empties the parent first, so any half-built layout
        // from the failed binder is dropped before the error layout goes in.
        parent.removeAllViews();
        parent.addView(itemView, 0);

        final FailedNodeRow row = new FailedNodeRow(holder);

        // The icon comes from the special-code lookup keyed on the parsed subtype, rather than
        // from the type-based lookup the other binders use.
        row.image.setImageResource(iconResolver.getIconForSpecialCode(node.getAddress(), deviceType.getSubtype()));
        if (!favoriteMode) {
            row.image.setBackgroundResource(R.drawable.icon_blank);
        }
        row.name.setText(node.getName());
        String errText = "ERROR: Device failed or not supported.\nType: " + node.getType() + "\nAddr: " + node.getAddress() + "\nPlease Report to Developer";
        row.status.setText(errText);

        row.sendDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Returns without doing anything when the permission helper reports no storage
                // permission, because the collected details are written to a file before they are
                // mailed.
                if (!FileTools.hasStoragePermission((Activity) context, true)) {
                    return;
                }

                ButtonFeedback.getInstance(context).playClickFeedback(row.sendDetails);

                // Properties are loaded from the local store into the node itself, so the node
                // object is changed as a side effect of this click.
                PropertyDataSource dbProp = new PropertyDataSource(context);
                node.setProperties(dbProp.listNodeProperties(node.getAddress()));
                final StringBuilder sb = new StringBuilder();
                NodeDataSource dbNode = new NodeDataSource(context);

                // Selects the failing node by node_addr and also any node whose node_primary
                // column equals that address. escapeSql doubles quotes so an address such as O'X
                // stays inside the literal.
                String selection = "node_primary = '" + escapeSql(node.getAddress()) + "' OR node_addr = '" + escapeSql(node.getAddress()) + "'";
                String sort = AgavePrefs.getCurrentDeviceSort("CustomName", context);
                // Results follow the user's current device sort, with CustomName passed as the
                // default.
                final ItemList<Node2> items = dbNode.listNodes(selection, sort);
                if (items != null) {
                    // fetch each related node from the controller and mail the collected details once the last one answers
                    for (final Node2 subNode : items) {
                        // The login lookup is repeated for each node. A node is requested only
                        // while the application can find a login for its current token; otherwise
                        // that node is skipped and adds no text.
                        if (AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token) != null) {
                            // Username, password, endpoint and secure flag all come from the same
                            // token lookup, and each node gets its own client.
                            AuthenticatedClient client = new AuthenticatedClient(AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token).getUsername(), AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token).getPassword());
                            // Requests /rest/nodes/ followed by the node address, with 10000
                            // passed as the timeout argument. The reply text arrives in onMessage.
                            client.getSecure(AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token).getEndPoint(), AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token).isSecure(), "/rest/nodes/" + subNode.getAddress(), 10000,
                                    new MessageListener() {
                                        @Override
                                        public void onMessage(String message) {
                                            // Replies come back through separate callbacks, so
                                            // appends to the shared builder are serialised by
                                            // locking on the builder itself.
                                            synchronized (sb) {
                                                sb.append(message);
                                                sb.append("\n-----------------------------------\n");
                                                // The mail is sent from the callback whose node
                                                // address equals the last list entry's address, and
                                                // it carries whatever replies the builder holds at
                                                // that moment. With a list of A, B, C, the mail goes
                                                // out when C's reply is handled. The builder
                                                // contents are first written to a details file,
                                                // which is then attached as plain/text.
                                                if (subNode.getAddress().equals(items.get(items.size() - 1).getAddress())) {
                                                    FileTools.sendEmail(context, "support@vendor.example", "Agave node Failure", "Node " + node.getAddress() + " details attached:\n" + stackTrace, FileTools.writeDetailsFile(sb.toString(), context), "plain/text");
                                                }
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
        });


        try {
            // Remove deletes the favorite entry for this address and then starts HomeActivity from
            // this context.
            row.sendRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavoritesDataSource dbFav = new FavoritesDataSource(context);
                    dbFav.deleteFavoriteByAddress(node.getAddress());
                    Intent i = new Intent(context, HomeActivity.class);
                    context.startActivity(i);
                }
            });
        } catch (Exception e) {
            // Exceptions from setting this listener are printed only while the application's
            // paused flag is set; otherwise they are dropped.
            if (AgaveApplication.getInstance().paused) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Generic row for on/off and dimmable devices, also used for types that match no other binder.
     * The status text comes from the DimmerNode wrapper and per-address custom words in
     * AgavePrefs. Dimmable nodes get a slider that sends a level when released. The toggle sends
     * on or off and reverts itself if the command fails.
     */
    private void showSwitchNode(final ViewGroup parent, final NodeViewHolder holder, final Node2 node,
                                final int type) {

        if (favoriteMode) {
            itemView = inflater.inflate(R.layout.item_favorite_node, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.item_node, parent, false);
        }

        parent.addView(itemView, 0);

        final SwitchNodeRow row = new SwitchNodeRow(holder);

        // Every node that reaches this binder is wrapped as a DimmerNode, dimmable or not. The
        // wrapper supplies the label, state, level text and maximum level, and sends the on/off
        // and level commands.
        final DimmerNode dimmer = new DimmerNode(node, context);

        row.name.setText(dimmer.getLabel(maxNameLength));

        String onText;
        String offText;

        // Type 14 uses open/closed wording and every other type uses on/off. These are only
        // defaults, because AgavePrefs may return per-address custom words instead.
        if (type == 14) {
            onText = context.getString(R.string.status_open);
            offText = context.getString(R.string.status_closed);
        } else {
            onText = context.getString(R.string.status_on);
            offText = context.getString(R.string.status_off);
        }

        if (node.isEnabled()) {

            try {
                if (dimmer.isOn()) {
                    // When the node is on and its level text is anything other than the literal
                    // ON, that text is shown verbatim. Only an exact ON falls back to the custom
                    // or default on word.
                    if (!dimmer.getLevelText().equals("ON")) {
                        row.status.setText(dimmer.getLevelText());
                    } else {
                        row.status.setText(AgavePrefs.getOnStatus(node.getAddress(), onText, context));
                    }
                } else {
                    row.status.setText(AgavePrefs.getOffStatus(node.getAddress(), offText, context));
                }
            } catch (NullPointerException ex) {
                // A null anywhere in the state lookup, such as a missing property, shows NA
                // instead of failing the whole row into the failure layout.
                row.status.setText("NA");
            }

            if (node.isDimmable()) {
                row.slider.setVisibility(View.VISIBLE);

                if (node.getProperty("ST") != null) {
                    // Maps the ST value onto the 0 to 100 slider. With a maximum level of 255, ST
                    // 128 gives 128 × 100.0 / 255 = 50.19, which the cast truncates to 50. With no
                    // ST property the slider keeps its layout default.
                    int location = (int) (node.getProperty("ST").getValue() * 100.0 / dimmer.getMaxLevel());
                    row.slider.setProgress(location);
                }

                row.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                        // History entries recorded for this address are purged before the new
                        // command is sent, on every release.
                        AddressHistoryCleaner.getInstance(context).purgeAddressEntries(dimmer.getAddress());

                        // Uses integer arithmetic: progress 50 with a maximum level of 255 gives
                        // 50 × 255 / 100 = 127. Progress 0 sends an off command instead of a zero
                        // level, and no callback is passed in either case.
                        if (seekBar.getProgress() > 0) {
                            // convert the slider percentage to the device level range
                            dimmer.setLevel(seekBar.getProgress() * dimmer.getMaxLevel() / 100, null);
                        } else {
                            dimmer.turnOff((ActionCallback) null);
                        }
                    }

                    // Only the release of the slider sends a command; intermediate progress
                    // changes are ignored, so one drag sends a single request.
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                    }
                });
            } else {
                row.slider.setVisibility(View.GONE);
            }

            // The initial state is set before the listener below is attached, so it does not send
            // a command.
            row.onOff.setChecked(dimmer.isOn());

            // Feedback and the history purge run on every change, but commands go out only while
            // the button reports pressed. The setChecked calls in the failure callbacks therefore
            // revert the toggle without sending a new command, though they do replay the click
            // feedback.
            row.onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton buttonView,
                                             boolean isChecked) {
                    ButtonFeedback.getInstance(context).playClickFeedback(row.onOff);
                    AddressHistoryCleaner.getInstance(context).purgeAddressEntries(dimmer.getAddress());
                    if (buttonView.isPressed() && isChecked) {
                        // On failure the toggle goes back to unchecked, with pattern feedback and
                        // a toast. Success leaves the already-checked toggle as it is.
                        dimmer.turnOn(new ActionCallback() {

                            @Override
                            public void onFailure() {
                                ButtonFeedback.getInstance(context).playPatternFeedback(row.onOff);
                                Toast.makeText(context, "Update Failure", Toast.LENGTH_SHORT)
                                        .show();
                                buttonView.setChecked(false);
                            }

                            @Override
                            public void onSuccess() {
                            }
                        });

                    } else if (buttonView.isPressed() && !isChecked) {
                        dimmer.turnOff(new ActionCallback() {

                            @Override
                            public void onFailure() {
                                ButtonFeedback.getInstance(context).playPatternFeedback(row.onOff);
                                Toast.makeText(context, "Update Failure", Toast.LENGTH_SHORT)
                                        .show();
                                buttonView.setChecked(true);
                            }

                            @Override
                            public void onSuccess() {
                            }
                        });
                    }
                }
            });

        } else {
            // Disabled nodes get an inert row: the toggle is disabled, the slider is hidden for
            // non-dimmable nodes or shown disabled for dimmable ones, and the status reads
            // disabled. No command listeners are attached in this branch.
            row.onOff.setEnabled(false);
            if (!dimmer.isDimmable()) {
                row.slider.setVisibility(View.GONE);
            } else {
                row.slider.setEnabled(false);
            }

            row.status.setText(R.string.status_disabled);
        }

        row.image.setImageResource(iconResolver.getIconForType(node.getAddress(), deviceType));
        if (!favoriteMode) {
            row.image.setBackgroundResource(R.drawable.icon_blank);
        }

        // Favorite rows open details only from the icon, and list rows only from the whole row.
        // The other view's listener is set to null so exactly one of them responds.
        if (favoriteMode) {
            row.itemView.setOnClickListener(null);
            row.image.setOnClickListener(createDetailsClickListener(node, row));
        } else {
            row.image.setOnClickListener(null);
            row.itemView.setOnClickListener(createDetailsClickListener(node, row));
        }

    }

    /**
     * Lock row with one press button. A short tap sends unlock or lock depending on the current
     * state, and the button background previews the opposite state while pressed and is restored
     * on release. In favorite mode, a sensor linked through preferences fills the second status
     * line; otherwise that line shows the lock's on label.
     */
    private void bindDoorlock(final ViewGroup parent, final NodeViewHolder holder, final Node2 node) {
        if (favoriteMode) {
            itemView = inflater.inflate(R.layout.item_favorite_doorlock, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.item_doorlock, parent, false);
        }

        parent.addView(itemView, 0);

        final SensorViewHolder row = new SensorViewHolder(holder);
        final DoorLockNode2 doorlock = new DoorLockNode2(node, context);

        // Uses the node's custom name as is, without the length limit the other binders apply
        // through label methods.
        row.name.setText(node.getCustomName());
        // The icon is looked up by code and subtype rather than by the full device type.
        row.image.setImageResource(iconResolver.getIconForCode(node.getAddress(), deviceType.getSubtype()));
        if (!favoriteMode) {
            row.image.setBackgroundResource(R.drawable.icon_blank);
        }

        if (favoriteMode) {
            row.itemView.setOnClickListener(null);
            row.image.setOnClickListener(createDetailsClickListener(node, row));
        } else {
            row.image.setOnClickListener(null);
            row.itemView.setOnClickListener(createDetailsClickListener(node, row));
        }

        row.status.setText(doorlock.getStatusText());
        // The background reflects the current state: the off drawable while locked, the on
        // drawable in every other case.
        if (doorlock.isLocked()) {
            row.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
        } else if (!doorlock.isLocked()) {
            row.onOff.setBackgroundResource(R.drawable.switch_control_color_large_on);
        }

        row.onOff.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // On release the background returns to the current state before any command is
                // sent, undoing the preview set on ACTION_DOWN.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (doorlock.isLocked()) {
                        row.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
                    } else if (!doorlock.isLocked()) {
                        row.onOff.setBackgroundResource(R.drawable.switch_control_color_large_on);
                    }

                    // only a short tap toggles the lock; a long press is rejected
                    if ((Calendar.getInstance().getTimeInMillis() - lastTouchDownTime) < tapTimeoutMs) {

                        // Anything that does not report unlocked is sent unlock; a lock reporting
                        // unlocked and not locked is sent lock. Example: a 150 ms tap on a locked
                        // lock unlocks it, while a 300 ms press exceeds the 200 ms limit and only
                        // plays the pattern feedback.
                        if (!doorlock.isUnlocked()) {
                            ButtonFeedback.getInstance(context).playClickFeedback(row.onOff);
                            AddressHistoryCleaner.getInstance(context).purgeAddressEntries(doorlock.getAddress());

                            // Success leaves the row unchanged. Failure only plays the pattern
                            // feedback, with no toast and no background change.
                            doorlock.unlock(new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onFailure() {
                                    ButtonFeedback.getInstance(context).playPatternFeedback(row.onOff);
                                }
                            });

                        } else if (!doorlock.isLocked()) {
                            ButtonFeedback.getInstance(context).playClickFeedback(row.onOff);
                            AddressHistoryCleaner.getInstance(context).purgeAddressEntries(doorlock.getAddress());

                            doorlock.lock(new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onFailure() {
                                    ButtonFeedback.getInstance(context).playPatternFeedback(row.onOff);
                                }
                            });

                        }
                    } else {
                        ButtonFeedback.getInstance(context).playPatternFeedback(row.onOff);
                    }

                    // Returning true consumes the release, so the view does not also treat it as a
                    // click.
                    return true;
                }
                // The press start time is stored for the tap check on release, and the background
                // flips to the opposite state as a preview of the action the tap would take.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    lastTouchDownTime = Calendar.getInstance().getTimeInMillis();

                    if (doorlock.isLocked()) {
                        row.onOff.setBackgroundResource(R.drawable.switch_control_color_large_on);
                    } else if (!doorlock.isLocked()) {
                        row.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
                    }


                    return true;
                } else {
                    // Events other than DOWN and UP are not consumed and leave the background as
                    // it is.
                    return false;
                }
            }
        });

        // Applies only in favorite mode, when the per-lock link flag is on and a sensor address is
        // stored. That stored address is looked up in the node table and wrapped as a
        // LinkedSwitchNode.
        if (favoriteMode && AgavePrefs.getBoolean2("pref_doorlock_link_sensor_" + doorlock.getAddress(), false, context)
                && !AgavePrefs.getString2("pref_doorlock_sensor_" + doorlock.getAddress(), "", context).equals("")) {
            NodeDataSource dbNode = new NodeDataSource(context);
            LinkedSwitchNode sensor = new LinkedSwitchNode(dbNode.getNodeByAddress(AgavePrefs.getString2("pref_doorlock_sensor_" + doorlock.getAddress(), "", context)), context);

            // The linked sensor's subtype picks the wording: 2, 17 and 9 give open/closed, 8 gives
            // dry/wet, and anything else gives on/off.
            int type = new DeviceType(sensor.getType()).getSubtype();

            String onText;
            String offText;

            if (type == 2 || type == 17) {
                onText = context.getString(R.string.status_open);
                offText = context.getString(R.string.status_closed);
            } else if (type == 8) {
                onText = context.getString(R.string.status_dry);
                offText = context.getString(R.string.status_wet);
            } else if (type == 9) {
                onText = context.getString(R.string.status_open);
                offText = context.getString(R.string.status_closed);
            } else {
                onText = context.getString(R.string.status_on);
                offText = context.getString(R.string.status_off);
            }

            // The reverse-button preference swaps which word is shown. A sensor that is on with
            // reverse set shows the off word, and one that is off shows the on word.
            if (sensor.isOn()) {
                if (AgavePrefs.getReverseButton(sensor.getAddress(), context)) {
                    row.batteryLevel.setText(AgavePrefs.getOffStatus(sensor.getAddress(), offText, context));
                } else {
                    row.batteryLevel.setText(AgavePrefs.getOnStatus(sensor.getAddress(), onText, context));
                }
            } else {
                if (AgavePrefs.getReverseButton(sensor.getAddress(), context)) {
                    row.batteryLevel.setText(AgavePrefs.getOnStatus(sensor.getAddress(), onText, context));
                } else {
                    row.batteryLevel.setText(AgavePrefs.getOffStatus(sensor.getAddress(), offText, context));
                }
            }
        } else {
            // Written only when the holder has this view.
            if (row.batteryLevel != null) {
                row.batteryLevel.setText(doorlock.getOnLabel());
            }
        }


    }

    /**
     * Fan row. The status text and on/off toggle follow the same scheme as showSwitchNode, and the
     * speed is chosen with a SegmentedControl whose selected index goes to FanNode.setLevelIndex.
     * On tablet and phablet list rows, the speeds are split over two controls.
     */
    private void bindFan(final ViewGroup parent, final NodeViewHolder holder,
                         final Node2 node) {

        if (favoriteMode) {
            itemView = inflater.inflate(R.layout.item_favorite_fan, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.item_fan, parent, false);
        }

        parent.addView(itemView, 0);

        final FanViewHolder row = new FanViewHolder(holder);

        final FanNode fan = new FanNode(node, context);

        row.name.setText(fan.getLabel(maxNameLength));


        // Uses the same status rules as the switch row: level text other than ON is shown
        // verbatim, otherwise the custom on/off words with on/off defaults, and NA on a null.
        if (node.isEnabled()) {
            try {
                if (fan.isOn()) {
                    if (!fan.getLevelText().equals("ON")) {
                        row.status.setText(fan.getLevelText());
                    } else {
                        row.status.setText(AgavePrefs.getOnStatus(node.getAddress(), context.getString(R.string.status_on), context));
                    }
                } else {
                    row.status.setText(AgavePrefs.getOffStatus(node.getAddress(), context.getString(R.string.status_off), context));
                }
            } catch (NullPointerException ex) {
                row.status.setText("NA");
            }

            // larger screens split the speed selector into a low and a high control
            boolean btn_3way = context.getResources().getBoolean(R.bool.isTablet) || context.getResources().getBoolean(R.bool.isPhablet);

            // Favorite rows always use the single control, even on large screens.
            if (!favoriteMode && btn_3way) {
                // The first control is set straight from the level enum's ordinal and sends the
                // picked index unchanged.
                row.fanSpeed0.setValue(fan.getLevel().ordinal(), false);
                row.fanSpeed0.setOnValueChangedListener(new SegmentedControl.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int newSelectedIndex) {
                        ButtonFeedback.getInstance(context).playClickFeedback(row.fanSpeed0);
                        // Picking in one control sets the other to -1 before the new level index
                        // is sent.
                        row.fanSpeed1.setValue(-1, false);
                        // Both callbacks are empty, so a failed speed change gives no feedback and
                        // the control keeps the new selection.
                        fan.setLevelIndex(newSelectedIndex, new ActionCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure() {
                            }
                        });
                    }

                    @Override
                    public void onValueReselected(int newSelectedIndex) {
                        // Re-tapping the selected segment resends the same level through
                        // onValueChanged.
                        onValueChanged(newSelectedIndex);
                    }
                });

                // The second control covers level indexes from 2 upward. It is set to ordinal − 2,
                // so ordinal 3 shows index 1 there, and picking its index 1 sends level index 3.
                row.fanSpeed1.setValue((fan.getLevel().ordinal() - 2), false);
                row.fanSpeed1.setOnValueChangedListener(new SegmentedControl.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int newSelectedIndex) {
                        ButtonFeedback.getInstance(context).playClickFeedback(row.fanSpeed1);
                        row.fanSpeed0.setValue(-1, false);
                        fan.setLevelIndex(newSelectedIndex + 2, new ActionCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure() {
                            }
                        });
                    }

                    @Override
                    public void onValueReselected(int newSelectedIndex) {
                        onValueChanged(newSelectedIndex);
                    }
                });
            } else {
                // With a single control, the segment index equals the level index in both
                // directions.
                row.fanSpeed.setValue(fan.getLevel().ordinal(), false);
                row.fanSpeed.setOnValueChangedListener(new SegmentedControl.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int newSelectedIndex) {
                        ButtonFeedback.getInstance(context).playClickFeedback(row.fanSpeed);
                        fan.setLevelIndex(newSelectedIndex, new ActionCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure() {
                            }
                        });
                    }

                    @Override
                    public void onValueReselected(int newSelectedIndex) {
                        onValueChanged(newSelectedIndex);
                    }
                });
            }


            row.onOff.setChecked(fan.isOn());

            // Uses the same pressed-only command and revert-on-failure scheme as the switch row's
            // toggle, including feedback and a purge on every change.
            row.onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton buttonView,
                                             boolean isChecked) {
                    ButtonFeedback.getInstance(context).playClickFeedback(row.onOff);
                    AddressHistoryCleaner.getInstance(context).purgeAddressEntries(fan.getAddress());
                    if (buttonView.isPressed() && isChecked) {
                        fan.turnOn(new ActionCallback() {

                            @Override
                            public void onFailure() {
                                ButtonFeedback.getInstance(context).playPatternFeedback(row.onOff);
                                Toast.makeText(context, "Update Failure", Toast.LENGTH_SHORT)
                                        .show();
                                buttonView.setChecked(false);
                            }

                            @Override
                            public void onSuccess() {
                            }
                        });

                    } else if (buttonView.isPressed() && !isChecked) {
                        fan.turnOff(new ActionCallback() {

                            @Override
                            public void onFailure() {
                                ButtonFeedback.getInstance(context).playPatternFeedback(row.onOff);
                                Toast.makeText(context, "Update Failure", Toast.LENGTH_SHORT)
                                        .show();
                                buttonView.setChecked(true);
                            }

                            @Override
                            public void onSuccess() {
                            }
                        });
                    }
                }
            });
        } else {
            // Disabled fans get the toggle disabled, the slider hidden or disabled by dimmability,
            // and the status disabled. This call attaches no listener to the speed controls.
            row.onOff.setEnabled(false);
            if (!fan.isDimmable()) {
                row.slider.setVisibility(View.GONE);
            } else {
                row.slider.setEnabled(false);
            }
            row.status.setText(R.string.status_disabled);
        }

        row.image.setImageResource(iconResolver.getIconForType(node.getAddress(), deviceType));
        if (!favoriteMode) {
            row.image.setBackgroundResource(R.drawable.icon_blank);
        }

        if (favoriteMode) {
            row.itemView.setOnClickListener(null);
            row.image.setOnClickListener(createDetailsClickListener(node, row));
        } else {
            row.image.setOnClickListener(null);
            row.itemView.setOnClickListener(createDetailsClickListener(node, row));
        }
    }

    /**
     * Row for a node with a group of related nodes. It loads every node whose address starts with
     * this node's address up to its last space, puts this node first, and shows the water-off text
     * unless one of them is on. In that case the status turns red and the detail line shows that
     * node's label. Tapping opens FloraActivity for this node's address.
     */
    private void bindFlora(final ViewGroup parent, final NodeViewHolder holder, final Node2 node) {
        if (favoriteMode) {
            itemView = inflater.inflate(R.layout.item_favorite_flora, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.item_flora, parent, false);
        }

        parent.addView(itemView, 0);

        final FloraViewHolder row = new FloraViewHolder(holder);

        NodeDataSource dbNode = new NodeDataSource(context);

        // the zone nodes share the controller address up to the last space
        String matcher = node.getAddress().substring(0, node.getAddress().lastIndexOf(" "));
        // Example: address AB CD 1 gives matcher AB CD and selects node_addr LIKE 'AB CD%'. An
        // address without a space makes lastIndexOf return -1, so substring throws and bind shows
        // the failure row. escapeSql handles quotes only, so % or _ in the address keep their LIKE
        // meaning.
        String selection = "node_addr LIKE '" + escapeSql(matcher) + "%'";
        String sort = AgavePrefs.getCurrentDeviceSort("CustomName", context);

        final ItemList<Node2> items = dbNode.listNodes(selection, sort);
        // This node is put at index 0. Its own address also starts with the matcher, so the query
        // can return it as well and it may appear twice. A null result from listNodes throws here
        // and ends in the failure row.
        items.add(0, node);

        // The name comes from SwitchNode's getName, not from a length-limited label.
        SwitchNode parent_node = new SwitchNode(node, context);
        row.name.setText(parent_node.getName());
        row.image.setImageResource(iconResolver.getIconForType(node.getAddress(), deviceType));
        if (!favoriteMode) {
            row.image.setBackgroundResource(R.drawable.icon_blank);
        }
        // These defaults stay unless the loop at the end finds a node that is on.
        row.status.setText(R.string.flora_water_off);
        row.detail.setText("");

        if (favoriteMode) {
            row.itemView.setOnClickListener(null);
            row.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ButtonFeedback.getInstance(context).playClickFeedback(row.image);
                    Intent i = new Intent(context, FloraActivity.class);
                    i.putExtra("com.lorrafen.intent.CATEGORY", node.getAddress());
                    // On API 21 and later, the icon is shared with FloraActivity under the name
                    // nodeImageTrans, together with the status and navigation bar backgrounds.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && holder.image != null) {
                        try {
                            Pair<View, String> p1 = Pair.create((View) row.image, "nodeImageTrans");
                            View statusBar = ((Activity) context).findViewById(android.R.id.statusBarBackground);
                            View navigationBar = ((Activity) context).findViewById(android.R.id.navigationBarBackground);

                            Pair<View, String> p2 = null;
                            Pair<View, String> p3 = null;

                            ActivityOptionsCompat options;
                            // The conditional assignments keep the three pairs for the full
                            // transition. If building the options throws, the catch starts
                            // FloraActivity with a scene transition that shares no views.
                            if ((p2 = Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME)) != null && (p3 = Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME)) != null) {
                                options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, p1, p2, p3);
                            } else {
                                options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, p1);
                            }

                            context.startActivity(i, options.toBundle());
                        } catch (Exception e) {
                            context.startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context).toBundle());
                        }
                    } else {
                        context.startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context).toBundle());
                    }
                }
            });
        } else {
            row.image.setOnClickListener(null);
            row.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ButtonFeedback.getInstance(context).playClickFeedback(row.itemView);
                    Intent i = new Intent(context, FloraActivity.class);
                    i.putExtra("com.lorrafen.intent.CATEGORY", node.getAddress());
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && row.image != null) {
                        ActivityOptionsCompat options;
                        Pair<View, String> p1 = Pair.create((View) row.image, "nodeImageTrans");
                        View statusBar = ((Activity) context).findViewById(android.R.id.statusBarBackground);
                        View navigationBar = ((Activity) context).findViewById(android.R.id.navigationBarBackground);

                        Pair<View, String> p2 = Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME);
                        Pair<View, String> p3 = Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME);

                        // If the three-pair transition cannot be built, only the icon is shared.
                        try {
                            options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, p1, p2, p3);
                        } catch (Exception e) {
                            options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, p1);
                        }
                        context.startActivity(i, options.toBundle());
                    } else {
                        context.startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context).toBundle());
                    }
                }
            });
        }

        // Every node in the group is checked in list order, and each one that is on overwrites the
        // detail text. The last on node's label is the one shown: with the nodes at positions 1
        // and 3 on, the detail shows position 3's label.
        for (final Node2 n : items) {
            SwitchNode switch_node = new SwitchNode(n, context);
            if (switch_node.isOn()) {
                row.status.setTextColor(Color.RED);
                row.status.setText(R.string.flora_water_on);
                row.detail.setText(switch_node.getLabel(maxNameLength));
            }
        }
    }


    /**
     * Thermostat row. It shows the short name, the current temperature and the setpoints chosen by
     * mode, and turns taps on the up and down buttons into batched setpoint changes sent after a
     * pause. Tapping the row, or the icon in favorite mode, opens ThermostatActivity for the
     * address.
     */
    private void bindThermostat(final ViewGroup parent,
                                final NodeViewHolder holder, final Node2 node) {
        if (favoriteMode) {
            itemView = inflater.inflate(R.layout.item_favorite_thermostat, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.item_thermostat, parent, false);
        }

        parent.addView(itemView, 0);

        final ThermostatRow row = new ThermostatRow(holder);

        final ThermostatNode thermostat = new ThermostatNode(node, context);
        row.name.setText(thermostat.getShortName(maxNameLength));
        row.status.setText(thermostat.getTemperatureText());
        row.image.setImageResource(iconResolver.getIconForType(node.getAddress(), deviceType));
        if (!favoriteMode) {
            row.image.setBackgroundResource(R.drawable.icon_blank);
        }

        if (favoriteMode) {
            row.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ButtonFeedback.getInstance(context).playClickFeedback(row.image);
                    Intent i = new Intent(context, ThermostatActivity.class);
                    i.putExtra("com.lorrafen.intent.CATEGORY", node.getAddress());
                    context.startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context).toBundle());
                }
            });
        } else {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ButtonFeedback.getInstance(context).playClickFeedback(row.itemView);
                    Intent i = new Intent(context, ThermostatActivity.class);
                    i.putExtra("com.lorrafen.intent.CATEGORY", node.getAddress());
                    context.startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context).toBundle());
                }
            });
        }


        row.thermoUp.setImageResource(R.drawable.button_up);
        row.thermoDown.setImageResource(R.drawable.button_down);

        // Each button has its own ViewUpdateCallback bound to that button view, passed to the
        // raise and lower calls.
        final ViewUpdateCallback callbackUp = new ViewUpdateCallback(context, row.thermoUp);
        final ViewUpdateCallback callbackDown = new ViewUpdateCallback(context, row.thermoDown);

        // One Handler per row, tied to the binding thread's looper, runs the delayed sends. Both
        // runnables and both click listeners share it, along with the row's mode and active
        // fields.
        final Handler handler = new Handler();

        final Runnable runnableUp = new Runnable() {
            @Override
            public void run() {

                // row.mode holds the number of taps collected and is passed as the first argument.
                // It is reset after sending, so the next burst starts from zero.
                thermostat.raiseSetpoint(row.mode, null, callbackUp);
                row.mode = 0;
            }
        };

        final Runnable runnableDown = new Runnable() {
            @Override
            public void run() {

                thermostat.lowerSetpoint(row.mode, null, callbackDown);
                row.mode = 0;
            }
        };


        // repeated taps are collected and sent as one setpoint change after a second of quiet
        row.thermoUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonFeedback.getInstance(context).playClickFeedback(row.thermoUp);
                AddressHistoryCleaner.getInstance(context).purgeAddressEntries(thermostat.getAddress());
                // row.active records the last direction, true for up. Switching from down to up
                // cancels a pending down send and restarts the count, so the earlier taps are
                // dropped. Example: down, down, then up within a second sends no lowering and one
                // raise with a count of 1.
                if (!row.active) {
                    handler.removeCallbacks(runnableDown);
                    row.mode = 0;
                    row.active = true;
                }

                row.mode++;

                // Removing before posting restarts the one-second wait. Three taps half a second
                // apart therefore send once, one second after the third tap, with a count of 3.
                handler.removeCallbacks(runnableUp);
                handler.postDelayed(runnableUp, 1000);
            }
        });

        row.thermoDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonFeedback.getInstance(context).playClickFeedback(row.thermoDown);
                AddressHistoryCleaner.getInstance(context).purgeAddressEntries(thermostat.getAddress());
                // Mirrors the up button: switching from up to down cancels a pending raise and
                // restarts the count.
                if (row.active) {
                    handler.removeCallbacks(runnableUp);
                    row.mode = 0;
                    row.active = false;
                }

                row.mode++;

                handler.removeCallbacks(runnableDown);
                handler.postDelayed(runnableDown, 1000);
            }
        });

        // Modes 3 and 5 show both setpoints, cool in blue on the first line and heat in red on the
        // second. Modes 1 and 6 show Heat with the heat setpoint, and modes 2 and 7 show Cool with
        // the cool setpoint.
        if (thermostat.getMode() == 3
                || thermostat.getMode() == 5) {
            row.setTemp.setText(thermostat.getCoolSetpointText());
            row.setTemp.setTextColor(Color.BLUE);
            row.setTemp2.setText(thermostat.getHeatSetpointText());
            row.setTemp2.setTextColor(Color.RED);
        } else if (thermostat.getMode() == 1
                || thermostat.getMode() == 6) {
            row.setTemp.setText("Heat");
            row.setTemp2.setText(thermostat.getHeatSetpointText());
            row.setTemp2.setTextColor(Color.RED);
        } else if (thermostat.getMode() == 2
                || thermostat.getMode() == 7) {
            row.setTemp.setText("Cool");
            row.setTemp2.setText(thermostat.getCoolSetpointText());
            row.setTemp2.setTextColor(Color.BLUE);
        } else {
            // Any other mode is used as an index into ThermostatNode.MODES. A mode outside the
            // array, or any other error, shows NA, and the second line is cleared.
            try {
                row.setTemp.setText(ThermostatNode.MODES[thermostat.getMode()]);
            } catch (Exception e) {
                row.setTemp.setText("NA");
            }
            row.setTemp2.setText("");
        }
    }

    /**
     * Row for a node wrapped as a LinkedSwitchNode. The status shows the sensor's own state, while
     * the control acts on its partner node, either as a momentary button (single-button
     * preference) or as a toggle mirroring the partner's state.
     */
    private void bindSensor(final ViewGroup parent, final NodeViewHolder holder,
                            final Node2 node) {
        if (favoriteMode) {
            itemView = inflater.inflate(R.layout.item_favorite_sensor, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.item_sensor, parent, false);
        }
        parent.addView(itemView, 0);

        final SensorRow row = new SensorRow(holder);

        final LinkedSwitchNode sensor = new LinkedSwitchNode(node, context);
        row.name.setText(sensor.getLabel(maxNameLength));

        if (sensor.isEnabled()) {
            if (sensor.isOn()) {
                // With reverse-button set the words are swapped, so a sensor that is on shows the
                // off word. The words are looked up for the node's address, with on/off defaults.
                if (AgavePrefs.getReverseButton(sensor.getAddress(), context)) {
                    row.sensorStatus.setText(AgavePrefs.getOffStatus(node.getAddress(), context.getString(R.string.status_off), context));
                } else {
                    row.sensorStatus.setText(AgavePrefs.getOnStatus(node.getAddress(), context.getString(R.string.status_on), context));
                }
            } else {
                if (AgavePrefs.getReverseButton(sensor.getAddress(), context)) {
                    row.sensorStatus.setText(AgavePrefs.getOnStatus(node.getAddress(), context.getString(R.string.status_on), context));
                } else {
                    row.sensorStatus.setText(AgavePrefs.getOffStatus(node.getAddress(), context.getString(R.string.status_off), context));
                }
            }

            // Single-button mode hides the toggle and shows the press button instead.
            if (AgavePrefs.getSingleButton(sensor.getAddress(), context)) {
                row.onOffSwitch.setVisibility(View.GONE);
                row.onOff.setVisibility(View.VISIBLE);
                row.onOff.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        // On release the button shows the on look while the command runs. A tap
                        // under tapTimeoutMs sends on to the partner and, on success, off again,
                        // then restores the off look. A longer press restores the off look without
                        // sending anything.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            row.onOff.setBackgroundResource(R.drawable.switch_control_color_large_on);
                            if ((Calendar.getInstance().getTimeInMillis() - lastTouchDownTime) < tapTimeoutMs) {
                                ButtonFeedback.getInstance(context).playClickFeedback(row.onOff);
                                AddressHistoryCleaner.getInstance(context).purgeAddressEntries(sensor.getAddress());
                                // momentary press: switch the partner on, then straight back off
                                sensor.getPartnerNode().turnOn(new ActionCallback() {

                                    @Override
                                    public void onFailure() {
                                        ButtonFeedback.getInstance(context).playPatternFeedback(row.onOff);
                                        Toast.makeText(context, "Update Failure", Toast.LENGTH_SHORT).show();
                                        row.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
                                    }

                                    @Override
                                    public void onSuccess() {
                                        sensor.getPartnerNode().turnOff((ActionCallback) null);
                                        row.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
                                    }

                                });
                            } else {
                                row.onOff.setBackgroundResource(R.drawable.switch_control_color__large_off);
                            }

                            return true;
                        }

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // Only the timestamp is taken on press; the background does not change
                            // until release.
                            lastTouchDownTime = Calendar.getInstance().getTimeInMillis();
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            } else {
                row.onOffSwitch.setVisibility(View.VISIBLE);
                row.onOff.setVisibility(View.GONE);

                // Favorite rows make the sensor container fill its parent and push it down by 32
                // dp, converted to pixels for the screen density (64 px at density 2.0).
                if (favoriteMode) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    final Resources r = context.getResources();
                    int fade_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, r.getDisplayMetrics());
                    RelativeLayout myLayout = row.itemView.findViewById(R.id.sensor_container);
                    lp.setMargins(0, fade_height, 0, 0);
                    myLayout.setLayoutParams(lp);
                }

                // The toggle reflects the partner node's state, not the sensor's own. It is set
                // before the listener is attached, so it sends nothing.
                row.onOffSwitch.setChecked(sensor.getPartnerNode().isOn());

                row.onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(
                            CompoundButton buttonView, boolean isChecked) {
                        // Feedback and the purge run only on presses here, unlike the switch and
                        // fan rows, so a programmatic revert plays nothing.
                        if (buttonView.isPressed()) {
                            ButtonFeedback.getInstance(context).playClickFeedback(row.onOffSwitch);
                            AddressHistoryCleaner.getInstance(context).purgeAddressEntries(sensor.getAddress());
                        }
                        if (buttonView.isPressed() && isChecked) {

                            sensor.getPartnerNode().turnOn(new ActionCallback() {

                                // A failed on unchecks the toggle without a toast; a failed off
                                // rechecks it and also shows a toast.
                                @Override
                                public void onFailure() {
                                    ButtonFeedback.getInstance(context).playPatternFeedback(row.onOffSwitch);
                                    row.onOffSwitch.setChecked(false);
                                }


                                @Override
                                public void onSuccess() {
                                }
                            });
                        } else if (buttonView.isPressed() && !isChecked) {
                            sensor.getPartnerNode().turnOff(new ActionCallback() {

                                @Override
                                public void onFailure() {
                                    ButtonFeedback.getInstance(context).playPatternFeedback(row.onOffSwitch);
                                    row.onOffSwitch.setChecked(true);
                                    Toast.makeText(context, "Update Failure", Toast.LENGTH_SHORT)
                                            .show();
                                }

                                @Override
                                public void onSuccess() {
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // Disabled sensors get the disabled status text and a disabled press button with its
            // disabled drawable. The toggle is left untouched.
            row.sensorStatus.setText(R.string.status_disabled);
            row.onOff.setEnabled(false);
            row.onOff.setBackgroundResource(R.drawable.switch_control_color_disabled);
        }

        row.image.setImageResource(iconResolver.getIconForType(node.getAddress(), deviceType));
        if (!favoriteMode) {
            row.image.setBackgroundResource(R.drawable.icon_blank);
        }

        if (favoriteMode) {
            row.itemView.setOnClickListener(null);
            row.image.setOnClickListener(createDetailsClickListener(node, row));
        } else {
            row.image.setOnClickListener(null);
            row.itemView.setOnClickListener(createDetailsClickListener(node, row));
        }
    }

    /**
     * Read-only sensor row. The wording is chosen from the subtype, the state comes from the
     * sensor and its partner, and the reverse-button preference swaps the words. No control is
     * wired, only the details click.
     */
    private void bindSimpleSensor(final ViewGroup parent, final NodeViewHolder holder,
                                  final Node2 node, final int type) {
        if (favoriteMode) {
            itemView = inflater.inflate(R.layout.item_favorite_sensor_simple, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.item_sensor_simple, parent, false);
        }
        parent.addView(itemView, 0);

        final SensorRow row = new SensorRow(holder);

        final LinkedSwitchNode sensor = new LinkedSwitchNode(node, context);

        row.name.setText(sensor.getLabel(maxNameLength));

        row.image.setImageResource(iconResolver.getIconForType(node.getAddress(), deviceType));
        if (!favoriteMode) {
            row.image.setBackgroundResource(R.drawable.icon_blank);
        }

        String offText;
        String onText;
        // Subtypes 2, 17 and 9 use open/closed, 8 uses dry/wet, and all others use on/off. This is
        // the same table used for the linked sensor in bindDoorlock.
        if (type == 2 || type == 17) {
            onText = context.getString(R.string.status_open);
            offText = context.getString(R.string.status_closed);
        } else if (type == 8) {
            onText = context.getString(R.string.status_dry);
            offText = context.getString(R.string.status_wet);
        } else if (type == 9) {
            onText = context.getString(R.string.status_open);
            offText = context.getString(R.string.status_closed);
        } else {
            onText = context.getString(R.string.status_on);
            offText = context.getString(R.string.status_off);
        }

        // The condition reduces to: sensor off, and the partner either has no address or is on.
        // Only then is the off word shown, or the on word when reversed. Every other case shows
        // the on word, or the off word when reversed; for example, sensor off with a partner that
        // has an address and is off shows the on word.
        if (!sensor.isOn() && (sensor.isOn() || (sensor.getPartnerNode().getAddress() == null || sensor.getPartnerNode().isOn()))) {
            if (AgavePrefs.getReverseButton(sensor.getAddress(), context)) {
                row.sensorStatus.setText(AgavePrefs.getOnStatus(node.getAddress(), onText, context));
            } else {
                row.sensorStatus.setText(AgavePrefs.getOffStatus(node.getAddress(), offText, context));
            }
        } else {
            if (AgavePrefs.getReverseButton(sensor.getAddress(), context)) {
                row.sensorStatus.setText(AgavePrefs.getOffStatus(node.getAddress(), offText, context));
            } else {
                row.sensorStatus.setText(AgavePrefs.getOnStatus(node.getAddress(), onText, context));
            }
        }

        if (favoriteMode) {
            row.itemView.setOnClickListener(null);
            row.image.setOnClickListener(createDetailsClickListener(node, row));
        } else {
            row.image.setOnClickListener(null);
            row.itemView.setOnClickListener(createDetailsClickListener(node, row));
        }
    }

    /**
     * Row built from a SmokeBridgeNode whose self and numbered sub-nodes each carry one on/off
     * condition. The alarm icon animates when any of self, 2, 3, 4 or 7 is on, the detail text
     * names the first condition found in priority order, and sub-node 6 drives the low-battery
     * icon.
     */
    private void bindSmokeBridge(ViewGroup parent, NodeViewHolder holder, final Node2 node) {
        if (favoriteMode) {
            itemView = inflater.inflate(R.layout.item_favorite_sensor_smokebridge, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.item_sensor_smokebridge, parent, false);
        }
        parent.addView(itemView, 0);

        final SmokeBridgeViewHolder row = new SmokeBridgeViewHolder(holder);
        final SmokeBridgeNode bridge = new SmokeBridgeNode(node, context);
        row.name.setText(bridge.getLabel(maxNameLength));

        row.image.setImageResource(iconResolver.getIconForType(node.getAddress(), deviceType));
        if (!favoriteMode) {
            row.image.setBackgroundResource(R.drawable.icon_blank);
        }

        // Node 5 is not part of this check, so node 5 alone leaves the alarm icon in its off
        // state.
        if (!bridge.getSelf().isOn() && !bridge.getNode2().isOn() && !bridge.getNode3().isOn()
                && !bridge.getNode4().isOn() && !bridge.getNode7().isOn()) {
            row.alarm.setBackgroundResource(R.drawable.ic_fire_off_48dp);
        } else {
            row.alarm.setBackgroundResource(R.drawable.fire_detected);
            // The fire_detected background is cast to AnimationDrawable and started, so that
            // resource has to be an animation list.
            AnimationDrawable fireAnimation = (AnimationDrawable) row.alarm.getBackground();
            fireAnimation.start();
        }

        // Checks run in priority order and the first match wins: 7, 2, self, 4, 5, 3. Example:
        // self and node 2 both on gives CO; only node 3 on gives Test.
        if (bridge.getNode7().isOn()) {
            row.details.setText("Malfunction");
        } else if (bridge.getNode2().isOn()) {
            row.details.setText("CO");
        } else if (bridge.getSelf().isOn()) {
            row.details.setText("Smoke");
        } else if (bridge.getNode4().isOn()) {
            row.details.setText("Unknown");
        } else if (bridge.getNode5() != null && bridge.getNode5().isOn()) {
            row.details.setText("All Clear");
        } else if (bridge.getNode3().isOn()) {
            row.details.setText("Test");
        } else {
            row.details.setText("");
        }

        // Node 6 is optional; when it is absent, the low-battery icon is hidden.
        if (bridge.getNode6() != null) {
            if (bridge.getNode6().isOn()) {
                row.lowBattery.setBackgroundResource(R.drawable.ic_low_battery_on_36dp);
            } else {
                row.lowBattery.setBackgroundResource(R.drawable.ic_low_battery_off_36dp);
            }
        } else {
            row.lowBattery.setVisibility(View.GONE);
        }

        // Both listeners are cleared here, and then one is set again below depending on the mode.
        row.itemView.setOnClickListener(null);
        row.image.setOnClickListener(null);

        if (favoriteMode) {
            row.itemView.setOnClickListener(null);
            row.image.setOnClickListener(createDetailsClickListener(node, row));
        } else {
            row.image.setOnClickListener(null);
            row.itemView.setOnClickListener(createDetailsClickListener(node, row));
        }
    }

    /**
     * Row built from a MotionSensorNode2. The primary node's state drives an animated motion icon,
     * the secondary node the dusk/dawn icon and the tertiary node the low-battery icon. Only the
     * details click is wired.
     */
    private void bindMotionSensor(ViewGroup parent, NodeViewHolder holder, final Node2 node) {
        if (favoriteMode) {
            itemView = inflater.inflate(R.layout.item_favorite_motionsensor, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.item_motionsensor, parent, false);
        }
        parent.addView(itemView, 0);

        final MotionSensorRow row = new MotionSensorRow(holder);
        final MotionSensorNode2 sensor = new MotionSensorNode2(node, context);

        row.name.setText(sensor.getLabel(maxNameLength));


        row.image.setImageResource(iconResolver.getIconForType(node.getAddress(), deviceType));
        if (!favoriteMode) {
            row.image.setBackgroundResource(R.drawable.icon_blank);
        }

        if (sensor.isOn()) {
            row.motion.setBackgroundResource(R.drawable.motion_detected);
            AnimationDrawable motionAnimation = (AnimationDrawable) row.motion.getBackground();
            motionAnimation.start();
        } else {
            row.motion.setBackgroundResource(R.drawable.ic_motion_no_36dp);
        }

        // These icons switch between on and off drawables only; no text status is set on this row.
        if (sensor.getSecondaryNode().isOn()) {
            row.duskDawn.setBackgroundResource(R.drawable.ic_dusk_dawn_36dp);
        } else {
            row.duskDawn.setBackgroundResource(R.drawable.ic_dusk_dawn_off_36dp);
        }

        if (sensor.getTertiaryNode().isOn()) {
            row.lowBattery.setBackgroundResource(R.drawable.ic_low_battery_on_36dp);
        } else {
            row.lowBattery.setBackgroundResource(R.drawable.ic_low_battery_off_36dp);
        }

        if (favoriteMode) {
            row.itemView.setOnClickListener(null);
            row.image.setOnClickListener(createDetailsClickListener(node, row));
        } else {
            row.image.setOnClickListener(null);
            row.itemView.setOnClickListener(createDetailsClickListener(node, row));
        }
    }


    /**
     * Builds the click handler most rows share. It marks the icon background pressed, plays click
     * feedback on the tapped view and opens DetailsActivity with the node address under the Node
     * extra.
     */
    private View.OnClickListener createDetailsClickListener(final Node2 node, final NodeViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pressed look is applied only when the holder has an icon background view.
                if (holder.imageBg != null) {
                    holder.imageBg.setPressed(true);
                }

                ButtonFeedback.getInstance(context).playClickFeedback(v);


                Intent i = new Intent(context, DetailsActivity.class);
                i.putExtra("Node", node.getAddress());
                // On API 21 and later, the icon, status bar background and navigation bar
                // background are shared elements, and if building that set throws, only the icon
                // is shared. Earlier versions get a scene transition with no shared views. Both
                // paths cast the context to Activity.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && holder.image != null) {
                    Pair p1 = Pair.create((View) holder.image, "nodeImageTrans");
                    View statusBar = ((Activity) context).findViewById(android.R.id.statusBarBackground);
                    View navigationBar = ((Activity) context).findViewById(android.R.id.navigationBarBackground);

                    Pair p2 = Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME);
                    Pair p3 = Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME);

                    ActivityOptionsCompat options;
                    try {
                        options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, p1, p2, p3);
                    } catch (Exception e) {
                        options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, p1);
                    }

                    context.startActivity(i, options.toBundle());
                } else {
                    context.startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context).toBundle());
                }
            }
        };

    }

    // doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Example: O'Neil becomes O''Neil. A null input returns null, which string concatenation
        // in the callers turns into the text null.
        return value == null ? null : value.replace("'", "''");
    }
}
