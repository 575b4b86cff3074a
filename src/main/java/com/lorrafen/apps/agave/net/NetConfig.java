/*
 * Static network helpers for URL validation, scheme stripping, device connectivity, and whether an
 * address is public or answering. They also decide whether a named connection ("primary", "portal"
 * or another stored type) may be tried. isConnectionTypeActive combines the
 * "pref_key_connection_type" and "pref_key_portal" preferences with FeatureAuthManager feature
 * checks. RequestQueue and SoapClient call it for each host in their failover order and skip the
 * hosts it rejects.
 */
package com.lorrafen.apps.agave.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.lib.rest.net.ssl.TrustAllHostnameVerifier;
import com.lorrafen.lib.net.ssl.TrustAllSslSocketFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class NetConfig {

    /**
     * Matches the whole string against Patterns.WEB_URL, so leading or trailing extra text fails.
     * The match runs a second time for the return value.
     */
    public static Boolean isValidUrl(String url) {
        Pattern p = Patterns.WEB_URL;
        Matcher m = p.matcher(url);
        if(!m.matches()) {
            AgaveLogger.debug("AgaveNetConfig", url + " failed pattern match");
        }
        return m.matches();
    }

    public static String stripScheme(String urlString) {
        return urlString.replaceAll("https?://", "");
    }


    /**
     * Preference value "0" means automatic selection. Without multi-connection, "portal" is active
     * only when the portal feature, the pref_key_portal preference and portal integration are all
     * on; "primary" is always active and any other type never is. With multi-connection, "portal"
     * needs the preference and integration, and every other type is active.
     */
    public static Boolean isConnectionTypeActive(String type, Context c) {
        if (AgavePrefs.getString2("pref_key_connection_type", "0", c).equals("0")) {
            if(!FeatureAuthManager.getInstance(c).hasMultiConnection(false, false)) {
                if(FeatureAuthManager.getInstance(c).hasPortal(false, false) && type.equals("portal")) {
                    //Portal is enabled
                    if(AgavePrefs.getBoolean2("pref_key_portal", false, c)) {
                        if(FeatureAuthManager.getInstance(c).hasPortalIntegration(false, false)) {
                            return true;
                        }
                    }
                }else if(type.equals("primary")) {
                    return true;
                }
            } else {
                if(type.equals("portal")) {
                    if(AgavePrefs.getBoolean2("pref_key_portal", false, c)) {
                        if(FeatureAuthManager.getInstance(c).hasPortalIntegration(false, false)) {
                            return true;
                        }
                    }
                } else {
                    return true;
                }
            }
        } else if (FeatureAuthManager.getInstance(c).hasMultiConnection(false, false)) {
            if (AgavePrefs.getString2("pref_key_connection_type", "0", c).equals(type)) {
                return true;
            }
        } else if (type.equals("primary")) {
            return true;
        }
        return false;
    }

    /**
     * Counts only Wi-Fi and mobile networks that are both connected and available; other network
     * types do not make it true.
     */
    public static boolean hasNetworkConnection(Context context) {
        boolean hasConnectedWifi = false;
        boolean hasConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        if (netInfo != null) {
            for (NetworkInfo ni : netInfo) {
                if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                    if (ni.isConnected() && ni.isAvailable())
                        hasConnectedWifi = true;
                if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
                    if (ni.isConnected() && ni.isAvailable())
                        hasConnectedMobile = true;
            }
        }
        return hasConnectedWifi || hasConnectedMobile;
    }

    /**
     * Resolves Host, which can block on DNS, and treats any address outside the site-local ranges
     * as public; a name that cannot be resolved gives false.
     */
    public static Boolean isPublicAddress(String Host) {
        try {
            return (!InetAddress.getByName(Host).isSiteLocalAddress());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isReachable2(String addr, int openPort, int timeOutMillis, Boolean SSL) {
        URL url = null;
        HttpURLConnection connection;
        AgaveLogger.debug("AgaveNetConfig", "isReachable");
        try {
            String scheme = "http://";
            if(SSL) {
                scheme = "https://";
            }
            url = new URL(scheme + addr + ":" + openPort);

            connection = (HttpURLConnection) url.openConnection();
            if(SSL) {
                ((HttpsURLConnection) connection).setHostnameVerifier(new TrustAllHostnameVerifier());
                // Factory creation errors are only printed; the connection then keeps its default
                // socket factory and the attempt continues.
                try {
                    if (AgaveApplication.getInstance().sslSocketFactory == null) {
                        AgaveApplication.getInstance().sslSocketFactory = new TrustAllSslSocketFactory(AgaveApplication.getInstance().sslSessionCache);
                    }
                    ((HttpsURLConnection) connection).setSSLSocketFactory(AgaveApplication.getInstance().sslSocketFactory);
                } catch (KeyManagementException e1) {
                    e1.printStackTrace();
                } catch (NoSuchAlgorithmException e1) {
                    e1.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (UnrecoverableKeyException e) {
                    e.printStackTrace();
                }
            } else {
                AgaveLogger.debug("AgaveNetConfig", "NO SSL isReachable");
            }
            connection.setRequestProperty("Connection", "close");
            connection.setReadTimeout(timeOutMillis);
            connection.setConnectTimeout(timeOutMillis);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            connection.getContent();
            connection.getInputStream().close();
            connection.disconnect();
            AgaveLogger.debug("isReachable", "Connection to " + url.toString() + " succeeded");
            return true;
        } catch (IOException e) {
            if(AgaveApplication.getInstance().paused) {
                e.printStackTrace();
                AgaveLogger.debug("isReachable()", "Connection to " + url.toString() + " failed");
            }
        }
        return false;
    }



}
