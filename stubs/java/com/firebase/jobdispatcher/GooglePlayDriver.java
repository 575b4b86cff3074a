// Stand-in for Firebase JobDispatcher's GooglePlayDriver (com.firebase:firebase-jobdispatcher, not served; the real
// one hands jobs to Google Play services, which is not here). This one hands each job to the framework: an
// AlarmManager alarm (ELAPSED_REALTIME_WAKEUP, set to the job's execution window) whose PendingIntent starts the
// job's JobService with the job in its extras. Scheduled tags are kept in SharedPreferences so cancel(tag) finds
// the alarm and a recurring job is re-armed only while it is still the current one for its tag.
// The app's JobService subclasses must be declared as <service> in the manifest.
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

public final class GooglePlayDriver implements Driver {
    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_GENERATION = "com.firebase.jobdispatcher.generation";
    static final String EXTRA_ATTEMPT = "com.firebase.jobdispatcher.attempt";
    private static final String PREFS = "com.firebase.jobdispatcher.jobs";
    private static final String COUNTER = "#counter";

    private final Context context;

    public GooglePlayDriver(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    @Override
    public int schedule(Job job) {
        SharedPreferences prefs = prefs();
        if (!job.shouldReplaceCurrent() && prefs.contains(job.getTag())) {
            // A job with this tag is already scheduled and the new one does not replace it.
            return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
        }
        try {
            Class.forName(job.getService(), false, context.getClassLoader());
        } catch (ClassNotFoundException e) {
            return FirebaseJobDispatcher.SCHEDULE_RESULT_BAD_SERVICE;
        }
        long generation = prefs.getLong(COUNTER, 0) + 1;
        prefs.edit()
                .putLong(COUNTER, generation)
                .putString(job.getTag(), job.getService())
                .putLong(generationKey(job.getTag()), generation)
                .apply();
        JobTrigger trigger = job.getTrigger();
        arm(job, generation, 0, trigger.getWindowStart(), trigger.getWindowEnd());
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }

    @Override
    public int cancel(String tag) {
        SharedPreferences prefs = prefs();
        String service = prefs.getString(tag, null);
        if (service != null) {
            PendingIntent pending = PendingIntent.getService(context, 0, executeIntent(service, tag),
                    PendingIntent.FLAG_NO_CREATE | immutable());
            if (pending != null) {
                alarmManager().cancel(pending);
                pending.cancel();
            }
            prefs.edit().remove(tag).remove(generationKey(tag)).apply();
        }
        return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS;
    }

    /** Whether this run (its generation) is still the scheduled job for its tag, i.e. not cancelled or replaced. */
    boolean isCurrent(String tag, long generation) {
        SharedPreferences prefs = prefs();
        return prefs.contains(tag) && prefs.getLong(generationKey(tag), -1) == generation;
    }

    /** After a run: a recurring job is armed for its next window, a one-off job is forgotten. */
    void finished(Job job, long generation) {
        if (!isCurrent(job.getTag(), generation)) {
            return;
        }
        if (job.isRecurring()) {
            JobTrigger trigger = job.getTrigger();
            arm(job, generation, 0, trigger.getWindowStart(), trigger.getWindowEnd());
        } else {
            prefs().edit().remove(job.getTag()).remove(generationKey(job.getTag())).apply();
        }
    }

    /** Puts a due run off by the job's retry back-off (its constraints were unmet). */
    void defer(Job job, long generation, int attempt) {
        int wait = job.getRetryStrategy().backoffSeconds(attempt);
        arm(job, generation, attempt, wait, wait);
    }

    private void arm(Job job, long generation, int attempt, int windowStart, int windowEnd) {
        Intent intent = executeIntent(job.getService(), job.getTag())
                .putExtras(job.toBundle())
                .putExtra(EXTRA_GENERATION, generation)
                .putExtra(EXTRA_ATTEMPT, attempt);
        PendingIntent pending = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | immutable());
        long start = SystemClock.elapsedRealtime() + windowStart * 1000L;
        alarmManager().setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, start,
                (windowEnd - windowStart) * 1000L, pending);
    }

    private Intent executeIntent(String service, String tag) {
        return new Intent(ACTION_EXECUTE, Uri.fromParts("jobdispatcher", tag, null)).setClassName(context, service);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String generationKey(String tag) {
        return "#generation:" + tag;
    }

    private static int immutable() {
        return Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
