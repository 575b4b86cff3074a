/*
 * Shows and edits one motion sensor node, picked by the "Node" extra of the host activity's
 * intent. onActivityCreated looks up the views in the activity, wires listeners for the icon,
 * enable toggle, favorite box, custom name field and status label options, then calls updateUI,
 * which reloads the node from NodeDataSource and fills the views. The node and favoriteStore
 * fields are set only in updateUI and are shared by every listener, so those listeners assume
 * updateUI has already run. Name edits are saved later by a Runnable on a Handler, and refresh and
 * saving the options both re-run updateUI.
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
import com.lorrafen.apps.agave.objects.MotionSensorNode;
import com.lorrafen.apps.agave.objects.MotionSensorNode2;
import com.lorrafen.apps.agave.objects.SwitchNode;
import com.lorrafen.apps.agave.utils.AddressHistoryCleaner;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.ViewExpandUtils;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.device.DeviceType;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

/**
 * Details fragment for a motion sensor node.
 *
 */
public class MotionSensorFragment extends Fragment implements View.OnClickListener, Refreshable {
    /**
     * Built once in onActivityCreated, just before the first updateUI call, because updateUI uses
     * it to pick the node image.
     */
    private IconMapper iconLoader;
    private NodeDataSource nodeStore;
    /**
     * Recreated on each updateUI call and used by the favorite checkbox listener to insert or
     * delete entries.
     */
    private FavoritesDataSource favoriteStore;
    private TextView statusView, batteryView, addressView, enableButton, optionsButton,
            saveOptionsButton, temperatureView;
    /**
     * Address of the node, read from the intent's "Node" extra; updateUI does nothing while it is
     * null.
     */
    private String nodeId;
    private ImageView nodeImageView;
    /**
     * focusBlocker is a view that takes focus so the custom name field loses it.
     */
    private EditText customNameField, focusBlocker;
    private CheckBox favoriteCheckBox;
    private View optionsPanel;
    /**
     * Delayed save of the custom name; the name field's watcher posts it and cancels any pending
     * copy first.
     */
    private Runnable saveNameTask;
    private Handler handler;
    /**
     * Built from the node type only for nodes whose family is not 4, and used to choose their
     * icon.
     */
    private DeviceType motionState;
    private TextView statusOnView, statusOffView;
    /**
     * Default status texts, passed to AgavePrefs with each status read or write and shown as hints
     * in the options fields.
     */
    private String motionLabel = "Motion", noMotionLabel = "No Motion";
    private View switchComponentsView;
    /**
     * Replaced on every updateUI call, first with a SwitchNode to read the family, then with the
     * matching motion sensor class.
     */
    private SwitchNode node;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AgaveLogger.debug("FragmentMotionSensor", "onCreateView");
        return inflater.inflate(R.layout.fragment_motion_sensor, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).analytics.trackScreen("FragmentMotionSensor");
        ((MainActivity) getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
        // When the soft keyboard closes, focus moves to focusBlocker, so the name field no longer
        // shows a cursor.
        KeyboardVisibilityEvent.setEventListener(getActivity(),
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (!isOpen) {
                            focusBlocker.requestFocus();
                        }
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // All setup happens only when the intent has extras; without them no listener is wired and
        // updateUI never runs here.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            nodeId = extras.getString("Node");
            nodeImageView = getActivity().findViewById(R.id.nodeImage);

            // Tapping the icon opens DetailsActivity with the node address under "NodeIcon", using
            // a scene transition.
            nodeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(
                            nodeImageView);
                    Intent intent = new Intent(getActivity(), DetailsActivity.class);
                    intent.putExtra("NodeIcon", nodeId);
                    startActivity(intent, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
                }
            });

            switchComponentsView = getActivity().findViewById(R.id.switch_components);
            // The fragment's own onClick only moves focus to focusBlocker, so tapping this area
            // ends name editing.
            switchComponentsView.setOnClickListener(this);

            focusBlocker = getActivity().findViewById(R.id.focusblock);
            statusView = getActivity().findViewById(R.id.nodeStatus);
            batteryView = getActivity().findViewById(R.id.nodeBatteryStatus);
            addressView = getActivity().findViewById(R.id.nodeAddress);
            temperatureView = getActivity().findViewById(R.id.nodeTempStatus);
            enableButton = getActivity().findViewById(R.id.btnEnabled);
            favoriteCheckBox = getActivity().findViewById(R.id.nodeIsFavorite);
            customNameField = getActivity().findViewById(R.id.nodeCustomName);
            optionsButton = getActivity().findViewById(R.id.btnOptions);
            saveOptionsButton = getActivity().findViewById(R.id.btnSaveOptions);
            optionsPanel = getActivity().findViewById(R.id.optionsview);
            statusOnView = getActivity().findViewById(R.id.nodeStatusOn);
            statusOffView = getActivity().findViewById(R.id.nodeStatusOff);

            // Created here, on the thread running onActivityCreated, so saveNameTask later runs on
            // that same thread's looper.
            handler = new Handler();
            saveNameTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Saves only when the field differs from the node's stored custom name, so
                        // an unchanged field causes no save.
                        if (!customNameField.getText().toString().equals(node.getCustomName())) {

                            node.setCustomName(customNameField.getText().toString());
                            node.save(new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    // After an emptied name is saved, focus leaves the field.
                                    if (customNameField.getText().toString().equals("")) {
                                        focusBlocker.requestFocus();
                                    }
                                    try {
                                        Toast.makeText(getActivity(), "Name Saved",
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    } catch (Exception e) {

                                    }
                                }

                                @Override
                                public void onFailure() {

                                }
                            });


                        }
                    } catch (NumberFormatException nfe) {
                        // The stack trace is printed only while the application's paused flag is
                        // set.
                        if (AgaveApplication.getInstance().paused)
                            nfe.printStackTrace();
                    }
                }
            };

            enableButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(
                            enableButton);
                    // On failure a pattern feedback plays on the button; success does nothing
                    // here, and the button label is only refreshed by the next updateUI.
                    node.toggleEnabled(new ActionCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure() {
                            ButtonFeedback.getInstance(getActivity()).playPatternFeedback(
                                    enableButton);
                        }
                    });
                }

            });

            favoriteCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isPressed is true only for a user tap, so setChecked calls from updateUI
                    // reach this listener without touching the favorites store.
                    if (buttonView.isPressed())
                        ButtonFeedback.getInstance(getActivity()).playClickFeedback(
                                favoriteCheckBox);

                    if (buttonView.isPressed() && isChecked) {
                        // Types starting with "1." or "2." are stored with code 1,
                        // others with the number before the first dot.
                        if (!(node.getType().startsWith("1.") || node.getType().startsWith("2."))) {
                            int deviceCode = Integer.parseInt(node.getType()
                                    .substring(0, node.getType().indexOf(".")));

                            favoriteStore.insertFavorite(node.getAddress(), deviceCode);
                        } else {
                            favoriteStore.insertFavorite(node.getAddress(), 1);
                        }
                    } else if (buttonView.isPressed() && !isChecked) {
                        favoriteStore.deleteFavoriteByAddress(node.getAddress());
                    }
                }
            });

            customNameField.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Typing "Ab" quickly posts the task twice, but each change removes the
                        // pending one, so it runs once, 1000 ms after the last change.
                        if (!s.toString().equals(node.getCustomName())) {
                            handler.removeCallbacks(saveNameTask);
                            handler.postDelayed(saveNameTask, 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // The options panel starts hidden; the options button hides itself while the panel is
            // open and reappears after saving.
            optionsPanel.setVisibility(View.GONE);
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(
                            optionsButton);
                    if (optionsPanel.getVisibility() == View.GONE) {
                        ViewExpandUtils.expand(optionsPanel);
                        optionsButton.setVisibility(View.GONE);
                        // The field gets text only when a stored label differs from motionLabel;
                        // otherwise it stays empty and shows motionLabel as its hint.
                        if (!AgavePrefs.getOnStatus(node.getAddress(), motionLabel, getActivity()).equals(motionLabel)) {
                            statusOnView.setText(AgavePrefs.getOnStatus(node.getAddress(), motionLabel, getActivity()));
                        }
                        statusOnView.setHint(motionLabel);
                        if (!AgavePrefs.getOffStatus(node.getAddress(), noMotionLabel, getActivity()).equals(noMotionLabel)) {
                            statusOffView.setText(AgavePrefs.getOffStatus(node.getAddress(), noMotionLabel, getActivity()));
                        }
                        statusOffView.setHint(noMotionLabel);
                    }
                }
            });

            saveOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(
                            saveOptionsButton);
                    // Both labels are written from the current field texts, even if they are
                    // empty.
                    AgavePrefs.setOnStatus(node.getAddress(), statusOnView.getText().toString(), motionLabel, getActivity());
                    AgavePrefs.setOffStatus(node.getAddress(), statusOffView.getText().toString(), noMotionLabel, getActivity());
                    ViewExpandUtils.collapse(optionsPanel);
                    optionsButton.setVisibility(View.VISIBLE);

                    // Re-running updateUI makes statusView show the label just saved.
                    updateUI();
                }
            });

            iconLoader = new IconMapper(getActivity());
            updateUI();

            AddressHistoryCleaner.getInstance(getActivity()).purgeAddressEntries(nodeId);
        } else {
            AgaveLogger.debug("FragmentMotionSensor", "Node data missing");
        }
    }

    /**
     * Reloads the node by address and fills every view from it; it needs nodeId and an attached
     * activity, and is called at setup, after saving options and from refresh.
     */
    private void updateUI() {
        AgaveLogger.debug("FragmentMotionSensor", "updateUI");

        if (getActivity() != null && nodeId != null) {
            // The data sources are recreated on every call, and favoriteStore is first set here,
            // which is why listeners rely on this method having run.
            nodeStore = new NodeDataSource(getActivity());
            favoriteStore = new FavoritesDataSource(getActivity());

            // runOnUiThread runs the block at once when called on the UI thread, otherwise it
            // queues it there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    node = new SwitchNode(nodeStore.getNodeByAddress(nodeId), getActivity());

                    // Family 4 nodes become MotionSensorNode with a code-based icon and battery
                    // and temperature text; all others become MotionSensorNode2 with a type-based
                    // icon.
                    if (node.getFamily() == 4) {
                        node = new MotionSensorNode(nodeStore.getNodeByAddress(nodeId), getActivity());
                        nodeImageView.setImageResource(iconLoader.getIconForCode(node.getAddress(), 300));
                        batteryView.setText("" + ((MotionSensorNode) node).getBatteryText());

                        // Without temperature text the view keeps whatever it showed before.
                        if (((MotionSensorNode) node).getTemperatureText() != null) {
                            temperatureView.setText(((MotionSensorNode) node).getTemperatureText());
                        }
                    } else {
                        motionState = new DeviceType(node.getType());
                        node = new MotionSensorNode2(nodeStore.getNodeByAddress(nodeId), getActivity());
                        nodeImageView.setImageResource(iconLoader.getIconForType(node.getAddress(), motionState));
                        // The battery text is derived from the tertiary node's on state: on shows
                        // the low string, off shows the normal string.
                        if (((MotionSensorNode2) node).getTertiaryNode().isOn()) {
                            batteryView.setText(R.string.battery_low);
                        } else {
                            batteryView.setText(R.string.battery_normal);
                        }
                    }


                    FileTools.findTextInputLayout(customNameField).setHint(node.getName());
                    // The field is filled only when a distinct custom name exists; setting it to
                    // the stored name makes the text watcher see no change, so no save is posted.
                    if (!node.getCustomName().equals(node.getName()))
                        customNameField.setText(node.getCustomName());
                    addressView.setText(node.getAddress());

                    if (node.isEnabled()) {
                        enableButton.setText(R.string.status_disable);
                    } else {
                        enableButton.setText(R.string.status_enable);
                    }

                    if (favoriteStore.getFavoriteByAddress(node.getAddress()) != null) {
                        favoriteCheckBox.setChecked(true);
                    } else {
                        favoriteCheckBox.setChecked(false);
                    }

                    // The status shows the stored on or off label for this address, with
                    // motionLabel or noMotionLabel passed as the fallback.
                    if (node.isOn()) {
                        statusView.setText(AgavePrefs.getOnStatus(node.getAddress(), motionLabel, getActivity()));
                    } else {
                        statusView.setText(AgavePrefs.getOffStatus(node.getAddress(), noMotionLabel, getActivity()));
                    }

                    // A disabled node dims the host DetailsActivity and switches the enable button
                    // to its bright background.
                    if (node.isEnabled()) {
                        ((DetailsActivity) getActivity()).clearBlackout();
                        enableButton.setBackgroundResource(R.drawable.isy_button);
                    } else {
                        ((DetailsActivity) getActivity()).setBlackoutAlpha(150, false);
                        enableButton.setBackgroundResource(R.drawable.tv_button_bright_bg);
                    }
                }
            });
            // Runs after the UI block is started, taking focus away from the name field.
            focusBlocker.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        this.focusBlocker.requestFocus();
    }

    @Override
    public void refresh() {
        // Refresh requests from the host rebuild the whole view state through updateUI.
        updateUI();
    }
}
