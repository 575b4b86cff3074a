/*
 * Shows four meter readings for one node (the meter's status text, total power, current and
 * voltage) in text views, on top of the inherited switch screen. onActivityCreated finds the four
 * views in the host activity's layout. updateUI first runs the superclass refresh. It then posts
 * work to the UI thread that rebuilds nodeDevice as a MeterNode from the data store record at
 * nodeId and copies its four strings into those views. That posted work needs the views to have
 * been found already.
 */
package com.lorrafen.apps.agave.fragments2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.objects.MeterNode;
import com.lorrafen.apps.agave.utils.AgaveLogger;

public class MeteredSwitchFragment extends SwitchFragment {
    private TextView powerText =null;
    private TextView totalPowerText =null;
    private TextView currentText =null;
    private TextView voltageText =null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AgaveLogger.debug("FragmentMeteredSwitch", "onCreateView");
        return inflater.inflate(R.layout.fragment_metered_switch, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.powerText = getActivity().findViewById(R.id.node_power);
        this.totalPowerText = getActivity().findViewById(R.id.node_total_power);
        this.currentText = getActivity().findViewById(R.id.node_current);
        this.voltageText = getActivity().findViewById(R.id.node_voltage);
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        AgaveLogger.debug("FragmentMeteredSwitch", "updateUI");
        // Stops before any view is touched when the fragment is detached or no node address is
        // set; nodeId is inherited from SwitchFragment.
        if (getActivity()==null || nodeId==null) { return; }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new MeterNode replaces the inherited nodeDevice on every refresh, so the four
                // casts below hold only because this assignment comes first in the same runnable.
                nodeDevice = new MeterNode(nodeDataStore.getNodeByAddress(nodeId), "143", getActivity());
                powerText.setText(((MeterNode) nodeDevice).getStatusText());
                totalPowerText.setText(((MeterNode) nodeDevice).getTotalPowerText());
                currentText.setText(((MeterNode) nodeDevice).getCurrentText());
                voltageText.setText(((MeterNode) nodeDevice).getVoltageText());
            }
        });
    }
}
