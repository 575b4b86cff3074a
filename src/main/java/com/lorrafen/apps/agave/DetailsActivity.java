/*
 * Shows the detail screen for one item named by intent extras: an address looked up as a node,
 * scene or variable, an icon list, or an output view. onCreate reads the extras and picks a
 * fragment (for nodes, by family, type, subtype and model string). It adds that fragment to the
 * fragment_place container and asks DataSync once for fresh status of the item. The shown fragment
 * also acts as a Refreshable: onAttachFragment records it, and onResume and onDataChanged call it
 * to redraw. With full access and a node address, the options menu offers a Room action that
 * confirms in a dialog and then opens SelectRoomActivity.
 */
package com.lorrafen.apps.agave;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrafen.apps.agave.data.store.AgaveDeviceDao;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.elk.ElkOutputDetailFragment;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.fragments2.DoorlockFragment;
import com.lorrafen.apps.agave.fragments2.FanLincFragment;
import com.lorrafen.apps.agave.fragments2.IconListFragment;
import com.lorrafen.apps.agave.fragments2.MeteredSwitchFragment;
import com.lorrafen.apps.agave.fragments2.MimoLiteFragment;
import com.lorrafen.apps.agave.fragments2.MotionSensorFragment;
import com.lorrafen.apps.agave.fragments2.MultiSensorFragment;
import com.lorrafen.apps.agave.fragments2.NodeDetailFragment;
import com.lorrafen.apps.agave.fragments2.NodeDetailsFragment;
import com.lorrafen.apps.agave.fragments2.NodeFragment;
import com.lorrafen.apps.agave.fragments2.SceneFragment;
import com.lorrafen.apps.agave.fragments2.SensorDetailFragment;
import com.lorrafen.apps.agave.fragments2.SensorFragment;
import com.lorrafen.apps.agave.fragments2.SimpleSensorFragment;
import com.lorrafen.apps.agave.fragments2.SmokeBridgeFragment;
import com.lorrafen.apps.agave.fragments2.SwitchFragment;
import com.lorrafen.apps.agave.fragments2.VariableFragment;
import com.lorrafen.apps.agave.sync.DataSync;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.apps.agaveshared.device.DeviceType;
import com.lorrafen.apps.agaveshared.model.GroupInfo;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.Target;
import com.lorrafen.lib.list.ItemList;

import java.util.Vector;

public class DetailsActivity extends MainActivity {

	/**
	 * Fragment created in onCreate. It stays null when there are no extras, when the address is
	 * not found, or when the item kind has no detail view here.
	 */
	private Fragment fragment;
	/**
	 * Set by onAttachFragment to the last attached fragment. On first use, onResume and
	 * onDataChanged fall back to fragment.
	 */
	private Refreshable refreshable;
	private String nodeAddress;
	private String nodeIcon;
	private String elkOutput;
	private AgaveDeviceDao itemsData;
	/**
	 * Row found by address in itemsData. It is null when there were no extras, no Node extra or no
	 * match, which disables the Room menu entry and status requests.
	 */
	private Target item;
	/**
	 * Makes requestStatus run at most once from onCreate for this activity instance.
	 */
	private boolean statusRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupContentLayout(R.layout.activity_details);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Extras are checked in the order Node, NodeIcon, ELK_Output, and the first non-null
			// one decides the view. A Node extra therefore wins over the others even when its
			// address is not found.
			this.nodeAddress = extras.getString("Node");
			this.nodeIcon = extras.getString("NodeIcon");
			this.elkOutput = extras.getString("ELK_Output");
			this.itemsData = new AgaveDeviceDao(this);
			if (nodeAddress != null) {
				item = this.itemsData.findByAddress(this.nodeAddress);
				if(item != null) {
					if (item.kind.equals(Target.TargetType.NODE)) {
						// Pick the detail view from the node's family, device type and model info
						NodeDataSource nd = new NodeDataSource(this);
						Node2 node = nd.getNodeByAddress(this.nodeAddress);
						// The numbers compared below come from ndinfo's getType and getSubtype,
						// which are built from the node's type value.
						DeviceType ndinfo = new DeviceType(node.getType());
						// Default view. Family values other than 1 and 4 keep it, and so do family
						// 1 nodes that match no branch.
						fragment = new NodeDetailFragment();
						
						if (node.getFamily() == 1) {
							if (ndinfo.getType() == 1 || ndinfo.getType() == 2 || ndinfo.getType() == 9 || ndinfo.getType() == 14) {
								// This check must come before the generic branch, or category 1
								// with subcategory 46 would get SwitchFragment.
								if (ndinfo.getType() == 1 && ndinfo.getSubtype() == 46) {
									fragment = new FanLincFragment();
								} else {
									fragment = new SwitchFragment();
								}
							} else {							
								// Example: type 16 with subtype 3 gives MotionSensorFragment,
								// while type 16 with subtype 5 matches none of these branches and
								// keeps NodeDetailFragment.
								if (ndinfo.getType() == 7) {
									fragment = new SensorFragment();
								} else if (ndinfo.getType() == 16 && (ndinfo.getSubtype() == 2 || ndinfo.getSubtype() == 8 || ndinfo.getSubtype() == 9 || ndinfo.getSubtype() == 17)) {
									fragment = new SimpleSensorFragment();
								} else if (ndinfo.getType() == 16 && (ndinfo.getSubtype() == 1 || ndinfo.getSubtype() == 3)) {
									fragment = new MotionSensorFragment();
								} else if (ndinfo.getType() == 16 && ndinfo.getSubtype() == 10) {
									fragment = new SmokeBridgeFragment();
								} else if (ndinfo.getType() == 15 && (ndinfo.getSubtype() == 10 || ndinfo.getSubtype() == 6)) {
									fragment = new DoorlockFragment();
								} else if (ndinfo.getType() == 113) {
									fragment = new SwitchFragment();
								}
							}
						} else if (node.getFamily() == 4) {
							// Any exception while reading the type or model info falls back to
							// NodeDetailFragment below.
							try {
								// Checks run top to bottom and the first match wins. Unlike family
								// 1, a subtype that matches nothing ends in SwitchFragment at the
								// final else.
								if (ndinfo.getSubtype() == 109 || ndinfo.getSubtype() == 120 || ndinfo.getSubtype() == 121 || ndinfo.getSubtype() == 122 || ndinfo.getSubtype() == 123 || ndinfo.getSubtype() == 133 || ndinfo.getSubtype() == 134) {
									// A null model makes startsWith or equals throw
									// NullPointerException, which the catch below turns into
									// NodeDetailFragment.
									if (node.getModel().startsWith("134.259") || node.getModel().startsWith("134.3.6") || node.getModel().startsWith("634.257.")) {
										fragment = new MeteredSwitchFragment();
									} else {
										fragment = new SwitchFragment();
									}
								} else if (((ndinfo.getSubtype() == 104 || ndinfo.getSubtype() == 185) && node.getModel().equals("9")) || ((ndinfo.getSubtype() == 118 || ndinfo.getSubtype() == 185) && (node.getModel().startsWith("134.258") || node.getModel().startsWith("96.6.1") || node.getModel().startsWith("265.8225")))) {
									fragment = new MultiSensorFragment();
								} else if (ndinfo.getSubtype() == 111) {
									fragment = new DoorlockFragment();
								} else if (ndinfo.getSubtype() == 118) {
									fragment = new SensorDetailFragment();
								} else if (ndinfo.getSubtype() == 147 && node.getModel().equals("11")) {
									fragment = new MimoLiteFragment();
								} else if (ndinfo.getSubtype() == 184) {
									fragment = new NodeDetailsFragment();
								} else if ((ndinfo.getSubtype() >= 148 && ndinfo.getSubtype() <= 179) || ndinfo.getSubtype() == 104 || ndinfo.getSubtype() == 185 || ndinfo.getSubtype() == 137 || ndinfo.getSubtype() == 138) {
									if (node.getModel().startsWith("265.8194") || node.getModel().startsWith("335.8194") || node.getModel().startsWith("99.18765")) {
										fragment = new MotionSensorFragment();
									} else if (node.getModel().startsWith("543.3.")) {
										fragment = new NodeFragment();
									} else {
										fragment = new SensorDetailFragment();
									}
								} else {
									fragment = new SwitchFragment();
								}
							} catch (Exception ex) {
								// Fall back to the default view if the node details cannot be evaluated
								fragment = new NodeDetailFragment();
								// The stack trace is printed only while the application's paused
								// flag is set.
								if (AgaveApplication.getInstance().paused) {ex.printStackTrace();}
							}
						}
					} else if (item.kind.equals(Target.TargetType.SCENE)) {
						fragment = new SceneFragment();
					} else if (item.kind.equals(Target.TargetType.VARIABLE)) {
						fragment = new VariableFragment();
					}
					// Null for item kinds other than node, scene and variable. In that case
					// nothing is added and refreshable stays null.
					if (fragment != null) {
						addFragment(R.id.fragment_place, fragment);
					}
					// Runs for any found item, including kinds that got no fragment, such as
					// PROGRAM.
					if (!statusRequested) {
						// Request the current status of the shown item once
						requestStatus();
						statusRequested = true;
					}
				}
			} else if (this.nodeIcon != null){
				fragment = new IconListFragment();
				addFragment(R.id.fragment_place, fragment);
			} else if (this.elkOutput != null){
				AgaveLogger.debug("DetailsActivity","ELK OUTPUT");
				fragment = new ElkOutputDetailFragment();
				addFragment(R.id.fragment_place, fragment);
			}
			// Runs for every extras case, including a Node address with no match. Clicking blank
			// space in the container moves focus onto it.
			LinearLayout mainpage = findViewById(R.id.fragment_place);
			mainpage.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
					mainpage.requestFocus();
		        }
			});
		} else {
			// Without extras, a large message is shown instead of a detail view, and fragment
			// stays null; setTextSize(40) is in scaled pixels.
			LinearLayout mainpage = findViewById(R.id.fragment_place);
			TextView mytext = new TextView(this);
			mytext.setText(R.string.no_data_found);
			mytext.setTextSize(40);
			mainpage.addView(mytext);
		}
	}
	
	@Override
	protected void onResume() {
		AgaveLogger.debug("DetailsActivity","onResume");
		super.onResume();
		// onAttachFragment usually sets refreshable first; the field is only a fallback. Every
		// fragment placed here must implement Refreshable, or the cast throws
		// ClassCastException, which is not caught.
		if (refreshable == null) {
			refreshable = (Refreshable) fragment;
		}
		// When refreshable is still null, as for an item with no fragment, refresh throws
		// NullPointerException. That exception is caught here.
		try {
			refreshable.refresh();
		} catch (NullPointerException ex) {
			if (AgaveApplication.getInstance().paused) {ex.printStackTrace();}
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// Keeps the most recently attached fragment; any attached fragment must implement
		// Refreshable.
		refreshable = (Refreshable) fragment;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    AgaveLogger.debug("DetailsActivity","onCreateOptionsMenu");
		FeatureAuthManager fam = FeatureAuthManager.getInstance(this);
		// Both menu additions require full access and a Node extra; otherwise this method adds
		// nothing itself.
		if (fam.hasFullAccess(false, false)) {
			if (nodeAddress != null) {
			    getMenuInflater().inflate(R.menu.refresh_menu, menu);
			    // Stores the inflated menu in a field of the application singleton.
			    AgaveApplication.getInstance().menu = menu;
				if ((AgaveApplication.getInstance().token != null) && (!AgaveApplication.getInstance().token.equals("portal"))) {
					if (item != null && (item.kind == Target.TargetType.SCENE || item.kind == Target.TargetType.NODE)) {
					    // Room selection is only offered when not connected through the portal
						menu.add(0, R.id.isy_room_select, 0, "Room").setIcon(R.drawable.ic_view_room_grn_48dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					}
				}
			}
		}
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FeatureAuthManager fam = FeatureAuthManager.getInstance(this);
		if (fam.hasFullAccess(false, false)) {
			// Only the Room item is handled here, and only with full access; every other item goes
			// straight to the superclass.
			if (item.getItemId() == R.id.isy_room_select) {
				ButtonFeedback nm = ButtonFeedback.getInstance(this);
				nm.playClickFeedback(item.getActionView());
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The dialog names the scene or node. If the lookup throws, for example on a null
				// result, the raw address is shown instead.
				try {
					if (this.item.kind.equals(Target.TargetType.SCENE)) {
						SceneDataSource sd = new SceneDataSource(getBaseContext());
						builder.setMessage(String.format(getString(R.string.rooms_update_for),sd.getScene(nodeAddress).getName()));
					} else {
						NodeDataSource nd = new NodeDataSource(getBaseContext());
						builder.setMessage(String.format(getString(R.string.rooms_update_for),nd.getNodeByAddress(nodeAddress).getName()));
					}
				} catch (Exception e) {
					builder.setMessage(String.format(getString(R.string.rooms_update_for),nodeAddress));
				}
				builder.setCancelable(false);
				builder.setIcon(R.drawable.icon_default_agave);
				View tvNewTitle = getLayoutInflater().inflate(R.layout.alert_dialog_title, null);
				TextView title = tvNewTitle.findViewById(R.id.dialog_title_text);
				title.setText(R.string.dialog_room_controls);
	            builder.setCustomTitle(tvNewTitle);
	            builder.setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(getBaseContext(), SelectRoomActivity.class);
						intent.putExtra("com.lorrafen.intent.NodeFolder", nodeAddress);
						// The category is decided by looking the address up again when Continue is
						// pressed: SCENE gives "Scenes", any other kind gives "Switches/Dimmers".
						if (itemsData.findByAddress(nodeAddress).kind.equals(Target.TargetType.SCENE))
							intent.putExtra("com.lorrafen.intent.CATEGORY", "Scenes");
						else
							intent.putExtra("com.lorrafen.intent.CATEGORY", "Switches/Dimmers");
						// Starts the room picker with a scene transition animation built from this
						// activity.
						startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(DetailsActivity.this).toBundle());
					}
				});
				builder.setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
	            builder.show();
		    	// Returns the superclass result after showing the dialog, as for every other item.
		    	return super.onOptionsItemSelected(item);
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Asks DataSync to refresh the shown item by its kind. Any exception, such as a malformed
	 * variable path, is caught and printed only while paused is set.
	 */
	private void requestStatus() {
		try {
			if (item != null) {
				switch (item.kind) {
					case NODE:
						NodeDataSource nodesData = new NodeDataSource(this);
						// Syncs every node whose node_primary column equals item.path, in
						// node_addr order.
						ItemList<Node2> thenodes = nodesData.listNodes("node_primary='"+item.path+"'", "node_addr");
						for (Node2 tnode : thenodes) {
							DataSync.syncNodeDetails(this, tnode.getAddress(), AgaveApplication.getInstance().token, null);
						}
						break;
					case SCENE:
						SceneDataSource scenesData = new SceneDataSource(this);
						GroupInfo thescenes = scenesData.getScene(item.path);
						if (thescenes != null) {
							// Member node addresses and group addresses are synced first, then the
							// scene's own address last.
							Vector<String> onnodes = thescenes.getNodeAddresses();
							Vector<String> offnodes = thescenes.getGroupAddresses();
							if (onnodes != null && onnodes.size() > 0) {
								for (String onnode : onnodes) {
									DataSync.syncNodeDetails(this, onnode, AgaveApplication.getInstance().token, null);
								}
							}
							if (offnodes != null && offnodes.size() > 0) {
								for (String offnode : offnodes) {
									DataSync.syncNodeDetails(this, offnode, AgaveApplication.getInstance().token, null);
								}
							}
							DataSync.syncNodeDetails(this, thescenes.getAddress(), AgaveApplication.getInstance().token, null);
						}
						break;
					case VARIABLE:
						// A variable path holds two integers joined by an underscore: "2_7" calls
						// syncVariableValues with 2 and 7. Fewer parts or non-numeric parts throw,
						// and the exception is caught below.
						String[] varaddr = item.path.split("_");
						DataSync.syncVariableValues(this,Integer.parseInt(varaddr[0]),Integer.parseInt(varaddr[1]),AgaveApplication.getInstance().token, null);
						break;
					case PROGRAM:
						DataSync.syncProgram(this, item.path, AgaveApplication.getInstance().token, null);
						break;
					default:
						break;
				}
			}
		} catch (Exception ex) {
			if (AgaveApplication.getInstance().paused) {ex.printStackTrace();}
		}
	}

	@Override
	protected void onDataChanged(String artUrl) {
		if (refreshable == null) {
			refreshable = (Refreshable) fragment;
		}
		try {
			refreshable.refresh();
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Adds rather than replaces, so each call would stack another fragment in the container;
	 * onCreate calls it at most once. commit schedules the transaction, and the fragment's
	 * attachment then sets refreshable through onAttachFragment.
	 */
	private void addFragment(int fragplace, Fragment fragment) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(fragplace, fragment);
		fragmentTransaction.commit();
	}

}
