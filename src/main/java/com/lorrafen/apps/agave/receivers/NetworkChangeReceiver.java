/*
 * Restarts the SubscriptionManager service when the background-service setting is on and a
 * connectivity change or one of three app intents arrives. The application-wide connected flag
 * acts as a gate. The first qualifying event sets it and resets retryCount, so later events do
 * nothing until connected is cleared again, either here on a failed start or elsewhere in the app.
 * Connectivity and force actions start the service even if it is already running and tag it with
 * TYPE=CONNECTIVITY. Startup and background actions start it only when it is not running.
 */
package com.lorrafen.apps.agave.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.services.SubscriptionManager;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgaveStatus;

public class NetworkChangeReceiver extends BaseReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (AgaveStatus.isBackgroundServiceEnabled(context)) {
            if (intent.getAction() != null && (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) || intent.getAction().equals("com.lorrafen.intent.Agave_startup_Service") ||
                    intent.getAction().equals("com.lorrafen.intent.Agave_background_Service") || intent.getAction().equals("com.lorrafen.intent.Agave_force_Service"))) {
                AgaveLogger.debug("NetworkChangeReceiver", "onReceive: " + intent.getAction());

                // Gate. While connected is true, every qualifying event is ignored, so repeated
                // connectivity broadcasts do not start the service again.
                if (!AgaveApplication.getInstance().connected) {
                    if (intent.getAction() != null) {
                        AgaveLogger.debug("NetworkChangeReceiver", intent.getAction());
                    }

                    AgaveApplication.getInstance().connected = true;
                    AgaveApplication.getInstance().retryCount = 0;

                    // Example: a background-service intent while SubscriptionManager is already
                    // running skips the start, yet connected stays true from the line above, so
                    // further events are also ignored.
                    if (!AgaveStatus.isServiceRunning(context, SubscriptionManager.class) || intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
                            || intent.getAction().equals("com.lorrafen.intent.Agave_force_Service")) {
                        AgaveLogger.debug("NetworkChangeReceiver", "**************** SErVICE START *****************");

                        Intent serv = new Intent(context, SubscriptionManager.class);

                        // Only the connectivity and force actions carry the TYPE extra, so the
                        // service can tell them from startup and background starts.
                        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) || intent.getAction().equals("com.lorrafen.intent.Agave_force_Service")) {
                            serv.putExtra("TYPE", "CONNECTIVITY");
                        }

                        // startService can throw, for example when the app may not start a service
                        // from the background. The failure is logged and connected is cleared so
                        // a later event can try again.
                        try {
                            context.startService(serv);
                        } catch (Exception e) {
                            e.printStackTrace();
                            AgaveApplication.getInstance().connected = false;
                        }

                    }
                }
            }
        }
    }
}
