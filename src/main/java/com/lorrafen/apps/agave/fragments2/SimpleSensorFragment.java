/*
 * Shows and edits one sensor node on a details screen. It reads the node address from the hosting
 * activity's intent extras, binds views from the activity's layout, and wires listeners for
 * renaming, enabling, favoriting, reversing the status and editing the on/off status texts.
 * updateUI rebuilds sensorNode and both data stores from the address and repaints every view. It
 * runs once at setup, again from refresh, and after the reverse or status-text options change. The
 * listeners read sensorNode and favoriteStore, which only updateUI assigns, so they depend on that
 * first run. Name edits are debounced through a Handler and saved one second after the last
 * change.
 */
package com.lorrafen.apps.agave.fragments2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.DetailsActivity;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.LinkedSwitchNode;
import com.lorrafen.apps.agave.utils.AddressHistoryCleaner;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.ViewExpandUtils;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.device.DeviceType;

public class SimpleSensorFragment extends Fragment implements View.OnClickListener, Refreshable {

    /**
     * Address taken from the "Node" intent extra; updateUI returns without doing anything while it
     * is null.
     */
    protected String nodeId;
    protected NodeDataSource nodeStore;
    protected FavoritesDataSource favoriteStore;

    protected ImageView nodeImage;
    protected TextView statusText;
    protected TextView onStatusText;
    protected TextView offStatusText;
    protected TextView addressText;
    protected TextView batteryText;
    protected View switchComponents;
    /**
     * Focusable field that takes focus whenever the name field should lose it: when the keyboard
     * hides, on a click on the switch area, at the end of updateUI, and after an empty name is
     * saved.
     */
    protected EditText focusBlocker;
    protected EditText nameEdit;
    protected TextView enableButton;
    protected CheckBox favoriteCheck;
    protected CheckBox reverseCheck;

    protected TextView optionsButton;
    protected View optionsView;

    protected TextView saveOptionsButton;

    protected DeviceType deviceType;

    protected IconMapper iconResolver;
    protected Handler handler;
    /**
     * Posted on handler by the name watcher; every new edit cancels the pending post and starts
     * the one-second wait again.
     */
    protected Runnable saveNameTask;

    /**
     * Replaced with a fresh instance on every updateUI, so listeners and saveNameTask always act
     * on the latest one read from the store.
     */
    private LinkedSwitchNode sensorNode;

    /**
     * Default status words, overwritten in updateUI according to the device subtype. They act as
     * fallbacks for the per-address status texts in AgavePrefs and as hints in the options panel.
     */
    protected String onLabel = "ON";
    protected String offLabel = "OFF";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AgaveLogger.debug("FragmentSimpleSensor", "onCreateView");

        final View rootView = inflater.inflate(
                R.layout.fragment_simple_sensor, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).analytics.trackScreen("FragmentSimpleSensor");
        ((MainActivity) getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

        // When the soft keyboard closes, focus moves to focusBlocker so the name field stops
        // showing as focused.
        net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(getActivity(), new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (!visible) {
                    focusBlocker.requestFocus();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Without extras the whole setup is skipped and only a log line is written, so no view is
        // bound and no listener is set.
        Intent intent = getActivity().getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            nodeId = extras.getString("Node");

            nodeImage = getActivity().findViewById(R.id.nodeImage);

            nodeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ButtonFeedback.getInstance(getActivity())
                            .playClickFeedback(nodeImage);

                    // Tapping the icon opens DetailsActivity with this node's address as the
                    // "NodeIcon" extra, using a scene transition from this activity.
                    Intent i = new Intent(getActivity(), DetailsActivity.class);
                    i.putExtra("NodeIcon", nodeId);
                    startActivity(i, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
                }
            });

            switchComponents = getActivity().findViewById(R.id.switch_components);
            switchComponents.setOnClickListener(this);

            focusBlocker = getActivity().findViewById(R.id.focusblock);
            statusText = getActivity().findViewById(R.id.nodeStatus);
            addressText = getActivity().findViewById(R.id.nodeAddress);
            batteryText = getActivity().findViewById(R.id.node_battery_level);
            enableButton = getActivity().findViewById(R.id.btnEnabled);
            favoriteCheck = getActivity().findViewById(R.id.nodeIsFavorite);
            reverseCheck = getActivity().findViewById(R.id.reverseStatus);
            nameEdit = getActivity().findViewById(R.id.nodeCustomName);
            optionsButton = getActivity().findViewById(R.id.btnOptions);
            saveOptionsButton = getActivity().findViewById(R.id.btnSaveOptions);
            optionsView = getActivity().findViewById(R.id.optionsview);
            onStatusText = getActivity().findViewById(R.id.nodeStatusOn);
            offStatusText = getActivity().findViewById(R.id.nodeStatusOff);

            // Created on the thread running onActivityCreated, so saveNameTask runs on that same
            // thread.
            handler = new Handler();
            saveNameTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checks again at run time, because the text may have returned to the
                        // stored custom name during the delay; in that case nothing is saved.
                        if (!nameEdit.getText().toString().equals(sensorNode.getCustomName())) {
                            sensorNode.setCustomName(nameEdit.getText().toString());

                            sensorNode.save(new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    // An empty name moves focus away from the field after the save
                                    // succeeds.
                                    if (nameEdit.getText().toString().equals("")) {
                                        // Advance the focus away from the
                                        // edit view so it loses focus.
                                        focusBlocker.requestFocus();
                                    }
                                    // Any exception raised while showing the toast is ignored.
                                    try {
                                        Toast.makeText(getActivity(), "Name Saved",
                                                Toast.LENGTH_SHORT).show();
                                    } catch (Exception ignored) {

                                    }
                                }

                                @Override
                                public void onFailure() {
                                }
                            });
                        }
                    } catch (NumberFormatException e) {
                        // The stack trace is printed only while the application's enabled flag is
                        // set.
                        if (AgaveApplication.getInstance().enabled) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            enableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity())
                            .playClickFeedback(enableButton);

                    // Success does nothing here; on failure a pattern feedback plays on the
                    // button.
                    sensorNode.toggleEnabled(new ActionCallback() {

                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {

                            ButtonFeedback.getInstance(getActivity())
                                    .playPatternFeedback(enableButton);
                        }
                    });
                }
            });

            favoriteCheck
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(
                                CompoundButton buttonView, boolean isChecked) {
                            // isPressed is true only for a user tap. The setChecked calls in
                            // updateUI therefore never reach the favorites store.
                            if (buttonView.isPressed()) {
                                ButtonFeedback.getInstance(getActivity())
                                        .playClickFeedback(favoriteCheck);
                            }
                            if (buttonView.isPressed() && isChecked) {
                                if (sensorNode.getType().startsWith("1.") || sensorNode.getType().startsWith("2.")) {
                                    favoriteStore.insertFavorite(sensorNode.getAddress(), 1);
                                } else {
                                    favoriteStore.insertFavorite(
                                            sensorNode.getAddress(),
                                            Integer.parseInt(sensorNode.getType()
                                                    .substring(
                                                            0,
                                                            sensorNode.getType().indexOf("."))));
                                }
                            } else if (buttonView.isPressed() && !isChecked) {
                                // Unchecking by hand removes the favorite for this address.
                                favoriteStore.deleteFavoriteByAddress(sensorNode.getAddress());
                            }
                        }
                    });

            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    try {
                        // Compares against the stored custom name. Setting the field to that same
                        // value from updateUI schedules no save.
                        if (!charSequence.toString().equals(sensorNode.getCustomName())) {
                            // Removing the pending task first means a burst of typing causes one
                            // save, one second after the last keystroke.
                            handler.removeCallbacks(saveNameTask);
                            handler.postDelayed(saveNameTask, 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int a, int b, int c) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            reverseCheck
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(
                                CompoundButton buttonView, boolean isChecked) {
                            if (buttonView.isPressed()) {
                                ButtonFeedback.getInstance(getActivity())
                                        .playClickFeedback(reverseCheck);
                            }
                            // The reverse choice is stored per address, and updateUI then swaps
                            // the shown status text at once.
                            if (buttonView.isPressed()) {
                                AgavePrefs.setReverseButton(sensorNode.getAddress(), isChecked, getActivity());
                                updateUI();
                            }
                        }
                    });

            // 8 is View.GONE, so the options panel starts collapsed and is only expanded by the
            // options button.
            optionsView.setVisibility(8);
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity())
                            .playClickFeedback(optionsButton);

                    // The button hides itself while the panel is open; save options shows it
                    // again.
                    if (optionsView.getVisibility() == 8) {
                        ViewExpandUtils.expand(optionsView);
                        optionsButton.setVisibility(8);
                        // Fills a field only when the stored text differs from the default label.
                        // Otherwise the field stays empty and shows the label as its hint.
                        if (!AgavePrefs.getOnStatus(sensorNode.getAddress(), onLabel, getActivity()).equals(onLabel)) {
                            onStatusText.setText(AgavePrefs.getOnStatus(sensorNode.getAddress(), onLabel, getActivity()));
                        }
                        onStatusText.setHint(onLabel);
                        if (!AgavePrefs.getOffStatus(sensorNode.getAddress(), offLabel, getActivity()).equals(offLabel)) {
                            offStatusText.setText(AgavePrefs.getOffStatus(sensorNode.getAddress(), offLabel, getActivity()));
                        }
                        offStatusText.setHint(offLabel);
                    }
                }
            });

            saveOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity())
                            .playClickFeedback(saveOptionsButton);

                    // 0 is View.VISIBLE.
                    ViewExpandUtils.collapse(optionsView);
                    optionsButton.setVisibility(0);

                    // Both texts are saved as typed, together with the current default label, and
                    // updateUI repaints the status with them.
                    AgavePrefs.setOnStatus(sensorNode.getAddress(), onStatusText.getText().toString(), onLabel, getActivity());
                    AgavePrefs.setOffStatus(sensorNode.getAddress(), offStatusText.getText().toString(), offLabel, getActivity());
                    updateUI();
                }
            });

            iconResolver = new IconMapper(getActivity());

            // First run of updateUI; it sets sensorNode and favoriteStore, which every listener
            // above depends on.
            updateUI();

            // Runs after the views are filled, with the same address that was read from the
            // extras.
            AddressHistoryCleaner.getInstance(getActivity()).purgeAddressEntries(nodeId);
        } else {
            AgaveLogger.debug("FragmentSimpleSensor", "Node data missing");
        }
    }

    private void updateUI() {
        // Guards against running while detached or before the extras were read.
        if (getActivity() == null || nodeId == null) {
            return;
        }

        // New stores are opened on each call, and the listeners use the latest ones.
        nodeStore = new NodeDataSource(getActivity());
        favoriteStore = new FavoritesDataSource(getActivity());

        // On the UI thread, runOnUiThread runs the block at once, so sensorNode is already set
        // when updateUI returns.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // set node image
                sensorNode = new LinkedSwitchNode(nodeStore.getNodeByAddress(nodeId), getActivity());

                deviceType = new DeviceType(sensorNode.getType());
                // Family 4 icons are chosen by address and subtype code; every other family is
                // chosen by the full DeviceType.
                if (sensorNode.getFamily() == 4) {
                    nodeImage.setImageResource(iconResolver
                            .getIconForCode(sensorNode.getAddress(), deviceType.getSubtype()));
                } else {
                    nodeImage.setImageResource(iconResolver
                            .getIconForType(sensorNode.getAddress(), deviceType));
                }

                // Subtypes 2, 17 and 9 read open/closed, 8 reads dry/wet, and all others read
                // on/off.
                switch (deviceType.getSubtype()) {
                    case 2:
                    case 17:
                        onLabel = getString(R.string.status_open);
                        offLabel = getString(R.string.status_closed);
                        break;
                    case 8:
                        onLabel = getString(R.string.status_dry);
                        offLabel = getString(R.string.status_wet);
                        break;
                    case 9:
                        onLabel = getString(R.string.status_open);
                        offLabel = getString(R.string.status_closed);
                        break;
                    default:
                        onLabel = getString(R.string.status_on);
                        offLabel = getString(R.string.status_off);
                        break;
                }

                // The device's own name is the hint. The field gets text only when a custom name
                // differs from it.
                FileTools.findTextInputLayout(nameEdit).setHint(sensorNode.getName());

                if (!sensorNode.getCustomName().equals(sensorNode.getName()))
                    nameEdit.setText(sensorNode.getCustomName());

                addressText.setText(sensorNode.getAddress());


                // Battery level is always shown as "N/A" on this screen.
                batteryText.setText("N/A");

                if (sensorNode.isEnabled()) {
                    enableButton.setText(R.string.status_disable);
                } else {
                    enableButton.setText(R.string.status_enable);
                }

                if (favoriteStore.getFavoriteByAddress(sensorNode.getAddress()) != null) {
                    favoriteCheck.setChecked(true);
                } else {
                    favoriteCheck.setChecked(false);
                }

                // Restored from the stored value; the status branch below reads the checkbox state
                // it leaves.
                reverseCheck.setChecked(AgavePrefs.getReverseButton(sensorNode.getAddress(), getActivity()));

                // Reduces to: this node is off and either its partner has no address or the
                // partner is on. For example, with this node off and a partner that is off and has
                // an address, the ON branch is taken.
                if (!sensorNode.isOn() && (sensorNode.isOn() || sensorNode.getPartnerNode().getAddress() == null || sensorNode.getPartnerNode().isOn())) {
                    // this is OFF
                    if (reverseCheck.isChecked()) {
                        // When reversed, the OFF state shows the ON text, and the other branch
                        // does the opposite.
                        statusText.setText(AgavePrefs.getOnStatus(sensorNode.getAddress(), onLabel, getActivity()));
                    } else {
                        statusText.setText(AgavePrefs.getOffStatus(sensorNode.getAddress(), offLabel, getActivity()));
                    }
                } else {
                    if (reverseCheck.isChecked()) {
                        statusText.setText(AgavePrefs.getOffStatus(sensorNode.getAddress(), offLabel, getActivity()));
                    } else {
                        statusText.setText(AgavePrefs.getOnStatus(sensorNode.getAddress(), onLabel, getActivity()));
                    }
                }

                // A disabled node dims the hosting DetailsActivity with a blackout alpha of 150
                // and gets the bright button background.
                if (sensorNode.isEnabled()) {
                    ((DetailsActivity) getActivity()).clearBlackout();
                    enableButton.setBackgroundResource(R.drawable.isy_button);
                } else {
                    ((DetailsActivity) getActivity()).setBlackoutAlpha(150, false);
                    enableButton
                            .setBackgroundResource(R.drawable.tv_button_bright_bg);
                }
            }
        });

        // Runs right after the block above, which has already finished when updateUI is called on
        // the UI thread.
        focusBlocker.requestFocus();
    }

    @Override
    public void onClick(View v) {
        // Any click on the switch area takes focus off the name field.
        focusBlocker.requestFocus();
    }

    @Override
    public void refresh() {
        // Rereads the node from the store and repaints all views.
        updateUI();
    }
}
