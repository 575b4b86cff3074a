/*
 * Relays any broadcast it receives as the notification-swipe action, so receivers of that action
 * react to it.
 */
package com.lorrafen.apps.agave.receivers;

import android.content.Context;
import android.content.Intent;

public class SubscriptionReceiver extends BaseReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent myIntent = new Intent();
        myIntent.setAction("com.lorrafen.intent.Agave_notification_swipe");
        context.sendBroadcast(myIntent);
    }
}
