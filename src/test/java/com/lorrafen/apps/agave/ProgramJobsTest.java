/*
 * Robolectric tests that start the app, sign in, connect and open the programs and variables
 * screen, then act on programs and variables, checking both the text shown and what
 * driver.controller recorded or holds. The helpers build on each other: programs buys, signs in,
 * connects with live() and opens the drawer item; openProgram and variable navigate inside that
 * screen; type sets a field's text and idles so the app reacts. Many edits are sent only after a
 * delay, so tests idle about 1.6 s or poll with AppDriver.waitUntil on the controller's state or
 * the toast. The unpaid test checks the upgrade dialog and the dimming overlay instead.
 */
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
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 67-75: programs and variables, from the app's start against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProgramJobsTest extends WithStandIns {

    private Activity home() {
        // Starts the app and signs in on whatever screen startup ends on, returning that screen.
        return driver.signIn(AppDriver.startAndFollow(null));
    }

    /** Bought with the test's own purchase: signs in, connects, opens the drawer's Programs item. */
    private Activity programs(String sku) {
        // The purchase comes before home() starts the app, so the drawer shows the Programs item.
        buy(sku);
        Activity home = home();
        live();
        return openFromDrawer(home, R.id.action_show_programs);
    }

    private static void clickRow(Activity activity, int listId, String text) {
        // performClick returns false when no click listener ran, so the assertion catches a row
        // that shows but does not respond.
        assertTrue(rowShowing(activity, listId, text).performClick());
        AppDriver.idle();
    }

    private static void type(EditText field, String text) {
        // The field is focused before its text changes, as typing would leave it, and the idle
        // lets the app's reaction to the change run.
        field.requestFocus();
        field.setText(text);
        AppDriver.idle();
    }

    /** Opens a program of the root folder on the programs tab. */
    private static void openProgram(Activity programs, String name) {
        // Waits for the root folder to list the program, opens it, waits for its detail to show
        // "Run then" and clears any tutorial overlay.
        shows(programs, "My Programs", name);
        clickRow(programs, R.id.ProgramsRecyclerView, name);
        shows(programs, "Run then");
        dismissTutorial(programs);
    }

    /** Shows a variables tab (1 integer, 2 state) once its list holds this variable. */
    private static void variables(Activity programs, int tab, String name) {
        ((TabLayout) programs.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // shows waits until the tab's list holds the variable, so callers can read rows right
        // after.
        shows(programs, name);
    }

    /** Opens a variable's detail screen from its row. */
    private static Activity variable(Activity programs, int tab, String name) {
        variables(programs, tab, name);
        dismissTutorial(programs);
        // Only tab 1 uses the integer list; any other tab number is treated as the state list.
        clickRow(programs, tab == 1 ? R.id.recyclerViewIntegerVariables : R.id.recyclerViewStateVariables, name);
        // The detail screen is a new activity; pausing the programs screen lets AppDriver.next
        // collect it.
        AppDriver.pause(programs);
        return AppDriver.next(1000);
    }

    /** Job 67, unpaid: no drawer item; the launcher shortcut opens a blacked-out screen behind the upgrade dialog. */
    @Test
    public void unpaidProgramsScreenAsksForAnUpgradeThatTheStoreCancels() {
        Activity home = home();
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // Without a purchase the drawer hides the Programs item.
        assertFalse(drawer.getMenu().findItem(R.id.action_show_programs).isVisible());

        // the user leaves the app; the dynamic launcher shortcut to a program (StatisticsService) is the way left in
        AppDriver.pause(home);
        // The screen is launched straight from an intent carrying node "0002", the same program
        // the later tests run as Evening Lights.
        Activity programs = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, AppDriver.app(), ProgramVars.class).putExtra("Node", "0002"));
        AlertDialog dialog = (AlertDialog) AppDriver.dialog();
        assertNotNull(AppDriver.screen(programs), dialog);
        String shown = AppDriver.screen(programs);
        assertTrue(shown, shown.contains("Programs Access") && shown.contains("Programs and variables need an upgrade.")
                && shown.contains("Upgrade") && shown.contains("Cancel"));
        // An overlay with alpha 150 dims the screen while access is missing; with access it is 0.
        assertEquals(150, programs.findViewById(R.id.blackout).getBackground().getAlpha());

        // Pressing Upgrade closes the dialog, but the store cancels, so access stays off, the
        // overlay stays and the screen is not finished.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertNull(AppDriver.dialog());
        assertEquals(150, programs.findViewById(R.id.blackout).getBackground().getAlpha());
        assertFalse(FeatureAuthManager.getInstance(programs).hasProgramAccess(false, false));
        assertFalse(programs.isFinishing());
    }

    /** Job 67, bought: the program access purchase shows the drawer item and the screen without a dialog. */
    @Test
    public void programAccessPurchaseOpensTheProgramsScreen() {
        buy("agave_app_program_access_01");
        Activity programs = openFromDrawer(home(), R.id.action_show_programs);

        assertEquals(ProgramVars.class, programs.getClass());
        assertEquals(0, programs.findViewById(R.id.blackout).getBackground().getAlpha());
        String shown = AppDriver.screen(programs);
        assertTrue(shown, shown.contains("Programs | Integer | State") && !shown.contains("Programs Access"));
    }

    /** Job 68: the root folder, a sub-folder and back; a tap on the refresh icon only hints, a long press reloads. */
    @Test
    public void browseProgramFolders() {
        Activity programs = programs("agave_app_full_acess");
        shows(programs, "My Programs", "Evening Lights", "Night Mode");
        // The root folder holds three items: Evening Lights, Night Mode and the Irrigation folder
        // opened next.
        assertEquals(3, ((RecyclerView) programs.findViewById(R.id.ProgramsRecyclerView)).getAdapter().getItemCount());

        clickRow(programs, R.id.ProgramsRecyclerView, "Irrigation");
        shows(programs, "Irrigation", "Water Garden");
        assertEquals(1, ((RecyclerView) programs.findViewById(R.id.ProgramsRecyclerView)).getAdapter().getItemCount());

        // Back goes up one folder and keeps the programs screen open.
        programs.onBackPressed();
        shows(programs, "My Programs", "Evening Lights");

        AppDriver.click(programs, R.id.icon_refresh);
        assertEquals("Long Press to activate refresh", AppDriver.toast());
        // The request count is taken before the long press so only requests sent after it are
        // searched for the reload.
        int before = driver.controller.requests().size();
        assertTrue(programs.findViewById(R.id.icon_refresh).performLongClick());
        AppDriver.waitUntil("the reload", () -> driver.controller.requests().subList(before, driver.controller.requests().size()).contains("GET /rest/programs/"));
        shows(programs, "My Programs", "Evening Lights");
    }

    /** Job 69: Run else, Run then, Stop and Run, each shown from the controller's events. */
    @Test
    public void runThenElseAndStopAProgram() {
        Activity programs = programs("agave_app_full_acess");
        openProgram(programs, "Evening Lights");
        // Each state below is shown only once the controller's event reaches the screen; the
        // condition reads "(false)" for else and "(true)" for then.
        shows(programs, "IDLE", "(false)");

        AppDriver.click(programs, R.id.btnRunElse);
        shows(programs, "RUNNING ELSE", "(false)");
        assertEquals("else", driver.controller.programRunning("0002"));

        AppDriver.click(programs, R.id.btnRunThen);
        shows(programs, "RUNNING THEN", "(true)");
        assertEquals("then", driver.controller.programRunning("0002"));

        AppDriver.click(programs, R.id.btnStop);
        shows(programs, "IDLE");
        assertEquals("idle", driver.controller.programRunning("0002"));
        String lastRun = ((android.widget.TextView) programs.findViewById(R.id.lastRunTime)).getText().toString();
        // Once the program has run and stopped, the last run time is no longer "N/A".
        assertFalse(lastRun, lastRun.equals("N/A"));

        // Run starts the then branch and is sent as GET /rest/programs/0002/run.
        AppDriver.click(programs, R.id.btnRun);
        shows(programs, "RUNNING THEN");
        assertEquals("then", driver.controller.programRunning("0002"));
        assertTrue(driver.controller.requests().contains("GET /rest/programs/0002/run"));
    }

    /** Job 70: disable and enable a program, and switch its run at startup on and off. */
    @Test
    public void enableDisableAndRunAtStartup() {
        Activity programs = programs("agave_app_full_acess");
        openProgram(programs, "Evening Lights");
        shows(programs, "Disable");

        AppDriver.click(programs, R.id.btnEnabled);
        shows(programs, "Enable");
        assertEquals(Boolean.FALSE, driver.controller.programEnabled("0002"));
        // A disabled program dims its detail with a 150-alpha overlay, cleared to 0 when it is
        // enabled again.
        assertEquals(150, programs.findViewById(R.id.programblackout).getBackground().getAlpha());

        AppDriver.click(programs, R.id.btnEnabled);
        shows(programs, "Disable");
        assertEquals(Boolean.TRUE, driver.controller.programEnabled("0002"));
        assertEquals(0, programs.findViewById(R.id.programblackout).getBackground().getAlpha());

        CompoundButton startup = programs.findViewById(R.id.cbxRunOnStartup);
        assertFalse(startup.isChecked());
        // Counts subscription update broadcasts so far, so the wait below can tell when a new
        // event has arrived.
        int updates = AppDriver.broadcasts("com.lorrafen.intent.Agave_subscription_update");
        pressAndClick(startup);
        AppDriver.waitUntil("run at startup", () -> Boolean.TRUE.equals(driver.controller.programRunAtStartup("0002")));
        // the controller's event reaches the screen before the next tap (the toggle flips what the app last heard)
        com.lorrafen.apps.agave.data.store.ProgramDataSource stored = new com.lorrafen.apps.agave.data.store.ProgramDataSource(programs);
        // Polls every 100 ms until the stored program shows run at startup and a new update
        // broadcast has come in; only then is the second tap meaningful.
        AppDriver.waitUntil("the event", () -> {
            AppDriver.idleFor(100);
            return stored.getProgramByFid("0002").getRunAtStartup() && AppDriver.broadcasts("com.lorrafen.intent.Agave_subscription_update") > updates;
        });
        AppDriver.idleFor(500);
        pressAndClick(startup);
        AppDriver.waitUntil("no run at startup", () -> Boolean.FALSE.equals(driver.controller.programRunAtStartup("0002")));
        AppDriver.idleFor(500);
        // After the second tap and the controller's change, the checkbox shows unchecked again.
        assertFalse(startup.isChecked());
    }

    /** Job 71: a custom name, a favourite on Home and an icon of the user's choice for a program. */
    @Test
    public void renameFavouriteAndIconForAProgram() {
        Activity programs = programs("agave_app_full_acess");
        openProgram(programs, "Evening Lights");

        type(programs.findViewById(R.id.nodeCustomName), "Porch Lights");
        // The custom name is saved after a pause in typing; 1.6 s is enough for the "Name Saved"
        // toast.
        AppDriver.idleFor(1600);
        assertEquals("Name Saved", AppDriver.toast());

        pressAndClick(programs.findViewById(R.id.nodeIsFavorite));

        AppDriver.click(programs, R.id.nodeImage);
        AppDriver.pause(programs);
        Activity icons = AppDriver.next(1000);
        assertEquals(DetailsActivity.class, icons.getClass());
        RecyclerView grid = icons.findViewById(R.id.recycler_view);
        // The icon picker is a grid in DetailsActivity; the second child is the lightbulb icon
        // checked below, and picking it finishes the picker.
        assertTrue(grid.getChildAt(1).performClick());
        AppDriver.idle();
        assertTrue(icons.isFinishing());
        AppDriver.pause(icons);
        // The picker is paused and the programs screen resumed by hand, which brings it back to
        // the front with the new icon.
        AppDriver.resume(programs);
        shows(programs, "Run then");
        ImageView image = programs.findViewById(R.id.nodeImage);
        assertEquals(R.drawable.icon_lightbulb, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("Porch Lights", ((EditText) programs.findViewById(R.id.nodeCustomName)).getText().toString());
        programs.onBackPressed();
        // The program list shows the custom name in place of Evening Lights.
        shows(programs, "My Programs", "Porch Lights", "Night Mode");

        Activity home = openFromDrawer(programs, R.id.action_home);
        shows(home, "Porch Lights", "IDLE");

        // a quick tap on the favourite's run switch runs the program (its condition is false: the else branch)
        View run = rowShowing(home, R.id.recycler_view, "Porch Lights").findViewById(R.id.nodeOnOff);
        // A down at 0 ms and an up at 50 ms make a short tap, which runs the program rather than
        // acting as a long press.
        run.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        run.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        AppDriver.waitUntil("the run", () -> "else".equals(driver.controller.programRunning("0002")));
        shows(home, "RUNNING ELSE");
    }

    /** Job 72: the integer and the state variables with their init and current values. */
    @Test
    public void integerAndStateVariableLists() {
        Activity programs = programs("agave_app_full_acess");
        variables(programs, 1, "Outside Temp");
        String integers = AppDriver.screenOf(programs.findViewById(R.id.recyclerViewIntegerVariables));
        // Each row reads name | init value | current value; Outside Temp has precision 2, so the
        // controller's 2150 shows as 2150 / 100 = 21.50.
        assertTrue(integers, integers.contains("Counter | 0 | 5") && integers.contains("Outside Temp | 0.00 | 21.50"));

        variables(programs, 2, "Guests");
        String states = AppDriver.screenOf(programs.findViewById(R.id.recyclerViewStateVariables));
        assertTrue(states, states.contains("Away | 0 | 0") && states.contains("Guests | 1 | 1"));
    }

    /**
     * Job 72's refresh, with no state variables stored and no connection yet: no dialog stays over
     * the list, and leaving the screen within the second ends the refresh quietly.
     */
    @Test
    public void aStateVariableRefreshWithNothingStoredAndNoConnection() {
        buy("agave_app_full_acess");
        Activity home = home();
        Activity programs = openFromDrawer(home, R.id.action_show_programs);
        // All state variables (var_type 2) are deleted from the app's database, so the state tab
        // has nothing stored when the refresh starts.
        com.lorrafen.apps.agave.database.AgaveDatabase.getInstance(AppDriver.app()).getWritableDatabase()
                .execSQL("DELETE FROM agave_variables WHERE var_type = 2");
        ((TabLayout) programs.findViewById(R.id.tab_layout)).getTabAt(2).select();
        AppDriver.idle();
        // An update broadcast starts a refresh; 1100 ms is just over a second, after which no
        // progress dialog may be left over the list.
        programs.sendBroadcast(new Intent("com.lorrafen.intent.Agave_subscription_update"));
        AppDriver.idleFor(1100);
        assertFalse(AppDriver.dialog() instanceof android.app.ProgressDialog);

        // A second broadcast starts another refresh, and the screen is left before a second passes
        // so that refresh ends with the screen gone.
        programs.sendBroadcast(new Intent("com.lorrafen.intent.Agave_subscription_update"));
        AppDriver.idle();
        ((TabLayout) programs.findViewById(R.id.tab_layout)).getTabAt(0).select();
        AppDriver.back(programs, home);
        AppDriver.idleFor(1100);
    }

    /** Job 73: a variable's value set from its row, its init value from its detail screen. */
    @Test
    public void setVariableValueAndInitValue() {
        Activity programs = programs("agave_app_full_acess");
        variables(programs, 1, "Outside Temp");
        View row = rowShowing(programs, R.id.recyclerViewIntegerVariables, "Outside Temp");
        // With precision 2, "18.25" is sent as 18.25 * 100 = 1825 for integer variable 2.
        type(row.findViewById(R.id.current_val), "18.25");
        AppDriver.idleFor(1600);
        AppDriver.waitUntil("the new value", () -> Integer.valueOf(1825).equals(driver.controller.variableValue(1, 2)));
        AppDriver.waitUntil("the toast", () -> "Current Value Saved".equals(AppDriver.toast()));

        Activity details = variable(programs, 1, "Counter");
        // The detail header shows the variable's type and number, "int  1" for Counter.
        shows(details, "int  1");
        type(details.findViewById(R.id.init_val), "3");
        AppDriver.idleFor(1600);
        AppDriver.waitUntil("the new init value", () -> Integer.valueOf(3).equals(driver.controller.variableInit(1, 1)));
        AppDriver.waitUntil("the toast", () -> "Init Value Saved".equals(AppDriver.toast()));
    }

    /** Job 73's checks: text not in the variable's format turns the field red and sends nothing. */
    @Test
    public void invalidVariableValuesAreNotSent() {
        Activity programs = programs("agave_app_full_acess");
        variables(programs, 1, "Outside Temp");
        View counter = rowShowing(programs, R.id.recyclerViewIntegerVariables, "Counter");
        View temperature = rowShowing(programs, R.id.recyclerViewIntegerVariables, "Outside Temp");
        int before = driver.controller.requests().size();

        type(counter.findViewById(R.id.current_val), "2.5");      // precision 0: whole numbers only
        type(counter.findViewById(R.id.init_val), "-1");           // no sign
        type(temperature.findViewById(R.id.current_val), "abc");
        AppDriver.idleFor(1600);
        AppDriver.idleFor(500);
        // None of the requests since the count was taken may touch a variable, so all three bad
        // entries were held back.
        for (String request : driver.controller.requests().subList(before, driver.controller.requests().size())) {
            assertFalse(request, request.contains("/vars/"));
        }
        assertEquals(R.drawable.flora_valve_red_bg, shadowOf(counter.findViewById(R.id.current_val).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.flora_valve_red_bg, shadowOf(counter.findViewById(R.id.init_val).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.flora_valve_red_bg, shadowOf(temperature.findViewById(R.id.current_val).getBackground()).getCreatedFromResId());
        // The controller keeps its earlier values: Counter 5 with init 0, and Outside Temp 2150,
        // read as 21.50.
        assertEquals(Integer.valueOf(5), driver.controller.variableValue(1, 1));
        assertEquals(Integer.valueOf(0), driver.controller.variableInit(1, 1));
        assertEquals(Integer.valueOf(2150), driver.controller.variableValue(1, 2));

        // precision 2 also takes a number typed without its two decimals
        type(temperature.findViewById(R.id.current_val), "19");
        AppDriver.idleFor(1600);
        // "19" with precision 2 is sent as 19 * 100 = 1900.
        AppDriver.waitUntil("the new value", () -> Integer.valueOf(1900).equals(driver.controller.variableValue(1, 2)));
    }

    /** Job 74: a variable's display style, slider limits, custom name and favourite. */
    @Test
    public void variableStyleLimitsNameAndFavourite() {
        Activity programs = programs("agave_app_full_acess");
        Activity details = variable(programs, 2, "Guests");
        shows(details, "state  2", "Standard", "Toggle", "Slider");

        ((CompoundButton) details.findViewById(R.id.radio_toggle)).performClick();
        AppDriver.idle();
        // The display style is stored under "2_2", matching state variable 2: 0 Standard by
        // default, 1 Toggle, 2 Slider.
        assertEquals(1, AgavePrefs.getVariableStyle("2_2", 0, details));
        shows(details, "On", "Off");
        AppDriver.click(details, R.id.btn_off);
        // Off sets both the variable's value and its init value to 0 on the controller.
        AppDriver.waitUntil("the variable off", () -> Integer.valueOf(0).equals(driver.controller.variableValue(2, 2)));
        AppDriver.waitUntil("the init value off", () -> Integer.valueOf(0).equals(driver.controller.variableInit(2, 2)));

        ((CompoundButton) details.findViewById(R.id.radio_slider)).performClick();
        AppDriver.idle();
        assertEquals(2, AgavePrefs.getVariableStyle("2_2", 0, details));
        type(details.findViewById(R.id.var_slider_max), "10");
        type(details.findViewById(R.id.var_slider_min), "2");
        // The slider limits are stored as typed, without waiting; 100 and 0 are only defaults for
        // when none is stored.
        assertEquals(10, AgavePrefs.getSliderMax("2_2", 100, details));
        assertEquals(2, AgavePrefs.getSliderMin("2_2", 0, details));

        type(details.findViewById(R.id.nodeCustomName), "Visitors");
        AppDriver.idleFor(1100);
        assertEquals("Name Saved", AppDriver.toast());
        pressAndClick(details.findViewById(R.id.nodeIsFavorite));

        Activity home = openFromDrawer(details, R.id.action_home);
        // Home shows the variable as a favourite under its own name, Guests.
        shows(home, "Guests");
    }

    /** Job 75: the precision editor uploads the variable file, then reads the variable back. */
    @Test
    public void editVariablePrecision() {
        Activity programs = programs("agave_app_full_acess");
        Activity details = variable(programs, 1, "Counter");
        shows(details, "int  1", "5");

        Toolbar toolbar = details.findViewById(R.id.toolbar);
        AppDriver.idle();
        assertNotNull(toolbar.getMenu().findItem(R.id.isy_variable_save));
        // The toolbar item opens a "Decimal places" dialog whose first NumberPicker picks the
        // precision, set here to 1.
        toolbar.getMenu().performIdentifierAction(R.id.isy_variable_save, 0);
        android.app.Dialog dialog = AppDriver.dialog();
        assertTrue(AppDriver.screen(details), AppDriver.screen(details).contains("Decimal places of Counter"));
        views(dialog.getWindow().getDecorView(), NumberPicker.class).get(0).setValue(1);
        dialog.findViewById(android.R.id.button1).performClick();
        AppDriver.idle();

        AppDriver.waitUntil("the upload", () -> Integer.valueOf(1).equals(driver.controller.variablePrecision(1, 1)));
        AppDriver.waitUntil("the toast", () -> "Variable Updated".equals(AppDriver.toast()));
        // The new precision is sent as an upload of the integer variable file, and the variable is
        // then read back with GET /rest/vars/get/1/1.
        assertTrue(driver.controller.requests().contains("POST /file/upload/CONF/INTEGER.VAR"));
        assertTrue(driver.controller.requests().contains("GET /rest/vars/get/1/1"));
        // With precision 1 the stored value 5 now shows as 5 / 10 = 0.5.
        shows(details, "0.5");
    }
}
