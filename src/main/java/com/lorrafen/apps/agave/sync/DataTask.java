/*
 * Base for background sync tasks: a subclass supplies fetch, which runs on the AsyncTask worker
 * thread, and its result decides which callback method runs afterwards. A non-null string from
 * fetch leads to onSuccess, while null or any exception leads to onFailure. The callback may be
 * null, in which case nothing is reported.
 */
package com.lorrafen.apps.agave.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.utils.AgaveLogger;

import java.io.IOException;

@SuppressWarnings("deprecation")
abstract class DataTask extends AsyncTask {

    private final String logTag;
    final Context context;
    String description;
    private final TaskListener callback;
    private final String host;

    DataTask(String logTag, String description, String host, Context context, TaskListener callback) {
        this.context = context;
        this.description = description;
        this.callback = callback;
        this.host = host;
        this.logTag = logTag;
        AgaveLogger.debug(this.logTag, "DataTask: " + this.description);
    }

    @Override
    protected String doInBackground(Object[] params) {
        AgaveLogger.debug(logTag, "doInBackground");

        try {

            return fetch();

        } catch (Exception e) {

            // Exceptions are swallowed, and the stack trace is printed only while the application
            // is paused; returning null makes onPostExecute report failure.
            if (AgaveApplication.getInstance().paused) {
                e.printStackTrace();
            }
            return null;

        }
    }

    protected abstract String fetch() throws IOException;

    @Override
    protected void onPostExecute(Object httpResponse) {
        AgaveLogger.debug(logTag, "onPostExecute");
        super.onPostExecute(httpResponse);

        if (callback != null) {
            if (httpResponse != null) {
                // Runs on the main thread. An empty string still counts as success; only null is a
                // failure.
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        }
    }
}
