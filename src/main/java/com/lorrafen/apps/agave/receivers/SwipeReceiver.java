/*
 * When the battery-alert swipe action arrives, stores the current time in milliseconds under the
 * battery last-check preference. Every other action is ignored.
 */
package com.lorrafen.apps.agave.receivers;

import android.content.Context;
import android.content.Intent;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.utils.AgavePrefs;

import java.util.Date;

public class SwipeReceiver extends BaseReceiver {
    private static String TAG = "SwipeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.lorrafen.intent.battery_alert_swipe")) {
            AgavePrefs.setLong(context.getString(R.string.pref_battery_last_check_key), new Date().getTime(), context);
        }
    }
}
