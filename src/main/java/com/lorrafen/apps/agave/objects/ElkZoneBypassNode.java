/*
 * Toggles the bypass of one alarm zone by sending a request with the zone number and the user
 * code, then maps the reply to the caller's ActionCallback.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.net.RequestQueue;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.data.elk.ElkZone;
import com.lorrafen.lib.callback.MessageListener;

public class ElkZoneBypassNode extends ElkZone {

    private final Context context;


    public ElkZoneBypassNode(ElkZone zone, Context context) {
        super(zone);

        this.context = context;
    }

    public void toggleBypass(Integer code, final ActionCallback callback) {
        try {
            // The request names no target state, so each call flips whatever bypass state the
            // panel holds. For example, zone 7 and code 1234 give
            // elk/zone/7/cmd/toggle/bypass?code=1234. A null code is appended as the text null.
            String url = "elk/zone/" + this.zoneNumber + "/cmd/toggle/bypass?code=" + code;
            sendCommand(url, callback);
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
                            // A reply containing 200 is success; null or any other reply is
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
    }

}
