/*
 * A motion sensor that also exposes two companion nodes. Their addresses are this node's address
 * with the last character replaced by 2 and by 3. It reports on from its own ST property.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agaveshared.model.Node2;

public class MotionSensorNode2 extends SwitchNode {

    private static String TYPE_NAME = "ISYMotionSensorNode";

    private final SwitchNode secondaryNode;
    private final SwitchNode tertiaryNode;
    private final NodeDataSource store;

    public MotionSensorNode2(Node2 node, Context context) {
        super(node, context);

        store = new NodeDataSource(context);
        // For an address such as ABC1 the companions are ABC2 and ABC3, each wrapped exactly as
        // the store returns it. An empty address throws here.
        secondaryNode = new SwitchNode(store.getNodeByAddress(getAddress().substring(0, getAddress().length() - 1) + "2"), context);
        tertiaryNode = new SwitchNode(store.getNodeByAddress(getAddress().substring(0, getAddress().length() - 1) + "3"), context);
    }

    public SwitchNode getSecondaryNode() {
        return secondaryNode;
    }

    public SwitchNode getTertiaryNode() {
        return tertiaryNode;
    }

    @Override
    public Boolean isOn() {
        if (getProperty("ST") != null) {
            // Any positive ST counts as on; a missing ST counts as off.
            return (this.getProperty("ST").getValue() > 0);
        }
        return false;
    }
}
