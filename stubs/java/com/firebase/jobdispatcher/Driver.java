// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher, not served): the scheduling back end
// a FirebaseJobDispatcher hands its jobs to. Written from this app's callers.
package com.firebase.jobdispatcher;

public interface Driver {
    /** Schedules the job; returns FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS or an error code. */
    int schedule(Job job);

    /** Cancels the job with this tag; returns FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS or an error code. */
    int cancel(String tag);
}
