/*
 * Wraps a dimmer-type meter that renders power, status, current and voltage as text. Those
 * readings come from a linked sibling node, while battery level comes from this node itself. The
 * constructor resolves the sibling once, and each reading then goes through formatValue.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;

public class MeterNode extends DimmerNode {
    private static String TAG = "ZMeterNode";
    private final NodeDataSource nodeLookup;
    private final SwitchNode linkedNode;

    public MeterNode(Node2 node, String ordinal, Context context) {
        super(node, context);


        nodeLookup = new NodeDataSource(context);

        // The last character of the address is replaced by the ordinal, so "AB1" with ordinal "2"
        // looks up "AB2". If no node is found, the meter links to itself and reads its own
        // properties.
        if (nodeLookup.getNodeByAddress(getAddress().substring(0,getAddress().length()-1)+ordinal)!=null)
            linkedNode = new SwitchNode(nodeLookup.getNodeByAddress(getAddress().substring(0,getAddress().length()-1)+ordinal), context);
        else
            linkedNode = this;
    }
    public SwitchNode getLinkedNode() {
        return linkedNode;
    }


    public String getBatteryText() {
        PropertyInfo info = getProperty("BATLVL");
        if(info != null) {
            return info.getValue() + UnitLabel.getUnitSymbol(info.getUnit());
        }
        // A missing battery level gives null here, unlike the "NA" that formatValue returns for
        // the other readings.
        return null;
    }

    public String getTotalPowerText() {

        return  formatValue("TPW");
    }

    public String getStatusText() {

        return  formatValue("ST");
    }

    public String getCurrentText() {
        return  formatValue("CC");
    }

    public String getVoltageText() {
        return  formatValue("CV");
    }

    private String formatValue(String property) {
        PropertyInfo info = linkedNode.getProperty(property);
        if(info != null) {
            // A positive precision divides the raw integer by a power of ten, so value 1234 with
            // precision 2 prints "12.34", then a space and the unit symbol. Precision 0 prints the
            // integer unchanged.
            return "" + (info.getPrecision()>0 ? info.getValue()/Math.pow(10, info.getPrecision()) : info.getValue())+ " " + UnitLabel.getUnitSymbol(info.getUnit());
        }

        return "NA";
    }
}
