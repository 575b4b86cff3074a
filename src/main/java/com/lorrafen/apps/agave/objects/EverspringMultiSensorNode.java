/*
 * Reads battery, humidity and temperature from a node's BATLVL, CLIHUM and CLITEMP properties,
 * returning 0 for any that are missing. The climate values are divided by ten to the property's
 * precision, so raw 725 with precision 1 reads as 72.5, while the battery value is returned
 * unscaled.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;

public class EverspringMultiSensorNode extends SwitchNode {

    private static String MODEL_NAME = "EverspringMultiSensor";
    private final NodeDataSource nodeRepository;

    public EverspringMultiSensorNode(Node2 n, Context context) {
        super(n, context);
        nodeRepository = new NodeDataSource(context);
    }

    public int getBatteryLevel() {
        if (getProperty("BATLVL") != null) {
            return getProperty("BATLVL").getValue();
        } else
            return 0;
    }

    public double getHumidity() {
        if (getProperty("CLIHUM") != null) {
            PropertyInfo pi = getProperty("CLIHUM");
            return pi.getValue() / (pi.getPrecision() > 0 ? Math.pow(10, pi.getPrecision()) : 1);
        } else
            return 0;
    }

    public double getTemperature() {
        if (getProperty("CLITEMP") != null) {
            PropertyInfo pi = getProperty("CLITEMP");
            return pi.getValue() / (pi.getPrecision() > 0 ? Math.pow(10, pi.getPrecision()) : 1);
        } else
            return 0;
    }
}
