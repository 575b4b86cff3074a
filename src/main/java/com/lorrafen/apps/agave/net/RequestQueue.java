/*
 * Sends one authenticated GET for "/rest/" + resource to the configured connections in the order
 * FileTools.getConnectionOrder gives. It moves to the next host when one is inactive, throws a
 * NullPointerException, or answers without "200" in its text. The listener receives the first
 * accepted response, or "fail" once the last host has been tried. Hosts are removed from the queue
 * as they are tried, so each instance goes through its hosts once.
 */
package com.lorrafen.apps.agave.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.lib.callback.MessageListener;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class RequestQueue
{

	private final MessageListener listener;
	private final SharedPreferences prefs;
    private final Context context;
    private final int timeoutMs;

	/**
	 * Filled once in the constructor and never refilled. An empty connection order, or calling
	 * start again after a run, delivers nothing at all, not even "fail".
	 */
	private final Queue<String> pendingHosts;
	private final String resource;

	public RequestQueue(Context context, String resource, int timeout, MessageListener listener)
	{
		this.resource = resource;

		this.listener = listener;

		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

        this.context = context;

        pendingHosts = new LinkedList<String>(Arrays.asList(FileTools.getConnectionOrder(context)));
		timeoutMs = timeout;
	}

    public RequestQueue(Context context, String resource, MessageListener listener)
    {
        this.resource = resource;

        this.listener = listener;

        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

        this.context = context;

        pendingHosts = new LinkedList<String>(Arrays.asList(FileTools.getConnectionOrder(context)));

        // Default read timeout for this constructor; HttpRequest fixes the connect timeout
        // separately.
        timeoutMs = 5000;
    }

	public void start()
	{
		tryNext();
	}

	private void tryNext() {
		if (pendingHosts.size() <= 0) return;

		final String host = pendingHosts.remove();
		try {
			if (NetConfig.isConnectionTypeActive(host, context)) {
				sendTo(host, new MessageListener() {
					@Override
					public void onMessage(String response) {
						// Success means the text contains "200", which covers the "200"
						// HttpRequest substitutes for an empty body. Null means the request failed
						// or returned another status.
						if (response != null && response.contains("200")) {
							AgaveLogger.debug("RequestQueue", host + " request succeeded");
							listener.onMessage(response);
						} else {
							AgaveLogger.debug("RequestQueue", host + " request failed");
							if (pendingHosts.size() > 0) {
								tryNext();
							} else {
								listener.onMessage("fail");
							}
						}
					}
				});
			} else {
				if (pendingHosts.size() > 0) {
					tryNext();
				} else {
					listener.onMessage("fail");
				}
			}
		} catch (NullPointerException e) {
			// A NullPointerException while checking or starting the request counts as a failed
			// host and moves on.
			AgaveLogger.debug("RequestQueue", host + " request failed");
			if (pendingHosts.size() > 0) {
				tryNext();
			} else {
				listener.onMessage("fail");
			}
		}
	}

	/**
	 * Looks the host up four times to get its credentials, endpoint and secure flag. getSecure
	 * then uses the shared application SSL factory whenever the request goes over HTTPS.
	 */
	private void sendTo(String host, MessageListener listener) {
		AuthenticatedClient client = new AuthenticatedClient(AgaveApplication.getInstance().lookup(host).getUsername(),
				AgaveApplication.getInstance().lookup(host).getPassword());

		client.getSecure(AgaveApplication.getInstance().lookup(host).getEndPoint(),
				AgaveApplication.getInstance().lookup(host).isSecure(),
                "/rest/" + resource,timeoutMs, listener);
	}




}
