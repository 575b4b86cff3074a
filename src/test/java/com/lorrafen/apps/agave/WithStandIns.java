package com.lorrafen.apps.agave;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

/**
 * The base of the job tests: each test gets its own stand-ins and a driver pointed at them, and
 * the steps that several screens' tests take.
 */
public abstract class WithStandIns {

    protected AppDriver driver;

    /**
     * The message-of-the-day stand-in's message counts as read, so that its dialog, fetched when
     * Home opens, comes up only in the test that resets this.
     */
    @Before
    public void startStandIns() throws Exception {
        driver = new AppDriver();
        PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().putString("pref_motd_number", "1").commit();
    }

    @After
    public void stopStandIns() {
        driver.stop();
    }

    /** Runs the services the app started until the controller connection carries events. */
    protected void live() {
        AppDriver.runServicesUntil("the event subscription",
                () -> !driver.controller.openSubscriptions().isEmpty() && AgaveApplication.getInstance().token != null);
    }

    /** Picks a drawer item and follows the screen it opens. */
    protected static Activity openFromDrawer(Activity from, int itemId) {
        dismissTutorial(from);
        MenuItem item = ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().findItem(itemId);
        assertTrue(item.isVisible());
        ((MainActivity) from).onNavigationItemSelected(item);
        AppDriver.pause(from);
        return AppDriver.next(1000);
    }

    /** Records the test's own purchase in the store stand-in, made a minute ago; before the app starts. */
    protected static void buy(String sku) {
        InAppBillingService.recordPurchase(sku, System.currentTimeMillis() - 60000);
    }

    /** Taps "Got it" on every first-use hint (showcase) that has come up over the screen. */
    protected static void gotIt(Activity activity) {
        for (boolean shown = true; shown; ) {
            AppDriver.idleFor(600);
            ArrayList<View> found = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.showcase_got_it), View.FIND_VIEWS_WITH_TEXT);
            shown = false;
            for (View button : found) {
                if (button.isShown()) {
                    assertTrue(button.performClick());
                    shown = true;
                }
            }
        }
    }

    /** Presses a button of an alert dialog of either kind (framework or support library). */
    protected static void press(Dialog dialog, int which) {
        assertNotNull(dialog);
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            assertTrue(((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick());
        } else {
            assertTrue(((android.app.AlertDialog) dialog).getButton(which).performClick());
        }
        AppDriver.idle();
    }

    /** The first view of this type within a view, the view included, or null. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every view of this type within a view, the view included. */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View view = queue.poll();
            if (type.isInstance(view)) {
                found.add(type.cast(view));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    queue.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return found;
    }

    /** Taps away the first-run tutorial overlays (showcases) that cover a screen, with their dismiss text. */
    protected static void dismissTutorial(Activity activity) {
        AppDriver.idleFor(800);
        for (View tutorial : views(activity.getWindow().getDecorView(), uk.co.deanwild.materialshowcaseview.MaterialShowcaseView.class)) {
            if (tutorial.isShown()) {
                for (TextView text : views(tutorial, TextView.class)) {
                    if (text.isShown() && text.hasOnClickListeners()) {
                        text.performClick();
                    }
                }
                AppDriver.idleFor(800);
            }
        }
    }

    /** Lets the app's clock run until the screen shows every text. */
    protected static void shows(Activity activity, String... texts) {
        AppDriver.waitUntil(String.join(", ", texts) + " in " + activity.getClass().getSimpleName(), () -> {
            AppDriver.idleFor(100);
            String shown = AppDriver.screen(activity);
            for (String text : texts) {
                if (!shown.contains(text)) {
                    return false;
                }
            }
            return true;
        });
    }

    /** A tap on a check box or switch: pressed while it clicks, as under a finger. */
    protected static void pressAndClick(CompoundButton box) {
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
        AppDriver.idle();
    }

    /** The row of a list that shows this text, scrolled to as a user does for rows below the screen's end. */
    protected static View rowShowing(Activity activity, int listId, String text) {
        RecyclerView list = activity.findViewById(listId);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            AppDriver.idleFor(20);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppDriver.screenOf(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row shows " + text + ": " + AppDriver.screenOf(list));
    }
}
