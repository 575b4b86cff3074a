package com.lorrafen.apps.agave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.servers.ControllerStandIn;

/** Jobs 76-78: weather, thermostats and irrigation valves, from the app's start against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ClimateJobsTest extends WithStandIns {

    private static final String INSTEON = "1D 2E 3F 1";
    private static final String ZWAVE = "ZW010_1";
    private static final String LAWN = "2C 3D 4E 1";
    private static final String FLOWER_BED = "2C 3D 4E 2";

    private Activity home(String... purchases) {
        for (String sku : purchases) {
            buy(sku);
        }
        return driver.signIn(AppDriver.startAndFollow(null));
    }

    /** Signs in with all access and waits for the live connection to the controller. */
    private Activity liveHome() {
        Activity home = home("agave_app_full_acess");
        AppDriver.runServicesUntil("the event subscription",
                () -> !driver.controller.openSubscriptions().isEmpty() && AgaveApplication.getInstance().token != null);
        // the first-use tutorial over Home: "Got it"
        gotIt(home);
        return home;
    }

    private static boolean inDrawer(Activity activity, int id) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id).isVisible();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity activity, String text) {
        return AppDriver.screen(activity).contains(text);
    }

    /** Taps the row of a list that starts with this name (the first part of it that takes taps) and follows the screen it opens. */
    private static Activity openRow(Activity list, int listId, String text) {
        RecyclerView rows = list.findViewById(listId);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (AppDriver.screenOf(rows.getChildAt(i)).startsWith(" | " + text + " |")) {
                assertTrue(tap(rows.getChildAt(i)));
                AppDriver.pause(list);
                Activity next = AppDriver.next(1000);
                AppDriver.idle();
                return next;
            }
        }
        throw new AssertionError("no row shows " + text + ": " + AppDriver.screen(list));
    }

    private static boolean tap(View view) {
        if (view.hasOnClickListeners()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Picks an entry of a drop-down list as a user does. */
    private static void choose(Activity activity, int id, String entry) {
        Spinner spinner = activity.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (entry.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private static String chosen(Activity activity, int id) {
        return ((Spinner) activity.findViewById(id)).getSelectedItem().toString();
    }

    /** Taps an arrow several times in a row; the screen sends the whole count a second later. */
    private static void press(Activity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            AppDriver.click(activity, id);
        }
    }

    private int requests(String line) {
        int count = 0;
        for (String request : driver.controller.requests()) {
            if (request.equals(line)) {
                count++;
            }
        }
        return count;
    }

    /** No dialog stands over the screen (the message of the day may show over the one below). */
    private static void noDialog(Activity screen) {
        android.app.Dialog dialog = AppDriver.dialog();
        android.content.Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
            owner = ((android.content.ContextWrapper) owner).getBaseContext();
        }
        if (owner == screen) {
            throw new AssertionError(AppDriver.screen(screen));
        }
    }

    private static void favourite(Activity activity) {
        CheckBox favorite = activity.findViewById(R.id.nodeIsFavorite);
        favorite.setPressed(true);
        favorite.performClick();
        favorite.setPressed(false);
        AppDriver.idle();
    }

    /** The gated screen's upgrade dialog, not to be cancelled (the screen's own refresh may lift its dimming). */
    private static AlertDialog upgradeDialog(Activity screen, int title, int message) {
        AlertDialog dialog = (AlertDialog) AppDriver.dialog();
        assertNotNull(AppDriver.screen(screen), dialog);
        String shown = AppDriver.screen(screen);
        assertTrue(shown, shown.contains(screen.getString(title)) && shown.contains(screen.getString(message))
                && shown.contains("Upgrade") && shown.contains("Cancel"));
        return dialog;
    }

    // ---------------------------------------------------------------------------------------
    // Job 76: weather

    /**
     * Job 76: a climate report from the controller's events brings the Weather item into the drawer;
     * the screen shows the current, forecast and tomorrow's weather and follows the next reports;
     * an unknown sky condition reads NA; the favourite puts the weather on Home.
     */
    @Test
    public void weatherScreenShowsTheControllersClimateAndFollowsItsEvents() {
        Activity home = liveHome();
        assertFalse(inDrawer(home, R.id.action_show_climate));
        driver.controller.setClimate("Temperature", "74 °F");
        AppDriver.runServicesUntil("the Weather item", () -> inDrawer(home, R.id.action_show_climate));

        Activity weather = DeviceJobsTest.drawer(home, R.id.action_show_climate);
        assertEquals(ClimateActivity.class, weather.getClass());
        // the connection status tutorial comes up over the first screen after Home
        gotIt(weather);
        noDialog(weather);
        assertEquals("74 °F", text(weather, R.id.current_temp));
        AppDriver.waitUntil("the controller's climate report", () -> driver.controller.requests().contains("GET /rest/climate")
                && new com.lorrafen.apps.agave.data.store.ClimateDataSource(weather).findIdByNode("Cloud_Condition_Tomorrow") >= 0);

        driver.controller.setClimate("Temperature", "75 °F");
        AppDriver.runServicesUntil("the new temperature", () -> text(weather, R.id.current_temp).equals("75 °F"));
        assertEquals("78 °F", text(weather, R.id.txt_temp_high));
        assertEquals("40 %", text(weather, R.id.txt_humidity));
        assertEquals("0 in", text(weather, R.id.txt_ttl_rain));
        assertEquals("Clear", text(weather, R.id.txt_conditions));
        assertEquals("80 °F", text(weather, R.id.txt_temp_high_forcast));
        assertEquals("Partly cloudy with Chance of Light Rain showers", text(weather, R.id.txt_forcast_conditions));
        assertEquals("71 °F", text(weather, R.id.txt_temp_high_tomorrow));
        assertEquals("0.5 in", text(weather, R.id.txt_rain_tomorrow));
        assertEquals("Cloudy with Likely Light Rain", text(weather, R.id.txt_tomorrow_conditions));

        driver.controller.setClimate("Cloud_Condition", "9");
        AppDriver.runServicesUntil("the unknown sky", () -> text(weather, R.id.txt_conditions).equals("NA"));

        favourite(weather);
        AppDriver.back(weather, home);
        // Home's weather row gives the temperature without its unit
        AppDriver.waitUntil("the weather on Home", () -> shows(home, "| Weather | 75° |"));
    }

    /** Job 76: a controller without the weather module: no Weather item; its launcher shortcut meets the no-access dialog, whose OK leaves. */
    @Test
    public void withoutTheWeatherModuleTheWeatherScreenTurnsTheUserAway() throws Exception {
        driver.stop();
        File noWeather = File.createTempFile("home-without-weather", ".xml");
        noWeather.deleteOnExit();
        String home = new String(Files.readAllBytes(new File(ControllerStandIn.DEFAULT_DATA).toPath()), StandardCharsets.UTF_8);
        Files.write(noWeather.toPath(), home.replaceAll("(?s)<climate .*?</climate>", "").getBytes(StandardCharsets.UTF_8));
        driver = new AppDriver(noWeather);

        Activity signedIn = home("agave_app_full_acess");
        assertFalse(inDrawer(signedIn, R.id.action_show_climate));

        AppDriver.pause(signedIn);
        Activity weather = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, AppDriver.app(), ClimateActivity.class));
        AlertDialog dialog = (AlertDialog) AppDriver.dialog();
        assertNotNull(AppDriver.screen(weather), dialog);
        assertTrue(AppDriver.screen(weather), shows(weather, "Weather Not Available") && shows(weather, "Weather is not available on your ISY."));
        assertEquals(150, weather.findViewById(R.id.blackout).getBackground().getAlpha());
        assertFalse(driver.controller.requests().contains("GET /rest/climate"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(weather.isFinishing());
    }

    // ---------------------------------------------------------------------------------------
    // Job 77: thermostats

    /**
     * Job 77, Insteon: the drawer lists both thermostats; the Insteon one shows its readings; the
     * cool set point alone is lowered, the mode and the fan mode are changed, the heat set point is
     * raised, each burst of taps sent as one command; a controller that does not answer gives
     * "Update Failure".
     */
    @Test
    public void insteonThermostatModesAndSetPoints() {
        Activity list = DeviceJobsTest.drawer(liveHome(), R.id.action_show_thermostats);
        assertEquals(NodesActivity.class, list.getClass());
        assertTrue(AppDriver.screen(list), shows(list, "Thermostat Devices"));
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildCount());

        Activity thermostat = openRow(list, R.id.recyclerView, "Thermostat");
        assertEquals(ThermostatActivity.class, thermostat.getClass());
        noDialog(thermostat);
        assertEquals("72°", text(thermostat, R.id.txtCurrentTemp));
        assertEquals("Idle", text(thermostat, R.id.lblCurrentMode));
        assertEquals("Auto", chosen(thermostat, R.id.spinnerCurrentMode));
        assertEquals("Auto", chosen(thermostat, R.id.spinnerCurrentFan));
        assertEquals("68°", text(thermostat, R.id.txtModeSetTempHeat));
        assertEquals("78°", text(thermostat, R.id.txtModeSetTempCool));

        // Auto: the cool set point alone, two degrees down
        AppDriver.click(thermostat, R.id.txtModeSetTempCool);
        press(thermostat, R.id.imageFloraDown, 2);
        assertEquals("76°", text(thermostat, R.id.txtModeSetTempCool));
        AppDriver.idleFor(1000);
        AppDriver.waitUntil("the cool set point", () -> driver.controller.property(INSTEON, "CLISPC") == 152);
        assertEquals(136, (int) driver.controller.property(INSTEON, "CLISPH"));

        choose(thermostat, R.id.spinnerCurrentMode, "Heat");
        AppDriver.runServicesUntil("the heat mode", () -> text(thermostat, R.id.txtModeSetTempCool).equals(" - - "));
        assertEquals(1, (int) driver.controller.property(INSTEON, "CLIMD"));
        choose(thermostat, R.id.spinnerCurrentFan, "On");
        AppDriver.waitUntil("the fan mode", () -> driver.controller.property(INSTEON, "CLIFS") == 7);

        press(thermostat, R.id.imageFloraUp, 3);
        assertEquals("71°", text(thermostat, R.id.txtModeSetTempHeat));
        AppDriver.idleFor(1000);
        AppDriver.runServicesUntil("the heat set point", () -> driver.controller.property(INSTEON, "CLISPH") == 142);
        assertEquals(1, requests("GET /rest/nodes/" + INSTEON + "/cmd/CLISPH/142"));
        assertEquals(0, requests("GET /rest/nodes/" + INSTEON + "/cmd/CLISPH/138"));
        // up, then down within the second: only the lower goes out, by one step
        press(thermostat, R.id.imageFloraUp, 1);
        press(thermostat, R.id.imageFloraDown, 1);
        AppDriver.idleFor(1000);
        AppDriver.runServicesUntil("the lowered heat set point", () -> driver.controller.property(INSTEON, "CLISPH") == 140);
        assertEquals(0, requests("GET /rest/nodes/" + INSTEON + "/cmd/CLISPH/144"));
        // back to Auto from the heat-only mode, with no side picked: the up arrow raises both
        choose(thermostat, R.id.spinnerCurrentMode, "Auto");
        AppDriver.runServicesUntil("the auto mode", () -> !text(thermostat, R.id.txtModeSetTempCool).equals(" - - "));
        press(thermostat, R.id.imageFloraUp, 1);
        AppDriver.idleFor(1000);
        AppDriver.runServicesUntil("both set points", () -> driver.controller.property(INSTEON, "CLISPC") == 154);
        AppDriver.waitUntil("the heat set point", () -> driver.controller.property(INSTEON, "CLISPH") == 142);

        assertFalse(ShadowToast.showedToast("Update Failure"));
        driver.controller.stop();
        press(thermostat, R.id.imageFloraUp, 1);
        AppDriver.idleFor(1000);
        AppDriver.waitUntil("the failure", () -> ShadowToast.showedToast("Update Failure"));
    }

    /**
     * Job 77, Z-Wave, with the thermostat purchase alone: the list's Z-Wave thermostat shows its
     * readings; heat set point, mode and fan mode go to the controller; irrigation stays locked.
     */
    @Test
    public void zWaveThermostatWithTheThermostatPurchase() {
        Activity home = home("agave_app_thermostat_01");
        assertFalse(inDrawer(home, R.id.action_show_flora));
        Activity list = DeviceJobsTest.drawer(home, R.id.action_show_thermostats);
        Activity thermostat = openRow(list, R.id.recyclerView, "Hallway Thermos");
        assertEquals(ThermostatActivity.class, thermostat.getClass());
        noDialog(thermostat);
        assertEquals("71.5°", text(thermostat, R.id.txtCurrentTemp));
        assertEquals("Heating", text(thermostat, R.id.lblCurrentMode));
        assertEquals("Heat on", chosen(thermostat, R.id.spinnerCurrentMode));
        assertEquals("Auto", chosen(thermostat, R.id.spinnerCurrentFan));
        assertEquals("68.0°", text(thermostat, R.id.txtModeSetTempHeat));
        assertEquals(" - - ", text(thermostat, R.id.txtModeSetTempCool));

        press(thermostat, R.id.imageFloraUp, 2);
        assertEquals("69.0°", text(thermostat, R.id.txtModeSetTempHeat));
        AppDriver.idleFor(1000);
        AppDriver.waitUntil("the heat set point", () -> driver.controller.property(ZWAVE, "CLISPH") == 690);
        assertEquals(1, requests("GET /rest/nodes/" + ZWAVE + "/cmd/CLISPH/69.0"));

        choose(thermostat, R.id.spinnerCurrentMode, "Cool on");
        AppDriver.waitUntil("the cool mode", () -> driver.controller.property(ZWAVE, "CLIMD") == 2);
        choose(thermostat, R.id.spinnerCurrentFan, "On");
        AppDriver.waitUntil("the fan mode", () -> driver.controller.property(ZWAVE, "CLIFS") == 1);
    }

    /**
     * Jobs 77 and 78, unpaid: no drawer items; the launcher shortcuts open the screens behind
     * their upgrade dialogs: Upgrade goes to the purchases, Cancel leaves.
     */
    @Test
    public void unpaidThermostatAndIrrigationScreensAskForAnUpgrade() {
        Activity home = home();
        assertFalse(inDrawer(home, R.id.action_show_thermostats));
        assertFalse(inDrawer(home, R.id.action_show_flora));
        AppDriver.pause(home);

        Activity thermostat = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, AppDriver.app(), ThermostatActivity.class)
                .putExtra("com.lorrafen.intent.CATEGORY", INSTEON));
        AlertDialog dialog = upgradeDialog(thermostat, R.string.dialog_thermostat_no_access_title, R.string.dialog_thermostat_no_access);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(BillingActivity.class.getName(), shadowOf(AppDriver.app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(thermostat.isFinishing());

        Activity flora = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, AppDriver.app(), FloraActivity.class)
                .putExtra("com.lorrafen.intent.CATEGORY", LAWN));
        dialog = upgradeDialog(flora, R.string.dialog_flora_access, R.string.dialog_flora_access_msg);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppDriver.idle();
        assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
        assertTrue(flora.isFinishing());
    }

    // ---------------------------------------------------------------------------------------
    // Job 78: irrigation

    /**
     * Job 78: the drawer's irrigation item opens the one module's valves; a valve is turned on
     * and off, the module disabled and enabled again, a valve renamed and the module bookmarked on Home.
     */
    @Test
    public void irrigationValvesOnOffEnableRenameAndFavourite() {
        Activity home = liveHome();
        Activity flora = DeviceJobsTest.drawer(home, R.id.action_show_flora);
        assertEquals(FloraActivity.class, flora.getClass());
        gotIt(flora);
        noDialog(flora);
        assertEquals("OFF", text(flora, R.id.floraStatus2));

        AppDriver.click(flora, R.id.floraStatus2);
        AppDriver.runServicesUntil("the valve on", () -> text(flora, R.id.floraStatus2).equals("ON"));
        assertEquals(255, (int) driver.controller.status(FLOWER_BED));
        AppDriver.click(flora, R.id.floraStatus2);
        AppDriver.runServicesUntil("the valve off", () -> text(flora, R.id.floraStatus2).equals("OFF"));
        assertEquals(0, (int) driver.controller.status(FLOWER_BED));

        assertEquals("Disable", text(flora, R.id.btnEnabled));
        AppDriver.click(flora, R.id.btnEnabled);
        AppDriver.runServicesUntil("the module disabled", () -> text(flora, R.id.btnEnabled).equals("Enable"));
        assertFalse(driver.controller.nodeEnabled(LAWN));
        AppDriver.click(flora, R.id.btnEnabled);
        AppDriver.runServicesUntil("the module enabled", () -> text(flora, R.id.btnEnabled).equals("Disable"));
        assertTrue(driver.controller.nodeEnabled(LAWN));

        assertFalse(flora.findViewById(R.id.btnSaveCustName).isEnabled());
        AppDriver.type(flora, R.id.floraValve1, "Front Lawn");
        assertTrue(flora.findViewById(R.id.btnSaveCustName).isEnabled());
        AppDriver.click(flora, R.id.btnSaveCustName);
        assertFalse(flora.findViewById(R.id.btnSaveCustName).isEnabled());

        favourite(flora);
        AppDriver.back(flora, home);
        // Home's row names the module by the controller's name; its icon opens the valves again, renamed
        AppDriver.waitUntil("the module on Home", () -> shows(home, "| Lawn Valve | Water Off |"));
        assertEquals("Front Lawn", text(openRow(home, R.id.recycler_view, "Lawn Valve"), R.id.floraValve1));
    }
}
