/*
 * Presses a function key on an alarm keypad. It sends one request whose path is built from the
 * function key argument and this zone's number, then reports the reply through the caller's
 * ActionCallback.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.net.RequestQueue;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.data.elk.Zone;
import com.lorrafen.lib.callback.MessageListener;

public class ElkKeypadNode extends Zone {

    private final Context context;


    public ElkKeypadNode(Zone zone, Context context) {
        super(zone);

        this.context = context;
    }

    public void pressKey(int funcKey, final ActionCallback callback) {

        try {
            // The funcKey argument fills the keypad segment, and getNumber() fills the last
            // segment. For example, funcKey 2 and number 5 give elk/keypad/2/cmd/press/funcKey/5.
            String url = "elk/keypad/" + funcKey + "/cmd/press/funcKey/" + this.getNumber();

            AgaveLogger.debug("ISYELKArea", url);

            RequestQueue mRequestQueue = new RequestQueue(context,
                    url,
                    new MessageListener() {
                        @Override
                        public void onMessage(String message) {

                            if (callback != null) {
                                // Only a reply containing 200 is success; a null reply is failure,
                                // and a null callback ignores the reply.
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
            AgaveLogger.debug("ISYELKArea", "ELK update failure");
            ex.printStackTrace();
            if (callback != null) {
                callback.onFailure();
            }
        }
    }
}
