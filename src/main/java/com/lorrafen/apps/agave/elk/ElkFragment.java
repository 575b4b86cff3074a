/*
 * Shows and controls one area of an Elk security panel. It reads cached area, zone and keypad
 * objects from ElkDataSource, draws the arm and alarm status, and passes arm, disarm, bypass and
 * function-key actions either to the area and keypad nodes or to ElkKeypadFragment.
 * onActivityCreated binds the views and starts a sync when the last one is more than ten minutes
 * old. fetchElkData runs the object sync and then the status sync on the first connection that is
 * available, and on success calls loadAreaMenu and then updateUI. The selected area number and
 * keypad position are kept in preferences, which the floating area menu, the spinner and updateUI
 * all read.
 */
package com.lorrafen.apps.agave.elk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.ElkActivity;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.adapters.StringArrayAdapter;
import com.lorrafen.apps.agave.data.store.ElkDataSource;
import com.lorrafen.apps.agave.sync.DataSync;
import com.lorrafen.apps.agave.sync.TaskListener;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.ElkAreaNode;
import com.lorrafen.apps.agave.objects.ElkKeypadNode;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.ShowcaseHelper;
import com.lorrafen.apps.agave.utils.ViewExpandUtils;
import com.lorrafen.apps.agaveshared.model.data.elk.AlarmType;
import com.lorrafen.apps.agaveshared.model.data.elk.ArmCommand;
import com.lorrafen.apps.agaveshared.model.data.elk.ArmStatus;
import com.lorrafen.apps.agaveshared.model.data.elk.ArmedMode;
import com.lorrafen.apps.agaveshared.model.data.elk.ElkObjectType;
import com.lorrafen.apps.agaveshared.model.data.elk.ElkZone;
import com.lorrafen.apps.agaveshared.model.data.elk.Zone;
import com.lorrafen.apps.agaveshared.model.data.elk.ZoneList;
import com.lorrafen.apps.agaveshared.model.data.elk.ZoneState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements Refreshable so the host can ask for a redraw through refresh(). All view fields are
 * looked up from the activity in onActivityCreated, so they are null before that call.
 */
public class ElkFragment extends Fragment implements Refreshable {

    private View rootView;

    private LinearLayout functionKeyRow1;
    private LinearLayout functionKeyRow2;
    private LinearLayout functionKeyRow3;
    private LinearLayout functionKeyRow4;

    private TextView areaNameText;
    private TextView armedStatusText;
    private TextView armUpStatusText;
    private TextView alarmStatusText;
    private TextView bypassButton;

    private View armButtonLayout;
    private View functionButtonLayout;

    private ImageView elkIcon;
    private ImageView armButton;
    private TextView armAwayButton;
    private TextView armVacationButton;
    private TextView armStayButton;
    private TextView armStayInstantButton;
    private TextView armNightButton;
    private TextView armNightInstantButton;

    private Spinner keypadSpinner;

    private TextView functionKeysButton;

    /**
     * Keypad objects whose parent is the selected area. loadKeypads replaces this on every
     * updateUI.
     */
    private ZoneList keypads;
    /**
     * All area objects, in the order the data source returns them. updateUI indexes this list with
     * the selected area number minus one, so area 1 maps to index 0.
     */
    private ZoneList areas;
    /**
     * Parallel to shownKeypads: entry i is the spinner label for shownKeypads entry i. The spinner
     * position therefore indexes both lists.
     */
    private List<String> keypadNames;
    private List<Zone> shownKeypads;
    /**
     * Status of the selected area, rebuilt by updateUI. The listeners read its areaId, armedMode
     * and armStatus when they fire, so they act on the area as of the last redraw.
     */
    private ElkAreaNode area;
    private ElkDataSource dataStore;
    /**
     * True from the start of a sync until either sync callback finishes. While it is set, updateUI
     * does nothing, so half-cleared or half-loaded data is never drawn.
     */
    private boolean reloading;
    /**
     * Spinner dialog shown only for full reloads. It is cancelled by the sync callbacks or in
     * onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Host activity, cast once here. Its fabMenu and refreshZones are used by the area menu and by
     * most listeners.
     */
    private ElkActivity elkActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the layout. Every lookup and listener is wired later in onActivityCreated,
        // because the views are found through the activity.
        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_elk, container, false);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancels a sync dialog that is still showing so it is not left on the window of an
        // activity that is going away. A later sync callback finds the dialog no longer showing
        // and skips its own cancel.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cast to ElkActivity: the fragment only works inside that host, since fabMenu and
        // replaceFragment come from it.
        elkActivity = ((ElkActivity) getActivity());
        Date currentDateTime = new Date();
        dataStore = new ElkDataSource(getActivity());

        // 600000 ms is ten minutes. For example, with a stored time of 1,000,000 a sync starts
        // only once the clock passes 1,600,000. A missing preference defaults to 0, so the first
        // run always syncs.
        if (AgavePrefs.getLong("pref_last_elk_update", 0, getActivity()) + 600000 < currentDateTime.getTime()) {
            // Asks for a full reload (clear the stores and show progress) only when no area
            // objects are stored yet. Otherwise the existing data is kept and the sync runs
            // quietly.
            refreshElkData(currentDateTime.getTime(), dataStore.queryObjectsByType(ElkObjectType.ELK_AREA).getCount() > 0 ? false : true);
            // Clears the loaded flag while the sync runs. The check below then skips drawing, and
            // the sync's success callback sets the flag again and draws.
            AgavePrefs.setBoolean(getString(R.string.pref_elk_first_load_key), false, getActivity());
        }

        // UI Setup
        armButtonLayout = getActivity().findViewById(R.id.arm_button_layout);
        functionButtonLayout = getActivity().findViewById(R.id.function_button_layout);

        elkIcon = getActivity().findViewById(R.id.elk_icon);
        areaNameText = getActivity().findViewById(R.id.area_name);
        armedStatusText = getActivity().findViewById(R.id.area_armed_status);
        armUpStatusText = getActivity().findViewById(R.id.area_armup_status);
        alarmStatusText = getActivity().findViewById(R.id.area_alarm_status);

        armAwayButton = getActivity().findViewById(R.id.btn_arm_away);
        armAwayButton.setOnLongClickListener(createArmLongClickListener(ArmCommand.ARM_AWAY));
        armAwayButton.setOnClickListener(createLongPressHintListener(armAwayButton));

        armVacationButton = getActivity().findViewById(R.id.btn_arm_vacation);
        armVacationButton.setOnLongClickListener(createArmLongClickListener(ArmCommand.ARM_VACATION));
        armVacationButton.setOnClickListener(createLongPressHintListener(armVacationButton));

        armStayButton = getActivity().findViewById(R.id.btn_arm_stay);
        armStayButton.setOnLongClickListener(createArmLongClickListener(ArmCommand.ARM_STAY));
        armStayButton.setOnClickListener(createLongPressHintListener(armStayButton));

        armStayInstantButton = getActivity().findViewById(R.id.btn_arm_stay_instant);
        armStayInstantButton.setText(Html.fromHtml(getString(R.string.elk_arm_stay_instant_html)));
        armStayInstantButton.setOnLongClickListener(createArmLongClickListener(ArmCommand.ARM_STAY_INSTANT));
        armStayInstantButton.setOnClickListener(createLongPressHintListener(armStayInstantButton));

        armNightButton = getActivity().findViewById(R.id.btn_arm_night);
        armNightButton.setOnLongClickListener(createArmLongClickListener(ArmCommand.ARM_NIGHT));
        armNightButton.setOnClickListener(createLongPressHintListener(armNightButton));

        armNightInstantButton = getActivity().findViewById(R.id.btn_arm_night_instant);
        armNightInstantButton.setText(Html.fromHtml(getString(R.string.elk_arm_night_instant_html)));
        armNightInstantButton.setOnLongClickListener(createArmLongClickListener(ArmCommand.ARM_NIGHT_INSTANT));
        armNightInstantButton.setOnClickListener(createLongPressHintListener(armNightInstantButton));

        armButton = getActivity().findViewById(R.id.btn_arm);
        // The drawing cache is the bitmap the touch listener samples to decide whether a tap
        // landed on the visible part of the image.
        armButton.setDrawingCacheEnabled(true);

        functionKeysButton = getActivity().findViewById(R.id.btn_f_keys);
        functionKeysButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ButtonFeedback.getInstance(getActivity()).playClickFeedback(functionKeysButton);
                elkActivity.fabMenu.close(true);
                if (functionButtonLayout.getVisibility() == View.GONE) {
                    if (armButtonLayout.getVisibility() == View.VISIBLE) {
                        ViewExpandUtils.collapse(armButtonLayout);
                    }
                    ViewExpandUtils.expand(functionButtonLayout);
                } else {
                    ViewExpandUtils.collapse(functionButtonLayout);
                }
            }
        });

        functionKeyRow1 = getActivity().findViewById(R.id.function_key_row_1);
        functionKeyRow2 = getActivity().findViewById(R.id.function_key_row_2);
        functionKeyRow3 = getActivity().findViewById(R.id.function_key_row_3);
        functionKeyRow4 = getActivity().findViewById(R.id.function_key_row_4);

        armButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming ACTION_DOWN is what makes the view receive the later MOVE and UP
                // events of the same gesture.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    return true;
                } else {
                    // Rebuilds the cache on every later event so the sampled bitmap matches the
                    // image currently set, which updateUI may have changed.
                    armButton.destroyDrawingCache();
                    armButton.buildDrawingCache();
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
                        int pixel = 0;
                        try {
                            // Bitmap.getPixel throws IllegalArgumentException for coordinates
                            // outside the bitmap. This happens when the finger is lifted outside
                            // the view, and that case is treated like a transparent pixel.
                            pixel = bmp.getPixel((int) motionEvent.getX(), (int) motionEvent.getY());
                        } catch (IllegalArgumentException e) {
                            pixel = 0;
                        }
                        // Only react to touches on the opaque part of the image
                        if (pixel != 0) {
                            try {
                                ButtonFeedback.getInstance(getActivity()).playClickFeedback(armButton);
                                elkActivity.fabMenu.close(true);
                                // A tap while either panel is open only closes both panels. A tap
                                // with both closed opens the arm panel when disarmed, or goes to
                                // the keypad to enter a disarm code when armed.
                                if (armButtonLayout.getVisibility() != View.GONE || functionButtonLayout.getVisibility() != View.GONE) {
                                    ViewExpandUtils.collapse(armButtonLayout);
                                    ViewExpandUtils.collapse(functionButtonLayout);
                                } else if (area.armedMode == ArmedMode.DISARMED) {
                                    if (armButtonLayout.getVisibility() == View.GONE) {
                                        if (functionButtonLayout.getVisibility() == View.VISIBLE) {
                                            ViewExpandUtils.collapse(functionButtonLayout);
                                        }
                                        ViewExpandUtils.expand(armButtonLayout);
                                    } else {
                                        ViewExpandUtils.collapse(armButtonLayout);
                                    }
                                } else {
                                    ElkKeypadFragment keypadFragment = new ElkKeypadFragment();
                                    Bundle bundle = new Bundle();
                                    // ElkKeypadFragment receives the command as its ordinal and
                                    // the area id, the same bundle keys the arm-with-code path and
                                    // the alarm disarm button use.
                                    bundle.putInt("armtype", ArmCommand.DISARM.ordinal());
                                    bundle.putInt("areaid", area.areaId);
                                    keypadFragment.setArguments(bundle);
                                    ((ElkActivity) getActivity()).replaceFragment(R.id.elk_fragment_container, keypadFragment);
                                }
                            } catch (NullPointerException ex) {
                                // Don't act on it.
                            }
                            return true;
                        }
                    }
                    return true;
                }
            }
        });

        // A long press on the icon asks for confirmation before a full reload. That reload clears
        // every local Elk table and shows the progress dialog.
        elkIcon.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder helpBuilder = new AlertDialog.Builder(getActivity());
                helpBuilder.setMessage(R.string.elk_reload_all_data);
                helpBuilder.setCancelable(true);
                View titleView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_title, null);
                TextView text = titleView.findViewById(R.id.dialog_title_text);
                text.setText(R.string.elk_reload);
                helpBuilder.setCustomTitle(titleView);
                helpBuilder.setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Date currentDateTime = new Date();
                        // Passing true makes refreshElkData clear the stored outputs, zone and
                        // area status, and objects before the sync runs.
                        refreshElkData(currentDateTime.getTime(), true);
                    }
                });
                helpBuilder.setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                helpBuilder.show();
                return true;
            }
        });
        bypassButton = getActivity().findViewById(R.id.btn_bypass);
        keypadSpinner = getActivity().findViewById(R.id.elk_keypad_spinner);

        // Draws right away only if an earlier sync set the loaded flag and no refresh was started
        // above. Otherwise the first draw comes from the sync's success callback.
        if (AgavePrefs.getBoolean(getString(R.string.pref_elk_first_load_key), false, getActivity())) {
            //Load area menu
            loadAreaMenu();
            updateUI();
        }
        AgaveLogger.debug("FragmentElkStatus", "SELECTED AREA: " + AgavePrefs.getInt(getString(R.string.pref_elk_selected_area_key), 1, getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isAdded()) {

            // The tour runs only while its preference is unset. The same key is also passed as the
            // sequence id.
            if (!AgavePrefs.getDefaultBoolean(getString(R.string.pref_showcase_elk_area_key), false, getActivity())) {
                // The 500 ms delay lets the layout settle before the tour anchors on views by id.
                // isAdded is checked again because the fragment can be detached during the delay.
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            try {
                                ShowcaseConfig config = new ShowcaseConfig();
                                config.setDelay(200L);
                                config.setMaskColor(getResources().getColor(R.color.primaryDarkShowcase));
                                config.setContentTextColor(getResources().getColor(R.color.colorAccent));
                                MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(),
                                                   getString(R.string.pref_showcase_elk_area_key));
                                sequence.setConfig(config);

                                sequence.addSequenceItem(ShowcaseHelper.createShowcaseForId(getActivity(), R.id.btn_arm, getString(R.string.showcase_arm_disarm_title), getString(R.string.showcase_arm_disarm_summary)));
                                sequence.addSequenceItem(ShowcaseHelper.createShowcaseForId(getActivity(), R.id.elk_icon, getString(R.string.showcase_system_reload_title), getString(R.string.showcase_system_reload_summary)));
                                // The spinner is enabled only when more than one keypad has
                                // labelled keys, so the function-keys step appears only in that
                                // case.
                                if (keypadSpinner.isEnabled()) {
                                    sequence.addSequenceItem(ShowcaseHelper.createShowcaseForId(getActivity(), R.id.btn_f_keys, getString(R.string.showcase_function_keys_title), getString(R.string.showcase_function_keys_summary)));
                                }
                                sequence.start();

                            } catch (Exception ex) {
                                // Errors from building the tour are printed only when the
                                // application's paused flag is set, and are otherwise ignored.
                                if (AgaveApplication.getInstance().paused) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }, 500);
            }

            ((MainActivity) getActivity()).analytics.trackScreen("FragmentElkStatus");
            ((MainActivity) getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void refresh() {
        if (isAdded()) {
            // Posts to the UI thread so callers on any thread can ask for a redraw. It does
            // nothing once the fragment is detached.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUI();
                }
            });
        }
    }

    private void fetchElkData(final boolean showProgress) {
        if (isAdded()) {
            // Becomes true once a connection has been chosen. Later entries in the connection
            // order are then ignored even if they are also available.
            Boolean processed = false;
            if (showProgress) {
                // Does not stack a second dialog when a retry or a second reload happens while one
                // is already showing.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = ProgressDialog.show(getActivity(), "",
                            getString(R.string.data_reload_refreshing_data), true);
                }
            }
            // Connections are tried in the order FileTools returns, and the first one the
            // application can look up is used.
            String connection_order[] = FileTools.getConnectionOrder(getActivity());
            for (final String connection_name : connection_order) {
                if (!processed && AgaveApplication.getInstance().lookup(connection_name) != null) {
                    processed = true;
                    reloading = true;

                    // The two syncs are chained: status is fetched only after the object sync
                    // succeeds. A failure in either step shows a toast, drops the dialog and
                    // clears reloading without redrawing.
                    DataSync.syncElk(getActivity(), connection_name, new TaskListener() {
                        @Override
                        public void onSuccess() {
                            DataSync.syncElkStatus(getActivity(), connection_name, new TaskListener() {
                                @Override
                                public void onSuccess() {
                                    // reloading is cleared before drawing because updateUI returns
                                    // early while it is set.
                                    reloading = false;
                                    if (isAdded()) {
                                        // Marks that at least one sync has completed. updateUI and
                                        // onActivityCreated need this flag before they draw.
                                        if (!AgavePrefs.getBoolean(getString(R.string.pref_elk_first_load_key), false, getActivity())) {
                                            AgavePrefs.setBoolean(getString(R.string.pref_elk_first_load_key), true, getActivity());
                                        }
                                        // The area menu is rebuilt before updateUI because
                                        // updateUI reads the areas list it fills.
                                        loadAreaMenu();
                                        updateUI();
                                    }
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.cancel();
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    if (isAdded()) {
                                        Toast.makeText(getActivity(),
                                                R.string.elk_data_reload_update_failed,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.cancel();
                                    }
                                    reloading = false;
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            if (isAdded()) {
                                Toast.makeText(getActivity(),
                                        R.string.data_reload_update_failed, Toast.LENGTH_SHORT)
                                        .show();
                            }
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.cancel();
                            }
                            reloading = false;
                        }
                    });
                }
            }
            // Retries every 200 ms for as long as no connection is available and the fragment
            // stays added. The isAdded check at the top ends the loop after detach.
            if (!processed) {
                // No connection available yet; retry shortly
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchElkData(showProgress);
                    }
                }, 200);
            }
        }
    }

    /**
     * With reload set, the local tables are cleared before the sync, so the screen has nothing to
     * show until it succeeds.
     */
    private void refreshElkData(long currentTime, boolean reload) {
        if (reload) {
            dataStore.clearOutputs();
            dataStore.clearZoneStatus();
            dataStore.clearAreaStatus();
            dataStore.clearObjects();
        }
        fetchElkData(reload);
        // The time is stored when the sync is requested, not when it completes. A failed sync
        // therefore still delays the next automatic one by ten minutes.
        AgavePrefs.setLong("pref_last_elk_update", currentTime, getActivity());
    }

    private void updateUI() {
        AgaveLogger.debug("FragmentElkStatus", "updateUI");
        if (!reloading) {
            // Requires both that no sync is in flight and that one has completed at least once.
            // Otherwise the views keep whatever they last showed.
            if (AgavePrefs.getBoolean(getString(R.string.pref_elk_first_load_key), false, getActivity())) {
                try {
                    boolean noBypass = true;
                    boolean activeBypass = false;
                    boolean violation = false;
                    boolean troubleFault = false;
                    try {
                        // The selected area number defaults to 1. It gives the area status, and
                        // the same number minus one picks the name from areas.
                        area = new ElkAreaNode(dataStore.getAreaStatus(AgavePrefs.getInt(getString(R.string.pref_elk_selected_area_key), 1, getActivity())), getActivity());
                        areaNameText.setText(areas.get(AgavePrefs.getInt(getString(R.string.pref_elk_selected_area_key), 1, getActivity()) - 1).getName());
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        // When the stored area is out of range, it is reset to 1 and the lookup is
                        // repeated once. An exception on that second try falls to the outer catch,
                        // which only prints it.
                        AgavePrefs.setInt(getString(R.string.pref_elk_selected_area_key), 1, getActivity());
                        area = new ElkAreaNode(dataStore.getAreaStatus(AgavePrefs.getInt(getString(R.string.pref_elk_selected_area_key), 1, getActivity())), getActivity());
                        areaNameText.setText(areas.get(AgavePrefs.getInt(getString(R.string.pref_elk_selected_area_key), 1, getActivity()) - 1).getName());
                    }
                    // Keypads depend on the selected area, so they are reloaded on every redraw.
                    loadKeypads();

                    Animation pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.elk_exit_timer);

                    armedStatusText.setText(area.armedMode.getLabel());
                    armUpStatusText.setText(area.armStatus.getLabel());
                    alarmStatusText.setText(area.alarmType.getLabel());

                    // Any old pulsing is stopped first, so only the branches below that start it
                    // leave an animation running.
                    armButton.clearAnimation();
                    elkIcon.clearAnimation();

                    // With no alarm, the injected disarm button is removed. The icons then show
                    // disarmed (ready or not ready) or armed, with a pulsing arm button only while
                    // the exit timer runs.
                    if (area.alarmType == AlarmType.NO_ALARM_ACTIVE) {
                        ((LinearLayout) getActivity().findViewById(R.id.arm_alarm_layout)).removeAllViews();
                        if (area.armedMode == ArmedMode.DISARMED) {
                            elkIcon.setImageResource(R.drawable.ic_security_elk_no_alert);
                            if (area.armStatus == ArmStatus.NOT_READY_TO_ARM) {
                                armButton.setImageResource(R.drawable.ic_security_elk);
                            } else {
                                armButton.setImageResource(R.drawable.ic_security_elk_no_alert);
                            }
                        } else {
                            if (area.armStatus == ArmStatus.ARMED_WITH_BYPASS) {
                                elkIcon.setImageResource(R.drawable.ic_security_elk_arming);
                            } else {
                                elkIcon.setImageResource(R.drawable.ic_security_elk_alert);
                            }
                            // Handle Exit Timer
                            if (area.armStatus == ArmStatus.ARMED_WITH_EXIT_TIMER) {
                                armButton.setImageResource(R.drawable.ic_security_elk_arming);
                                armButton.startAnimation(pulse);
                            } else {
                                armButton.setImageResource(R.drawable.ic_security_elk_alert);
                            }
                        }

                    } else {
                        elkIcon.setImageResource(R.drawable.ic_security_elk_alert);
                        elkIcon.startAnimation(pulse);
                        armButton.setImageResource(R.drawable.ic_security_elk_alert);
                        LinearLayout armAlarm = getActivity().findViewById(R.id.arm_alarm_layout);

                        // Width 0 with weight 1 lets the disarm button fill the row. The margins
                        // and sizes here are raw pixel values, unlike the dp-converted ones in
                        // showKeypad.
                        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                        buttonLayoutParams.weight = 1;
                        buttonLayoutParams.setMargins(16, 16, 16, 16);
                        TextView disarmBtn = new TextView(getActivity());
                        disarmBtn.setBackgroundResource(R.drawable.isy_button);
                        disarmBtn.setMinHeight(50);
                        disarmBtn.setMinWidth(100);
                        disarmBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimension(R.dimen.button_text_size));
                        disarmBtn.setLayoutParams(buttonLayoutParams);
                        disarmBtn.setGravity(Gravity.CENTER);
                        disarmBtn.setText(R.string.action_disarm);
                        disarmBtn.setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                ElkKeypadFragment keypadFragment = new ElkKeypadFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("armtype", ArmCommand.DISARM.ordinal());
                                bundle.putInt("areaid", area.areaId);
                                keypadFragment.setArguments(bundle);
                                ((ElkActivity) getActivity()).replaceFragment(R.id.elk_fragment_container, keypadFragment);
                                return true;
                            }
                        });
                        // The row is cleared before adding, so repeated redraws during an alarm
                        // keep exactly one disarm button.
                        armAlarm.removeAllViews();
                        armAlarm.addView(disarmBtn);
                    }

                    // Scans the zones of this area for bypassed, violated or trouble states. Zones
                    // without a stored status are skipped.
                    for (Zone zone : dataStore.getObjectsByTypeAndParent(ElkObjectType.ELK_ZONE, area.areaId)) {

                        ElkZone zoneStatus = dataStore.getZoneStatus(zone.getNumber());

                        if (zoneStatus != null) {
                            if (zoneStatus.state == ZoneState.BYPASSED) {
                                noBypass = false;
                                activeBypass = true;
                            }
                            if (zoneStatus.state == ZoneState.VIOLATED) {
                                violation = true;
                            } else if (zoneStatus.state == ZoneState.TROUBLE) {
                                troubleFault = true;
                            }
                        }
                    }
                    // Area status also feeds the flags: NOT_READY_TO_ARM shows the button without
                    // marking an active bypass, and ARMED_WITH_BYPASS marks an active bypass.
                    if (area.armStatus == ArmStatus.NOT_READY_TO_ARM || area.armStatus == ArmStatus.ARMED_WITH_BYPASS) {
                        if (area.armStatus == ArmStatus.ARMED_WITH_BYPASS) {
                            noBypass = false;
                            activeBypass = true;
                        } else {
                            noBypass = false;
                        }
                    }

                    //Check for Zones on
                    if (!noBypass) {
                        bypassButton.setVisibility(View.VISIBLE);
                        // A violation wins over an active bypass, so the button offers Bypass
                        // whenever any zone is violated.
                        if (!activeBypass || violation) {
                            if (violation) {
                                armUpStatusText.setText(ZoneState.VIOLATED.getLabel());
                                elkIcon.setImageResource(R.drawable.ic_security_elk_alert);
                                elkIcon.startAnimation(pulse);
                            } else if (troubleFault) {
                                armUpStatusText.setText(ZoneState.TROUBLE.getLabel());
                                elkIcon.setImageResource(R.drawable.ic_security_elk_bypass);
                                elkIcon.startAnimation(pulse);
                            }
                            bypassButton.setText(R.string.action_bypass);
                            bypassButton.setOnLongClickListener(new OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    elkActivity.fabMenu.close(true);
                                    ElkKeypadFragment keypadFragment = new ElkKeypadFragment();
                                    Bundle bundle = new Bundle();
                                    // The keypad screen gets bypass 1 for bypass and 0 for
                                    // unbypass, together with the area id.
                                    bundle.putInt("bypass", 1);
                                    bundle.putInt("areaid", area.areaId);
                                    keypadFragment.setArguments(bundle);
                                    ((ElkActivity) getActivity()).replaceFragment(R.id.elk_fragment_container, keypadFragment);
                                    return true;
                                }
                            });
                        } else {
                            bypassButton.setText(R.string.action_unbypass);
                            bypassButton.setOnLongClickListener(new OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    elkActivity.fabMenu.close(true);
                                    ElkKeypadFragment keypadFragment = new ElkKeypadFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("bypass", 0);
                                    bundle.putInt("areaid", area.areaId);
                                    keypadFragment.setArguments(bundle);
                                    ((ElkActivity) getActivity()).replaceFragment(R.id.elk_fragment_container, keypadFragment);
                                    return true;
                                }
                            });
                        }
                    } else {
                        // INVISIBLE rather than GONE keeps the button's space in the layout.
                        bypassButton.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void loadAreaMenu() {
        // Counts only areas that got a button. It decides whether the floating menu is worth
        // showing.
        int menu_button_count = 0;
        AgaveLogger.debug("FragmentElkStatus", "loadAreaList");
        // The areas field is filled here and read later by updateUI, so this must run before the
        // first draw.
        areas = dataStore.getObjectsByType(ElkObjectType.ELK_AREA);
        // Existing buttons are removed first, so a reload does not leave duplicates or areas that
        // are gone.
        elkActivity.fabMenu.removeAllMenuButtons();

        for (final Zone zone : areas) {
            AgaveLogger.debug("FragmentElkStatus", "MENU BUTTON: " + zone.getName());
            // Areas with no zone objects get no menu entry.
            if (dataStore.getObjectsByTypeAndParent(ElkObjectType.ELK_ZONE, zone.getNumber()).size() > 0) {
                menu_button_count++;
                FloatingActionButton button = new FloatingActionButton(getActivity());
                button.setButtonSize(FloatingActionButton.SIZE_MINI);
                button.setLabelText(zone.getName());

                button.setColorNormal(getActivity().getResources().getColor(R.color.colorAccent));
                button.setColorRipple(getActivity().getResources().getColor(R.color.colorAccent));
                button.setColorPressed(getActivity().getResources().getColor(R.color.colorPrimary));

                button.setShowAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fab_slide_in_from_right));
                button.setHideAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fab_slide_out_to_right));

                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stores the chosen area number as the one every later lookup uses. The
                        // activity is then told to refresh its zones, and this screen redraws.
                        AgavePrefs.setInt(getString(R.string.pref_elk_selected_area_key), zone.getNumber(), getActivity());
                        elkActivity.refreshZones();
                        updateUI();
                    }
                });

                elkActivity.fabMenu.addMenuButton(button);
            }
        }
        // With zero or one usable area there is nothing to switch between, so the menu button is
        // hidden.
        if (menu_button_count <= 1) {
            elkActivity.fabMenu.hideMenuButton(false);
            AgaveLogger.debug("FragmentElkStatus", "HIDE MENU BUTTON");
        } else {
            elkActivity.fabMenu.setVisibility(View.VISIBLE);
        }
    }

    private void loadKeypads() {
        keypads = dataStore.getObjectsByTypeAndParent(ElkObjectType.ELK_KEYPAD, AgavePrefs.getInt(getString(R.string.pref_elk_selected_area_key), 1, getActivity()));

        keypadNames = new ArrayList<String>();
        shownKeypads = new ArrayList<Zone>();
        for (Zone keypad : keypads) {
            boolean display = false;
            for (Zone key : dataStore.getObjectsByTypeAndParent(ElkObjectType.ELK_KEY, keypad.getNumber())) {
                // A keypad is listed only if at least one of its key objects has a non-empty name.
                if (!key.getName().equals("")) {
                    display = true;
                }
            }
            if (display) {
                keypadNames.add(keypad.getName());
                shownKeypads.add(keypad);
            }
        }

        // The adapter is set even when the list is empty, which clears entries left over from a
        // previously selected area.
        keypadSpinner.setAdapter(new StringArrayAdapter(getActivity(), R.layout.list_standard, keypadNames));

        if (shownKeypads.size() > 0) {
            keypadSpinner.setVisibility(View.VISIBLE);
            functionKeysButton.setVisibility(View.VISIBLE);
            if (shownKeypads.size() > 1) {
                keypadSpinner.setEnabled(true);
                // The touch listener consumes DOWN and opens the spinner on UP so the shared click
                // feedback plays first.
                keypadSpinner.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            return true;
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            ButtonFeedback.getInstance(getActivity()).playClickFeedback(keypadSpinner);
                            keypadSpinner.performClick();
                            return true;
                        }
                        return false;
                    }
                });

                // Each spinner choice redraws the function keys. showKeypad also stores the
                // position as the remembered keypad.
                keypadSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        showKeypad(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });

                try {
                    // Restores the last keypad position, default 0. When that position is past the
                    // current list, showKeypad throws and the catch falls back to the first
                    // keypad.
                    int keypad_position = AgavePrefs.getInt(getString(R.string.pref_elk_selected_area_keypad_key), 0, getActivity());
                    keypadSpinner.setSelection(keypad_position);
                    showKeypad(keypad_position);
                } catch (IndexOutOfBoundsException ex) {
                    keypadSpinner.setSelection(0);
                    showKeypad(0);
                }
            } else {
                // With a single keypad the spinner stays visible but disabled, and that keypad's
                // keys are shown directly.
                keypadSpinner.setEnabled(false);
                showKeypad(0);
            }
        } else {
            keypadSpinner.setVisibility(View.INVISIBLE);
            functionKeysButton.setVisibility(View.INVISIBLE);
            // No keypad has labelled keys, so the function-key panel is collapsed along with
            // hiding its controls.
            ViewExpandUtils.collapse(functionButtonLayout);
        }
    }

    @SuppressWarnings("deprecation")
    private void bindZoneButton(final TextView button, final ElkKeypadNode zoneButton, final int keypad_id) {
        try {
            // Label rules: a name containing "=" shows the text starting two characters after it,
            // for example "F1 = Lights" has "=" at index 3 and shows "Lights". A plain name is
            // shown as is. An empty name or one containing "Not Defined" shows "F" plus the key
            // number.
            if (!zoneButton.getName().isEmpty()) {
                if (!zoneButton.getName().contains("Not Defined")) {
                    if (zoneButton.getName().contains("=")) {
                        button.setText(zoneButton.getName().substring(zoneButton.getName().indexOf('=') + 2));
                    } else {
                        button.setText(zoneButton.getName());
                    }
                } else {
                    button.setText("F" + zoneButton.getNumber());
                }
            } else {
                button.setText("F" + zoneButton.getNumber());
            }
        } catch (Exception ex) {
            // Any exception while reading or cutting the name falls back to the numbered label.
            button.setText("F" + zoneButton.getNumber());
        }

        // A short tap only warns that a long press is needed. This guards against sending keys by
        // accident.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getActivity(), R.string.long_press_required, Toast.LENGTH_SHORT)
                        .show();
                ButtonFeedback.getInstance(getActivity()).playPatternFeedback(button);
            }
        });

        button.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The key press is sent for the keypad id passed in by showKeypad. Callbacks check
                // isAdded, since they may arrive after the fragment is detached.
                zoneButton.pressKey(keypad_id, new ActionCallback() {
                    @Override
                    public void onSuccess() {
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(), R.string.update_succeeded, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure() {
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(), R.string.update_failed, Toast.LENGTH_SHORT).show();
                    }
                });
                return true;
            }
        });
    }

    private void showKeypad(int keypad_position) {
        int index = 0;
        // All four rows are emptied first, so switching keypads replaces the buttons instead of
        // adding to them.
        functionKeyRow1.removeAllViews();
        functionKeyRow2.removeAllViews();
        functionKeyRow3.removeAllViews();
        functionKeyRow4.removeAllViews();

        // shownKeypads.get throws IndexOutOfBoundsException for a position past the list. loadKeypads
        // relies on that to fall back to position 0.
        ZoneList zoneButtons = dataStore.getObjectsByTypeAndParent(ElkObjectType.ELK_KEY, shownKeypads
                .get(keypad_position).getNumber());

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.weight = 1;
        // Converts 8 dp to pixels for the current screen density. The single params object is
        // shared by every button in this call.
        int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        buttonLayoutParams.setMargins(margins, margins, margins, margins);

        if (zoneButtons.size() > 0) {
            for (Zone zoneButtonItem : zoneButtons) {
                // The same empty-name and "Not Defined" filter that loadKeypads applies, so only
                // labelled keys get buttons and increase index.
                if (!zoneButtonItem.getName().isEmpty() && !zoneButtonItem.getName().contains("Not Defined")) {
                    index++;
                    final ElkKeypadNode zoneButton = new ElkKeypadNode(
                            zoneButtonItem, getActivity());
                    TextView btn = new TextView(getActivity());
                    btn.setBackgroundResource(R.drawable.isy_button);
                    int px_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                    int px_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                    btn.setMinHeight(px_height);
                    btn.setMinWidth(px_width);
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.button_text_size));
                    btn.setLayoutParams(buttonLayoutParams);
                    btn.setGravity(Gravity.CENTER);

                    bindZoneButton(btn, zoneButton, shownKeypads.get(keypad_position).getNumber());
                    // Two buttons per row
                    float row = (float) index / 2.0f;
                    if (row > 3.0) {
                        functionKeyRow4.addView(btn);
                    } else if (row > 2.0) {
                        functionKeyRow3.addView(btn);
                    } else if (row > 1.0) {
                        functionKeyRow2.addView(btn);
                    } else {
                        functionKeyRow1.addView(btn);
                    }
                }
            }
            // The position is remembered only when the keypad has any key objects, even ones that
            // were filtered out above.
            AgavePrefs.setInt(getString(R.string.pref_elk_selected_area_keypad_key), keypad_position, getActivity());
        }
    }

    /**
     * Builds the long-press action for one arm mode. The pref_key_require_code_on_arm preference
     * decides between sending the command through the code keypad and arming directly.
     */
    private OnLongClickListener createArmLongClickListener(final ArmCommand command) {
        OnLongClickListener listener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (AgavePrefs.getBoolean("pref_key_require_code_on_arm", false, getActivity())) {
                    // Both panels and the area menu are closed before switching screens, so none
                    // is left open when returning.
                    elkActivity.fabMenu.close(true);
                    if (armButtonLayout.getVisibility() == View.VISIBLE) {
                        ViewExpandUtils.collapse(armButtonLayout);
                    }
                    if (functionButtonLayout.getVisibility() == View.VISIBLE) {
                        ViewExpandUtils.collapse(functionButtonLayout);
                    }
                    ElkKeypadFragment keypadFragment = new ElkKeypadFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("armtype", command.ordinal());
                    bundle.putInt("areaid", area.areaId);
                    keypadFragment.setArguments(bundle);
                    ((ElkActivity) getActivity()).replaceFragment(R.id.elk_fragment_container, keypadFragment);
                } else {
                    // Arms with no code (null). On success the arm panel is collapsed. On failure
                    // the message uses the area status from the last redraw, so a not-ready area
                    // gets a specific toast.
                    area.arm(command, null, new ActionCallback() {
                        @Override
                        public void onSuccess() {
                            if (!isAdded()) return;
                            Toast.makeText(getActivity(), R.string.update_succeeded, Toast.LENGTH_SHORT).show();
                            ViewExpandUtils.collapse(armButtonLayout);
                        }

                        @Override
                        public void onFailure() {
                            if (!isAdded()) return;
                            switch (area.armStatus) {
                                case NOT_READY_TO_ARM:
                                    Toast.makeText(getActivity(), R.string.elk_system_not_ready_to_arm, Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    Toast.makeText(getActivity(), R.string.update_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                return true;
            }
        };
        return listener;
    }

    /**
     * Short taps on the arm buttons only show the long-press hint and play the pattern feedback on
     * that button.
     */
    private OnClickListener createLongPressHintListener(final View btn) {
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getActivity(), R.string.long_press_required, Toast.LENGTH_SHORT)
                        .show();
                ButtonFeedback.getInstance(getActivity()).playPatternFeedback(btn);
            }
        };
        return listener;
    }
}
