package com.lorrafen.apps.agave;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.servers.CloudApiServer;
import stubs.servers.ControllerStandIn;
import stubs.servers.MotdServer;

/**
 * Drives the app as a user does, from its launcher, against the stand-ins on this machine: starts
 * the controller, cloud and message servers, points the app's host settings at them, follows the
 * activities the app starts and waits for real sockets. Shared by the job tests and the start command.
 */
public final class AppDriver {

    public final ControllerStandIn controller;
    public final CloudApiServer cloud;
    public final MotdServer motd;
    /** The remote-access portal: the controller's home served over TLS. */
    public final ControllerStandIn portal;

    /**
     * The app's process-wide singletons. Robolectric keeps static fields from one test to the next,
     * while each test gets a new application and data folder, so a driver forgets them first.
     */
    private static final String[][] SINGLETONS = {
            {"com.lorrafen.apps.agave.database.AgaveDatabase", "instance"},
            {"com.lorrafen.apps.agave.services.SubscriptionManager", "connectedSince"},
            {"com.lorrafen.apps.agave.utils.ButtonFeedback", "instance"},
            {"com.lorrafen.apps.agave.utils.AddressHistoryCleaner", "instance"},
            {"com.lorrafen.apps.agave.utils.FamilyAuthManager", "instance"},
            {"com.lorrafen.apps.agave.utils.FeatureAuthManager", "instance"},
            {"com.lorrafen.apps.agave.utils.icons.BitmapCache", "instance"},
            {"com.lorrafen.apps.agave.utils.AnalyticsHelper", "instance"},
            {"com.lorrafen.apps.agave.utils.AnalyticsTrackers", "instance"},
            {"com.lorrafen.apps.agaveshared.utils.SecurePreferences", "instance"},
            {"com.google.android.gms.analytics.GoogleAnalytics", "instance"},
    };

    public static void forgetSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        com.android.vending.billing.InAppBillingService.clearPurchases();
        running.clear();
        lifecycles.clear();
        lastStart.clear();
        // The application took the connection registry when it was built, before this runs; its
        // services must find that same registry, so it is kept (emptied) rather than forgotten.
        java.lang.reflect.Field store = AgaveApplication.class.getDeclaredField("objectStore");
        store.setAccessible(true);
        Object registry = store.get(app());
        java.lang.reflect.Field connections = registry.getClass().getDeclaredField("connections");
        connections.setAccessible(true);
        ((java.util.Map<?, ?>) connections.get(registry)).clear();
        java.lang.reflect.Field instance = registry.getClass().getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, registry);
    }

    public AppDriver() throws Exception {
        this(new File(ControllerStandIn.DEFAULT_DATA));
    }

    /** With the controller stand-in holding the home of another data file. */
    public AppDriver(File controllerData) throws Exception {
        forgetSingletons();
        controller = new ControllerStandIn(controllerData, 0, 2).start();
        cloud = new CloudApiServer(0).start();
        motd = new MotdServer(new File(MotdServer.DEFAULT_DATA), 0).start();
        portal = new ControllerStandIn(new File(ControllerStandIn.DEFAULT_DATA), 0, 2).secure().start();
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("pref_api_host", cloud.baseUrl())
                .putString("pref_motd_host", motd.baseUrl())
                .putString("pref_portal_host", "127.0.0.1")
                .putString("pref_portal_port", String.valueOf(portal.port()))
                .commit();
    }

    public void stop() {
        controller.stop();
        cloud.stop();
        motd.stop();
        portal.stop();
        // Forgotten again here, so that the next test's application, built before its driver,
        // starts with none of this test's singletons (AgaveApplication.onCreate opens the database).
        try {
            forgetSingletons();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, running what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, waiting for background threads and sockets. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets the app finish the reads that a screen sent the controller as it opened: runs the main
     * looper until the controller stand-in has had no new request for half a second. A change made
     * on the controller before then can be overwritten by the screen's own, older read of it, the
     * sooner the faster the test runs (a warm JVM, after other test classes).
     */
    public void settle() {
        final int[] seen = {-1};
        final long[] since = {0};
        waitUntil("the screen's reads from the controller", () -> {
            int now = controller.requests().size();
            if (now != seen[0]) {
                seen[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] >= 500;
        });
    }

    /** How many broadcasts of this action the app has sent; services send them from their own threads. */
    public static int broadcasts(String action) {
        while (true) {
            try {
                int count = 0;
                for (Intent intent : new ArrayList<>(shadowOf(app()).getBroadcastIntents())) {
                    if (intent != null && action.equals(intent.getAction())) {
                        count++;
                    }
                }
                return count;
            } catch (java.util.ConcurrentModificationException e) {
                // one more came meanwhile: count again
            }
        }
    }

    /** Builds and resumes an activity from an intent, as the system does when it is started. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            org.robolectric.android.controller.ActivityController<? extends Activity> built = Robolectric.buildActivity(type, intent).setup();
            lifecycles.put(built.get(), built);
            return built.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activities built here, with what moves each through its lifecycle (for back()). */
    private static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> lifecycles = new java.util.HashMap<>();

    /**
     * Presses back on a screen that another one (below, left paused by pause()) started, and
     * returns there as the system does: the screen finishes and pauses, the one below resumes,
     * then the screen left is stopped and destroyed. Returns the screen below.
     */
    public static Activity back(Activity current, Activity below) {
        current.onBackPressed();
        idle();
        if (!current.isFinishing()) {
            throw new AssertionError("back did not leave " + current.getClass().getSimpleName());
        }
        lifecycles.get(current).pause();
        lifecycles.get(below).resume();
        lifecycles.remove(current).stop().destroy();
        idle();
        return below;
    }

    /**
     * Pauses an activity as the system does when another one comes up over it (the app's screens
     * note the time they were left in onPause, and the next screen's onResume reads it).
     */
    public static void pause(Activity activity) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        idle();
    }

    /** Resumes a paused activity, as when the one over it has finished. */
    public static void resume(Activity activity) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        idle();
    }

    /** Starts the app from its launcher activity. */
    public static Activity start() {
        return launch(new Intent(app(), StartupActivity.class));
    }

    /** The next activity that the app started (within waitMillis of app time), built and resumed; null if none. */
    public static Activity next(long waitMillis) {
        Intent started = null;
        long waited = 0;
        while (started == null && waited <= waitMillis) {
            idle();
            started = shadowOf(app()).getNextStartedActivity();
            if (started == null) {
                idleFor(50);
                waited += 50;
            }
        }
        return started == null ? null : launch(started);
    }

    /** Waits (real time) for the app to start an activity, then builds and resumes it. */
    public static Activity awaitNext(String what) {
        final Intent[] started = new Intent[1];
        waitUntil(what, () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return launch(started[0]);
    }

    /** Follows the activities the app starts from its launcher until it settles; returns the last one. */
    public static Activity startAndFollow(List<String> screens) {
        Activity current = start();
        for (int hops = 0; hops < 10; hops++) {
            if (screens != null) {
                screens.add(screen(current));
            }
            Activity following = next(1000);
            if (following == null) {
                break;
            }
            current = following;
        }
        return current;
    }

    /** The services running, by class name, with the id of their latest start. */
    private static final java.util.Map<String, ServiceController<? extends Service>> running = new java.util.HashMap<>();
    private static final java.util.Map<String, Integer> lastStart = new java.util.HashMap<>();

    /**
     * Runs the services the app has started (they are not run by the host on their own). As on a
     * device, a start goes to the running instance of its service; a new one is created when none
     * runs or the running one has stopped itself since its latest start.
     */
    @SuppressWarnings("unchecked")
    public static List<Service> runStartedServices() {
        List<Service> run = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            String name = component.getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service != null && shadowOf(service.get()).isStoppedBySelf()
                    && (shadowOf(service.get()).getStopSelfId() == 0 || shadowOf(service.get()).getStopSelfId() == lastStart.get(name))) {
                service.destroy();
                service = null;
            }
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(name, service);
                lastStart.put(name, 0);
            }
            lastStart.put(name, lastStart.get(name) + 1);
            run.add(service.withIntent(intent).startCommand(0, lastStart.get(name)).get());
        }
        return run;
    }

    /**
     * Runs the services the app starts and lets the main looper's clock run on (in 200 ms steps,
     * waiting for real sockets between them) until the condition holds.
     */
    public static void runServicesUntil(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            runStartedServices();
            idleFor(200);
            return condition.getAsBoolean();
        });
    }

    /**
     * Runs a job that the app scheduled with the job dispatcher, as when its window comes: fires
     * the alarm armed for its service and runs the started services. False if none is armed.
     */
    public static boolean runJob(Class<? extends Service> service) {
        android.app.AlarmManager alarms = (android.app.AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent saved = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (saved != null && saved.getComponent() != null && saved.getComponent().getClassName().equals(service.getName())) {
                shadowOf(alarms).fireAlarm(alarm);
                runStartedServices();
                return true;
            }
        }
        return false;
    }

    /** Types into a field as a user does (the field takes the focus, which Robolectric's activity is told of). */
    public static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    /** Types into a field key by key, as the on-screen keyboard does (each key through the field's input connection). */
    public static void keyIn(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        // Robolectric's activity reports the focus it is told (Activity.getCurrentFocus)
        shadowOf(activity).setCurrentFocus(field);
        android.view.inputmethod.InputConnection keyboard = field.onCreateInputConnection(new android.view.inputmethod.EditorInfo());
        for (int i = 0; i < text.length(); i++) {
            keyboard.commitText(text.substring(i, i + 1), 1);
        }
        idle();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (!view.performClick()) {
            throw new AssertionError("nothing handles a click on " + activity.getResources().getResourceEntryName(id));
        }
        idle();
    }

    /** Signs in on the login screen with the controller stand-in's address and credentials; returns Home. */
    public Activity signIn(Activity login) {
        type(login, R.id.isyurl, "127.0.0.1");
        type(login, R.id.port, String.valueOf(controller.port()));
        type(login, R.id.userName, controller.user());
        type(login, R.id.passWord, controller.password());
        click(login, R.id.sign_in_button);
        return awaitNext("the home screen after signing in");
    }

    /** The latest toast's text, or null. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ShadowToast.getTextOfLatestToast();
    }

    /** The latest dialog, if it is showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts a screen shows: the activity's name, then each visible text, and a showing dialog's. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append(':');
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append(" [dialog:");
            texts(dialog.getWindow().getDecorView(), out);
            out.append(" ]");
        }
        return out.toString();
    }

    /** The texts a view and the views in it show. */
    public static String screenOf(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.toString().trim().length() > 0) {
                out.append(" | ").append(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
