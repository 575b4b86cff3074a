/*
 * Sets a dimmer level on the controller by sending DON commands with the level in the request
 * path. When the scene store lists groups that contain this node, each group sends one request to
 * this node and one to each of its members. Otherwise a single request goes to this node alone.
 * Every request reports back through the caller's ActionCallback, so one call can produce several
 * callbacks.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.net.RequestQueue;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.GroupInfo;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.lib.callback.MessageListener;
import com.lorrafen.lib.list.TokenList;

import java.util.Vector;

public class DimmerNode extends SwitchNode {

    public DimmerNode(Node2 node, Context context) {
        super(node, context);
    }

    /**
     * A disabled node returns at once and calls no callback. A level outside 0 to the inherited
     * level field sends nothing for that target, also with no callback. For example, level 128 for
     * address A gives /nodes/A/cmd/DON/128.
     */
    public void setLevel(int level, final ActionCallback callback) {

        if (!isEnabled()) {
            return;
        }

        SceneDataSource sceneStore = new SceneDataSource(context);
        TokenList<GroupInfo> groupList = sceneStore.getScenesForMember(getAddress());

        // A null list means the node belongs to no scene and takes the single-node branch. An
        // empty non-null list sends no request and calls no callback.
        if ( groupList != null ) {
            for (GroupInfo group : groupList) {

                Vector<String> nodes =  group.getMemberAddresses();
                // This node is put first in the member list, so in each group it is commanded
                // before the members. With two groups it is sent the command once per group.
                nodes.add(0, getAddress());

                for (String node : nodes ) {

                    if ((level >= 0) && (level <= this.level)) {

                        try {
                            RequestQueue mRequestQueue = new RequestQueue(context, "/nodes/" + node + "/cmd/DON/" + level,
                                    new MessageListener() {
                                        @Override
                                        public void onMessage(String message) {

                                            if (callback != null) {

                                                // Success needs the reply text to contain 200; a
                                                // null reply counts as failure.
                                                if (message != null && message.contains("200")) {
                                                    callback.onSuccess();
                                                } else {
                                                    callback.onFailure();
                                                }
                                            }
                                        }
                                    }
                            );
                            mRequestQueue.start();
                        } catch (NullPointerException ex) {
                            // A NullPointerException for one target reports failure, and the loop
                            // goes on to the next target.
                            AgaveLogger.debug("ISYDimmerNode", "Node update failure");
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    }
                }
            }
        } else {
            if ((level >= 0) && (level <= this.level)) {
                try {
                    RequestQueue mRequestQueue = new RequestQueue(context, "/nodes/" + this.getAddress() + "/cmd/DON/" + level,
                            new MessageListener() {
                                @Override
                                public void onMessage(String message) {

                                    if (callback != null) {

                                        // In this branch any reply, including null, reports
                                        // success.
                                        callback.onSuccess();
                                    }
                                }
                            }
                    );
                    mRequestQueue.start();
                } catch (NullPointerException ex) {
                    AgaveLogger.debug("ISYDimmerNode", "Node update failure");
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        }
    }
}
