package com.lorrafen.apps.agave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.EditText;

import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.receivers.NetworkChangeReceiver;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.AgaveStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1-3, 23 and 24: the app starts from its launcher and signs in to the controller stand-in (the PIN gate of job 2: PinAndProfileJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends WithStandIns {

    private static final String LAMP = "1A 2B 3C 1";
    private static final String EVENING = "2001";

    @After
    public void forgetTheDiscoveryAddress() {
        System.clearProperty("agave.ssdp.address");
        System.clearProperty("agave.ssdp.port");
    }

    /** Fills the login form key by key as a user types it, with the given password, and taps Sign in. */
    private void typeLogin(Activity login, String password) {
        AppDriver.keyIn(login, R.id.isyurl, "127.0.0.1");
        AppDriver.keyIn(login, R.id.port, String.valueOf(driver.controller.port()));
        AppDriver.keyIn(login, R.id.userName, driver.controller.user());
        AppDriver.keyIn(login, R.id.passWord, password);
        AppDriver.click(login, R.id.sign_in_button);
    }

    /** Whether a showing dialog shows this text (the message-of-the-day dialog may come up over it). */
    private static boolean dialogShows(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && AppDriver.screenOf(dialog.getWindow().getDecorView()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Whether Home's toolbar shows the primary connection as on (its status icon). */
    private static boolean primaryShownOn() {
        MenuItem status = AgaveApplication.getInstance().menu.findItem(R.id.menuRefreshPrimary);
        return status.isVisible() && status.getIcon() != null
                && shadowOf(status.getIcon()).getCreatedFromResId() == R.drawable.ic_subscription_primary_on_48dp;
    }

    // 1: the program's start opens the database, schedules its background jobs and listens for the network.
    @Test
    public void startingTheProgramSchedulesItsJobsAndListensForTheNetwork() {
        assertTrue(AppDriver.app() instanceof AgaveApplication);
        assertTrue(AppDriver.app().getDatabasePath("agave.db").exists());

        AlarmManager alarms = (AlarmManager) AppDriver.app().getSystemService(Context.ALARM_SERVICE);
        List<String> jobs = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            jobs.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
        }
        // no family member code on a fresh install: the owner's family check, not the member's
        Set<String> expected = new TreeSet<>(java.util.Arrays.asList(".services.FamilyManagerAlarmService",
                ".services.WatchDogAlarm", ".services.SubscriptionAlarmService", ".services.StatisticsService"));
        assertEquals(expected, new TreeSet<>(jobs));
        assertEquals(jobs.toString(), 5, jobs.size()); // statistics: once now and recurring

        IntentFilter filter = null;
        for (ShadowApplication.Wrapper receiver : shadowOf(AppDriver.app()).getRegisteredReceivers()) {
            if (receiver.getBroadcastReceiver() instanceof NetworkChangeReceiver) {
                filter = receiver.getIntentFilter();
            }
        }
        assertNotNull(filter);
        assertTrue(filter.hasAction("android.net.conn.CONNECTIVITY_CHANGE"));
        assertTrue(filter.hasAction("com.lorrafen.intent.Agave_force_Service"));
        assertEquals(6, filter.countActions());
    }

    // 2, 23: a fresh install goes from the splash through Home to the login screen; signing in
    // reads the controller, saves the logon and starts the connection, which an unpaid app may not open.
    @Test
    public void freshInstallEndsOnTheLoginScreenAndSignsIn() {
        List<String> screens = new ArrayList<>();
        Activity login = AppDriver.startAndFollow(screens);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(3, screens.size());
        assertTrue(screens.get(1), screens.get(1).startsWith("HomeActivity:"));
        assertFalse(AgaveStatus.isConfigured(login));

        typeLogin(login, driver.controller.password());
        Activity home = AppDriver.awaitNext("the home screen after signing in");
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(AppDriver.screen(home), AppDriver.screen(home).contains("No favorites"));
        List<String> requests = driver.controller.requests();
        assertTrue(requests.toString(), requests.indexOf("GET /rest/config") < requests.indexOf("GET /rest/nodes"));
        assertTrue(AgaveStatus.isConfigured(home));
        assertEquals(driver.controller.user(), AgavePrefs.getUsername(home));

        // SubscriptionManager starts ConnectionService, which stops at the licence check
        AppDriver.runServicesUntil("the limited-access notice", () -> AppDriver.broadcasts("com.lorrafen.intent.Agave_limited_Access") > 0);
        assertTrue(driver.controller.subscriptionIds().isEmpty());
        assertFalse(primaryShownOn());
        // no licence at all: no limited-access dialog either (that one is for a local-only licence)
        assertFalse(dialogShows(home.getString(R.string.dialog_agave_limit_permissions)));
    }

    // 23, 104: with the test's own purchase, the connection opens the controller's event subscription.
    @Test
    public void aPurchasedAppOpensTheEventSubscriptionAfterSigningIn() {
        buy("agave_app_full_acess");
        Activity login = AppDriver.startAndFollow(null);
        typeLogin(login, driver.controller.password());
        AppDriver.awaitNext("the home screen after signing in");

        AppDriver.runServicesUntil("the event subscription", () -> AppDriver.broadcasts("com.lorrafen.intent.PRI_SYNC_COMPLETE") > 0);
        assertEquals(1, driver.controller.openSubscriptions().size());
        assertTrue(primaryShownOn());
    }

    // 23: a local-only licence may not reach this address (not site-local): the limited-access notice.
    @Test
    public void aLocalOnlyLicenceShowsTheLimitedAccessNotice() {
        buy("agave_app_limited_01");
        Activity home = driver.signIn(AppDriver.startAndFollow(null));

        AppDriver.runServicesUntil("the limited-access notice",
                () -> dialogShows(home.getString(R.string.dialog_agave_limit_permissions)));
        assertTrue(driver.controller.subscriptionIds().isEmpty());
    }

    // 23: empty and wrong entries keep the login screen and save nothing.
    @Test
    public void wrongEntriesShowTheLoginFailure() {
        Activity login = AppDriver.startAndFollow(null);

        AppDriver.keyIn(login, R.id.userName, driver.controller.user());
        AppDriver.click(login, R.id.sign_in_button);
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.passWord)).getError().toString());

        AppDriver.keyIn(login, R.id.passWord, driver.controller.password());
        AppDriver.keyIn(login, R.id.isyurl, "my.isy.io");
        AppDriver.click(login, R.id.sign_in_button);
        assertEquals(login.getString(R.string.error_invalid_url), ((EditText) login.findViewById(R.id.isyurl)).getError().toString());
        assertTrue(driver.controller.requests().isEmpty());

        ((EditText) login.findViewById(R.id.userName)).setText("");
        ((EditText) login.findViewById(R.id.passWord)).setText("");
        ((EditText) login.findViewById(R.id.isyurl)).setText("");
        typeLogin(login, "not-" + driver.controller.password());
        AppDriver.waitUntil("the login failure", () -> login.getString(R.string.login_failed_try_again).equals(AppDriver.toast()));
        assertTrue(driver.controller.requests().contains("GET /rest/config"));
        assertFalse(driver.controller.requests().contains("GET /rest/nodes"));
        assertTrue(login.findViewById(R.id.btnSendLog).isShown());
        assertTrue(login.findViewById(R.id.sign_in_button).isShown());
        assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
        assertFalse(AgaveStatus.isConfigured(login));
    }

    // 24: Locate finds the controller on the network and fills in its address.
    @Test
    public void locateFindsTheControllerAndFillsItsAddress() throws Exception {
        System.setProperty("agave.ssdp.address", "127.0.0.1");
        System.setProperty("agave.ssdp.port", String.valueOf(driver.controller.enableDiscovery()));
        Activity login = AppDriver.startAndFollow(null);

        AppDriver.click(login, R.id.imageLocate);
        AppDriver.idleFor(1000);
        AppDriver.waitUntil("the discovery answer", () -> AppDriver.dialog() != null);
        assertTrue(AppDriver.screen(login), AppDriver.screen(login).contains("ISY detected at 127.0.0.1"));
        ((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("127.0.0.1", ((EditText) login.findViewById(R.id.isyurl)).getText().toString());

        AppDriver.keyIn(login, R.id.port, String.valueOf(driver.controller.port()));
        AppDriver.keyIn(login, R.id.userName, driver.controller.user());
        AppDriver.keyIn(login, R.id.passWord, driver.controller.password());
        AppDriver.click(login, R.id.sign_in_button);
        assertEquals(HomeActivity.class, AppDriver.awaitNext("the home screen after signing in").getClass());
    }

    // 3: Home shows the favourites with the controller's state.
    @Test
    public void homeShowsTheFavourites() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        FavoritesDataSource favourites = new FavoritesDataSource(home);
        favourites.insertFavorite(LAMP, 1);
        favourites.insertFavorite(EVENING, 0);

        home = AppDriver.startAndFollow(null);
        assertEquals(HomeActivity.class, home.getClass());
        String screen = AppDriver.screen(home);
        assertTrue(screen, screen.contains("Kitchen Lights | Off"));
        assertTrue(screen, screen.contains("Evening"));
        assertFalse(screen, screen.contains("No favorites"));
    }
}
