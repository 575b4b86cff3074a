package com.lorrafen.apps.agave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.CheckBox;

import com.lorrafen.apps.agave.services.SubscriptionAlarmService;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 4-12, 14 and 17-21: the app's shell (drawer, toolbar, back, idle return, PIN relock) and the
 * prompts and dialogs it shows, from the app's start against the stand-ins. Tested elsewhere: 13
 * (RefreshJobTest), 15 (FamilyJobsTest), 16 (DeviceJobsTest, auto detect), 22 (BackgroundJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest extends WithStandIns {

    private static void setDefault(int key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit()
                .putBoolean(AppDriver.app().getString(key), value).commit();
    }

    private static MenuItem drawerItem(Activity screen, int id) {
        return ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /** Picks a drawer entry; returns the intent of the screen it starts (null if none). */
    private static Intent pick(Activity screen, int id) {
        ((MainActivity) screen).onNavigationItemSelected(drawerItem(screen, id));
        AppDriver.idle();
        return shadowOf(AppDriver.app()).getNextStartedActivity();
    }

    private static MenuItem toolbarItem(Activity screen, int id) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        return menu == null ? null : menu.findItem(id);
    }

    /** The newest showing dialog that shows the text, or null. */
    private static Dialog shown(String text) {
        java.util.List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && AppDriver.screenOf(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** Taps "Got it" on the first-use hint showing over the screen, if one shows. */
    private static void gotIt() {
        AppDriver.idleFor(300);
        android.view.View hint = AgaveApplication.getInstance().analytics;
        if (hint != null && hint.isShown()) {
            java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
            hint.findViewsWithText(found, hint.getContext().getString(R.string.showcase_got_it), android.view.View.FIND_VIEWS_WITH_TEXT);
            assertTrue(found.get(0).performClick());
            AppDriver.idle();
        }
    }

    /** A finger's tap on a view: down, then up at its centre. */
    private static void tap(android.view.View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle();
    }

    // 4: the drawer opens each section; the licensed sections show only with their licence.
    @Test
    public void theDrawerOpensTheSectionsItsLicenceAllows() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        assertFalse(drawerItem(home, R.id.action_show_programs).isVisible());
        assertFalse(drawerItem(home, R.id.action_show_thermostats).isVisible());
        assertFalse(drawerItem(home, R.id.action_show_flora).isVisible());
        assertEquals(NodesActivity.class.getName(), pick(home, R.id.action_show_nodes).getComponent().getClassName());
        Intent scenes = pick(home, R.id.action_show_scenes);
        assertEquals("Scenes", scenes.getStringExtra("com.lorrafen.intent.CATEGORY"));
        assertEquals(RoomsActivity.class.getName(), pick(home, R.id.action_show_folders).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), pick(home, R.id.action_settings).getComponent().getClassName());

        // bought in the store; the app reloads its purchases, as after a purchase
        buy("agave_app_full_acess");
        FeatureAuthManager.getInstance(home).refresh();
        AppDriver.idle();
        Activity again = AppDriver.startAndFollow(null);
        assertTrue(drawerItem(again, R.id.action_show_programs).isVisible());
        assertTrue(drawerItem(again, R.id.action_show_thermostats).isVisible());
        assertTrue(drawerItem(again, R.id.action_show_flora).isVisible());
        assertEquals(ProgramVars.class.getName(), pick(again, R.id.action_show_programs).getComponent().getClassName());
        // two thermostats: their list; one irrigation module: its screen directly
        assertEquals("Thermostat", pick(again, R.id.action_show_thermostats).getStringExtra("com.lorrafen.intent.CATEGORY"));
        assertEquals(FloraActivity.class.getName(), pick(again, R.id.action_show_flora).getComponent().getClassName());
    }

    // 5: support mail goes to a mail app through a chooser; with none, a notice.
    @Test
    public void supportMailGoesThroughAMailApp() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        assertNull(pick(home, R.id.action_support));
        assertEquals("No apps to share !", AppDriver.toast());

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.google.android.gm";
        mail.activityInfo.name = "com.google.android.gm.ComposeActivity";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        Intent chooser = pick(home, R.id.action_support);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent message = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", message.getComponent().getPackageName());
        assertEquals("support@helpdesk.example", message.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    // 6: the nav header opens the profile list (unpaid it sends back home: PinAndProfileJobsTest).
    @Test
    public void theNavHeaderOpensTheProfiles() {
        buy("agave_app_full_acess");
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.nav_header_profile_name).performClick();
        AppDriver.pause(home);
        Activity profiles = AppDriver.next(500);
        assertEquals(1, profiles.getIntent().getIntExtra("profile", 0));
        AppDriver.idle();
        assertTrue(AppDriver.screen(profiles), AppDriver.screen(profiles).contains("Profile List"));
        assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
    }

    // 7, 8: the connection shows in the toolbar; its icon refreshes the devices; a lost controller turns it off.
    @Test
    public void theConnectionIconShowsTheStateAndRefreshes() throws Exception {
        buy("agave_app_full_acess");
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        assertFalse("no connection yet", toolbarItem(home, R.id.menuRefreshPrimary).isVisible());
        MenuItem primary = toolbarItem(home, R.id.menuRefreshPrimary);
        AppDriver.runServicesUntil("the connection shown", () -> primary.isVisible()
                && shadowOf(primary.getIcon()).getCreatedFromResId() == R.drawable.ic_subscription_primary_on_48dp);

        int reads = java.util.Collections.frequency(driver.controller.requests(), "GET /rest/nodes");
        home.onOptionsItemSelected(primary);
        AppDriver.waitUntil("the devices read again",
                () -> java.util.Collections.frequency(driver.controller.requests(), "GET /rest/nodes") == reads + 1);

        driver.controller.stop();
        AppDriver.runServicesUntil("the guard released", () -> !AgaveApplication.getInstance().loggedIn);
        assertTrue(AppDriver.runJob(SubscriptionAlarmService.class));
        AppDriver.runServicesUntil("the connection off", () -> !toolbarItem(home, R.id.menuRefreshPrimary).isVisible());
        assertEquals(R.drawable.ic_subscription_primary_off_48dp,
                shadowOf(toolbarItem(home, R.id.menuRefreshPrimary).getIcon()).getCreatedFromResId());
    }

    // 9: in debug mode the toolbar offers the debug log by mail; without storage access it asks for it.
    @Test
    public void theDebugLogIsMailedWithStorageAccess() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        assertFalse(toolbarItem(home, R.id.menuReport).isVisible());

        // General settings: debug on
        AgavePrefs.setBoolean(home.getString(R.string.pref_enable_debug_key), true, home);
        Activity debug = AppDriver.startAndFollow(null);
        MenuItem report = toolbarItem(debug, R.id.menuReport);
        assertTrue(report.isVisible());
        debug.onOptionsItemSelected(report);
        assertTrue(java.util.Arrays.asList(shadowOf(debug).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // the system's permission prompt, no mail
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(AppDriver.app()).getNextStartedActivity().getAction());
        assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());

        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        debug.onOptionsItemSelected(report);
        Intent chooser = shadowOf(AppDriver.app()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Agave Debug Log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    // 10: back on Home asks Exit / Minimize / Cancel; Minimize with "don't ask" leaves, and the next back just leaves.
    @Test
    public void backOnHomeOffersToMinimiseAndRemembersTheChoice() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        gotIt();
        home.onBackPressed();
        Dialog exit = shown(home.getString(R.string.dialog_exit_msg));
        assertNotNull(exit);
        String buttons = AppDriver.screenOf(exit.getWindow().getDecorView());
        assertTrue(buttons, buttons.contains("Exit") && buttons.contains("Minimize") && buttons.contains("Cancel"));
        press(exit, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        exit = shown(home.getString(R.string.dialog_exit_msg));
        ((CheckBox) exit.findViewById(R.id.skip)).setChecked(true);
        press(exit, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(home.isFinishing());
        assertEquals(2, AgavePrefs.getInt(home.getString(R.string.pref_confirm_exit_choice_key), 0, home));

        Activity again = AppDriver.startAndFollow(null);
        gotIt();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertNull(shown(home.getString(R.string.dialog_exit_msg)));
    }

    // 11: a swipe to the right goes back; holding back jumps home, a short press only goes back.
    @Test
    public void swipeGoesBackAndALongBackGoesHome() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        Intent devicesScreen = pick(home, R.id.action_show_nodes);
        AppDriver.pause(home);

        Activity devices = AppDriver.launch(devicesScreen);
        devices.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.idleFor(100);
        devices.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.idleFor(300);
        assertTrue(devices.isFinishing());
        assertNull("a short press", shadowOf(AppDriver.app()).getNextStartedActivity());

        devices = AppDriver.launch(devicesScreen);
        devices.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.idleFor(300);
        assertEquals(HomeActivity.class.getName(), shadowOf(AppDriver.app()).getNextStartedActivity().getComponent().getClassName());

        devices = AppDriver.launch(devicesScreen);
        gotIt();
        long t = SystemClock.uptimeMillis();
        devices.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        devices.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 505, 0));
        devices.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 600, 510, 0));
        assertTrue(devices.isFinishing());
    }

    // 12: a screen left idle longer than the home timeout returns to Home.
    @Test
    public void anIdleScreenReturnsHome() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        Intent devicesScreen = pick(home, R.id.action_show_nodes);
        AppDriver.pause(home);
        Activity devices = AppDriver.launch(devicesScreen);
        AppDriver.pause(devices);
        AppDriver.resume(devices);
        assertFalse("back at once: stays", devices.isFinishing());

        // Startup settings: return to Home off; the user comes back after the timeout (8 x 15 s)
        AgavePrefs.setBoolean(home.getString(R.string.pref_defaulthome_key), false, home);
        AppDriver.pause(devices);
        AgaveApplication.getInstance().timestamp -= 8 * 15000 + 1000;
        AppDriver.resume(devices);
        assertFalse(devices.isFinishing());

        AgavePrefs.setBoolean(home.getString(R.string.pref_defaulthome_key), true, home);
        AppDriver.pause(devices);
        AgaveApplication.getInstance().timestamp -= 8 * 15000 + 1000;
        AppDriver.resume(devices);
        assertTrue(devices.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(AppDriver.app()).getNextStartedActivity().getComponent().getClassName());
    }

    // 12: with a PIN, leaving the app and coming back asks for the PIN again.
    @Test
    public void leavingWithAPinRelocks() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        // the user sets a PIN: Settings, Account, Require PIN
        Activity account = SettingsScreens.follow(SettingsScreens.open(home), "Account");
        SettingsScreens.tap(account, home.getString(R.string.pref_require_pin));
        Activity setPin = AppDriver.next(1000);
        AppDriver.keyIn(setPin, R.id.firstpin, "2468");
        AppDriver.keyIn(setPin, R.id.verifypin, "2468");
        AppDriver.click(setPin, R.id.btn_save_backup);
        assertEquals("back to the account settings", SettingsActivity.class, AppDriver.next(1000).getClass());
        Activity pin = AppDriver.startAndFollow(null);
        assertEquals(1, pin.getIntent().getIntExtra("verifypin", 0));
        AppDriver.keyIn(pin, R.id.firstpin, "2468");
        AppDriver.click(pin, R.id.btnGo);
        Activity unlocked = AppDriver.next(500);
        assertEquals(HomeActivity.class, unlocked.getClass());
        // the Settings index, opened from the drawer with no extras, relocks the same way
        Activity settings = SettingsScreens.open(unlocked);
        AppDriver.pause(settings);
        AppDriver.idleFor(200);
        AppDriver.resume(settings);
        assertEquals(1, shadowOf(AppDriver.app()).getNextStartedActivity().getIntExtra("verifypin", 0));
        AppDriver.pause(unlocked);
        AppDriver.idleFor(200);
        AppDriver.resume(unlocked);
        Intent relock = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), relock.getComponent().getClassName());
        assertEquals(1, relock.getIntExtra("verifypin", 0));
    }

    // 14: with family sharing, a failed licence check (the cloud refuses) shows the permissions dialog; Purchase opens the account.
    @Test
    public void aRefusedLicenceCheckShowsThePermissionsDialog() {
        buy("agave_app_family_access_00");
        // privacy choices made earlier: data use allowed, the consent screen done
        setDefault(R.string.pref_allowtrial_key, true);
        setDefault(R.string.pref_gpdm_key, true);
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        AppDriver.waitUntil("the licence check", () -> driver.cloud.requests().toString().contains("/agave/v2/authorized"));
        AppDriver.waitUntil("the dialog", () -> {
            AppDriver.idleFor(500);
            return shown(home.getString(R.string.dialog_agave_permissions_msg)) != null;
        });
        assertTrue(driver.cloud.requests().toString().contains("/agave/v2/family/get/count"));
        Dialog permissions = shown(home.getString(R.string.dialog_agave_permissions_msg));
        assertFalse("no family to join", AppDriver.screenOf(permissions.getWindow().getDecorView()).contains("Join"));

        press(permissions, DialogInterface.BUTTON_POSITIVE);
        Intent account = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), account.getComponent().getClassName());
        assertEquals("account", account.getStringExtra("view"));
    }

    // 14: a saved login the connection service cannot decrypt: the dialog leads to the logon screen.
    @Test
    public void anUnreadableLoginLeadsToTheLogonScreen() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        // the same notice from another installed app is not taken
        android.content.pm.PackageInfo other = new android.content.pm.PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new android.content.pm.ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(home.getPackageManager()).installPackage(other);
        try {
            home.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("com.lorrafen.intent.Agave_encryption_failure").putExtra("isy_connection_type", "login"));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        AppDriver.idle();
        assertNull(shown(home.getString(R.string.dialog_agave_corrupt_login, "login")));

        home.sendBroadcast(new Intent("com.lorrafen.intent.Agave_encryption_failure").putExtra("isy_connection_type", "login"));
        AppDriver.idle();
        Dialog corrupt = shown(home.getString(R.string.dialog_agave_corrupt_login, "login"));
        assertNotNull(AppDriver.screen(home), corrupt);
        press(corrupt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(AuthActivity.class.getName(), shadowOf(AppDriver.app()).getNextStartedActivity().getComponent().getClassName());
    }

    // 17: with family sharing and no consent yet, the privacy screen comes up; its choices are kept.
    @Test
    public void thePrivacyConsentComesUpAndKeepsTheChoices() {
        buy("agave_app_family_access_00");
        setDefault(R.string.pref_allowtrial_key, true);
        driver.signIn(AppDriver.startAndFollow(null));
        AppDriver.idleFor(2000);
        Activity consent = AppDriver.next(500);
        assertEquals(GPDMActivity.class, consent.getClass());

        tap(consent.findViewById(R.id.google_analytics_cbx));
        AppDriver.click(consent, R.id.continue_btn);
        assertTrue(AgavePrefs.getDefaultBoolean(consent.getString(R.string.pref_gpdm_key), false, consent));
        assertTrue(AgavePrefs.getDefaultBoolean(consent.getString(R.string.pref_analytics_key), false, consent));
    }

    // 18: the message of the day shows until acknowledged; after OK it is not shown again.
    @Test
    public void theMessageOfTheDayShowsUntilAcknowledged() {
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().putString("pref_motd_number", "0").commit();
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        AppDriver.idleFor(3000);
        // each Home fetches it: the fresh install's, which sent the user to the login screen, and the signed-in one
        AppDriver.waitUntil("the message twice", () -> {
            AppDriver.idleFor(100);
            return ShadowDialog.getShownDialogs().stream()
                    .filter(d -> AppDriver.screenOf(d.getWindow().getDecorView()).contains("Message from Agave")).count() == 2;
        });
        Dialog motd = shown("Message from Agave");
        assertTrue(AppDriver.screenOf(motd.getWindow().getDecorView()).contains("This message comes from the local message-of-the-day stand-in"));
        while ((motd = shown("Message from Agave")) != null) {
            press(motd, DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals("1", AgavePrefs.getDefaultString("pref_motd_number", "0", home));

        AppDriver.startAndFollow(null);
        AppDriver.idleFor(3000);
        AppDriver.waitUntil("the next fetch", () -> driver.motd.requests().contains("GET /agave/motd/get/1"));
        AppDriver.idleFor(100);
        assertNull(shown("Message from Agave"));
    }

    // 19: a newer version on the server offers the upgrade in the store.
    @Test
    public void aNewerVersionOffersTheUpgrade() {
        driver.motd.setVersion(505);
        driver.signIn(AppDriver.startAndFollow(null));
        AppDriver.waitUntil("the upgrade offer", () -> shown("Upgrade Agave") != null);
        press(shown("Upgrade Agave"), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals("market://details?id=com.lorrafen.apps.agave", store.getDataString());
    }

    // 20: after 30 launches over 25 days, the rating prompt; Later starts the count again.
    @Test
    public void theRatingPromptComesAfterEnoughUse() {
        // a month of use: 27 launches since the first, 26 days ago (the start and the sign-in add 2)
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit()
                .putLong("launch_count", 27)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 26L * 24 * 3600 * 1000).commit();
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        assertEquals(29, AgavePrefs.getDefaultLong("launch_count", 0, home));
        assertNull("29 launches", shown("Rate Agave"));

        AppDriver.startAndFollow(null);
        Dialog rate = shown("Rate Agave");
        assertNotNull(rate);
        press(rate, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, AgavePrefs.getDefaultLong("launch_count", -1, home));
    }

    // 21: with the Twitter app installed, a later return to Home asks to follow; any answer ends it.
    @Test
    public void theFollowPromptComesOnALaterReturnHome() {
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(AppDriver.app().getPackageManager()).installPackage(twitter);
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        gotIt();
        AppDriver.pause(home);
        AppDriver.resume(home);
        AppDriver.idleFor(1100);
        Dialog follow = shown("Follow Agave");
        assertNotNull(follow);
        while ((follow = shown("Follow Agave")) != null) {
            press(follow, DialogInterface.BUTTON_NEUTRAL);
        }
        assertTrue(AgavePrefs.getBoolean(home.getString(R.string.pref_agave_twitter_check), false, home));

        AppDriver.pause(home);
        AppDriver.resume(home);
        AppDriver.idleFor(1100);
        assertNull(shown("Follow Agave"));
    }
}
