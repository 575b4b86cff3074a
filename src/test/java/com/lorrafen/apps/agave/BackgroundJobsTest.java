package com.lorrafen.apps.agave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.services.FamilyManagerAlarmService;
import com.lorrafen.apps.agave.services.HandheldWearableMessageListenerService;
import com.lorrafen.apps.agave.services.StatisticsService;
import com.lorrafen.apps.agave.services.SubscriptionAlarmService;
import com.lorrafen.apps.agave.services.SubscriptionManager;
import com.lorrafen.apps.agave.services.WatchDogAlarm;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.servers.ControllerStandIn;

/**
 * Jobs 102-112 and 114 (115 runs in SettingsJobsTest): live updates, the background services and jobs, their notifications
 * and receivers, from the app's start against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends WithStandIns {

    private static final String LAMP = "1A 2B 3C 1";

    /** Signs in on a fresh install, marks the lamp a favourite and starts the app again: Home shows it. */
    private Activity homeWithLampFavourite() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        new FavoritesDataSource(home).insertFavorite(LAMP, 1);
        return AppDriver.startAndFollow(null);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // 103, 104: the controller connection with its event subscription keeps the open screen live.
    @Test
    public void aChangeOnTheControllerShowsOnTheOpenHomeScreen() {
        buy("agave_app_full_acess");
        final Activity home = homeWithLampFavourite();
        AppDriver.runServicesUntil("the subscription", () -> AppDriver.broadcasts("com.lorrafen.intent.PRI_SYNC_COMPLETE") > 0);
        assertEquals(1, driver.controller.openSubscriptions().size());
        assertTrue(AppDriver.screen(home), AppDriver.screen(home).contains("Kitchen Lights | Off"));

        driver.controller.setStatus(LAMP, 255);
        AppDriver.runServicesUntil("the lamp on screen", () -> AppDriver.screen(home).contains("Kitchen Lights | On"));
    }

    // 114: after connecting, the favourites are read again from the controller.
    @Test
    public void favouritesAreRefreshedAfterConnecting() {
        buy("agave_app_full_acess");
        final Activity home = homeWithLampFavourite();
        assertTrue(AppDriver.screen(home), AppDriver.screen(home).contains("Kitchen Lights | Off"));
        // changed while the app was not connected: no event tells it
        driver.controller.setStatus(LAMP, 255);

        AppDriver.runServicesUntil("the refreshed favourite", () -> AppDriver.screen(home).contains("Kitchen Lights | On"));
        assertTrue(driver.controller.requests().contains("GET /rest/nodes/" + LAMP));
    }

    // 102: a network change starts the subscription service, once the app is configured.
    @Test
    public void aNetworkChangeStartsTheSubscriptionService() {
        Activity login = AppDriver.startAndFollow(null);
        AppDriver.runStartedServices();
        login.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.idle();
        assertNull("not configured: nothing starts", shadowOf(AppDriver.app()).getNextStartedService());

        driver.signIn(login);
        AppDriver.runStartedServices();
        AgaveApplication.getInstance().connected = false;
        login.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.idle();
        Intent started = shadowOf(AppDriver.app()).getNextStartedService();
        assertEquals(SubscriptionManager.class.getName(), started.getComponent().getClassName());
        assertEquals("CONNECTIVITY", started.getStringExtra("TYPE"));
    }

    // 105, 104: the reconnect tick (scheduled at start) connects again after the controller was away.
    @Test
    public void theReconnectTickConnectsAgainAfterTheControllerRestarts() throws Exception {
        buy("agave_app_full_acess");
        driver.signIn(AppDriver.startAndFollow(null));
        AppDriver.runServicesUntil("the subscription", () -> AppDriver.broadcasts("com.lorrafen.intent.PRI_SYNC_COMPLETE") > 0);
        int port = driver.controller.port();
        driver.controller.stop();
        ControllerStandIn restarted = restartOn(port);
        try {
            // the reconnect guard of the last run is released, and the lost subscription noticed
            AppDriver.runServicesUntil("the guard released", () -> !AgaveApplication.getInstance().loggedIn);
            assertTrue(AppDriver.runJob(SubscriptionAlarmService.class));
            AppDriver.runServicesUntil("a new subscription", () -> restarted.openSubscriptions().size() == 1);
        } finally {
            restarted.stop();
        }
    }

    /** The controller back on its port (a socket elsewhere on this machine may hold it for a moment). */
    private static ControllerStandIn restartOn(int port) throws Exception {
        for (int attempt = 1; ; attempt++) {
            try {
                return new ControllerStandIn(new File(ControllerStandIn.DEFAULT_DATA), port, 2).start();
            } catch (java.net.BindException e) {
                if (attempt == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    // 106, 107: the battery watchdog posts an alert; swiping it away stamps the check.
    @Test
    public void theBatteryWatchdogAlertsAndItsDismissalIsRemembered() throws Exception {
        buy("agave_app_full_acess");
        driver.signIn(AppDriver.startAndFollow(null));
        // Notifications settings: battery alerts on, level index 18 (below 95 %)
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit()
                .putBoolean(AppDriver.app().getString(R.string.pref_battery_monitor_enabled_key), true)
                .putInt(AppDriver.app().getString(R.string.pref_battery_monitor_level_key), 18)
                .commit();

        assertTrue(AppDriver.runJob(WatchDogAlarm.class));
        AppDriver.waitUntil("the alert", () -> shadowOf(notifications()).getNotification(101) != null);
        Notification alert = shadowOf(notifications()).getNotification(101);
        assertEquals("Agave Alerts", alert.extras.getString(Notification.EXTRA_TITLE));
        String lines = java.util.Arrays.toString(alert.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertTrue(lines, lines.contains("Front Door Lock battery is 80%"));

        String key = AppDriver.app().getString(R.string.pref_battery_last_check_key);
        long before = System.currentTimeMillis();
        alert.deleteIntent.send();
        AppDriver.idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).getLong(key, 0) >= before);
    }

    // 108: swiping the status notification away reaches the subscription service.
    @Test
    public void dismissingTheStatusNotificationReachesTheService() throws Exception {
        buy("agave_app_full_acess");
        driver.signIn(AppDriver.startAndFollow(null));
        AppDriver.runServicesUntil("the subscription", () -> AppDriver.broadcasts("com.lorrafen.intent.PRI_SYNC_COMPLETE") > 0);
        Notification status = shadowOf(notifications()).getNotification(100);
        assertNotNull("the status notification", status);
        assertEquals("Agave Service Running", status.extras.getString(Notification.EXTRA_TITLE));

        status.deleteIntent.send();
        AppDriver.idle();
        assertTrue(AppDriver.broadcasts("com.lorrafen.intent.Agave_notification_swipe") > 0);
    }

    // 109 and 22: the usage statistics give launcher shortcuts; one opens the item's screen.
    @Test
    public void usageStatisticsGiveALauncherShortcut() {
        buy("agave_app_full_acess");
        Activity home = homeWithLampFavourite();
        // uses a minute apart count once each; the first two fall in the same minute and count once
        for (int use = 0; use < 22; use++) {
            if (use > 1) {
                com.lorrafen.apps.agave.database.AgaveDatabase.getInstance(AppDriver.app()).getWritableDatabase()
                        .execSQL("UPDATE agave_stats SET timestamp = datetime(timestamp, '-1 minute')");
            }
            android.support.v7.widget.RecyclerView list = home.findViewById(R.id.recycler_view);
            android.view.View row = list.findViewHolderForAdapterPosition(0).itemView;
            if (!row.findViewById(R.id.nodeImage).performClick()) {
                row.performClick();
            }
            Activity details = AppDriver.next(500);
            assertEquals(DetailsActivity.class, details.getClass());
            AppDriver.idle();
            details.finish();
        }
        assertEquals(21, new com.lorrafen.apps.agave.data.store.StatsDataSource(AppDriver.app()).countStats());
        assertTrue(AppDriver.runJob(StatisticsService.class));
        List<ShortcutInfo> shortcuts = AppDriver.app().getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals("Kitchen Lights", shortcuts.get(0).getShortLabel().toString());

        Activity opened = AppDriver.launch(shortcuts.get(0).getIntent());
        assertEquals(DetailsActivity.class, opened.getClass());
        assertTrue(AppDriver.screen(opened), AppDriver.screen(opened).contains(LAMP));
    }

    // 111: the family owner check, unpaid, stops itself and asks the cloud for the members (refused).
    @Test
    public void theFamilyOwnerCheckStopsWithoutALicence() {
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit()
                .putBoolean(AppDriver.app().getString(R.string.pref_allowtrial_key), true).commit();
        driver.signIn(AppDriver.startAndFollow(null));
        assertTrue(AppDriver.runJob(FamilyManagerAlarmService.class));
        AppDriver.waitUntil("the members request", () -> driver.cloud.requests().toString().contains("/agave/v2/family/get/members"));
        assertFalse("cancelled", AppDriver.runJob(FamilyManagerAlarmService.class));
        assertFalse(driver.cloud.requests().toString().contains("/family/set/status"));
    }

    // 112: a watch asks for the favourites; the reply goes to the data layer.
    @Test
    public void aWatchRequestIsAnsweredWithTheFavourites() {
        Activity home = homeWithLampFavourite();
        // the watch's message reaches the service that the manifest's filter names for its path
        Intent message = new Intent(WearableListenerService.ACTION_MESSAGE_RECEIVED,
                android.net.Uri.parse("wear://*" + home.getString(R.string.agave_wear_favorites_path)));
        List<android.content.pm.ResolveInfo> listeners = home.getPackageManager().queryIntentServices(message, 0);
        assertEquals(1, listeners.size());
        assertEquals(HandheldWearableMessageListenerService.class.getName(), listeners.get(0).serviceInfo.name);
        assertTrue(listeners.get(0).serviceInfo.exported);
        message.setClassName(home, listeners.get(0).serviceInfo.name)
                .putExtra(WearableListenerService.EXTRA_PATH, home.getString(R.string.agave_wear_favorites_path));
        home.startService(message);
        AppDriver.runStartedServices();
        String path = home.getString(R.string.agave_wear_send_favorites_path);
        AppDriver.waitUntil("the reply", () -> Wearable.DataApi.getStoredItems().containsKey(path));
        DataMap reply = Wearable.DataApi.getStoredItems().get(path);
        List<DataMap> favourites = reply.getDataMapArrayList(home.getString(R.string.agave_wear_favorites));
        assertEquals(1, favourites.size());
        assertEquals("Kitchen Lights", favourites.get(0).getString("name"));
    }
}
