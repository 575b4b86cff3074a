/*
 * Wraps a switch node for a multi-sensor. Battery level is read from this node's own properties,
 * while humidity, temperature and luminance come from a companion node. The constructor derives
 * the companion's address from this node's address and loads it through NodeDataSource. When no
 * node is found, an empty Node2 is wrapped instead, so altDevice is never null for the getters.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;

public class AeonMultiSensorDevice extends SwitchNode {

    private static String sensorName = "AeonMultiSensor";

    private final NodeDataSource nodeStore;
    private final SwitchNode altDevice;

    public AeonMultiSensorDevice(Node2 node, Context context) {
        super(node, context);
        nodeStore = new NodeDataSource(context);

        // Replaces the last character of the address with 118; for example, "ZW005_1" becomes
        // "ZW005_118". When the node exists, the lookup runs a second time to build the wrapper.
        if (nodeStore.getNodeByAddress(getAddress().substring(0, getAddress().length() - 1) + "118") != null) {
            altDevice = new SwitchNode(nodeStore.getNodeByAddress(getAddress().substring(0, getAddress().length() - 1) + "118"), context);
        } else {
            altDevice = new SwitchNode(new Node2(), context);
        }
    }

    public int getBatteryLevel() {
        // A missing BATLVL property returns 0, the same as a real reading of 0.
        if (getProperty("BATLVL") != null) {
            return getProperty("BATLVL").getValue();
        }
        return 0;
    }

    public double getHumidity() {
        if (altDevice.getProperty("CLIHUM") != null) {
            final PropertyInfo propertyInfo = altDevice.getProperty("CLIHUM");
            // The raw integer is divided by 10 to the power of the precision. For example, value
            // 235 with precision 1 gives 23.5, and a precision of 0 or less leaves the value
            // unscaled.
            return (double) propertyInfo.getValue()
                 / (propertyInfo.getPrecision() > 0 ? Math.pow(10, propertyInfo.getPrecision()) : 1);
        }
        return 0;
    }

    public double getTemperature() {
        if (altDevice.getProperty("CLITEMP") != null) {
            final PropertyInfo propertyInfo = altDevice.getProperty("CLITEMP");
            return (double) propertyInfo.getValue()
                 / (propertyInfo.getPrecision() > 0 ? Math.pow(10, propertyInfo.getPrecision()) : 1);
        }
        return 0;
    }

    public double getLuminance() {
        if (altDevice.getProperty("LUMIN") != null) {
            PropertyInfo propertyInfo = altDevice.getProperty("LUMIN");
            // Luminance uses the same precision scaling as humidity and temperature, and returns 0
            // when the property is absent.
            double value = (double) propertyInfo.getValue()
                         / (propertyInfo.getPrecision() > 0 ? Math.pow(10, propertyInfo.getPrecision()) : 1);
            return value;
        }
        return 0;
    }
}
