/*
 * Tears down the family member accounts once the family feature is no longer authorized on this
 * device. Each job run checks authorization through FeatureAuthManager. When the check fails, the
 * job cancels its own recurring schedule, then asks the server for every member and sets each
 * one's account status to false. While the feature stays authorized, a run does nothing and the
 * job keeps recurring.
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
import com.lorrafen.apps.agave.objects.family.MemberInfo;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.FamilyAuthManager;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.apps.agave.utils.db.NotificationBuilder;
import com.lorrafen.lib.callback.MessageListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resets the family member accounts when the family feature is not authorized.
 */
public class FamilyManagerAlarmService extends JobService {
    private static final String TAG = "FamilyManagerAlarmService";

    public FamilyManagerAlarmService() {
        super();
    }

    public void runTask() {
        new NotificationBuilder(this);
        AgaveLogger.debug(TAG, "Run");

        syncFamilyAccess();
    }

    /**
     * The window starts at the full interval, so the first run comes no earlier than minutes * 60
     * seconds; for minutes = 60 that is between 3600 and 3610 seconds. Replacing the current job
     * keeps one schedule for this tag.
     */
    public static void scheduleRecurring(Context ctx, int minutes) {

        // Schedule a repeating job
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(ctx));
        Job myJob = dispatcher.newJobBuilder()
                .setService(FamilyManagerAlarmService.class)
                .setTag(TAG)
                .setRecurring(true)
                .setReplaceCurrent(true)
                .setTrigger(Trigger.executionWindow(minutes * 60, minutes * 60 + 10))
                .setLifetime(2)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(2)
                .build();

        dispatcher.mustSchedule(myJob);
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        runTask();
        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false; // Answers the question: "Should this job be retried?"
    }

    /**
     * Removes the job by tag, and syncFamilyAccess calls this on its own job once authorization is
     * lost.
     */
    public static void cancelScheduled(Context ctx) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(ctx));
        dispatcher.cancel(TAG);
    }

    private void syncFamilyAccess() {
        final Context context = this.getBaseContext();

        AgaveLogger.debug(TAG, "updateFamilyAccess");

        FeatureAuthManager featureManager = FeatureAuthManager.getInstance(context);
        if (!featureManager.isAuthorized(true, true)) {
            AgaveLogger.debug(TAG, "UNAUTH");
            // The schedule is cancelled before the member list arrives, so the job stops recurring
            // even if the fetch or the updates below fail.
            cancelScheduled(context);
            FamilyAuthManager family = FamilyAuthManager.getInstance(context);
            family.fetchMembers(new MessageListener() {
                @Override
                public void onMessage(String result) {
                    if (result!=null) {
                        try {
                            JSONObject response = new JSONObject(result);
                            // Success is read from the parsed "Success" field rather than by a
                            // substring match, and a null Data field means there are no members to
                            // reset.
                            if (response.get("Success").toString().equals("200")) {
                                if (!response.isNull("Data")) {
                                    JSONArray data = response.getJSONArray("Data");
                                    for (int r = 0; r < data.length(); r++) {
                                        JSONObject response2 = data.getJSONObject(r);
                                        // Each member in Data is parsed in turn, and its account
                                        // status is set to false through a separate request.
                                        MemberInfo member = new MemberInfo(response2);

                                        FamilyAuthManager family = FamilyAuthManager.getInstance(context);
                                        family.updateFamilyAccountStatus(member.memberCode, false, new MessageListener() {
                                            @Override
                                            public void onMessage(String result) {
                                                if (result!=null) {
                                                    result.contains("200");
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }
}
