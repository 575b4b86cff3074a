package com.lorrafen.apps.agave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 79-86: the security panel screens, from the app's start against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SecurityPanelJobsTest extends WithStandIns {

    /** The panel's user code in the controller stand-in's home. */
    private static final String CODE = "1234";

    /** All access bought: signs in, connects, opens the panel from the drawer and waits for its data. */
    private Activity panel() {
        buy("agave_app_full_acess");
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        live();
        Activity elk = openFromDrawer(home, R.id.action_show_elk);
        assertEquals(ElkActivity.class, elk.getClass());
        shows(elk, "House", "Disarmed", "Ready To Arm", "No Alarm Active");
        dismissTutorial(elk);
        return elk;
    }

    /** Lets the app's clock run until a text view shows this text. */
    private static void reads(Activity activity, int id, String text) {
        AppDriver.waitUntil(text + " in " + activity.getResources().getResourceEntryName(id), () -> {
            AppDriver.idleFor(100);
            return text.equals(((TextView) activity.findViewById(id)).getText().toString());
        });
    }

    /** Waits for a toast with this text; the next wait needs a new toast. */
    private static void toast(String text) {
        AppDriver.waitUntil("the toast " + text, () -> text.equals(AppDriver.toast()));
        ShadowToast.reset();
    }

    /** A finger's tap (down, then up) in the middle of a view. */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idleFor(500);
    }

    private static void longPress(Activity activity, int id) {
        assertTrue(activity.findViewById(id).isShown());
        assertTrue(activity.findViewById(id).performLongClick());
        AppDriver.idle();
    }

    private static void tab(Activity elk, int position) {
        ((TabLayout) elk.findViewById(R.id.tab_layout)).getTabAt(position).select();
        AppDriver.idleFor(800);
        dismissTutorial(elk);
    }

    /** Types a code on the keypad shown in a tab's container, key by key. */
    private static void keyIn(View keypad, String code) {
        for (char digit : code.toCharArray()) {
            View key = keypad.findViewById(keypad.getResources().getIdentifier("keypad_" + digit, "id", keypad.getContext().getPackageName()));
            assertTrue("no key " + digit + " works", key.performClick());
        }
        AppDriver.idle();
    }

    private static TextView go(View keypad) {
        return keypad.findViewById(R.id.keypad_go);
    }

    /** Types the code on the area keypad and presses its Go key. */
    private static void enter(Activity elk, String code) {
        View keypad = elk.findViewById(R.id.elk_fragment_container);
        keyIn(keypad, code);
        assertTrue(go(keypad).isEnabled());
        assertTrue(go(keypad).performClick());
        AppDriver.idle();
    }

    /** Opens the arm panel with a tap on the arm image (unless open) and arms with a long press on one mode's button. */
    private void arm(Activity elk, int button, int mode, String shown) {
        if (!elk.findViewById(R.id.arm_button_layout).isShown()) {
            touch(elk.findViewById(R.id.btn_arm));
        }
        assertTrue(elk.findViewById(R.id.arm_button_layout).isShown());
        longPress(elk, button);
        toast("Update succeeded");
        assertEquals(Integer.valueOf(mode), driver.controller.areaArmedMode(1));
        reads(elk, R.id.area_armed_status, shown);
    }

    /** A tap on the armed area's image opens the keypad (Go off until a code is in); the code disarms. */
    private void disarm(Activity elk) {
        touch(elk.findViewById(R.id.btn_arm));
        assertEquals("Disarm", go(elk.findViewById(R.id.elk_fragment_container)).getText().toString());
        assertFalse(go(elk.findViewById(R.id.elk_fragment_container)).isEnabled());
        enter(elk, CODE);
        toast("Update Succeeded");
        assertEquals(Integer.valueOf(0), driver.controller.areaArmedMode(1));
        reads(elk, R.id.area_armed_status, "Disarmed");
    }

    /** Opens the area menu and chooses an area. */
    private static void chooseArea(Activity elk, String name) {
        FloatingActionMenu menu = elk.findViewById(R.id.fab_menu);
        assertTrue(menu.isShown());
        FloatingActionButton chosen = null;
        FloatingActionButton menuButton = null;
        for (FloatingActionButton button : views(menu, FloatingActionButton.class)) {
            if (name.equals(button.getLabelText())) {
                chosen = button;
            } else if (button.getLabelText() == null) {
                menuButton = button;
            }
        }
        assertNotNull(menuButton);
        assertTrue(menuButton.performClick());
        AppDriver.idleFor(500);
        assertTrue(menu.isOpened());
        assertNotNull("no area " + name + " in the menu", chosen);
        assertTrue(chosen.performClick());
        AppDriver.idleFor(500);
    }

    /** Job 79, unpaid: the drawer has no panel item although the controller has a panel. */
    @Test
    public void unpaidAppHasNoPanelItem() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        assertTrue(com.lorrafen.apps.agave.utils.AgavePrefs.getBoolean(home.getString(R.string.pref_elk_installed_key), false, home));
        NavigationView drawer = home.findViewById(R.id.nav_view);
        assertFalse(drawer.getMenu().findItem(R.id.action_show_elk).isVisible());

        // the launcher shortcut (StatisticsService) starts the panel screen directly: it asks for an upgrade and reads nothing
        int asked = driver.controller.requests().size();
        AppDriver.pause(home);
        Activity elk = AppDriver.launch(new android.content.Intent(AppDriver.app(), ElkActivity.class));
        AppDriver.idleFor(2000);
        String shown = AppDriver.screen(elk);
        assertTrue(shown, shown.contains("[dialog: | Security Panel Access | Security panel control needs an upgrade. | Cancel | Upgrade"));
        assertEquals(150, elk.findViewById(R.id.blackout).getBackground().getAlpha());
        assertFalse(shown, shown.contains("Disarmed"));
        java.util.List<String> requests = driver.controller.requests();
        assertEquals(requests.subList(asked, requests.size()).toString(), asked, requests.size());
        press(AppDriver.dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(elk.isFinishing());
    }

    /** Job 79, bought: the panel purchase alone shows the drawer item and opens the panel screen. */
    @Test
    public void panelPurchaseShowsThePanelItem() {
        buy("agave_app_elk_01");
        Activity elk = openFromDrawer(driver.signIn(AppDriver.startAndFollow(null)), R.id.action_show_elk);
        assertEquals(ElkActivity.class, elk.getClass());
        shows(elk, "Elk Security", "Area", "Zones", "Outputs");
    }

    /**
     * Job 79: the area's status, a full reload from a long press on the panel icon, a zone opening
     * at home shown from its event, and another area chosen in the area menu.
     */
    @Test
    public void areaStatusAndChoosingAnArea() {
        Activity elk = panel();
        assertTrue(driver.controller.requests().contains("GET /rest/elk/get/topology"));
        assertTrue(driver.controller.requests().contains("GET /rest/elk/get/status"));
        assertFalse(AppDriver.screen(elk), elk.findViewById(R.id.btn_bypass).isShown());

        int before = driver.controller.requests().size();
        assertTrue(elk.findViewById(R.id.elk_icon).performLongClick());
        assertTrue(AppDriver.screen(elk), AppDriver.screen(elk).contains(elk.getString(R.string.elk_reload_all_data)));
        ((android.app.AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil("the reload (its progress dialog closed)", () -> {
            AppDriver.idleFor(100);
            return AppDriver.dialog() == null
                    && driver.controller.requests().subList(before, driver.controller.requests().size()).contains("GET /rest/elk/get/status");
        });
        reads(elk, R.id.area_armup_status, "Ready To Arm");

        driver.controller.setZoneState(1, 2);
        reads(elk, R.id.area_armup_status, "Violated");
        assertTrue(elk.findViewById(R.id.btn_bypass).isShown());

        chooseArea(elk, "Garage");
        reads(elk, R.id.area_name, "Garage");
        reads(elk, R.id.area_armup_status, "Ready To Arm");
        tab(elk, 1);
        shows(elk, "Garage Door");
        assertFalse(AppDriver.screen(elk).contains("Front Door"));
    }

    /** Jobs 80-81: the area armed in each mode with a long press on the mode's button, and disarmed with the code between. */
    @Test
    public void armInEachModeAndDisarmWithTheCode() {
        Activity elk = panel();
        int[] buttons = {R.id.btn_arm_away, R.id.btn_arm_stay, R.id.btn_arm_stay_instant, R.id.btn_arm_night,
                R.id.btn_arm_night_instant, R.id.btn_arm_vacation};
        String[] shown = {"Armed Away", "Armed Stay", "Armed Stay (I)", "Armed Night", "Armed Night (I)", "Armed Vacation"};
        for (int i = 0; i < buttons.length; i++) {
            arm(elk, buttons[i], i + 1, shown[i]);
            reads(elk, R.id.area_armup_status, "Armed Fully");
            disarm(elk);
        }
    }

    /**
     * Jobs 80, 81 and 83's checks: a short tap only hints, an area not ready does not arm, short and wrong
     * codes do not disarm; a wrong code leaves a zone as it is, with the area keypad still open (the keypads
     * do not clash).
     */
    @Test
    public void notReadyAreaAndWrongCodesAreRefused() {
        Activity elk = panel();
        touch(elk.findViewById(R.id.btn_arm));
        AppDriver.click(elk, R.id.btn_arm_away);
        assertEquals("Long press required", AppDriver.toast());
        assertEquals(Integer.valueOf(0), driver.controller.areaArmedMode(1));

        driver.controller.setZoneState(3, 2);
        reads(elk, R.id.area_armup_status, "Violated");
        longPress(elk, R.id.btn_arm_stay);
        toast("System not ready to arm");
        assertEquals(Integer.valueOf(0), driver.controller.areaArmedMode(1));

        driver.controller.setZoneState(3, 0);
        reads(elk, R.id.area_armup_status, "Ready To Arm");
        arm(elk, R.id.btn_arm_stay, 2, "Armed Stay");
        touch(elk.findViewById(R.id.btn_arm));
        View keypad = elk.findViewById(R.id.elk_fragment_container);
        keyIn(keypad, "123");
        assertFalse(go(keypad).isEnabled());
        keypad.findViewById(R.id.keypad_del).performClick();
        keyIn(keypad, "9999999");
        assertEquals("129999", ((TextView) keypad.findViewById(R.id.code_panel)).getText().toString());
        assertTrue(go(keypad).performClick());
        toast("Update Failed");
        assertEquals(Integer.valueOf(2), driver.controller.areaArmedMode(1));
        assertTrue(go(keypad).isShown());

        driver.controller.setZoneState(1, 2);
        tab(elk, 1);
        AppDriver.waitUntil("the open zone", () -> {
            AppDriver.idleFor(100);
            return AppDriver.screenOf(rowShowing(elk, R.id.elkZoneRecyclerView, "Front Door")).contains("EOL");
        });
        assertTrue(rowShowing(elk, R.id.elkZoneRecyclerView, "Front Door").findViewById(R.id.zone_icon).performLongClick());
        AppDriver.idle();
        ((android.app.AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idleFor(500);
        View zoneKeypad = elk.findViewById(R.id.elk_fragment_zone_container);
        keyIn(zoneKeypad, "4321");
        assertEquals("4321", ((TextView) zoneKeypad.findViewById(R.id.code_panel)).getText().toString());
        assertTrue(go(zoneKeypad).performClick());
        toast("Update Failed");
        assertEquals(Integer.valueOf(2), driver.controller.zoneState(1));
        assertEquals("Toggle", go(zoneKeypad).getText().toString());
    }

    /** Job 82: with a zone open the area is bypassed with the code, then unbypassed. */
    @Test
    public void bypassAndUnbypassTheArea() {
        Activity elk = panel();
        driver.controller.setZoneState(2, 2);
        reads(elk, R.id.area_armup_status, "Violated");
        assertEquals("Bypass", ((TextView) elk.findViewById(R.id.btn_bypass)).getText().toString());

        longPress(elk, R.id.btn_bypass);
        assertEquals("Bypass", go(elk.findViewById(R.id.elk_fragment_container)).getText().toString());
        enter(elk, CODE);
        toast("Update Succeeded");
        assertEquals(Integer.valueOf(3), driver.controller.zoneState(2));
        reads(elk, R.id.btn_bypass, "Unbypass");
        assertEquals(Integer.valueOf(1), driver.controller.areaArmStatus(1));

        longPress(elk, R.id.btn_bypass);
        assertEquals("Unbypass", go(elk.findViewById(R.id.elk_fragment_container)).getText().toString());
        enter(elk, CODE);
        toast("Update Succeeded");
        assertEquals(Integer.valueOf(0), driver.controller.zoneState(2));
        AppDriver.waitUntil("the bypass button hidden", () -> {
            AppDriver.idleFor(100);
            return !elk.findViewById(R.id.btn_bypass).isShown();
        });
    }

    /** Job 83: the zones of the area with their type and state; an open zone bypassed with the code. */
    @Test
    public void zonesOfTheAreaAndBypassingOne() {
        Activity elk = panel();
        tab(elk, 1);
        shows(elk, "House", "Front Door | Burglar Entry Exit 1 | Normal", "Hall Motion | Burglar Perimiter Instant | Normal");
        assertTrue(AppDriver.screenOf(rowShowing(elk, R.id.elkZoneRecyclerView, "Driveway Beam")).contains("Non Alarm"));
        assertEquals(4, ((android.support.v7.widget.RecyclerView) elk.findViewById(R.id.elkZoneRecyclerView)).getAdapter().getItemCount());
        // the option that hides non-alarm zones (Settings > ELK Security) leaves the alarm zones only
        com.lorrafen.apps.agave.utils.AgavePrefs.setBoolean(elk.getString(R.string.pref_elk_hide_nonalarm_key), true, elk);
        tab(elk, 0);
        tab(elk, 1);
        shows(elk, "Front Door | Burglar Entry Exit 1 | Normal", "Hall Motion");
        assertEquals(3, ((android.support.v7.widget.RecyclerView) elk.findViewById(R.id.elkZoneRecyclerView)).getAdapter().getItemCount());

        driver.controller.setZoneState(2, 2);
        AppDriver.waitUntil("the open zone", () -> {
            AppDriver.idleFor(100);
            return AppDriver.screenOf(rowShowing(elk, R.id.elkZoneRecyclerView, "Back Door")).contains("EOL");
        });
        assertTrue(rowShowing(elk, R.id.elkZoneRecyclerView, "Back Door").findViewById(R.id.zone_icon).performLongClick());
        AppDriver.idle();
        Dialog dialog = AppDriver.dialog();
        assertTrue(AppDriver.screen(elk), AppDriver.screen(elk).contains("Toggle bypass of ( Back Door ) zone."));
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idleFor(500);

        View keypad = elk.findViewById(R.id.elk_fragment_zone_container);
        assertEquals("Toggle", go(keypad).getText().toString());
        keyIn(keypad, CODE);
        assertTrue(go(keypad).performClick());
        toast("Update Succeeded");
        assertEquals(Integer.valueOf(3), driver.controller.zoneState(2));
        AppDriver.waitUntil("the bypassed zone", () -> {
            AppDriver.idleFor(100);
            ImageView icon = rowShowing(elk, R.id.elkZoneRecyclerView, "Back Door").findViewById(R.id.zone_icon);
            return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_security_elk_bypass;
        });
    }

    /** Job 84: the function keys of the area's keypad; a long press presses one on the panel. */
    @Test
    public void pressAKeypadFunctionKey() {
        Activity elk = panel();
        AppDriver.click(elk, R.id.btn_f_keys);
        assertTrue(elk.findViewById(R.id.function_button_layout).isShown());
        ViewGroup keys = elk.findViewById(R.id.function_key_row_1);
        shows(elk, "Hall Keypad");
        assertEquals("F1 | F2", AppDriver.screenOf(keys).substring(3));

        keys.getChildAt(1).performClick();
        assertEquals("Long press required", AppDriver.toast());
        assertEquals(Integer.valueOf(0), driver.controller.lastKeypadKey(1));
        assertTrue(keys.getChildAt(1).performLongClick());
        toast("Update succeeded");
        assertEquals(Integer.valueOf(2), driver.controller.lastKeypadKey(1));
    }

    /** Job 85: the outputs list; an output switched on and off; hidden outputs shown and hidden again. */
    @Test
    public void outputsOnOffAndHiddenOnes() {
        Activity elk = panel();
        tab(elk, 2);
        shows(elk, "Siren | Off", "Porch Light | Off");
        assertFalse(AppDriver.screen(elk).contains("Output 3"));

        pressAndClick(rowShowing(elk, R.id.elkOutputRecyclerView, "Porch Light").findViewById(R.id.nodeOnOff));
        AppDriver.waitUntil("the output on", () -> Boolean.TRUE.equals(driver.controller.outputOn(2)));
        shows(elk, "Porch Light | On");
        pressAndClick(rowShowing(elk, R.id.elkOutputRecyclerView, "Porch Light").findViewById(R.id.nodeOnOff));
        AppDriver.waitUntil("the output off", () -> Boolean.FALSE.equals(driver.controller.outputOn(2)));
        shows(elk, "Porch Light | Off");

        CompoundButton showHidden = elk.findViewById(R.id.show_hidden_outputs);
        pressAndClick(showHidden);
        shows(elk, "Output 3 | Off");
        pressAndClick(showHidden);
        AppDriver.waitUntil("output 3 hidden", () -> !AppDriver.screen(elk).contains("Output 3"));
    }

    /** Opens an output's detail screen from its row on the outputs tab. */
    private static Activity output(Activity elk, String name) {
        tab(elk, 2);
        shows(elk, name);
        assertTrue(rowShowing(elk, R.id.elkOutputRecyclerView, name).performClick());
        AppDriver.pause(elk);
        Activity details = AppDriver.next(1000);
        assertEquals(DetailsActivity.class, details.getClass());
        dismissTutorial(details);
        return details;
    }

    /** Turns a number wheel with a finger's slow drag up the wheel until it shows the value, then lets go. */
    private static void turn(NumberPicker wheel, int value) {
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        long time = down;
        for (int i = 1; i <= 200 && wheel.getValue() != value; i++) {
            time += 50;
            y -= 2;
            wheel.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, time + 500, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idleFor(500);
    }

    /**
     * Job 86: an output's detail screen: its own name and status and button labels, on and off, on with its
     * auto-off timer, held on with the momentary button; and a hidden output always shown.
     */
    @Test
    public void outputDetailScreen() {
        Activity elk = panel();
        Activity details = output(elk, "Porch Light");
        reads(details, R.id.nodeStatus, "Off");
        EditText name = details.findViewById(R.id.nodeCustomName);
        name.requestFocus();
        name.setText("Front Porch");
        AppDriver.idleFor(1500);
        assertEquals("Name Saved", AppDriver.toast());

        AppDriver.click(details, R.id.btnOptions);
        ((EditText) details.findViewById(R.id.nodeStatusOn)).setText("Lit");
        ((EditText) details.findViewById(R.id.nodeButtonOn)).setText("Light");
        AppDriver.click(details, R.id.btnSaveOptions);
        reads(details, R.id.btnOn, "Light");
        AppDriver.click(details, R.id.btnOn);
        AppDriver.waitUntil("the porch light on", () -> Boolean.TRUE.equals(driver.controller.outputOn(2)));
        reads(details, R.id.nodeStatus, "Lit");
        AppDriver.click(details, R.id.btnOff);
        AppDriver.waitUntil("the porch light off", () -> Boolean.FALSE.equals(driver.controller.outputOn(2)));
        reads(details, R.id.nodeStatus, "Off");

        AppDriver.click(details, R.id.btnOptions);
        pressAndClick(details.findViewById(R.id.elk_output_use_timeout));
        dismissTutorial(details);
        assertTrue(details.findViewById(R.id.timeout_layout).isShown());
        AppDriver.click(details, R.id.btn_timeout);
        Dialog dialog = AppDriver.dialog();
        assertNotNull(dialog);
        NumberPicker seconds = dialog.findViewById(R.id.number_picker_secs);
        turn(seconds, 2);
        assertEquals(2, seconds.getValue());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        reads(details, R.id.elk_timeout_display, "0:0:0:2");
        AppDriver.click(details, R.id.btnOn);
        AppDriver.waitUntil("the porch light on", () -> Boolean.TRUE.equals(driver.controller.outputOn(2)));
        reads(details, R.id.nodeStatus, "Lit");
        AppDriver.waitUntil("the porch light off after its timer", () -> Boolean.FALSE.equals(driver.controller.outputOn(2)));
        reads(details, R.id.nodeStatus, "Off");

        // the momentary button holds the output on while it is pressed
        View momentary = details.findViewById(R.id.btn_momentary);
        long down = SystemClock.uptimeMillis();
        momentary.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppDriver.waitUntil("the porch light held on", () -> Boolean.TRUE.equals(driver.controller.outputOn(2)));
        momentary.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        AppDriver.waitUntil("the porch light let go", () -> Boolean.FALSE.equals(driver.controller.outputOn(2)));
        // a touch that a scrolling parent takes over ends in cancel, which lets go too
        momentary.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppDriver.waitUntil("the porch light held on again", () -> Boolean.TRUE.equals(driver.controller.outputOn(2)));
        momentary.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        AppDriver.waitUntil("the porch light let go on cancel", () -> Boolean.FALSE.equals(driver.controller.outputOn(2)));

        elk = AppDriver.back(details, elk);
        tab(elk, 2);
        shows(elk, "Front Porch | Off | Porch Light");
        // the timer dialog opened again starts from the saved timer, so Continue alone keeps it
        details = output(elk, "Porch Light");
        AppDriver.click(details, R.id.btnOptions);
        AppDriver.click(details, R.id.btn_timeout);
        ((android.support.v7.app.AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        reads(details, R.id.elk_timeout_display, "0:0:0:2");
        elk = AppDriver.back(details, elk);

        pressAndClick(elk.findViewById(R.id.show_hidden_outputs));
        details = output(elk, "Output 3");
        AppDriver.click(details, R.id.btnOptions);
        CompoundButton alwaysShow = details.findViewById(R.id.elk_always_show);
        assertFalse(alwaysShow.isChecked());
        pressAndClick(alwaysShow);
        elk = AppDriver.back(details, elk);
        tab(elk, 2);
        pressAndClick(elk.findViewById(R.id.show_hidden_outputs));
        assertFalse(((CompoundButton) elk.findViewById(R.id.show_hidden_outputs)).isChecked());
        shows(elk, "Output 3 | Off");
    }
}
