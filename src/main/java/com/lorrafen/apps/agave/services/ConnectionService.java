/*
 * An IntentService that walks the configured connection order, such as primary, secondary and
 * portal, one name at a time. For each name it decides whether to keep, rebuild or drop the
 * Connection registered under that name in AgaveApplication, and it broadcasts status intents as
 * it goes. checkConnections guards each run with the application-wide loggedIn flag. checkQueue
 * pops the queue recursively, and rebuildConnection registers a new Connection, reloads config,
 * unsubscribes stale subscription ids and starts the subscription. Once any name reaches
 * rebuildConnection, connecting is true and every later name is only torn down. staleSids is
 * shared with UnsubscribeTask under synchronization.
 */
package com.lorrafen.apps.agave.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.net.NetConfig;
import com.lorrafen.apps.agave.data.store.UrlDataSource;
import com.lorrafen.apps.agave.sync.DataSync;
import com.lorrafen.apps.agave.sync.TaskListener;
import com.lorrafen.apps.agave.objects.DeviceEntry;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agaveshared.utils.SecurePreferences;
import com.lorrafen.lib.rest.Connection;
import com.lorrafen.lib.callback.MessageListener;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Vector;

public class ConnectionService extends IntentService {
    /**
     * Connection names for the current run, refilled from FileTools.getConnectionOrder at the
     * start of each run and consumed head-first by checkQueue.
     */
    private Queue<String> pendingConnections;
    /**
     * Becomes true as soon as rebuildConnection runs for a name. From then on checkQueue tears
     * down the remaining names instead of checking them, and the final callback reports the run as
     * subscribed.
     */
    private Boolean connecting = false;
    /**
     * Set true when a name passed the address check but failed the feature-access check, and set
     * false when access was allowed. The last name that reaches the access check decides which
     * state the final callback broadcasts: limited access or no sync.
     */
    private Boolean limitedAccess = false;
    /**
     * Recreated for each intent on the main looper, so the delayed reset of loggedIn runs on the
     * main thread rather than on the IntentService worker.
     */
    private Handler handler;
    /**
     * Subscription ids of connections being dropped, collected so UnsubscribeTask can cancel them
     * later. Every access is wrapped in synchronized(staleSids), and the contains check keeps each
     * id at most once.
     */
    private final Vector<String> staleSids = new Vector<>();
    /**
     * Store of saved endpoints, looked up by index in checkQueue. rebuildConnection opens its own
     * UrlDataSource instead.
     */
    private final UrlDataSource urlStore;

    public ConnectionService() {
        super(ConnectionService.class.getName());
        this.urlStore = new UrlDataSource(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handler = new Handler(getMainLooper());

        AgaveLogger.debug("ConnectionService", "onHandleIntent");

        // Broadcast with a null connection type, marking the run as a whole as in progress before
        // any single name is checked.
        broadcastStatus("com.lorrafen.intent.PRI_SYNC_IN_PROGRESS", null);

        checkConnections();
    }

    /**
     * loggedIn works as a run lock. If a previous run is still going, or finished less than five
     * seconds ago, this call does nothing. Each run that does start increments retryCount.
     */
    private void checkConnections() {
        connecting = false;
        if (!AgaveApplication.getInstance().loggedIn) {
            AgaveLogger.debug("ConnectionService", "Service Started!");
            AgaveApplication.getInstance().retryCount++;
            AgaveApplication.getInstance().loggedIn = true;

            AgaveLogger.debug("ConnectionService", "Begin checking connections");
            this.pendingConnections = new LinkedList<>(Arrays.asList(FileTools.getConnectionOrder(this)));
            AgaveLogger.debug("ConnectionService", pendingConnections.toString());
            // checkQueue calls this listener once, after the last queued name is handled. The
            // listener reports the outcome: a subscription started, limited access, or no sync at
            // all.
            checkQueue(new MessageListener() {
                @Override
                public void onMessage(String message) {
                    if (connecting) {
                        AgaveLogger.debug("ConnectionService", "Subscription Enabled");
                        AgaveApplication.getInstance().notifyListener();
                    } else {
                        AgaveLogger.debug("ConnectionService", "Sending Limited");
                        if (limitedAccess) {
                            broadcastStatus("com.lorrafen.intent.Agave_limited_Access", null);
                        }
                        else {
                            broadcastStatus("com.lorrafen.intent.NO_SYNC_ACTIVE", null);
                        }
                    }

                    // The 5000 ms delay keeps loggedIn set a little past the end of the run, so
                    // intents arriving in that window are dropped by the check above.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AgaveApplication.getInstance().loggedIn = false;
                            AgaveLogger.debug("ConnectionService", "Service Completed!");
                        }
                    }, 5000);
                }
            });
        }
    }

    /**
     * Handles the head of the queue and then calls itself for the rest, so the recursion depth
     * equals the number of names. There are three branches: still checking with a network present,
     * still checking with no network (drop the connection), or already connecting (drop the
     * remaining names quietly).
     */
    private void checkQueue(MessageListener callback) {
        if (pendingConnections.size() > 0) {
            AgaveLogger.debug("ConnectionService", "doConnection start");
            String currentOrder = pendingConnections.remove();
            AgaveLogger.debug("ConnectionService", "ORDER: " + currentOrder);

            if (!connecting) {
                if (NetConfig.hasNetworkConnection(this)) {
                    AgaveLogger.debug("ConnectionService", "Connection check IN PROGRESS");

                    broadcastStatus("com.lorrafen.intent.PRI_SYNC_IN_PROGRESS", currentOrder);

                    // The network is up, but this name's connection type is not active. Any
                    // registered connection is stopped before its registration is cleared to null,
                    // and the name is reported off.
                    if (!NetConfig.isConnectionTypeActive(currentOrder, this)) {
                        AgaveLogger.debug("ConnectionService", "Connection not available");
                        if (AgaveApplication.getInstance().lookup(currentOrder) != null) {
                            AgaveLogger.debug("ConnectionService", "NULL Connection");

                            AgaveApplication.getInstance().lookup(currentOrder).stop();
                            AgaveApplication.getInstance().register(currentOrder, null);
                        }
                        broadcastStatus("com.lorrafen.intent.PRI_SYNC_OFF", currentOrder);
                    }
                    else {
                        DeviceEntry __url = null;
                        AgaveLogger.debug("ConnectionService", "Checking " + currentOrder + " connection");

                        // A portal endpoint is built from preferences, with no stored entry.
                        // Primary and secondary look up their saved index. Any other name falls
                        // back to id 0.
                        if (currentOrder.equals("portal")) {
                            if (AgavePrefs.getPortalUsername(this).isEmpty()) {
                                broadcastStatus("com.lorrafen.intent.PRI_SYNC_OFF", currentOrder);
                            }
                            else {
                                // The portal host and port are settings (default my.isy.io, 443). The address
                                // field holds the port, and active is passed to the reachability check as the secure flag.
                                __url = new DeviceEntry();
                                __url.name = AgavePrefs.getPortalHost(this);
                                __url.address = AgavePrefs.getPortalPort(this);
                                __url.active = true;
                            }
                        }
                        else {
                            int id = 0;

                            if (currentOrder.equals("primary")) {
                                id = AgavePrefs.getAddrIdx(this);
                            }
                            else if (currentOrder.equals("secondary")) {
                                id = AgavePrefs.getAddrIdx2(this);
                            }
                            // getUrl can yield null, which sends this name to the final branch
                            // below that tears down and reports off.
                            __url = urlStore.getUrl(id);
                        }

                        if (__url != null) {
                            AgaveLogger.debug("ConnectionService", "Host: " + __url.name);

                            // LAN hosts are only tried when VPN is allowed or the device shares their address prefix
                            if (NetConfig.isPublicAddress(__url.name) || AgavePrefs.getBoolean2(this.getString(R.string.pref_allow_vpn_connection_key), false, this)
                                    || getWifiIpAddress().substring(0, 3).equals(__url.name.substring(0, 3)) || getLocalIpAddress().substring(0, 3).equals(__url.name.substring(0, 3))) {

                                // Access is granted in three cases: portal access for the portal
                                // name, external access for any other name, or local access when
                                // the host is not a public address.
                                if ((currentOrder.equals("portal") && FeatureAuthManager.getInstance(this).isPortalAccessAllowed(false, false)) || (!currentOrder.equals("portal") && FeatureAuthManager.getInstance(this).isExternalAccessAllowed(false, false)) ||
                                        (!NetConfig.isPublicAddress(__url.name) && FeatureAuthManager.getInstance(this).isLocalAccessAllowed(false, false))) {
                                    limitedAccess = false;

                                    AgaveLogger.debug("ConnectionService", "EXTERNAL ALLOWED");

                                    if (AgaveApplication.getInstance().lookup(currentOrder) != null) {
                                        String _ip = AgaveApplication.getInstance().lookup(currentOrder).getEndPoint();
                                        AgaveLogger.debug("ConnectionService", _ip);
                                        String host = _ip.substring(0, _ip.indexOf(":"));
                                        String port = _ip.substring(_ip.indexOf(":")+1);

                                        AgaveLogger.debug("ConnectionService", currentOrder + " connection exists");
                                        // The live connection's own host is unreachable. Its
                                        // subscription id is saved for a later unsubscribe, then
                                        // it is stopped, unregistered and reported off. A missing
                                        // subscription throws NullPointerException, which is
                                        // caught so the teardown still happens.
                                        if (!NetConfig.isReachable2(host, Integer.parseInt(port), 10000, AgaveApplication.getInstance().lookup(currentOrder).isSecure())) {
                                            AgaveLogger.debug("ConnectionService", currentOrder + " Host Unreachable");

                                            synchronized (staleSids) {
                                                try {
                                                    if (!staleSids.contains(AgaveApplication.getInstance().lookup(currentOrder).getSubscription().getSid())) {
                                                        staleSids.add(AgaveApplication.getInstance().lookup(currentOrder).getSubscription().getSid());
                                                    }
                                                } catch (NullPointerException e) {
                                                    if (AgaveApplication.getInstance().paused) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }

                                            AgaveApplication.getInstance().lookup(currentOrder).stop();
                                            AgaveApplication.getInstance().register(currentOrder, null);
                                            broadcastStatus("com.lorrafen.intent.PRI_SYNC_OFF", currentOrder);
                                        }
                                        else {
                                            // The existing connection is still reachable. It is
                                            // rebuilt only if the saved endpoint for this name is
                                            // reachable too; otherwise it is stopped and reported
                                            // off. Reachability uses the saved entry, not the
                                            // running connection.
                                            if (!connecting && NetConfig.isReachable2(__url.name, Integer.parseInt(__url.address), 10000,__url.active)) {
                                                AgaveLogger.debug("ConnectionService", "Rebuild " + currentOrder + " Connection");
                                                rebuildConnection(currentOrder);
                                                connecting = true;
                                            }
                                            else {
                                                AgaveApplication.getInstance().lookup(currentOrder).stop();
                                                AgaveApplication.getInstance().register(currentOrder, null);
                                                broadcastStatus("com.lorrafen.intent.PRI_SYNC_OFF", currentOrder);
                                            }
                                        }
                                    }
                                    else {
                                        try {
                                            // No connection is registered yet. A reachable
                                            // endpoint is connected only when a password is saved
                                            // for that kind of login.
                                            if (!connecting && NetConfig.isReachable2(__url.name, Integer.parseInt(__url.address), 10000, __url.active)) {
                                                // With an empty password the name is only logged. No
                                                // off status is broadcast for it.
                                                if ((currentOrder.equals("portal") && AgavePrefs.getPortalPassword(this).equals("")) || (!currentOrder.equals("portal") && AgavePrefs.getPassword(this).equals("")))
                                                    AgaveLogger.debug("ConnectionService", currentOrder + " failed : Check login credentials");
                                                else {
                                                    AgaveLogger.debug("ConnectionService", currentOrder + " not connected : Rebuild Connection");
                                                    rebuildConnection(currentOrder);
                                                    connecting = true;
                                                }
                                            }
                                            else {
                                                broadcastStatus("com.lorrafen.intent.PRI_SYNC_OFF", currentOrder);
                                            }
                                        } catch (NullPointerException e) {
                                            if (AgaveApplication.getInstance().paused) {
                                                e.printStackTrace();
                                            }
                                            broadcastStatus("com.lorrafen.intent.PRI_SYNC_OFF", currentOrder);
                                        }
                                    }
                                }
                                else {
                                    // The address passed, but the feature check denied access. The
                                    // name is marked limited, reported off, and any live
                                    // connection is stopped.
                                    limitedAccess = true;
                                    broadcastStatus("com.lorrafen.intent.PRI_SYNC_OFF", currentOrder);
                                    if (AgaveApplication.getInstance().lookup(currentOrder) != null) {
                                        AgaveApplication.getInstance().lookup(currentOrder).stop();
                                        AgaveApplication.getInstance().register(currentOrder, null);
                                    }
                                    AgaveLogger.debug("ConnectionService", "SKIP NO EXTERNAL");
                                }
                            }
                            else {
                                AgaveLogger.debug("ConnectionService", "LAN Address Skip");
                                broadcastStatus("com.lorrafen.intent.PRI_SYNC_OFF", currentOrder);
                            }
                        }
                        else {
                            // No saved endpoint for this name, so any connection left from earlier
                            // is removed.
                            if (AgaveApplication.getInstance().lookup(currentOrder) != null) {
                                AgaveApplication.getInstance().lookup(currentOrder).stop();
                                AgaveApplication.getInstance().register(currentOrder, null);
                            }
                            broadcastStatus("com.lorrafen.intent.PRI_SYNC_OFF", currentOrder);
                        }
                    }
                }
                else {
                    // No network at all. The subscription id is kept for a later unsubscribe
                    // before the connection is stopped and unregistered.
                    AgaveLogger.debug("ConnectionService", "no wifi/mobile data : connection dropped");

                    if (AgaveApplication.getInstance().lookup(currentOrder) != null) {
                        synchronized (staleSids) {
                            try {
                                if (!staleSids.contains(AgaveApplication.getInstance().lookup(currentOrder).getSubscription().getSid())) {
                                    staleSids.add(AgaveApplication.getInstance().lookup(currentOrder).getSubscription().getSid());
                                }
                            } catch (NullPointerException e) {
                                if (AgaveApplication.getInstance().paused) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        AgaveApplication.getInstance().lookup(currentOrder).stop();
                        AgaveApplication.getInstance().register(currentOrder, null);
                    }
                    broadcastStatus("com.lorrafen.intent.PRI_SYNC_OFF", currentOrder);
                }
            }
            else {
                // A connection is already being rebuilt, so every remaining name is torn down
                // without broadcasting a status for it.
                if (AgaveApplication.getInstance().lookup(currentOrder) != null) {
                    synchronized (staleSids) {
                        try {
                            if (!staleSids.contains(AgaveApplication.getInstance().lookup(currentOrder).getSubscription().getSid())) {
                                staleSids.add(AgaveApplication.getInstance().lookup(currentOrder).getSubscription().getSid());
                            }
                        } catch (NullPointerException e) {
                            if (AgaveApplication.getInstance().paused) {
                                e.printStackTrace();
                            }
                        }
                    }

                    AgaveApplication.getInstance().lookup(currentOrder).stop();
                    AgaveApplication.getInstance().register(currentOrder, null);
                }
            }

            checkQueue(callback);
        }
        else {
            // Queue exhausted. The listener ignores the message argument, so null is passed.
            callback.onMessage(null);
        }
    }

    /**
     * Sets connecting first, so even when the endpoint is missing or credentials fail, checkQueue
     * stops trying the remaining names. The endpoint is resolved the same way as in checkQueue.
     */
    private void rebuildConnection(String connectionType) {
        UrlDataSource dataSource = new UrlDataSource(this);
        DeviceEntry endpoint = null;

        AgaveLogger.debug("ConnectionService", "Checking " + connectionType);
        connecting = true;

        if (connectionType.equals("portal")) {
            endpoint = new DeviceEntry();
            endpoint.name = AgavePrefs.getPortalHost(this);
            endpoint.address = AgavePrefs.getPortalPort(this);
            endpoint.active = true;
        }
        else {

            int id = 0;

            if (connectionType.equals("primary")) {
                id = AgavePrefs.getAddrIdx(this);
            }
            else if (connectionType.equals("secondary")) {
                id = AgavePrefs.getAddrIdx2(this);
            }

            endpoint = dataSource.getUrl(id);

        }

        if (endpoint != null) {
            AgaveLogger.debug("ConnectionService", connectionType + " exists");

            // A previous connection under this name is stopped and its subscription id saved. It
            // is not unregistered here, because register below replaces it when construction
            // succeeds.
            if (AgaveApplication.getInstance().lookup(connectionType) != null) {
                AgaveLogger.debug("ConnectionService", "Stop connection if running");
                synchronized (staleSids) {
                    try {
                        if (!staleSids.contains(AgaveApplication.getInstance().lookup(connectionType).getSubscription().getSid())) {
                            staleSids.add(AgaveApplication.getInstance().lookup(connectionType).getSubscription().getSid());
                        }
                    } catch (NullPointerException e) {
                        if (AgaveApplication.getInstance().paused) {
                            e.printStackTrace();
                        }
                    }
                }

                AgaveApplication.getInstance().lookup(connectionType).stop();
                broadcastStatus("com.lorrafen.intent.PRI_SYNC_OFF", connectionType);
            }

            if (connectionType.equals("portal")) {
                // This early return, and the two in the catch blocks below, skip the reset of
                // connected at the end of the method.
                if (AgavePrefs.getPortalUsername(this).isEmpty()) {
                    broadcastStatus("com.lorrafen.intent.PRI_SYNC_OFF", connectionType);
                    return;
                }

                try {
                    // The Connection gets "host:port", the same form checkQueue later splits at
                    // the colon. If construction throws CryptoException, the name is reported off
                    // plus an encryption failure tagged "portal".
                    AgaveApplication.getInstance().register(connectionType, new Connection(endpoint.name + ":" + endpoint.address, AgavePrefs.getPortalUsername(this), AgavePrefs.getPortalPassword(this), endpoint.active));
                } catch (SecurePreferences.CryptoException exception) {
                    broadcastStatus("com.lorrafen.intent.PRI_SYNC_OFF", connectionType);
                    broadcastStatus("com.lorrafen.intent.Agave_encryption_failure", "portal");
                    if (AgaveApplication.getInstance().paused) {
                        exception.printStackTrace();
                    }
                    return;
                }
            }
            else {
                try {
                    AgaveApplication.getInstance().register(connectionType, new Connection(endpoint.name + ":" + endpoint.address, AgavePrefs.getUsername(this), AgavePrefs.getPassword(this), endpoint.active));
                } catch (SecurePreferences.CryptoException exception) {
                    broadcastStatus("com.lorrafen.intent.PRI_SYNC_OFF", connectionType);
                    broadcastStatus("com.lorrafen.intent.Agave_encryption_failure", "login");
                    if (AgaveApplication.getInstance().paused) {
                        exception.printStackTrace();
                    }
                    return;
                }
            }
            AgaveLogger.debug("ConnectionService", "Subscription Object rebuilt");

            final DeviceEntry entry = endpoint;
            // On success the endpoint is saved with the current ISY description. It updates the
            // stored row when getUrlId finds a positive id, and otherwise inserts a new row. For
            // example, the first portal connection has no row yet and is inserted.
            DataSync.loadConfig(this, connectionType, new TaskListener() {
                @Override
                public void onSuccess() {
                    int cId = dataSource.getUrlId(entry.name, entry.address);

                    entry.description = AgavePrefs.getCurrentIsy(getBaseContext());

                    if (cId > 0) {
                        dataSource.updateUrl(cId, entry);
                    }
                    else {
                        dataSource.insertUrl(entry.name, entry.address, entry.active, entry.description);
                    }
                }

                @Override
                public void onFailure() {
                    AgaveLogger.debug("ConnectionService", "Reinitialization of ISY UUID failed.");
                }
            });

            // Runs on an AsyncTask thread and uses the connection just registered under this name
            // to cancel every collected stale subscription id.
            new UnsubscribeTask(connectionType).execute();

            // Like the other printStackTrace calls in this class, this logging happens only while
            // the application's paused flag is set.
            if (AgaveApplication.getInstance().paused) {
                if (connectionType.equals("primary")) {
                    AgaveLogger.debug("ConnectionService", "Primary Network : " + endpoint.name);
                }
                else if (connectionType.equals("secondary")) {
                    AgaveLogger.debug("ConnectionService", "Secondary Network : " + endpoint.name);
                }
                else if (connectionType.equals("portal")) {
                    AgaveLogger.debug("ConnectionService", "Portal Network : " + endpoint.name);
                }
            }

            startSubscription(connectionType);
        }
        else {
            AgaveLogger.debug("ConnectionService", connectionType + " does not exist: notify UI");
            broadcastStatus("com.lorrafen.intent.PRI_SYNC_OFF", connectionType);
        }

        // Clearing connected re-opens the gate in NetworkChangeReceiver, so its next qualifying
        // event starts the subscription service again.
        AgaveApplication.getInstance().connected = false;
    }

    /**
     * Must be called only after a Connection is registered under this name, because lookup is
     * dereferenced directly. The ready flag is cleared before the start, and the name is then
     * reported as partially synced.
     */
    private void startSubscription(String connectionType) {
        AgaveLogger.debug("ConnectionService", "Startup subscription on " + connectionType);

        AgaveApplication.getInstance().ready = false;

        AgaveApplication.getInstance().lookup(connectionType).start();

        broadcastStatus("com.lorrafen.intent.PRI_SYNC_PARTIAL", connectionType);
    }

    private void broadcastStatus(String action, String connectionType) {
        AgaveLogger.debug("ConnectionService", action);

        Intent intent = new Intent();
        intent.setAction(action);
        // The extra is null for whole-run broadcasts, such as in-progress at the start and the
        // final status from the callback.
        intent.putExtra("isy_connection_type", connectionType);
        sendBroadcast(intent);
    }

    /**
     * An inner class, so it shares the service's staleSids and takes the same lock.
     */
    public class UnsubscribeTask extends AsyncTask<Void, Void, Void> {
        private final String connectionType;

        public UnsubscribeTask(String connectionType) {
            this.connectionType = connectionType;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The size check is made outside the lock and can race with additions. Those ids then
            // wait until the next task runs.
            if (staleSids.size() > 0) {
                synchronized (staleSids) {
                    for (String sid : staleSids) {
                        try {
                            if (AgaveApplication.getInstance().paused)
                                AgaveLogger.debug("ConnectionService", "SID: " + sid);
                            if (AgaveApplication.getInstance().paused)
                                AgaveLogger.debug("ConnectionService", "DO UNSUBSCRIBE");

                            // Each failed unsubscribe is caught, so the remaining ids are still
                            // tried. The list is cleared afterwards either way, so failed ids are
                            // not retried.
                            AgaveApplication.getInstance().lookup(connectionType).unsubscribe(sid);
                        } catch (Exception e) {
                            if (AgaveApplication.getInstance().paused) {
                                AgaveLogger.debug("ConnectionService", "UNSUBSCRIBE");
                                e.printStackTrace();
                            }
                        }
                    }
                    staleSids.clear();
                }
            }
            return null;
        }
    }

    private String getWifiIpAddress() {
        try {
            final WifiManager wifiMger = (WifiManager) getApplicationContext()
                    .getSystemService(WIFI_SERVICE);
            WifiInfo wifiInf = wifiMger.getConnectionInfo();
            // WifiInfo packs the IPv4 address with its first octet in the lowest byte. For example
            // 0x0501A8C0 formats as 192.168.1.5. Without a Wi-Fi link the value is 0, giving
            // 0.0.0.0.
            int ip = wifiInf.getIpAddress();

            return String.format(Locale.US,
                    "%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff),
                    (ip >> 16 & 0xff), (ip >> 24 & 0xff));
        } catch (Exception ex) {
            AgaveLogger.debug("ConnectionService", ex.getMessage());
            // "000" on failure keeps the three-character prefix comparison in checkQueue from
            // throwing, and it simply fails for ordinary hosts.
            return "000";
        }
    }

    /**
     * Returns the first non-loopback address found on any interface. This may be an IPv6 literal,
     * and interface order is whatever NetworkInterface reports. It returns "000" when nothing is
     * found or enumeration fails.
     */
    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            AgaveLogger.debug("ConnectionService", "Exception in Get IP Address: " + ex.toString());
        }

        return "000";
    }
}
