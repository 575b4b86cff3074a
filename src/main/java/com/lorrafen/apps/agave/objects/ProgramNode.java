package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.CustomNameDataSource;
import com.lorrafen.apps.agave.net.RequestQueue;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.Rule;
import com.lorrafen.lib.callback.MessageListener;

/**
 * Program control. Every request addresses the program by getId(), and success is any reply
 * containing "200". A null callback drops the reply.
 */
public class ProgramNode extends Rule {

    private final Context context;

    private final String typeName = "ISYProgram";

    public ProgramNode(Rule rule, Context context) {
        super(rule);

        this.context = context;
    }

    /**
     * run, runThen, runElse and stop differ only in the last path segment, for example
     * /programs/<id>/runThen. A NullPointerException while sending is logged with its stack
     * trace and reported as failure.
     */
    public void run(final ActionCallback callback) {
        try {
            RequestQueue mRequestQueue = new RequestQueue(context, "/programs/" + getId() + "/run",
                    new MessageListener() {
                        @Override
                        public void onMessage(String message) {

                            if (callback != null) {
                                if (message != null && message.contains("200")) {
                                    callback.onSuccess();
                                } else {
                                    callback.onFailure();
                                }
                            }
                        }
                    }
            );
            mRequestQueue.start();
        } catch (NullPointerException ex) {
            AgaveLogger.debug(typeName, "Program update failure");
            ex.printStackTrace();
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Same as run, but the path ends in runThen.
     */
    public void runThen(final ActionCallback callback) {
        try {
            RequestQueue mRequestQueue = new RequestQueue(context, "/programs/" + getId() + "/runThen",
                    new MessageListener() {
                        @Override
                        public void onMessage(String message) {

                            if (callback != null) {
                                if (message != null && message.contains("200")) {
                                    callback.onSuccess();
                                } else {
                                    callback.onFailure();
                                }
                            }
                        }
                    }
            );
            mRequestQueue.start();
        } catch (NullPointerException ex) {
            AgaveLogger.debug(typeName, "Program update failure");
            ex.printStackTrace();
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Same as run, but the path ends in runElse.
     */
    public void runElse(final ActionCallback callback) {
        try {
            RequestQueue mRequestQueue = new RequestQueue(context, "/programs/" + getId() + "/runElse",
                    new MessageListener() {
                        @Override
                        public void onMessage(String message) {

                            if (callback != null) {
                                if (message != null && message.contains("200")) {
                                    callback.onSuccess();
                                } else {
                                    callback.onFailure();
                                }
                            }
                        }
                    }
            );
            mRequestQueue.start();
        } catch (NullPointerException ex) {
            AgaveLogger.debug(typeName, "Program update failure");
            ex.printStackTrace();
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Same as run, but the path ends in stop.
     */
    public void stop(final ActionCallback callback) {
        try {
            RequestQueue mRequestQueue = new RequestQueue(context, "/programs/" + getId() + "/stop",
                    new MessageListener() {
                        @Override
                        public void onMessage(String message) {

                            if (callback != null) {
                                if (message != null && message.contains("200")) {
                                    callback.onSuccess();
                                } else {
                                    callback.onFailure();
                                }
                            }
                        }
                    }
            );
            mRequestQueue.start();
        } catch (NullPointerException ex) {
            AgaveLogger.debug(typeName, "Program update failure");
            ex.printStackTrace();
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    public void toggleRunAtStartup(final ActionCallback callback) {

        // getRunAtStartup() is read as the current run-at-startup flag. True sends
        // disableRunAtStartup and false sends enableRunAtStartup, so the request flips it. The
        // flag is the value this object holds, so a stale object may request the state the program
        // already has.
        String type =
                (getRunAtStartup()) ? "disableRunAtStartup" : "enableRunAtStartup";

        try {
            RequestQueue mQueue = new RequestQueue(context,
                    "/programs/" + this.getId() + "/" + type, new MessageListener() {
                @Override
                public void onMessage(String message) {

                    if (callback != null) {

                        if (message != null && message.contains("200")) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }
                }
            }
            );
            mQueue.start();
        } catch (NullPointerException ex) {
            // Here the failure is logged without a stack trace before the callback is told.
            AgaveLogger.debug(typeName, "Program update failure");
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    public void toggleEnabled(final ActionCallback callback) {

        // getEnabled() is read as the enabled flag. True sends disable and false sends enable, so
        // the request flips the state this object last saw.
        String type =
                (getEnabled()) ? "disable" : "enable";

        try {
            RequestQueue mQueue = new RequestQueue(context,
                    "/programs/" + this.getId() + "/" + type, new MessageListener() {
                @Override
                public void onMessage(String message) {

                    if (callback != null) {

                        if (message != null && message.contains("200")) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }
                }
            }
            );
            mQueue.start();
        } catch (NullPointerException ex) {
            AgaveLogger.debug(typeName, "Program update failure");
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * A display label equal to the name, or empty, means no override, so the stored name is
     * deleted. Otherwise a record found by getIdText() is inserted or updated. That lookup key
     * is the same id getId() puts in request paths.
     */
    public void save(final ActionCallback callback) {

        CustomNameDataSource nameStore = new CustomNameDataSource(context);

        if (getDisplayLabel().equals(getName()) ||
                getDisplayLabel().equals("")) {
            AgaveLogger.debug(typeName, "SAVE DELETE");
            nameStore.deleteSummary(this);
        } else {
            // need to save value
            if (nameStore.findNameByAddress(getIdText()) == null) {
                nameStore.insertSummary(this);
                AgaveLogger.debug(typeName, "SAVE INSERT");
            } else {
                nameStore.updateSummary(this);
                AgaveLogger.debug(typeName, "SAVE UPDATE");
            }
        }

        // Success is reported as soon as the store call returns. The callback must not be null.
        callback.onSuccess();

    }
}
