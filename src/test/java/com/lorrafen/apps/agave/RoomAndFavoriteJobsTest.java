package com.lorrafen.apps.agave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 60-66: favourites on Home (add, remove, reorder) and rooms (browse, create, delete, fill,
 * move one item), each from the app's start against the controller stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomAndFavoriteJobsTest extends WithStandIns {

    private static final String KITCHEN = "1001", LIVING_ROOM = "1002", GARDEN = "1003";
    private static final String KITCHEN_LIGHTS = "1A 2B 3C 1", HALL_MOTION = "2A 3B 4C 1", LAWN_VALVE = "2C 3D 4E 1", EVENING = "2001";

    // ---------------------------------------------------------------------------------------
    // Job 60: add and remove favourites from Home's buttons

    /** Job 60: Home's Device and Scene buttons bookmark a device and a scene, which Home then shows; a second tap removes one. */
    @Test
    public void addAndRemoveFavouritesFromHomesButtons() {
        Activity home = home();
        assertTrue(AppDriver.screen(home), AppDriver.screen(home).contains("No favorites"));

        Activity devices = addFrom(home, R.id.fab_new_device);
        List<String> switches = rows(devices, R.id.recyclerView);
        assertTrue(switches.toString(), switches.containsAll(java.util.Arrays.asList("Ceiling Fan Light", "Counter Lights", "Kitchen Lights")));
        assertFalse(switches.toString(), switches.contains("Hall Motion"));
        View kitchenLights = row(devices, R.id.recyclerView, "Kitchen Lights");
        assertEquals(R.drawable.ic_bookmark_outline_48dp, bookmark(kitchenLights));
        assertTrue(kitchenLights.performClick());
        assertEquals(R.drawable.ic_bookmark_48dp, bookmark(row(devices, R.id.recyclerView, "Kitchen Lights")));
        back(devices, home);
        assertEquals("[Kitchen Lights | Off]", rows(home, R.id.recycler_view).toString());

        Activity scenes = addFrom(home, R.id.fab_new_scene);
        assertTrue(row(scenes, R.id.recyclerView, "Evening").performClick());
        back(scenes, home);
        assertEquals("[Kitchen Lights, Evening]", names(rows(home, R.id.recycler_view)));

        devices = addFrom(home, R.id.fab_new_device);
        assertTrue(row(devices, R.id.recyclerView, "Kitchen Lights").performClick());
        assertEquals(R.drawable.ic_bookmark_outline_48dp, bookmark(row(devices, R.id.recyclerView, "Kitchen Lights")));
        back(devices, home);
        assertEquals("[Evening]", names(rows(home, R.id.recycler_view)));
    }

    /** Job 60, licence checks: unpaid, the Sensor list leaves out thermostats and irrigation valves. */
    @Test
    public void unpaidSensorListLeavesOutThermostatsAndValves() {
        Activity sensors = addFrom(home(), R.id.fab_new_sensor);
        List<String> shown = rows(sensors, R.id.recyclerView);
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Back Door", "Front Door Lock", "Hall Motion", "Multi Sensor")));
        assertFalse(shown.toString(), shown.contains("Thermostat") || shown.contains("Lawn Valve"));
    }

    /** Job 60, licence checks: with the test's thermostat and irrigation purchases both join the Sensor list and can be bookmarked. */
    @Test
    public void sensorListWithThermostatAndIrrigationPurchasesOffersBoth() {
        buy("agave_app_thermostat_01");
        buy("agave_app_flora_01");
        Activity home = home();
        Activity sensors = addFrom(home, R.id.fab_new_sensor);
        List<String> shown = rows(sensors, R.id.recyclerView);
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Back Door", "Hall Motion", "Lawn Valve", "Thermostat")));

        assertTrue(row(sensors, R.id.recyclerView, "Thermostat").performClick());
        assertTrue(row(sensors, R.id.recyclerView, "Lawn Valve").performClick());
        back(sensors, home);
        assertEquals("[Thermostat, Lawn Valve]", names(rows(home, R.id.recycler_view)));
    }

    /** Job 60 (type 9998): a program bookmarked on its own screen shows on Home as a program, not as an empty folder. */
    @Test
    public void programFavouriteShowsOnHomeAsAProgram() {
        Activity programs = drawer(paidHome(), R.id.action_show_programs);
        shows(programs, "Evening Lights");
        assertTrue(row(programs, R.id.ProgramsRecyclerView, "Evening Lights").performClick());
        shows(programs, "Run then");
        CheckBox favorite = programs.findViewById(R.id.nodeIsFavorite);
        favorite.setPressed(true);
        favorite.performClick();
        favorite.setPressed(false);

        Activity home = drawer(programs, R.id.action_home);
        List<String> favorites = rows(home, R.id.recycler_view);
        assertEquals(1, favorites.size());
        assertTrue(favorites.toString(), favorites.get(0).startsWith("Evening Lights") && favorites.get(0).contains("IDLE"));
        assertFalse(favorites.toString(), favorites.get(0).contains(home.getString(R.string.empty_folder)));
    }

    // ---------------------------------------------------------------------------------------
    // Job 61: reorder favourites

    /** Job 61: dragging the first favourite onto the third moves it there; Home keeps the order when opened again. */
    @Test
    public void dragAFavouriteToANewPlace() {
        Activity home = home();
        Activity devices = addFrom(home, R.id.fab_new_device);
        for (String name : new String[]{"Ceiling Fan Light", "Counter Lights", "Kitchen Lights"}) {
            assertTrue(row(devices, R.id.recyclerView, name).performClick());
        }
        back(devices, home);
        assertEquals("[Ceiling Fan Light, Counter Lights, Kitchen Lights]", names(rows(home, R.id.recycler_view)));

        drag(home.findViewById(R.id.recycler_view), 0, 2);
        assertEquals("[Counter Lights, Kitchen Lights, Ceiling Fan Light]", names(rows(home, R.id.recycler_view)));

        Activity again = drawer(drawer(home, R.id.action_show_folders), R.id.action_home);
        assertEquals("[Counter Lights, Kitchen Lights, Ceiling Fan Light]", names(rows(again, R.id.recycler_view)));
    }

    // ---------------------------------------------------------------------------------------
    // Jobs 62-66: rooms

    /**
     * Job 62, unpaid: the drawer's Rooms lists the controller's folders and a room its members;
     * without the licence no screen offers to add, remove or choose a room.
     */
    @Test
    public void browseRoomsAndARoom() {
        Activity rooms = drawer(home(), R.id.action_show_folders);
        assertEquals("Rooms", rooms.getTitle().toString());
        assertEquals("[Entry, Garden, Kitchen, Living Room]", rows(rooms, R.id.recyclerView).toString());
        assertNull(shadowOf(rooms).getOptionsMenu().findItem(R.id.isy_room_toggle_delete));
        assertFalse(shadowOf(rooms).getOptionsMenu().findItem(R.id.menuAddOption).isVisible());

        assertTrue(row(rooms, R.id.recyclerView, "Kitchen").performClick());
        Activity kitchen = follow(rooms);
        assertEquals("Kitchen", kitchen.getTitle().toString());
        assertEquals("[Counter Lights | On, Evening, Kitchen Lights | Off]", rows(kitchen, R.id.recyclerView).toString());
        assertFalse(shadowOf(kitchen).getOptionsMenu().findItem(R.id.menuAddOption).isVisible());

        assertTrue(row(kitchen, R.id.recyclerView, "Kitchen Lights").performClick());
        Activity details = follow(kitchen);
        assertEquals(DetailsActivity.class, details.getClass());
        assertNull(shadowOf(details).getOptionsMenu().findItem(R.id.isy_room_select));
    }

    /** Job 63: with the test's purchase, Add on the room list asks for a name; the controller gets the room and the list shows it. */
    @Test
    public void createARoom() {
        Activity rooms = drawer(paidHome(), R.id.action_show_folders);
        menu(rooms, R.id.menuAddOption);
        Dialog dialog = AppDriver.dialog();
        assertTrue(AppDriver.screen(rooms), AppDriver.screen(rooms).contains("New Room"));
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("Office");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        AppDriver.runServicesUntil("the new room in the list", () -> rows(rooms, R.id.recyclerView).contains("Office"));
        assertEquals("Office", driver.controller.folderName("AGF1"));
        assertEquals("Room request sent", AppDriver.toast());
        assertEquals("[Entry, Garden, Kitchen, Living Room, Office]", rows(rooms, R.id.recyclerView).toString());

        // with the controller gone, the next request is told as failed
        driver.controller.stop();
        menu(rooms, R.id.menuAddOption);
        dialog = AppDriver.dialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("Attic");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitUntil("the failure", () -> "Room request failed".equals(AppDriver.toast()));
    }

    /** Job 64: Remove turns on delete mode; a room's delete icon, confirmed, removes it from the controller and the list. */
    @Test
    public void deleteARoom() {
        Activity rooms = drawer(paidHome(), R.id.action_show_folders);
        menu(rooms, R.id.isy_room_toggle_delete);
        assertTrue(AppDriver.screen(rooms), AppDriver.screen(rooms).contains("Turn on delete mode for rooms?"));
        press(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);

        View garden = row(rooms, R.id.recyclerView, "Garden");
        assertEquals(View.VISIBLE, garden.findViewById(R.id.nodeDelete).getVisibility());
        garden.findViewById(R.id.nodeDelete).performClick();
        AppDriver.idle();
        assertTrue(AppDriver.screen(rooms), AppDriver.screen(rooms).contains("Remove the room Garden from the ISY?"));
        press(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);

        AppDriver.runServicesUntil("the room gone from the list", () -> !rows(rooms, R.id.recyclerView).contains("Garden"));
        assertNull(driver.controller.folderName(GARDEN));
        assertNull(driver.controller.parentOf(LAWN_VALVE));
        assertEquals("[Entry, Kitchen, Living Room]", rows(rooms, R.id.recyclerView).toString());
    }

    /** Job 65: a room's Add menu puts a device, a scene and a sensor into it; each row shows its new room, the room lists them. */
    @Test
    public void putADeviceASceneAndASensorIntoARoom() {
        Activity rooms = drawer(paidHome(), R.id.action_show_folders);
        assertTrue(row(rooms, R.id.recyclerView, "Garden").performClick());
        Activity garden = follow(rooms);
        assertEquals("[]", rows(garden, R.id.recyclerView).toString());

        String[][] moves = {{"isy_room_add_device", "Kitchen Lights", KITCHEN_LIGHTS}, {"isy_room_add_scene", "Evening", EVENING},
                {"isy_room_add_sensor", "Hall Motion", HALL_MOTION}};
        for (String[] move : moves) {
            menu(garden, R.id.menuAddOption);
            menu(garden, garden.getResources().getIdentifier(move[0], "id", garden.getPackageName()));
            Activity select = follow(garden);
            assertEquals("Garden", select.getTitle().toString());
            assertFalse(AppDriver.screenOf(row(select, R.id.recyclerView, move[1])).contains("Garden"));
            assertTrue(row(select, R.id.recyclerView, move[1]).performClick());
            AppDriver.runServicesUntil(move[1] + " in the garden",
                    () -> AppDriver.screenOf(row(select, R.id.recyclerView, move[1])).equals(" | " + move[1] + " | Garden"));
            assertEquals(GARDEN, driver.controller.parentOf(move[2]));
            back(select, garden);
        }
        assertEquals("[Evening, Hall Motion, Kitchen Lights]", names(rows(garden, R.id.recyclerView)));
    }

    /** Job 66: a device's own screen offers Room; the room grid marks its room and a tap moves it to another. */
    @Test
    public void moveOneItemToARoomFromItsScreen() {
        Activity rooms = drawer(paidHome(), R.id.action_show_folders);
        assertTrue(row(rooms, R.id.recyclerView, "Kitchen").performClick());
        Activity kitchen = follow(rooms);
        assertTrue(row(kitchen, R.id.recyclerView, "Kitchen Lights").performClick());
        Activity details = follow(kitchen);

        menu(details, R.id.isy_room_select);
        assertTrue(AppDriver.screen(details), AppDriver.screen(details).contains("Choose a room for Kitchen Lights."));
        press(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        Activity select = follow(details);
        assertEquals("Kitchen Lights", select.getTitle().toString());
        assertEquals("[Kitchen]", checked(select).toString());

        assertTrue(row(select, R.id.recyclerView, "Living Room").performClick());
        AppDriver.runServicesUntil("the mark on the living room", () -> checked(select).toString().equals("[Living Room]"));
        assertEquals(LIVING_ROOM, driver.controller.parentOf(KITCHEN_LIGHTS));
    }

    /**
     * Room requests that send nothing: an empty room name creates no room; a delete that is
     * cancelled keeps the room; a room choice that is cancelled stays on the device's screen.
     */
    @Test
    public void emptyNameAndCancelledRoomRequestsSendNothing() {
        Activity rooms = drawer(paidHome(), R.id.action_show_folders);
        menu(rooms, R.id.menuAddOption);
        Dialog dialog = AppDriver.dialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("   ");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertNull(AppDriver.dialog());

        menu(rooms, R.id.isy_room_toggle_delete);
        press(AppDriver.dialog(), DialogInterface.BUTTON_POSITIVE);
        row(rooms, R.id.recyclerView, "Garden").findViewById(R.id.nodeDelete).performClick();
        AppDriver.idle();
        press(AppDriver.dialog(), DialogInterface.BUTTON_NEUTRAL);

        assertTrue(row(rooms, R.id.recyclerView, "Kitchen").performClick());
        Activity kitchen = follow(rooms);
        assertTrue(row(kitchen, R.id.recyclerView, "Kitchen Lights").performClick());
        Activity details = follow(kitchen);
        menu(details, R.id.isy_room_select);
        press(AppDriver.dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());

        AppDriver.runStartedServices();
        AppDriver.idleFor(1000);
        List<String> requests = driver.controller.requests();
        assertFalse(requests.toString(), requests.contains("SOAP AddFolder") || requests.contains("SOAP RemoveFolder") || requests.contains("SOAP SetParent"));
        assertNull(AppDriver.toast());
        assertEquals("Garden", driver.controller.folderName(GARDEN));
        assertEquals(KITCHEN, driver.controller.parentOf(KITCHEN_LIGHTS));
        assertEquals("[Entry, Garden, Kitchen, Living Room]", rows(rooms, R.id.recyclerView).toString());
    }

    // ---------------------------------------------------------------------------------------
    // What a user does

    /** Signs in from the launcher and taps away Home's first-run hints. */
    private Activity home() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        gotIt(home);
        return home;
    }

    /** Signs in with the test's own all-access purchase and waits for the live controller connection. */
    private Activity paidHome() {
        buy("agave_app_full_acess");
        Activity home = home();
        live();
        return home;
    }

    /** Opens Home's add menu, then one of its buttons; returns the selection screen it opens. */
    private static Activity addFrom(Activity home, int button) {
        FloatingActionMenu menu = home.findViewById(R.id.fab_main);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof FloatingActionButton && menu.getChildAt(i).getId() == View.NO_ID) {
                assertTrue(menu.getChildAt(i).performClick());
            }
        }
        gotIt(home);
        AppDriver.click(home, button);
        return follow(home);
    }

    /** Picks a drawer item and follows the screen it opens. */
    private static Activity drawer(Activity from, int id) {
        gotIt(from);
        MenuItem item = ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().findItem(id);
        assertTrue(item.isVisible());
        ((MainActivity) from).onNavigationItemSelected(item);
        return follow(from);
    }

    /** Follows the screen that a screen started, which is left paused below it. */
    private static Activity follow(Activity from) {
        AppDriver.pause(from);
        Activity next = AppDriver.next(1000);
        assertNotNull("no screen opened from " + from.getClass().getSimpleName(), next);
        AppDriver.idleFor(100);
        return next;
    }

    /** Presses back (after the screen's hints) and returns to the screen below. */
    private static void back(Activity current, Activity below) {
        gotIt(current);
        AppDriver.back(current, below);
        AppDriver.idleFor(100);
    }

    /** Picks an item of a screen's toolbar menu (or of its submenus). */
    private static void menu(Activity activity, int id) {
        gotIt(activity);
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem item = menu.findItem(id);
        assertNotNull(activity.getResources().getResourceEntryName(id), item);
        assertTrue(item.isVisible());
        activity.onOptionsItemSelected(item);
        AppDriver.idle();
    }

    /**
     * Drags a list item with a long press onto another item's place and lets go, as a finger does
     * (a little past the target's centre, as the list wants it passed).
     */
    private static void drag(RecyclerView list, int from, int to) {
        View item = list.getChildAt(from), target = list.getChildAt(to);
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        float toX = target.getLeft() + target.getWidth() / 2f + Math.signum(target.getLeft() - item.getLeft()) * 20;
        float toY = target.getTop() + target.getHeight() / 2f + Math.signum(target.getTop() - item.getTop()) * 20;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        AppDriver.idleFor(1000);
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (toX - x) * step / 10, y + (toY - y) * step / 10, 0));
            AppDriver.idleFor(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        AppDriver.idleFor(1000);
    }

    // ---------------------------------------------------------------------------------------
    // What a user sees

    /** The texts of a list's rows, top to bottom (scrolled through as a user does). */
    private static List<String> rows(Activity activity, int listId) {
        AppDriver.idleFor(100);
        RecyclerView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            AppDriver.idleFor(20);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            rows.add(holder == null ? "?" : AppDriver.screenOf(holder.itemView).replaceFirst("^ \\| ", ""));
        }
        list.scrollToPosition(0);
        AppDriver.idleFor(20);
        return rows;
    }

    /** The first text of each row (the name a card or row shows). */
    private static String names(List<String> rows) {
        List<String> names = new ArrayList<>();
        for (String row : rows) {
            names.add(row.split(" \\| ")[0]);
        }
        return names.toString();
    }

    /** The row of a list that shows this name. */
    private static View row(Activity activity, int listId, String name) {
        RecyclerView list = activity.findViewById(listId);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            AppDriver.idleFor(20);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder != null && text(holder.itemView, name) != null) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row shows " + name + ": " + AppDriver.screenOf(list));
    }

    /** The bookmark a selection row shows. */
    private static int bookmark(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.imageFavorite)).getDrawable()).getCreatedFromResId();
    }

    /** The rooms the room grid marks with a check. */
    private static List<String> checked(Activity select) {
        AppDriver.idleFor(100);
        RecyclerView list = select.findViewById(R.id.recyclerView);
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            Drawable mark = list.getChildAt(i).findViewById(R.id.node_room_selected).getBackground();
            if (mark != null && shadowOf(mark).getCreatedFromResId() == R.drawable.ic_check_circle_48dp) {
                checked.add(((TextView) list.getChildAt(i).findViewById(R.id.nodeName)).getText().toString());
            }
        }
        return checked;
    }

    /** The visible text view showing exactly this text, or null. */
    private static View text(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
