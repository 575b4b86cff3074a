package com.lorrafen.lib.rest;

import com.lorrafen.lib.callback.MessageListener;
import com.lorrafen.lib.rest.http.HttpTransport;

public class RestClient
{
	private HttpTransport httpTransport;
	private Connection serviceConfig = null;
	int timeoutMs = 5000;

	public RestClient(Connection c)
	{
		initTransport(c);
	}

	private void initTransport(Connection c) {
		serviceConfig = c;
		httpTransport = new HttpTransport(c);
	}

	/**
	 * Requests a rest service; the path is prefixed with /rest.
	 * @param servicePath  e.g. /statuses/<id>
	 */
	public String request(String servicePath, int timeoutSec, MessageListener msgListener) {
		if (httpTransport != null) {
			// Callers pass the path without "/rest".
			return httpTransport.request("/rest" + servicePath, timeoutSec, msgListener);
		}
		// Returns null only when no transport was set up.
		return null;
	}


}
