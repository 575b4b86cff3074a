// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics; Play services are not here):
// hands out Trackers that keep the hits they are sent and send nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker configured by the given XML resource (the resource id is only kept). */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
