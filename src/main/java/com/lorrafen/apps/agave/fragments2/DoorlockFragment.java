/*
 * Shows and controls one door lock node on its detail screen, identified by the "Node" address in
 * the host activity's intent extras. onActivityCreated binds views from the activity layout and
 * wires listeners. Those listeners send lock, unlock, enable and refresh commands to the node,
 * keep favorites, and store per-node preferences: custom status and button labels, a linked door
 * sensor, and a custom name saved one second after typing stops. updateUi rebuilds the data
 * sources and the node object from the store and repaints every view. Setup, option changes and
 * refresh() all call it, and the listeners use the node it leaves in the shared field.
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
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.DetailsActivity;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.adapters.StringArrayAdapter;
import com.lorrafen.apps.agave.database.QueryFilters;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.DoorLockNode;
import com.lorrafen.apps.agave.objects.DoorLockNode2;
import com.lorrafen.apps.agave.objects.LinkedSwitchNode;
import com.lorrafen.apps.agave.objects.LockNode;
import com.lorrafen.apps.agave.utils.AddressHistoryCleaner;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.ViewExpandUtils;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.device.DeviceType;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.lib.list.ItemList;

import java.util.ArrayList;

/**
 * Implements View.OnClickListener only for taps on the switch components area, which pull focus
 * off the name editor. Implements Refreshable so outside callers can trigger a full redraw.
 */
public class DoorlockFragment extends Fragment implements View.OnClickListener, Refreshable {

    /**
     * Replaced with a new instance on every updateUi call, together with favoriteStore, so
     * listeners always use the most recently created pair.
     */
    private NodeDataSource nodeStore;
    private FavoritesDataSource favoriteStore;
    /**
     * Rebuilt from the store on each updateUi pass as a DoorLockNode or DoorLockNode2, chosen by
     * the address prefix. It stays null until the first pass has run.
     */
    private LockNode node;
    /**
     * Address taken from the "Node" extra. It is also the suffix of the preference keys
     * "pref_doorlock_link_sensor_" and "pref_doorlock_sensor_", so each lock keeps its own sensor
     * link.
     */
    private String nodeId;
    /**
     * Created in onActivityCreated before the first updateUi call, which needs it to pick the node
     * icon.
     */
    private IconMapper iconResolver;

    private TextView statusText;
    /**
     * In the options panel, these four fields hold the custom locked and unlocked status labels
     * and the lock and unlock button captions. saveOptionsButton persists them.
     */
    private TextView lockedStatusText;
    private TextView unlockedStatusText;
    private TextView lockActionText;
    private TextView unlockActionText;
    private TextView lockButton;
    private TextView unlockButton;
    private TextView enableButton;
    private TextView batteryText;
    private TextView alarmText;
    private TextView sensorStatusText;
    private TextView optionsButton;
    private TextView saveOptionsButton;
    private TextView refreshButton;
    /**
     * Collapsible options panel. It starts GONE, optionsButton expands it and saveOptionsButton
     * collapses it.
     */
    private View optionsView;
    private EditText nameEdit;
    /**
     * A view that takes focus so the name editor loses it: when the keyboard hides, after each
     * updateUi call, on taps on the switch area, and after an empty name is saved.
     */
    private EditText focusBlock;
    private ImageView nodeImage;
    /**
     * Together with saveNameTask, this debounces name edits. Each keystroke cancels the pending
     * save and posts a new one.
     */
    private Handler handler;
    private Runnable saveNameTask;

    private CheckBox linkSensorCheck;
    private CheckBox favoriteCheck;
    private Spinner sensorSpinner;
    /**
     * Shown only while the link-sensor preference for this node is true; updateUi toggles it.
     */
    private View sensorContainer;
    private View switchComponents;

    /**
     * Only inflates the layout. All view lookups happen later in onActivityCreated through the
     * activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AgaveLogger.debug("FragmentDoorlock", "onCreateView");
        return inflater.inflate(R.layout.fragment_doorlock, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).analytics.trackScreen("FragmentDoorlock");
        ((MainActivity) getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
        // When the soft keyboard closes, focus moves to focusBlock so the name field stops looking
        // active.
        net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(getActivity(), new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean keyboardVisible) {
                if (!keyboardVisible) {
                    focusBlock.requestFocus();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no extras, no views are bound and no listeners are set; the only effect is the
        // debug log in the else branch.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            nodeId = extras.getString("Node");

            // Tapping the icon opens DetailsActivity with this node's address under the "NodeIcon"
            // extra, not "Node", with a scene transition.
            nodeImage = getActivity().findViewById(R.id.nodeImage);
            nodeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(nodeImage);
                    Intent intent = new Intent(getActivity(), DetailsActivity.class);
                    intent.putExtra("NodeIcon", nodeId);
                    startActivity(intent, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
                }
            });

            switchComponents = getActivity().findViewById(R.id.switch_components);
            switchComponents.setOnClickListener(this);

            focusBlock = getActivity().findViewById(R.id.focusblock);
            statusText = getActivity().findViewById(R.id.nodeStatus);
            batteryText = getActivity().findViewById(R.id.door_battery_level);
            alarmText = getActivity().findViewById(R.id.door_alarm_status);
            sensorStatusText = getActivity().findViewById(R.id.door_sensor_status);
            enableButton = getActivity().findViewById(R.id.btnEnabled);
            favoriteCheck = getActivity().findViewById(R.id.nodeIsFavorite);
            linkSensorCheck = getActivity().findViewById(R.id.link_sensor);
            nameEdit = getActivity().findViewById(R.id.nodeCustomName);
            optionsButton = getActivity().findViewById(R.id.btnOptions);
            saveOptionsButton = getActivity().findViewById(R.id.btnSaveOptions);
            refreshButton = getActivity().findViewById(R.id.btnRefresh);
            optionsView = getActivity().findViewById(R.id.optionsview);
            sensorContainer = getActivity().findViewById(R.id.doorlock_sensor_container);
            // Hidden until updateUi finds the link-sensor preference set.
            sensorContainer.setVisibility(View.GONE);

            lockedStatusText = getActivity().findViewById(R.id.nodeStatusLocked);
            unlockedStatusText = getActivity().findViewById(R.id.nodeStatusUnlocked);
            lockActionText = getActivity().findViewById(R.id.nodeButtonLock);
            unlockActionText = getActivity().findViewById(R.id.nodeButtonUnlock);
            sensorSpinner = getActivity().findViewById(R.id.door_close_sensor);

            // The Handler is bound to the looper of the thread creating it, here the main thread,
            // so saveNameTask runs on the UI thread.
            handler = new Handler();
            // Saves the edited name only when it differs from the node's current custom name.
            // Repeated posts with unchanged text therefore make no save call.
            saveNameTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!nameEdit.getText().toString().equals(node.getCustomName())) {
                            node.setCustomName(nameEdit.getText().toString());
                            node.save(new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    // An emptied name moves focus away after the save. Any
                                    // exception from showing the toast is swallowed, for example
                                    // when the fragment no longer has an activity.
                                    if (nameEdit.getText().toString().equals("")) {
                                        focusBlock.requestFocus();
                                    }
                                    try {
                                        Toast.makeText(getActivity(), "Name Saved", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                    }
                                }

                                @Override
                                public void onFailure() {
                                }
                            });
                        }
                    } catch (NumberFormatException e) {
                        // NumberFormatException is caught here. Its trace is printed only while
                        // the application's paused flag is set; otherwise it is ignored.
                        if (AgaveApplication.getInstance().paused) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            // The click feedback plays at once. On failure a distinct pattern feedback plays on
            // the same button. Success does nothing here: the shown state changes only when
            // updateUi runs again.
            lockButton = getActivity().findViewById(R.id.btnLock);
            lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(lockButton);
                    node.lock(new ActionCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                            ButtonFeedback.getInstance(getActivity()).playPatternFeedback(lockButton);
                        }
                    });
                }
            });

            unlockButton = getActivity().findViewById(R.id.btnUnlock);
            unlockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(unlockButton);
                    node.unlock(new ActionCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                            ButtonFeedback.getInstance(getActivity()).playPatternFeedback(unlockButton);
                        }
                    });
                }
            });

            // Toggles the node's enabled state. The button text, background and blackout are not
            // changed here but on the next updateUi pass.
            enableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(enableButton);
                    node.toggleEnabled(new ActionCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                            ButtonFeedback.getInstance(getActivity()).playPatternFeedback(enableButton);
                        }
                    });
                }
            });

            favoriteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // setChecked calls in updateUi also fire this listener. Requiring isPressed()
                    // limits store writes to real user taps, so redrawing never re-inserts or
                    // deletes a favorite.
                    if (buttonView.isPressed()) {
                        ButtonFeedback.getInstance(getActivity()).playClickFeedback(favoriteCheck);
                    }
                    if (buttonView.isPressed() && isChecked) {
                        // The favorite's category comes from the type string. Types starting "1."
                        // or "2." use 1; otherwise the digits before the first dot are used, so
                        // "4.12.3" gives substring "4" and category 4. A type with no dot makes
                        // substring(0, -1) throw.
                        if (node.getType().startsWith("1.") || node.getType().startsWith("2.")) {
                            favoriteStore.insertFavorite(node.getAddress(), 1);
                        } else {
                            favoriteStore.insertFavorite(node.getAddress(), Integer.parseInt(node.getType().substring(0, node.getType().indexOf("."))));
                        }
                    } else if (buttonView.isPressed() && !isChecked) {
                        favoriteStore.deleteFavoriteByAddress(node.getAddress());
                    }
                }
            });

            // Checking the box stores the link flag. If no sensor is saved yet, it simulates a tap
            // on optionsButton so the user can pick one from the spinner.
            linkSensorCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.isPressed()) {
                        ButtonFeedback.getInstance(getActivity()).playClickFeedback(linkSensorCheck);
                    }
                    if (buttonView.isPressed() && isChecked) {
                        AgavePrefs.putBoolean("pref_doorlock_link_sensor_" + nodeId, true, getActivity());
                        if (AgavePrefs.getString("pref_doorlock_sensor_" + nodeId, "", getActivity()).equals("")) {
                            optionsButton.performClick();
                        }
                    } else if (buttonView.isPressed() && !isChecked) {
                        // Unchecking stores false. With no saved sensor it simulates a save tap,
                        // which collapses the panel and persists the label fields. The updateUi
                        // call below then hides the sensor views.
                        AgavePrefs.putBoolean("pref_doorlock_link_sensor_" + nodeId, false, getActivity());
                        if (AgavePrefs.getString("pref_doorlock_sensor_" + nodeId, "", getActivity()).equals("")) {
                            saveOptionsButton.performClick();
                        }
                    }
                    updateUi();
                }
            });

            // Each change that differs from the stored custom name resets a 1000 ms timer. Typing
            // "Front" quickly causes one save about a second after the last key. Exceptions here
            // are only printed.
            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        if (!s.toString().equals(node.getCustomName())) {
                            handler.removeCallbacks(saveNameTask);
                            handler.postDelayed(saveNameTask, 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            optionsView.setVisibility(View.GONE);
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(optionsButton);

                    // Expands only when the panel is collapsed, and hides optionsButton while it
                    // is open. saveOptionsButton restores both.
                    if (optionsView.getVisibility() == View.GONE) {
                        ViewExpandUtils.expand(optionsView);
                        optionsButton.setVisibility(View.GONE);
                        // Each stored label is read with its default string as fallback. Comparing
                        // against that default means unset labels leave the field's current text
                        // as it is. Keys are the node address plus "_locked" or "_unlocked";
                        // button captions go through getLockLabel and getUnlockLabel.
                        if (!AgavePrefs.getString(node.getAddress() + "_locked", getString(R.string.status_locked), getActivity()).equals(getString(R.string.status_locked))) {
                            lockedStatusText.setText(AgavePrefs.getString(node.getAddress() + "_locked", getString(R.string.status_locked), getActivity()));
                        }
                        if (!AgavePrefs.getString(node.getAddress() + "_unlocked", getString(R.string.status_unlocked), getActivity()).equals(getString(R.string.status_unlocked))) {
                            unlockedStatusText.setText(AgavePrefs.getString(node.getAddress() + "_unlocked", getString(R.string.status_unlocked), getActivity()));
                        }
                        if (!AgavePrefs.getLockLabel(node.getAddress(), getString(R.string.action_lock), getActivity()).equals(getString(R.string.action_lock))) {
                            lockActionText.setText(AgavePrefs.getLockLabel(node.getAddress(), getString(R.string.action_lock), getActivity()));
                        }
                        if (!AgavePrefs.getUnlockLabel(node.getAddress(), getString(R.string.action_unlock), getActivity()).equals(getString(R.string.action_unlock))) {
                            unlockActionText.setText(AgavePrefs.getUnlockLabel(node.getAddress(), getString(R.string.action_unlock), getActivity()));
                        }

                        // Candidate sensors come from listNodes using a fixed SQL condition on
                        // type, address, family, flag and model columns, wrapped by
                        // QueryFilters.buildLocationFilter.
                        ItemList<Node2> nodes = nodeStore.listNodes(QueryFilters.buildLocationFilter(getActivity(), "(((_type LIKE '7.0%' OR _type LIKE '15.10%' OR _type LIKE '15.6%' OR _type LIKE '16.%') AND node_addr LIKE '%1') OR (_type LIKE '7.%' AND _type NOT LIKE '7.0%') OR ((node_family = 4 AND node_flag = 128 AND (_type LIKE '4.104%' OR _type LIKE '4.111%' OR _type LIKE '4.118%' OR _type LIKE '4.137%' OR _type LIKE '4.138%' OR _type LIKE '4.143%' OR _type LIKE '4.144%' OR _type LIKE '4.145%' OR _type LIKE '4.146%' OR (_type LIKE '4.147%' AND _node_model = '11') OR _type LIKE '4.148%' OR _type LIKE '4.149%' OR _type LIKE '4.150%' OR _type LIKE '4.151%' OR _type LIKE '4.152%' OR _type LIKE '4.153%' OR _type LIKE '4.154%' OR _type LIKE '4.155%' OR _type LIKE '4.156%' OR _type LIKE '4.157%' OR _type LIKE '4.158%' OR _type LIKE '4.159%' OR _type LIKE '4.160%' OR _type LIKE '4.162%' OR _type LIKE '4.163%' OR _type LIKE '4.164%' OR _type LIKE '4.165%' OR _type LIKE '4.166%' OR _type LIKE '4.167%' OR _type LIKE '4.168%' OR _type LIKE '4.169%' OR _type LIKE '4.170%' OR _type LIKE '4.171%' OR _type LIKE '4.172%' OR _type LIKE '4.173%' OR _type LIKE '4.174%' OR _type LIKE '4.175%' OR _type LIKE '4.176%' OR _type LIKE '4.177%' OR _type LIKE '4.178%' OR _type LIKE '4.179%' OR _type LIKE '4.184%' OR _type LIKE '4.185%' )) OR (_type LIKE '4.155%' AND _node_model LIKE '99.18765%')))", "node_isy_location"), "CustomName");

                        // A "None" entry with an empty address is put at index 0. Spinner names
                        // are added in list order, so spinner positions match list indexes
                        // exactly, and choosing "None" stores the empty string that marks "no
                        // sensor".
                        final Node2 none = new Node2();
                        none.setName("None");
                        none.setAddress("");
                        nodes.add(0, none);

                        if (nodes != null && nodes.size() > 0) {
                            ArrayList<String> spinnerList = new ArrayList<String>();
                            for (Node2 n : nodes) {
                                spinnerList.add(n.getName());
                            }
                            StringArrayAdapter adapter = new StringArrayAdapter(getActivity(), R.layout.list_padded, spinnerList);
                            sensorSpinner.setAdapter(adapter);
                            // The listener is detached while the adapter and initial selection are
                            // set, so those programmatic selections are not handled as user
                            // choices. setSelection(..., false) skips the animation.
                            sensorSpinner.setOnItemSelectedListener(null);
                            sensorSpinner.setSelection(0, false);

                            // Restores the saved sensor by scanning every entry; the last entry
                            // with a matching address wins. If the saved address is not in the
                            // list, the spinner stays on "None".
                            if (!AgavePrefs.getString("pref_doorlock_sensor_" + nodeId, "", getActivity()).equals("")) {
                                String sensorId = AgavePrefs.getString("pref_doorlock_sensor_" + nodeId, "", getActivity());
                                for (int i = 0; i < nodes.size(); i++) {
                                    if (nodes.get(i).getAddress().equals(sensorId)) {
                                        sensorSpinner.setSelection(i, false);
                                    }
                                }
                            }

                            sensorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                    // Stores the address at the chosen position, with "" for
                                    // "None", then redraws so the sensor line reflects the choice
                                    // at once.
                                    AgavePrefs.putString("pref_doorlock_sensor_" + nodeId, nodes.get(position).getAddress(), getActivity());
                                    updateUi();
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parentView) {
                                }
                            });
                        } else {
                            sensorSpinner.setVisibility(View.INVISIBLE);
                        }
                    }
                }

            });

            // Collapses the panel and shows optionsButton again. An empty status field removes its
            // preference so the default label returns. Button captions go through setLockLabel and
            // setUnlockLabel, which also get the default text.
            saveOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(saveOptionsButton);
                    ViewExpandUtils.collapse(optionsView);
                    optionsButton.setVisibility(View.VISIBLE);

                    if (lockedStatusText.getText().toString().equals("")) {
                        AgavePrefs.remove(node.getAddress() + "_locked", getActivity());
                    } else {
                        AgavePrefs.putString(node.getAddress() + "_locked", lockedStatusText.getText().toString(), getActivity());
                    }
                    if (unlockedStatusText.getText().toString().equals("")) {
                        AgavePrefs.remove(node.getAddress() + "_unlocked", getActivity());
                    } else {
                        AgavePrefs.putString(node.getAddress() + "_unlocked", unlockedStatusText.getText().toString(), getActivity());
                    }
                    AgavePrefs.setLockLabel(node.getAddress(), lockActionText.getText().toString(), getString(R.string.action_lock), getActivity());
                    AgavePrefs.setUnlockLabel(node.getAddress(), unlockActionText.getText().toString(), getString(R.string.action_unlock), getActivity());

                    // A checked link with no chosen sensor is stored as unlinked, so the updateUi
                    // call below unchecks the box and hides the sensor container.
                    if (linkSensorCheck.isChecked() && AgavePrefs.getString("pref_doorlock_sensor_" + nodeId, "", getActivity()).equals("")) {
                        AgavePrefs.putBoolean("pref_doorlock_link_sensor_" + nodeId, false, getActivity());
                    }

                    updateUi();
                }
            });

            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(refreshButton);
                    // Refreshes with a null callback, so this listener changes nothing on screen;
                    // new status appears when updateUi next runs, for example through refresh().
                    node.refreshStatus((ActionCallback) null);
                }
            });

            iconResolver = new IconMapper(getActivity());

            AddressHistoryCleaner.getInstance(getActivity()).purgeAddressEntries(nodeId);

            // This first updateUi call creates nodeStore, favoriteStore and node. The listeners above
            // use them, so they depend on it having run.
            updateUi();
        } else {
            AgaveLogger.debug("FragmentDoorlock", "Node data missing");
        }
    }

    /**
     * Needs an attached activity and a nodeId; otherwise it does nothing. It recreates both data
     * sources on every call, then rebuilds the node and repaints inside runOnUiThread. That
     * runnable runs immediately when called on the UI thread and is posted otherwise.
     */
    private void updateUi() {
        AgaveLogger.debug("FragmentDoorlock", "updateUI");
        if (getActivity() != null && nodeId != null) {
            nodeStore = new NodeDataSource(getActivity());
            favoriteStore = new FavoritesDataSource(getActivity());
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Addresses starting with "Z" are wrapped in DoorLockNode; all others in
                        // DoorLockNode2. Both are used through the LockNode type.
                        if (nodeId.startsWith("Z")) {
                            node = new DoorLockNode(nodeStore.getNodeByAddress(nodeId), getActivity());
                        } else {
                            node = new DoorLockNode2(nodeStore.getNodeByAddress(nodeId), getActivity());
                        }

                        // Family 4 nodes get their icon from the address plus the DeviceType
                        // subtype; all other families from the address plus the full DeviceType.
                        if (node.getFamily() == 4) {
                            nodeImage.setImageResource(iconResolver.getIconForCode(node.getAddress(), new DeviceType(node.getType()).getSubtype()));
                        } else {
                            nodeImage.setImageResource(iconResolver.getIconForType(node.getAddress(), new DeviceType(node.getType())));
                        }

                        // The node name is the field's hint. The text is filled only when the
                        // custom name differs, so an unrenamed node shows an empty field with its
                        // name as hint.
                        FileTools.findTextInputLayout(nameEdit).setHint(node.getName());
                        batteryText.setText(node.getBatteryText());
                        alarmText.setText(node.getAlarmStatus());

                        // The sensor line appears only when the link flag is true and a non-empty
                        // sensor address is saved. Otherwise it is hidden in the else branch.
                        if (AgavePrefs.getBoolean("pref_doorlock_link_sensor_" + nodeId, false, getActivity()) && !AgavePrefs.getString("pref_doorlock_sensor_" + nodeId, "", getActivity()).equals("")) {
                            try {
                                final LinkedSwitchNode sensor = new LinkedSwitchNode(nodeStore.getNodeByAddress(AgavePrefs.getString("pref_doorlock_sensor_" + nodeId, "", getActivity())), getActivity());

                                DeviceType deviceType = new DeviceType(sensor.getType());
                                String activeText = getString(R.string.status_on);
                                String inactiveText = getString(R.string.status_off);

                                // Default labels are on and off. Subtypes 2, 17 and 9 switch to
                                // open and closed, and subtype 8 to dry and wet. Custom per-sensor
                                // labels below still override these defaults.
                                switch (deviceType.getSubtype()) {
                                    case 2:
                                    case 17: {
                                        activeText = getString(R.string.status_open);
                                        inactiveText = getString(R.string.status_closed);
                                        break;
                                    }
                                    case 9: {
                                        activeText = getString(R.string.status_open);
                                        inactiveText = getString(R.string.status_closed);
                                        break;
                                    }
                                    case 8: {
                                        activeText = getString(R.string.status_dry);
                                        inactiveText = getString(R.string.status_wet);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }

                                // Inversion swaps the label set. An on sensor normally shows its
                                // on label, but when inverted it shows its off label, falling back
                                // to inactiveText. An off, inverted sensor shows the on label.
                                if (sensor.isOn()) {
                                    if (AgavePrefs.isInverted(sensor.getAddress(), getActivity())) {
                                        sensorStatusText.setText(AgavePrefs.getOffLabel(sensor.getAddress(), inactiveText, getActivity()));
                                    } else {
                                        sensorStatusText.setText(AgavePrefs.getOnLabel(sensor.getAddress(), activeText, getActivity()));
                                    }
                                } else {
                                    if (AgavePrefs.isInverted(sensor.getAddress(), getActivity())) {
                                        sensorStatusText.setText(AgavePrefs.getOnLabel(sensor.getAddress(), activeText, getActivity()));
                                    } else {
                                        sensorStatusText.setText(AgavePrefs.getOffLabel(sensor.getAddress(), inactiveText, getActivity()));
                                    }
                                }

                                // Tapping the sensor status opens that sensor's own detail screen,
                                // passing its address under "Node".
                                sensorStatusText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getContext(), DetailsActivity.class);
                                        intent.putExtra("Node", sensor.getAddress());
                                        startActivity(intent, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
                                    }
                                });

                                sensorStatusText.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                // Any exception while building or labelling the sensor, such as a
                                // failed store lookup, is printed and the status text becomes
                                // "Sensor Failure".
                                e.printStackTrace();
                                sensorStatusText.setText("Sensor Failure");
                            }
                        } else {
                            sensorStatusText.setVisibility(View.GONE);
                        }

                        // Here the host activity must be a DetailsActivity, just as onResume
                        // requires a MainActivity. Enabled nodes show the disable action and clear
                        // the blackout; disabled nodes show the enable action and get a blackout
                        // alpha of 150.
                        if (node.isEnabled()) {
                            enableButton.setText(R.string.status_disable);
                            ((DetailsActivity) getActivity()).clearBlackout();
                            enableButton.setBackgroundResource(R.drawable.isy_button);
                        } else {
                            enableButton.setText(R.string.status_enable);
                            ((DetailsActivity) getActivity()).setBlackoutAlpha(150, false);
                            enableButton.setBackgroundResource(R.drawable.tv_button_bright_bg);
                        }

                        // setChecked fires the favorite listener, but isPressed() is false during
                        // a redraw, so the store is not written.
                        if (favoriteStore.getFavoriteByAddress(node.getAddress()) != null) {
                            favoriteCheck.setChecked(true);
                        } else {
                            favoriteCheck.setChecked(false);
                        }

                        // The link checkbox and sensor container follow the stored flag. Like the
                        // favorite box, the listener ignores this non-pressed change.
                        if (AgavePrefs.getBoolean("pref_doorlock_link_sensor_" + nodeId, false, getActivity())) {
                            linkSensorCheck.setChecked(true);
                            sensorContainer.setVisibility(View.VISIBLE);
                        } else {
                            linkSensorCheck.setChecked(false);
                            sensorContainer.setVisibility(View.GONE);
                        }

                        statusText.setText(node.getStatusText());
                        // Button captions are the stored custom labels, or the default lock and
                        // unlock strings when none are stored.
                        lockButton.setText(AgavePrefs.getLockLabel(node.getAddress(), getString(R.string.action_lock), getActivity()));
                        unlockButton.setText(AgavePrefs.getUnlockLabel(node.getAddress(), getString(R.string.action_unlock), getActivity()));

                        if (!node.getCustomName().equals(node.getName())) {
                            nameEdit.setText(node.getCustomName());
                        }
                    }
                });
            }
            focusBlock.requestFocus();
        }
    }

    /**
     * Handles taps on the switch components area. This is the only view registered with this
     * fragment as its click listener.
     */
    @Override
    public void onClick(View view) {
        // Move focus off the name editor
        focusBlock.requestFocus();
    }

    @Override
    public void refresh() {
        // Entry point for external refreshes through Refreshable. It reloads the node from the
        // store and repaints everything, just as setup does.
        updateUi();
    }
}
