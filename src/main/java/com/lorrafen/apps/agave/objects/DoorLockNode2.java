/*
 * A door lock that sends DON to lock and DOF to unlock, and takes its state from the ST property
 * alone. Both commands go through sendCommand. It targets the scenes this lock belongs to when the
 * scene store lists any, and the lock's own address otherwise. Replies reach the caller's
 * ActionCallback once per request sent. The jammed and unknown tests are always false, so the
 * inherited status text only ever shows locked or unlocked.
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

public class DoorLockNode2 extends LockNode {

    /**
     * Create a Lock Node.
     * @param node The underlying Node2 Object.
     * @param context The Context.
     */
    public DoorLockNode2(Node2 node, Context context) {
        super(node, context);
    }


    @Override
    public void lock(final ActionCallback callback) {
        sendCommand("DON", callback);
    }

    @Override
    public void unlock(final ActionCallback callback) {
        sendCommand("DOF", callback);
    }

    @Override
    public Boolean isLocked() {
        // Any positive ST counts as locked. A missing ST reads as not locked, and so isUnlocked
        // reports it as unlocked.
        if (getProperty("ST") != null) {
            return (this.getProperty("ST").getValue() > 0);
        }
        return false;
    }

    @Override
    public Boolean isUnlocked() {
        return !isLocked();
    }

    @Override
    public Boolean isJammed() {
        // Fixed false, as isUnknown is. Because isUnlocked is the negation of isLocked,
        // getStatusText never reaches the jammed or unknown branch for this lock.
        return false;
    }

    @Override
    public Boolean isUnknown() {
        return false;
    }

    /**
     * A disabled node returns silently, with no callback. For example, DOF for a lock in scenes at
     * S1 and S2 sends /nodes/S1/cmd/DOF and /nodes/S2/cmd/DOF, and never the lock's own address.
     * An empty non-null scene list sends nothing.
     */
    private void sendCommand(final String command, final ActionCallback callback) {

        if (!isEnabled()) {
            return;
        }

        SceneDataSource sceneStore = new SceneDataSource(context);
        TokenList<GroupInfo> groupList = sceneStore.getScenesForMember(getAddress());

        if ( groupList != null ) {
            for (GroupInfo group : groupList) {

                try {
                    RequestQueue mRequestQueue = new RequestQueue(context,
                            "/nodes/" + group.getAddress() + "/cmd/" + command,
                            new MessageListener() {
                                @Override
                                public void onMessage(String message) {

                                    if (callback != null) {

                                        // Success needs the reply to contain 200; a null reply is
                                        // failure.
                                        if (message != null && message.contains("200")) {
                                            callback.onSuccess();
                                        } else {
                                            callback.onFailure();
                                        }
                                    }

                                }
                            });
                    mRequestQueue.start();
                } catch (NullPointerException ex) {
                   // A NullPointerException for one scene reports failure, and the loop continues
                   // with the remaining scenes.
                   AgaveLogger.debug("ISYDoorLockNode", "Node update failure");
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        } else {
            try {
                RequestQueue mRequestQueue = new RequestQueue(context,
                        "/nodes/" + this.getAddress() + "/cmd/" + command,
                        new MessageListener() {
                            @Override
                            public void onMessage(String message) {

                                if (callback != null) {

                                    if (message != null && message.contains("200")) {
                                        callback.onSuccess();
                                    } else {
                                        callback.onFailure();
                                    }
                                }

                            }
                        });
                mRequestQueue.start();
            } catch (NullPointerException ex) {
                AgaveLogger.debug("ISYDoorLockNode", "Node update failure");
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }
    }

    @Override
    public String getOnLabel() {
        // Both the on label and the off label are the fixed text N/A for this lock type.
        return "N/A";
    }

    @Override
    public String getOffLabel() {
        return "N/A";
    }

}
