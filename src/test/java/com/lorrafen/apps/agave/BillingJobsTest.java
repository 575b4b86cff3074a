package com.lorrafen.apps.agave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.InAppBillingService;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 91, 92, 94, 95 and the licence gate of job 4: the purchases screen against the unpaid
 * store stand-in, the licence checks the screens ask, the trial check against the cloud stand-in
 * (which refuses) and this install's stored secrets, each from the app's start. The other gates
 * have their tests with their screens: job 14 in ShellJobsTest, 67 in ProgramJobsTest, the unpaid
 * thermostat screen in ClimateJobsTest. Job 93 has no caller (nothing sets the SKU to consume).
 */
@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest extends WithStandIns {

    private static final String LAMP = "1A 2B 3C 1";
    private static final String THERMOSTAT = "1D 2E 3F 1";
    private static final int[] PAID_SECTIONS = {R.id.action_show_thermostats, R.id.action_show_flora, R.id.action_show_programs, R.id.action_show_elk};

    /** Job 91: Settings → Account shows the access level; its entry opens the purchases, every product for sale. */
    @Test
    public void purchasesScreenListsTheProductsForSale() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        Activity account = SettingsScreens.follow(SettingsScreens.open(home), "Account");
        assertEquals("Disabled", SettingsScreens.entry(account, "Access Level").getSummary().toString());

        Activity billing = purchases(account);
        assertEquals("Purchases", billing.getTitle().toString());
        List<String> rows = rows(billing);
        assertEquals(rows.toString(), FeatureAuthManager.defaultSkus.length, rows.size());
        assertTrue(rows.toString(), rows.contains("All Access Pass | Click to purchase | $24.99 | Every feature and add-on."));
        assertTrue(rows.toString(), rows.contains("Thermostats | Click to purchase | $1.99 | Thermostat control add-on."));
        assertTrue(rows.toString(), rows.contains("Family Manager (1 member) | Not available with subscription or basic access only. | Share access with one family member."));
        assertFalse(rows.toString(), rows.toString().contains("Purchased"));
    }

    /** Job 92: a product's Purchase goes to the store stand-in, which ends it cancelled; nothing is unlocked. */
    @Test
    public void buyingEndsCancelledAndUnlocksNothing() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        Activity billing = purchases(SettingsScreens.follow(SettingsScreens.open(home), "Account"));

        assertTrue(row(billing, "Thermostats").performClick());
        Dialog dialog = dialog("Thermostat control add-on.");
        assertEquals(" | Thermostat control add-on. | Thermostats | Cancel | Purchase", AppDriver.screenOf(dialog.getWindow().getDecorView()));
        press(dialog, "Purchase");
        AppDriver.idleFor(1000);

        assertTrue(InAppBillingService.connect(billing).getPurchases(billing.getPackageName()).isEmpty());
        assertTrue(rows(billing).contains("Thermostats | Click to purchase | $1.99 | Thermostat control add-on."));
        assertFalse(AgavePrefs.getBoolean(billing.getString(R.string.pref_thermostat_access_enabled_key), false, billing));
        assertFalse(FeatureAuthManager.getInstance(billing).hasThermostatAccess(false, false));
        assertFalse(billing.isFinishing());
    }

    /** Jobs 4, 91 and 94 with the test's own thermostat purchase: the section opens (two thermostats: their list) and the purchases show it bought. */
    @Test
    public void aRecordedPurchaseOpensItsFeatureAndShowsPurchased() {
        buy("agave_app_thermostat_01");
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        NavigationView drawer = home.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.action_show_thermostats).isVisible());
        assertFalse(drawer.getMenu().findItem(R.id.action_show_programs).isVisible());

        ((MainActivity) home).onNavigationItemSelected(drawer.getMenu().findItem(R.id.action_show_thermostats));
        AppDriver.pause(home);
        Activity thermostats = AppDriver.next(1000);
        assertTrue(String.valueOf(thermostats), thermostats instanceof NodesActivity);
        assertNull(AppDriver.screen(thermostats), showing("Thermostat Access"));
        assertTrue(AppDriver.screen(thermostats), AppDriver.screen(thermostats).contains("Thermostat Devices"));

        Activity billing = purchases(SettingsScreens.follow(SettingsScreens.open(thermostats), "Account"));
        String bought = AppDriver.screenOf(row(billing, "Thermostats"));
        assertTrue(bought, bought.contains("Purchased: ") && !bought.contains("$1.99"));
        assertTrue(rows(billing).contains("Irrigation | Click to purchase | $1.99 | Irrigation control add-on."));
    }

    /**
     * Job 95: with family sharing bought, once the user allows data use (Settings, Privacy) the next
     * start asks the cloud for the trial; the cloud stand-in refuses: no trial, and the favourites
     * of unpaid features go (the lamp stays).
     */
    @Test
    public void theRefusedTrialCheckGivesNoTrialAndDropsPaidFavourites() {
        buy("agave_app_family_access_00");
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().putBoolean(AppDriver.app().getString(R.string.pref_gpdm_key), true).commit();
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        // favourites kept from earlier: a lamp and a thermostat
        FavoritesDataSource favourites = new FavoritesDataSource(home);
        favourites.insertFavorite(LAMP, 1);
        favourites.insertFavorite(THERMOSTAT, 1);
        Activity privacy = SettingsScreens.follow(SettingsScreens.open(home), "Privacy");
        SettingsScreens.tap(privacy, "Data Tracking");
        assertTrue(driver.cloud.requests().isEmpty());

        home = AppDriver.startAndFollow(null);
        AppDriver.waitUntil("the trial check", () -> driver.cloud.requests().toString().contains("POST /agave/v2/increment"));
        assertTrue(driver.cloud.requests().toString(), driver.cloud.requests().get(0).startsWith("POST /agave/v2/authorized"));
        assertEquals("0000-00-00 00:00:00", AgavePrefs.getTrialTime("", home));
        FeatureAuthManager licence = FeatureAuthManager.getInstance(home);
        assertFalse(licence.isTrialPeriod());
        assertFalse(licence.isAuthorized(false, false));
        assertNull(favourites.getFavoriteByAddress(THERMOSTAT));
        assertNotNull(favourites.getFavoriteByAddress(LAMP));
    }

    /** This install's settings are encrypted with this machine's values: the password saved at sign-in is stored encrypted and reads back. */
    @Test
    public void theSavedPasswordIsStoredEncryptedAndReadsBack() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        assertEquals(driver.controller.password(), AgavePrefs.getPassword(home));
        assertTrue(home.getSharedPreferences("secure_preferences", Context.MODE_PRIVATE).contains("password1"));
        File[] stored = new File(home.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        assertNotNull(stored);
        for (File file : stored) {
            String name = file.getName().replace(".xml", "");
            java.util.Map<String, ?> values = home.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
            assertFalse(name + ": " + values, values.containsValue(driver.controller.password()));
        }
    }

    /**
     * Licence checks stay in force: stale cached licence flags, an access code that fails to decode
     * and data tracking on open nothing once the store stand-in has answered; a purchase with
     * another product opens only its own feature.
     */
    @Test
    public void noSettingOrStaleFlagOpensAPaidFeature() {
        Context app = AppDriver.app();
        for (int key : new int[]{R.string.pref_all_access_enabled_key, R.string.pref_pro_enabled_key, R.string.pref_pro_thermo_enabled_key,
                R.string.pref_pro_flora_enabled_key, R.string.pref_pro_vars_enabled_key, R.string.pref_basic_enabled_key,
                R.string.pref_flora_access_enabled_key, R.string.pref_thermostat_access_enabled_key, R.string.pref_program_access_enabled_key,
                R.string.pref_elk_access_enabled_key}) {
            AgavePrefs.setBoolean(app.getString(key), true, app);
        }
        AgavePrefs.setCurrentFamily("not-a-licence-key", app);
        AgavePrefs.setCurrentFamilyPin("1234", app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_allowtrial_key), true)
                .putBoolean(app.getString(R.string.pref_gpdm_key), true).commit();
        buy("agave_app_elk_01");

        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        NavigationView drawer = home.findViewById(R.id.nav_view);
        for (int section : PAID_SECTIONS) {
            assertEquals(drawer.getMenu().findItem(section).getTitle().toString(), section == R.id.action_show_elk, drawer.getMenu().findItem(section).isVisible());
        }
        Activity account = SettingsScreens.follow(SettingsScreens.open(home), "Account");
        assertEquals("Disabled", SettingsScreens.entry(account, "Access Level").getSummary().toString());
        assertFalse(AgavePrefs.getBoolean(app.getString(R.string.pref_thermostat_access_enabled_key), true, app));
    }

    // ---------------------------------------------------------------------------------------
    // What a user sees

    /** The latest showing dialog with this text, or null. */
    private static Dialog showing(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && AppDriver.screenOf(shown.get(i).getWindow().getDecorView()).contains(text)) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static Dialog dialog(String text) {
        Dialog dialog = showing(text);
        if (dialog == null) {
            throw new AssertionError("no dialog shows " + text);
        }
        return dialog;
    }

    /** Taps a dialog's button with this label. */
    private static void press(Dialog dialog, String label) {
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE && label.contentEquals(button.getText())) {
                assertTrue(button.performClick());
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no button " + label + ": " + AppDriver.screenOf(dialog.getWindow().getDecorView()));
    }

    /** Taps the account screen's Access Level entry; returns the purchases screen once its list is rebuilt. */
    private static Activity purchases(Activity account) {
        Activity billing = SettingsScreens.follow(account, "Access Level");
        AppDriver.idleFor(1000);
        return billing;
    }

    /** The texts of the purchases list's rows, top to bottom (scrolled through as a user does). */
    private static List<String> rows(Activity billing) {
        RecyclerView list = billing.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            rows.add(AppDriver.screenOf(rowAt(list, position)).replaceFirst("^ \\| ", ""));
        }
        return rows;
    }

    /** The row of the purchases list that shows this product title. */
    private static View row(Activity billing, String title) {
        RecyclerView list = billing.findViewById(R.id.recyclerView);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            View row = rowAt(list, position);
            if (AppDriver.screenOf(row).startsWith(" | " + title + " | ")) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + title + ": " + rows(billing));
    }

    private static View rowAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppDriver.idleFor(20);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("row " + position + " is not shown");
        }
        return holder.itemView;
    }
}
