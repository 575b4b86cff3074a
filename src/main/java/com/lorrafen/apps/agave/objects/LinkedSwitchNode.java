/*
 * Models a switch that is controlled through a partner node. Its on and off commands go to the
 * partner, or to the scenes that contain the partner, while isOn reports this node's own ST value.
 * The partner is looked up in NodeDataSource once, at construction, and kept for the object's
 * life. Callbacks fire once per reply, so a partner that belongs to several scenes reports several
 * times for one call.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.net.RequestQueue;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.GroupInfo;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;
import com.lorrafen.lib.callback.MessageListener;
import com.lorrafen.lib.list.TokenList;

public class LinkedSwitchNode extends SwitchNode {

	/**
	 * Target of turnOn and turnOff, used in place of this node's own address.
	 */
	private final SwitchNode partnerNode;
	private final NodeDataSource dataSource;
	
    public LinkedSwitchNode(Node2 node, Context context) {
		
		super(node, context);
		
		dataSource = new NodeDataSource(context);
		
		// the partner node has the same address with a trailing "2"
		if (dataSource.getNodeByAddress(this.getAddress().substring(0,this.getAddress().length()-1)+"2") != null) {
			// getAddress() must be non-empty, since substring(0, length-1) throws on an empty
			// string. For "ABC1" the partner key is "ABC2". The lookup runs once for the test and
			// again for the wrap.
			partnerNode = new SwitchNode(dataSource.getNodeByAddress(this.getAddress().substring(0,this.getAddress().length()-1)+"2"), context);
		} else {
			// With no partner record, the partner wraps an empty Node2, so getPartnerNode never
			// returns null.
			partnerNode = new SwitchNode(new Node2(), context);
		}
	}
	
	public SwitchNode getPartnerNode() {
		return this.partnerNode;
	}

	@Override
	public void turnOn(final ActionCallback callback) {

		// A disabled node sends nothing and never calls the callback.
		if (!isEnabled()) {
			return;
		}
		
		SceneDataSource sceneDataSource = new SceneDataSource(context);
		// A null list sends the command straight to the partner. An empty but non-null list sends
		// nothing and leaves the callback uncalled.
		TokenList<GroupInfo> sceneList = sceneDataSource.getScenesForMember(partnerNode.getAddress());
		if (sceneList != null) {
			for (GroupInfo scene : sceneList) {
				try {
					// Each scene gets its own request, and each reply containing "200" counts as
					// one success.
					RequestQueue rq = new RequestQueue(context, "/nodes/"+scene.getAddress()+"/cmd/DON", new MessageListener() {

						@Override
						public void onMessage(String result) {
							if (callback != null) {
								if (result.contains("200")) {
									callback.onSuccess();
								} else {
									callback.onFailure();
								}
							}
						}
					});
					rq.start();
				} catch (NullPointerException e) {
					// A NullPointerException while building or starting a request is reported as a
					// failure for that scene, and the loop continues with the next scene.
					AgaveLogger.debug("ISYSensorNode","Node update failure");
					if (callback != null) {
						callback.onFailure();
					}
				}
			}
		} else {
			try {
				RequestQueue rq = new RequestQueue(context, "/nodes/"+partnerNode.getAddress()+"/cmd/DON", new MessageListener() {

					@Override
					public void onMessage(String result) {
						if (callback != null) {
							if (result.contains("200")) {
								callback.onSuccess();
							} else {
								callback.onFailure();
							}
						}
					}
				});
				rq.start();
			} catch (NullPointerException e) {
				AgaveLogger.debug("ISYSensorNode","Node update failure");
				if (callback != null) {
					callback.onFailure();
				}
			}
		}
		
	}
	
	@Override
	public void turnOff(final ActionCallback callback) {

		// Mirrors turnOn with DOF: the same disabled check, the same routing through the partner's
		// scenes and the same per-reply callbacks.
		if (!isEnabled()) {
			return;
		}
		
		SceneDataSource sceneDataSource = new SceneDataSource(context);
		TokenList<GroupInfo> sceneList = sceneDataSource.getScenesForMember(partnerNode.getAddress());
		if (sceneList != null) {
			for (GroupInfo scene : sceneList) {
				try {
					RequestQueue rq = new RequestQueue(context, "/nodes/"+scene.getAddress()+"/cmd/DOF", new MessageListener() {

						@Override
						public void onMessage(String result) {
							if (callback != null) {
								if (result.contains("200")) {
									callback.onSuccess();
								} else {
									callback.onFailure();
								}
							}
						}
					});
					rq.start();
				} catch (NullPointerException e) {
					AgaveLogger.debug("ISYSensorNode","Node update failure");
					if (callback != null) {
						callback.onFailure();
					}
				}
			}
		} else {
			try {
				RequestQueue rq = new RequestQueue(context, "/nodes/"+partnerNode.getAddress()+"/cmd/DOF", new MessageListener() {

					@Override
					public void onMessage(String result) {
						if (callback != null) {
							if (result.contains("200")) {
								callback.onSuccess();
							} else {
								callback.onFailure();
							}
						}
					}
				});
				rq.start();
			} catch (NullPointerException e) {
				AgaveLogger.debug("ISYSensorNode","Node update failure");
				if (callback != null) {
					callback.onFailure();
				}
			}
		}
		
	}
	
	@Override
	public Boolean isOn() {
		// Reads this node's ST, not the partner's. Any positive value means on, and a missing ST
		// means off.
		PropertyInfo pi = this.getProperty("ST");
		
		if (pi != null) {
			return getProperty("ST").getValue() > 0 ? true : false;
		} else {
			return false;
		}
	}
}
