/*
 * Gives a controller node its actions: loading its properties, sending on and off commands,
 * toggling enablement and saving a custom name. Each action uses the Context kept at construction.
 * Commands and enable changes go out as RequestQueue requests, and the reply text decides success
 * or failure. The Node2 constructor also fixes level, the full-scale ST value that getLevelText
 * and getMaxLevel use to read the node's state.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;
import android.database.Cursor;

import com.lorrafen.apps.agave.database.AgaveDatabase;
import com.lorrafen.apps.agave.data.store.CustomNameDataSource;
import com.lorrafen.apps.agave.data.store.PropertyDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.net.RequestQueue;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.device.DeviceType;
import com.lorrafen.apps.agaveshared.model.GroupInfo;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;
import com.lorrafen.lib.callback.MessageListener;
import com.lorrafen.lib.list.TokenList;

public class SwitchNode extends Node2 {
	final Context context;
	private final PropertyDataSource dataSource;
	/**
	 * 255 unless the Node2 constructor finds a 0 to 100 scale. The Cursor constructor always
	 * leaves it at 255.
	 */
	int level = 255;
	
	SwitchNode(Cursor node, Context context) {
		
		this.context = context;
		this.dataSource = new PropertyDataSource(this.context);
		// The column order is fixed: name at 1, address at 2, type at 3, then 6, 7 and 8, and
		// enabled at 10. The address must be set before the properties are loaded below, since
		// they are keyed by it.
		this.setAddress(node.getString(2));
		this.setName(node.getString(1));
		this.setType(node.getString(3));
		this.setElkId(node.getString(6));
		this.setFlag(node.getString(7));
		this.setParent(node.getString(8));
		this.setEnabled(AgaveDatabase.readBoolean(node, 10));

		this.setProperties(dataSource.listNodeProperties(this.getAddress()));
		
	}
	
	public SwitchNode(Node2 node, Context context) {
		
		super(node);
		
		this.context = context;
		this.dataSource = new PropertyDataSource(this.context);
		
		// A Node2 without an address gets no property lookup and keeps level 255.
		if (this.getAddress() != null) {
			this.setProperties(dataSource.listNodeProperties(this.getAddress()));
			
			PropertyInfo statusProperty = this.getProperty("ST");
			if (statusProperty != null) {
				if (statusProperty.getUnit() != null && !statusProperty.getUnit().equals("")) {
					// A two-character unit marks a 0 to 100 scale. Any other non-empty unit keeps
					// 255 unless the device is family 4 with one of the listed subtypes.
					if (statusProperty.getUnit().length() == 2) {
						level = 100;
					} else {
						// special case
						DeviceType thisDeviceType = new DeviceType(node.getType());
						if (this.getFamily() == 4) {
							if (thisDeviceType.getSubtype() == 120 ||
								thisDeviceType.getSubtype() == 121 ||
								thisDeviceType.getSubtype() == 122 ||
								thisDeviceType.getSubtype() == 134) {
								level = 100;
							}
						}
					}
				} else if (statusProperty.getFormatted().contains(statusProperty.getValue()+"")) {
					// With no unit, a formatted text that shows the raw value marks a 0 to 100
					// scale. Value 40 shown as "40%" sets 100, while value 255 shown as "100%"
					// keeps 255.
					level = 100;
				}
			}
		}
	}
	
	/**
	 * The four public commands differ only in the word they pass to sendCommand, so they share its
	 * disabled check, scene routing and reply handling.
	 */
	public void turnOn(final ActionCallback callback) {

		this.sendCommand("DON", callback);
		
    }
    
    public void turnFastOn(final ActionCallback callback) {

    	this.sendCommand("DFON", callback);
    	
    }
    
    public void turnOff(final ActionCallback callback) {

    	this.sendCommand("DOF", callback);
    	
    }
    
    public void turnFastOff(final ActionCallback callback) {
    	
    	this.sendCommand("DFOF", callback);
    	
    }

    private void sendCommand(final String command, final ActionCallback callback) {

    	// A disabled node sends nothing and never calls the callback.
    	if (!isEnabled()) {
    		return;
    	}
    	
    	SceneDataSource sceneDataSource = new SceneDataSource(context);
		// When this node belongs to scenes, each scene gets the command and the callback fires
		// once per reply; an empty list sends nothing. A null list sends the command to the node
		// itself.
		TokenList<GroupInfo> sceneList = sceneDataSource.getScenesForMember(this.getAddress());
		if (sceneList != null) {
			for (GroupInfo scene : sceneList) {
				try {
					RequestQueue rq = new RequestQueue(context, "/nodes/"+scene.getAddress()+"/cmd/"+command, new MessageListener() {

						@Override
						public void onMessage(String result) {
							if (callback != null) {
								// Success needs a non-null reply containing "200"; anything else
								// is a failure.
								if (result != null && result.contains("200")) {
									callback.onSuccess();
								} else {
									callback.onFailure();
								}
							}
						}
					});
					rq.start();
				} catch (NullPointerException e) {
					AgaveLogger.debug("ISYSwitchNode","Node update failure");
					if (callback != null) {
						callback.onFailure();
					}
				}
			}
		} else {
			try {
				RequestQueue rq = new RequestQueue(context, "/nodes/"+this.getAddress()+"/cmd/"+command, new MessageListener() {

					@Override
					public void onMessage(String result) {
						if (callback != null) {
							if (result != null && result.contains("200")) {
								callback.onSuccess();
							} else {
								callback.onFailure();
							}
						}
					}
				});
				rq.start();
			} catch (NullPointerException e) {
				AgaveLogger.debug("ISYSwitchNode","Node update failure");
				if (callback != null) {
					callback.onFailure();
				}
			}
		}
    }

	public Boolean isOn() {
		PropertyInfo pi = this.getProperty("ST");
		
		if (pi != null) {
			return getProperty("ST").getValue() > 0 ? true : false;
		} else {
			return false;
		}
	}

	public String getLevelText() {
		if (this.getProperty("ST") != null) {
			// Full scale reads "ON" and zero reads "OFF". Anything else is a percent cut to a
			// whole number: ST 127 at level 255 gives 12700/255 = 49, shown as "49%".
			if (this.getProperty("ST").getValue() == level) {
				return "ON";
			} else if (this.getProperty("ST").getValue() == 0) {
				return "OFF";
			} else {
				int levelPercent = (this.getProperty("ST").getValue()*100) / level;
				return levelPercent+"%";
			}
		} else {
			return "NA";
		}
	}
	
	public void toggleEnabled(final ActionCallback callback) {

		String enableAction;
		// Requests the opposite of the current state. The local enabled flag is not changed by
		// this method.
		if (this.isEnabled()) {
			enableAction = "disable";
		} else {
			enableAction = "enable";
		}
		
		try {
			RequestQueue rq = new RequestQueue(this.context, "/nodes/"+this.getAddress()+"/"+enableAction, new MessageListener() {

				@Override
				public void onMessage(String result) {
					if (callback != null) {
						if (result != null && result.contains("200")) {
							callback.onSuccess();
						} else {
							callback.onFailure();
						}
					}
				}
			});
			rq.start();
		} catch (NullPointerException e) {
			AgaveLogger.debug("ISYSwitchNode","Node update failure");
			if (callback != null) {
				callback.onFailure();
			}
		}
		
	}

	public void save(ActionCallback callback) {
		CustomNameDataSource nameDataSource = new CustomNameDataSource(context);
		
		// A custom name equal to the node name, or an empty one, needs no stored row, so any
		// existing row is deleted. getCustomName must be non-null here.
		if (this.getCustomName().equals(this.getName()) || this.getCustomName().equals("")) {
			AgaveLogger.debug("ISYSwitchNode","SAVE DELETE");
			nameDataSource.deleteRecord(this);
		} else {
			
			if (nameDataSource.findNameByAddress(this.getAddress()) == null) {
				nameDataSource.insertRecord(this);
				AgaveLogger.debug("ISYSwitchNode","SAVE INSERT");
			} else {
				nameDataSource.updateRecord(this);
				AgaveLogger.debug("ISYSwitchNode","SAVE UPDATE");
			}
		}
		// Called unconditionally, so callback must be non-null here, unlike in the command
		// methods.
		callback.onSuccess();
	}

	/**
	 * The name the rows show: the custom name when one is set, else the controller's name. index
	 * is ignored.
	 */
	public String getLabel(int index) {
		return this.getCustomName();
	}
	
	public int getMaxLevel() {
		return level;
	}
	
}
