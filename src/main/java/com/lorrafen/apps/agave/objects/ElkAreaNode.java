/*
 * Sends arm, disarm, bypass and unbypass commands for one alarm panel area as requests under
 * elk/area/<areaId>/cmd/. Each public command builds its path and hands it to sendCommand, which
 * starts one request and maps the reply to the caller's ActionCallback. A NullPointerException
 * while building or sending the request is logged with its stack trace and reported as failure.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.net.RequestQueue;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.data.elk.ArmCommand;
import com.lorrafen.apps.agaveshared.model.data.elk.PanelStatus;
import com.lorrafen.lib.callback.MessageListener;

/**
 * Alarm panel area. Every command addresses the area by its areaId field.
 */
public class ElkAreaNode extends PanelStatus {

    private final Context context;


    public ElkAreaNode(PanelStatus status, Context context) {
        super(status);

        this.context = context;
    }

    public void arm(ArmCommand armCommand, String code, final ActionCallback callback) {

        // DISARM goes to the disarm path instead of being sent as an arm type.
        if ( armCommand == ArmCommand.DISARM ){
            disarm(code, callback);
            return;
        }

        try {
            // The arm type is the enum ordinal, so reordering ArmCommand changes what the panel
            // receives. For example, areaId 1, ordinal 2 and code 1234 give
            // elk/area/1/cmd/arm?armType=2&code=1234.
            String url = "elk/area/" + this.areaId + "/cmd/arm?armType=" + armCommand.ordinal();

            // A null code is left off the query, so the request carries only the arm type.
            if ( code != null )
                url += "&code=" + code;

            sendCommand(url, callback);
        } catch (NullPointerException ex) {
            AgaveLogger.debug("ISYELKArea", "ELK update failure");
            ex.printStackTrace();
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Unlike arm, this always appends the code, so a null code is joined in as the text null.
     */
    private void disarm(String code, final ActionCallback callback) {
        try {
            sendCommand("elk/area/" + this.areaId + "/cmd/disarm?code=" + code, callback);
        } catch (NullPointerException ex) {
            AgaveLogger.debug("ISYELKArea", "ELK update failure");
            ex.printStackTrace();
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Bypass and unbypass act on the whole area, for example elk/area/1/cmd/bypass?code=1234. They
     * append the code the same way disarm does.
     */
    public void bypass(String code, final ActionCallback callback) {
        try {
            sendCommand("elk/area/" + this.areaId + "/cmd/bypass?code=" + code, callback);
        } catch (NullPointerException ex) {
            AgaveLogger.debug("ISYELKArea", "ELK update failure");
            ex.printStackTrace();
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    public void unbypass(String code, final ActionCallback callback) {
        try {
            sendCommand("elk/area/" + this.areaId + "/cmd/unbypass?code=" + code, callback);
        } catch (NullPointerException ex) {
            AgaveLogger.debug("ISYELKArea", "ELK update failure");
            ex.printStackTrace();
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Starts one request. A reply containing 200 reports success, and any other reply or null
     * reports failure. A null callback ignores the reply. This method catches no exceptions
     * itself, so every caller wraps it in a try block.
     */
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
}
