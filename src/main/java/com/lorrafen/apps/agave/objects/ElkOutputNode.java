/*
 * Controls one alarm panel output by its position, through requests under
 * elk/output/<position>/cmd/. It can switch the output on, optionally with an off timer, or switch
 * it off. Each command goes through sendCommand, which maps a reply containing 200 to success.
 * save works separately and locally: it stores or removes a custom display name for a zone in the
 * name store and sends no request.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.CustomNameDataSource;
import com.lorrafen.apps.agave.data.store.ElkDataSource;
import com.lorrafen.apps.agave.net.RequestQueue;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.data.elk.FlagToggle;
import com.lorrafen.apps.agaveshared.model.data.elk.Zone;
import com.lorrafen.lib.callback.MessageListener;

public class ElkOutputNode extends FlagToggle {

    private final Context context;


    public ElkOutputNode(FlagToggle output, Context context) {
        super(output);

        this.context = context;
    }

    public void turnOn(final ActionCallback callback) {
        // Zero seconds adds no timer parameter, so this sends a plain on command.
        turnOn(0, callback);
    }

    public void turnOn(int seconds, final ActionCallback callback) {
        try {
            String url = "elk/output/" + this.position + "/cmd/on";

            // Only a positive count adds the timer; zero or a negative count sends a plain on. For
            // example, position 3 and 30 seconds give elk/output/3/cmd/on?offTimerSeconds=30.
            if (seconds > 0) {
                url += "?offTimerSeconds=" + seconds;
            }

            sendCommand(url, callback);
        } catch (NullPointerException ex) {
            AgaveLogger.debug("ISYELKZone", "ELK update failure");
            ex.printStackTrace();
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    public void turnOff(final ActionCallback callback) {
        try {
            sendCommand("elk/output/" + this.position + "/cmd/off", callback);
        } catch (NullPointerException ex) {
            AgaveLogger.debug("ISYELKZone", "ELK update failure");
            ex.printStackTrace();
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    private void sendCommand(String url, final ActionCallback callback) {
        RequestQueue mRequestQueue = new RequestQueue(context, url, new MessageListener() {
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
    }

    /**
     * Works on the zone passed in, not on this output. A display name equal to the zone's name, or
     * an empty one, deletes the stored name. Otherwise the record keyed by zone.toElkKey() is
     * inserted if absent or updated if present.
     */
    public void save(Zone zone, final ActionCallback callback) {

        CustomNameDataSource nameStore = new CustomNameDataSource(context);
        new ElkDataSource(context);

        if (zone.getDisplayName().equals(zone.getName()) ||
                zone.getDisplayName().equals("")) {
            AgaveLogger.debug("ISYELKZone", "SAVE DELETE ELK");
            nameStore.deleteProfileNode(zone);
        } else {
            // need to save value
            if (nameStore.findNameByAddress(zone.toElkKey()) == null) {
                nameStore.insertProfileNode(zone);
                AgaveLogger.debug("ISYELKZone", "SAVE INSERT");
            } else {
                nameStore.updateProfileNode(zone);
                AgaveLogger.debug("ISYELKZone", "SAVE UPDATE");
            }
        }

        // Success is reported at once, without waiting on any request. A null callback throws
        // NullPointerException here, unlike in the request methods.
        callback.onSuccess();
    }
}
