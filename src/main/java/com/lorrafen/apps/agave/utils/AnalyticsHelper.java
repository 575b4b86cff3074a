/*
 * Wraps the app's Google Analytics tracker so that screen names and hits pass through only while
 * the analytics preference is on, and that preference defaults to off. One shared instance is
 * kept, created on the first getInstance call.
 */
package com.lorrafen.apps.agave.utils;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.lorrafen.apps.agave.R;

import java.util.Map;

public class AnalyticsHelper {

    private static AnalyticsHelper instance;
    private Tracker tracker;
    private Context context;

    public static AnalyticsHelper getInstance(Context context) {

        if (AnalyticsHelper.instance == null) {
            AnalyticsHelper.instance = new AnalyticsHelper(context);
        }

        return AnalyticsHelper.instance;
    }

    public AnalyticsHelper(Context context) {

        // tracker is always null in a new object, so this block always runs. initialize throws
        // IllegalStateException if the trackers were already set up, so a second construction
        // fails.
        if (tracker == null) {
            AnalyticsTrackers.initialize(context);
            tracker = AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerTarget.APP);
            tracker.enableAdvertisingIdCollection(true);
            this.context = context;
        }
    }

    public void trackScreen(String screenName) {
        if (AgavePrefs.getBoolean(context.getString(R.string.pref_analytics_key), false, context)) {
            tracker.setScreenName(screenName);
        }
    }

    public void sendHit(Map<String, String> hpb) {
        if (AgavePrefs.getBoolean(context.getString(R.string.pref_analytics_key), false, context)) {
            tracker.send(hpb);
        }
    }

}
