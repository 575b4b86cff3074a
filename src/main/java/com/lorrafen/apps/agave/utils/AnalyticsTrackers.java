/*
 * Keeps one process-wide registry of analytics Tracker objects, keyed by target. initialize must
 * be called exactly once, before getInstance. getTracker builds each target's Tracker from the app
 * tracker XML resource on the first request and returns the cached one after that.
 */
package com.lorrafen.apps.agave.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lorrafen.apps.agave.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to access Google Analytics and App Tracker across Application
 */
public final class AnalyticsTrackers {

    public enum TrackerTarget {
        APP,
    }

    private static AnalyticsTrackers instance;
    private final Context appContext;
    private final Map<TrackerTarget, Tracker> trackers = new HashMap<TrackerTarget, Tracker>();

    private AnalyticsTrackers(Context context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold a
        // reference to an activity.
        appContext = context.getApplicationContext();
    }

    public static synchronized void initialize(Context context) {
        if (instance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        instance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return instance;
    }

    /**
     * Synchronized so that two threads asking for the same target at once cannot both create and
     * store a Tracker.
     */
    public synchronized Tracker getTracker(TrackerTarget target) {
        if (!trackers.containsKey(target)) {

            switch (target) {
                case APP:
                    Tracker t = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.app_tracker);
                    trackers.put(target, t);
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }
        }
        return trackers.get(target);
    }
}
