/*
 * Lets a scene be commanded. turnOn, brighten, dim and turnOff each send one RequestQueue request
 * to this scene's address with a command word, and report through the callback by whether the
 * reply contains "200". Unlike SwitchNode, there is no enabled check and no routing through other
 * scenes. save keeps the custom name store in step with the scene's custom name.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.CustomNameDataSource;
import com.lorrafen.apps.agave.net.RequestQueue;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.GroupInfo;
import com.lorrafen.lib.callback.MessageListener;

public class SwitchScene extends GroupInfo {
	private final Context context;
	
	public SwitchScene(GroupInfo scene, Context context) {

		super(scene);

		this.context = context;
		
	}
	
	/**
	 * A NullPointerException while building or starting the request is logged and reported to the
	 * callback as a failure.
	 */
	public void turnOn(final ActionCallback callback) {

		try {
			RequestQueue rq = new RequestQueue(context, "/nodes/"+this.getAddress()+"/cmd/DON", new MessageListener() {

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
			 AgaveLogger.debug("ISYSwitchScene","Scene update failure");
			 e.printStackTrace();
			if (callback != null) {
				
				callback.onFailure();
			}
		}
	}

	/**
	 * Same request and reply handling as turnOn, with the BRT command word; dim below uses DIM the
	 * same way.
	 */
	public void brighten(final ActionCallback callback) {
		try {
			RequestQueue rq = new RequestQueue(context, "/nodes/"+this.getAddress()+"/cmd/BRT", new MessageListener() {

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
			AgaveLogger.debug("ISYSwitchScene","Scene update failure");
			e.printStackTrace();
			if (callback != null) {

				callback.onFailure();
			}
		}
	}
	
	public void dim(final ActionCallback callback) {
		try {
			RequestQueue rq = new RequestQueue(context, "/nodes/"+this.getAddress()+"/cmd/DIM", new MessageListener() {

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
			AgaveLogger.debug("ISYSwitchScene","Scene update failure");
			e.printStackTrace();
			if (callback != null) {

				callback.onFailure();
			}
		}
	}
	
	public void turnOff(final ActionCallback callback) {
		
		try {
			RequestQueue rq = new RequestQueue(context, "/nodes/"+this.getAddress()+"/cmd/DOF", new MessageListener() {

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
			AgaveLogger.debug("ISYSwitchScene","Scene update failure");
			if (callback != null) {
				callback.onFailure();
			}
		}
    }

	/**
	 * Same rule as SwitchNode.save: a custom name equal to the name, or an empty one, deletes the
	 * stored row; otherwise a row is inserted or updated. Here the Entry methods are used, and
	 * callback must be non-null.
	 */
	public void save(ActionCallback callback) {
		CustomNameDataSource nameDataSource = new CustomNameDataSource(context);
		
		if (this.getCustomName().equals(this.getName()) || this.getCustomName().equals("")) {
			AgaveLogger.debug("ISYSwitchScene","SAVE DELETE");
			nameDataSource.deleteEntry(this);
		} else {
			
			if (nameDataSource.findNameByAddress(this.getAddress()) == null) {
				nameDataSource.insertEntry(this);
				AgaveLogger.debug("ISYSwitchScene","SAVE INSERT");
			} else {
				nameDataSource.updateEntry(this);
				AgaveLogger.debug("ISYSwitchScene","SAVE UPDATE");
			}
		}
		callback.onSuccess();
	}

	/**
	 * Returns the scene name, not the custom name that SwitchNode.getLabel shows. index is
	 * ignored.
	 */
	public String getLabel(int index) {
		return this.getName();
	}
}
