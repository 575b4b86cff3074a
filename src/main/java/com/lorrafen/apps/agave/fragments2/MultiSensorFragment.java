/*
 * Shows the details of one multi-sensor node, identified by the "Node" extra in the host
 * activity's intent. onActivityCreated looks up the views through the activity, wires the
 * listeners and then calls updateUi. updateUi reads the node from NodeDataSource, picks a device
 * subclass from its model string and fills in the status, sensor, favorite and enabled fields;
 * refresh runs the same path again. Edits to the custom name are debounced through a shared
 * Handler and refreshTask, so the name is saved one second after typing stops.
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
import com.lorrafen.apps.agave.objects.AeonMultiSensorDevice;
import com.lorrafen.apps.agave.objects.AeonMultiSensorNode;
import com.lorrafen.apps.agave.objects.EverspringMultiSensorNode;
import com.lorrafen.apps.agave.objects.SwitchNode;
import com.lorrafen.apps.agave.utils.AddressHistoryCleaner;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.device.DeviceType;

public class MultiSensorFragment extends Fragment implements View.OnClickListener, Refreshable {
    /**
     * Address of the node, used as the lookup key, as the "NodeIcon" extra and for purging address
     * entries. It stays null when the intent has no extras, and updateUi does nothing while it is
     * null.
     */
    private String nodeId;
    private ImageView nodeImage;
    private TextView statusText;
    private TextView addressText;
    private TextView typeText;
    private TextView batteryText;
    private TextView tempText;
    private TextView uvText;
    private TextView luminText;
    private TextView humidityText;
    private TextView enableButton;
    private CheckBox favoriteCheck;
    private EditText nameField;
    private TextView statusOnText;
    private TextView statusOffText;
    private IconMapper iconResolver;
    private NodeDataSource nodeStore;
    private FavoritesDataSource favoriteStore;
    /**
     * Clicks here go to onClick, which moves focus off the name field.
     */
    private View switchComponents;
    /**
     * Focus sink: requesting focus on it takes focus away from nameField.
     */
    private EditText focusBlock;
    private View uvLayout;
    /**
     * Created in onActivityCreated and used only to schedule and cancel refreshTask.
     */
    private Handler handler;
    /**
     * Assigned in updateUi to one of three device subclasses. Every listener below reads it, so it
     * must be set before the user can interact.
     */
    private SwitchNode node;
    /**
     * Default label passed to AgavePrefs when no per-address "on" label is stored; offValue does
     * the same for "off".
     */
    private final String onValue = "ON";
    private final String offValue = "OFF";
    /**
     * Despite its name, this task saves the custom name rather than refreshing the view.
     */
    private Runnable refreshTask;
    private DeviceType identity;


    /**
     * Inflates without attaching to the container. Views are looked up later through the activity,
     * so they must be part of the activity's hierarchy by the time onActivityCreated runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AgaveLogger.debug("FragmentMultiSensor", "onCreateView");
        View v = inflater.inflate(R.layout.fragment_multi_sensor, container, false);
        return v;
    }

    /**
     * Reports a screen view through the host activity's analytics. It also registers a keyboard
     * listener, again on every resume, so hiding the keyboard ends editing of the name field.
     */
    @Override
    public void onResume(){
        super.onResume();
        ((MainActivity) getActivity()).analytics.trackScreen("FragmentMultiSensor");
        ((MainActivity) getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

        net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(getActivity(), new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isKeyboardShowing) {
                if (! isKeyboardShowing){
                    focusBlock.requestFocus();
                }
            }
        });


    }

    /**
     * All setup happens only when the intent carries extras; otherwise the fragment just logs and
     * leaves its views unbound.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            nodeId = extras.getString("Node");

            nodeImage = getActivity().findViewById(R.id.nodeImage);
            // Tapping the icon opens DetailsActivity for this node. The options bundle from
            // makeSceneTransitionAnimation carries the activity's scene transition.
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
            
            uvLayout = getActivity().findViewById(R.id.uv_layout);
            statusText = getActivity().findViewById(R.id.nodeStatus);
            batteryText = getActivity().findViewById(R.id.nodeBatteryStatus);
            tempText = getActivity().findViewById(R.id.nodeTempStatus);
            luminText = getActivity().findViewById(R.id.nodeLuminStatus);
            humidityText = getActivity().findViewById(R.id.nodeHumidityStatus);
            uvText = getActivity().findViewById(R.id.nodeUVStatus);
            addressText = getActivity().findViewById(R.id.nodeAddress);
            typeText = getActivity().findViewById(R.id.nodeType);
            enableButton = getActivity().findViewById(R.id.btnEnabled);
            favoriteCheck = getActivity().findViewById(R.id.nodeIsFavorite);
            nameField = getActivity().findViewById(R.id.nodeCustomName);
            statusOnText = getActivity().findViewById(R.id.nodeStatusOn);
            statusOffText = getActivity().findViewById(R.id.nodeStatusOff);

            handler = new Handler();

            // Saves the custom name once typing has paused
            refreshTask = new Runnable() {
                public void run() {
                    try{
                        // Compares the text with the stored name so an unchanged value never
                        // triggers a save.
                        if (!nameField.getText().toString().equals(node.getCustomName())){
                            node.setCustomName(nameField.getText().toString());
                            // setCustomName changes the node in memory first; save then persists
                            // it and reports back through the callback.
                            node.save(new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    // After an empty name is saved, focus moves away from the
                                    // field.
                                    if (nameField.getText().toString().equals("")) {
                                        focusBlock.requestFocus();
                                    }
                                    // The callback can arrive after the fragment is detached, when
                                    // getActivity() may be null, so a failing Toast is swallowed.
                                    try {
                                        Toast.makeText(getActivity(), "Name Saved", Toast.LENGTH_SHORT).show();
                                    } catch (Exception ignored) {

                                    }
                                }

                                // A failed save gives no feedback. The node keeps the new name in
                                // memory, so the next check at 144 sees it as already saved.
                                @Override
                                public void onFailure() {

                                }
                            });
                        }
                    }catch (NumberFormatException e){
                        // The exception is printed only while the application's paused flag is
                        // set; otherwise it is dropped silently.
                        if (AgaveApplication.getInstance().paused){
                            e.printStackTrace();
                        }
                    }
                }
            };

            // Toggles the enabled state remotely. On failure it plays the pattern feedback. The
            // button label and background change only on the next updateUi.
            enableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(enableButton);
                    node.toggleEnabled(new ActionCallback() {

                        @Override
                        public void onFailure() {
                            ButtonFeedback.getInstance(getActivity()).playPatternFeedback(enableButton);
                        }

                        @Override
                        public void onSuccess() {

                        }
                    });
                }
            });

            favoriteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // isPressed separates real taps from setChecked calls in updateUi, so loading
                    // the view never writes to the favorites store.
                    if (compoundButton.isPressed()){
                        ButtonFeedback.getInstance(getActivity()).playClickFeedback(favoriteCheck);
                    }
                    if (compoundButton.isPressed() && isChecked){
                        //User checked the box
                        if (node.getType().startsWith("1.") || node.getType().startsWith("2.")) {
                            favoriteStore.insertFavorite(node.getAddress(), 1);
                        }else{
                            int alarmResource = Integer.parseInt(node.getType().substring(0, node.getType().indexOf(".")));
                            favoriteStore.insertFavorite(node.getAddress(), alarmResource);
                        }
                    }else if (compoundButton.isPressed() && !isChecked) {
                        //User unchecked the box
                        favoriteStore.deleteFavoriteByAddress(node.getAddress());
                    }
                }
            });

            nameField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    try {
                        // Each change that differs from the stored name cancels any pending save
                        // and reschedules it 1000 ms later. Typing "Den" quickly therefore
                        // produces one save, one second after the last keystroke.
                        if (!charSequence.toString().equals(node.getCustomName())) {
                            handler.removeCallbacks(refreshTask);
                            handler.postDelayed(refreshTask, 1000);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Must exist before updateUi runs, because updateUi reads the node's icon from it.
            iconResolver = new IconMapper(getActivity());

            //Actual UI update
            updateUi();

            // Runs after the view is filled, with the same address used for the lookup.
            AddressHistoryCleaner.getInstance(getActivity()).purgeAddressEntries(nodeId);
        }else{
            AgaveLogger.debug("FragmentMultiSensor", "Node data missing");

        }
    }


    /**
     * Returns without effect when the fragment is detached or no node address was supplied.
     */
    private void updateUi(){
        AgaveLogger.debug("FragmentMultiSensor", "updateUI");
        if(getActivity() != null && nodeId != null) {
            // nodeStore is created once and reused, while favoriteStore is recreated on every update.
            if (nodeStore == null){
                nodeStore = new NodeDataSource(getActivity());
            }
            favoriteStore = new FavoritesDataSource(getActivity());

            // runOnUiThread runs the block at once when called on the main thread and posts it
            // otherwise.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reads the stored node again on every call, so refresh always shows current
                    // data.
                    SwitchNode temp = new SwitchNode(nodeStore.getNodeByAddress(nodeId), getActivity());

                    //Determine what device subclass to pick
                    if (temp.getModel().equals("9") || temp.getModel().startsWith("265.8225")) {
                        node = new AeonMultiSensorDevice(temp, getActivity());
                    } else if (temp.getModel().startsWith("96.6.1")) {
                        node = new EverspringMultiSensorNode(temp, getActivity());
                    } else {
                        node = new AeonMultiSensorNode(temp, getActivity());
                    }

                    identity = new DeviceType(temp.getType());

                    nodeImage.setImageResource(iconResolver.getIconForCode(temp.getAddress(), 7));
                    // The default name is shown as the hint. The field is filled only when the
                    // custom name differs, so a node that was never renamed shows an empty field
                    // with the hint.
                    FileTools.findTextInputLayout(nameField).setHint(temp.getName());
                    if (!temp.getCustomName().equals(temp.getName())) {
                        nameField.setText(temp.getCustomName());
                    }

                    statusText.setText(temp.getLevelText());
                    // The size is chosen from the level text, before the branches below may
                    // replace the text. For example, a level text of 9 characters gives 30 sp, and
                    // 8 or fewer give 44 sp.
                    if (statusText.getText().length() > 8){
                        statusText.setTextSize(30);
                    }else{
                        statusText.setTextSize(44);
                    }
                    addressText.setText(temp.getAddress());
                    typeText.setText(temp.getType());

                    if(temp.isEnabled()){
                        enableButton.setText(R.string.status_disable);
                    }else{
                        enableButton.setText(R.string.status_enable);
                    }

                    // The checkbox mirrors the favorites store. The listener fires here too, but
                    // isPressed is false, so nothing is written back.
                    if (favoriteStore.getFavoriteByAddress(temp.getAddress()) != null){
                        favoriteCheck.setChecked(true);
                    }else{
                        favoriteCheck.setChecked(false);
                    }


                    if (temp.getModel().equals("9") || temp.getModel().startsWith("265.8225")) {
                        if (temp.isOn()) {
                            // The on and off labels can be set per address in preferences;
                            // otherwise "ON" or "OFF" is used.
                            statusText.setText(AgavePrefs.getOnLabel(temp.getAddress(), onValue, getActivity()));
                        } else {
                            statusText.setText(AgavePrefs.getOffLabel(temp.getAddress(), offValue, getActivity()));
                        }

                        // INVISIBLE hides the UV row but keeps its space in the layout.
                        uvLayout.setVisibility(View.INVISIBLE);

                        batteryText.setText(((AeonMultiSensorDevice)node).getBatteryLevel() + "%");
                        tempText.setText(((AeonMultiSensorDevice)node).getTemperature() + "°");
                        luminText.setText(((AeonMultiSensorDevice)node).getLuminance() + "Lux");
                        humidityText.setText(((AeonMultiSensorDevice)node).getHumidity() + "%");
                    }else if (temp.getModel().startsWith("96.6.1")) {
                        // This model shows no status text, and luminance is shown as "N/A".
                        statusText.setText("");

                        uvLayout.setVisibility(View.INVISIBLE);

                        batteryText.setText(((EverspringMultiSensorNode)node).getBatteryLevel() + "%");
                        tempText.setText(((EverspringMultiSensorNode)node).getTemperature() + "°");
                        luminText.setText("N/A");
                        humidityText.setText(((EverspringMultiSensorNode)node).getHumidity() + "%");
                    } else {
                        // When several sensors are tripped, only the first in this order is named:
                        // Tamper, Intrusion, Glass, Motion; any other tripped sensor shows the
                        // generic "Alarm".
                        if (((AeonMultiSensorNode)node).isAnyTripped()){
                            if (((AeonMultiSensorNode)node).isSensor157Tripped()){
                                statusText.setText("Tamper");
                            }else if (((AeonMultiSensorNode)node).isSensor172Tripped()){
                                statusText.setText("Intrusion");
                            }else if (((AeonMultiSensorNode)node).isSensor153Tripped()){
                                statusText.setText("Glass");
                            }else if (((AeonMultiSensorNode)node).isSensor155Tripped()){
                                statusText.setText("Motion");
                            }else {
                                statusText.setText("Alarm");
                            }
                        }else{
                            statusText.setText(R.string.all_clear);
                        }

                        // Only this branch fills the UV value, by concatenating with "" to get a
                        // string.
                        uvText.setText(((AeonMultiSensorNode)node).getUvIndex() + "");

                        batteryText.setText(((AeonMultiSensorNode)node).getBatteryLevel() + "%");
                        tempText.setText(((AeonMultiSensorNode)node).getTemperature() + "°");
                        luminText.setText(((AeonMultiSensorNode)node).getLuminance() + "Lux");
                        humidityText.setText(((AeonMultiSensorNode)node).getHumidity() + "%");
                    }
                    // Besides the enabled label, the enabled state sets the host's blackout: it is
                    // cleared when the node is enabled and dimmed with alpha 150 when disabled.
                    if (temp.isEnabled()) {
                        ((DetailsActivity) getActivity()).clearBlackout();
                        enableButton.setBackgroundResource(R.drawable.isy_button);
                    }else{
                        ((DetailsActivity) getActivity()).setBlackoutAlpha(150, false);
                        enableButton.setBackgroundResource(R.drawable.tv_button_bright_bg);
                    }

                }
            });

            // Moves focus away from the name field after each update.
            focusBlock.requestFocus();
        }
    }

    /**
     * Handles clicks on switchComponents; taps outside the name field end editing.
     */
    @Override
    public void onClick(View v){
        focusBlock.requestFocus();
    }

    /**
     * Called through Refreshable. It creates the node store when needed and redraws the whole view
     * from stored data.
     */
    @Override
    public void refresh(){
        if (nodeStore == null){
            nodeStore = new NodeDataSource(getActivity());
        }
        updateUi();
    }
}
