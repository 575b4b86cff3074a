/*
 * A fan controller that reads and sets its speed through a sibling dimmer node. That sibling's
 * address is this node's address with the last character replaced by 2. Each speed maps to a fixed
 * level sent as a DON command to the sibling. getLevel maps the sibling's ST value back into the
 * same four bands.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.net.RequestQueue;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;
import com.lorrafen.lib.callback.MessageListener;

public class FanNode extends DimmerNode {

    private final NodeDataSource store;
    private final DimmerNode levelNode;
    /**
     * Indexed by FanLevel ordinal for OFF, LOW, MED and HIGH. Each value falls in the band that
     * getLevel maps back to the same speed; for example, 191 reads MED.
     */
    private final int[] LEVEL_VALUES =  { 0, 63, 191, 255 };

    public enum FanLevel {OFF, LOW, MED, HIGH, NA}

    public FanNode(Node2 node, Context context) {
        super(node, context);

        store = new NodeDataSource(context);

        // An address ending in 1, such as ABC1, looks up ABC2, and an empty address throws
        // StringIndexOutOfBoundsException here. If no such node exists, the sibling wraps a new
        // Node2, and its address is then the one used in commands.
        if ( store.getNodeByAddress(getAddress().substring(0, getAddress().length() - 1) + "2") != null ) {
            levelNode = new DimmerNode(store.getNodeByAddress(getAddress().substring(0, getAddress().length() - 1) + "2"), context);
        } else {
            levelNode = new DimmerNode(new Node2(),  context);
        }
    }

    public FanLevel getLevel() {
        PropertyInfo status = levelNode.getProperty("ST");
        if ( status != null ) {

            // 255 or more is HIGH, 100 to 254 is MED, 1 to 99 is LOW and 0 is OFF. A negative
            // value or a missing ST gives NA.
            if (status.getValue() >= 255) {
                return FanLevel.HIGH;
            } else if (status.getValue() >= 100) {
                return FanLevel.MED;
            } else if (status.getValue() > 0) {
                return FanLevel.LOW;
            } else if (status.getValue() == 0) {
                return FanLevel.OFF;
            }
        }

        return FanLevel.NA;
    }

    public void setLevel(FanLevel level, final ActionCallback callback) {
        // NA has ordinal 4, which fails the range check in setLevelIndex, so nothing is sent and
        // no callback runs.
        setLevelIndex(level.ordinal(), callback);
    }

    public void setLevelIndex(int level, final ActionCallback callback) {

        // An index outside 0 to 3 is ignored silently. There is no enabled check here, unlike in
        // DimmerNode.setLevel, and any reply counts as success.
        if ((level >= 0) && (level <= 3)) {

            try {
                RequestQueue mRequestQueue = new RequestQueue(context, "/nodes/" + levelNode.getAddress() + "/cmd/DON/" + LEVEL_VALUES[level],
                        new MessageListener() {
                            @Override
                            public void onMessage(String message) {

                                if (callback != null) {

                                    callback.onSuccess();
                                }
                            }
                        }
                );
                mRequestQueue.start();
            } catch (NullPointerException ex) {
                AgaveLogger.debug("ISYFanNode", "Node update failure");
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }
    }
}
