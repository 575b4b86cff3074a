/*
 * Runs one POST or PUT through HttpRequest on an AsyncTask background thread. It delivers the
 * response text, or null, to the listener on the main thread, and logs the result instead when no
 * listener was given.
 */
package com.lorrafen.apps.agave.net;

import android.os.AsyncTask;

import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.lib.callback.MessageListener;

class HttpPostTask extends AsyncTask<Void, Void, String>
{
	private final MessageListener listener;
	private final String payload;
	private final String authHeader;
	private final int timeoutMs;
	private final Boolean useHttps;
	private final String host;
	private final String path;
    private final String mimeType;
    private final String fileName;
    private final String parentId;
    private final boolean useAppSsl;
    /**
     * Package-visible so AuthenticatedClient.put can switch it to "PUT" before execute; it is
     * passed to HttpRequest as the verb for the body request.
     */
    String method = "POST";

    private static String logTag = "RequestPost";
    public HttpPostTask(String authHeader, String host, boolean https, String resource, String payload, int timeoutMs, MessageListener listener, boolean ssl)
	{
		this.listener = listener;
		this.path = resource;
		this.payload = payload;
		this.timeoutMs = timeoutMs;
		this.host = host;
		this.useHttps = https;
		this.authHeader = authHeader;
        this.useAppSsl = ssl;
        // This constructor leaves the upload fields null, so request sends payload through
        // HttpRequest rather than MultipartUploader.
        mimeType = null;
        fileName = null;
        parentId = null;
	}

	protected String request(Void... params)
	{
		String result = null;

		StringBuilder buffer;
        if(fileName != null) {
            buffer = new MultipartUploader(useAppSsl).upload(authHeader, host, useHttps, path, payload, fileName, parentId, mimeType, timeoutMs);

        } else {
            // post=true makes HttpRequest set doOutput, use method as the verb and write payload
            // as the JSON body.
            buffer = new HttpRequest(useAppSsl, method).send(authHeader, host, useHttps, path, timeoutMs, true, payload);
        }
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

	protected void deliverResult(String result)
	{
		super.onPostExecute(result);
		AgaveLogger.debug(logTag, "onPostExecute");
		if(listener != null)
		{
			listener.onMessage(result);
		} else {
			// Without a listener the response, or null, only reaches the debug log.
			AgaveLogger.debug(logTag, "TaskListener not implemented in RequestTask: " + result);
		}

	}

	@Override
	protected void onPostExecute(String result)
	{
		deliverResult(result);
	}
}
