/*
 * Runs as an Android service that keeps a local store in step with events pushed over a controller
 * subscription, and tells the app when that store has changed. The broadcast receiver attaches
 * this object as the listener on a connection's subscription. After that, the ConnectionListener
 * callbacks write programs, variables, nodes, scenes, folders, properties, climate readings and
 * alarm panel state into their data sources. Most writes end in scheduleUpdate, which folds them
 * into one Agave_subscription_update broadcast 100 ms after the last call. connectedSince is
 * static state shared by the lifecycle callbacks and heartbeats, and it decides whether
 * onStartCommand's ReconnectTask starts ConnectionService. The app-wide ready flag gates many
 * update broadcasts and is set by onStart and scheduleUpdate.
 */
package com.lorrafen.apps.agave.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.ClimateDataSource;
import com.lorrafen.apps.agave.data.store.ElkDataSource;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.data.store.MemberDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.ProgramDataSource;
import com.lorrafen.apps.agave.data.store.PropertyDataSource;
import com.lorrafen.apps.agave.data.store.RoomDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.data.store.VariableDataSource;
import com.lorrafen.apps.agave.net.SubscriptionState;
import com.lorrafen.apps.agave.net.UniqueEntryList;
import com.lorrafen.apps.agave.sync.DataSync;
import com.lorrafen.apps.agave.objects.ConnectionRegistry;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.AgaveStatus;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.db.NotificationBuilder;
import com.lorrafen.apps.agaveshared.model.GroupInfo;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.Property;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;
import com.lorrafen.apps.agaveshared.model.Rule;
import com.lorrafen.apps.agaveshared.model.data.elk.AlarmType;
import com.lorrafen.apps.agaveshared.model.data.elk.ArmStatus;
import com.lorrafen.apps.agaveshared.model.data.elk.ArmedMode;
import com.lorrafen.apps.agaveshared.model.data.elk.ElkZone;
import com.lorrafen.apps.agaveshared.model.data.elk.FlagToggle;
import com.lorrafen.apps.agaveshared.model.data.elk.PanelStatus;
import com.lorrafen.apps.agaveshared.model.data.elk.ZoneCircuit;
import com.lorrafen.apps.agaveshared.model.data.elk.ZoneState;
import com.lorrafen.apps.agaveshared.model.data.weather.WeatherField;
import com.lorrafen.lib.callback.ConnectionListener;
import com.lorrafen.lib.list.ConnectionEvent;
import com.lorrafen.lib.list.info.ConnectionInfo;

import java.util.Date;
import java.util.Queue;

public class SubscriptionManager extends Service implements ConnectionListener {
	/**
	 * Connection key taken from the last PRI_SYNC_PARTIAL broadcast; onStart copies it into the
	 * app's token when a subscription is active.
	 */
	private String connectionType;
	/**
	 * Cleared when the Agave_notification_swipe broadcast arrives.
	 */
	private Queue<ConnectionEvent> notificationQueue;
	/**
	 * Static, so it is shared by every instance and task; NodePropertyUpdateTask overwrites it
	 * with each event's sequence number.
	 */
	private static int lastSeqNumber = -1;
	private static boolean flagPending;
	/**
	 * Set each time updateRunnable runs, whether or not it broadcasts.
	 */
	private static Date lastUpdateTime;
	/**
	 * Time of the last heartbeat or onStart, or null after onStop, onPause or onDestroy;
	 * isRecentlyConnected measures from it.
	 */
	private static Date connectedSince;
	/**
	 * Static handler that runs updateRunnable. onCreate binds it to the main looper, so updates
	 * run on the main thread unless scheduleUpdate finds it null and builds one on
	 * subscriptionThread.
	 */
	private static Handler updateHandler;
	private ConnectionRegistry connectionRegistry;
	private HandlerThread subscriptionThread;
	private NotificationBuilder notificationHelper;
	private long lastSaveTime;
	/**
	 * Returned from onBind; LocalBinder adds nothing to Binder.
	 */
	private final IBinder binder = new LocalBinder();
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it receives only while the service
	 * exists.
	 */
	private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A partial sync names the connection in isy_connection_type, and the listener is
			// attached to that connection's subscription so later events reach this service.
			if (action.equals("com.lorrafen.intent.PRI_SYNC_PARTIAL")) {
				connectionType = intent.getStringExtra("isy_connection_type");
				registerListener(connectionType);
			} else if (action.equals("com.lorrafen.intent.Agave_notification_swipe")) {
				// A swiped notification empties the queue of pending events.
				notificationQueue.clear();
			}
		}
	};

	public SubscriptionManager() {
		super();
		// Starts each instance not ready, with no sequence number seen.
		AgaveApplication.getInstance().ready = false;
		lastSeqNumber = -1;
	}

	/**
	 * Runs when the user removes the app's task. If the background service preference is off,
	 * pendingResult is cleared so updateRunnable stops broadcasting, and the subscription for the
	 * current token is stopped if it is active. The service then stops and the process exits. Any
	 * exception from the lookup or the stop is printed, and shutdown carries on. With the
	 * preference on, nothing happens and the service keeps running.
	 */
	@Override public void onTaskRemoved(Intent rootIntent) {
		if (!AgavePrefs.getBoolean2(getString(R.string.pref_background_service_key), false, this)) {
			AgaveLogger.info("SubscriptionManager","Stopping Service");
			AgaveApplication.getInstance().pendingResult = null;
			try {
				if (AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token).getSubscription().isActive()) {
					AgaveLogger.info("SubscriptionManager", "Closing Subscription onTaskRemoved");
					AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token).stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			stopSelf();
			System.exit(0);
		}
	}

	/**
	 * Sets up the state the callbacks rely on: the receiver, the notification builder, the event
	 * queue and a main-looper update handler. The receiver is registered with
	 * BROADCAST_PERMISSION, so only senders holding that permission reach it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		AgaveLogger.debug("SubscriptionManager", "*********************onCreate***************************");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorrafen.intent.PRI_SYNC_PARTIAL");
		filter.addAction("com.lorrafen.intent.Agave_notification_swipe");
		connectionRegistry = ConnectionRegistry.getInstance();
		registerReceiver(intentReceiver, filter, AgaveApplication.BROADCAST_PERMISSION, null);
		notificationHelper = new NotificationBuilder(SubscriptionManager.this);
		notificationQueue = new UniqueEntryList<ConnectionEvent>();
		updateHandler = new Handler(getMainLooper());
	}

	/**
	 * With the background service disabled, the service stops itself; otherwise a ReconnectTask
	 * starts one second later. START_STICKY asks Android to recreate the service after it is
	 * killed, and then the intent may be null, which ReconnectTask allows for.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (!AgaveStatus.isBackgroundServiceEnabled(this)) {
			AgaveLogger.debug("SubscriptionManager", "Is Not Available");
			stopSelf();
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					new ReconnectTask(intent).execute();
				}
			}, 1000);
		}

		return START_STICKY;
	}

	/**
	 * Clearing connectedSince makes the next start treat the connection as not recent.
	 */
	@Override
	public void onDestroy() {
		AgaveLogger.debug("SubscriptionManager", "*********************DESTROY***************************");
		unregisterReceiver(intentReceiver);
		connectedSince = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Decides off the main thread whether ConnectionService must be started.
	 */
	class ReconnectTask extends AsyncTask<Void, Void, Void> {
		final Intent intent;
		public ReconnectTask (Intent intent) {
			super();
			this.intent = intent;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// && binds tighter than ||, so the first group is true when the connection is not
			// recent or the intent carries a TYPE extra, and a null intent simply falls to the
			// recency test. Reconnecting also needs the background service enabled and the app not
			// logged in. Example: connected 10 s ago with no TYPE extra skips the restart, while
			// the same timing with TYPE set restarts.
			if ((!isRecentlyConnected() || intent != null && intent.getStringExtra("TYPE") != null) &&
					AgaveStatus.isBackgroundServiceEnabled(getBaseContext()) &&
					!AgaveApplication.getInstance().loggedIn) {
				AgaveLogger.debug("SubscriptionManager", "Reconnect: ");
				Intent connectService = new Intent(SubscriptionManager.this.getBaseContext(), ConnectionService.class);
				try {
					startService(connectService);
					// The service goes foreground with notification id 100, the same id onStart
					// uses; if starting fails, showStatus is called with a null queue instead.
					startForeground(100, notificationHelper.buildStatus(null));
				} catch (Exception e) {
					e.printStackTrace();
					notificationHelper.showStatus((Queue) null);
				}
			}
			return null;
		}
	}
	/**
	 * True when connectedSince lies within 40 seconds (20000 * 2 ms) of now. Example:
	 * connectedSince at time t gives true at t + 30 s and false at t + 45 s; a null connectedSince
	 * gives false.
	 */
	private Boolean isRecentlyConnected() {
		Date current = new Date();
		return (connectedSince != null && current.getTime() < connectedSince.getTime() + (20000 * 2));
	}
	/**
	 * Each heartbeat refreshes connectedSince, keeping isRecentlyConnected true for another 40 s.
	 */
	@Override
	public void onHeartbeat(ConnectionEvent event) {
		connectedSince = new Date();
		AgaveApplication.getInstance().connected = false;
	}

	/**
	 * Handles program and variable events by action code. "0" updates a stored program, "6" and
	 * "7" write a variable's value or init value, and "8" and any other code do nothing. A program
	 * event whose fid is not in the store is dropped without a broadcast.
	 */
	@Override
	public void onTrigger(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
		if (event.action.equals("0")) {
			ProgramDataSource dataSource = new ProgramDataSource(getBaseContext());
			Rule thisProgram;
			String fid = event.info.get("id");
			if (fid != null) {
				// The store keys programs by a four-character fid, so short ids are left-padded
				// with zeros: "12" becomes "0012". Longer ids are kept as they are.
				while (fid.length() < 4) {
					fid = "0" + fid;
				}
				thisProgram = dataSource.getProgramByFid(fid);
				if (thisProgram != null) {
					if (event.info.get("s") != null) {
						// The first character of "s" is the status and the second, if present, is
						// the running state. For example, "21" gives status "true" and running "idle". A
						// one-character value leaves the running state unchanged.
						String mode = event.info.get("s").length() > 1 ? event.info.get("s").substring(1,2) : "";
						String status = event.info.get("s").substring(0,1);
						// Codes not listed leave the stored running state or status as it was.
						switch (mode) {
							case "1":
								thisProgram.setRunning("idle");
								break;
							case "2":
								thisProgram.setRunning("then");
								break;
							case "3":
								thisProgram.setRunning("else");
								break;
						}
						switch (status) {
							case "1":
								thisProgram.setStatus("unknown");
								break;
							case "2":
								thisProgram.setStatus("true");
								break;
							case "3":
								thisProgram.setStatus("false");
								break;
							case "F":
								thisProgram.setStatus("not_loaded");
								break;
						}
					}
					// r and f are stored as raw strings without parsing.
					if (event.info.get("r") != null) {
						thisProgram.setLastRunTime(event.info.get("r"));
					}
					if (event.info.get("f") != null) {
						thisProgram.setLastFinishTime(event.info.get("f"));
					}
					// on wins over off, and rr wins over nr; with neither key of a pair, the
					// stored flag stays as it was.
					if (event.info.get("on") != null) {
						thisProgram.setEnabled(true);
					} else if (event.info.get("off") != null) {
						thisProgram.setEnabled(false);
					}
					if (event.info.get("rr") != null) {
						thisProgram.setRunAtStartup(true);
					} else if (event.info.get("nr") != null) {
						thisProgram.setRunAtStartup(false);
					}
					// The row id is looked up again from the program's id before saving.
					dataSource.updateProgram(dataSource.getProgramIdByFid(thisProgram.getId()), thisProgram);
					scheduleUpdate();
					lastSaveTime = new Date().getTime();
				}
			}
		} else if (event.action.equals("6")) {
			try {
				VariableDataSource dataSource = new VariableDataSource(this);
				Property property;
				// Variables are keyed by the pair of id and type. A missing or non-numeric id or
				// type throws into the catch below, so nothing is saved.
				int vid = dataSource.getVariableId(Integer.parseInt(event.info.get("id")),Integer.parseInt(event.info.get("type")));
				if ( vid > 0) {
					property = dataSource.getVariable(vid);
					// Action "6" writes "val" into the value and action "7" writes "init" into
					// the init value. Both take the timestamp from "ts" when it is present.
					property.setValue(Integer.parseInt(event.info.get("val")));
					if (event.info.get("ts") != null) {
						property.setTimestamp((event.info.get("ts")));
					}
					dataSource.updateVariable(vid, property);
				} else {
					property = new Property();
					property.setValue(Integer.parseInt(event.info.get("val")));
					if (event.info.get("ts") != null) {
						property.setTimestamp((event.info.get("ts")));
					}
					property.setType(Integer.parseInt(event.info.get("type")));
					property.setId(Integer.parseInt(event.info.get("id")));
					property.setName("Var_" + property.getType() + "_" + property.getId());
					dataSource.insertVariable(property);
				}
				scheduleUpdate();
			} catch (NullPointerException | NumberFormatException e) {
				AgaveLogger.debug("SubscriptionManager", "NULL VALUE in variable " + event.toString());
				if (AgaveApplication.getInstance().paused) {
					e.printStackTrace();
				}
			}
		} else if (event.action.equals("7")) {
			try {
				VariableDataSource dataSource = new VariableDataSource(this);
				Property property;
				int vid = dataSource.getVariableId(Integer.parseInt(event.info.get("id")), Integer.parseInt(event.info.get("type")));
				if (vid > 0) {
					property = dataSource.getVariable(vid);
					property.setInitValue(Integer.parseInt(event.info.get("init")));
					if (event.info.get("ts") != null) {
						property.setTimestamp((event.info.get("ts")));
					}
					dataSource.updateVariable(vid, property);
				} else {
					property = new Property();
					property.setInitValue(Integer.parseInt(event.info.get("init")));
					if (event.info.get("ts") != null) {
						property.setTimestamp((event.info.get("ts")));
					}
					property.setType(Integer.parseInt(event.info.get("type")));
					property.setId(Integer.parseInt(event.info.get("id")));
					property.setName("Var_" + property.getType() + "_" + property.getId());
					dataSource.insertVariable(property);
				}
				scheduleUpdate();
			} catch (NullPointerException | NumberFormatException e) {
				AgaveLogger.debug("SubscriptionManager", "NULL INIT in variable " + event.toString());
				if (AgaveApplication.getInstance().paused) {
					e.printStackTrace();
				}
			}
		} else if (event.action.equals("8")) {
			// this event type is not handled
		}
	}
	@Override
	public void onProtocol(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
	}

	/**
	 * Applies structure changes by two-letter action. Nodes are enabled (EN), renamed (NN),
	 * removed (NR) or added (ND). Members are added (MV) or removed (RG). Scenes are renamed (GN),
	 * removed (GR) or added (GD), and folders are added (FD), renamed (FN) or removed (FR). PC
	 * changes a parent. SN and SC store nothing and only relay a broadcast. Store changes schedule
	 * an update only once ready is true.
	 */
	@Override
	public void onNodesUpdate(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
		Node2 node;
		NodeDataSource dataSource = new NodeDataSource(getBaseContext());
		if (event.action.equals("EN")) {
			node = dataSource.getNodeByAddress(event.address);
			// contains("true") accepts any value holding that text, while ND below compares with
			// equals.
			node.setEnabled(event.info.get("enabled").contains("true"));
			dataSource.updateNode(dataSource.findNodeId(node.getAddress()), node);
			if (AgaveApplication.getInstance().ready) {
				scheduleUpdate();
			}
		} else if (event.action.equals("NN")) {
			node = dataSource.getNodeByAddress(event.address);
			node.setName(event.info.get("newName"));
			dataSource.updateNode(dataSource.findNodeId(node.getAddress()), node);
			if (AgaveApplication.getInstance().ready) {
				scheduleUpdate();
			}
		} else if (event.action.equals("NR")) {
			try {
				// Favorites go first, then the node, then its members. A NullPointerException
				// partway leaves the earlier deletions in place and skips the update.
				node = dataSource.getNodeByAddress(event.address);
				FavoritesDataSource favoriteStore = new FavoritesDataSource(getBaseContext());
				MemberDataSource memberStore = new MemberDataSource(getBaseContext());
				favoriteStore.deleteFavoriteByAddress(event.address);
				dataSource.deleteNode(dataSource.findNodeId(node.getAddress()));
				memberStore.deleteMembersByAddress(event.address);
				if (AgaveApplication.getInstance().ready) {
					scheduleUpdate();
				} } catch (NullPointerException e) {
				AgaveLogger.debug("SubscriptionManager", "Node Delete failure: " + event.address);
				if (AgaveApplication.getInstance().paused) {
					e.printStackTrace();
				}
			}
		} else if (event.action.equals("ND")) {
			node = new Node2();
			node.setName(event.info.get("name"));
			node.setAddress(event.address);
			node.setEnabled(event.info.get("enabled").equals("true"));
			node.setType(event.info.get("type"));
			dataSource.addNode(node);
			Boolean inserted = false;
			// The new address is synced through only the first connection in FileTools' order that
			// the app can look up; inserted stops any later match.
			for (String key: FileTools.getConnectionOrder(this)) {
				if (!inserted && AgaveApplication.getInstance().lookup(key) != null){
					DataSync.syncNode(getBaseContext(), event.address, key, null);
					inserted = true;
				}
			}
			if (AgaveApplication.getInstance().ready) {
				scheduleUpdate();
			}
		} else if (event.action.equals("MV")) {
			MemberDataSource memberStore = new MemberDataSource(getBaseContext());
			// linkType must parse as an int; movedNode and the event address are passed as given.
			memberStore.addMember(event.info.get("movedNode"), event.address, Integer.parseInt(event.info.get("linkType")));
			if (AgaveApplication.getInstance().ready) {
				scheduleUpdate();
			}
		} else if (event.action.equals("RG")) {
			MemberDataSource memberStore = new MemberDataSource(getBaseContext());
			// The member row is found from the removed node and the group address before it is
			// deleted.
			memberStore.deleteMember((int) memberStore.findMemberId(event.info.get("removedNode"), event.address));
			if (AgaveApplication.getInstance().ready) {
				scheduleUpdate();
			}
		} else if (event.action.equals("GN")) {
			SceneDataSource sceneStore = new SceneDataSource(getBaseContext());
			GroupInfo group = sceneStore.getScene(event.address);
			group.setName(event.info.get("newName"));
			sceneStore.updateScene(sceneStore.getSceneId(event.address), group);
			if (AgaveApplication.getInstance().ready) {
				scheduleUpdate();
			}
		} else if (event.action.equals("GR")) {
			SceneDataSource sceneStore = new SceneDataSource(getBaseContext());
			FavoritesDataSource favoriteStore = new FavoritesDataSource(getBaseContext());
			MemberDataSource memberStore = new MemberDataSource(getBaseContext());
			// A removed scene loses its favorites and member rows before the scene row itself.
			favoriteStore.deleteFavoriteByAddress(event.address);
			memberStore.deleteMembersOfGroup(event.address);
			sceneStore.deleteScene(sceneStore.getSceneId(event.address));
			if (AgaveApplication.getInstance().ready) {
				scheduleUpdate();
			}
		} else if (event.action.equals("GD")) {
			SceneDataSource sceneStore = new SceneDataSource(getBaseContext());
			GroupInfo group = new GroupInfo();
			group.setName(event.info.get("groupName"));
			group.setAddress(event.address);
			sceneStore.insertScene(group);
			Boolean inserted = false;
			// As with ND, only the first connection that can be looked up syncs the new address.
			for (String key: FileTools.getConnectionOrder(this)) {
				if (!inserted && AgaveApplication.getInstance().lookup(key) != null){
					DataSync.syncNode(getBaseContext(), event.address, key, null);
					inserted = true;
				}
			}
			if (AgaveApplication.getInstance().ready) {
				scheduleUpdate();
			}
		} else if (event.action.equals("FD")) {
			RoomDataSource roomStore = new RoomDataSource(this);
			ConnectionInfo folder = new ConnectionInfo();
			// A folder is kept in a ConnectionInfo: name holds the name, address holds the address,
			// and flag holds "flag".
			folder.setName(event.info.get("name"));
			folder.setAddress(event.address);
			// flag must parse as an int.
			folder.setFlag(Integer.parseInt(event.info.get("flag")));
			roomStore.addFolder(folder);
			if (AgaveApplication.getInstance().ready) {
				scheduleUpdate();
			}
		} else if (event.action.equals("FN")) {
			RoomDataSource roomStore = new RoomDataSource(this);
			ConnectionInfo folder = roomStore.getFolderByAddress(event.address);
			folder.setName(event.info.get("newName"));
			folder.setAddress(event.address);
			// id is used as the row id for update and delete. An id of 0 or less means no row
			// exists, so the folder is added with flag 32.
			if (folder.getId() > 0) {
				roomStore.updateFolder(folder.getId(), folder);
			} else {
				folder.setFlag(32);
				roomStore.addFolder(folder);
			}
			if (AgaveApplication.getInstance().ready) {
				scheduleUpdate();
			}
		} else if (event.action.equals("FR")) {
			RoomDataSource roomStore = new RoomDataSource(this);
			ConnectionInfo folder = roomStore.getFolderByAddress(event.address);
			roomStore.deleteFolder(folder.getId());
			if (AgaveApplication.getInstance().ready) {
				scheduleUpdate();
			}
		} else if (event.action.equals("PC")) {
			// nodeType "1" updates a node and "2" updates a scene; any other type changes nothing
			// but may still schedule an update.
			if (event.info.get("nodeType").equals("1")) {
				NodeDataSource nodeStore = new NodeDataSource(this);
				node = nodeStore.getNodeByAddress(event.address);
				int id = nodeStore.findNodeId(event.address);
				// parentType "0" clears the parent and "3" sets it from parent, while any other
				// value keeps the stored parent. The row is updated when its id is positive and
				// inserted otherwise.
				if (event.info.get("parentType").equals("0")) {
					node.setParent("");
				} else if (event.info.get("parentType").equals("3")) {
					node.setParent(event.info.get("parent"));
				}
				if (id > 0) {
					nodeStore.updateNode(id, node);
				} else {
					nodeStore.addNode(node);
				}
			} else if (event.info.get("nodeType").equals("2")) {
				SceneDataSource sceneStore = new SceneDataSource(this);
				GroupInfo group = sceneStore.getScene(event.address);
				int id = sceneStore.getSceneId(event.address);
				if (event.info.get("parentType").equals("0")) {
					group.setParent("");
				} else if (event.info.get("parentType").equals("3")) {
					group.setParent(event.info.get("parent"));
				}
				if (id > 0) {
					sceneStore.updateScene(id, group);
				} else {
					sceneStore.insertScene(group);
				}
			}
			if (AgaveApplication.getInstance().ready) {
				scheduleUpdate();
			}
		} else if (event.action.equals("SN")) {
			AgaveLogger.debug("SubscriptionManager", "START LINKING");
			// SN and SC relay the start and stop of autolinking as app broadcasts.
			Intent intent = new Intent();
			intent.setAction("com.lorrafen.intent.Agave_autolink_start");
			getBaseContext().sendBroadcast(intent);
		} else if (event.action.equals("SC")) {
			Intent intent = new Intent();
			intent.setAction("com.lorrafen.intent.Agave_autolink_stop");
			getBaseContext().sendBroadcast(intent);
		}
	}

	/**
	 * onSystemConfig through onElectricity only log the event text and store nothing.
	 */
	@Override
	public void onSystemConfig(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
	}

	@Override
	public void onSystemStatus(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
	}

	@Override
	public void onInternet(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
	}

	@Override
	public void onProgress(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
	}

	@Override
	public void onSecurity(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
	}

	@Override
	public void onAlert(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
	}

	@Override
	public void onElectricity(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
	}

	/**
	 * Stores one weather reading per field label. Any action other than "100" is an ordinal into
	 * WeatherField, so "3" picks the fourth constant, while "100" is stored under LastUpdate. The
	 * row is updated when the label already exists and inserted otherwise.
	 */
	@Override
	public void onClimate(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
		ClimateDataSource dataSource = new ClimateDataSource(this);
		String node;
		if (!event.action.equals("100")) {
			WeatherField field = WeatherField.values()[Integer.parseInt(event.action)];
			node = field.getLabel();
		} else {
			node = "LastUpdate";
		}
		int nid = dataSource.findIdByNode(node);
		if (nid > 0) {
			// A unit ending in F or C is trimmed and gets a degree sign, so value "72" with unit "
			// F" is stored as "72 °F". Other units are appended as given: value "5" with unit "
			// mph" gives "5 mph".
			dataSource.updateClimate(nid, node, "" + event.info.get("value") + (event.info.get("unit").endsWith("F") || event.info.get("unit").endsWith("C") ? " °" + event.info.get("unit").trim(): event.info.get("unit")));
		} else {
			dataSource.insertClimate(node,"" + event.info.get("value") + (event.info.get("unit").endsWith("F") || event.info.get("unit").endsWith("C") ? " °" + event.info.get("unit").trim(): event.info.get("unit")) );
		}
		scheduleUpdate();
	}

	/**
	 * onAmiSep through onZigbee only log the event.
	 */
	@Override
	public void onAmiSep(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
	}

	@Override
	public void onExternalEnergyMonitor(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
	}

	@Override
	public void onUpbLinker(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
	}

	@Override
	public void onUpbAdder(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
	}

	@Override
	public void onUpbStatus(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
	}

	@Override
	public void onGasMeter(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
	}

	@Override
	public void onZigbee(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
	}

	/**
	 * Records alarm panel state. Apart from the action, type 157 with value 1 marks the panel as
	 * installed in preferences. Action "3" updates a zone, "2" an area and "5" an output, each
	 * only when its marker key (ze, ae or oe) is present. The existing row is loaded when found;
	 * otherwise a new one is inserted.
	 */
	@Override
	public void onElk(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
		if (event.info.get("type").equals("157") && event.info.get("val").equals("1")) {
			AgaveLogger.debug("SubscriptionManager", "ELK ACTIVE");
			AgavePrefs.setBoolean(getString(R.string.pref_elk_installed_key), true, getBaseContext());
		}
		if (event.action.equals("3")) {
			if (event.info.get("ze") != null) {
				try {
					ElkDataSource dataSource = new ElkDataSource(getBaseContext());
					ElkZone status = new ElkZone();
					status.zoneNumber = Integer.parseInt(event.info.get("zone"));
					int sid = dataSource.findZoneStatusId(status);
					if (sid > 0) {
						status = dataSource.getZoneStatus(status.zoneNumber);
					}
					// Enum fields take val as an ordinal, so type 51 with val "2" sets the third
					// ZoneState. Types 53 and 56 store val as a number, and any other type saves
					// the row unchanged.
					switch (event.info.get("type")) {
						case "51":
							status.state = ZoneState.values()[Integer.parseInt(event.info.get("val"))];
							break;
						case "52":
							status.circuit = ZoneCircuit.values()[Integer.parseInt(event.info.get("val"))];
							break;
						case "53":
							status.level = Integer.parseInt(event.info.get("val"));
							break;
						case "56":
							status.definition = Integer.parseInt(event.info.get("val"));
							break;
					}
					if (sid > 0) {
						dataSource.updateZoneStatus(sid, status);
					} else {
						dataSource.insertZoneStatus(status);
					}
				} catch (NullPointerException e) {
					AgaveLogger.debug("SubscriptionManager", event.toString());
					e.printStackTrace();
				}
				// Runs even when the save above ended in the NullPointerException catch.
				scheduleUpdate();
			}
		} else if (event.action.equals("2")) {
			if (event.info.get("ae") != null) {
				try {
					ElkDataSource dataSource = new ElkDataSource(getBaseContext());
					PanelStatus status = new PanelStatus();
					status.areaId = Integer.parseInt(event.info.get("area"));
					int sid = dataSource.findAreaStatusId(status);
					if (sid > 0) {
						status = dataSource.getAreaStatus(status.areaId);
					}
					// Type 1 sets the alarm type, 2 the arm status and 3 the armed mode, each from
					// val as an ordinal.
					switch (event.info.get("type")) {
						case "1":
							status.alarmType = AlarmType.values()[Integer.parseInt(event.info.get("val"))];
							break;
						case "2":
							status.armStatus = ArmStatus.values()[Integer.parseInt(event.info.get("val"))];
							break;
						case "3":
							status.armedMode = ArmedMode.values()[Integer.parseInt(event.info.get("val"))];
							break;
					}
					if (sid > 0) {
						dataSource.updateAreaStatus(sid, status);
					} else {
						dataSource.insertAreaStatus(status);
					}
				} catch (NullPointerException e) {
					AgaveLogger.debug("SubscriptionManager", event.toString());
					e.printStackTrace();
				}
				scheduleUpdate();
			}
		} else if (event.action.equals("5")) {
			if (event.info.get("oe") != null) {
				try {
					ElkDataSource dataSource = new ElkDataSource(getBaseContext());
					FlagToggle status = new FlagToggle();
					status.position = Integer.parseInt(event.info.get("output"));
					int sid = dataSource.findOutputId(status);
					if (sid > 0) {
						status = dataSource.getOutputStatus(status.position);
					}
					// The output's state comes from val's text, with no number parsing here.
					status.setStateFromText(event.info.get("val"));
					if (sid > 0) {
						dataSource.updateOutputStatus(sid, status);
					} else {
						dataSource.insertOutputStatus(status);
					}
				} catch (NullPointerException e) {
					AgaveLogger.debug("SubscriptionManager", event.toString());
					e.printStackTrace();
				}
				scheduleUpdate();
			}
		}
	}

	/**
	 * onZWave, onBilling and onRefresh only log the event.
	 */
	@Override
	public void onZWave(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
	}

	@Override
	public void onBilling(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
	}

	@Override
	public void onRefresh(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
	}

	/**
	 * The portal preference is set true only when isRegistered equals "true"; any other value
	 * stores false.
	 */
	@Override
	public void onPortal(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
		if (event.info.get("isRegistered").equals("true")) {
			AgavePrefs.setBoolean(getString(R.string.pref_udiportal_allowed_key), true, getBaseContext());
		} else {
			AgavePrefs.setBoolean(getString(R.string.pref_udiportal_allowed_key), false, getBaseContext());
		}
	}
	/**
	 * Status and other control events share NodePropertyUpdateTask, so property writes run off the
	 * main thread. Passing isRetry false lets the task mirror the event once.
	 */
	@Override
	public void onStatus(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", event.toString());
		new NodePropertyUpdateTask(event, false).execute();
	}

	@Override
	public void onOtherControl(ConnectionEvent event) {
		AgaveLogger.debug("SubscriptionManager", "DEFAULT: " + event.toString());
		new NodePropertyUpdateTask(event, false).execute();
	}

	/**
	 * Runs when the subscription starts. connectedSince is set at once, while the connection check
	 * waits two seconds on the main looper. Each connection in FileTools' order is marked
	 * SUBSCRIPTION_ACTIVE or SUBSCRIPTION_INACTIVE in the app's handlers. For each active one, the
	 * token is set to connectionType, the service goes foreground and PRI_SYNC_COMPLETE is
	 * broadcast with that key. Finally ready is set and an update is scheduled.
	 */
	@Override
	public void onStart() {
		lastSeqNumber = -1;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				AgaveLogger.debug("SubscriptionManager", "SubscriptionConnected");
				for (String key: FileTools.getConnectionOrder(SubscriptionManager.this.getBaseContext())) {
					if (AgaveApplication.getInstance().lookup(key) != null &&
						AgaveApplication.getInstance().lookup(key).getSubscription() != null &&
						AgaveApplication.getInstance().lookup(key).getSubscription().isActive()) {
						AgaveApplication.getInstance().handlers.put(key, SubscriptionState.SUBSCRIPTION_ACTIVE);
						AgaveApplication.getInstance().token = connectionType;
						try {
							// If going foreground throws, showStatus is called with a null queue
							// instead.
							startForeground(100, notificationHelper.buildStatus(null));
						} catch (Exception e) {
							notificationHelper.showStatus((Queue) null);
						}
						Intent intent = new Intent();
						intent.setAction("com.lorrafen.intent.PRI_SYNC_COMPLETE");
						intent.putExtra("isy_connection_type", key);
						AgaveLogger.debug("SubscriptionManager", "CONNECTION ON");
						getBaseContext().sendBroadcast(intent);
					} else {
						AgaveApplication.getInstance().handlers.put(key, SubscriptionState.SUBSCRIPTION_INACTIVE);
					}
				}
				AgaveApplication.getInstance().ready = true;
				scheduleUpdate();
			}
		}, 2000);
		connectedSince = new Date();
	}

	/**
	 * onStop and onPause clear connectedSince, so the next ReconnectTask sees no recent
	 * connection.
	 */
	@Override
	public void onStop() {
		AgaveLogger.debug("SubscriptionManager", "ConnectionFailure");
		connectedSince = null;
	}

	@Override
	public void onPause() {
		connectedSince = null;
	}

	/**
	 * Folds the four codes DON, DOF, DFOF and DFON into ST and returns any other code unchanged.
	 * NodePropertyUpdateTask skips every event whose code changes here.
	 */
	private String mapStatusCode (String original) {
		switch (original) {
			case "DON": return "ST";
			case "DOF": return "ST";
			case "DFOF": return "ST";
			case "DFON": return "ST";
			default: return original;
		}
	}
	private void ignoreEvent(ConnectionEvent event) {
		//do nothing;
	}
	/**
	 * Each call cancels a pending updateRunnable and posts it again 100 ms later, so events 50 ms
	 * apart produce one broadcast, 100 ms after the last. It also sets ready, which lets later
	 * node updates broadcast. A new HandlerThread is started only when updateHandler is null.
	 */
	private void scheduleUpdate () {
		AgaveApplication.getInstance().ready = true;
		AgaveLogger.debug("SubscriptionManager", "doUpdate");
		if (updateHandler != null) {
			updateHandler.removeCallbacks(updateRunnable);
		} else {
			subscriptionThread = new HandlerThread("subscriptionThread");
			subscriptionThread.start();
			updateHandler = new Handler(subscriptionThread.getLooper());
		}
		updateHandler.postDelayed(updateRunnable, 100);
	}
	/**
	 * Does nothing when the registry has no connection for the token or that connection has no
	 * subscription.
	 */
	private void registerListener(String token) {
		if (connectionRegistry.getConnection(token) != null && connectionRegistry.getConnection(token).getSubscription() != null) {
			connectionRegistry.getConnection(token).getSubscription().setListener(this);
		}
	}
	Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			// Broadcasts only when pendingResult is Boolean true; the null check runs first so a
			// null is never unboxed.
			if (AgaveApplication.getInstance().pendingResult != null && AgaveApplication.getInstance().pendingResult) {
				Intent intent = new Intent();
				intent.setAction("com.lorrafen.intent.Agave_subscription_update");
				sendBroadcast(intent);
				AgaveLogger.debug("SubscriptionManager", "doUpdate : broadcast sent");
			} else {
				AgaveLogger.debug("SubscriptionManager", "App activity not registered as visible");
			}
			lastUpdateTime = new Date();
		}
	};
	private class LocalBinder extends Binder {}
	/**
	 * Saves one status event as a property of the node at its address. For node types beginning
	 * with "16.2", it then replays the mirrored event once.
	 */
	private class NodePropertyUpdateTask extends AsyncTask <Void, Void, Void> {
		final ConnectionEvent event;
		final Boolean isRetry;
		public NodePropertyUpdateTask(ConnectionEvent event, Boolean isRetry) {
			super();
			this.event = event;
			this.isRetry = isRetry;
		}

		@Override
		protected Void doInBackground(Void... params) {
			PropertyDataSource dataSource = new PropertyDataSource(getBaseContext());
			// lastSeqNumber is static, so it holds the latest event's sequence number across all tasks.
			// The constructor and onStart reset it to -1.
			lastSeqNumber = event.seqNumber;
			// True for every control except DON, DOF, DFOF and DFON, so those four produce no
			// property write.
			if (event.control.equals(mapStatusCode(event.control))) {
				int pid = dataSource.findPropertyId(event.address, event.control);
				int prec = 0;
				PropertyInfo property;
				// Here a pid of 0 or more means the row exists; a stored property that cannot be
				// read is rebuilt with just the control id.
				if (pid >= 0) {
					property = dataSource.findProperty(event.address, event.control);
					if (property == null) {
						property = new PropertyInfo();
						property.setId(event.control);
					}
					String text = event.info.get("prec");
					if (text != null) {
						try {
							prec = Integer.parseInt(text);
						} catch (NumberFormatException e) {
							if (AgaveApplication.getInstance().paused) {
								e.printStackTrace();
							}
							AgaveLogger.debug("SubscriptionManager", "'prec' format exception: " + text);
						}
					}
					// Only a positive prec is applied, so a missing, zero or unparsable prec keeps
					// the stored precision.
					if (prec > 0) {
						try {
							property.setPrecision(prec);
						} catch (NumberFormatException e) {
							if (AgaveApplication.getInstance().paused) {
								e.printStackTrace();
							}
							property.setPrecision(0);
						}
					}
					// The action text is the new value, and non-numeric text stores 0.
					try {
						property.setValue(Integer.parseInt(event.action));
					} catch (NumberFormatException e) {
						if (AgaveApplication.getInstance().paused) {
							e.printStackTrace();
						}
						property.setValue(0);
					}
					// On update, a null or empty unit is saved as an empty string.
					if (event.unit != null && !event.unit.equals("")) {
						property.setUnit(event.unit);
					} else {
						property.setUnit("");
					}
					dataSource.updateProperty(pid, property, event.address);
					AgaveLogger.debug("SubscriptionManager", "Node Property " + property.getId() + " Updated (" + event.address + ")");
				} else {
					property = new PropertyInfo();
					property.setId(event.control);
					try {
						property.setValue(Integer.parseInt(event.action));
					} catch (NumberFormatException e) {
						if (AgaveApplication.getInstance().paused) {
							e.printStackTrace();
						}
						property.setValue(0);
					}
					property.setUnit(event.unit);
					dataSource.addProperty(property, event.address);
					AgaveLogger.debug("SubscriptionManager", "Node Property " + property.getId() + " Inserted (" + event.address + ")");
				}

				// ALARM properties are saved without broadcasting, and nothing broadcasts before
				// ready.
				if (AgaveApplication.getInstance().ready && !event.control.equals("ALARM")) {
					scheduleUpdate();
					lastSaveTime = new Date().getTime();
				}
			}
			ignoreEvent(event);
			return null;
		}

		/**
		 * Runs on the main thread after the save. For a node whose type starts with "16.2", the
		 * same event is rewritten for the paired address and replayed once with isRetry true,
		 * which stops any further replay.
		 */
		@Override
		protected void onPostExecute(Void result) {
			Node2 node = new NodeDataSource(getBaseContext()).getNodeByAddress(event.address);
			try {
				if (!isRetry && node != null && node.getType().startsWith("16.2")) {
					// The first eight characters are kept and the last one flips between 1 and 2,
					// so "1A 2B 3C 1" becomes "1A 2B 3C 2". Actions 255 and 0 swap, and other
					// actions pass through unchanged. The event object itself is changed, so the
					// replay sees the new values.
					if (event.address.endsWith("1")) {
						event.address = event.address.substring(0, 8) + " 2";
					} else if (event.address.endsWith("2")) {
						event.address = event.address.substring(0, 8) + " 1";
					}
					if (event.action.equals("255")) {
						event.action = "0";
					} else if (event.action.equals("0")) {
						event.action = "255";
					}
					new NodePropertyUpdateTask(event, true).execute();
				}
			} catch (NullPointerException e) {
				if (AgaveApplication.getInstance().paused) {
					e.printStackTrace();
				}
				AgaveLogger.debug("SubscriptionManager", "null: " + event.address);
			}
		}
	}
}
