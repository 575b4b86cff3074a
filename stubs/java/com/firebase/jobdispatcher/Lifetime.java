// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher, not served): how long a scheduled job
// is kept. Both behave alike here: the alarms GooglePlayDriver arms do not outlive a reboot.
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int UNTIL_NEXT_BOOT = 1;
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
