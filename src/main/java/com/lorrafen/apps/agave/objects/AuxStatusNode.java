/*
 * Models a sensor whose isOn follows the sibling node ending in "104", resolved by SensorNode,
 * while isOn2 reads a second sibling ending in "157".
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;

public class AuxStatusNode extends SensorNode {
    private final SwitchNode statusNode;

    public AuxStatusNode(Node2 node, Context context) {
        super(node, "104", context);

        // The sibling address swaps the last character of this address for the suffix, so "AB1"
        // becomes "AB157". If no such node exists, a blank Node2 is wrapped and isOn2 then reports
        // false.
        if (nodeLookup.getNodeByAddress(getAddress().substring(0,getAddress().length()-1)+"157")!=null)
            statusNode = new SwitchNode(nodeLookup.getNodeByAddress(getAddress().substring(0,getAddress().length()-1)+"157"), context);
        else
            statusNode = new SwitchNode(new Node2(), context);

    }


    @Override
    public  Boolean isOn()  {
        return getLinkedState();
    }


    public  Boolean isOn2()  {

        PropertyInfo info = statusNode.getProperty("ST");
        if(info != null) {
            return statusNode.getProperty("ST").getValue() > 0;
        }

        return false;

    }


}
