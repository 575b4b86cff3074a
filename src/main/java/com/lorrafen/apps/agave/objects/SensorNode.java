/*
 * Models a sensor node paired with a sibling device and routes on and off commands to that
 * sibling. The sibling is resolved once at construction by replacing the last character of this
 * node's address with an ordinal. turnOn and turnOff first ask the scene store which scenes
 * contain the sibling; if a list comes back, each scene is commanded instead of the sibling. isOn
 * reflects this node's own ST while getLinkedState reflects the sibling's. Subclasses read
 * nodeLookup and linkedNode directly.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.net.RequestQueue;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.GroupInfo;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;
import com.lorrafen.lib.callback.MessageListener;
import com.lorrafen.lib.list.TokenList;

public class SensorNode extends SwitchNode {
    protected final NodeDataSource nodeLookup;
    /**
     * This field is never null, because a blank Node2 is wrapped when the sibling is not found.
     */
    protected final SwitchNode linkedNode;

    public SensorNode(Node2 node, String ordinal, Context context) {
        super(node, context);


        nodeLookup = new NodeDataSource(context);

        // Requires a non-empty address, since substring(0, length - 1) throws on an empty one. For
        // example, "AB1" with ordinal "104" looks up "AB104".
        if (nodeLookup.getNodeByAddress(getAddress().substring(0,getAddress().length()-1)+ordinal)!=null)
            linkedNode = new SwitchNode(nodeLookup.getNodeByAddress(getAddress().substring(0,getAddress().length()-1)+ordinal), context);
        else
            linkedNode = new SwitchNode(new Node2(), context);
    }
    public SwitchNode getLinkedNode() {
        return linkedNode;
    }


    @Override
    public void turnOn(final ActionCallback callback) {
        // A disabled node returns without sending anything and without calling the callback.
        if (!isEnabled()) return;

        // Scene membership is looked up for the sibling's address, the same node the direct
        // command targets.
        TokenList<GroupInfo> sceneTokens =  new SceneDataSource(context).getScenesForMember(linkedNode.getAddress());
        // Any non-null list, even an empty one, suppresses the direct command. An empty list sends
        // nothing, and the callback is never called.
        if (sceneTokens!=null) {
            for (GroupInfo scene : sceneTokens) {
                try {
                    // Sends one request per scene, each with its own listener, so the callback can
                    // fire once per scene. Any reply containing "200" counts as success.
                    new RequestQueue(context, "/nodes/" + scene.getAddress() + "/cmd/DON", new MessageListener() {

                        @Override
                        public void onMessage(String message) {
                            if (callback != null) {
                                if (message.contains("200"))
                                    callback.onSuccess();

                                else
                                    callback.onFailure();
                            }
                        }


                    }

                    ).start();

                } catch (NullPointerException ex) {
                    // A NullPointerException while building or starting a request is reported as a
                    // failure for that scene only, and the loop goes on to the next scene.
                    AgaveLogger.debug("ZSensorNode", "Node update failure");
                    if (callback!=null)
                        callback.onFailure();
                }
            }
        }

        else {
        try {
            // Without a scene list, the sibling itself is commanded.
            new RequestQueue(context, "/nodes/" + linkedNode.getAddress() + "/cmd/DON", new MessageListener() {

                @Override
                public void onMessage(String message) {
                    if (callback != null) {
                        if (message.contains("200"))
                            callback.onSuccess();

                        else
                            callback.onFailure();
                    }
                }


            }

            ).start();

        } catch (NullPointerException ex) {
            AgaveLogger.debug("ZSensorNode", "Node update failure");
            if (callback!=null)
                callback.onFailure();
         }
        }

    }
    @Override
    public void turnOff(final ActionCallback callback) {
        if (!isEnabled()) return;




        // Mirrors turnOn with DOF: scenes are commanded when a list exists, otherwise the sibling
        // is commanded directly.
        TokenList<GroupInfo> sceneTokens =  new SceneDataSource(context).getScenesForMember(linkedNode.getAddress());
        if (sceneTokens!=null) {
            for (GroupInfo scene : sceneTokens) {
                try {
                    new RequestQueue(context, "/nodes/" + scene.getAddress() + "/cmd/DOF", new MessageListener() {

                        @Override
                        public void onMessage(String message) {
                            if (callback != null) {
                                if (message.contains("200"))
                                    callback.onSuccess();

                                else
                                    callback.onFailure();
                            }
                        }


                    }

                    ).start();

                } catch (NullPointerException ex) {
                    AgaveLogger.debug("ZSensorNode", "Node update failure");
                    if (callback!=null)
                        callback.onFailure();
                }
            }
        }

        else

        try {
            // The unbraced else covers this whole try-catch, so the direct DOF is sent only when
            // no scene list was returned.
            new RequestQueue(context, "/nodes/" + linkedNode.getAddress() + "/cmd/DOF", new MessageListener() {

                @Override
                public void onMessage(String message) {
                    if (callback != null)
                        if (message.contains("200"))
                        callback.onSuccess();

                        else
                        callback.onFailure();
                }


            }

            ).start();

        } catch (NullPointerException ex) {
            AgaveLogger.debug("ZSensorNode", "Node update failure");
            if (callback!=null)
                callback.onFailure();
        }


    }

    /**
     * Returns null rather than "NA" when BATLVL is missing.
     */
    public String getBatteryText() {
        if (getProperty("BATLVL") != null)
            return getProperty("BATLVL").getValue() + "%";
        else
            return null;

    }

    @Override
    public Boolean isOn() {
        PropertyInfo info = getProperty("ST");
        if(info != null) {
            return getProperty("ST").getValue() > 0;
        }
        return false;
    }

    /**
     * Reads the sibling's ST; a missing ST reports false.
     */
    public Boolean getLinkedState() {
        PropertyInfo info = linkedNode.getProperty("ST");
        if(info != null) {
            return linkedNode.getProperty("ST").getValue() > 0;
        }
        return false;
    }
}
