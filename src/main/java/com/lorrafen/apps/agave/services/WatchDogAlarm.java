/*
 * Runs a recurring background job that starts a BatteryMonitorTask when the battery monitor
 * setting is on and the stored last check is more than a day old. The last check time is kept in
 * preferences between runs. scheduleAlarm registers the job under its own tag, separate from
 * SubscriptionAlarmService, so the two jobs are scheduled and replaced independently.
 */
package com.lorrafen.apps.agave.services;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.BatteryMonitorTask;
import com.lorrafen.apps.agave.utils.db.NotificationBuilder;

import java.util.Date;

public class WatchDogAlarm extends JobService {
    private static String logTag = "WatchDogAlarm";

    public void checkBattery() {
        // Constructed only for its side effects.
        NotificationBuilder notifier = new NotificationBuilder(this);
        AgaveLogger.debug(logTag, "watchdog");

        Context context = getBaseContext();

        // The setting is read through AgavePrefs, which uses the current profile's file, so the
        // enabled flag and the last check time are both kept per profile.
        Boolean batteryMonitorEnabled = AgavePrefs.getBoolean2(context.getString(R.string.pref_battery_monitor_enabled_key), false, context);

        if (batteryMonitorEnabled) {
            // The default of 0 means a profile that has never been checked always qualifies on its
            // first run.
            Long lastRun = Long.valueOf(AgavePrefs.getLong2(context.getString(R.string.pref_battery_last_check_key), 0L, context));
            // 1000*60*60*24 = 86,400,000 ms, which still fits in an int before it is subtracted
            // from the long current time.
            Long oneDayAgo = new Date().getTime() - 1000 * 60 * 60 * 24;
            if (lastRun < oneDayAgo) {
                BatteryMonitorTask task = new BatteryMonitorTask(context);
                task.execute();
                // The time is stored as soon as execute() returns, so any run within the next 24
                // hours skips the task.
                AgavePrefs.setLong(context.getString(R.string.pref_battery_last_check_key), new Date().getTime(), context);
            }
        }
    }

    public static void scheduleAlarm(Context context, int minutes) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job.Builder builder = dispatcher.newJobBuilder().setService(WatchDogAlarm.class).setTag(logTag).setRecurring(true).setReplaceCurrent(true);
        builder = builder.setTrigger(Trigger.executionWindow(minutes*60, minutes*60+10));
        builder = builder.setLifetime(2);
        // Retries are exponential here but linear in SubscriptionAlarmService. The window works
        // the same way: minutes=30 gives a run between 1800 and 1810 seconds.
        builder = builder.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL);
        builder = builder.setConstraints(new int[]{2});
        Job job = builder.build();
        dispatcher.mustSchedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        checkBattery();
        // false means the check finished synchronously and the dispatcher is not told to wait.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
