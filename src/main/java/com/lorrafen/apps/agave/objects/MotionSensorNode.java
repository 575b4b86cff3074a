/*
 * Represents a motion sensor that takes its on state from its own ST and its battery text from its
 * own BATLVL. Temperature is read from a sibling node whose address replaces this address's last
 * character with "118".
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;

public class MotionSensorNode extends SwitchNode {
    private static String TAG = "ZMotionSensorNode";
    private final NodeDataSource nodeLookup;
    private final SwitchNode tempNode;

    public MotionSensorNode(Node2 node, Context context) {
        super(node, context);


        nodeLookup = new NodeDataSource(context);
        tempNode = new SwitchNode(nodeLookup.getNodeByAddress(getAddress().substring(0,getAddress().length()-1)+"118"), context);

    }


    /**
     * Scales CLITEMP by its precision and appends a degree sign, so 725 with precision 1 gives
     * "72.5°" and 72 with precision 0 gives "72°". A missing property gives "NA".
     */
    public String getTemperatureText() {
        PropertyInfo info = tempNode.getProperty("CLITEMP");
        if (tempNode.getProperty("CLITEMP") != null)
            return ""+ (info.getPrecision()>0 ? info.getValue()/Math.pow(10, info.getPrecision()) : info.getValue()) + '\u00B0';
        else
            return "NA";

    }

    public String getBatteryText() {
        // Battery text always ends in a percent sign rather than the property's own unit.
        if (getProperty("BATLVL") != null)
            return getProperty("BATLVL").getValue() + "%";
        else
            return "NA";

    }

    @Override
    public Boolean isOn() {
        PropertyInfo info = getProperty("ST");
        if(info != null) {
            return getProperty("ST").getValue() > 0;
        }
        return false;
    }
}
