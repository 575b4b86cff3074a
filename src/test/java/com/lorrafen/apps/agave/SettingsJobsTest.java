package com.lorrafen.apps.agave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.provider.Settings;
import android.widget.NumberPicker;

import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.google.android.gms.analytics.Tracker;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.AgaveStatus;
import com.lorrafen.apps.agave.utils.AnalyticsTrackers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Jobs 31-40: the settings index and each settings screen, reached from the app's start through
 * the drawer, against the controller stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends WithStandIns {

    /** Signs in and opens the settings index from the drawer. */
    private Activity settings() {
        return SettingsScreens.open(driver.signIn(AppDriver.startAndFollow(null)));
    }

    /** Signs in and opens one screen of the settings index. */
    private Activity screen(String title) {
        Activity screen = SettingsScreens.follow(settings(), title);
        assertEquals(SettingsActivity.class, screen.getClass());
        return screen;
    }

    private static String summary(Activity settings, String title) {
        return String.valueOf(SettingsScreens.entry(settings, title).getSummary());
    }

    /** The dialog an entry opened; its OK button closes it as accepted. */
    private static void accept(Activity settings, String title) {
        Dialog dialog = ((DialogPreference) SettingsScreens.entry(settings, title)).getDialog();
        assertNotNull(title + " opened no dialog", dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    /** Turns the number wheel of the dialog an entry opened. */
    private static void pick(Activity settings, String title, int value) {
        Dialog dialog = ((DialogPreference) SettingsScreens.entry(settings, title)).getDialog();
        assertNotNull(title + " opened no dialog", dialog);
        NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        assertNotNull(picker);
        picker.setValue(value);
    }

    /** Job 31, unpaid: the index lists its screens; the security panel entry needs its licence. */
    @Test
    public void settingsIndexListsTheScreens() {
        Activity settings = settings();

        assertEquals(Arrays.asList("Account", "ISY Logon", "Portal Logon", "Connection", "General", "Notifications",
                "Startup", "Data Sync", "Privacy", "Backup and Restore"), SettingsScreens.entries(settings));
        assertTrue(AgavePrefs.getBoolean(settings.getString(R.string.pref_elk_installed_key), false, settings));
        assertEquals(BackupActivity.class, SettingsScreens.follow(settings, "Backup and Restore").getClass());
    }

    /** Job 34, paid: with the security panel's licence the index offers its options; the toggle hides non-alarm zones. */
    @Test
    public void securityPanelOptionsWithAPurchase() {
        buy("agave_app_full_acess");
        Activity settings = settings();
        assertTrue(SettingsScreens.entries(settings).contains("ELK Security"));

        Activity elk = SettingsScreens.follow(settings, "ELK Security");
        assertEquals("Non-alarm zones are shown", summary(elk, "Hide Non-Alarm Zones"));
        SettingsScreens.tap(elk, "Hide Non-Alarm Zones");

        assertEquals("Non-alarm zones are hidden", summary(elk, "Hide Non-Alarm Zones"));
        assertTrue(AgavePrefs.getBoolean(elk.getString(R.string.pref_elk_hide_nonalarm_key), false, elk));
    }

    /** Job 32, unpaid: the account screen shows the access level, which leads to the purchases. */
    @Test
    public void accountShowsTheAccessLevelAndLeadsToThePurchases() {
        Activity account = screen("Account");

        assertEquals(Arrays.asList("Account", "Access Level", "Profiles", "Family Logon", "Require PIN", "PIN Delay"),
                SettingsScreens.entries(account));
        assertEquals("Disabled", summary(account, "Access Level"));
        assertEquals("PIN is off", summary(account, "Require PIN"));
        assertFalse(SettingsScreens.entry(account, "Family Logon").isEnabled());
        assertFalse(SettingsScreens.entry(account, "PIN Delay").isEnabled());

        assertEquals(BillingActivity.class, SettingsScreens.follow(account, "Access Level").getClass());
    }

    /** Job 33, unpaid: the connection options are locked to the primary connection. */
    @Test
    public void connectionOptionsAreLockedWithoutALicence() {
        Activity connection = screen("Connection");

        assertFalse(SettingsScreens.entry(connection, "Use Portal").isEnabled());
        assertEquals("Portal must be enabled on ISY", summary(connection, "Use Portal"));
        assertFalse(SettingsScreens.entries(connection).contains("Portal Logon"));
        assertFalse(SettingsScreens.entry(connection, "Connection Type").isEnabled());
        assertEquals("primary", summary(connection, "Connection Type"));
        assertTrue(SettingsScreens.entry(connection, "Connection Order").isEnabled());
    }

    /** Job 33, paid: choosing one connection type restarts the connection and locks the order. */
    @Test
    public void connectionTypeIsChosenWithAPurchase() {
        buy("agave_app_full_acess");
        Activity connection = screen("Connection");
        assertTrue(SettingsScreens.entry(connection, "Connection Type").isEnabled());

        SettingsScreens.tap(connection, "Connection Type");
        Dialog dialog = ((DialogPreference) SettingsScreens.entry(connection, "Connection Type")).getDialog();
        ((AlertDialog) dialog).getListView().performItemClick(null, 2, 2);
        AppDriver.idle();

        assertEquals("secondary", AgavePrefs.getString2("pref_key_connection_type", "0", connection));
        assertEquals("Secondary only", summary(connection, "Connection Type"));
        assertFalse(SettingsScreens.entry(connection, "Connection Order").isEnabled());
        assertTrue(AppDriver.broadcasts("com.lorrafen.intent.Agave_force_Service") > 0);
    }

    /** Job 35: the general options; debugging also turns on the app's debug mode. */
    @Test
    public void generalOptionsFollowTheirToggles() {
        Activity general = screen("General");
        assertEquals("Debugging is off", summary(general, "Debugging"));

        SettingsScreens.tap(general, "Debugging");
        SettingsScreens.tap(general, "Button Feedback");
        SettingsScreens.tap(general, "Compressed Variables");

        assertEquals("Debugging is on", summary(general, "Debugging"));
        assertTrue(AgaveApplication.getInstance().paused);
        assertEquals("Button feedback is off", summary(general, "Button Feedback"));
        assertFalse(AgavePrefs.getBoolean(general.getString(R.string.pref_button_feedback_key), true, general));
        assertEquals("Variables shown compressed", summary(general, "Compressed Variables"));
    }

    /** Job 36: the status notification goes and comes back with its toggle; the battery alert level is picked. */
    @Test
    public void notificationOptionsHideTheStatusAndPickTheBatteryLevel() {
        Activity notifications = screen("Notifications");
        NotificationManager manager = (NotificationManager) notifications.getSystemService(Context.NOTIFICATION_SERVICE);

        SettingsScreens.tap(notifications, "Status Notification");
        assertEquals("Status notification is hidden", summary(notifications, "Status Notification"));
        assertNull(shadowOf(manager).getNotification(100));
        SettingsScreens.tap(notifications, "Status Notification");
        AppDriver.idleFor(200);
        assertEquals("Status notification is shown", summary(notifications, "Status Notification"));
        assertEquals("Agave Service Running", shadowOf(shadowOf(manager).getNotification(100)).getContentTitle().toString());

        assertFalse(SettingsScreens.entry(notifications, "Battery Alert Level").isEnabled());
        SettingsScreens.tap(notifications, "Battery Alerts");
        SettingsScreens.tap(notifications, "Battery Alert Level");
        pick(notifications, "Battery Alert Level", 3);
        accept(notifications, "Battery Alert Level");
        assertEquals("Alert when a battery is below 20%", summary(notifications, "Battery Alert Level"));
        assertEquals(3, AgavePrefs.getInt(notifications.getString(R.string.pref_battery_monitor_level_key), 0, notifications));
    }

    /** Job 37: the home screen timeout is picked on its wheel and turned off with the return option. */
    @Test
    public void startupOptionsPickTheHomeTimeout() {
        Activity startup = screen("Startup");
        assertEquals("2 min", summary(startup, "Home Screen Timeout"));

        SettingsScreens.tap(startup, "Home Screen Timeout");
        pick(startup, "Home Screen Timeout", 4);
        accept(startup, "Home Screen Timeout");
        assertEquals("1 min", summary(startup, "Home Screen Timeout"));
        assertEquals(4, AgavePrefs.getInt(startup.getString(R.string.pref_hometimeout_key), 8, startup));

        SettingsScreens.tap(startup, "Return to Home Screen");
        assertFalse(AgavePrefs.getBoolean(startup.getString(R.string.pref_defaulthome_key), true, startup));
        assertFalse(SettingsScreens.entry(startup, "Home Screen Timeout").isEnabled());
    }

    /** Job 38: the data reload fetches everything again from the controller; battery optimisation opens the system list. */
    @Test
    public void dataReloadFetchesEverythingAgain() {
        Activity sync = screen("Data Sync");
        int nodes = new NodeDataSource(sync).listNodes(null, null).size();
        assertTrue(nodes > 0);
        assertTrue(summary(sync, "Battery Optimization").startsWith("Optimized"));

        SettingsScreens.tap(sync, "Reload Data");
        accept(sync, "Reload Data");
        AppDriver.waitUntil("the reload to finish", () -> AppDriver.broadcasts("com.lorrafen.intent.PRI_SYNC_COMPLETE") > 0);

        String asked = driver.controller.requests().toString();
        assertTrue(asked, asked.contains("GET /rest/programs") && asked.contains("GET /rest/vars/get/1") && asked.contains("GET /rest/vars/get/2"));
        assertEquals(nodes, new NodeDataSource(sync).listNodes(null, null).size());
        assertNull(AppDriver.dialog());

        SettingsScreens.tap(sync, "Battery Optimization");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(AppDriver.app()).getNextStartedActivity().getAction());
    }

    /**
     * Job 39: the reset deletes the local data and settings and shows its completion notice. The task
     * then ends the process (System.exit) 2 s later to restart the app: the test does not let the
     * main looper's clock run on to it.
     */
    @Test
    public void resetDeletesTheLocalDataAndSettings() {
        Activity sync = screen("Data Sync");
        assertTrue(new NodeDataSource(sync).listNodes(null, null).size() > 0);

        SettingsScreens.tap(sync, "Reset Data");
        accept(sync, "Reset Data");
        AppDriver.waitUntil("the reset to finish", () -> AppDriver.dialog() != null
                && AppDriver.screenOf(AppDriver.dialog().getWindow().getDecorView()).contains("Data Reset Complete"));

        assertNull(new NodeDataSource(sync).listNodes(null, null));
        assertEquals("", AgavePrefs.getUsername(sync));
        assertTrue(AgavePrefs.getAddrIdx(sync) <= 0);
        assertFalse(AgaveStatus.isConfigured(sync));
    }

    /** Job 40: opting in to data tracking and analytics; the screens then send usage hits. */
    @Test
    public void privacyOptionsTurnOnTrackingAndAnalytics() {
        Activity privacy = screen("Privacy");
        Tracker tracker = AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerTarget.APP);
        assertEquals(0, tracker.getHits().size());

        SettingsScreens.tap(privacy, "Data Tracking");
        SettingsScreens.tap(privacy, "Analytics");

        assertTrue(AgavePrefs.getDefaultBoolean(privacy.getString(R.string.pref_allowtrial_key), false, privacy));
        assertTrue(AgavePrefs.getDefaultBoolean(privacy.getString(R.string.pref_analytics_key), false, privacy));
        Activity account = SettingsScreens.follow(SettingsScreens.open(privacy), "Account");
        assertFalse(SettingsScreens.entries(account).contains("Family Logon"));
        List<java.util.Map<String, String>> hits = tracker.getHits();
        assertEquals("SettingsActivity", hits.get(hits.size() - 1).get("&cd"));
    }

    /** Job 40, paid: turning data tracking off pauses the live connection and tells the screens. */
    @Test
    public void turningDataTrackingOffPausesTheLiveConnection() {
        buy("agave_app_full_acess");
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        AppDriver.runServicesUntil("the subscription", () -> AppDriver.broadcasts("com.lorrafen.intent.PRI_SYNC_COMPLETE") > 0);
        assertNotNull(AgaveApplication.getInstance().token);
        Activity privacy = SettingsScreens.follow(SettingsScreens.open(home), "Privacy");

        SettingsScreens.tap(privacy, "Data Tracking");
        assertFalse(AppDriver.broadcasts("com.lorrafen.intent.NO_SYNC_ACTIVE") > 0);
        SettingsScreens.tap(privacy, "Data Tracking");

        assertFalse(AgavePrefs.getDefaultBoolean(privacy.getString(R.string.pref_allowtrial_key), false, privacy));
        assertTrue(AppDriver.broadcasts("com.lorrafen.intent.NO_SYNC_ACTIVE") > 0);
    }
}
