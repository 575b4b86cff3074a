/*
 * Drives the app's login, logon and connection-order screens through AppDriver and
 * SettingsScreens, and checks each outcome in three places: what the screen shows, which requests
 * the controller and portal servers recorded, and what AgavePrefs and UrlDataSource hold
 * afterwards. Every test starts from the login screen via AppDriver.startAndFollow, and most then
 * sign in with the shared driver before opening Settings. Tests that need a second controller
 * start one themselves and stop it in a finally block, so its port is released even when an
 * assertion fails. Counting recorded requests tells a real verification attempt apart from a form
 * check that stops before any network call.
 */
package com.lorrafen.apps.agave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;


import com.lorrafen.apps.agave.data.store.UrlDataSource;
import com.lorrafen.apps.agave.objects.DeviceEntry;
import com.lorrafen.apps.agave.utils.AgavePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.servers.ControllerStandIn;

/**
 * Jobs 25 and 27-30: the login screen's portal mode and restore link, the controller and portal
 * logon screens and the connection order opened from Settings, against the controller and portal
 * stand-ins; and the checks the sign-in and logon forms make.
 */
@RunWith(RobolectricTestRunner.class)
public class LogonJobsTest extends WithStandIns {

    /**
     * Reads the current text of the EditText with this id; the cast throws ClassCastException if
     * the id names another kind of view.
     */
    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Job 25: portal mode fixes the portal's address, port and SSL; signing in goes through the portal. */
    @Test
    public void portalModeLocksTheAddressAndSignsInThroughThePortal() {
        // No sign-in here: the test stays on the login screen itself.
        Activity login = AppDriver.startAndFollow(null);
        CheckBox portal = login.findViewById(R.id.usePortal);
        CheckBox ssl = login.findViewById(R.id.usessl);

        // an e-mail style user name turns portal mode on
        AppDriver.type(login, R.id.userName, "owner@home.example");
        // Portal mode fills in the loopback host and the portal server's port, which is what lets
        // the sign-in below reach the local portal; the address, port, SSL box and locate button
        // are then locked.
        assertTrue(portal.isChecked());
        assertEquals("127.0.0.1", text(login, R.id.isyurl));
        assertEquals(String.valueOf(driver.portal.port()), text(login, R.id.port));
        assertFalse(login.findViewById(R.id.isyurl).isEnabled());
        assertFalse(login.findViewById(R.id.port).isEnabled());
        assertTrue(ssl.isChecked() && !ssl.isEnabled());
        assertFalse(login.findViewById(R.id.imageLocate).isEnabled());

        // a plain name turns it off again and frees the fields
        AppDriver.type(login, R.id.userName, driver.portal.user());
        assertFalse(portal.isChecked());
        // Leaving portal mode clears the address instead of keeping the portal's host.
        assertEquals("", text(login, R.id.isyurl));
        assertTrue(login.findViewById(R.id.isyurl).isEnabled() && ssl.isEnabled() && !ssl.isChecked());

        // the box itself turns it on; sign in with the portal account
        portal.performClick();
        // a wrong password: the failure is told and the form is back to try again
        AppDriver.type(login, R.id.passWord, "wrong");
        AppDriver.click(login, R.id.sign_in_button);
        // The wait returns only once the portal call has failed and its toast is up, so the form's
        // visibility is checked after the attempt is over.
        awaitToast("Portal Login update failure.");
        assertEquals(View.VISIBLE, login.findViewById(R.id.email_login_form).getVisibility());
        AppDriver.type(login, R.id.passWord, driver.portal.password());
        AppDriver.click(login, R.id.sign_in_button);
        Activity next = AppDriver.awaitNext("the screen after signing in through the portal");

        assertEquals(HomeActivity.class, next.getClass());
        String asked = driver.portal.requests().toString();
        // The portal must have received the sys, config and nodes requests while the controller
        // got no REST request at all, which shows the sign-in went through the portal alone.
        assertTrue(asked, asked.contains("GET /rest/sys") && asked.contains("GET /rest/config") && asked.contains("GET /rest/nodes"));
        assertFalse(driver.controller.requests().toString().contains("/rest/"));
        assertEquals(driver.portal.user(), AgavePrefs.getPortalUsername(next));
        assertTrue(AgavePrefs.getBoolean2("pref_key_portal", false, next));
    }

    /** Job 27: the login screen's restore link opens the backup screen in restore mode. */
    @Test
    public void restoreLinkOpensTheBackupScreen() {
        Activity login = AppDriver.startAndFollow(null);
        AppDriver.click(login, R.id.btn_login_recover);
        // Picks up the activity that the click started.
        Activity backup = AppDriver.next(1000);

        assertEquals(BackupActivity.class, backup.getClass());
        assertEquals("1", backup.getIntent().getStringExtra("backup"));
        // The login screen finishes itself when it hands over to the backup screen.
        assertTrue(login.isFinishing());
        String shown = AppDriver.screen(backup);
        assertTrue(shown, shown.contains("Restore") && shown.contains("Save"));
    }

    /**
     * Signs in with the shared controller, opens Settings and follows "ISY Logon"; the class check
     * fails early if that entry leads somewhere else.
     */
    private Activity logonScreen() {
        Activity settings = SettingsScreens.open(driver.signIn(AppDriver.startAndFollow(null)));
        Activity auth = SettingsScreens.follow(settings, "ISY Logon");
        assertEquals(AuthActivity.class, auth.getClass());
        return auth;
    }

    /**
     * ShadowToast.showedToast looks through every toast shown so far in the test, not just the
     * latest, so an earlier toast with the same text also ends the wait.
     */
    private static void awaitToast(String text) {
        AppDriver.waitUntil("the toast " + text, () -> ShadowToast.showedToast(text));
    }

    /** Job 28, unpaid: the logon screen shows the primary logon only; a new primary address is verified and saved. */
    @Test
    public void primaryLogonMovesToAnotherControllerAfterItAnswers() throws Exception {
        // A second controller serving the default data file on its own port; it has to be stopped
        // in the finally block.
        ControllerStandIn other = new ControllerStandIn(new File(ControllerStandIn.DEFAULT_DATA), 0, 2).start();
        try {
            Activity auth = logonScreen();
            assertEquals("127.0.0.1", text(auth, R.id.isyurl));
            assertEquals(String.valueOf(driver.controller.port()), text(auth, R.id.port));
            assertEquals(driver.controller.user(), text(auth, R.id.userName));
            assertEquals(View.GONE, auth.findViewById(R.id.secondaryAuthGrp).getVisibility());

            // Only the port changes, so saving points the primary logon at the second controller
            // while the host and credentials stay the same.
            AppDriver.type(auth, R.id.port, String.valueOf(other.port()));
            AppDriver.click(auth, R.id.btn_save_backup);
            awaitToast("Primary logon saved");

            // The new controller received a config request, so the logon was verified against it
            // before it was stored.
            assertTrue(other.requests().toString().contains("GET /rest/config"));
            DeviceEntry primary = new UrlDataSource(auth).getUrl(AgavePrefs.getAddrIdx(auth));
            // The saved primary row's address field holds the port that was typed, found through
            // the stored primary index.
            assertEquals(String.valueOf(other.port()), primary.address);
            // Without a purchase no secondary row is recorded, so its index stays at zero or
            // below.
            assertTrue(AgavePrefs.getAddrIdx2(auth) <= 0);
        } finally {
            other.stop();
        }
    }

    /** Job 28, paid: the secondary logon is offered, verified against its controller and saved. */
    @Test
    public void secondaryLogonIsSavedWithAPurchase() throws Exception {
        // The full-access purchase is what makes the secondary logon group visible below.
        buy("agave_app_full_acess");
        ControllerStandIn other = new ControllerStandIn(new File(ControllerStandIn.DEFAULT_DATA), 0, 2).start();
        try {
            Activity auth = logonScreen();
            assertEquals(View.VISIBLE, auth.findViewById(R.id.secondaryAuthGrp).getVisibility());

            AppDriver.type(auth, R.id.isyurl2, "127.0.0.1");
            AppDriver.type(auth, R.id.port2, String.valueOf(other.port()));
            AppDriver.click(auth, R.id.btn_save_backup);
            awaitToast("Secondary logon saved");

            assertTrue(other.requests().toString().contains("GET /rest/config"));
            DeviceEntry secondary = new UrlDataSource(auth).getUrl(AgavePrefs.getAddrIdx2(auth));
            // The secondary row keeps the host in its name field and the port in its address
            // field.
            assertEquals("127.0.0.1", secondary.name);
            assertEquals(String.valueOf(other.port()), secondary.address);
        } finally {
            other.stop();
        }
    }

    /** Job 29: the portal logon from Settings is verified against the portal and saved. */
    @Test
    public void portalLogonIsVerifiedAndSaved() {
        Activity settings = SettingsScreens.open(driver.signIn(AppDriver.startAndFollow(null)));
        Activity portal = SettingsScreens.follow(settings, "Portal Logon");
        assertEquals(PortalActivity.class, portal.getClass());
        // Save stays disabled until a user name and password are entered, and it is disabled again
        // once the save succeeds.
        assertFalse(portal.findViewById(R.id.btn_save_backup).isEnabled());

        AppDriver.type(portal, R.id.userName, driver.portal.user());
        AppDriver.type(portal, R.id.passWord, driver.portal.password());
        AppDriver.click(portal, R.id.btn_save_backup);
        awaitToast("Portal logon saved");

        assertTrue(driver.portal.requests().toString().contains("GET /rest/sys"));
        assertEquals(driver.portal.user(), AgavePrefs.getPortalUsername(portal));
        assertEquals(driver.portal.password(), AgavePrefs.getPortalPassword(portal));
        assertFalse(portal.findViewById(R.id.btn_save_backup).isEnabled());
    }

    /** Job 30: Settings, Connection, Connection Order; dragging a connection past another saves the new order. */
    @Test
    public void draggingAConnectionSavesTheOrder() {
        Activity settings = SettingsScreens.open(driver.signIn(AppDriver.startAndFollow(null)));
        Activity connection = SettingsScreens.follow(settings, "Connection");
        Activity sort = SettingsScreens.follow(connection, "Connection Order");
        RecyclerView list = sort.findViewById(R.id.recycler_view);
        // The idle lets the RecyclerView lay out its rows, so that getChildCount and getChildAt
        // see them.
        AppDriver.idleFor(100);
        // The signed-in setup is expected to have exactly two connections, primary then secondary.
        assertEquals(2, list.getChildCount());
        assertEquals("primary", ((TextView) list.getChildAt(0).findViewById(R.id.folder)).getText().toString());
        assertEquals("secondary", ((TextView) list.getChildAt(1).findViewById(R.id.folder)).getText().toString());

        // Drags the first row below the second; the new order is then stored as a comma-joined
        // list of names.
        drag(list, list.getChildAt(0), list.getChildAt(1));

        assertEquals("secondary,primary", AgavePrefs.getString(sort.getString(R.string.pref_connection_order_key), "", sort));
    }

    /**
     * Counts only entries equal to "GET /rest/config" in the controller's request log, so a config
     * request carrying a query string would not be counted.
     */
    private int configRequests() {
        int count = 0;
        for (String request : driver.controller.requests()) {
            if (request.equals("GET /rest/config")) {
                count++;
            }
        }
        return count;
    }

    /** The login form's checks: a missing address, the portal's host as a controller, a wrong password. */
    @Test
    public void loginFormRefusesMissingOrWrongDetails() {
        Activity login = AppDriver.startAndFollow(null);
        EditText address = login.findViewById(R.id.isyurl);
        AppDriver.type(login, R.id.userName, driver.controller.user());
        AppDriver.type(login, R.id.passWord, driver.controller.password());
        AppDriver.click(login, R.id.sign_in_button);
        // With no address the field error is set before anything is sent; the count at the end of
        // the test confirms this.
        assertEquals("This field is required", String.valueOf(address.getError()));
        // A failed sign-in also brings up the send-log button.
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnSendLog).getVisibility());

        // The portal's host name is refused as a controller address.
        AppDriver.type(login, R.id.isyurl, "my.isy.io");
        AppDriver.click(login, R.id.sign_in_button);
        assertEquals("This address is invalid", String.valueOf(address.getError()));

        AppDriver.type(login, R.id.isyurl, "127.0.0.1");
        AppDriver.type(login, R.id.port, String.valueOf(driver.controller.port()));
        AppDriver.type(login, R.id.passWord, "not-the-password");
        AppDriver.click(login, R.id.sign_in_button);
        awaitToast("Login failed, please try again");
        assertEquals(View.VISIBLE, login.findViewById(R.id.email_login_form).getVisibility());
        // One config request in all: the missing and invalid addresses stop at the form check, and
        // only the wrong-password attempt reaches the controller.
        assertEquals(1, configRequests());
        // A failed sign-in stores neither an address row nor a password.
        assertTrue(AgavePrefs.getAddrIdx(login) <= 0);
        assertEquals("", AgavePrefs.getPassword(login));
    }

    /** The logon screens' checks: a wrong password, the portal's host as a controller, an empty address, a wrong portal password. */
    @Test
    public void logonScreensKeepTheSavedLogonWhenTheNewOneFails() {
        Activity auth = logonScreen();
        // The baseline is taken after signing in, because the sign-in itself has already sent
        // config requests.
        int savedRow = AgavePrefs.getAddrIdx(auth);
        int asked = configRequests();

        AppDriver.type(auth, R.id.passWord, "not-the-password");
        AppDriver.click(auth, R.id.btn_save_backup);
        awaitToast("Primary Login Could not Verify.");
        // A wrong password costs exactly one verification request and leaves the saved password as
        // it was.
        assertEquals(asked + 1, configRequests());
        assertEquals(driver.controller.password(), AgavePrefs.getPassword(auth));

        AppDriver.type(auth, R.id.passWord, driver.controller.password());
        AppDriver.type(auth, R.id.isyurl, "my.isy.io");
        AppDriver.click(auth, R.id.btn_save_backup);
        // The invalid host is refused before any request, as the unchanged count below shows.
        awaitToast("Invalid primary address");

        AppDriver.type(auth, R.id.isyurl, "");
        AppDriver.click(auth, R.id.btn_save_backup);
        AppDriver.idleFor(500);
        // Still only one request above the baseline: neither the invalid host nor the empty
        // address reached the controller, and the saved row keeps its index and host.
        assertEquals(asked + 1, configRequests());
        assertEquals(savedRow, AgavePrefs.getAddrIdx(auth));
        assertEquals("127.0.0.1", new UrlDataSource(auth).getUrl(savedRow).name);

        // Opens Settings again starting from the logon screen, to reach the portal logon.
        Activity settings = SettingsScreens.open(auth);
        Activity portal = SettingsScreens.follow(settings, "Portal Logon");
        AppDriver.type(portal, R.id.userName, driver.portal.user());
        AppDriver.type(portal, R.id.passWord, "not-the-password");
        AppDriver.click(portal, R.id.btn_save_backup);
        awaitToast("Could not verify the portal logon");
        assertTrue(driver.portal.requests().toString().contains("GET /rest/sys"));
        // A failed portal verification stores nothing, so the saved portal user name stays empty.
        assertEquals("", AgavePrefs.getPortalUsername(portal));
    }

    /** Long-presses a row, moves it down past the bottom of the row below and lets go, as a finger does. */
    private static void drag(RecyclerView list, View row, View below) {
        // The gesture stays in the row's horizontal centre and ends a third of a row height past
        // the lower row's bottom. Example with 100 px rows at 0–100 and 100–200: from = 50, to =
        // 50 + 100 + 33.3 = 183.3.
        float x = row.getLeft() + row.getWidth() / 2f;
        float from = row.getTop() + row.getHeight() / 2f;
        float to = from + (below.getBottom() - row.getBottom()) + row.getHeight() / 3f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        // Holding still for longer than the long-press timeout makes the list treat the press as a
        // long press and start a drag.
        AppDriver.idleFor(android.view.ViewConfiguration.getLongPressTimeout() + 100);
        for (int step = 1; step <= 4; step++) {
            // Four evenly spaced moves share the press time, so they form one gesture; in the
            // example they go to 83.3, 116.7, 150 and 183.3.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, from + (to - from) * step / 4, 0));
            AppDriver.idleFor(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
        // The final idle lets the list settle after the release and save the new order before the
        // caller reads it.
        AppDriver.idleFor(500);
    }
}
