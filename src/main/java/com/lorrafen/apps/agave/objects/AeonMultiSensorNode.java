/*
 * Reads a multisensor node's battery, humidity, temperature, luminance and UV values from its own
 * properties, and reports trip states from sibling nodes. The constructor builds a NodeDataSource
 * and then, through createChildNodes, looks up each sibling by a derived address and wraps it in a
 * SwitchNode; a sibling that is not found is wrapped around an empty Node2, so the sensor fields
 * are never null after construction. Scaled readings divide the raw integer by ten to the
 * property's precision.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;

public class AeonMultiSensorNode extends SwitchNode {

    private static String MODEL_NAME = "AeonMultiSensor6";
    private SwitchNode sensor157Node;
    private SwitchNode sensor172Node;
    private SwitchNode sensor173Node;
    private SwitchNode sensor153Node;
    private SwitchNode sensor155Node;
    /**
     * Created per instance from the constructor's context; it must be assigned before
     * createChildNodes runs, which is why the constructor sets it first.
     */
    private final NodeDataSource nodeRepository;

    public AeonMultiSensorNode(Node2 n, Context context) {
        super(n, context);
        nodeRepository = new NodeDataSource(context);
        createChildNodes(context);
    }

    // sensor nodes share this node's address with the last character replaced by the sensor suffix
    private void createChildNodes(Context context) {
        // Each lookup runs twice, once for the null check and once for the wrap. The key keeps all
        // but the address's final character, so an address such as "AB 1" is looked up as "AB
        // 155"; an empty address makes substring throw.
        if(nodeRepository.getNodeByAddress(getAddress().substring(0, getAddress().length() - 1) + "155") != null)
            sensor155Node = new SwitchNode(nodeRepository.getNodeByAddress(getAddress().substring(0, getAddress().length() - 1) + "155"), context);
        else
            sensor155Node = new SwitchNode(new Node2(), context);
        if(nodeRepository.getNodeByAddress(getAddress().substring(0, getAddress().length() - 1) + "157") != null)
            sensor157Node = new SwitchNode(nodeRepository.getNodeByAddress(getAddress().substring(0, getAddress().length() - 1) + "157"), context);
        else
            sensor157Node = new SwitchNode(new Node2(), context);
        if(nodeRepository.getNodeByAddress(getAddress().substring(0, getAddress().length() - 1) + "172") != null)
            sensor172Node = new SwitchNode(nodeRepository.getNodeByAddress(getAddress().substring(0, getAddress().length() - 1) + "172"), context);
        else
            sensor172Node = new SwitchNode(new Node2(), context);
        if(nodeRepository.getNodeByAddress(getAddress().substring(0, getAddress().length() - 1) + "173") != null)
            sensor173Node = new SwitchNode(nodeRepository.getNodeByAddress(getAddress().substring(0, getAddress().length() - 1) + "173"), context);
        else
            sensor173Node = new SwitchNode(new Node2(), context);
        if(nodeRepository.getNodeByAddress(getAddress().substring(0, getAddress().length() - 1) + "153") != null)
            sensor153Node = new SwitchNode(nodeRepository.getNodeByAddress(getAddress().substring(0, getAddress().length() - 1) + "153"), context);
        else
            sensor153Node = new SwitchNode(new Node2(), context);
    }

    /**
     * Returns the raw BATLVL value without precision scaling; 0 comes back both for a missing
     * property and for a real reading of 0.
     */
    public int getBatteryLevel() {
        if (getProperty("BATLVL") != null) {
            return getProperty("BATLVL").getValue();
        } else
            return 0;
    }

    public double getHumidity() {
        if (getProperty("CLIHUM") != null) {
            PropertyInfo pi = getProperty("CLIHUM");
            // With precision 1, raw 235 gives 23.5; a precision of 0 or less divides by 1 and
            // leaves the raw value.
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

    public double getLuminance() {
        if(getProperty("LUMIN") != null) {
            PropertyInfo pi = getProperty("LUMIN");
            return pi.getValue() / (pi.getPrecision() > 0 ? Math.pow(10, pi.getPrecision()) : 1);
        }
        return 0;
    }

    public double getUvIndex() {
        if(getProperty("UV") != null) {
            PropertyInfo pi = getProperty("UV");
            return pi.getValue() / (pi.getPrecision() > 0 ? Math.pow(10, pi.getPrecision()) : 1);
        }
        return  0;
    }

    /**
     * Tripped means the sibling's ST value is above 0; a missing ST reads as not tripped.
     */
    public boolean isSensor157Tripped() {
        if(sensor157Node.getProperty("ST") != null)
            return sensor157Node.getProperty("ST").getValue() > 0;
        else
            return false;
    }

    public boolean isSensor172Tripped() {
        if (sensor172Node.getProperty("ST") != null)
            return sensor172Node.getProperty("ST").getValue() > 0;
        else
            return false;
    }

    public boolean isSensor153Tripped() {
        if(sensor153Node.getProperty("ST") != null)
            return sensor153Node.getProperty("ST").getValue() > 0;
        else
            return false;
    }

    public boolean isSensor155Tripped() {
        if(sensor155Node.getProperty("ST") != null)
            return sensor155Node.getProperty("ST").getValue() > 0;
        else
            return false;
    }

    /**
     * Evaluated left to right, stopping at the first tripped sensor.
     */
    public boolean isAnyTripped() {
        return isSensor157Tripped() || isSensor172Tripped() || isSensor153Tripped() || isSensor155Tripped();
    }
}
