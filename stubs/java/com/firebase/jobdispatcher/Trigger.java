// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher, not served): trigger factory.
package com.firebase.jobdispatcher;

public final class Trigger {
    private Trigger() {
    }

    /** A job that may run between windowStart and windowEnd seconds after it is scheduled. */
    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("Bad execution window " + windowStart + ".." + windowEnd);
        }
        return new JobTrigger(windowStart, windowEnd);
    }
}
