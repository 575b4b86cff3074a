/*
 * Runs a recurring background job that starts SubscriptionManager on each tick, but only when the
 * app is logged out, the background service setting is on and a network connection exists.
 * scheduleAlarm and cancelAlarm reach the same job through the shared tag. onStartJob runs the
 * whole check synchronously before it returns.
 */
package com.lorrafen.apps.agave.services;

import android.content.Context;
import android.content.Intent;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.net.NetConfig;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgaveStatus;
import com.lorrafen.apps.agave.utils.db.NotificationBuilder;

import java.util.Date;

public class SubscriptionAlarmService extends JobService {
    /**
     * Serves as both the log tag and the job tag. scheduleAlarm and cancelAlarm find the job only
     * through this value, so both must keep using the same one.
     */
    private static String logTag = "SubscriptionAlarmService";
    public static void scheduleAlarm(Context context, int minutes) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // With replace-current set, calling scheduleAlarm again swaps the existing job for the new
        // one instead of adding a second job.
        Job.Builder builder = dispatcher.newJobBuilder().setService(SubscriptionAlarmService.class).setTag(logTag).setRecurring(true).setReplaceCurrent(true);
        // The window is in seconds: minutes=15 gives a run between 900 and 910 seconds after
        // scheduling.
        builder = builder.setTrigger(Trigger.executionWindow(minutes*60, minutes*60+10));
        builder = builder.setLifetime(1);
        builder = builder.setRetryStrategy(RetryStrategy.DEFAULT_LINEAR);
        builder = builder.setConstraints(new int[]{2});
        Job job = builder.build();
        dispatcher.mustSchedule(job);
    }

    public static void cancelAlarm(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.cancel(logTag);
    }

    public void reconnectIfNeeded() {
        // Constructed only for its side effects.
        NotificationBuilder notifier = new NotificationBuilder(this);
        AgaveLogger.debug(logTag, "onReceive : alarm tick ");

        // All three conditions must hold; when the app is already logged in, nothing is started
        // and the tick does nothing.
        if ( (AgaveApplication.getInstance().loggedIn == false) && (AgaveStatus.isBackgroundServiceEnabled(this)) && NetConfig.hasNetworkConnection(this) ) {
            AgaveLogger.debug(logTag, "onReceive : reconnect: " + (new Date()).getTime());

            // A failure to start the service is printed and swallowed, so the job still ends
            // normally.
            try {
                startService(new Intent(this, SubscriptionManager.class));
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        reconnectIfNeeded();
        // Returning false tells the dispatcher the work already finished on this thread, so no
        // jobFinished call follows.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
