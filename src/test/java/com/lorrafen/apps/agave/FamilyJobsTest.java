package com.lorrafen.apps.agave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.lorrafen.apps.agave.services.FamilyAccessAlarmService;
import com.lorrafen.apps.agave.utils.AgavePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Jobs 87-90, 110 and 15: family sharing against the cloud stand-in, which refuses every request.
 * The screens show the refusal; the licence gates before them show unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobsTest extends WithStandIns {

    /** Data use allowed in the privacy settings (family sharing needs it). */
    private static void allowDataUse() {
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit()
                .putBoolean(AppDriver.app().getString(R.string.pref_allowtrial_key), true).commit();
    }

    private boolean cloudAsked(String path) {
        return driver.cloud.requests().toString().contains(path);
    }

    // 87: unpaid, the account settings offer no family manager; the family logon waits for the
    // data use consent.
    @Test
    public void unpaidTheAccountSettingsOfferNoFamilyManager() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        Activity account = SettingsScreens.follow(SettingsScreens.open(home), "Account");
        assertFalse(SettingsScreens.entries(account).contains(home.getString(R.string.pref_family_members)));
        Preference logon = SettingsScreens.entry(account, home.getString(R.string.pref_family_logon_title));
        assertFalse(logon.isEnabled());
        assertEquals("Enable Agave Data Tracking in Privacy Settings", logon.getSummary().toString());
    }

    // 87, 88, 89: with the licences, the manager asks the cloud for its members, which refuses: no
    // member to open or delete. A new member is checked against the member count first; the cloud
    // refuses that too, so nothing is stored.
    @Test
    public void theFamilyManagerListsAndStoresNoMemberWhileTheCloudRefuses() {
        buy("agave_app_full_acess");
        buy("agave_app_family_access_00");
        allowDataUse();
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        Activity account = SettingsScreens.follow(SettingsScreens.open(home), "Account");
        Activity manager = SettingsScreens.follow(account, home.getString(R.string.pref_family_members));
        AppDriver.idleFor(500);
        AppDriver.waitUntil("the member list request", () -> cloudAsked("/agave/v2/family/get/members"));
        AppDriver.idleFor(2000);
        assertTrue(AppDriver.screen(manager), AppDriver.screen(manager).contains("Family"));
        RecyclerView members = manager.findViewById(R.id.recycler_view);
        assertTrue(members.getAdapter() == null || members.getAdapter().getItemCount() == 0);
        assertTrue(manager.findViewById(R.id.addNew).isEnabled());

        AppDriver.click(manager, R.id.addNew);
        AppDriver.pause(manager);
        Activity member = AppDriver.next(1000);
        assertEquals(2, member.getIntent().getIntExtra("family", 0));
        assertTrue(AppDriver.screen(member), AppDriver.screen(member).contains("All Access Pass"));

        // save stays off until the two PINs match; without a name it asks nothing
        AppDriver.keyIn(member, R.id.firstpin, "1357");
        AppDriver.keyIn(member, R.id.verifypin, "1358");
        assertFalse("the PINs differ", member.findViewById(R.id.btn_save_member).isEnabled());
        AppDriver.type(member, R.id.verifypin, "1357");
        assertTrue(member.findViewById(R.id.btn_save_member).isEnabled());
        AppDriver.click(member, R.id.btn_save_member);
        assertFalse("no name", cloudAsked("/agave/v2/family/get/count"));

        AppDriver.keyIn(member, R.id.txt_member_name, "Kim");
        AppDriver.click(member, R.id.btn_save_member);
        AppDriver.waitUntil("the count request", () -> cloudAsked("/agave/v2/family/get/count"));
        AppDriver.idleFor(500);
        assertFalse(cloudAsked("/agave/v2/family/set"));
        assertFalse(member.getString(R.string.family_member_updated).equals(AppDriver.toast()));
    }

    /**
     * A device that joined a family earlier: it keeps the member code, PIN and access key, data use
     * is allowed, and the family service has not answered since two days ago.
     */
    public static class MemberDeviceApplication extends AgaveApplication {
        @Override
        public void onCreate() {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(getString(R.string.pref_current_family_member_code_key), "QX7K2M")
                    .putString(getString(R.string.pref_current_family_pin_key), "1357")
                    .putString(getString(R.string.pref_current_family_key), "granted-key")
                    .putBoolean(getString(R.string.pref_allowtrial_key), true)
                    .putLong(getString(R.string.pref_family_api_contact_failed_key), System.currentTimeMillis() / 1000 - 2 * 86400)
                    .commit();
            super.onCreate();
        }
    }

    // 110, 15: the member check (scheduled at start for a member device) cannot reach the service
    // for over a day: access is withdrawn and Home says why.
    @Test
    @Config(application = MemberDeviceApplication.class)
    public void aMemberDeviceLosesAccessAfterADayWithoutTheFamilyService() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        assertTrue(AppDriver.runJob(FamilyAccessAlarmService.class));
        AppDriver.waitUntil("the failure notice", () -> AppDriver.dialog() != null
                && AppDriver.screen(home).contains("failure to contact the Agave family membership api for 24hrs"));
        assertTrue(AppDriver.screen(home), AppDriver.screen(home).contains("Family Access"));
        assertTrue(cloudAsked("/agave/v2/family/get/member"));
        assertEquals("0", AgavePrefs.getFamilyAuthCode(home));
        assertEquals("kept for a later check", "QX7K2M", AgavePrefs.getFamilyMemberCode(home));
    }

    // 90: the member device's account settings offer the family logon only while the service
    // answers; it refuses, so the entry is shown disabled.
    @Test
    @Config(application = MemberDeviceApplication.class)
    public void theFamilyLogonIsDisabledWhileTheServiceRefuses() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        Activity account = SettingsScreens.follow(SettingsScreens.open(home), "Account");
        AppDriver.waitUntil("the availability request", () -> cloudAsked("/agave/v2/family/isavailable"));
        AppDriver.waitUntil("the logon entry", () -> SettingsScreens.entries(account).contains(home.getString(R.string.pref_family_logon_title)));
        Preference logon = SettingsScreens.entry(account, home.getString(R.string.pref_family_logon_title));
        assertFalse(logon.isEnabled());
        assertEquals(home.getString(R.string.pref_family_api_failed), logon.getSummary().toString());
    }
}
