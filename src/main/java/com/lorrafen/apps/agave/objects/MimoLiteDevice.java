/*
 * A switch node whose status is read from a companion node. The companion's address is this node's
 * address with the last character replaced by 104, and it is loaded through NodeDataSource at
 * construction.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agaveshared.model.Node2;

public class MimoLiteDevice extends SwitchNode {

    private static String deviceName = "MIMOLite";

    private final NodeDataSource nodeStore;
    private final SwitchNode altDevice;

    public MimoLiteDevice(Node2 node, Context context) {
        super(node, context);
        nodeStore = new NodeDataSource(context);

        if (nodeStore.getNodeByAddress(getAddress().substring(0, getAddress().length() - 1) + "104") != null) {
            altDevice = new SwitchNode(nodeStore.getNodeByAddress(getAddress().substring(0, getAddress().length() - 1) + "104"), context);
        } else {
            // Without a companion, an empty Node2 is wrapped so that getStatus still has a node to
            // query.
            altDevice = new SwitchNode(new Node2(), context);
        }
    }

    public SwitchNode getAltDevice() {
        return altDevice;
    }

    public Boolean getStatus() {
        // Reports the companion's on state, not this node's own.
        return altDevice.isOn();
    }
}
