/*
 * Extends the simple sensor detail screen with a tamper line and its own refresh, which reloads
 * the node by address and fills in the icon, name hint, battery, status label, favorite, reverse
 * and enable state. Models starting 134.258 are shown as an AuxStatusNode with open and closed
 * labels and can show a tamper alert. Any other model is shown as a SensorNode. The status shown
 * follows the sensor's on state, the linked node's state and the reverse checkbox.
 */
package com.lorrafen.apps.agave.fragments2;

import android.os.Bundle;
import android.widget.TextView;

import com.lorrafen.apps.agave.DetailsActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.objects.AuxStatusNode;
import com.lorrafen.apps.agave.objects.SensorNode;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agaveshared.device.DeviceType;

public class SensorDetailFragment extends SimpleSensorFragment {

    /**
     * Rebuilt on each updateUI as either an AuxStatusNode or a SensorNode, depending on the model.
     */
    private SensorNode sensor;
    private TextView alarmStatusView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after the parent's setup; the tamper text view is the only view this subclass adds.
        alarmStatusView = getActivity().findViewById(R.id.node_alarm_status);
    }

    /**
     * Does nothing unless the fragment is attached and a node address is set. It fetches a fresh
     * store record for every lookup it makes.
     */
    private void updateUI() {
        AgaveLogger.debug("FragmentZSimpleSensor", "updateUI");
        if (this.getActivity() != null) {
            if (nodeId != null) {
                nodeStore = new NodeDataSource(getActivity());
                favoriteStore = new FavoritesDataSource(getActivity());

                this.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String nodeType = nodeStore.getNodeByAddress(nodeId).getModel();

                        // Node models starting "134.258" become AuxStatusNode with open/closed
                        // status labels. All others become SensorNode with "104" passed as-is.
                        if (nodeType.startsWith("134.258")) {
                            sensor = new AuxStatusNode(nodeStore.getNodeByAddress(nodeId), getActivity());
                            onLabel = getString(R.string.status_open);
                            offLabel = getString(R.string.status_closed);
                        } else {
                            sensor = new SensorNode(nodeStore.getNodeByAddress(nodeId), "104", getActivity());
                        }

                        // Family 4 sensors take their icon from the address and device subtype;
                        // every other family is looked up by the full DeviceType.
                        deviceType = new DeviceType(sensor.getType());
                        if (sensor.getFamily() == 4) {
                            nodeImage.setImageResource(iconResolver.getIconForCode(sensor.getAddress(), deviceType.getSubtype()));
                        } else {
                            nodeImage.setImageResource(iconResolver.getIconForType(sensor.getAddress(), deviceType));
                        }

                        FileTools.findTextInputLayout(nameEdit).setHint(sensor.getName());
                        // The custom name is put in the field only when it differs from the device
                        // name, which is otherwise shown as the hint.
                        if (!sensor.getCustomName().equals(sensor.getName())) {
                            nameEdit.setText(sensor.getCustomName());
                        }
                        // The size depends on the status text already on screen before this pass
                        // sets a new one further down: more than 8 characters use 30, anything
                        // shorter uses 44.
                        if (statusText.getText().length() > 8) {
                            statusText.setTextSize(30);
                        } else {
                            statusText.setTextSize(44);
                        }

                        addressText.setText(sensor.getAddress());
                        batteryText.setText(sensor.getBatteryText());

                        // Is Alarm?
                        if (sensor instanceof AuxStatusNode)
                            alarmStatusView.setText(((AuxStatusNode) sensor).isOn2() ? "Tamper Alert" : "");

                        // Enabled/Disabled
                        if (sensor.isEnabled()) {
                            enableButton.setText(R.string.status_disable);
                        } else {
                            enableButton.setText(R.string.status_enable);
                        }

                        // Favorite
                        if (favoriteStore.getFavoriteByAddress(sensor.getAddress()) != null) {
                            favoriteCheck.setChecked(true);
                        } else {
                            favoriteCheck.setChecked(false);
                        }

                        // Reverse status setting
                        reverseCheck.setChecked(AgavePrefs.getReverseButton(sensor.getAddress(), getActivity()));

                        // Set status labels
                        if (!sensor.isOn() && (sensor.getModel().startsWith("134.258") || sensor.isOn() || sensor.getLinkedNode().getAddress() == null || sensor.getLinkedNode().isOn())) {
                            // The status shows the off label when the sensor is off and either its
                            // model starts 134.258 or its linked node has no address or is on. An
                            // off sensor whose linked node has an address and is off, like any
                            // sensor that is on, shows the on label. A checked reverse box swaps
                            // the two.
                            if (reverseCheck.isChecked()) {
                                statusText.setText(AgavePrefs.getOnStatus(sensor.getAddress(), onLabel, getActivity()));
                            } else {
                                statusText.setText(AgavePrefs.getOffStatus(sensor.getAddress(), offLabel, getActivity()));
                            }
                        } else {
                            // This branch covers a sensor that is on, or an off sensor whose
                            // linked node has an address and is off.
                            if (reverseCheck.isChecked()) {
                                statusText.setText(AgavePrefs.getOffStatus(sensor.getAddress(), offLabel, getActivity()));
                            } else {
                                statusText.setText(AgavePrefs.getOnStatus(sensor.getAddress(), onLabel, getActivity()));
                            }
                        }

                        // Set style for enabled/disabled
                        if (sensor.isEnabled()) {
                            ((DetailsActivity) getActivity()).clearBlackout();
                            // Enabled sensors clear the activity blackout; disabled ones dim it at
                            // alpha 150.
                            enableButton.setBackgroundResource(R.drawable.isy_button);
                        } else {
                            ((DetailsActivity) getActivity()).setBlackoutAlpha(150, false);
                            enableButton.setBackgroundResource(R.drawable.tv_button_bright_bg);
                        }
                    }
                });
                // focusBlocker takes focus after the refresh is posted, keeping the keyboard off
                // the name field.
                focusBlocker.requestFocus();
            }
        }
    }

    @Override
    public void refresh() {
        // Calls this class's updateUI, not the parent's.
        updateUI();
    }
}
