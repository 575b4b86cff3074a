package com.lorrafen.apps.agave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 44-59: device categories, lists, adding, detail screens and controls, from the app's start against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DeviceJobsTest extends WithStandIns {

    /** Signs in from the app's start; Home's first-use hint is tapped away, as a user does first. */
    private Activity home() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        gotIt(home);
        return home;
    }

    /** Picks a drawer item and follows the screen it opens. */
    static Activity drawer(Activity from, int id) {
        MenuItem item = ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().findItem(id);
        assertTrue(item.isVisible());
        ((MainActivity) from).onNavigationItemSelected(item);
        AppDriver.pause(from);
        Activity next = AppDriver.next(1000);
        AppDriver.idle();
        return next;
    }

    /** The texts of a list's rows, one entry a row, top to bottom. */
    static String rows(Activity activity) {
        AppDriver.idle();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append('[').append(AppDriver.screenOf(list.getChildAt(i)).replaceFirst("^ \\| ", "")).append(']');
        }
        return out.toString();
    }

    /** Taps the row of a list that shows this text and follows the screen it opens, once it has read what it asked the controller for. */
    Activity open(Activity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppDriver.screenOf(row).contains(text)) {
                assertTrue(row.performClick());
                AppDriver.pause(activity);
                Activity next = AppDriver.next(1000);
                driver.settle();
                return next;
            }
        }
        throw new AssertionError("no row shows " + text + ": " + rows(activity));
    }

    /** Job 44: the drawer's devices item lists the categories; a category opens its devices. */
    @Test
    public void drawerShowsTheDeviceCategories() {
        Activity categories = drawer(home(), R.id.action_show_nodes);
        assertEquals(NodesActivity.class, categories.getClass());
        assertEquals("[Light Bulbs][Switches/Dimmers][Sensors/Security][Zwave][Other]", rows(categories));
        assertEquals(View.GONE, categories.findViewById(R.id.searchMenu).getVisibility());

        Activity switches = open(categories, "Switches/Dimmers");
        assertEquals(NodesActivity.class, switches.getClass());
        assertTrue(AppDriver.screen(switches), AppDriver.screen(switches).contains("Switched/Relay Devices"));
    }

    /** Job 45: a category lists its devices by name; Status and Type sort them, a second tap reverses; search narrows, to nothing when nothing matches. */
    @Test
    public void devicesOfACategorySortAndSearch() {
        Activity switches = open(drawer(home(), R.id.action_show_nodes), "Switches/Dimmers");
        assertEquals("[Ceiling Fan Light | Off | Off | Low | Med | High][Counter Lights | On][Dryer Outlet | On | 1500.0 W][Kitchen Lights | Off]", rows(switches));

        segment(switches, "Status");
        assertEquals("[Counter Lights | On][Dryer Outlet | On | 1500.0 W][Ceiling Fan Light | Off | Off | Low | Med | High][Kitchen Lights | Off]", rows(switches));
        segment(switches, "Type");
        assertEquals("[Kitchen Lights | Off][Ceiling Fan Light | Off | Off | Low | Med | High][Counter Lights | On][Dryer Outlet | On | 1500.0 W]", rows(switches));
        segment(switches, "Type");
        assertEquals("[Dryer Outlet | On | 1500.0 W][Counter Lights | On][Ceiling Fan Light | Off | Off | Low | Med | High][Kitchen Lights | Off]", rows(switches));

        AppDriver.type(switches, R.id.inputSearch, "kitch");
        AppDriver.waitUntil("the search result", () -> rows(switches).equals("[Kitchen Lights | Off]"));
        AppDriver.type(switches, R.id.inputSearch, "kitchx");
        AppDriver.waitUntil("no search result", () -> rows(switches).isEmpty());
        AppDriver.click(switches, R.id.cancel_srch_button);
        AppDriver.waitUntil("the whole list", () -> rows(switches).split("\\]").length == 4);
    }

    /** Taps a button of the list's sort control. */
    static void segment(Activity activity, String label) {
        android.view.ViewGroup control = activity.findViewById(R.id.node_filter);
        for (int i = 0; i < control.getChildCount(); i++) {
            if (((android.widget.TextView) control.getChildAt(i)).getText().toString().equals(label)) {
                assertTrue(control.getChildAt(i).performClick());
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no sort button " + label);
    }

    /** The on/off switch of the list row that shows this text. */
    static android.widget.CompoundButton rowSwitch(Activity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.screenOf(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i).findViewById(R.id.nodeOnOff);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Job 46: the drawer's scenes item lists the scenes (the controller's root group left out); a switch shows a scene on when a member is on. */
    @Test
    public void drawerShowsTheScenes() {
        Activity scenes = drawer(home(), R.id.action_show_scenes);
        assertTrue(AppDriver.screen(scenes), AppDriver.screen(scenes).contains("Scenes | Search | X | Name | Status |"));
        assertEquals("[Evening][Fan Light]", rows(scenes));
        assertTrue(rowSwitch(scenes, "Evening").isChecked());
        assertFalse(rowSwitch(scenes, "Fan Light").isChecked());
    }

    /** Signs in with a test's own purchase and waits for the live connection. */
    private Activity paidHome() {
        buy("agave_app_full_acess");
        Activity home = home();
        live();
        return home;
    }

    /** Picks an item of a screen's toolbar menu as a user does. */
    static void menu(Activity activity, int id) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        assertNotNull(item);
        assertTrue(item.isVisible());
        activity.onOptionsItemSelected(item);
        AppDriver.idle();
    }

    /** Fills the showing dialog's text fields in order and presses its positive button. */
    static void answer(String... texts) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) AppDriver.dialog();
        assertNotNull(dialog);
        java.util.List<android.widget.EditText> fields = new java.util.ArrayList<>();
        edits(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts[i]);
        }
        assertTrue(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick());
        AppDriver.idle();
    }

    /** Job 47: unpaid, the scene list offers no add; with the test's purchase, a named scene goes to the controller and shows in the list. */
    @Test
    public void addASceneOnTheController() {
        Activity scenes = drawer(paidHome(), R.id.action_show_scenes);
        menu(scenes, R.id.menuAddOption);
        assertTrue(AppDriver.screen(scenes), AppDriver.screen(scenes).contains("[dialog: | New Scene | Scene name | Cancel | Continue ]"));
        answer("Morning");
        AppDriver.runServicesUntil("the new scene in the list", () -> rows(scenes).contains("[Morning]"));
        assertEquals("Scene request sent", AppDriver.toast());
        assertTrue(driver.controller.sceneExists("AGV1"));
    }

    /** Job 47, unpaid: the scene list has no add item. */
    @Test
    public void unpaidSceneListOffersNoAdd() {
        Activity scenes = drawer(home(), R.id.action_show_scenes);
        assertFalse(shadowOf(scenes).getOptionsMenu().findItem(R.id.menuAddOption).isVisible());
    }

    /** A paid user's device list of a category, live. */
    private Activity paidCategory(String category) {
        return open(drawer(paidHome(), R.id.action_show_nodes), category);
    }

    /** Job 48: Add > Add Device sends the address and name to the controller; the new device shows in its category. */
    @Test
    public void addADeviceByHand() {
        Activity switches = paidCategory("Switches/Dimmers");
        menu(switches, R.id.menuAddOption);
        menu(switches, R.id.isy_add_sub_menu_manual);
        assertTrue(AppDriver.screen(switches), AppDriver.screen(switches).contains("[dialog: | Add Device | Device address | Device name | Cancel | Continue ]"));
        answer("3A 4B 5C 1", "Porch Light");
        AppDriver.runServicesUntil("the new device in the list", () -> rows(switches).contains("[Porch Light | Off]"));
        assertEquals("Device request sent", AppDriver.toast());
        assertTrue(driver.controller.nodeExists("3A 4B 5C 1"));
    }

    /** Jobs 47 and 48, their checks: a blank scene name sends nothing; no device address sends nothing; an address the controller already has is refused, and the screen says so. */
    @Test
    public void addingNeedsASceneNameAndANewAddress() {
        Activity scenes = drawer(paidHome(), R.id.action_show_scenes);
        menu(scenes, R.id.menuAddOption);
        answer("   ");
        AppDriver.idleFor(500);
        assertFalse(driver.controller.requests().contains("SOAP AddGroup"));
        assertEquals("[Evening][Fan Light]", rows(scenes));

        Activity switches = open(drawer(scenes, R.id.action_show_nodes), "Switches/Dimmers");
        menu(switches, R.id.isy_add_sub_menu_manual);
        answer("", "Nameless");
        AppDriver.idleFor(500);
        assertFalse(driver.controller.requests().contains("SOAP AddNode"));
        assertEquals(null, AppDriver.toast());

        menu(switches, R.id.isy_add_sub_menu_manual);
        answer("1A 2B 3C 1", "Second Kitchen");
        AppDriver.waitUntil("the controller's answer", () -> AppDriver.toast() != null);
        AppDriver.idleFor(500);
        assertEquals("Device request failed", AppDriver.toast());
        assertTrue(driver.controller.requests().contains("SOAP AddNode"));
        assertEquals("[Ceiling Fan Light | Off | Off | Low | Med | High][Counter Lights | On][Dryer Outlet | On | 1500.0 W][Kitchen Lights | Off]", rows(switches));
    }

    /** Job 49: Add > Start Auto Detect puts the controller in linking mode; its event brings up the linking dialog, whose Stop ends it. */
    @Test
    public void autoDetectDevices() {
        Activity sensors = paidCategory("Sensors/Security");
        menu(sensors, R.id.isy_add_sub_menu_automatic);
        assertTrue(AppDriver.screen(sensors), AppDriver.screen(sensors).contains("[dialog: | Start Auto Detect | Put the ISY in linking mode to detect new devices? | Cancel | Continue ]"));
        answer();
        await(sensors, "[dialog: | Linking |");
        assertTrue(driver.controller.isLinking());
        assertEquals("LINKING STARTED", AppDriver.toast());

        ((android.support.v7.app.AlertDialog) AppDriver.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.runServicesUntil("the end of linking", () -> "LINKING STOPPED".equals(AppDriver.toast()));
        assertFalse(driver.controller.isLinking());
        assertEquals(null, AppDriver.dialog());
    }

    /** The detail fragment a details screen hosts. */
    static android.support.v4.app.Fragment fragment(Activity details) {
        return ((android.support.v7.app.AppCompatActivity) details).getSupportFragmentManager().findFragmentById(R.id.fragment_place);
    }

    /** The hint of a name field that sits in a TextInputLayout (the device's own name). */
    static String hint(Activity activity, int fieldId) {
        return com.lorrafen.apps.agave.utils.FileTools.findTextInputLayout((android.widget.EditText) activity.findViewById(fieldId)).getHint().toString();
    }

    /** Job 50: a tap on a device row opens its detail screen, with the fragment for its kind; the screen asks the controller for the device's status. */
    @Test
    public void aRowOpensTheDetailScreen() {
        Activity details = open(paidCategory("Switches/Dimmers"), "Kitchen Lights");
        assertEquals(DetailsActivity.class, details.getClass());
        assertEquals("1A 2B 3C 1", details.getIntent().getStringExtra("Node"));
        assertEquals(com.lorrafen.apps.agave.fragments2.SwitchFragment.class, fragment(details).getClass());
        assertTrue(AppDriver.screen(details), AppDriver.screen(details).contains("| Favorite | Disable | 1.32.65.0 | 1A 2B 3C 1 | Off | On | Off | Fast On | Fast Off | Options"));
        assertEquals("Kitchen Lights", hint(details, R.id.nodeCustomName));
        assertTrue(driver.controller.requests().contains("GET /rest/nodes/1A 2B 3C 1"));
    }

    /** Job 51: On and the level slider command the dimmer; the screen shows the new state once the controller's event is back. */
    @Test
    public void switchAndDimAKitchenLight() {
        Activity details = open(paidCategory("Switches/Dimmers"), "Kitchen Lights");
        AppDriver.click(details, R.id.btnOn);
        await(details, "1A 2B 3C 1 | ON | On");
        assertEquals(Integer.valueOf(255), driver.controller.status("1A 2B 3C 1"));

        android.widget.SeekBar slider = details.findViewById(R.id.nodeSlider);
        assertEquals(100, slider.getProgress());
        slider.setProgress(50);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        await(details, "1A 2B 3C 1 | 49% | On");
        assertEquals(Integer.valueOf(127), driver.controller.status("1A 2B 3C 1"));

        AppDriver.click(details, R.id.btnOff);
        await(details, "1A 2B 3C 1 | Off | On");
        assertEquals(Integer.valueOf(0), driver.controller.status("1A 2B 3C 1"));
    }

    /** A paid user's detail screen of a device, reached through its category. */
    private Activity paidDetails(String category, String device) {
        return open(paidCategory(category), device);
    }

    /** The speed button of the fan row's segments that shows this label. */
    static View fanSegment(Activity activity, String label) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.screenOf(list.getChildAt(i)).contains("Ceiling Fan Light")) {
                android.view.ViewGroup speeds = list.getChildAt(i).findViewById(R.id.nodeFanSpeed);
                for (int j = 0; j < speeds.getChildCount(); j++) {
                    if (((android.widget.TextView) speeds.getChildAt(j)).getText().toString().equals(label)) {
                        return speeds.getChildAt(j);
                    }
                }
            }
        }
        throw new AssertionError("no fan speed " + label + ": " + rows(activity));
    }

    /** Job 52: the fan row's speed segments, the fan's speed buttons and the light's On command the FanLinc's two nodes; the screens follow the events. */
    @Test
    public void fanSpeedAndItsLight() {
        Activity switches = paidCategory("Switches/Dimmers");
        assertTrue(fanSegment(switches, "Off").isSelected());
        assertTrue(fanSegment(switches, "Med").performClick());
        AppDriver.runServicesUntil("the fan on medium", () -> Integer.valueOf(191).equals(driver.controller.status("1C 2D 3E 2")));
        AppDriver.runServicesUntil("the row on medium", () -> fanSegment(switches, "Med").isSelected() && !fanSegment(switches, "Off").isSelected());

        Activity details = open(switches, "Ceiling Fan Light");
        assertEquals(com.lorrafen.apps.agave.fragments2.FanLincFragment.class, fragment(details).getClass());
        assertEquals("Med", ((android.widget.TextView) details.findViewById(R.id.fanStatus)).getText().toString());

        AppDriver.click(details, R.id.btnFanHigh);
        AppDriver.runServicesUntil("the fan on high", () -> ((android.widget.TextView) details.findViewById(R.id.fanStatus)).getText().toString().equals("High"));
        assertEquals(Integer.valueOf(255), driver.controller.status("1C 2D 3E 2"));
        AppDriver.click(details, R.id.btnFanLow);
        AppDriver.runServicesUntil("the fan on low", () -> ((android.widget.TextView) details.findViewById(R.id.fanStatus)).getText().toString().equals("Low"));
        assertEquals(Integer.valueOf(63), driver.controller.status("1C 2D 3E 2"));

        AppDriver.click(details, R.id.btnOn);
        AppDriver.runServicesUntil("the light on", () -> ((android.widget.TextView) details.findViewById(R.id.nodeStatus)).getText().toString().equals("ON"));
        assertEquals(Integer.valueOf(255), driver.controller.status("1C 2D 3E 1"));
        assertEquals(Integer.valueOf(63), driver.controller.status("1C 2D 3E 2"));
    }

    /** Job 53: Unlock and Lock command the door lock; the screen shows its state and battery from the controller. */
    @Test
    public void unlockAndLockTheFrontDoor() {
        Activity details = paidDetails("Sensors/Security", "Front Door Lock");
        assertEquals(com.lorrafen.apps.agave.fragments2.DoorlockFragment.class, fragment(details).getClass());
        assertTrue(AppDriver.screen(details), AppDriver.screen(details).contains("| Locked | 80% | Lock | Unlock |"));

        AppDriver.click(details, R.id.btnUnlock);
        await(details, "| Unlocked | 80% |");
        assertEquals(Integer.valueOf(0), driver.controller.status("ZW002_1"));
        AppDriver.click(details, R.id.btnLock);
        await(details, "| Locked | 80% |");
        assertEquals(Integer.valueOf(100), driver.controller.status("ZW002_1"));
    }

    /** Job 54: the sensors' screens show their readings, and a motion the controller reports shows up on them. */
    @Test
    public void sensorsShowWhatTheControllerReports() {
        Activity motion = paidDetails("Sensors/Security", "Hall Motion");
        assertEquals(com.lorrafen.apps.agave.fragments2.MotionSensorFragment.class, fragment(motion).getClass());
        assertTrue(AppDriver.screen(motion), AppDriver.screen(motion).contains("| 2A 3B 4C 1 | No Motion | Battery Normal |"));
        // the options panel's labels are kept for the sensor
        AppDriver.click(motion, R.id.btnOptions);
        ((android.widget.TextView) motion.findViewById(R.id.nodeStatusOff)).setText("All Quiet");
        AppDriver.click(motion, R.id.btnSaveOptions);
        assertTrue(AppDriver.screen(motion), AppDriver.screen(motion).contains("| 2A 3B 4C 1 | All Quiet |"));
        driver.controller.setStatus("2A 3B 4C 1", 255);
        await(motion, "| 2A 3B 4C 1 | Motion |");

        // the list's row of the tripped sensor animates its motion icon instead of failing
        Activity sensors = open(drawer(motion, R.id.action_show_nodes), "Sensors/Security");
        View hall = rowShowing(sensors, R.id.recyclerView, "Hall Motion");
        assertFalse(AppDriver.screenOf(hall), AppDriver.screenOf(hall).contains("ERROR"));
        assertEquals(2, ((android.graphics.drawable.AnimationDrawable) hall.findViewById(R.id.imgMotion).getBackground()).getNumberOfFrames());
        Activity multi = open(sensors, "Multi Sensor");
        assertEquals(com.lorrafen.apps.agave.fragments2.MultiSensorFragment.class, fragment(multi).getClass());
        assertTrue(AppDriver.screen(multi), AppDriver.screen(multi).contains("| ZW005_1 | All Clear | 90% | 71.5° | 320.0Lux | 41.0% | 3.0 |"));
        driver.controller.setStatus("ZW005_155", 100);
        await(multi, "| ZW005_1 | Motion | 90% |");
    }

    /** Job 55: the metered switch's screen shows its meter readings beside the switch, and Off switches it. */
    @Test
    public void meteredSwitchShowsPowerAndSwitchesOff() {
        Activity details = paidDetails("Switches/Dimmers", "Dryer Outlet");
        assertEquals(com.lorrafen.apps.agave.fragments2.MeteredSwitchFragment.class, fragment(details).getClass());
        assertTrue(AppDriver.screen(details), AppDriver.screen(details).contains("| ZW007_1 | ON | On | Off | Fast On | Fast Off | 1500.0 W | 123.45 kWH | 12.5 A | 120.1 V |"));
        AppDriver.click(details, R.id.btnOff);
        await(details, "| ZW007_1 | Off | On |");
        assertEquals(Integer.valueOf(0), driver.controller.status("ZW007_1"));
    }

    /** Job 56: a scene's screen shows how much of it is on and its members; On turns every member on and the scene shows On. */
    @Test
    public void sceneOnTurnsItsMembersOn() {
        Activity details = open(drawer(paidHome(), R.id.action_show_scenes), "Evening");
        assertEquals(com.lorrafen.apps.agave.fragments2.SceneFragment.class, fragment(details).getClass());
        assertTrue(AppDriver.screen(details), AppDriver.screen(details).contains("| 2001 | 33% | On | Off | Brighten | Dim | Kitchen Lights | OFF | Counter Lights | ON | Ceiling Fan Light | OFF |"));
        AppDriver.click(details, R.id.btnOn);
        await(details, "| 2001 | On | On | Off |");
        assertTrue(AppDriver.screen(details), AppDriver.screen(details).contains("| Kitchen Lights | ON | Counter Lights | ON | Ceiling Fan Light | ON |"));
        assertEquals(Integer.valueOf(255), driver.controller.status("1C 2D 3E 1"));
    }

    /** Taps a view as a finger does: it is pressed while its click runs. */
    static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppDriver.idleFor(200);
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 200, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        AppDriver.idleFor(200);
    }

    /** Job 57: a custom name, custom labels and the favourite box are kept by the app; the list and Home show them. */
    @Test
    public void renameRelabelAndFavourite() {
        Activity home = home();
        Activity categories = drawer(home, R.id.action_show_nodes);
        Activity switches = open(categories, "Switches/Dimmers");
        Activity details = open(switches, "Kitchen Lights");

        AppDriver.type(details, R.id.nodeCustomName, "Island Lights");
        AppDriver.idleFor(1100);
        assertEquals("Name Saved", AppDriver.toast());

        AppDriver.click(details, R.id.btnOptions);
        assertEquals(View.VISIBLE, details.findViewById(R.id.optionsview).getVisibility());
        ((android.widget.TextView) details.findViewById(R.id.nodeStatusOff)).setText("Dark");
        ((android.widget.TextView) details.findViewById(R.id.nodeButtonOn)).setText("Light up");
        AppDriver.click(details, R.id.btnSaveOptions);
        assertTrue(AppDriver.screen(details), AppDriver.screen(details).contains("| 1A 2B 3C 1 | Dark | Light up | Off | Fast On |"));

        tap(details.findViewById(R.id.nodeIsFavorite));
        assertTrue(((android.widget.CheckBox) details.findViewById(R.id.nodeIsFavorite)).isChecked());

        gotIt(details);
        AppDriver.back(details, switches);
        assertTrue(rows(switches), rows(switches).contains("[Island Lights | Dark]"));
        AppDriver.back(AppDriver.back(switches, categories), home);
        assertTrue(AppDriver.screen(home), AppDriver.screen(home).contains("HomeActivity: | Agave | Island Lights | Dark |"));
    }

    /** Job 57, its rule: a name emptied again drops the custom name, and the list shows the controller's name. */
    @Test
    public void anEmptiedNameBringsBackTheControllersName() {
        Activity switches = open(drawer(home(), R.id.action_show_nodes), "Switches/Dimmers");
        Activity details = open(switches, "Kitchen Lights");
        AppDriver.type(details, R.id.nodeCustomName, "Island Lights");
        AppDriver.idleFor(1100);
        AppDriver.type(details, R.id.nodeCustomName, "");
        AppDriver.idleFor(1100);
        assertEquals("Name Saved", AppDriver.toast());
        gotIt(details);
        AppDriver.back(details, switches);
        assertTrue(rows(switches), rows(switches).contains("[Kitchen Lights | Off]"));
        assertFalse(rows(switches), rows(switches).contains("Island"));
    }

    /** Job 58: a tap on the device's icon opens the icon grid; the icon picked shows on the device's screen. */
    @Test
    public void pickAnIcon() {
        Activity details = open(open(drawer(home(), R.id.action_show_nodes), "Switches/Dimmers"), "Kitchen Lights");
        assertTrue(details.findViewById(R.id.nodeImage).performClick());
        AppDriver.pause(details);
        Activity icons = AppDriver.next(1000);
        AppDriver.idle();
        assertEquals("1A 2B 3C 1", icons.getIntent().getStringExtra("NodeIcon"));
        assertEquals(com.lorrafen.apps.agave.fragments2.IconListFragment.class, fragment(icons).getClass());
        assertTrue(AppDriver.screen(icons), AppDriver.screen(icons).contains("| Default | Light Bulb | Switch | Outlet | Fan |"));

        RecyclerView grid = icons.findViewById(R.id.recycler_view);
        View fan = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppDriver.screenOf(grid.getChildAt(i)).contains("Fan")) {
                fan = grid.getChildAt(i);
            }
        }
        assertTrue(fan.performClick());
        AppDriver.idle();
        assertTrue(icons.isFinishing());
        AppDriver.back(icons, details);
        assertEquals(R.drawable.icon_fan, shadowOf(((android.widget.ImageView) details.findViewById(R.id.nodeImage)).getDrawable()).getCreatedFromResId());
    }

    /** Job 59: a node server's device gets an error row; its Send Details mails the node's document from the controller, once storage may be written. */
    @Test
    public void reportABrokenDeviceRow() {
        Activity sensors = paidCategory("Sensors/Security");
        assertTrue(rows(sensors), rows(sensors).contains("[Tank Level | ERROR: Nodeserver nodes are not supported.\nType: 7.1.0.0\nAddr: n001_tank1"));
        RecyclerView list = sensors.findViewById(R.id.recyclerView);
        View send = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.btnSendDetails);

        assertTrue(send.performClick());
        AppDriver.idleFor(500);
        assertTrue(java.util.Arrays.asList(shadowOf(sensors).getLastRequestedPermission().requestedPermissions).contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(AppDriver.app()).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(AppDriver.app()).getNextStartedActivity());

        shadowOf(AppDriver.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(send.performClick());
        android.content.Intent[] chooser = new android.content.Intent[1];
        AppDriver.waitUntil("the mail", () -> (chooser[0] = shadowOf(AppDriver.app()).getNextStartedActivity()) != null);
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser[0].getAction());
        android.content.Intent mail = chooser[0].getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@helpdesk.example", mail.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)[0]);
        assertEquals("Agave NodeServer Node", mail.getStringExtra(android.content.Intent.EXTRA_SUBJECT));
        android.net.Uri attached = mail.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        try {
            String details = new String(java.nio.file.Files.readAllBytes(new java.io.File(attached.getPath()).toPath()), "UTF-8");
            assertTrue(details, details.contains("<address>n001_tank1</address>"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        assertTrue(driver.controller.requests().contains("GET /rest/nodes/n001_tank1"));
    }

    /** Runs the app (services, main looper, sockets) until the screen shows this text. */
    static void await(Activity activity, String text) {
        try {
            AppDriver.runServicesUntil(text, () -> AppDriver.screen(activity).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " on " + AppDriver.screen(activity));
        }
    }

    private static void edits(View view, java.util.List<android.widget.EditText> found) {
        if (view instanceof android.widget.EditText) {
            found.add((android.widget.EditText) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                edits(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
