/*
 * Shows one thermostat node and lets the user change its mode, fan mode, heat and cool set points,
 * enabled state and favorite flag. onCreate queries thermostat nodes, hands off to NodesActivity
 * when several match, and otherwise starts a details sync, wires the controls and builds the
 * spinner adapters for either the Z-Wave (ThermostatNode2) or the other (ThermostatNode) model.
 * onResume either blocks the screen with a no-access dialog or starts a showcase tour and calls
 * updateViews. updateViews, run again after each sync success and each onDataChanged, rebuilds the
 * node objects from the database and repaints every view. Set point taps are batched in
 * pendingSteps and sent one second after the last tap, with updateSetPointText showing the pending
 * value in the meantime.
 */
package com.lorrafen.apps.agave;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.adapters.StringArrayAdapter;
import com.lorrafen.apps.agave.net.NetConfig;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.sync.DataSync;
import com.lorrafen.apps.agave.sync.TaskListener;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.SwitchNode;
import com.lorrafen.apps.agave.objects.ThermostatNode;
import com.lorrafen.apps.agave.objects.ThermostatNode2;
import com.lorrafen.apps.agave.objects.ViewUpdateCallback;
import com.lorrafen.apps.agave.utils.AddressHistoryCleaner;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.ShowcaseHelper;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;

import java.util.Arrays;
import java.util.Calendar;

public class ThermostatActivity extends MainActivity {
    private TextView currentTemp;
    private TextView currentMode;
    private Spinner modeSpinner;
    private Spinner fanSpinner;
    private TextView heatSetPoint;
    private TextView coolSetPoint;
    /**
     * Which set point the arrows move: null moves both, true only cool, false only heat;
     * updateViews and the set point click listeners set it, and the up/down runnables and
     * updateSetPointText read it.
     */
    private Boolean selectedSetPoint = null;

    private ImageView fanIcon;
    private ImageView tempUpImage;
    private ImageView tempDownImage;

    private NodeDataSource database;
    /**
     * Result of the thermostat query; column 2 is read as the node address throughout, and most of
     * the screen is only wired when it holds exactly one row.
     */
    private Cursor cursor;
    /**
     * Model for non-Z-Wave thermostats; rebuilt on every updateViews and null until the first one
     * runs.
     */
    private ThermostatNode legacyNode;
    /**
     * Model for Z-Wave thermostats; rebuilt on every updateViews and null until the first one
     * runs, so the spinner listeners check it for null.
     */
    private ThermostatNode2 zwaveNode;

    private TextView nodeType;

    private TextView humidityText;
    private AlertDialog.Builder noAccessDialog;
    private TextView enabledButton;
    private CheckBox favoriteCheckBox;

    /**
     * Number of arrow taps in the current direction not yet sent to the node; the runnables send
     * it and reset it to 0.
     */
    private int pendingSteps;
    /**
     * Direction of the pending taps; switching direction discards the steps counted so far in the
     * other direction.
     */
    private Boolean increasing = true;
    /**
     * Time of the last ACTION_DOWN on enabledButton, used to tell a short tap from a long press.
     */
    private long lastTouchTime = 0;
    /**
     * A press counts as a tap only if ACTION_UP follows ACTION_DOWN within this many milliseconds.
     */
    private final long touchThresholdMs = 200;

    private View backgroundView;

    /**
     * Generic SwitchNode for the shown address, used for the enabled toggle, the favorite checkbox
     * and the node type label.
     */
    private Node2 node;
    private FavoritesDataSource favorites;

    /**
     * Chooses between the Z-Wave and the other thermostat model in every branch of the class; set
     * once in onCreate from the address.
     */
    private Boolean isZWave = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras, every node matching the thermostat type, family and flag filter is
        // queried, sorted by the current device sort preference.
        database = new NodeDataSource(this);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            cursor = database.queryNodes(
                    "(" +
                            "(" +
                                "_type like '5.%' " +
                                "AND node_family = 1 " +
                                "AND node_flag = 128" +
                            ") OR (" +
                                "node_family = 4 " +
                                "AND _type like '4.140%' AND node_flag = 128" +
                            ")" +
                    ")", AgavePrefs.getCurrentDeviceSort("CustomName", this));
        } else {
            // With extras, the same filter is narrowed to the address passed as the category
            // extra, quoted with sqlEscapeString before it is joined into the SQL text.
            cursor = database.queryNodes("(" +
                    "(" +
                        "_type like '5.%' " +
                        "AND node_family = 1 " +
                        "AND node_flag = 128)" +
                    " OR (" +
                        "node_family = 4 " +
                        "AND _type like '4.140%' AND node_flag = 128)" +
                    ")" +
                    " AND node_addr = " + DatabaseUtils.sqlEscapeString(
                            String.valueOf(extras.getString("com.lorrafen.intent.CATEGORY"))), null);
        }
        // A null cursor shows the no_thermostat layout instead; a cursor with zero rows still gets
        // the thermostat layout but none of the listeners below.
        if (cursor != null) {
            setupContentLayout(R.layout.activity_thermostat);

            // Several matches go to the thermostat list only for authorized users; an unauthorized
            // user with several matches falls through, and onResume then shows the no-access
            // dialog.
            if (cursor.getCount() > 1 &&
                    FeatureAuthManager.getInstance(this)
                            .isThermostatAuthorized(false, false)) {
                AgaveLogger.debug("ThermostatActivity", "Starting NodesActivity for Thermostats");
                Intent intent = new Intent(getBaseContext(), NodesActivity.class);
                intent.putExtra("com.lorrafen.intent.CATEGORY",
                        "Thermostat");
                // A scene transition bundle is tried first and a plain start is the fallback if
                // building it or starting with it throws.
                try {
                    startActivity(intent, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this)
                            .toBundle());
                } catch (Exception e) {
                    startActivity(intent);
                }
                // Finishing here means Back from the list does not return to this empty screen.
                finish();
            } else if (cursor.getCount() == 1) {
                // The cursor must be moved onto its single row before getString(2) can read the
                // address.
                cursor.moveToFirst();
                String[] order = FileTools.getConnectionOrder(this);
                boolean success = false;
                // Only the first active connection type in the saved order is used; success is set
                // even if the sync call throws, so no later type is tried.
                for (String connectionType : order) {
                    if (!success && NetConfig.isConnectionTypeActive(connectionType, getBaseContext())) {
                        try {
                            DataSync.syncNodeDetails(getBaseContext(), cursor.getString(2), connectionType, new TaskListener() {
                                @Override
                                public void onSuccess() {
                                    // A finished sync repaints the screen from the updated
                                    // database; a failure leaves the current views as they are.
                                    updateViews();
                                }

                                @Override
                                public void onFailure() {

                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        success = true;
                    }
                }
                // The Z-Wave model is chosen when the address contains "ZW", e.g. an address
                // "ZW012_1" selects ThermostatNode2.
                isZWave = cursor.getString(2).contains("ZW");

                humidityText = findViewById(R.id.humiditytxt);
                enabledButton = findViewById(R.id.btnEnabled);
                favoriteCheckBox = findViewById(R.id.nodeIsFavorite);
                nodeType = findViewById(R.id.nodeType);
                // The enabled state toggles only on a short press: ACTION_DOWN stores the time and
                // ACTION_UP toggles if less than 200 ms passed, so a 150 ms press toggles and a
                // 400 ms press does nothing.
                enabledButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            long currentMillis = Calendar.getInstance().getTimeInMillis();
                            if (currentMillis - lastTouchTime < touchThresholdMs) {
                                ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(enabledButton);
                                ((SwitchNode) node).toggleEnabled(new ActionCallback() {
                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onFailure() {
                                        // A failed toggle plays the pattern feedback on the
                                        // button; the view itself is not changed here and waits
                                        // for updateViews.
                                        ButtonFeedback.getInstance(getBaseContext()).playPatternFeedback(enabledButton);
                                    }
                                });
                            }
                            // Both ACTION_DOWN and ACTION_UP return true, so the button's own
                            // click handling never runs and other actions such as moves return
                            // false.
                            return true;
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            lastTouchTime = Calendar.getInstance().getTimeInMillis();
                            return true;
                        }
                        return false;
                    }
                });

                // isPressed separates user taps from the setChecked calls in updateViews, so
                // repainting the checkbox never inserts or deletes a favorite.
                favoriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (buttonView.isPressed()) {
                            ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(favoriteCheckBox);
                        }
                        if (buttonView.isPressed() && isChecked) {
                            // Types starting "1." or "2." are stored with category 1; any other
                            // type uses the number before its first dot, e.g. type "5.10.0" gives
                            // 5 and "4.140.2" gives 4.
                            if (node.getType().startsWith("1.")
                                    || node.getType().startsWith("2.")) {
                                favorites.insertFavorite(node.getAddress(), 1);
                            } else {
                                favorites.insertFavorite(node.getAddress(),
                                        Integer.parseInt(node.getType().substring(0, node.getType().indexOf("."))));
                            }
                        } else if (buttonView.isPressed() && !isChecked) {
                            favorites.deleteFavoriteByAddress(node.getAddress());
                        }
                    }
                });

                currentTemp = findViewById(R.id.txtCurrentTemp);
                currentMode = findViewById(R.id.lblCurrentMode);
                backgroundView = findViewById(R.id.thermoBackgroundColor);
                coolSetPoint = findViewById(R.id.txtModeSetTempCool);
                heatSetPoint = findViewById(R.id.txtModeSetTempHeat);
                fanIcon = findViewById(R.id.imgFanRunning);
                modeSpinner = findViewById(R.id.spinnerCurrentMode);
                fanSpinner = findViewById(R.id.spinnerCurrentFan);

                // Spinner item order must match the index the node models use, because positions
                // are sent as mode values and getMode or getFanSpeed values are used as positions.
                StringArrayAdapter modeAdapter;
                StringArrayAdapter fanAdapter;
                if (isZWave) {
                    modeAdapter = new StringArrayAdapter(this,
                            R.layout.list_standard,
                            Arrays.asList(ThermostatNode2.MODE_NAMES));
                    fanAdapter = new StringArrayAdapter(this,
                            R.layout.list_standard,
                            Arrays.asList(ThermostatNode2.FAN_MODE_NAMES));
                } else {
                    modeAdapter = new StringArrayAdapter(this,
                            R.layout.list_standard,
                            Arrays.asList(ThermostatNode.MODES));
                    fanAdapter = new StringArrayAdapter(this,
                            R.layout.list_standard,
                            Arrays.asList(ThermostatNode.FAN_MODES));
                }
                modeSpinner.setAdapter(modeAdapter);
                modeSpinner.setOnItemSelectedListener(modeListener);
                // A missing fan spinner makes these calls throw a NullPointerException, which is
                // ignored so the rest of the setup still runs.
                try {
                    fanSpinner.setAdapter(fanAdapter);
                    fanSpinner.setOnItemSelectedListener(fanListener);
                } catch (NullPointerException e) {

                }

                // The overlays cover the spinners; a tap on one plays feedback and opens the
                // spinner under it via performClick.
                findViewById(R.id.spinner_overlay).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(modeSpinner);
                        modeSpinner.performClick();
                    }
                });

                findViewById(R.id.spinner_overlay2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(fanSpinner);
                        fanSpinner.performClick();
                    }
                });
                tempUpImage = findViewById(R.id.imageFloraUp);
                tempDownImage = findViewById(R.id.imageFloraDown);

                // Each arrow has its own callback bound to its image, passed to the raise or lower
                // call that the matching runnable makes.
                final ViewUpdateCallback upCallback = new ViewUpdateCallback(this, tempUpImage);
                final ViewUpdateCallback downCallback = new ViewUpdateCallback(this, tempDownImage);

                //This handler will run the raise or lower commands for the thermostat after 1 second if there aren't any further touch events
                final Handler handler = new Handler();

                // Sends all taps counted so far as a single raise command to whichever model is
                // active, along with the selected set point.
                final Runnable upRunnable = new Runnable(){
                    public void run() {
                        if (isZWave) {
                            zwaveNode.raiseSetpoint(pendingSteps, selectedSetPoint, upCallback);
                        } else {
                            legacyNode.raiseSetpoint(pendingSteps, selectedSetPoint, upCallback);
                        }
                        // Clearing the count after sending means the next tap starts a new batch
                        // from 1.
                        pendingSteps = 0;
                    }
                };
                final Runnable downRunnable = new Runnable(){
                    public void run() {
                        if (isZWave) {
                            zwaveNode.lowerSetpoint(pendingSteps, selectedSetPoint, downCallback);
                        } else {
                            legacyNode.lowerSetpoint(pendingSteps, selectedSetPoint, downCallback);
                        }
                        pendingSteps = 0;
                    }
                };

                tempUpImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(tempUpImage);
                        // A change of direction drops the opposite pending batch: after two up
                        // taps and one down tap within a second, the up runnable is removed and
                        // only lowerSetpoint(1, ...) is sent.
                        if (!increasing) {
                            handler.removeCallbacks(downRunnable);
                            pendingSteps = 0;
                            increasing = true;
                        }
                        // Three up taps less than a second apart give pendingSteps 3 and one
                        // raiseSetpoint(3, ...) one second after the third tap, because each tap
                        // removes and reposts upRunnable.
                        pendingSteps++;
                        updateSetPointText();

                        //remove any queued up runnables and queue a new one, effectively resetting the 1 second clock
                        handler.removeCallbacks(upRunnable);
                        handler.postDelayed(upRunnable, 1000);
                    }
                });
                tempDownImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(tempDownImage);
                        // Mirror of the up arrow: an up batch still waiting is cancelled and
                        // counting restarts for the down direction.
                        if (increasing) {
                            handler.removeCallbacks(upRunnable);
                            pendingSteps = 0;
                            increasing = false;
                        }
                        pendingSteps++;
                        updateSetPointText();

                        handler.removeCallbacks(downRunnable);
                        handler.postDelayed(downRunnable, 1000);
                    }
                });

                // The purge runs with the shown address once the single-thermostat screen is set
                // up.
                AddressHistoryCleaner.getInstance(this).purgeAddressEntries(cursor.getString(2));
            }

        } else {
            // A null cursor leaves only this layout and no listeners; updateViews also does
            // nothing while the cursor is null.
            setupContentLayout(R.layout.no_thermostat);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen hit is recorded on every resume, before the authorization check.
        analytics.trackScreen("ThermostatActivity");
        analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

        FeatureAuthManager auth = FeatureAuthManager.getInstance(this);

        // Unauthorized users get a dimmed screen and a dialog instead of updateViews, so the views
        // are not filled from the node on this path.
        if (!auth.isThermostatAuthorized(false, false)) {
            setBlackoutAlpha(150, true);
            noAccessDialog = new AlertDialog.Builder(this);
            noAccessDialog.setMessage(R.string.dialog_thermostat_no_access);
            // The dialog cannot be dismissed by Back or an outside tap, so leaving happens through
            // one of its two buttons, and both finish this activity.
            noAccessDialog.setCancelable(false);
            noAccessDialog.setIcon(R.drawable.icon_default_agave);
            View title = getLayoutInflater().inflate(R.layout.alert_dialog_title, null);
            TextView titleText = title.findViewById(R.id.dialog_title_text);
            titleText.setText(R.string.dialog_thermostat_no_access_title);
            noAccessDialog.setCustomTitle(title);
            noAccessDialog.setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getBaseContext(),
                            BillingActivity.class);
                    startActivity(intent,
                            android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(ThermostatActivity.this)
                                    .toBundle());
                    dialog.dismiss();
                    finish();
                }
            });
            noAccessDialog.setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            noAccessDialog.show();
        } else {
            // The tour starts 500 ms after resume; any exception while building or starting it is
            // caught and printed only when AgaveApplication reports paused.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        ShowcaseConfig config = new ShowcaseConfig();
                        config.setDelay(200L);
                        config.setMaskColor(getResources().getColor(R.color.primaryDarkShowcase));
                        config.setContentTextColor(getResources().getColor(R.color.colorAccent));

                        // The sequence is keyed by the thermostat showcase preference key, which
                        // the library uses to remember that this sequence was already shown.
                        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(ThermostatActivity.this, getString(R.string.pref_showcase_thermostat_key));

                        sequence.setConfig(config);

                        sequence.addSequenceItem(ShowcaseHelper.createShowcaseForId(ThermostatActivity.this,
                                R.id.txtCurrentTemp,
                                getString(R.string.showcase_current_temperature_title),
                                getString(R.string.showcase_current_temperature_summary)));

                        sequence.addSequenceItem(ShowcaseHelper.createShowcaseForId(ThermostatActivity.this,
                                R.id.imageFloraUp,
                                getString(R.string.showcase_temperature_control_title),
                                getString(R.string.showcase_temperature_control_summary)));

                        sequence.addSequenceItem(ShowcaseHelper.createShowcaseForId(ThermostatActivity.this,
                                R.id.spinnerCurrentMode,
                                getString(R.string.showcase_temp_current_mode_title),
                                getString(R.string.showcase_temp_current_mode_summary)));

                        sequence.addSequenceItem(ShowcaseHelper.createShowcaseForId(ThermostatActivity.this,
                                R.id.lblHeatTemp,
                                getString(R.string.showcase_heat_cool_points_title),
                                getString(R.string.showcase_heat_cool_points_summary)));

                        sequence.start();
                    } catch (Exception ex) {
                        if (AgaveApplication.getInstance().paused) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, 500);

            // Authorized resumes repaint right away without waiting for the sync or the delayed
            // tour.
            updateViews();
        }
    }

    /**
     * Sends the chosen fan spinner position to whichever model is active; the callback is null, so
     * the result is not reported back to this screen.
     */
    private final AdapterView.OnItemSelectedListener fanListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                    if (isZWave) {
                        if (zwaveNode != null) {
                            zwaveNode.setFanMode(position, null);
                        }
                    } else {
                        if (legacyNode != null) {
                            // The legacy model's fan values start at 7, so position 0 is sent as 7
                            // and position 2 as 9; updateViews subtracts the same 7 when it
                            // selects the position.
                            legacyNode.setFanMode(position + 7, null);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

    /**
     * Sends the mode spinner position directly as the mode value; selections made before the first
     * updateViews are dropped because both model fields are still null.
     */
    private final AdapterView.OnItemSelectedListener modeListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                    if (isZWave) {
                        if (zwaveNode != null) {
                            zwaveNode.setMode(position, null);
                        }
                    } else {
                        if (legacyNode != null) {
                            legacyNode.setMode(position, null);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

    /**
     * Data change notifications may arrive off the main thread, so the repaint is posted to the UI
     * thread.
     */
    @Override
    protected void onDataChanged(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    /**
     * Rebuilds the node objects from the database and repaints every view; it only acts when the
     * cursor holds exactly one row, which is also the only case where onCreate looked up the views
     * it uses.
     */
    private void updateViews() {
        if (cursor != null) {
            // A new favorites source is created on each repaint and is the one the favorite
            // checkbox listener uses afterwards.
            favorites = new FavoritesDataSource(this);

            if (cursor.getCount() == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void run() {
                        // The node is read fresh from the database each time, so values stored by
                        // a sync or data change are shown here.
                        node = new SwitchNode(database.getNodeByAddress(cursor.getString(2)), getBaseContext());
                        nodeType.setText(node.getType());
                        if (isZWave) {
                            zwaveNode = new ThermostatNode2(node, getBaseContext());

                            setTitle(zwaveNode.getName());
                            currentTemp.setText(zwaveNode.getTemperatureText());
                            currentMode.setText(zwaveNode.getHeatCoolStatus());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // Heat/cool status indexes 1, 8, 10 and 11 get the heating tint, 2
                                // and 9 the cooling tint, and any other index clears the tint;
                                // below Lollipop the tint is not touched.
                                if (zwaveNode.getHeatCoolIndex() == 1
                                        || zwaveNode.getHeatCoolIndex() == 8
                                        || zwaveNode.getHeatCoolIndex() == 10
                                        || zwaveNode.getHeatCoolIndex() == 11) {
                                    backgroundView.setBackgroundTintList(ColorStateList
                                            .valueOf(getResources()
                                                    .getColor(R.color.thermoHeatingTranparent)));
                                } else if (zwaveNode.getHeatCoolIndex() == 2
                                        || zwaveNode.getHeatCoolIndex() == 9) {
                                    backgroundView.setBackgroundTintList(ColorStateList
                                            .valueOf(getResources()
                                                    .getColor(R.color.thermoCoolingTranparent)));
                                } else {
                                    backgroundView.setBackgroundTintList(null);
                                }
                            }

                            // The listeners are removed around setSelection so the selection made
                            // here does not reach setMode or setFanMode, and are put back for
                            // later user choices.
                            modeSpinner.setOnItemSelectedListener(null);
                            fanSpinner.setOnItemSelectedListener(null);
                            modeSpinner.setSelection(zwaveNode.getMode(), false);
                            fanSpinner.setSelection(zwaveNode.getFanSpeed(), false);
                            modeSpinner.setOnItemSelectedListener(modeListener);
                            fanSpinner.setOnItemSelectedListener(fanListener);

                            // A null fan state hides the fan icon; a known state shows the moving
                            // or the still fan image.
                            if (zwaveNode.isFanOn() != null) {
                                if (zwaveNode.isFanOn()) {
                                    fanIcon.setImageResource(R.drawable.fan_moving);
                                } else {
                                    fanIcon.setImageResource(R.drawable.ag_fan);
                                }
                            } else {
                                fanIcon.setVisibility(View.GONE);
                            }

                            // Set point texts and their heat and cool colors are rewritten here,
                            // which also undoes the neutral color that updateSetPointText applies
                            // while taps are pending.
                            heatSetPoint.setText(zwaveNode.getHeatSetpointText());
                            heatSetPoint.setTextColor(getResources().getColor(R.color.thermostatHeatColor));
                            coolSetPoint.setText(zwaveNode.getCoolSetpointText());
                            coolSetPoint.setTextColor(getResources().getColor(R.color.thermostatCoolColor));

                            // Mode 3 makes each set point tappable: a tap on a side selects it
                            // alone and shows it bold, and a second tap on the same side clears
                            // the choice so both move again.
                            if (zwaveNode.getMode() == 3) {
                                // A side that a single-sided mode locked is not shown bold, so
                                // this mode starts again with both set points moving together.
                                Typeface chosen = selectedSetPoint == null ? null : (selectedSetPoint ? coolSetPoint : heatSetPoint).getTypeface();
                                if (chosen == null || !chosen.isBold()) selectedSetPoint = null;
                                coolSetPoint.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (selectedSetPoint != null && selectedSetPoint) {
                                            selectedSetPoint = null;
                                            coolSetPoint.setTypeface(null, Typeface.NORMAL);
                                            heatSetPoint.setTypeface(null, Typeface.NORMAL);
                                        } else {
                                            selectedSetPoint = true;
                                            coolSetPoint.setTypeface(null, Typeface.BOLD);
                                            heatSetPoint.setTypeface(null, Typeface.NORMAL);
                                        }
                                    }
                                });
                                heatSetPoint.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (selectedSetPoint != null && !selectedSetPoint) {
                                            selectedSetPoint = null;
                                            coolSetPoint.setTypeface(null, Typeface.NORMAL);
                                            heatSetPoint.setTypeface(null, Typeface.NORMAL);
                                        } else {
                                            selectedSetPoint = false;
                                            heatSetPoint.setTypeface(null, Typeface.BOLD);
                                            coolSetPoint.setTypeface(null, Typeface.NORMAL);
                                        }
                                    }
                                });
                            } else if (zwaveNode.getMode() == 6) {
                                // Mode 6 shows both set points as dashes.
                                coolSetPoint.setText(" - - ");
                                heatSetPoint.setText(" - - ");
                            } else {
                                // Modes 1 and 11 dash the cool point and lock the arrows to heat;
                                // modes 2 and 12 dash the heat point and lock them to cool; other
                                // modes keep the current choice.
                                if (zwaveNode.getMode() == 1
                                        || zwaveNode.getMode() == 11) {
                                    coolSetPoint.setText(" - - ");
                                    selectedSetPoint = false;
                                } else if (zwaveNode.getMode() == 2
                                        || zwaveNode.getMode() == 12) {
                                    heatSetPoint.setText(" - - ");
                                    selectedSetPoint = true;
                                }
                                // Outside mode 3 the set points cannot be tapped and neither is
                                // bold, which lets the bold check above reset a locked side the
                                // next time mode 3 is shown.
                                coolSetPoint.setOnClickListener(null);
                                coolSetPoint.setTypeface(null, Typeface.NORMAL);
                                heatSetPoint.setOnClickListener(null);
                                heatSetPoint.setTypeface(null, Typeface.NORMAL);
                            }

                            humidityText.setText(zwaveNode.getHumidityText());
                        } else {
                            // Same repaint for the non-Z-Wave model, which has its own index and
                            // mode numbers.
                            legacyNode = new ThermostatNode(node, getBaseContext());

                            setTitle(legacyNode.getName());
                            currentTemp.setText(legacyNode.getTemperatureText());
                            currentMode.setText(legacyNode.getHeatCoolStatus());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // Only heat/cool index 1 gets the heating tint and only 2 the
                                // cooling tint for this model.
                                if (legacyNode.getHeatCoolIndex() == 1) {
                                    backgroundView.setBackgroundTintList(ColorStateList
                                            .valueOf(getResources()
                                                    .getColor(R.color.thermoHeatingTranparent)));
                                } else if (legacyNode.getHeatCoolIndex() == 2) {
                                    backgroundView.setBackgroundTintList(ColorStateList
                                            .valueOf(getResources()
                                                    .getColor(R.color.thermoCoolingTranparent)));
                                } else {
                                    backgroundView.setBackgroundTintList(null);
                                }
                            }

                            modeSpinner.setOnItemSelectedListener(null);
                            fanSpinner.setOnItemSelectedListener(null);
                            modeSpinner.setSelection(legacyNode.getMode(), false);
                            // Fan speed 7 selects position 0 and 8 position 1, undoing the +7 that
                            // fanListener adds.
                            fanSpinner.setSelection(legacyNode.getFanSpeed() - 7, false);
                            modeSpinner.setOnItemSelectedListener(modeListener);
                            fanSpinner.setOnItemSelectedListener(fanListener);

                            if (legacyNode.isFanOn() != null) {
                                if (legacyNode.isFanOn()) {
                                    fanIcon.setImageResource(R.drawable.fan_moving);
                                } else {
                                    fanIcon.setImageResource(R.drawable.ag_fan);
                                }
                            } else {
                                fanIcon.setVisibility(View.GONE);
                            }

                            heatSetPoint.setText(legacyNode.getHeatSetpointText());
                            heatSetPoint.setTextColor(getResources().getColor(R.color.thermostatHeatColor));
                            coolSetPoint.setText(legacyNode.getCoolSetpointText());
                            coolSetPoint.setTextColor(getResources().getColor(R.color.thermostatCoolColor));

                            // Modes 3 and 5 both allow picking one set point by tapping, with the
                            // same toggle rules as the Z-Wave branch.
                            if (legacyNode.getMode() == 3
                                    || legacyNode.getMode() == 5) {
                                // A side that a single-sided mode locked is not shown bold, so
                                // this mode starts again with both set points moving together.
                                Typeface chosen = selectedSetPoint == null ? null : (selectedSetPoint ? coolSetPoint : heatSetPoint).getTypeface();
                                if (chosen == null || !chosen.isBold()) selectedSetPoint = null;
                                coolSetPoint.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (selectedSetPoint != null && selectedSetPoint) {
                                            selectedSetPoint = null;
                                            coolSetPoint.setTypeface(null, Typeface.NORMAL);
                                            heatSetPoint.setTypeface(null, Typeface.NORMAL);
                                        } else {
                                            selectedSetPoint = true;
                                            coolSetPoint.setTypeface(null, Typeface.BOLD);
                                            heatSetPoint.setTypeface(null, Typeface.NORMAL);
                                        }
                                    }
                                });
                                heatSetPoint.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (selectedSetPoint != null && !selectedSetPoint) {
                                            selectedSetPoint = null;
                                            coolSetPoint.setTypeface(null, Typeface.NORMAL);
                                            heatSetPoint.setTypeface(null, Typeface.NORMAL);
                                        } else {
                                            selectedSetPoint = false;
                                            heatSetPoint.setTypeface(null, Typeface.BOLD);
                                            coolSetPoint.setTypeface(null, Typeface.NORMAL);
                                        }
                                    }
                                });
                            } else if (legacyNode.getMode() == 4) {
                                // Mode 4 clears the tap listeners and dashes both set points.
                                heatSetPoint.setOnClickListener(null);
                                coolSetPoint.setOnClickListener(null);
                                coolSetPoint.setText(" - - ");
                                heatSetPoint.setText(" - - ");
                            } else {
                                // Modes 1 and 6 lock the arrows to heat with the cool point
                                // dashed; modes 2 and 7 lock them to cool with the heat point
                                // dashed; other modes keep the current choice.
                                heatSetPoint.setOnClickListener(null);
                                coolSetPoint.setOnClickListener(null);
                                if (legacyNode.getMode() == 1
                                        || legacyNode.getMode() == 6) {
                                    coolSetPoint.setText(" - - ");
                                    selectedSetPoint = false;
                                } else if (legacyNode.getMode() == 2
                                        || legacyNode.getMode() == 7) {
                                    heatSetPoint.setText(" - - ");
                                    selectedSetPoint = true;
                                }
                                coolSetPoint.setOnClickListener(null);
                                coolSetPoint.setTypeface(null, Typeface.NORMAL);
                                heatSetPoint.setOnClickListener(null);
                                heatSetPoint.setTypeface(null, Typeface.NORMAL);
                            }

                            // A NullPointerException while reading humidity shows "n/a" instead of
                            // stopping the repaint.
                            try {
                                humidityText.setText(legacyNode.getHumidityText());
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                humidityText.setText("n/a");
                            }
                        }

                        // A disabled node dims the screen at alpha 50 and offers Enable; an
                        // enabled node clears the dimming and offers Disable.
                        if (node.isEnabled()) {
                            enabledButton.setText(R.string.status_disable);
                            clearBlackout();
                            enabledButton.setBackgroundResource(R.drawable.tv_button_bg);
                        } else {
                            enabledButton.setText(R.string.status_enable);
                            setBlackoutAlpha(50, false);
                            enabledButton.setBackgroundResource(R.drawable.tv_button_bright_bg);
                        }

                        // The checkbox mirrors whether a favorite row exists for the address; the
                        // listener ignores these calls because the box is not pressed.
                        if (favorites.getFavoriteByAddress(node.getAddress()) != null) {
                            favoriteCheckBox.setChecked(true);
                        } else {
                            favoriteCheckBox.setChecked(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows the set point values that the pending taps will produce before the command is sent;
     * pendingSteps is negated for the down direction and only the selected side, or both when none
     * is selected, is rewritten in the neutral text color.
     */
    private void updateSetPointText() {
        int modifier = increasing ? pendingSteps : -pendingSteps;
        if (selectedSetPoint != null) {
            if (!selectedSetPoint) {
                heatSetPoint.setTextColor(getResources().getColor(R.color.text_color));
                if (isZWave) {
                    PropertyInfo info = zwaveNode.getProperty("CLISPH");
                    // With precision above 0, each step adds 5 to the raw value before dividing by
                    // precision times 10: raw 215, precision 1 and two up taps give (215 + 10) /
                    // 10 = 22.5; with precision 0 each step adds 1 to the raw value.
                    heatSetPoint.setText("" +
                            (info.getPrecision() > 0 ? (double)
                                    (zwaveNode.getHeatSetpoint() + (modifier * 5))
                                            / (info.getPrecision() * 10) :
                                    zwaveNode.getHeatSetpoint() + modifier) + '\u00B0');
                } else {
                    // The legacy raw value is halved with integer division and each step adds 1:
                    // raw 144 with three up taps shows 72 + 3 = 75.
                    heatSetPoint.setText((legacyNode.getHeatSetpoint() / 2) + modifier + "\u00B0");
                }
            } else {
                // Cool side of the same preview, using the cool set point property and value with
                // the same arithmetic.
                coolSetPoint.setTextColor(getResources().getColor(R.color.text_color));
                if (isZWave) {
                    PropertyInfo info = zwaveNode.getProperty("CLISPC");
                    coolSetPoint.setText("" +
                            (info.getPrecision() > 0 ? (double)
                                    (zwaveNode.getCoolSetpoint() + (modifier * 5))
                                            / (info.getPrecision() * 10) :
                                    zwaveNode.getCoolSetpoint() + modifier) + '\u00B0');
                } else {
                    coolSetPoint.setText((legacyNode.getCoolSetpoint() / 2) + modifier + "\u00B0");
                }
            }
        } else {
            // With no side selected both set points show the preview, each using its own
            // property's precision, so the two sides can step by different amounts.
            heatSetPoint.setTextColor(getResources().getColor(R.color.text_color));
            coolSetPoint.setTextColor(getResources().getColor(R.color.text_color));
            if (isZWave) {
                PropertyInfo heatInfo = zwaveNode.getProperty("CLISPH");
                PropertyInfo coolInfo = zwaveNode.getProperty("CLISPC");
                heatSetPoint.setText("" +
                        (heatInfo.getPrecision() > 0 ? (double)
                                (zwaveNode.getHeatSetpoint() + (modifier * 5))
                                        / (heatInfo.getPrecision() * 10) :
                                zwaveNode.getHeatSetpoint() + modifier) + '\u00B0');
                coolSetPoint.setText("" +
                        (coolInfo.getPrecision() > 0 ? (double)
                                (zwaveNode.getCoolSetpoint() + (modifier * 5))
                                        / (coolInfo.getPrecision() * 10) :
                                zwaveNode.getCoolSetpoint() + modifier) + '\u00B0');
            } else {
                heatSetPoint.setText((legacyNode.getHeatSetpoint() / 2) + modifier + "\u00B0");
                coolSetPoint.setText((legacyNode.getCoolSetpoint() / 2) + modifier + "\u00B0");
            }
        }
    }
}
