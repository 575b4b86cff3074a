// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher, not served): conditions a job waits
// for. JobService checks the network ones when the job comes due and defers the run while they are unmet.
package com.firebase.jobdispatcher;

public final class Constraint {
    public static final int ON_UNMETERED_NETWORK = 1;
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
