/*
 * Provides the shared base for the app's screens: it builds the drawer-and-toolbar shell, guards
 * each resume with a PIN or an idle return to HomeActivity, and keeps the per-connection refresh
 * icons in the options menu matched to sync broadcasts. Lifecycle drives most of it. onResume
 * registers SyncReceiver, re-renders each connection's stored state, starts the
 * SubscriptionManager service and runs the upgrade and family-access checks; onPause unregisters
 * the receiver and arms a PIN relock timer. Billing callbacks write feature-access preferences and
 * then ask the concrete subclass to redraw through onDataChanged. Much of the state lives on the
 * AgaveApplication singleton (menu, handlers, syncing, pendingResult, timestamp, token), so these
 * methods coordinate across activities rather than within one instance.
 */
package com.lorrafen.apps.agave;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.billing.BillingClient;
import com.lorrafen.apps.agave.billing.BillingResult;
import com.lorrafen.apps.agave.billing.FeatureInfo;
import com.lorrafen.apps.agave.billing.Inventory;
import com.lorrafen.apps.agave.data.store.ClimateDataSource;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.ProfileDataSource;
import com.lorrafen.apps.agave.net.NetConfig;
import com.lorrafen.apps.agave.net.SubscriptionState;
import com.lorrafen.apps.agave.sync.DataSync;
import com.lorrafen.apps.agave.sync.TaskListener;
import com.lorrafen.apps.agave.services.SubscriptionAlarmService;
import com.lorrafen.apps.agave.services.SubscriptionManager;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.AgaveStatus;
import com.lorrafen.apps.agave.utils.AnalyticsHelper;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.DialogHelper;
import com.lorrafen.apps.agave.utils.FamilyAuthManager;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.RefreshTask;
import com.lorrafen.apps.agave.utils.ShowcaseHelper;
import com.lorrafen.apps.agave.utils.SwipeGestureListener;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.lib.callback.MessageListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.json.JSONObject;

/**
 * Abstract: each concrete screen supplies onDataChanged, which this class calls after purchases,
 * consumes, the upgrade reload and completed syncs. It handles drawer item selection itself and is
 * also the touch listener for the blackout overlay, so swipes on the overlay reach the same
 * gesture detector as the rest of the screen.
 */
public abstract class MainActivity extends android.support.v7.app.AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnTouchListener {

    /**
     * Obtained in onCreate from AgaveApplication.getContextHelper; purchaseListener uses it to
     * report cancelled and completed purchases.
     */
    public AnalyticsHelper analytics;
    /**
     * Receives the end of a purchase flow. Failures split three ways: two response codes are
     * reported as a cancellation, code 7 produces nothing, and any other code is only logged.
     * Success reports the purchase, sets the local access flag for three known SKUs, refreshes
     * FeatureAuthManager and schedules a redraw through onDataChanged.
     */
    public final BillingClient.PurchaseFinishedListener purchaseListener =
            new BillingClient.PurchaseFinishedListener() {
                @Override
                public void onPurchaseFinished(final BillingResult result,
                                               final FeatureInfo purchase) {
                    if (result.isFailure()) {
                        // Response codes -1005 and 1 are both sent to analytics as a Cancelled
                        // purchase event labelled with the result message.
                        if ((result.getResponseCode() == -1005)
                                || (result.getResponseCode() == 1)) {
                            analytics.trackScreen("BaseActivity");
                            analytics.sendHit(
                                    new HitBuilders.EventBuilder()
                                            .setCategory("Purchase")
                                            .setAction("Cancelled")
                                            .setLabel(result.getMessage())
                                            .build());
                        } else if (result.getResponseCode() != 7) {
                            // Reached only for failure codes other than -1005, 1 and 7, so a code
                            // 7 failure leaves no log line and no analytics hit.
                            AgaveLogger.debug("BaseActivity",
                                    "Error: " + result.getResponseCode() + " " +
                                            result.getMessage());
                        }
                    } else {
                        // The event value is the feature's value string parsed as a long. If the
                        // feature lookup yields null or the string is not a number, the exception
                        // skips this hit and the catch sends the same Complete event without a
                        // value, so the purchase is still reported.
                        try {
                            analytics.trackScreen("BaseActivity");
                            analytics.sendHit(
                                    new HitBuilders.EventBuilder()
                                            .setCategory("Purchase")
                                            .setAction("Complete")
                                            .setLabel(purchase.getSku())
                                            .setValue(
                                                    Long.parseLong(
                                                            FeatureAuthManager.getInstance(
                                                                    MainActivity.this.getBaseContext()).getFeatureInfo(purchase.getSku()).getValue()))
                                            .build());
                        } catch (Exception e) {
                            AgaveLogger.debug("BaseActivity",
                                    "Purchase had no value");
                            analytics.sendHit(
                                    new HitBuilders.EventBuilder()
                                            .setCategory("Purchase")
                                            .setAction("Complete")
                                            .setLabel(purchase.getSku())
                                            .build());
                        }
                        // Only these three SKUs set a local access preference; any other SKU still
                        // gets the refresh and delayed redraw below.
                        if (purchase.getSku().equals("agave_app_thermostat_01")) {
                            AgavePrefs.setBoolean(MainActivity.this.getString(
                                    R.string.pref_thermostat_access_enabled_key),
                                    true,
                                    MainActivity.this.getBaseContext());
                        } else if (purchase.getSku().equals(
                                "agave_app_flora_01")) {
                            AgavePrefs.setBoolean(
                                    MainActivity.this.getString(
                                            R.string.pref_flora_access_enabled_key),
                                    true,
                                    MainActivity.this.getBaseContext());
                        } else if (purchase.getSku().equals(
                                "agave_app_program_access_01")) {
                            AgavePrefs.setBoolean(
                                    MainActivity.this.getString(
                                            R.string.pref_program_access_enabled_key),
                                    true,
                                    MainActivity.this.getBaseContext());
                        }
                        // The access manager is refreshed after the preference write so its checks
                        // can pick up the new purchase. The redraw is posted to the main looper
                        // 500 ms later, so onDataChanged runs on the UI thread whichever thread
                        // delivered this callback.
                        FeatureAuthManager.getInstance(
                                MainActivity.this.getBaseContext()).refresh();
                        new Handler(MainActivity.this.getMainLooper()).postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.this.onDataChanged(null);
                                    }
                                }, 500);
                    }
                }
            };
    /**
     * Built in onCreate. Both dispatchTouchEvent and the blackout overlay's onTouch feed it, and
     * only a right swipe acts (as Back) and reports itself handled.
     */
    protected GestureDetector swipeDetector;
    /**
     * Armed by onPause with the PIN delay. If it fires while no activity has resumed since the
     * pause (pendingResult still false), it clears syncing. onResume reads syncing false as locked
     * and sends the user to PIN verification. A resume that happens first leaves pendingResult
     * true, so syncing survives.
     */
    private final Runnable pinRelockRunnable =
            new Runnable() {
                @Override
                public void run() {
                    if (!AgaveApplication.getInstance().pendingResult) {
                        AgaveApplication.getInstance().syncing = false;
                    }
                }
            };
    /**
     * Holds the pending goHomeRunnable between a Back key press and its release.
     */
    private final Handler homeHandler = new Handler();
    /**
     * Receives the end of a consume request started by inventoryListener. On success it refreshes
     * access and redraws 500 ms later on the main looper, as purchaseListener does; on failure it
     * only logs.
     */
    private final BillingClient.ConsumeFinishedListener consumeListener =
            new BillingClient.ConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(final FeatureInfo purchase,
                                              final BillingResult result) {
                    if (result.isSuccess()) {
                        AgaveLogger.debug("BaseActivity", purchase.getSku() + " consumed");
                        FeatureAuthManager.getInstance(
                                MainActivity.this.getBaseContext()).refresh();
                        new Handler(MainActivity.this.getMainLooper()).postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.this.onDataChanged(null);
                                    }
                                }, 500);
                    } else {
                        AgaveLogger.debug("BaseActivity", purchase.getSku() + " failed consume");
                    }
                }
            };
    /**
     * Runs when Back is held for 250 ms. FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity
     * forward and finishes the activities above it, rather than stacking a second home screen.
     */
    private final Runnable goHomeRunnable =
            new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MainActivity.this.getBaseContext(),
                            HomeActivity.class);
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MainActivity.this.startActivity(intent,
                            android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this).toBundle());
                }
            };
    /**
     * Used for the drawer header's profile name and by setTitleWithProfile.
     */
    private ProfileDataSource profileStore;
    private View navHeader;
    private NavigationView navigationView;
    private TextView versionText;
    private Toolbar toolbar;
    /**
     * The same view as blackoutView. Its background alpha is the dimming level driven by
     * setBlackoutAlpha and clearBlackout.
     */
    private RelativeLayout blackout;
    private AgaveApplication app;
    private IconMapper iconMapper;
    /**
     * Created in each onResume and unregistered in onPause.
     */
    private BroadcastReceiver syncReceiver;
    /**
     * Guards the unregister in onPause, because unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered.
     */
    private boolean receiverRegistered = false;
    /**
     * Created by SyncReceiver on autolink start and cancelled on autolink stop.
     */
    private android.support.v7.app.AlertDialog linkingDialog;
    /**
     * Holds the latest access, encryption or family dialog. updateAdapter does nothing while it is
     * showing, so repeated triggers do not stack permission dialogs. The family-failure branch
     * dismisses it before showing its own.
     */
    private android.support.v7.app.AlertDialog accessDialog;
    /**
     * Recreated on every resume and passed to registerReceiver, so SyncReceiver.onReceive runs on
     * the thread that called onResume, which is the main thread.
     */
    private Handler handler;
    private View blackoutView;
    /**
     * Read once in onCreate from a boolean resource, so the value follows the resource qualifiers
     * of the device. Phones use it to lock to portrait.
     */
    private boolean tablet = false;
    /**
     * Captured once in onCreate from the current configuration; nothing in this class updates it
     * later.
     */
    private boolean landscape = false;
    /**
     * When false, dispatchTouchEvent returns the normal dispatch result instead of the swipe
     * detector's.
     */
    protected boolean swipeEnabled = true;
    /**
     * Read by inventoryListener when an inventory result arrives, to choose which purchase to
     * consume; cleared once the consume has been requested.
     */
    private String pendingSku = null;
    /**
     * Consumes the purchase named by pendingSku after an inventory query succeeds, with
     * consumeListener receiving the outcome. On failure it returns early and pendingSku is kept,
     * so a later successful query can still consume it.
     */
    private final BillingClient.InventoryFinishedListener inventoryListener =
            new BillingClient.InventoryFinishedListener() {
                @Override
                public void onInventoryFinished(final BillingResult result,
                                                final Inventory inventory) {
                    if (result.isFailure()) {
                        return;
                    }
                    AgaveApplication.getInstance().sessionManager.consumeAsync(
                            inventory.getPurchase(pendingSku), consumeListener);
                    // Cleared after the request so that a later inventory result does not consume
                    // the same SKU again.
                    pendingSku = null;
                }
            };
    /**
     * Builds the shell shared by all screens. The order matters: setContentView must run before
     * any findViewById, and the swipe detector exists before the blackout overlay is given this
     * activity as its touch listener.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AgaveApplication.getInstance().foreground = false;
        // isTablet is a boolean resource, so its value comes from the device's resource
        // qualifiers; non-tablets are locked to portrait further down.
        tablet = getResources().getBoolean(R.bool.isTablet);
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setContentView(R.layout.baseactivity_root);
        blackoutView = findViewById(R.id.blackout);
        // Only onSwipeRight acts: it triggers the full onBackPressed logic and returns true. The
        // other directions log and return false, so those gestures are not reported as consumed.
        swipeDetector = new GestureDetector(this, new SwipeGestureListener() {
            @Override
            public boolean onSwipeRight() {
                AgaveLogger.info("BaseActivity", "Swipe Right");
                onBackPressed();
                return true;
            }

            @Override
            public boolean onSwipeLeft() {
                AgaveLogger.info("BaseActivity", "Swipe Left");
                return false;
            }

            @Override
            public boolean onSwipeUp() {
                AgaveLogger.info("BaseActivity", "Swipe Up");
                return false;
            }

            @Override
            public boolean onSwipeDown() {
                AgaveLogger.info("BaseActivity", "Swipe Down");
                return false;
            }
        });
        // Touches on the overlay go to onTouch, which feeds the same swipe detector.
        blackoutView.setOnTouchListener(this);

        Bundle extras = getIntent().getExtras();
        // An app that is not yet configured is sent to LoginActivity, except from BackupActivity.
        // finish() only schedules the close, so the rest of onCreate still runs and must not
        // depend on configuration existing.
        if (!AgaveStatus.isConfigured(this)) {
            if (!(this instanceof BackupActivity)) {
                final Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }
        profileStore = new ProfileDataSource(this);
        iconMapper =
                new IconMapper(this);
        // Phones are locked to portrait; tablets keep the orientation the system gives them.
        if (!tablet) {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        app = AgaveApplication.getInstance();
        analytics = app.getContextHelper(this);
        blackout = findViewById(R.id.blackout);
        // The overlay starts fully transparent. Drawable alpha runs from 0 (clear) to 255
        // (opaque), the range setBlackoutAlpha also uses.
        blackout.getBackground().setAlpha(0);
        navigationView =
                findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Index 0 is the header inflated into the NavigationView; the header's profile widgets and
        // version label are looked up inside it.
        navHeader = navigationView.getHeaderView(0);
        ImageView headerImage =
                navHeader.findViewById(
                        R.id.nav_header_image);
        headerImage.setImageResource(R.drawable.icon_default_agave);
        // Both the profile name and the surrounding profile area open SettingsActivity with the
        // profile extra set to 1, with the same tick feedback.
        navHeader.findViewById(R.id.nav_header_profile_name)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                ButtonFeedback.getInstance(
                                        MainActivity.this.getBaseContext())
                                        .playTickFeedback(view);
                                final Intent intent =
                                        new Intent(
                                                MainActivity.this.getBaseContext(),
                                                SettingsActivity.class);
                                intent.putExtra("profile", 1);
                                // The transition is built from getParent(). If building the
                                // transition or starting with it throws, the plain startActivity
                                // in the catch still opens the settings screen, without the
                                // animation.
                                try {
                                    MainActivity.this.startActivity(
                                            intent,
                                            android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(
                                                    MainActivity.this.getParent()).toBundle());
                                } catch (Exception e) {
                                    MainActivity.this.startActivity(intent);
                                }
                            }
                        });
        navHeader.findViewById(R.id.nav_header_profile)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                ButtonFeedback.getInstance(
                                        MainActivity.this.getBaseContext())
                                        .playTickFeedback(view);
                                final Intent intent =
                                        new Intent(
                                                MainActivity.this.getBaseContext(),
                                                SettingsActivity.class);
                                intent.putExtra("profile", 1);
                                // Same fallback as the profile name click: a failed transition
                                // start falls back to a plain start.
                                try {
                                    MainActivity.this.startActivity(
                                            intent,
                                            android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(
                                                    MainActivity.this.getParent()).toBundle());
                                } catch (Exception e) {
                                    MainActivity.this.startActivity(intent);
                                }
                            }
                        });
        versionText = navHeader.findViewById(R.id.versionHeader);
        // The version label is the version_string resource formatted with a fixed version text.
        versionText.setText(getString(R.string.version_string, "1.7.027 Avocado"));

        // The first activity created in the process only sets the application's started flag.
        // Every later activity plays the slide-in-from-right entry animation instead of the
        // default one.
        if (AgaveApplication.getInstance().started) {

            overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out_quick);
        } else {
            AgaveApplication.getInstance().started = true;
        }
    }

    /**
     * Undoes onResume: it closes the drawer, unregisters the receiver, marks the app as not
     * resumed through pendingResult, stamps the time, and arms the PIN relock timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DrawerLayout drawer =
                findViewById(R.id.drawer_layout);
        // Closes the drawer so it is not still open when the user comes back.
        drawer.closeDrawer(8388611);

        if (receiverRegistered) {
            unregisterReceiver(syncReceiver);
            receiverRegistered = false;
            AgaveLogger.debug("BaseActivity", "Adapter updates Paused");
        }
        // pinRelockRunnable checks this flag when it fires. onResume sets it back to true, so the
        // relock only clears syncing if no activity resumes before the delay runs out.
        AgaveApplication.getInstance().pendingResult = false;
        // timestamp feeds the idle-return check in onResume. The stored preference time feeds the
        // PIN grace period, which is also stamped on exit and in onDestroy.
        AgaveApplication.getInstance().timestamp = new Date().getTime();
        AgavePrefs.setLong(getString(R.string.pref_use_pin_delay_time_key),
                new Date().getTime(), this);
        // removeCallbacksAndMessages(null) drops every pending callback on the shared handler,
        // including a relock armed by an earlier pause, before a fresh relock is posted.
        if (AgaveApplication.getInstance().mainHandler != null) {
            AgaveApplication.getInstance().mainHandler.removeCallbacksAndMessages(
                    null);
            // The delay is (stored value − 1) × 15000 ms, with a floor of 100 ms. A stored 3 gives
            // 30000 ms. A stored 0 or 1 gives −15000 or 0, which falls to 100 ms, so the app
            // relocks almost at once. The key is suffixed with the current profile, so each
            // profile keeps its own delay.
            AgaveApplication.getInstance().mainHandler.postDelayed(
                    pinRelockRunnable, Math.max(((AgavePrefs.getInt(
                            getString(R.string.pref_use_pin_delay_key) +
                                    AgavePrefs.getCurrentProfile(this), 0, this)) - 1) * 15000, 100));
        }
    }

    /**
     * Decides, in order, whether to ask for the PIN and whether an idle return should go to
     * HomeActivity. It then re-attaches the sync receiver, re-renders each connection's refresh
     * icon, starts the subscription service, and runs the upgrade prompt and the family-access
     * checks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Marks an activity as resumed, so a relock timer that still fires leaves syncing alone;
        // the shared handler's pending callbacks are also removed just below.
        AgaveApplication.getInstance().pendingResult = true;
        if (AgaveApplication.getInstance().mainHandler != null) {
            AgaveApplication.getInstance().mainHandler.removeCallbacksAndMessages(
                    null);
        }
        // When getPin returns a non-empty string the PIN gate applies; otherwise only the
        // idle-return check in the outer else branch runs.
        if (!AgavePrefs.getPin(this).equals("")) {
            long lastTime = AgavePrefs.getLong(
                    getString(R.string.pref_use_pin_delay_time_key), 0L, this);
            // Grace period: if the time since the last stamp is under (stored value − 1) × 15000
            // ms, syncing is set true and no PIN is asked. Example: a stored 5 gives 60000 ms.
            // Returning 45 s after leaving skips the PIN. Returning after 70 s depends on syncing,
            // which the relock timer, armed with the same 60000 ms delay, will have cleared by
            // then.
            if (new Date().getTime() - lastTime <
                    ((AgavePrefs.getInt(
                            getString(R.string.pref_use_pin_delay_key) +
                                    AgavePrefs.getCurrentProfile(this), 0, this)) - 1) * 15000) {
                AgaveApplication.getInstance().syncing = true;
            }
            // At this point syncing false means locked. A SettingsActivity already opened with
            // verifypin=1 is the PIN screen itself and is exempt, which stops it from relaunching
            // itself in a loop. Any other screen opens that screen and finishes itself.
            if (!AgaveApplication.getInstance().syncing) {
                final Bundle extras = getIntent().getExtras();
                if (!(this instanceof SettingsActivity) ||
                        ((extras == null) || (extras.getInt("verifypin") != 1))) {
                    final Intent intent =
                            new Intent(this, SettingsActivity.class);
                    intent.putExtra("verifypin", 1);
                    try {
                        startActivity(intent,
                                android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
                    } catch (Exception ignore) {
                        startActivity(intent);
                    }
                    finish();
                }
            } else if ((AgavePrefs.getBoolean(getString(R.string.pref_defaulthome_key),
                    true, this)) &&
                    !(this instanceof BackupActivity)) {
                // Unlocked path: with the default-home preference on (default true) and outside
                // BackupActivity, an idle return goes home. The limit is the hometimeout value ×
                // 15000 ms after the last pause; the default 8 gives 120000 ms. A set premium flag
                // skips this check.
                if ((!AgaveApplication.getInstance().premium) &&
                        (AgaveApplication.getInstance().timestamp +
                                (AgavePrefs.getInt(getString(R.string.pref_hometimeout_key), 8,
                                        this) * 15000) < new Date().getTime())) {
                    // HomeActivity is never restarted by the idle rule; any other screen is
                    // replaced by it.
                    if (!(this instanceof HomeActivity)) {
                        final Intent intent =
                                new Intent(this, HomeActivity.class);
                        try {
                            startActivity(intent,
                                    android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
                        } catch (Exception ignore) {
                            startActivity(intent);
                        }
                        finish();
                    }
                }
            }
        } else if ((AgavePrefs.getBoolean(getString(R.string.pref_defaulthome_key), true,
                this)) && !(this instanceof BackupActivity)) {
            // The same idle-return rule as the unlocked branch above, applied when no PIN is
            // stored.
            if ((!AgaveApplication.getInstance().premium) &&
                    (AgaveApplication.getInstance().timestamp +
                            (AgavePrefs.getInt(getString(R.string.pref_hometimeout_key), 8, this) *
                                    15000) < new Date().getTime())) {
                if (!(this instanceof HomeActivity)) {
                    final Intent intent = new Intent(this, HomeActivity.class);
                    try {
                        startActivity(intent,
                                android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
                    } catch (Exception ignore) {
                        startActivity(intent);
                    }
                    finish();
                }
            }
        }

        // premium acts as a one-time bypass: it is cleared on every resume, so it only suppresses
        // the idle check of the resume it was set for.
        if (AgaveApplication.getInstance().premium) {
            AgaveApplication.getInstance().premium = false;
        }
        handler = new Handler();
        // Every action listed here is handled in SyncReceiver.onReceive. An action added here
        // without a branch there only triggers the receiver's trailing refreshNavigation.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lorrafen.intent.PRI_SYNC_IN_PROGRESS");
        intentFilter.addAction("com.lorrafen.intent.PRI_SYNC_COMPLETE");
        intentFilter.addAction("com.lorrafen.intent.PRI_SYNC_PARTIAL");
        intentFilter.addAction("com.lorrafen.intent.PRI_SYNC_OFF");
        intentFilter.addAction(
                "com.lorrafen.intent.NO_SYNC_ACTIVE");
        intentFilter.addAction("com.lorrafen.intent.Agave_subscription_update");
        intentFilter.addAction("com.lorrafen.intent.Agave_limited_Access");
        intentFilter.addAction("com.lorrafen.intent.Agave_encryption_failure");
        intentFilter.addAction(
                "com.lorrafen.intent.Agave_autolink_start");
        intentFilter.addAction(
                "com.lorrafen.intent.Agave_autolink_stop");
        intentFilter.addAction("com.lorrafen.intent.Agave_Debugging");
        intentFilter.addAction("com.lorrafen.intent.Agave_family_access_failure");
        intentFilter.addAction(
                "com.lorrafen.intent.Invalidate_Menu");
        syncReceiver = new SyncReceiver();
        // Senders must hold AgaveApplication.BROADCAST_PERMISSION, and callbacks run on handler.
        // This registration pairs with the unregister in onPause through receiverRegistered.
        registerReceiver(syncReceiver, intentFilter, AgaveApplication.BROADCAST_PERMISSION, handler);
        receiverRegistered = true;
        // Starts the connection retry count from zero on every resume.
        AgaveApplication.getInstance().retryCount = 0;

        // Visits the connection types in FileTools.getConnectionOrder order. A type with an active
        // subscription gets its state from the handlers map applied again, so its icon matches
        // after menus are rebuilt. Any other type is forced inactive, which also hides its refresh
        // item.
        for (String connectionType : FileTools.getConnectionOrder(this)) {
            if ((AgaveApplication.getInstance().lookup(connectionType) != null) &&
                    (AgaveApplication.getInstance().lookup(connectionType)
                            .getSubscription() != null) &&
                    (AgaveApplication.getInstance().lookup(connectionType)
                            .getSubscription().isActive())) {
                updateSubscriptionStatus(
                        AgaveApplication.getInstance().handlers.get(
                                connectionType),
                        connectionType);
                AgaveLogger.debug("BaseActivity",
                        "RESUME SUBSCRIPTION " + connectionType);
            } else {
                updateSubscriptionStatus(SubscriptionState.SUBSCRIPTION_INACTIVE,
                        connectionType);
                AgaveLogger.debug("BaseActivity",
                        "RESUME No SUBSCRIPTION " + connectionType);
            }
        }
        // startService is requested on every resume, posted 100 ms later on a Handler bound to
        // this thread.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        final Intent monitorService =
                                new Intent(MainActivity.this.getBaseContext(),
                                        SubscriptionManager.class);
                        MainActivity.this.startService(monitorService);
                        AgaveLogger.debug("BaseActivity", "Post Subscription");
                    }
                }, 100);
        // pendingResult was set true at the top of this method, so in effect only the isUpgrade
        // preference decides whether the upgrade prompt appears.
        if (AgaveApplication.getInstance().pendingResult &&
                (AgavePrefs.getBoolean("isUpgrade",
                        false, this))) {
            showAlertDialog(this, "Database update",
                    "There has been a database update.  Press " +
                            "OK to refresh your data.  If you " +
                            "have multiple ISYs you will need to refresh data for each one.",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int id) {
                            // RefreshTask reloads the data. isUpgrade is cleared only in
                            // onComplete, so a failed reload leaves the prompt to appear again on
                            // the next resume.
                            final RefreshTask reloadTask =
                                    new RefreshTask(
                                            MainActivity.this);
                            reloadTask.setListener(
                                    new
                                            RefreshTask.RefreshListener() {
                                                @Override
                                                public void onComplete() {
                                                    AgavePrefs.setBoolean(
                                                            "isUpgrade",
                                                            false,
                                                            MainActivity.this);
                                                    showAlertDialog(
                                                            MainActivity.this,
                                                            "Update Complete",
                                                            "Agave has finished reloading data",
                                                            null);
                                                    MainActivity.this.onDataChanged(
                                                            null);
                                                }

                                                @Override
                                                public void onError() {
                                                    // The failure toast only appears when the basic
                                                    // access check passes. runOnUiThread makes sure the
                                                    // toast is shown from the UI thread, whichever
                                                    // thread calls onError.
                                                    if (
                                                            FeatureAuthManager.getInstance(
                                                                    MainActivity.this.getBaseContext()).checkAccess(
                                                                    false,
                                                                    false)) {
                                                        MainActivity.this.runOnUiThread(
                                                                new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(
                                                                                MainActivity.this.getBaseContext(),
                                                                                R.string.data_reload_update_failed,
                                                                                Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                    }
                                                }
                                            });
                            reloadTask.execute();
                        }
                    });
        }
        // Family-access users outside the billing, backup and settings screens are checked again
        // on each resume. With the gpdm preference on, a failed status check leads to
        // updateAdapter after 2 s; with it off, GPDMActivity is opened after 2 s.
        if (FeatureAuthManager.getInstance(
                this).hasFamilyAccess() &&
                !(this instanceof BillingActivity) &&
                !(this instanceof BackupActivity) &&
                !(this instanceof SettingsActivity)) {
            if ((AgavePrefs.getDefaultBoolean(getString(
                    R.string.pref_gpdm_key),
                    false, this))) {
                // updateAdapter is scheduled in two cases: checkGpdmStatus returns false right
                // away, or its listener later receives a non-null response that does not contain
                // "200". A null response schedules nothing.
                if (!FeatureAuthManager.getInstance(
                        this).checkGpdmStatus(
                        new MessageListener() {
                            @Override
                            public void onMessage(String response) {
                                if (response != null) {
                                    if (!response.contains("200")) {
                                        new Handler().postDelayed(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        MainActivity.this.updateAdapter();
                                                    }
                                                }, 2000);
                                    }
                                }
                            }
                        })) {
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.this.updateAdapter();
                                }
                            }, 2000);
                }
            } else {
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                final Intent gpdmAccess =
                                        new Intent(
                                                MainActivity.this.getBaseContext(),
                                                GPDMActivity.class);
                                MainActivity.this.startActivity(gpdmAccess);
                            }
                        }, 2000);
            }
        }
    }

    /**
     * Shows a non-cancelable dialog with the app's custom title and a single OK button, and
     * returns it so callers can keep a reference, as SyncReceiver does with accessDialog. A null
     * listener still closes the dialog on OK, as AlertDialog buttons always dismiss.
     */
    public android.support.v7.app.AlertDialog showAlertDialog(
            Context context,
            String title,
            String message,
            DialogInterface.OnClickListener positiveListener) {
        final View layout = LayoutInflater.from(context).inflate(
                R.layout.alert_dialog_title, null);
        final TextView titleText =
                layout.findViewById(R.id.dialog_title_text);
        titleText.setText(title);
        final ImageView titleIcon =
                layout.findViewById(R.id.dialog_title_image);
        titleIcon.setImageResource(R.drawable.icon_default_agave);

        final android.support.v7.app.AlertDialog.Builder dialogHandler =
                new android.support.v7.app.AlertDialog.Builder(context);
        dialogHandler.setMessage(message);
        dialogHandler.setCustomTitle(layout);
        dialogHandler.setCancelable(false).setPositiveButton(
                "OK", positiveListener);
        android.support.v7.app.AlertDialog dialog =
                dialogHandler.create();
        dialog.show();
        return dialog;
    }

    /**
     * Runs the basic-access check and, when access fails, shows one of three permission dialogs.
     * Every button on them opens SettingsActivity (account, privacy or family view) and finishes
     * this screen. It is reached only through the 2 s posts in onResume's family-access block.
     */
    private void updateAdapter() {
        AgaveLogger.debug("BaseActivity", "***********************************    checkBasicAccess");
        // Skips everything while an access dialog is already visible, so the delayed calls cannot
        // stack dialogs. It also does nothing on the billing and settings screens, or when
        // checkAccess(false, false) passes.
        if (accessDialog == null || !accessDialog.isShowing()) {
            if (!(this instanceof BillingActivity) &&
                    !(this instanceof SettingsActivity) &&
                    !FeatureAuthManager.getInstance(this).checkAccess(false, false)) {
                // A family id of exactly 12 characters, 11 letters or digits followed by '=', is
                // treated as the older encryption format and gets its own dialog. Example: eleven
                // alphanumerics plus "=" matches; a 16-character id falls through to the purchase
                // dialog.
                if ((AgavePrefs.getCurrentFamily(this).length() == 12) && (AgavePrefs.getCurrentFamily(
                        this).matches("[A-Za-z0-9]{11}="))) {
                    AgaveLogger.info("BaseActivity", "OLD ENCRYPTION");
                    final android.support.v7.app.AlertDialog.Builder dialogHandler =
                            new android.support.v7.app.AlertDialog.Builder(this);

                    final View layout = LayoutInflater.from(this).inflate(
                            R.layout.alert_dialog_title, null);
                    final TextView title =
                            layout.findViewById(R.id.dialog_title_text);
                    title.setText(R.string.dialog_agave_permissions);
                    final ImageView icon =
                            layout.findViewById(R.id.dialog_title_image);
                    icon.setImageResource(R.drawable.icon_default_agave);
                    dialogHandler.setCustomTitle(layout);
                    dialogHandler.setMessage(
                            "Family access is using an old encryption version.  Please have the owner of your family manager re-save your account with an updated Agave app.");
                    dialogHandler.setCancelable(false);
                    dialogHandler.setIcon(R.drawable.icon_default_agave);
                    dialogHandler.setPositiveButton(R.string.action_continue,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {
                                    dialog.dismiss();
                                    final Intent portal = new Intent(MainActivity.this.getBaseContext(), SettingsActivity.class);
                                    MainActivity.this.startActivity(portal,
                                            android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this).toBundle());
                                    MainActivity.this.finish();
                                }
                            });
                    // show() can throw, for example when this activity's window is no longer
                    // valid. The failure is printed and logged only while the application's paused
                    // flag is set; otherwise it is ignored.
                    try {

                        accessDialog = dialogHandler.show();
                    } catch (Exception e) {
                        if (AgaveApplication.getInstance().paused) {
                            e.printStackTrace();
                            AgaveLogger.info("BaseActivity",
                                    "checkBasicAccess: popup failed");
                        }
                    }
                } else {

                    // Stops the connection keyed by the application's token, which SyncReceiver
                    // sets to the last connection type that completed a sync, before offering a
                    // purchase.
                    if ((AgaveApplication.getInstance().token != null) &&
                            (AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token) != null)) {
                        AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token).stop();
                    }
                    final android.support.v7.app.AlertDialog.Builder dialogHandler =
                            new android.support.v7.app.AlertDialog.Builder(this);

                    final View layout = LayoutInflater.from(this).inflate(
                            R.layout.alert_dialog_title, null);
                    final TextView title =
                            layout.findViewById(R.id.dialog_title_text);
                    title.setText(R.string.dialog_agave_permissions);
                    final ImageView icon =
                            layout.findViewById(R.id.dialog_title_image);
                    icon.setImageResource(R.drawable.icon_default_agave);
                    dialogHandler.setCustomTitle(layout);
                    dialogHandler.setMessage(
                            R.string.dialog_agave_permissions_msg);
                    dialogHandler.setCancelable(false);
                    dialogHandler.setIcon(R.drawable.icon_default_agave);
                    dialogHandler.setPositiveButton(R.string.action_purchase, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int id) {
                            dialog.dismiss();
                            final Intent portal = new Intent(MainActivity.this.getBaseContext(), SettingsActivity.class);
                            portal.putExtra("view", "account");
                            MainActivity.this.startActivity(portal,
                                    android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this).toBundle());
                            MainActivity.this.finish();
                        }
                    });
                    // With allowtrial off, the dialog gets an Enable Family button and is shown at
                    // once. With it on, it is shown only after the member-count request answers,
                    // possibly with a join button.
                    if (!AgavePrefs.getDefaultBoolean(getString(R.string.pref_allowtrial_key),
                            false, this)) {
                        dialogHandler.setNeutralButton("Enable Family", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                final Intent settings = new Intent(MainActivity.this.getBaseContext(), SettingsActivity.class);
                                settings.putExtra("view", "privacy");
                                MainActivity.this.startActivity(settings,
                                        android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this).toBundle());
                                MainActivity.this.finish();
                            }
                        });

                        try {

                            accessDialog = dialogHandler.show();
                        } catch (Exception e) {
                            if (AgaveApplication.getInstance().paused) {
                                e.printStackTrace();
                                AgaveLogger.info("BaseActivity",
                                        "checkBasicAccess: popup failed");
                            }
                        }
                    } else {
                        // The builder is captured and shown from the callback. A Join Family
                        // button is added only when the response contains "200", parses as JSON,
                        // and has isAvailable equal to "1". A parse failure is logged and the
                        // dialog still shows without that button, and so does any other response.
                        FamilyAuthManager.getInstance(this).fetchMemberCount(new MessageListener() {
                            @Override
                            public void onMessage(String response) {
                                AgaveLogger.info("BaseActivity", response);
                                if (response != null && response.contains("200")) {
                                    try {
                                        final JSONObject jsonResponse = new JSONObject(response);

                                        if (jsonResponse.get("isAvailable").toString().equals("1")) {
                                            dialogHandler.setNeutralButton(R.string.family_join_family, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    final Intent settings = new Intent(MainActivity.this.getBaseContext(), SettingsActivity.class);
                                                    settings.putExtra("family", 3);
                                                    MainActivity.this.startActivity(settings,
                                                            android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this).toBundle());
                                                    MainActivity.this.finish();
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        AgaveLogger.info("BaseActivity", e.getMessage());
                                    }
                                    try {

                                        accessDialog = dialogHandler.show();
                                    } catch (Exception e) {
                                        if (AgaveApplication.getInstance().paused) {
                                            e.printStackTrace();
                                            AgaveLogger.info("BaseActivity",
                                                    "checkBasicAccess: popup failed");
                                        }
                                    }
                                } else {
                                    AgaveLogger.info("BaseActivity", response);
                                    try {

                                        accessDialog = dialogHandler.show();
                                    } catch (Exception e) {
                                        if (AgaveApplication.getInstance().paused) {
                                            e.printStackTrace();
                                            AgaveLogger.info("BaseActivity",
                                                    "checkBasicAccess: popup failed");
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            } else {
                AgaveLogger.info("BaseActivity", "ELSE ACCESS");
            }
        }
    }

    /**
     * Swaps a screen layout into content_activity and wires the toolbar and drawer toggle. It
     * relies on onCreate having set baseactivity_root, and the inflated layout must supply the
     * toolbar id that setSupportActionBar receives. It ends with refreshNavigation so the drawer
     * entries match the current data.
     */
    void setupContentLayout(int resource) {
        ViewGroup parent = findViewById(R.id.content_activity);
        parent.removeAllViews();
        // Inflating against the parent with attachToRoot false gives the view the parent's layout
        // params; removeAllViews first ensures a repeat call replaces rather than stacks layouts.
        parent.addView(getLayoutInflater().inflate(resource, parent, false), 0);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Opening or closing the drawer invalidates the options menu, so onCreateOptionsMenu runs
        // again and the refresh items reflect current connection state.
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                android
                        .support.v4.app.ActivityCompat.invalidateOptionsMenu(MainActivity.this);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                android.support.v4.app.ActivityCompat
                        .invalidateOptionsMenu(MainActivity.this);
            }
        };
        if (drawer != null) {
            drawer.addDrawerListener(toggle);
        }
        // syncState sets the toolbar's drawer indicator to match whether the drawer is currently
        // open.
        toggle.syncState();
        refreshNavigation();
    }

    /**
     * Sets each feature entry in the drawer from two inputs: whether matching local data exists
     * and whether FeatureAuthManager grants access. Each block hides its item when its guarded
     * code throws, so missing data or a failing lookup shows fewer entries instead of crashing.
     * SyncReceiver calls this after every broadcast, and setupContentLayout calls it once.
     */
    public void refreshNavigation() {
        NodeDataSource nodeStore;
        Cursor cursor;
        nodeStore = new NodeDataSource(this);
        try {
            // Thermostat nodes are matched by type prefix, family and flag in two groups. At least
            // one row plus thermostat access shows the item; the cursor is closed before the
            // access check.
            cursor = nodeStore.queryNodes(
                            "((_type like '5.%' AND node_family = 1 AND node_flag = 128) OR (node_family = 4 AND _type like '4.140%' AND node_flag = 128))", null);
            final int cnt = cursor.getCount();
            cursor.close();
            if (cnt > 0) {
                if (FeatureAuthManager.getInstance(this).hasThermostatAccess(false, false)) {
                    navigationView.getMenu().findItem(R.id.action_show_thermostats).setVisible(true);
                } else {
                    navigationView.getMenu().findItem(R.id.action_show_thermostats).setVisible(false);
                }
            } else {
                navigationView.getMenu().findItem(R.id.action_show_thermostats).setVisible(false);
            }
        } catch (Exception e) {
            navigationView.getMenu().findItem(R.id.action_show_thermostats).setVisible(false);
            AgaveLogger.debug("BaseActivity", "Thermostat" + " NULL no access");
        }
        // Flora needs at least one node whose type starts with 4.0, with family 1 and an address
        // ending in 1, plus flora access. Example: a single such node with access shows the entry.
        try {
            cursor = nodeStore.queryNodes("(_type LIKE " +
                            "'4.0%' AND node_family = 1 AND node_addr LIKE '%1' " +
                            ")",
                    null);
            final int cnt = cursor.getCount();
            cursor.close();
            if (cnt > 0) {
                if (FeatureAuthManager.getInstance(this).hasFloraAccess(false, false)) {
                    navigationView.getMenu().findItem(R.id.action_show_flora).setVisible(true);
                } else {
                    navigationView.getMenu().findItem(R.id.action_show_flora).setVisible(false);
                }
            } else {
                navigationView.getMenu().findItem(R.id.action_show_flora).setVisible(false);
            }
        } catch (Exception e) {
            navigationView.getMenu().findItem(R.id.action_show_flora).setVisible(false);
            AgaveLogger.debug("BaseActivity", "Flora" + " NULL no access");
        }
        // Program access depends only on FeatureAuthManager. Only NullPointerException is caught
        // here, while the two query blocks above catch any Exception.
        try {
            if (FeatureAuthManager.getInstance(this).hasProgramAccess(false, false)) {
                navigationView.getMenu().findItem(R.id.action_show_programs).setVisible(true);
            } else {
                navigationView.getMenu().findItem(R.id.action_show_programs).setVisible(false);
            }
        } catch (NullPointerException e) {
            navigationView.getMenu().findItem(R.id.action_show_programs).setVisible(false);
            AgaveLogger.debug("BaseActivity", "Program" + " NULL no access");
        }
        // With profile access the header shows "Profile - " and the current profile's name;
        // otherwise it shows the fixed text "Profile - Main".
        if (FeatureAuthManager.getInstance(this).hasProfileAccess(false, false)) {
            ((TextView) navHeader.findViewById(R.id.nav_header_profile_name)).setText("Profile - " + profileStore.getProfile(AgavePrefs.getCurrentProfile(this)).name);
        } else {
            ((TextView) navHeader.findViewById(R.id.nav_header_profile_name)).setText("Profile - Main");
        }
        try {
            // Elk needs both the installed preference and Elk access.
            if (AgavePrefs.getBoolean(getString(R.string.pref_elk_installed_key), false, this) && FeatureAuthManager.getInstance(this).hasElkAccess(false, false)) {
                navigationView.getMenu().findItem(R.id.action_show_elk).setVisible(true);
            } else {
                navigationView.getMenu().findItem(R.id.action_show_elk).setVisible(false);
            }
        } catch (NullPointerException e) {
            navigationView.getMenu().findItem(R.id.action_show_elk).setVisible(false);
            AgaveLogger.debug("BaseActivity", "Elk" + " NULL no access");
        }
        try {
            final ClimateDataSource climateStore = new ClimateDataSource(this);
            // Climate needs the weather-allowed preference and at least one stored climate row;
            // the cursor is closed before the count is used.
            if (AgavePrefs.getBoolean(getString(R.string.pref_weather_allowed_key),
                    false, this)) {
                final Cursor climateCursor = climateStore.queryAll();
                final int climateCount = climateCursor.getCount();
                climateCursor.close();
                if (climateCount > 0) {
                    navigationView.getMenu().findItem(R.id.action_show_climate).setVisible(true);
                } else {
                    navigationView.getMenu().findItem(R.id.action_show_climate).setVisible(false);
                }
            } else {
                navigationView.getMenu().findItem(R.id.action_show_climate).setVisible(false);
            }
        } catch (NullPointerException e) {
            navigationView.getMenu().findItem(R.id.action_show_climate).setVisible(false);
            AgaveLogger.debug("BaseActivity", "Climate" + " NULL no access");
        }
    }

    /**
     * Back is resolved in priority order: close an open drawer, then hide a visible showcase, then
     * act by screen type. HomeActivity may exit, minimize or ask the user; screens in the listed
     * group go back normally with a slide-out; any other screen is replaced by HomeActivity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (AgaveApplication.getInstance().analytics != null && AgaveApplication.getInstance().analytics.isShown()) {
            // The application's analytics field holds the showcase created by
            // updateSubscriptionStatus, so Back dismisses it before doing anything else.
            AgaveApplication.getInstance().analytics.hide();
        } else {
            boolean isHomeScreen = this instanceof HomeActivity;
            if (isHomeScreen) {
                // When a choice has been stored it runs without asking: 2 finishes the activity; 1
                // stamps the PIN time, opens the launcher and ends the process; any other value,
                // including the default 0, uses the default back handling.
                if (AgavePrefs.getBoolean(getResources().getString(R.string.pref_confirm_exit_key), false, this)) {
                    switch (AgavePrefs.getInt(getResources().getString(R.string.pref_confirm_exit_choice_key),
                            0, getBaseContext())) {
                        case 2: {
                            finish();
                            break;
                        }
                        case 1: {
                            final long timeStamp = new Date().getTime();
                            // Stamping the time here starts the PIN grace period that onResume
                            // measures against.
                            AgavePrefs.setLong(getString(R.string.pref_use_pin_delay_time_key),
                                    timeStamp, this);
                            final Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(startMain);
                            finish();
                            // System.exit(0) ends the process, so the application singleton's
                            // in-memory flags start fresh on the next launch.
                            System.exit(0);
                            break;
                        }
                        default: {
                            super.onBackPressed();
                        }
                    }
                } else {

                    // No choice stored: the exit dialog offers Exit, Minimize and Cancel, with a
                    // checkbox to skip it in future.
                    final View checkBoxLayout = LayoutInflater.from(this).inflate(
                            R.layout.confirm_exit_dialog, null);
                    final CheckBox skipCheck = checkBoxLayout.findViewById(R.id.skip);
                    skipCheck.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // isPressed limits the write to user taps. The flag is committed as
                            // soon as the box is ticked, so ticking it and then pressing Cancel
                            // stores confirm_exit true with no choice; the next Back then finds
                            // choice 0 and takes the default branch.
                            if (buttonView.isPressed()) {
                                if (isChecked) {
                                    AgavePrefs.commitBoolean(getResources().getString(R.string.pref_confirm_exit_key),
                                            true, getBaseContext());
                                } else {
                                    AgavePrefs.commitBoolean(getResources().getString(R.string.pref_confirm_exit_key),
                                            false, getBaseContext());
                                }
                            }
                        }
                    });
                    final View layout = LayoutInflater.from(this).inflate(
                            R.layout.alert_dialog_title, null);
                    final TextView title =
                            layout.findViewById(R.id.dialog_title_text);
                    title.setText(R.string.dialog_exit);
                    final ImageView iconView =
                            layout.findViewById(R.id.dialog_title_image);
                    iconView.setImageResource(R.drawable.icon_default_agave);
                    final android.support.v7.app.AlertDialog.Builder exitDialog =
                            new android.support.v7.app.AlertDialog.Builder(this);
                    exitDialog.setCustomTitle(layout);
                    exitDialog.setMessage(R.string.dialog_exit_msg)
                            .setPositiveButton(R.string.action_exit,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            // When skip is ticked, Exit stores the exit choice for
                                            // later. It uses the commit variants here, right
                                            // before System.exit, while the Minimize branch uses
                                            // the set variants.
                                            if (skipCheck.isChecked()) {
                                                AgaveLogger.info("BaseActivity", "CHECKED");
                                                AgavePrefs.commitInt(getResources().getString(R.string.pref_confirm_exit_choice_key),
                                                        getResources().getInteger(R.integer.pref_confirm_exit_choice_exit_key), getBaseContext());
                                            }
                                            final long timeStamp = new Date().getTime();
                                            AgavePrefs.commitLong(getString(R.string.pref_use_pin_delay_time_key),
                                                    timeStamp, getBaseContext());
                                            final Intent startMain = new Intent(Intent.ACTION_MAIN);
                                            startMain.addCategory(Intent.CATEGORY_HOME);
                                            startMain.setFlags(
                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(startMain);
                                            finish();
                                            System.exit(0);
                                        }
                                    })
                            .setNegativeButton(R.string.action_minimize,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // When skip is ticked, Minimize stores both the flag
                                            // and the minimize choice, then only finishes this
                                            // activity.
                                            if (skipCheck.isChecked()) {
                                                AgavePrefs.setBoolean(getResources().getString(R.string.pref_confirm_exit_key),
                                                        true, getBaseContext());
                                                AgavePrefs.setInt(getResources().getString(R.string.pref_confirm_exit_choice_key),
                                                        getResources().getInteger(R.integer.pref_confirm_exit_choice_minimize_key), getBaseContext());
                                            }
                                            finish();
                                        }
                                    })
                            .setNeutralButton(R.string.action_cancel, null).setView(checkBoxLayout);
                    exitDialog.show();
                }
            } else if (this instanceof DetailsActivity ||
                    this instanceof NodesActivity ||
                    this instanceof RoomsActivity ||
                    this instanceof SelectRoomActivity ||
                    this instanceof SelectRoomNodesActivity ||
                    this instanceof BillingActivity ||
                    this instanceof BackupActivity ||
                    this instanceof ProgramVars ||
                    this instanceof ClimateActivity ||
                    this instanceof SettingsActivity ||
                    this instanceof ThermostatActivity ||
                    this instanceof FloraActivity) {
                // Screens in this group leave through normal back handling with the fade-in and
                // slide-out-to-right animation.
                AgaveLogger.debug("BaseActivity", "Backpressed");
                // A SettingsActivity opened with verifypin 2 or pin 1 starts a fresh
                // SettingsActivity and finishes itself; super.onBackPressed still runs afterwards.
                if (this instanceof SettingsActivity) {
                    Bundle extras = getIntent().getExtras();
                    if (extras != null && (extras.getInt("verifypin") == 2 || extras.getInt("pin") == 1)) {
                        final Intent backIntent = new Intent(this, SettingsActivity.class);
                        startActivity(backIntent,
                                android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
                        finish();
                    }
                }
                super.onBackPressed();
                overridePendingTransition(R.anim.fade_in_quick,
                        R.anim.slide_out_to_right);
            } else if (!isHomeScreen) {
                // Any screen outside the list goes to HomeActivity and finishes, rather than
                // returning to the previous activity.
                AgaveLogger.debug("BaseActivity", "Else Backpressed");
                final Intent homeScreen = new Intent(this, HomeActivity.class);
                startActivity(homeScreen,
                        android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
                finish();
            }
        }

    }

    /**
     * Releasing Back cancels the pending goHomeRunnable, so only a hold of at least 250 ms reaches
     * HomeActivity; a short press goes through onBackPressed as usual.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            homeHandler.removeCallbacks(goHomeRunnable);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Holding back for 250 ms jumps to the home screen
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // HomeActivity never arms the runnable, since it would only reopen itself.
            if (!(this instanceof HomeActivity)) {
                homeHandler.postDelayed(goHomeRunnable, 250);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The refresh menu is built only when no PIN is stored or the app is unlocked (syncing true);
     * otherwise the toolbar gets no items from here. The menu is stored on the application so
     * updateSubscriptionStatus, called from receivers and resumes, can reach its items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AgaveLogger.debug("BaseActivity", "onCreateOptionsMenu");
        if (AgavePrefs.getPin(this).equals("") || AgaveApplication.getInstance().syncing) {
            getMenuInflater().inflate(R.menu.refresh_menu, menu);
            AgaveApplication.getInstance().menu = menu;
            // Each of the three connection types either hides its refresh item when NetConfig
            // reports it inactive, or applies its stored state again to set the icon and
            // visibility.
            if (!NetConfig.isConnectionTypeActive("primary", this)) {
                menu.findItem(R.id.menuRefreshPrimary).setVisible(false);
            } else {
                updateSubscriptionStatus(AgaveApplication.getInstance().handlers.get("primary"), "primary");
            }
            if (!NetConfig.isConnectionTypeActive("secondary", this)) {
                menu.findItem(R.id.menuRefreshSecondary).setVisible(false);
            } else {
                updateSubscriptionStatus(AgaveApplication.getInstance().handlers.get("secondary"), "secondary");
            }
            if (!NetConfig.isConnectionTypeActive("portal", this)) {
                menu.findItem(R.id.menuRefreshPortal).setVisible(false);
            } else {
                updateSubscriptionStatus(AgaveApplication.getInstance().handlers.get("portal"), "portal");
            }
            // Debug reporting turns on when the paused flag or the debug preference is set.
            // Turning it on broadcasts Agave_Debugging, which SyncReceiver answers with a showcase
            // over the report item, and sets paused so later menus keep the item visible.
            if (AgaveApplication.getInstance().paused ||
                    AgavePrefs.getBoolean(getString(R.string.pref_enable_debug_key),
                            false, this)) {
                menu.findItem(R.id.menuReport).setVisible(true);
                Intent broadcast = new Intent();
                broadcast.setAction("com.lorrafen.intent.Agave_Debugging");
                sendBroadcast(broadcast);
                AgaveApplication.getInstance().paused = true;
            } else {
                menu.findItem(R.id.menuReport).setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each refresh item syncs its connection when the application already has a session for that
     * type, and otherwise asks for a restart by broadcast. A successful sync redraws and
     * broadcasts PRI_SYNC_COMPLETE for that type, which SyncReceiver turns into an active icon and
     * possibly a favorites refresh. Every case still falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menuRefreshPortal:
                if (AgaveApplication.getInstance().lookup("portal") != null) {
                    DataSync.syncNodes(this,
                            "portal", new TaskListener() {
                                @Override
                                public void onSuccess() {
                                    MainActivity.this.onDataChanged(null);
                                    MainActivity.this.sendConnectionBroadcast(
                                            "com.lorrafen.intent.PRI_SYNC_COMPLETE",
                                            "portal");
                                }

                                @Override
                                public void onFailure() {
                                }
                            });
                } else {
                    // No session for this type: reset retryCount and the connected flag, then
                    // broadcast Agave_startup_Service so the component listening for it can
                    // connect again. Sync failure in the branch above is silent.
                    AgaveApplication.getInstance().retryCount = 0;
                    AgaveApplication.getInstance().connected = false;
                    final Intent intent =
                            new Intent();
                    intent.setAction(
                            "com.lorrafen.intent.Agave_startup_Service");
                    sendBroadcast(intent);
                }
                break;
            case R.id.menuRefreshPrimary:
                if (AgaveApplication.getInstance().lookup("primary") != null) {
                    DataSync.syncNodes(this,
                            "primary", new TaskListener() {
                                @Override
                                public void onSuccess() {
                                    MainActivity.this.onDataChanged(null);
                                    MainActivity.this.sendConnectionBroadcast(
                                            "com.lorrafen.intent.PRI_SYNC_COMPLETE",
                                            "primary");
                                }

                                @Override
                                public void onFailure() {
                                }
                            });
                } else {
                    AgaveApplication.getInstance().retryCount = 0;
                    AgaveApplication.getInstance().connected = false;
                    final Intent intent =
                            new Intent();
                    intent.setAction(
                            "com.lorrafen.intent.Agave_startup_Service");
                    sendBroadcast(intent);
                }
                break;
            case R.id.menuRefreshSecondary:
                if (AgaveApplication.getInstance().lookup("secondary") != null) {
                    DataSync.syncNodes(this,
                            "secondary", new TaskListener() {
                                @Override
                                public void onSuccess() {
                                    MainActivity.this.onDataChanged(null);
                                    MainActivity.this.sendConnectionBroadcast(
                                            "com.lorrafen.intent.PRI_SYNC_COMPLETE",
                                            "secondary");
                                }

                                @Override
                                public void onFailure() {
                                }
                            });
                } else {
                    AgaveApplication.getInstance().retryCount = 0;
                    AgaveApplication.getInstance().connected = false;
                    final Intent intent =
                            new Intent();
                    intent.setAction(
                            "com.lorrafen.intent.Agave_startup_Service");
                    sendBroadcast(intent);
                }
                break;
            case R.id.menuReport: {
                // The log report needs storage permission. When the check fails on API 23 and
                // later, a dialog explains why, but only if the system says a rationale should be
                // shown.
                if (FileTools.hasStoragePermission(this, true)) {
                    // Builds a plain-text report with the version from
                    // AgavePrefs.getCurrentIsyVersion and a fixed app version number, and attaches
                    // a logcat dump written under the name agave_debug.
                    final String sendTo = "support@helpdesk.example";
                    final String subject = "Agave Debug Log";
                    String emailText = "Log File attached\n";
                    emailText += "ISY Version: " + AgavePrefs.getCurrentIsyVersion(this) +
                            "\n";
                    emailText += "Agave Version: 504";
                    final String logName = "agave_debug";
                    final String type = "plain/text";
                    FileTools.sendEmail(this, sendTo,
                            subject, emailText,
                            FileTools.writeLogcatFile(logName,
                                    this.getBaseContext()), type);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (shouldShowRequestPermissionRationale(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showAlertDialog(this, "Need Storage Permissions",
                                    "This feature will not work properly without storage permissions enabled", null);
                        }
                    }
                }
            }
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the drawer item to an Intent, closes the drawer, then starts it. Support opens an email
     * chooser limited to known mail apps; any other item is started unless it targets this
     * activity's class while the title is Agave. Returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent activity = null;
        int id = item.getItemId();

        if (id == R.id.action_home) {
            activity = new Intent(this, HomeActivity.class);
        } else if (id == R.id.action_settings) {
            activity = new Intent(this, SettingsActivity.class);
        } else if (id == R.id.action_show_nodes) {
            activity = new Intent(this, NodesActivity.class);
        } else if (id == R.id.action_show_scenes) {
            activity = new Intent(this, NodesActivity.class);
            // Scenes reuse NodesActivity, told by the CATEGORY extra which list to show.
            activity.putExtra("com.lorrafen.intent.CATEGORY", "Scenes");
        } else if (id == R.id.action_show_folders) {
            activity = new Intent(this, RoomsActivity.class);
        } else if (id == R.id.action_show_climate) {
            activity = new Intent(this, ClimateActivity.class);
        } else if (id == R.id.action_show_programs) {
            // Resets the application's navigationStack to an empty stack before opening
            // ProgramVars.
            AgaveApplication.getInstance().navigationStack = new Stack<>();
            activity = new Intent(this, ProgramVars.class);
        } else if (id == R.id.action_support) {
            activity = new Intent(Intent.ACTION_SEND);
            activity.setData(Uri.parse("mailto:"));
            activity.setType("text/plain");
        } else if (id == R.id.action_show_thermostats) {
            // More than one thermostat node, with access, opens NodesActivity filtered to
            // Thermostat; one node, none, or no access opens ThermostatActivity directly. Example:
            // two matching nodes with access show the list, while a single node goes straight to
            // its screen.
            if (new NodeDataSource(this).queryNodes("((_type like '5.%' AND node_family = 1 AND node_flag = 128) OR (node_family = 4 AND _type like '4.140%' AND node_flag = 128))", AgavePrefs.getCurrentDeviceSort("CustomName", this)).getCount() > 1
                    && FeatureAuthManager.getInstance(this).hasThermostatAccess(false, false)) {
                activity = new Intent(getBaseContext(), NodesActivity.class);
                activity.putExtra("com.lorrafen.intent.CATEGORY", "Thermostat");
            } else {
                activity = new Intent(this, ThermostatActivity.class);
            }
        } else if (id == R.id.action_show_flora) {
            // Same rule for flora without an access check: more than one matching node shows the
            // Flora list, otherwise FloraActivity opens directly.
            if (new NodeDataSource(this).queryNodes("_type like '4.0%' AND node_family = 1 AND node_addr LIKE '%1'", AgavePrefs.getCurrentDeviceSort("CustomName", this)).getCount() > 1) {
                activity = new Intent(getBaseContext(), NodesActivity.class);
                activity.putExtra("com.lorrafen.intent.CATEGORY", "Flora");
            } else {
                activity = new Intent(this, FloraActivity.class);
            }
        } else if (id == R.id.action_show_elk) {
            activity = new Intent(this, ElkActivity.class);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(Gravity.START);
        }
        if (activity != null) {
            if (id == R.id.action_support) {
                try {
                    // Resolves every activity that handles ACTION_SEND with mailto data and
                    // text/plain, keeps those whose package name contains one of the listed
                    // fragments, and builds an explicit intent for each with the support
                    // recipient, subject and body placeholders.
                    final List<ResolveInfo> matches = getPackageManager().queryIntentActivities(activity, 0);
                    List<Intent> targetedShareIntents = new ArrayList<Intent>();
                    for (ResolveInfo info : matches) {
                        String packageName = info.activityInfo.packageName;
                        String name = info.activityInfo.name;
                        if (packageName.contains("com.yahoo.mobile") ||
                                (packageName.contains("com.appple.app.email")) ||
                                (packageName.contains("com.my.mail")) ||
                                (packageName.contains("park.outlook.sign.in.client")) ||
                                (packageName.contains("com.microsoft.exchange.mowa")) ||
                                (packageName.contains("emailclient.fastinbox")) ||
                                (packageName.contains("com.microsoft.office.outlook")) ||
                                (packageName.contains("com.google.android.apps.inbox")) ||
                                (packageName.contains("me.bluemail.mail")) ||
                                (packageName.contains("com.google.android.gm")))
                        {
                            Intent targetedShareIntent = new Intent();
                            targetedShareIntent.setComponent(new ComponentName(packageName, name));
                            targetedShareIntent.setAction(Intent.ACTION_SEND);
                            targetedShareIntent.setType("text/plain");
                            targetedShareIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
                            targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Agave Support <<Insert Question>>");
                            targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "<<Detailed support description here>>");
                            targetedShareIntents.add(targetedShareIntent);
                        }
                    }
                    if (targetedShareIntents.isEmpty()) {
                        Toast.makeText(this, "No apps to share !", Toast.LENGTH_SHORT).show();
                    } else {
                        // The first kept intent becomes the chooser's main target and the rest go
                        // in EXTRA_INITIAL_INTENTS; remove(0) keeps the first from being listed
                        // twice.
                        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Contact Support via email...");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
                        startActivity(chooserIntent);
                    }
                } catch (ActivityNotFoundException ex) {
                    // Also caught when no activity can handle the chooser intent.
                    Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                }

            } else if (!activity.getComponent().getClassName().equals(getClass().getName()) || !
                    getTitle().equals("Agave")) {
                // Skipped only when the target class is this activity's class and the title is
                // exactly Agave, so reselecting the current screen does not stack a copy of it.
                startActivity(activity,
                        android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
            }
        }
        return true;
    }

    /**
     * Sets the final visibility at once, animates alpha to 1 or 0 over the system short animation
     * time, and sets the same visibility again when the animation ends. setListener replaces any
     * listener set earlier on this view's animator.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    void animateVisibility(final View view, boolean visible) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        view.animate()
                .setDuration(shortAnimTime)
                .alpha(visible ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Records the state for a connection type in the application's handlers map and, when a menu
     * exists, updates that type's refresh item. REFRESHING shows a progress view; ACTIVE and
     * PARTIAL set the on or partial icon and show the item; INACTIVE sets the off icon and hides
     * it. The map is written even with no menu, so onResume and onCreateOptionsMenu can apply the
     * state later.
     */
    public void updateSubscriptionStatus(
            SubscriptionState newStatus, String connectionType) {
        // A null type is treated as primary, both in the map and for the menu item. Other unknown
        // names keep their own map key but drive the primary menu item, whose visibility changes
        // while its icon stays as it was.
        if (connectionType == null) {
            connectionType = "primary";
        }
        AgaveApplication.getInstance().handlers.put(connectionType, newStatus);
        int menuItem;
        switch (connectionType) {
            case "primary":
                menuItem = R.id.menuRefreshPrimary;
                break;
            case "secondary":
                menuItem = R.id.menuRefreshSecondary;
                break;
            case "portal":
                menuItem = R.id.menuRefreshPortal;
                break;
            default:
                menuItem = R.id.menuRefreshPrimary;

        }
        if (AgaveApplication.getInstance().menu != null) {
            final MenuItem refreshMenuItem =
                    AgaveApplication.getInstance().menu.findItem(menuItem);
            if (refreshMenuItem != null) {
                if (newStatus ==
                        SubscriptionState.REFRESHING) {
                    refreshMenuItem.setActionView(R.layout.progress);
                    AgaveLogger.debug("BaseActivity", "REFRESHING *****************");
                    refreshMenuItem.setVisible(true);
                } else {
                    // Any state other than REFRESHING first clears the progress view, so the icon
                    // set below is visible again. A state matching none of the branches only
                    // clears it.
                    refreshMenuItem.setActionView(null);
                    if (newStatus ==
                            SubscriptionState.SUBSCRIPTION_ACTIVE) {
                        AgaveLogger.debug("BaseActivity", "Active " + connectionType);
                        refreshMenuItem.setVisible(true);
                        if (connectionType.equals("primary")) {
                            refreshMenuItem.setIcon(R.drawable.ic_subscription_primary_on_48dp);
                        } else if (connectionType.equals("secondary")) {
                            refreshMenuItem.setIcon(R.drawable.ic_subscription_secondary_on_48dp);
                        } else if (connectionType.equals("portal")) {
                            refreshMenuItem.setIcon(R.drawable.ic_subscription_portal_on_48dp);
                        }
                        // The connection-status showcase is created only when no showcase is
                        // currently shown, and the new one is stored on the application for
                        // onBackPressed to hide.
                        if (!(AgaveApplication.getInstance().analytics != null && AgaveApplication.getInstance().analytics.isShown())) {
                            AgaveApplication.getInstance().analytics = ShowcaseHelper.createShowcaseForView(this, findViewById(menuItem),
                                    getString(R.string.showcase_connection_status_title),
                                    getString(R.string.showcase_connection_status_summary),
                                    getString(R.string.pref_showcase_connection_key));
                        }
                    } else if (newStatus ==
                            SubscriptionState.SUBSCRIPTION_PARTIAL) {
                        AgaveLogger.debug("BaseActivity", "Partial " + connectionType);
                        refreshMenuItem.setVisible(true);
                        if (connectionType.equals("primary")) {
                            refreshMenuItem.setIcon(R.drawable.ic_subscription_primary_partial_48dp);
                        } else if (connectionType.equals("secondary")) {
                            refreshMenuItem.setIcon(R.drawable.ic_subscription_secondary_partial_48dp);
                        } else if (connectionType.equals("portal")) {
                            refreshMenuItem.setIcon(R.drawable.ic_subscription_portal_partial_48dp);
                        }
                    } else if (newStatus ==
                            SubscriptionState.SUBSCRIPTION_INACTIVE) {
                        AgaveLogger.debug("BaseActivity", "Inactive " + connectionType);
                        if (connectionType.equals("primary")) {
                            refreshMenuItem.setIcon(R.drawable.ic_subscription_primary_off_48dp);
                        } else if (connectionType.equals("secondary")) {
                            refreshMenuItem.setIcon(R.drawable.ic_subscription_secondary_off_48dp);
                        } else if (connectionType.equals("portal")) {
                            refreshMenuItem.setIcon(R.drawable.ic_subscription_portal_off_48dp);
                        }
                        refreshMenuItem.setVisible(false);
                    }
                }
            } else {
                AgaveLogger.debug("BaseActivity", "refresh null");
            }
        } else {
            AgaveLogger.debug("BaseActivity", "Refresh Menu null");
        }
    }

    /**
     * alpha is the overlay background's Drawable alpha, 0 to 255; clickable decides whether the
     * overlay takes clicks while it is dimmed.
     */
    public void setBlackoutAlpha(int alpha, Boolean clickable) {
        blackout.getBackground().setAlpha(alpha);
        blackout.setClickable(clickable);
    }

    /**
     * Subclass hook for redrawing after data changes; every call in this class passes null for
     * type.
     */
    protected abstract void onDataChanged(String type);

    /**
     * Restores the overlay to its onCreate state: transparent and not clickable.
     */
    public void clearBlackout() {
        blackout.getBackground().setAlpha(0);
        blackout.setClickable(false);
    }

    /**
     * Stamps the PIN time 100 ms ahead, so the grace period counts from this destroy. When
     * background service is disabled, it cancels the subscription alarm and stops
     * SubscriptionManager.
     */
    @Override
    protected void onDestroy() {
        AgavePrefs.setLong(getString(R.string.pref_use_pin_delay_time_key),
                new Date().getTime() + 100, this);
        if (!AgaveStatus.isBackgroundServiceEnabled(this)) {
            SubscriptionAlarmService.cancelAlarm(this);
            stopService(new Intent(this, SubscriptionManager.class));
        }
        super.onDestroy();
    }

    /**
     * Billing results go to the session manager first; only results it does not claim reach the
     * default handling.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        if (!AgaveApplication.getInstance().sessionManager.handleActivityResult(
                requestCode,
                resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the limited-permission dialog when checkAccess(true, false) returns true, except on
     * the auth, billing and settings screens. It offers AuthActivity or BillingActivity and leaves
     * this screen open. Triggered by the Agave_limited_Access broadcast.
     */
    private void populateViews() {
        if (FeatureAuthManager.getInstance(this).checkAccess(true, false) &&
                !(this instanceof AuthActivity) &&
                !(this instanceof BillingActivity) &&
                !(this instanceof SettingsActivity)) {

            final android.support.v7.app.AlertDialog.Builder dialogHandler =
                    new android.support.v7.app.AlertDialog.Builder(this);

            final View layout = LayoutInflater.from(this).inflate(
                    R.layout.alert_dialog_title, null);
            final TextView title =
                    layout.findViewById(R.id.dialog_title_text);
            title.setText(R.string.dialog_agave_permissions);
            final ImageView icon =
                    layout.findViewById(R.id.dialog_title_image);
            icon.setImageResource(R.drawable.icon_default_agave);
            dialogHandler.setCustomTitle(layout);
            dialogHandler.setMessage(R.string.dialog_agave_limit_permissions);
            dialogHandler.setCancelable(false);
            dialogHandler.setIcon(R.drawable.icon_default_agave);
            dialogHandler.setPositiveButton(R.string.action_settings,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int id) {

                            final Intent login =
                                    new Intent(MainActivity.this.getBaseContext(), AuthActivity.class
                                    );
                            dialog.dismiss();
                            MainActivity.this.startActivity(login,
                                    android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this).toBundle());
                        }
                    });
            dialogHandler.setNeutralButton(R.string.action_upgrade,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int id) {
                            final Intent portal =
                                    new Intent(MainActivity.this.getBaseContext(), BillingActivity.class);
                            dialog.dismiss();
                            MainActivity.this.startActivity(portal,
                                    android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this).toBundle());
                        }
                    });
            accessDialog = dialogHandler.show();
        }
    }

    /**
     * key is the isy_connection_type extra from the broadcast and is also formatted into the
     * message. On Continue, "login" opens AuthActivity and any other value opens PortalActivity.
     * The dialog is not shown on those two screens themselves.
     */
    private void showEncryptionError(final String key) {
        if (!(this instanceof AuthActivity) && !(this instanceof PortalActivity)) {

            final android.support.v7.app.AlertDialog.Builder dialogHandler =
                    new android.support.v7.app.AlertDialog.Builder(this);
            final View layout =
                    LayoutInflater.from(this).inflate(
                            R.layout.alert_dialog_title, null);
            final TextView title =
                    layout.findViewById(R.id.dialog_title_text);
            title.setText(R.string.dialog_agave_permissions);
            final ImageView icon =
                    layout.findViewById(R.id.dialog_title_image);
            icon.setImageResource(R.drawable.icon_default_agave);
            dialogHandler.setCustomTitle(layout);
            dialogHandler.setMessage(String.format(getString(
                    R.string.dialog_agave_corrupt_login),
                    key));
            dialogHandler.setCancelable(false);
            dialogHandler.setIcon(R.drawable.icon_default_agave);
            dialogHandler.setPositiveButton(R.string.action_continue,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int id) {
                            Intent activity;
                            if (key.equals("login")) {
                                activity =
                                        new Intent(MainActivity.this.getBaseContext(), AuthActivity.class
                                        );
                            } else {
                                activity =
                                        new Intent(MainActivity.this.getBaseContext(), PortalActivity.class
                                        );
                            }
                            dialog.dismiss();
                            MainActivity.this.startActivity(activity,
                                    android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this).toBundle());
                        }
                    });
            dialogHandler.setNeutralButton(R.string.action_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            accessDialog = dialogHandler.show();
        }
    }

    /**
     * Carries the connection type in isy_connection_type, the extra that SyncReceiver reads back.
     */
    private void sendConnectionBroadcast(String action, String connectionType) {
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("isy_connection_type", connectionType);
        sendBroadcast(intent);
    }

    /**
     * Appends " - " and the current profile name only when more than one profile exists; with one
     * profile the plain title is used.
     */
    public void setTitleWithProfile(String title) {
        Cursor cursor = profileStore.queryProfiles();

        if (cursor.getCount() > 1) {
            setTitle(title + " - " + profileStore.getProfile(AgavePrefs.getCurrentProfile(this)).name);
        } else {
            setTitle(title);
        }
    }

    /**
     * Normal dispatch always runs first, so views still receive the event. Outside HomeActivity
     * with swipes enabled, the method then returns the swipe detector's result in place of the
     * dispatch result.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = super.dispatchTouchEvent(ev);
        if (!(this instanceof HomeActivity)) {
            try {
                if (swipeEnabled) {
                    return swipeDetector.onTouchEvent(ev);
                } else {
                    return result;
                }
            } catch (NullPointerException e) {
                // A NullPointerException on the detector path falls back to the dispatch result
                // rather than failing the touch.
                e.printStackTrace();
                return result;
            }
        } else {
            return result;
        }
    }

    /**
     * Blackout overlay touches go to the same detector, so a right swipe on the dimmed overlay
     * also acts as Back.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return swipeDetector.onTouchEvent(event);
    }

    /**
     * Orientation as read once in onCreate.
     */
    public boolean isLandscape() {
        return landscape;
    }

    /**
     * Tablet flag as read once in onCreate from resources.
     */
    public boolean isTablet() {
        return tablet;
    }

    /**
     * Turns app broadcasts into UI updates: sync actions set a connection's refresh state, access
     * and encryption actions raise dialogs, and autolink actions open and close the linking
     * dialog. Whatever the action, refreshNavigation runs at the end. It is registered only
     * between onResume and onPause.
     */
    private class SyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            // May be null when the sender leaves out the extra; updateSubscriptionStatus then
            // falls back to primary.
            final String connectionType =
                    intent.getStringExtra(
                            "isy_connection_type");
            if (action.equals(
                    "com.lorrafen.intent.PRI_SYNC_IN_PROGRESS")) {
                MainActivity.this.updateSubscriptionStatus(
                        SubscriptionState.REFRESHING,
                        connectionType);
            } else if (action.equals(
                    "com.lorrafen.intent.PRI_SYNC_COMPLETE")) {

                // On sync complete: rebuild the menu, store this type as the application's token,
                // show it as active, and start a favorites sync if dirty is not yet set.
                android.support.v4.app.ActivityCompat.invalidateOptionsMenu(MainActivity.this);
                AgaveApplication.getInstance().token = connectionType;
                MainActivity.this.updateSubscriptionStatus(
                        SubscriptionState.SUBSCRIPTION_ACTIVE,
                        connectionType);
                // dirty controls the favorites sync. Trace: complete(primary) sets dirty and syncs
                // favorites; success sets ready and sends complete(primary) again, which returns
                // here with dirty already true, so only the icon and menu update and no second
                // sync starts.
                if (!AgaveApplication.getInstance().dirty) {
                    AgaveLogger.debug("BaseActivity", "Refreshing Favorites");
                    AgaveApplication.getInstance().dirty = true;
                    final FavoritesDataSource favoritesStore = new FavoritesDataSource(MainActivity.this.getBaseContext());
                    DataSync.syncItems(MainActivity.this.getBaseContext(), favoritesStore.getFavorites(), new TaskListener() {
                        @Override
                        public void onSuccess() {
                            AgaveApplication.getInstance().ready = true;
                            AgaveLogger.debug("BaseActivity", "FAVORITES COMPLETE");
                            MainActivity.this.sendConnectionBroadcast(
                                    "com.lorrafen.intent.PRI_SYNC_COMPLETE",
                                    connectionType);
                            MainActivity.this.onDataChanged(null);
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                }
            } else if (action.equals(
                    "com.lorrafen.intent.PRI_SYNC_PARTIAL")) {
                MainActivity.this.updateSubscriptionStatus(
                        SubscriptionState.SUBSCRIPTION_PARTIAL,
                        connectionType);
            } else if (action.equals(
                    "com.lorrafen.intent.PRI_SYNC_OFF")) {
                MainActivity.this.updateSubscriptionStatus(
                        SubscriptionState.SUBSCRIPTION_INACTIVE,
                        connectionType);
                AgaveLogger.debug("BaseActivity", "CONNECTION_OFF");
            } else if (action.equals(
                    "com.lorrafen.intent.Agave_subscription_update")) {
                MainActivity.this.onDataChanged(null);
            } else if (action.equals("com.lorrafen.intent.Agave_limited_Access")) {
                MainActivity.this.populateViews();
            } else if (action.equals("com.lorrafen.intent.Agave_encryption_failure")) {
                MainActivity.this.showEncryptionError(connectionType);
            } else if (action.equals(
                    "com.lorrafen.intent.NO_SYNC_ACTIVE")) {
                // No active sync marks all three connection types inactive, which hides their
                // refresh items.
                MainActivity.this.updateSubscriptionStatus(
                        SubscriptionState.SUBSCRIPTION_INACTIVE,
                        "primary");
                MainActivity.this.updateSubscriptionStatus(
                        SubscriptionState.SUBSCRIPTION_INACTIVE,
                        "secondary");
                MainActivity.this.updateSubscriptionStatus(
                        SubscriptionState.SUBSCRIPTION_INACTIVE,
                        "portal");
            } else if (action.equals(
                    "com.lorrafen.intent.Agave_autolink_start")) {
                Toast.makeText(context, "LINKING STARTED", Toast.LENGTH_SHORT).show();
                // The toast and a linking dialog mark the start of autolink; the dialog is kept so
                // the stop action can cancel it.
                linkingDialog =
                        DialogHelper.createLinkingDialog(MainActivity.
                                this, null);
            } else if (action.equals(
                    "com.lorrafen.intent.Agave_autolink_stop")) {
                Toast.makeText(context, "LINKING STOPPED", Toast.LENGTH_SHORT).show();
                if (linkingDialog != null && linkingDialog.isShowing()) {
                    linkingDialog.cancel();
                }
            } else if (action.equals("com.lorrafen.intent.Agave_Debugging")) {
                // The showcase needs the report item's view to exist in the toolbar and be
                // visible.
                if (findViewById(R.id.menuReport) != null) {
                    if (findViewById(R.id.menuReport).getVisibility() == View.VISIBLE) {
                        ShowcaseHelper.createShowcaseForView(MainActivity.this, findViewById(R.id.menuReport),
                                getString(R.string.showcase_debugging_mode_title),
                                getString(R.string.showcase_debugging_mode_summary),
                                getString(R.string.pref_showcase_debugging_key));
                    }
                }
            } else if (action.equals("com.lorrafen.intent.Agave_family_access_failure")) {
                // Any showing access dialog is replaced by a Family Access dialog carrying the
                // sent message. With REBOOT true, OK opens StartupActivity; otherwise OK only
                // closes it.
                final String message = intent.getStringExtra("family_error_message");
                if (accessDialog != null && accessDialog.isShowing()) {
                    accessDialog.dismiss();
                }
                if (Boolean.valueOf(intent.getBooleanExtra("REBOOT", false))) {
                    accessDialog = showAlertDialog(MainActivity.this, "Family Access", message, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(MainActivity.this, StartupActivity.class);
                            MainActivity.this.startActivity(intent,
                                    android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this).toBundle());
                        }
                    });
                } else {
                    accessDialog = showAlertDialog(MainActivity.this, "Family Access", message, null);
                }
            } else if (action.equals("com.lorrafen.intent.Invalidate_Menu")) {
                // Only logs here; the shared refreshNavigation below still runs for this action.
                AgaveLogger.debug("BaseActivity", "INVALIDATE");
            }
            // Runs for every received action, including actions no branch above matches.
            refreshNavigation();

        }
    }
}
