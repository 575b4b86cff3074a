/*
 * Holds process-wide state for the app as an Android Application and does its startup work.
 * onCreate publishes the instance for getInstance, opens the database, and schedules recurring
 * alarms chosen by the stored family member code. It also registers a receiver for connectivity
 * and app intents and, on newer platforms, starts statistics. Connections are kept in the shared
 * ConnectionRegistry, which register fills and lookup reads. The many public flags are plain
 * fields with no locking, read and written directly by other code.
 */
package com.lorrafen.apps.agave;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.SSLSessionCache;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatDelegate;
import android.view.Menu;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import com.lorrafen.apps.agave.billing.BillingClient;
import com.lorrafen.apps.agave.database.AgaveDatabase;
import com.lorrafen.apps.agave.net.SubscriptionState;
import com.lorrafen.apps.agave.objects.ConnectionRegistry;
import com.lorrafen.apps.agave.receivers.NetworkChangeReceiver;
import com.lorrafen.apps.agave.services.FamilyAccessAlarmService;
import com.lorrafen.apps.agave.services.FamilyManagerAlarmService;
import com.lorrafen.apps.agave.services.StatisticsService;
import com.lorrafen.apps.agave.services.SubscriptionAlarmService;
import com.lorrafen.apps.agave.services.WatchDogAlarm;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.AnalyticsHelper;
import com.lorrafen.lib.rest.Connection;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.net.ssl.SSLSocketFactory;

public class AgaveApplication extends Application {

   /**
    * Taken from ConnectionRegistry.getInstance() at construction, so lookup and register act on
    * that shared registry and not on a per-instance map.
    */
   private final ConnectionRegistry objectStore;

    /**
     * Callback run by notifyListener, and only when the listener field is non-null.
     */
    public interface Listener {
        void onComplete() ;
    }

    /** The manifest's permission that the app's own broadcast senders hold, asked of them by its receivers. */
    public static final String BROADCAST_PERMISSION = "com.lorrafen.apps.agave.permission.APP_BROADCAST";

    public boolean enabled = false;
    public Boolean connected = false;
    public boolean paused = false;
    public Boolean ready = false;
    public Boolean firstRun = false;
    public Boolean loggedIn = false;
    public int retryCount = 0;
    public int maxRetries = 5;
    /**
     * A boxed Boolean starting at null, so it can hold three states: unset, true or false.
     */
    public Boolean pendingResult = null;
    public Boolean syncing = false;
    public boolean dirty = false;
    public Boolean premium = false;
    public Boolean notified = false;

    public SSLSessionCache sslSessionCache;
    public SSLSocketFactory sslSocketFactory;

    public String token;
    public BillingClient sessionManager;
    public MaterialShowcaseView analytics;
    public boolean foreground = false;

    public int counter = 0;
    public boolean locked = false;
    public Menu menu;


    public long timestamp;
    public final boolean legacyMode;
    public boolean started ;

    private AgaveDatabase dbHelper;

    public Stack<String> navigationStack;

    private static AgaveApplication mInstance;
    private AnalyticsHelper contextHelper;


    private Listener listener;
    public final Map<String, SubscriptionState> handlers;

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * Application, which is the main thread when the system creates it.
     */
    public final Handler mainHandler;
    public Map<String, Boolean> flags;


    public AgaveApplication(){
        legacyMode = false;
        started = false;
        ready = false;
        this.objectStore = ConnectionRegistry.getInstance();
        this.handlers = new HashMap<>();
        this.mainHandler = new Handler();
        this.flags = new HashMap<>();
    }

    /**
     * Returns the instance published by onCreate; if called before onCreate, it builds a new one
     * with no attached Context, and onCreate later replaces it.
     */
    public static AgaveApplication getInstance() {
        if(mInstance == null)
        {
            mInstance = new AgaveApplication();
        }
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so that getInstance returns this system-created instance during the rest
        // of startup.
        mInstance = this;

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Applies to API 24 and above, replacing the VM policy with one built with no detections.
        if (Build.VERSION.SDK_INT > 23) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }

        this.dbHelper = AgaveDatabase.getInstance( this.getApplicationContext() );
        // Opening a writable database here makes any create or upgrade step run at startup rather
        // than on first use.
        this.dbHelper.getWritableDatabase();

        this.ready = false;

        sslSessionCache = new SSLSessionCache(this.getApplicationContext());

        String currentFamilyMemberID = AgavePrefs.getCurrentFamilyMemberCode(this);
        // Any stored code other than "0" schedules the family-access alarm. A code of "0" cancels
        // that alarm and schedules the family-manager alarm instead.
        if(!currentFamilyMemberID.equals("0")) {
            FamilyAccessAlarmService.scheduleRecurring(this, 2);
        } else {
            FamilyAccessAlarmService.cancelScheduled(this);
            FamilyManagerAlarmService.scheduleRecurring(this, 2);
        }
        WatchDogAlarm.scheduleAlarm(this, 60);

        SubscriptionAlarmService.scheduleAlarm(this, 2);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.intent.action.BOOT_COMPLETED");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED") ;
        intentFilter.addAction("com.lorrafen.intent.Agave_startup_Service");
        intentFilter.addAction("com.lorrafen.intent.Agave_background_Service");
        intentFilter.addAction("com.lorrafen.intent.Agave_force_Service");
        // Registered in code rather than in the manifest, so it only gets these broadcasts while
        // this process is alive.
        registerReceiver(new NetworkChangeReceiver(), intentFilter);

        this.started = false;

        // Runs only on API 25 (N_MR1) and above: one statistics run now, then a recurring schedule
        // with an interval of 12.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            StatisticsService.runStatisticsNow(this);
            StatisticsService.scheduleStatistics(this, 12);

        }
    }

    public Connection lookup(String id) { return this.objectStore.getConnection(id); }
    /**
     * Stores the worker under the given key, and lookup returns it by that same key.
     */
    public void register(String mac, Connection worker) {
        this.objectStore.putConnection(mac, worker);
    }

    public void notifyListener() {
        if (listener != null) listener.onComplete();
    }

    /**
     * Synchronized so that concurrent first calls create only one helper. Later calls return the
     * cached helper and ignore the context passed in.
     */
    public synchronized AnalyticsHelper getContextHelper(Context context){
        if(contextHelper == null){
            contextHelper = AnalyticsHelper.getInstance(context);
        }
        return contextHelper;
    }

}
