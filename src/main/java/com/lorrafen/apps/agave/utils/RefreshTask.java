/*
 * Rebuilds local data from a controller connection. It uses the first entry in the configured
 * connection order that has a lookup entry while a network is available, clears the stored scenes,
 * devices, rooms, programs, members and variables, and then starts four DataSync jobs. Each job's
 * success and failure callback sets its own flag and calls notifySyncComplete, which acts only
 * once all four flags are set. When no connection is used, handleResult reports onError, and
 * doInBackground may schedule itself again after a delay.
 */
package com.lorrafen.apps.agave.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.MemberDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.ProgramDataSource;
import com.lorrafen.apps.agave.data.store.PropertyDataSource;
import com.lorrafen.apps.agave.data.store.RoomDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.data.store.VariableDataSource;
import com.lorrafen.apps.agave.net.NetConfig;
import com.lorrafen.apps.agave.sync.DataSync;
import com.lorrafen.apps.agave.sync.TaskListener;
import com.lorrafen.apps.agaveshared.model.GroupInfo;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.Property;
import com.lorrafen.apps.agaveshared.model.Rule;
import com.lorrafen.lib.list.EntryList;
import com.lorrafen.lib.list.HandleList;
import com.lorrafen.lib.list.ItemList;
import com.lorrafen.lib.list.TokenList;
import com.lorrafen.lib.list.info.ConnectionInfo;

import java.util.List;
import java.util.Vector;

public class RefreshTask extends AsyncTask<Void, Void, Boolean> {

    private final Activity activity;
    private ProgressDialog progressDialog;

    /**
     * Tag for the log entry written when handleResult reports an error.
     */
    private static String logTag = "DataRFefresh";

    /**
     * One flag per sync job. Each is set in both the success and the failure callback, so a failed
     * job still counts as finished for notifySyncComplete.
     */
    private Boolean scenesRestored = false;
    private Boolean programsRestored = false;
    private Boolean integersRestored = false;
    private Boolean stateVarsRestored = false;

    /**
     * Read when results arrive, so it has to be set before the task runs; it stays null otherwise.
     */
    private RefreshListener listener = null;

    /**
     * Set when a connection in the order has a lookup entry but there is no network at that
     * moment; nothing clears it afterwards.
     */
    private boolean notReady = false;

    public RefreshTask(Activity activity) {
        this.activity = activity;
    }

    public void setListener(RefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true once a connection was chosen and its sync jobs started. The sync results arrive
     * later through the TaskListener callbacks, not through this return value.
     */
    protected Boolean doInBackground(Void... voids) {
        Boolean found = false;
        // The array sets priority. With order {A, B}, A is used if it has a lookup entry and the
        // network is up, and B is then passed over because found is already true.
        String[] order = FileTools.getConnectionOrder(activity);
        NodeDataSource nodeDataSource;
        PropertyDataSource propertyDataSource;
        SceneDataSource sceneDataSource;
        ProgramDataSource programDataSource;
        RoomDataSource roomDataSource;
        ItemList<Node2> nodeList;
        TokenList<GroupInfo> sceneList;
        EntryList<Rule> programList;
        HandleList<Property> propertyList;
        Vector<ConnectionInfo> roomList;
        for (String element : order) {
            if (!found) {
                // A connection without a lookup entry is skipped and leaves notReady unchanged.
                if (AgaveApplication.getInstance().lookup(element) != null) {
                    if(NetConfig.hasNetworkConnection(activity)) {
                        found = true;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AgaveLogger.info("REFRESH", "SHOW PROGRESS");
                                showProgress(activity.getString(R.string.data_reload_refreshing_data));
                            }
                        });

                        final String connection = element;
                        nodeDataSource = new NodeDataSource(activity);
                        propertyDataSource = new PropertyDataSource(activity);
                        sceneDataSource = new SceneDataSource(activity);
                        programDataSource = new ProgramDataSource(activity);
                        VariableDataSource variableDataSource = new VariableDataSource(activity);
                        MemberDataSource memberDataSource = new MemberDataSource(activity);
                        roomDataSource = new RoomDataSource(activity);

                        // Lists are read with a null sort and before any deletion, so the delete
                        // loops work on a fixed snapshot.
                        nodeList = nodeDataSource.listNodes(null, null);
                        sceneList = sceneDataSource.getScenes(null, null);
                        programList = programDataSource.listPrograms(null);
                        propertyList = variableDataSource.getVariables(null);
                        roomList = roomDataSource.getAllFolders();

                        if(sceneList != null) {
                            for (GroupInfo info : sceneList) {
                                // Each scene's internal row id is resolved from its address before
                                // it is deleted.
                                int _id = sceneDataSource.getSceneId(info.getAddress());
                                sceneDataSource.deleteScene(_id);
                            }
                        }

                        showProgress(activity.getString(R.string.data_reload_scenes_removed));

                        if(nodeList != null) {
                            for (Node2 node : nodeList) {
                                // Properties are deleted before their node, and both are keyed by
                                // the node address.
                                propertyDataSource.deletePropertiesOfNode(node.getAddress());
                                nodeDataSource.deleteNode(nodeDataSource.findNodeId(node.getAddress()));
                                AgaveLogger.debug("NODE REMOVE", node.getAddress());
                            }
                        }

                        showProgress(activity.getString(R.string.data_reload_devices_removed));

                        if(roomList != null) {
                            for (ConnectionInfo room : roomList) {
                                roomDataSource.deleteFolder(room.getId());
                                AgaveLogger.debug("ROOM REMOVE", room.getAddressText());
                            }
                        }

                        showProgress(activity.getString(R.string.data_reload_rooms_removed));

                        if(programList != null) {
                            AgaveLogger.debug("PROGRAMS", "COUNT " + programList.size());

                            for (Rule program : programList) {
                                    int pid = programDataSource.getProgramIdByFid(program.getId());
                                    programDataSource.deleteProgram(pid);
                                    AgaveLogger.debug("PROGRAM REMOVE", program.getIdText());
                            }
                        }

                        List<String> memberList = memberDataSource.listAllMemberAddresses();
                        for (String memberAddress : memberList) {
                            // Each stored member address must parse as an int for deleteMember;
                            // for example "12" removes member 12.
                            memberDataSource.deleteMember(Integer.parseInt(memberAddress));
                        }

                        showProgress(activity.getString(R.string.data_reload_programs_removed));

                        if(propertyList != null) {
                            for (Property property : propertyList) {
                                // Variables are matched by id together with type.
                                int vid = variableDataSource.getVariableId(property.getId(), property.getType());
                                variableDataSource.deleteVariable(vid);
                            }
                        }

                        showProgress(activity.getString(R.string.data_reload_variables_removed));

                        final String connectionType = connection;
                        // The four jobs are started one after another without waiting, and
                        // whichever reports last triggers the completion work. This job sets
                        // scenesRestored, and its success message covers both scenes and devices.
                        DataSync.syncNodes(activity, connectionType, new TaskListener() {
                            @Override
                            public void onSuccess() {
                                showProgress(activity.getString(R.string.data_reload_scenes_devices_restored));
                                scenesRestored = true;
                                notifySyncComplete(connectionType);
                            }

                            @Override
                            public void onFailure() {
                                scenesRestored = true;
                                notifySyncComplete(connectionType);
                            }
                        });

                        // The query string requests programs including subfolders; this job sets
                        // programsRestored.
                        DataSync.syncProgram(activity, "?subfolders=true", connectionType, new TaskListener() {
                            @Override
                            public void onSuccess() {
                                showProgress(activity.getString(R.string.data_reload_programs_restored));
                                programsRestored = true;
                                notifySyncComplete(connectionType);
                            }

                            @Override
                            public void onFailure() {
                                programsRestored = true;
                                notifySyncComplete(connectionType);
                            }
                        });

                        // Called with 1 here for the job that sets integersRestored and with 2
                        // below for the one that sets stateVarsRestored; both use the same
                        // connection.
                        DataSync.syncVariables(activity, 1, connectionType, new TaskListener() {
                            @Override
                            public void onSuccess() {
                                showProgress(activity.getString(R.string.data_reload_integers_restored));
                                integersRestored = true;
                                notifySyncComplete(connectionType);
                            }

                            @Override
                            public void onFailure() {
                                integersRestored = true;
                                notifySyncComplete(connectionType);
                            }
                        });

                        DataSync.syncVariables(activity, 2, connectionType, new TaskListener() {
                            @Override
                            public void onSuccess() {
                                showProgress(activity.getString(R.string.data_relaod_state_vars_restored));
                                stateVarsRestored = true;
                                notifySyncComplete(connectionType);
                            }

                            @Override
                            public void onFailure() {
                                stateVarsRestored = true;
                                notifySyncComplete(connectionType);
                            }
                        });
                    } else {
                        // No network, so this connection is not used and the loop moves on to the
                        // next entry in the order.
                        notReady = true;
                    }
                }
            }
        }

        // Nothing was started, so any dialog is dismissed. If the dialog was never created the
        // field is null, and the NullPointerException is caught.
        if(!found) {
            try {
                progressDialog.dismiss();
            } catch (NullPointerException npe) {
                if (AgaveApplication.getInstance().paused) {
                    npe.printStackTrace();
                }
            }

            // No usable connection: retry the refresh after a short delay when allowed
            if(FeatureAuthManager.getInstance(activity).isAuthorized(false, false)) {
                // The Handler is created inside runOnUiThread so it binds to the main looper.
                // After 2000 ms a plain thread calls doInBackground directly, so the retry's
                // result never reaches onPostExecute or handleResult.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        doInBackground();
                                    }
                                }).start();
                            }
                        }, 2000);
                    }
                });
            }
        }

        return found;
    }

    @Override
    protected void onPostExecute(Boolean found) {
        handleResult(found);
    }

    /**
     * A false result dismisses the dialog and calls onError only when a listener is set. A true
     * result calls onError only if notReady was also set during the loop, and otherwise leaves
     * completion to notifySyncComplete.
     */
    protected void handleResult(Boolean found) {

        if(!found) {
            if(listener != null) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if(AgaveApplication.getInstance().paused) {
                        e.printStackTrace();
                    }
                }
                listener.onError();
                AgaveLogger.info(logTag, "ERROR");
            }
        } else if(notReady) {
            listener.onError();
        }
    }

    // Finishes only after all four sync jobs have reported back
    private void notifySyncComplete(final String connectionType) {
        // Callbacks may arrive in any order. While fewer than four flags are set this call does
        // nothing, and the call from the last callback does the dismissal, broadcast and
        // onComplete.
        if(scenesRestored && programsRestored && integersRestored && stateVarsRestored) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressDialog.dismiss();

                        Intent completedIntent = new Intent();
                        completedIntent.setAction("com.lorrafen.intent.PRI_SYNC_COMPLETE");
                        // Receivers of the completion broadcast learn which connection was synced
                        // from this extra.
                        completedIntent.putExtra("isy_connection_type", connectionType);
                        activity.sendBroadcast(completedIntent);

                        if (listener != null) {
                            listener.onComplete();
                        }
                    } catch (Exception e) {
                        if (AgaveApplication.getInstance().paused) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Updates the message if a dialog is showing and otherwise opens a new indeterminate one,
     * always on the UI thread, so it can be called from doInBackground or from sync callbacks.
     * Errors are printed only while the paused flag is set.
     */
    private void showProgress(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(message);
                    } else {
                        progressDialog = ProgressDialog.show(activity, "", message, true);
                    }
                } catch (Exception e) {
                    if (AgaveApplication.getInstance().paused) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * onComplete runs on the UI thread after all four sync jobs have reported; onError comes from
     * handleResult when no connection was used or notReady was set.
     */
    public interface RefreshListener {
        void onComplete();
        void onError();
    }
}
