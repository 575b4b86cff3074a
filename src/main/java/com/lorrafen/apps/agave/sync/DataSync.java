/*
 * Starts asynchronous fetches from a controller's REST interface and hands each response to a task
 * that processes it. Each sync method looks up the connection settings for the given connection
 * type on the application object. If none exist it reports failure to the callback, except
 * loadConfig, which does nothing. Otherwise it builds an AuthenticatedClient from the stored
 * username and password, requests one path with a timeout in milliseconds and, when the response
 * arrives, starts the matching task with the context and callback. syncVariables and
 * syncVariableValues chain two requests, values then definitions, before starting one task.
 * syncItems fans out over a list of items, choosing a sync method from the kind of the device
 * stored for each address.
 */
package com.lorrafen.apps.agave.sync;

import android.content.Context;
import android.content.Intent;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.net.AuthenticatedClient;
import com.lorrafen.apps.agave.data.store.AgaveDeviceDao;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.NodeInfo;
import com.lorrafen.apps.agaveshared.model.Target;
import com.lorrafen.lib.callback.MessageListener;
import com.lorrafen.lib.list.ItemList;

import java.util.List;

public class DataSync {

    /**
     * Unlike the other methods here, a missing connection leads to no request and no call to
     * callback.
     */
    public static void loadConfig(final Context context, final String connectionType, final TaskListener callback) {
        AgaveLogger.debug("DataSync", "loadISYMACAddr");

        if (AgaveApplication.getInstance().lookup(connectionType) != null) {

            AuthenticatedClient isyClient = new AuthenticatedClient(AgaveApplication.getInstance().lookup(connectionType).getUsername(),
                                                                    AgaveApplication.getInstance().lookup(connectionType).getPassword());

            // The config request uses a 10 s timeout; callback is only passed on to WhoAmITask.
            isyClient.getSecure(AgaveApplication.getInstance().lookup(connectionType).getEndPoint(), AgaveApplication.getInstance().lookup(connectionType).isSecure(), "/rest/config", 10000, new MessageListener() {
                @Override
                public void onMessage(String response) {
                    AgaveLogger.debug("DataSync", "loadISYMACAddr - onFinished");
                    new WhoAmITask( response, connectionType, context, callback).execute();
                }
            });
        }
    }

    public static void syncNodes(final Context _context, final String connectionType, final TaskListener callback ) {

        // A new local flag on each call, always false at the check below, so the guarded block
        // always runs.
        Boolean syncDisabled = false;

        if (AgaveApplication.getInstance().lookup(connectionType) != null) {

            // Broadcasts the start of a full node sync, with the connection type in the extra
            // isy_connection_type, before the request is sent.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.lorrafen.intent.PRI_SYNC_IN_PROGRESS");
            broadcastIntent.putExtra("isy_connection_type", connectionType);
            _context.sendBroadcast(broadcastIntent);

            AgaveLogger.debug("Sync Data", "Syncing " +connectionType);
            if (!syncDisabled) {
                syncDisabled = true;
                AuthenticatedClient isyClient = new AuthenticatedClient(AgaveApplication.getInstance().lookup(connectionType).getUsername(),
                                                                        AgaveApplication.getInstance().lookup(connectionType).getPassword());

                // The full node list gets a 60 s timeout, longer than the 10 s used for a single
                // node.
                isyClient.getSecure(AgaveApplication.getInstance().lookup(connectionType).getEndPoint(), AgaveApplication.getInstance().lookup(connectionType).isSecure(), "/rest/nodes", 60000, new MessageListener() {
                    @Override
                    public void onMessage(String response) {
                        // The task starts inside the response handler, so processing happens only
                        // after the reply has arrived.
                        new NodesTask(response, connectionType, _context, callback).execute();
                    }
                });
            }

        } else {
            if (callback != null) { callback.onFailure(); }
        }

    }

    /**
     * Fetches one node by address and processes it with the same NodesTask as the full sync;
     * unlike syncNodes it sends no broadcast.
     */
    public static void syncNode(final Context _context, final String address, final String connectionType, final TaskListener callback ) {

        Boolean syncDisabled = false;

        if (AgaveApplication.getInstance().lookup(connectionType) != null) {

            AgaveLogger.debug("Sync Node", "Syncing " +connectionType);
            if (!syncDisabled) {
                syncDisabled = true;
                AuthenticatedClient isyClient = new AuthenticatedClient(AgaveApplication.getInstance().lookup(connectionType).getUsername(),
                                                                        AgaveApplication.getInstance().lookup(connectionType).getPassword());

                isyClient.getSecure(AgaveApplication.getInstance().lookup(connectionType).getEndPoint(), AgaveApplication.getInstance().lookup(connectionType).isSecure(), "/rest/nodes/" + address, 10000, new MessageListener() {
                    @Override
                    public void onMessage(String response) {
                        new NodesTask(response, connectionType, _context, callback).execute();
                    }
                });
            }

        } else {
            if (callback != null) { callback.onFailure(); }
        }

    }

    /**
     * Syncs each listed item whose address is not yet a key in the application's flags map,
     * choosing the request by the kind of the stored device. The application token is passed where
     * each callee expects a connection type, so it serves as the lookup key there.
     */
    public static void syncItems(final Context _context, final List<NodeInfo> items, final TaskListener callback ) {

        AgaveDeviceDao deviceDao = new AgaveDeviceDao(_context);
        NodeDataSource database = new NodeDataSource(_context);

        Boolean complete = false;

        // An empty list reports success at once; items must not be null.
        if (items.size() > 0) {
            // The callback is only handed to the request for the last item in the list.
            for (NodeInfo item : items) {
                // A flagged address is not fetched. The first one reports success and sets
                // complete, after which no later request receives the callback.
                if (!AgaveApplication.getInstance().flags.containsKey(item.address)) {
                    try {

                        // An item with no stored device is skipped and never reaches the callback.
                        Target device = deviceDao.findByAddress(item.address);

                        if (device != null) {

                            AgaveLogger.debug("DataSync", device.path);

                            ItemList<Node2> nodes;
                            // A kind with no case here is skipped.
                            switch (device.kind) {
                                case PROGRAM:
                                    // The callback goes to this request only when device.path, not
                                    // the item address, equals the last item's address and success
                                    // has not been reported yet. With items A and B, only a device
                                    // whose path is B can carry it.
                                    syncProgram(_context, device.path, AgaveApplication.getInstance().token, device.path.equals(items.get(items.size() - 1).address) && !complete ? callback : null);
                                    break;
                                case VARIABLE:
                                    // Variable paths have the form type_id, e.g. "2_15" gives type
                                    // 2 and id 15. A path without an underscore, or with
                                    // non-numeric parts, throws, and the catch below skips the
                                    // item.
                                    String ids[] = device.path.split("_");
                                    int variableType = Integer.parseInt(ids[0]);
                                    int variableId = Integer.parseInt(ids[1]);
                                    syncVariableValues(_context, variableType, variableId, AgaveApplication.getInstance().token, device.path.equals(items.get(items.size() - 1).address) && !complete ? callback : null);
                                    break;
                                case SCENE:
                                    syncNodeDetails(_context, device.path, AgaveApplication.getInstance().token, device.path.equals(items.get(items.size() - 1).address) && !complete ? callback : null);
                                    break;
                                case NODE:
                                    // Selects every stored node whose node_primary column equals
                                    // the device path, ordered by node_addr, and syncs each one
                                    // whose address is not flagged.
                                    nodes = database.listNodes("node_primary='" + device.path + "'", "node_addr");
                                    if (nodes != null) {
                                        for (Node2 node : nodes) {
                                            AgaveLogger.debug("DataSync", " - " + node.getAddress());
                                            if (!AgaveApplication.getInstance().flags.containsKey(node.getAddress())) {
                                                // Here the child node's own address is compared with
                                                // the last item's address.
                                                syncNodeDetails(_context, node.getAddress(), AgaveApplication.getInstance().token, node.getAddress().equals(items.get(items.size() - 1).address) && !complete ? callback : null);
                                            } else {
                                                // A flagged child node counts as done, so success is
                                                // reported once, even while other requests started
                                                // in this loop are still pending.
                                                if (callback != null && !complete) {
                                                    complete = true;
                                                    callback.onSuccess();
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case CLIMATE:
                                    // The climate request has no address; the callback rides on it
                                    // only when this device's path equals the last item's address.
                                    syncClimate(_context, AgaveApplication.getInstance().token, device.path.equals(items.get(items.size() - 1).address) && !complete ? callback : null);
                                    break;
                            }
                        }

                    } catch (Exception e) {
                        // A failure on one item is printed, and the loop moves on to the next
                        // item.
                        e.printStackTrace();
                    }

                } else {
                    if (callback != null && !complete) {
                        complete = true;
                        callback.onSuccess();
                    }
                }
            }

        } else {
            if (callback != null) {
                callback.onSuccess();
            }
        }

    }

    /**
     * Sends the same request as syncNode, /rest/nodes/ plus the address with a 10 s timeout, but
     * hands the response to NodeDetailsTask instead of NodesTask.
     */
    public static void syncNodeDetails(final Context _context, final String address, final String connectionType, final TaskListener callback ) {

        Boolean syncDisabled = false;

        if (AgaveApplication.getInstance().lookup(connectionType) != null) {

            AgaveLogger.debug("Sync Node Details", "Syncing " +connectionType);
            if (!syncDisabled) {
                syncDisabled = true;
                AuthenticatedClient isyClient = new AuthenticatedClient(AgaveApplication.getInstance().lookup(connectionType).getUsername(),
                                                                        AgaveApplication.getInstance().lookup(connectionType).getPassword());

                isyClient.getSecure(AgaveApplication.getInstance().lookup(connectionType).getEndPoint(), AgaveApplication.getInstance().lookup(connectionType).isSecure(), "/rest/nodes/" + address, 10000, new MessageListener() {
                    @Override
                    public void onMessage(String response) {
                        new NodeDetailsTask(response, connectionType, _context, callback).execute();
                    }
                });
            }

        } else {
            if (callback != null) { callback.onFailure(); }
        }

    }

    /**
     * Requests /rest/climate with a 10 s timeout. For a missing connection it also logs the
     * connection type at info level, but only when a callback was given.
     */
    public static void syncClimate(final Context _context, final String connectionType, final TaskListener callback) {
        Boolean syncDisabled = false;

        if (AgaveApplication.getInstance().lookup(connectionType) != null) {

            AgaveLogger.debug("Sync Node Details", "Syncing " +connectionType);
            if (!syncDisabled) {
                syncDisabled = true;
                AuthenticatedClient isyClient = new AuthenticatedClient(AgaveApplication.getInstance().lookup(connectionType).getUsername(),
                                                                        AgaveApplication.getInstance().lookup(connectionType).getPassword());

                isyClient.getSecure(AgaveApplication.getInstance().lookup(connectionType).getEndPoint(), AgaveApplication.getInstance().lookup(connectionType).isSecure(), "/rest/climate", 10000, new MessageListener() {
                    @Override
                    public void onMessage(String response) {
                        new ClimateDetailsTask(response, connectionType, _context, callback).execute();
                    }
                });
            }

        } else {
            if (callback != null) { callback.onFailure(); AgaveLogger.info("DataSync", "NULL CONNECTION " + connectionType); }
        }
    }

    /**
     * Fetches every value of one variable type, then, inside the first response handler, that
     * type's definitions. VariablesTask, and so the callback, is reached only from the inner
     * handler, with the values first and the definitions second.
     */
    public static void syncVariables(final Context _context, final int variableType, final String connectionType, final TaskListener callback ) {

        Boolean syncDisabled = false;

        if (AgaveApplication.getInstance().lookup(connectionType) != null) {

            AgaveLogger.debug("Sync Node Details", "Syncing " +connectionType);

            if (!syncDisabled) {
                syncDisabled = true;
                try {

                    AuthenticatedClient isyClient = new AuthenticatedClient(AgaveApplication.getInstance().lookup(connectionType).getUsername(),
                                                                            AgaveApplication.getInstance().lookup(connectionType).getPassword());

                    // Each of the two requests uses a 60 s timeout.
                    isyClient.getSecure(AgaveApplication.getInstance().lookup(connectionType).getEndPoint(), AgaveApplication.getInstance().lookup(connectionType).isSecure(), "/rest/vars/get/" + variableType, 60000, new MessageListener() {
                        @Override
                        public void onMessage(final String variablesData) {
                            // The connection is looked up again when the first response arrives,
                            // and a new client is built from it instead of reusing the outer one.
                            AuthenticatedClient isyClient = new AuthenticatedClient(AgaveApplication.getInstance().lookup(connectionType).getUsername(),
                                                                                    AgaveApplication.getInstance().lookup(connectionType).getPassword());

                            isyClient.getSecure(AgaveApplication.getInstance().lookup(connectionType).getEndPoint(), AgaveApplication.getInstance().lookup(connectionType).isSecure(), "/rest/vars/definitions/" + variableType, 60000, new MessageListener() {
                                @Override
                                public void onMessage(String response) {
                                    new VariablesTask(variablesData, response, connectionType, _context, callback).execute();
                                }
                            });
                        }
                    });
                } catch (NullPointerException e) {
                    // The stack trace is printed only while the application's paused flag is set;
                    // otherwise the exception is dropped, and the callback is not called.
                    if (AgaveApplication.getInstance().paused) { e.printStackTrace(); }
                }
            }

        } else {
            if (callback != null) { callback.onFailure(); }
        }

    }

    /**
     * Works like syncVariables but fetches a single value, while the definitions request still
     * covers the whole type. Type 2 and id 15 fetch /rest/vars/get/2/15, then
     * /rest/vars/definitions/2.
     */
    public static void syncVariableValues(final Context _context, final int variableType, final int variableId, final String connectionType, final TaskListener callback ) {

        Boolean syncDisabled = false;

        if (AgaveApplication.getInstance().lookup(connectionType) != null) {

            AgaveLogger.debug("Sync Node Details", "Syncing " +connectionType);

            if (!syncDisabled) {

                syncDisabled = true;

                try {

                    AuthenticatedClient isyClient = new AuthenticatedClient(AgaveApplication.getInstance().lookup(connectionType).getUsername(),
                                                                            AgaveApplication.getInstance().lookup(connectionType).getPassword());

                    isyClient.getSecure(AgaveApplication.getInstance().lookup(connectionType).getEndPoint(), AgaveApplication.getInstance().lookup(connectionType).isSecure(), "/rest/vars/get/" + variableType + "/" + variableId, 60000, new MessageListener() {
                        @Override
                        public void onMessage(final String variablesData) {
                            AuthenticatedClient isyClient = new AuthenticatedClient(AgaveApplication.getInstance().lookup(connectionType).getUsername(),
                                                                                    AgaveApplication.getInstance().lookup(connectionType).getPassword());

                            isyClient.getSecure(AgaveApplication.getInstance().lookup(connectionType).getEndPoint(), AgaveApplication.getInstance().lookup(connectionType).isSecure(), "/rest/vars/definitions/" + variableType, 60000, new MessageListener() {
                                @Override
                                public void onMessage(String response) {
                                    new VariablesTask(variablesData, response, connectionType, _context, callback).execute();
                                }
                            });
                        }
                    });
                } catch (NullPointerException e) {
                    if (AgaveApplication.getInstance().paused) { e.printStackTrace(); }
                }
            }

        } else {
            if (callback != null) { callback.onFailure(); }
        }

    }

    /**
     * Fetches /rest/programs/ plus the address with a 60 s timeout and hands the response to
     * ProgramsTask.
     */
    public static void syncProgram(final Context _context, final String address, final String connectionType, final TaskListener callback ) {

        Boolean syncDisabled = false;

        if (AgaveApplication.getInstance().lookup(connectionType) != null) {

            AgaveLogger.debug("Sync Program", "Syncing " +connectionType);
            if (!syncDisabled) {
                syncDisabled = true;
                AuthenticatedClient isyClient = new AuthenticatedClient(AgaveApplication.getInstance().lookup(connectionType).getUsername(),
                                                                        AgaveApplication.getInstance().lookup(connectionType).getPassword());

                isyClient.getSecure(AgaveApplication.getInstance().lookup(connectionType).getEndPoint(), AgaveApplication.getInstance().lookup(connectionType).isSecure(), "/rest/programs/" + address, 60000, new MessageListener() {
                    @Override
                    public void onMessage(String response) {
                        new ProgramsTask(response, connectionType, _context, callback).execute();
                    }
                });
            }

        } else {
            if (callback != null) { callback.onFailure(); }
        }

    }

    /**
     * Fetches the ELK topology with a 60 s timeout and hands it to ElkDataTask; this method has no
     * local sync flag.
     */
    public static void syncElk(final Context _context, final String connectionType, final TaskListener callback ) {

        if (AgaveApplication.getInstance().lookup(connectionType) != null) {

            AgaveLogger.debug("DataSync", "syncElk");

            AuthenticatedClient isyClient = new AuthenticatedClient(AgaveApplication.getInstance().lookup(connectionType).getUsername(),
                                                                    AgaveApplication.getInstance().lookup(connectionType).getPassword());

            isyClient.getSecure(AgaveApplication.getInstance().lookup(connectionType).getEndPoint(), AgaveApplication.getInstance().lookup(connectionType).isSecure(), "/rest/elk/get/topology", 60000, new MessageListener() {
                @Override
                public void onMessage(String response) {
                    new ElkDataTask(response, connectionType, _context, callback).execute();
                }
            });

        } else {
            if (callback != null) { callback.onFailure(); }
        }

    }

    /**
     * Fetches the ELK status with a 60 s timeout and hands it to ElkAreaZoneTask.
     */
    public static void syncElkStatus(final Context _context, final String connectionType, final TaskListener callback ) {

        if (AgaveApplication.getInstance().lookup(connectionType) != null) {

            AgaveLogger.debug("DataSync", "syncElkAZO");

            AuthenticatedClient isyClient = new AuthenticatedClient(AgaveApplication.getInstance().lookup(connectionType).getUsername(),
                                                                    AgaveApplication.getInstance().lookup(connectionType).getPassword());

            isyClient.getSecure(AgaveApplication.getInstance().lookup(connectionType).getEndPoint(), AgaveApplication.getInstance().lookup(connectionType).isSecure(), "/rest/elk/get/status", 60000, new MessageListener() {
                @Override
                public void onMessage(String response) {
                    new ElkAreaZoneTask(response, connectionType, _context, callback).execute();
                }
            });

        } else {
            if (callback != null) { callback.onFailure(); }
        }

    }

}
