/*
 * Builds one Basic Authorization header from a username and password, then starts a background
 * GET, POST or PUT task on each call, reusing that header every time. Each public method first
 * normalizes the host with hostOf and isHttps, then hands everything to HttpGetTask or
 * HttpPostTask, which deliver the response string to the listener. The last task argument picks
 * the SSL socket factory: the Secure methods and put use the shared application factory, and the
 * Plain methods build a new one for each request.
 */
package com.lorrafen.apps.agave.net;

import android.util.Base64;

import com.lorrafen.lib.callback.MessageListener;

/**
 * Requests with HTTP Basic authentication. host is "name[:port]" or a base URL
 * ("http://name:port", "https://name"), whose scheme then decides http or https.
 */
public class AuthenticatedClient {
    /**
     * Computed once in the constructor, so changing the credentials means creating a new client.
     */
    private final String authHeader;
	
	public AuthenticatedClient(String username, String password) {
		// NO_WRAP keeps the Base64 text on one line, so no newline ends up inside the header
		// value. getBytes uses the platform default charset.
		authHeader = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
	}

	public void postSecure(String host, boolean useHttps, String resource, String payload, int timeout, MessageListener listener)
	{			
		HttpPostTask task = new HttpPostTask(authHeader, hostOf(host), isHttps(host, useHttps), resource, payload, timeout, listener, true);
		task.execute();
		
	}

	public void getSecure(String host, boolean useHttps, String resource, int timeout, MessageListener listener)
	{
		HttpGetTask task = new HttpGetTask(authHeader, hostOf(host), isHttps(host, useHttps), resource, timeout, listener, true);
		task.execute();			
	}
    public void postPlain(String host, boolean useHttps, String resource, String payload, int timeout, MessageListener listener)
    {
        HttpPostTask task = new HttpPostTask(authHeader, hostOf(host), isHttps(host, useHttps), resource, payload, timeout, listener, false);
        task.execute();

    }

    public void getPlain(String host, boolean useHttps, String resource, int timeout, MessageListener listener)
    {
        HttpGetTask task = new HttpGetTask(authHeader, hostOf(host), isHttps(host, useHttps), resource, timeout, listener, false);
        task.execute();
    }

    /** Same as postSecure, sent with PUT. */
    public void put(String host, boolean useHttps, String resource, String payload, int timeout, MessageListener listener)
    {
        HttpPostTask task = new HttpPostTask(authHeader, hostOf(host), isHttps(host, useHttps), resource, payload, timeout, listener, true);
        // Must be set before execute, because the task reads this field on its background thread
        // when it builds the HttpRequest.
        task.method = "PUT";
        task.execute();
    }

    private static boolean isHttps(String host, boolean useHttps) {
        if (host.startsWith("http://")) {
            return false;
        }
        return host.startsWith("https://") || useHttps;
    }

    private static String hostOf(String host) {
        String name = host.replaceFirst("^https?://", "");
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }
}
