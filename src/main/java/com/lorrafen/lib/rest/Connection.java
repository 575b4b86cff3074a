package com.lorrafen.lib.rest;

import android.util.Base64;

import com.lorrafen.lib.callback.ConnectionListener;
import com.lorrafen.lib.net.ConnectionSockets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A session with one controller: its end point (host:port), the user and password for HTTP Basic
 * authentication, whether it is reached over SSL, a REST client, and the live event subscription
 * (start, stop, unsubscribe).
 */
public class Connection {

    private static final String SERVICE = "urn:udi-com:service:X_Insteon_Lighting_Service:1";

    private final String endPoint;
    private final String username;
    private final String password;
    private boolean secure;
    private RestClient client;
    private Subscription subscription;

    public Connection(String endPoint, String username, String password) {
        this(endPoint, username, password, false);
    }

    public Connection(String endPoint, String username, String password, Boolean secure) {
        this.endPoint = endPoint;
        this.username = username;
        this.password = password;
        this.secure = secure != null && secure;
    }

    /** host:port of the controller. */
    public String getEndPoint() {
        return endPoint;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /** The value of the Authorization header: "Basic " and base64 of user:password. */
    public String getAuthHeader() {
        return "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public synchronized RestClient getClient() {
        if (client == null) {
            client = new RestClient(this);
        }
        return client;
    }

    /** The subscription last started, or null before start(). */
    public synchronized Subscription getSubscription() {
        return subscription;
    }

    /** A short text of the subscription's state, for display. */
    public synchronized String getState() {
        if (subscription == null) {
            return "Not subscribed";
        }
        return subscription.isActive() ? "Subscribed" : "Not subscribed";
    }

    /**
     * Opens a new event subscription in the background, closing one still open; the listener of the
     * previous subscription is kept.
     */
    public synchronized void start() {
        ConnectionListener listener = null;
        if (subscription != null) {
            listener = subscription.getListener();
            subscription.close();
        }
        subscription = new Subscription(this);
        subscription.setListener(listener);
        subscription.open();
    }

    /** Closes the event subscription's socket; its listener hears onPause. */
    public synchronized void stop() {
        if (subscription != null) {
            subscription.close();
        }
    }

    /** Tells the subscription's listener that the subscription is paused. */
    public synchronized void notifyListener() {
        if (subscription != null && subscription.getListener() != null) {
            subscription.getListener().onPause();
        }
    }

    /** Ends a subscription on the controller (e.g. one left over from an earlier connection). */
    public void unsubscribe(String sid) throws IOException {
        Socket socket = secure ? ConnectionSockets.createSslSocket(this) : ConnectionSockets.createSocket(this);
        try {
            OutputStream out = socket.getOutputStream();
            out.write(soapRequest(this, "Unsubscribe", "<SID>" + sid + "</SID>").getBytes("UTF-8"));
            out.flush();
            InputStream in = socket.getInputStream();
            String headers = Subscription.readHeaders(in);
            if (headers == null || !headers.startsWith("HTTP/1.1 200")) {
                throw new IOException("unsubscribe " + sid + " refused: " + (headers == null ? "no answer" : headers.split("\r\n")[0]));
            }
            Subscription.readBody(in, Subscription.contentLength(headers));
        } finally {
            socket.close();
        }
    }

    static String soapRequest(Connection connection, String action, String params) throws IOException {
        String body = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
                + " xmlns:u=\"" + SERVICE + "\">" + params + "</u:" + action + "></s:Body></s:Envelope>";
        return "POST /services HTTP/1.1\r\n"
                + "Host: " + connection.getEndPoint() + "\r\n"
                + "Content-Type: text/xml; charset=utf-8\r\n"
                + "Authorization: " + connection.getAuthHeader() + "\r\n"
                + "Content-Length: " + body.getBytes("UTF-8").length + "\r\n"
                + "SOAPAction: \"" + SERVICE + "#" + action + "\"\r\n"
                + "\r\n"
                + body;
    }

    /** Text of the first element with this name in a small document, or null. */
    static String element(String document, String name) {
        int start = document.indexOf("<" + name + ">");
        int end = document.indexOf("</" + name + ">");
        if (start < 0 || end < start) {
            return null;
        }
        return document.substring(start + name.length() + 2, end);
    }
}
