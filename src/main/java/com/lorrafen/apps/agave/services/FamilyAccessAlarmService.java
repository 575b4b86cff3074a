/*
 * Runs a recurring background check that fetches this device's family member record and adjusts
 * the locally stored family access to match it. scheduleRecurring and cancelScheduled register and
 * remove the job under one tag. Each run goes through onStartJob into updateFamilyAccess, whose
 * response callback either keeps access, updates the stored auth key, or calls disableAccount. The
 * state shared between runs lives in the app preferences: the stored auth code, member code, pin
 * and a first-failure timestamp. Failures are reported to the rest of the app through broadcasts
 * built by broadcastFailure.
 */
package com.lorrafen.apps.agave.services;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.objects.family.MemberInfo;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.FamilyAuthManager;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.apps.agave.utils.db.NotificationBuilder;
import com.lorrafen.lib.callback.MessageListener;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Periodically checks the family member access of this device.
 */
public class FamilyAccessAlarmService extends JobService {
    private static final String TAG = "FamilyAccessAlarmService";
    /**
     * Seconds in 24 hours, compared against the time since the first failed contact, which is also
     * stored in seconds.
     */
    private static final Long DAY_SECONDS = 86400L;

    public FamilyAccessAlarmService() {
        super();
    }

    public void runAccessCheck() {
        AgaveLogger.debug(TAG, "Run");

        updateFamilyAccess();
    }

    /**
     * Registers the recurring job, and replacing the current job means calling this again changes
     * the interval instead of adding a second job. The window is in seconds and may start
     * immediately: for minutes = 15 a run comes somewhere between 0 and 910 seconds.
     */
    public static void scheduleRecurring(Context ctx, int minutes) {
        // Schedule a repeating job
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(ctx));
        Job myJob = dispatcher.newJobBuilder()
                .setService(FamilyAccessAlarmService.class)
                .setTag(TAG)
                .setRecurring(true)
                .setReplaceCurrent(true)
                .setTrigger(Trigger.executionWindow(0, minutes * 60 + 10))
                .setLifetime(2)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(2)
                .build();

        // mustSchedule throws instead of returning an error code when the dispatcher cannot accept
        // the job.
        dispatcher.mustSchedule(myJob);
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        runAccessCheck();
        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false; // Answers the question: "Should this job be retried?"
    }

    /**
     * Cancels by the same tag used in scheduleRecurring, so only this recurring job is removed.
     */
    public static void cancelScheduled(Context ctx) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(ctx));
        dispatcher.cancel(TAG);
    }

    /**
     * Reads the stored credentials and asks the server for this member's record. A member code of
     * "0", which disableAccount(true) writes, means no family login, and nothing is fetched. All
     * decisions happen in the listener once the response arrives.
     */
    private void updateFamilyAccess() {
        String authCode = AgavePrefs.getFamilyAuthCode(this);
        final String pin = AgavePrefs.getFamilyPin(this);
        String memberCode = AgavePrefs.getFamilyMemberCode(this);

        AgaveLogger.debug(TAG, "updateFamilyAccess");

        if (!memberCode.equals("0")) {
            AgaveLogger.debug(TAG, "Access Code: ****");
            FamilyAuthManager family = FamilyAuthManager.getInstance(this);
            family.fetchMember(memberCode, new MessageListener() {
                @Override
                public void onMessage(String result) {
                    // The raw response text is checked for the substring "200" before parsing, and
                    // anything else, including null, counts as a failed contact.
                    if (result!=null && result.contains("200")) {
                        AgaveLogger.debug(TAG, "*********************    updateFamilyAccess DO");
                        try {
                            // A successful contact resets the first-failure timestamp to 0, so the
                            // 24-hour count starts over at the next failure.
                            AgavePrefs.setLong(getString(R.string.pref_family_api_contact_failed_key), 0L, getBaseContext());
                            JSONObject response = new JSONObject(result);
                            JSONArray data = response.getJSONArray("Data");
                            // Only the first entry of the Data array is examined.
                            response = data.getJSONObject(0);
                            // A deleted member loses everything: the broadcast carries the REBOOT
                            // flag, and disableAccount(true) wipes the stored member code, pin,
                            // login and URLs, which stops later runs from fetching at all.
                            if (!response.isNull("Deleted") && response.getString("Deleted").equals("1")) {
                                broadcastFailure("Access has been removed from your family member login.  Please contact the member of your family that maintains your setup.", true);
                                disableAccount(true);
                            }
                            else {
                                MemberInfo member = new MemberInfo(response);
                                if (member.active && member.enabled) {
                                    // The level string is derived from the member's auth key and
                                    // the locally stored pin, then parsed as an integer. A
                                    // non-numeric value throws and ends in the catch below, which
                                    // disables access.
                                    String level = FeatureAuthManager.getInstance(getBaseContext()).getAccessLevel(member.authKey, pin);
                                    int canAccess = Integer.parseInt(level);
                                    if (canAccess > 0) {
                                        // A changed auth key means the granted access changed, so
                                        // the user is notified of the described level, the cached
                                        // access settings are cleared and a broadcast asks menus
                                        // to rebuild.
                                        if (!authCode.equals(member.authKey)) {
                                            // Auth code differs from the stored one: notify and reset the access prefs
                                            NotificationBuilder notify = new NotificationBuilder(getBaseContext());
                                            notify.showAccessChanged(FamilyAuthManager.getInstance(getBaseContext()).describeAccess(Integer.parseInt(level)));

                                            FamilyAuthManager.getInstance(getBaseContext()).clearAccessPrefs();
                                            Intent intent = new Intent();
                                            intent.setAction("com.lorrafen.intent.Invalidate_Menu");
                                            sendBroadcast(intent);
                                        }
                                        // Stored after the comparison above so that the next run
                                        // compares against this key.
                                        AgavePrefs.setFamilyAuthCode(member.authKey, getBaseContext());
                                        final String androidIdent = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                        // An account value of "0" makes the device report itself
                                        // active, identified by its Android ID.
                                        if (member.account.equals("0")) {
                                            FamilyAuthManager.getInstance(getBaseContext()).updateFamilyAccountActive(member.memberCode, true, androidIdent, null);
                                        }
                                    } else {
                                        AgaveLogger.debug(TAG, "Access Disabled");
                                        // A level of zero or less keeps the member login but
                                        // blanks the auth code.
                                        disableAccount(false);
                                    }
                                } else {
                                    // Only an active but disabled member gets the
                                    // temporary-disable message; any inactive member gets the
                                    // generic one, whatever its enabled flag.
                                    if (member.active && !member.enabled)
                                        sendFailureMessage("Access has been temporarily disabled for your family logon.  Please contact the member of your family that maintains your setup.");
                                    else // Not active
                                        sendFailureMessage("There was a error with your family access permissions. Please contact the member of your family that maintains your setup.");
                                    disableAccount(false);
                                }
                            }
                        } catch (Exception e) {
                            // Any parse or lookup failure while handling a successful response
                            // disables access without clearing credentials, so a later run can
                            // restore it.
                            disableAccount(false);
                            e.printStackTrace();
                        }
                    }
                    else {
                        // Failed contacts are tolerated for a day: the first one records the
                        // current time in seconds, and later ones compare against it.
                        Long dateFailed = AgavePrefs.getLong(getString(R.string.pref_family_api_contact_failed_key), 0L, getBaseContext());
                        Date currentTime = new Date();
                        if (dateFailed.longValue()==0) {
                            AgavePrefs.setLong(getString(R.string.pref_family_api_contact_failed_key), currentTime.getTime() / 1000, getBaseContext());
                        }
                        else if (((currentTime.getTime() / 1000) - dateFailed) > DAY_SECONDS) {
                            // Example: a first failure stored at 1000 and a failure at 87401 give
                            // 86401 seconds, over the limit, so access is disabled. The timestamp
                            // is not cleared here, so each failed run after that disables again
                            // until a successful response resets it.
                            disableAccount(false);
                            sendFailureMessage("Access has been temporarily disabled due to failure" +
                                    " to contact the Agave family membership api for 24hrs.  Please try again later.  If issue persists contact the app admin.");
                        }
                    }
                }
            });
        }
    }

    /**
     * Always blanks the auth code and the cached access settings. With clearCreds it also writes
     * the "0" member code that makes updateFamilyAccess skip the fetch on later runs.
     */
    private void disableAccount(boolean clearCreds) {
        AgaveLogger.debug(TAG, "disableAccount");
        AgavePrefs.setFamilyAuthCode("0", this);
        if (clearCreds) {
            AgavePrefs.setFamilyMemberCode("0", this);
            AgavePrefs.setFamilyPin("0", this);
            AgavePrefs.setFamilyUserName("", this);
            AgavePrefs.setFamilyPassword("", this);
            AgavePrefs.setFamilyLocalUrl("", this);
            AgavePrefs.setFamilyRemoteUrl("", this);
        }
        FamilyAuthManager.getInstance(this).clearAccessPrefs();
    }

    private void sendFailureMessage(String message) {
        broadcastFailure(message, false);
    }

    /**
     * The REBOOT extra is added only when kill is true, so receivers can tell a full removal from
     * other failures by its presence.
     */
    private void broadcastFailure(String message, Boolean kill) {
        Intent intent = new Intent();
        intent.setAction("com.lorrafen.intent.Agave_family_access_failure");
        intent.putExtra("family_error_message", message);
        if (kill)
            intent.putExtra("REBOOT", kill);
        sendBroadcast(intent);
    }
}
