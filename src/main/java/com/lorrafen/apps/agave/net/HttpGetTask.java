/*
 * Runs one GET through HttpRequest on an AsyncTask background thread. It hands the body to the
 * listener on the main thread, or null when the request failed or returned a status other than 200
 * or 400.
 */
package com.lorrafen.apps.agave.net;

import android.os.AsyncTask;

import com.lorrafen.lib.callback.MessageListener;

class HttpGetTask extends AsyncTask<Void, Void, String>
{
    private final MessageListener listener;
    private final String authHeader;
    private final int timeoutMs;
    private final Boolean useHttps;
    private final String host;
    private final String path;
    private final boolean useAppSsl;

    public HttpGetTask(String authHeader, String host, boolean https, String resource, int timeoutMs, MessageListener listener, boolean ssl)
    {
        this.listener = listener;
        this.path = resource;
        this.timeoutMs = timeoutMs;
        this.host = host;
        this.useHttps = https;
        this.authHeader = authHeader;
        this.useAppSsl = ssl;
    }

    /**
     * Passes post=false and a null payload, so HttpRequest sends a GET with no body; a null buffer
     * becomes a null result.
     */
    protected String request(Void... params)
    {
        String result = null;
        StringBuilder buffer = new HttpRequest(useAppSsl).send(authHeader, host, useHttps, path, timeoutMs, false, null);
        if (buffer != null)
        {
            result = buffer.toString();
        }

        return result;
    }

    @Override
    protected String doInBackground(Void... params)
    {
        return request(params);
    }

    /**
     * Called from onPostExecute on the main thread; a null listener means the result is dropped
     * without notice.
     */
    protected void deliverResult(String result)
    {
        super.onPostExecute(result);

        if(listener != null)
        {
            listener.onMessage(result);
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        deliverResult(result);
    }
}
