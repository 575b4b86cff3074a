package com.lorrafen.apps.agave.net;

import android.util.Base64;

import com.lorrafen.lib.callback.MessageListener;

public class AuthenticatedClient {
    private final String authHeader;
	
	public AuthenticatedClient(String username, String password) {
		authHeader = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.DEFAULT);
	}

	public void postSecure(String host, boolean useHttps, String resource, String payload, int timeout, MessageListener listener)
	{			
		HttpPostTask task = new HttpPostTask(authHeader, host, useHttps, resource, payload, timeout, listener, true);
		task.execute();
		
	}

	public void getSecure(String host, boolean useHttps, String resource, int timeout, MessageListener listener)
	{
		HttpGetTask task = new HttpGetTask(authHeader, host, useHttps, resource, timeout, listener, true);
		task.execute();			
	}
    public void postPlain(String host, boolean useHttps, String resource, String payload, int timeout, MessageListener listener)
    {
        HttpPostTask task = new HttpPostTask(authHeader, host, useHttps, resource, payload, timeout, listener, false);
        task.execute();

    }

    public void getPlain(String host, boolean useHttps, String resource, int timeout, MessageListener listener)
    {
        HttpGetTask task = new HttpGetTask(authHeader, host, useHttps, resource, timeout, listener, false);
        task.execute();
    }
}
