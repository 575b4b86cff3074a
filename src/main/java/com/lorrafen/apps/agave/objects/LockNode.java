/*
 * The base class for locks; it adds controller requests and local name storage to a Node2.
 * Subclasses supply lock, unlock, the labels and the four state tests. getStatusText checks those
 * tests in order and shows a per-address text from preferences, falling back to string resources.
 * refreshStatus and toggleEnabled send requests whose replies reach the caller's ActionCallback.
 * save writes the custom name through the name store and reports success at once.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.CustomNameDataSource;
import com.lorrafen.apps.agave.net.RequestQueue;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.lib.callback.MessageListener;

public abstract class LockNode extends Node2 {
    public String tag = "IDoorlockInterface";
    /**
     * Shared with subclasses for their own requests and stores.
     */
    protected final Context context;

    public LockNode(Node2 node, Context context) {
        super(node);
        this.context = context;
    }



    public abstract void lock(final ActionCallback callback);

    public abstract void unlock(final ActionCallback callback);

    public abstract Boolean isLocked();

    public abstract Boolean isUnlocked();

    public abstract Boolean isJammed();

    public abstract Boolean isUnknown();

    public abstract String getOnLabel();

    public abstract String getOffLabel();

    /**
     * Updates the node from the webserver.
     * @param callback The action callback.
     */
    public void refreshStatus(final ActionCallback callback) {
        // Sends /query/<address>, and a reply containing 200 is success. A NullPointerException
        // here is only logged, so in that case the callback is never called.
        try {
            RequestQueue mRequestQueue = new RequestQueue(context, "/query/" + getAddress(), 10000,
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
            AgaveLogger.debug(tag, "Node update failure");
        }
    }

    public String getStatusText() {

        // Order matters, because the first true test wins; a subclass whose isUnlocked negates
        // isLocked never reaches jammed or unknown. Each text can be overridden in preferences
        // under the address plus a suffix, for example A_locked for address A.
        if (isLocked()) {
            return AgavePrefs.getString(getAddress() + "_locked", context.getString(R.string.status_locked), context);
        } else if (isUnlocked()) {
            return AgavePrefs.getString(getAddress() + "_unlocked", context.getString(R.string.status_unlocked), context);
        } else if (isJammed()) {
            return AgavePrefs.getString(getAddress() + "_jammed", context.getString(R.string.status_jammed), context);
        } else if (isUnknown()) {
            return AgavePrefs.getString(getAddress() + "_unknown", context.getString(R.string.unknown), context);
        }
        // Reached only when all four tests are false. This literal comes from neither resources
        // nor preferences.
        return "Unknown";
    }

    public void toggleEnabled(final ActionCallback callback) {
        // Reads the enabled flag this object holds and asks for the opposite, so an enabled node
        // at address A is sent /nodes/A/disable.
        String type =
                (isEnabled()) ? "disable" : "enable";

        try {
            RequestQueue mQueue = new RequestQueue(context,
                    "/nodes/" + this.getAddress() + "/" + type, 10000, new MessageListener() {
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
            }
            );
            mQueue.start();
        } catch (NullPointerException ex) {
            AgaveLogger.debug(tag, "Node update failure");
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    public String getBatteryText() {
        // A BATLVL value of 87 gives 87%. A missing property gives null, which callers must
        // handle.
        if (getProperty("BATLVL") != null)
            return getProperty("BATLVL").getValue() + "%";
        else
            return null;
    }

    /**
     * The controller's text for the ALARM property; null when the lock has reported none.
     */
    public String getAlarmStatus() {
        if (getProperty("ALARM") != null)
            return getProperty("ALARM").getFormatted();
        else
            return null;
    }

    public void save(ActionCallback callback) {
        CustomNameDataSource nameStore = new CustomNameDataSource(context);

        // A custom name equal to the node name, or an empty one, means there is no override, so
        // the stored record is deleted. Otherwise the record keyed by the address is inserted if
        // absent or updated if present.
        if (getCustomName().equals(getName()) ||
                getCustomName().equals("")) {
            AgaveLogger.debug(tag, "SAVE DELETE");
            nameStore.deleteRecord(this);
        } else {
            // need to save value
            if (nameStore.findNameByAddress(getAddress()) == null) {
                nameStore.insertRecord(this);
                AgaveLogger.debug(tag, "SAVE INSERT");
            } else {
                nameStore.updateRecord(this);
                AgaveLogger.debug(tag, "SAVE UPDATE");
            }
        }

        // Success is reported at once, without any request. A null callback throws
        // NullPointerException.
        callback.onSuccess();
    }
}
