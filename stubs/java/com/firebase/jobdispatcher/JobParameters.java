// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher, not served): what a JobService is
// told about the job it runs. Written from this app's callers.
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();

    String getService();

    boolean isRecurring();
}
