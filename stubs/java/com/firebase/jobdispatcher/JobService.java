// Stand-in for Firebase JobDispatcher's JobService (com.firebase:firebase-jobdispatcher, not served): an
// android.app.Service started by the alarm GooglePlayDriver arms. onStartCommand rebuilds the Job from the
// Intent and, if it is still scheduled (not cancelled or replaced) and its network constraint is met, calls
// onStartJob with it; then a recurring job is re-armed for its next window. An unmet network constraint puts the
// run off by the job's retry back-off. The run counts as done when onStartJob returns (none of the app's jobs
// keeps work going after it), so onStopJob is not called by this stand-in.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

public abstract class JobService extends Service {

    /** Runs the job; returns whether work is still going on. */
    public abstract boolean onStartJob(JobParameters job);

    /** Called when a running job must stop; returns whether it should be retried. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && GooglePlayDriver.ACTION_EXECUTE.equals(intent.getAction()) && intent.getExtras() != null) {
            GooglePlayDriver driver = new GooglePlayDriver(this);
            Job job = Job.fromBundle(intent.getExtras());
            long generation = intent.getLongExtra(GooglePlayDriver.EXTRA_GENERATION, -1);
            if (driver.isCurrent(job.getTag(), generation)) {
                if (!networkConstraintMet(job)) {
                    driver.defer(job, generation, intent.getIntExtra(GooglePlayDriver.EXTRA_ATTEMPT, 0) + 1);
                } else {
                    onStartJob(job);
                    driver.finished(job, generation);
                }
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean networkConstraintMet(Job job) {
        if (!job.requires(Constraint.ON_ANY_NETWORK | Constraint.ON_UNMETERED_NETWORK)) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return false;
        }
        return !job.requires(Constraint.ON_UNMETERED_NETWORK) || !cm.isActiveNetworkMetered();
    }
}
