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

import com.lorrafen.apps.agave.data.database.sources.ItemsData;
import com.lorrafen.apps.agave.data.database.sources.NodesData;
import com.lorrafen.apps.agave.data.database.sources.ScenesData;
import com.lorrafen.apps.agave.data.requests.StatusRequests;
import com.lorrafen.apps.agave.fragments.RefreshableFragment;
import com.lorrafen.apps.agave.fragments.elk.ElkOutputFragment;
import com.lorrafen.apps.agave.fragments.nodes.AccessControlFragment;
import com.lorrafen.apps.agave.fragments.nodes.BinarySensorFragment;
import com.lorrafen.apps.agave.fragments.nodes.DefaultNodeFragment;
import com.lorrafen.apps.agave.fragments2.FanLincFragment;
import com.lorrafen.apps.agave.fragments.nodes.GenericNodeFragment;
import com.lorrafen.apps.agave.fragments.nodes.IoLincFragment;
import com.lorrafen.apps.agave.fragments2.MotionSensorFragment;
import com.lorrafen.apps.agave.fragments.nodes.NodeIconFragment;
import com.lorrafen.apps.agave.fragments2.SceneFragment;
import com.lorrafen.apps.agave.fragments2.SmokeBridgeFragment;
import com.lorrafen.apps.agave.fragments2.VariableFragment;
import com.lorrafen.apps.agave.fragments.nodes.ZWave104Fragment;
import com.lorrafen.apps.agave.fragments.nodes.ZWave109Fragment;
import com.lorrafen.apps.agave.fragments.nodes.ZWave147Fragment;
import com.lorrafen.apps.agave.fragments.nodes.ZWave184Fragment;
import com.lorrafen.apps.agave.fragments.nodes.ZWave543Fragment;
import com.lorrafen.apps.agave.fragments.nodes.ZWaveDeviceFragment;
import com.lorrafen.apps.agave.utils.ClickFeedback;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.apps.agave.utils.LogHelper;
import com.lorrafen.apps.agaveshared.device.DeviceType;
import com.lorrafen.apps.agaveshared.model.items.Item;
import com.lorrafen.apps.agaveshared.model.items.Node;
import com.lorrafen.apps.agaveshared.model.items.Scene;

import java.util.List;
import java.util.Vector;

/**
 * Shows the detail view for one item, picked from the intent extras. "Node" wins over "NodeIcon",
 * which wins over "ELK_Output"; with no extras at all, only a text message is shown.
 */
public class DetailsActivity extends BaseActivity {

	private Fragment fragment;
	private RefreshableFragment refreshable;
	private String nodeAddress;
	private String nodeIcon;
	private String elkOutput;
	private ItemsData itemsData;
	private Item item;
	private boolean statusRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_details);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.nodeAddress = extras.getString("Node");
			this.nodeIcon = extras.getString("NodeIcon");
			this.elkOutput = extras.getString("ELK_Output");
			this.itemsData = new ItemsData(this);
			if (nodeAddress != null) {
				// If no item is stored for this address, no fragment is added and no status is
				// requested, so fragment stays null.
				item = this.itemsData.getItem(this.nodeAddress);
				if(item != null) {
					if (item.type.equals(Item.Type.NODE)) {
						// Pick the detail view from the node's family, device type and model info
						NodesData nd = new NodesData(this);
						Node node = nd.getNode(this.nodeAddress);
						DeviceType ndinfo = new DeviceType(node.getType());
						// Default view when no branch below matches, including families other than
						// 1 and 4.
						fragment = new DefaultNodeFragment();
						
						if (node.getFamily() == 1) {
							if (ndinfo.getCategory() == 1 || ndinfo.getCategory() == 2 || ndinfo.getCategory() == 9 || ndinfo.getCategory() == 14) {
								// This check must come before the generic branch, or category 1
								// with subcategory 46 would get GenericNodeFragment.
								if (ndinfo.getCategory() == 1 && ndinfo.getSubCategory() == 46) {
									fragment = new FanLincFragment();
								} else {
									fragment = new GenericNodeFragment();
								}
							} else {							
								if (ndinfo.getCategory() == 7) {
									fragment = new IoLincFragment();
								} else if (ndinfo.getCategory() == 16 && (ndinfo.getSubCategory() == 2 || ndinfo.getSubCategory() == 8 || ndinfo.getSubCategory() == 9 || ndinfo.getSubCategory() == 17)) {
									fragment = new BinarySensorFragment();
								} else if (ndinfo.getCategory() == 16 && (ndinfo.getSubCategory() == 1 || ndinfo.getSubCategory() == 3)) {
									fragment = new MotionSensorFragment();
								} else if (ndinfo.getCategory() == 16 && ndinfo.getSubCategory() == 10) {
									fragment = new SmokeBridgeFragment();
								} else if (ndinfo.getCategory() == 15 && (ndinfo.getSubCategory() == 10 || ndinfo.getSubCategory() == 6)) {
									fragment = new AccessControlFragment();
								} else if (ndinfo.getCategory() == 113) {
									fragment = new GenericNodeFragment();
								}
							}
						} else if (node.getFamily() == 4) {
							// Any exception while reading the type or model info falls back to
							// DefaultNodeFragment below.
							try {
								if (ndinfo.getSubCategory() == 109 || ndinfo.getSubCategory() == 120 || ndinfo.getSubCategory() == 121 || ndinfo.getSubCategory() == 122 || ndinfo.getSubCategory() == 123 || ndinfo.getSubCategory() == 133 || ndinfo.getSubCategory() == 134) {
									if (node.getModelInfo().startsWith("134.259") || node.getModelInfo().startsWith("134.3.6") || node.getModelInfo().startsWith("634.257.")) {
										fragment = new ZWave109Fragment();
									} else {
										fragment = new GenericNodeFragment();
									}
								} else if (((ndinfo.getSubCategory() == 104 || ndinfo.getSubCategory() == 185) && node.getModelInfo().equals("9")) || ((ndinfo.getSubCategory() == 118 || ndinfo.getSubCategory() == 185) && (node.getModelInfo().startsWith("134.258") || node.getModelInfo().startsWith("96.6.1") || node.getModelInfo().startsWith("265.8225")))) {
									fragment = new ZWave104Fragment();
								} else if (ndinfo.getSubCategory() == 111) {
									fragment = new AccessControlFragment();
								} else if (ndinfo.getSubCategory() == 118) {
									fragment = new BinarySensorFragment();
								} else if (ndinfo.getSubCategory() == 147 && node.getModelInfo().equals("11")) {
									fragment = new ZWave147Fragment();
								} else if (ndinfo.getSubCategory() == 184) {
									fragment = new ZWave184Fragment();
								} else if ((ndinfo.getSubCategory() >= 148 && ndinfo.getSubCategory() <= 179) || ndinfo.getSubCategory() == 104 || ndinfo.getSubCategory() == 185 || ndinfo.getSubCategory() == 137 || ndinfo.getSubCategory() == 138) {
									// Model prefixes are tested in order, so a prefix match here
									// wins over the ZWave543 check.
									if (node.getModelInfo().startsWith("265.8194") || node.getModelInfo().startsWith("335.8194") || node.getModelInfo().startsWith("99.18765")) {
										fragment = new MotionSensorFragment();
									} else if (node.getModelInfo().startsWith("543.3.")) {
										fragment = new ZWave543Fragment();
									} else {
										fragment = new ZWaveDeviceFragment();
									}
								} else {
									fragment = new GenericNodeFragment();
								}
							} catch (Exception ex) {
								// Fall back to the default view if the node details cannot be evaluated
								fragment = new DefaultNodeFragment();
								if (AgaveApplication.getInstance().debug) {ex.printStackTrace();}
							}
						}
					} else if (item.type.equals(Item.Type.SCENE)) {
						fragment = new SceneFragment();
					} else if (item.type.equals(Item.Type.VARIABLE)) {
						fragment = new VariableFragment();
					}
					addFragment(R.id.fragment_place, fragment);
					// Status is requested only once, after the fragment is added.
					if (!statusRequested) {
						// Request the current status of the shown item once
						requestStatus();
						statusRequested = true;
					}
				}
			} else if (this.nodeIcon != null){
				fragment = new NodeIconFragment();
				addFragment(R.id.fragment_place, fragment);
			} else if (this.elkOutput != null){
				LogHelper.log("DetailsActivity","ELK OUTPUT");
				fragment = new ElkOutputFragment();
				addFragment(R.id.fragment_place, fragment);
			}
			// The click listener captures mainpage, so it must stay effectively final. Tapping the
			// container moves focus to it.
			LinearLayout mainpage = (LinearLayout) findViewById(R.id.fragment_place);
			mainpage.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
					mainpage.requestFocus();
		        }
			});
		} else {
			// No fragment is placed here, so refreshable stays null and the refresh in onResume
			// ends in the caught NullPointerException.
			LinearLayout mainpage = (LinearLayout) findViewById(R.id.fragment_place);
			TextView mytext = new TextView(this);
			mytext.setText(R.string.no_data_found);
			mytext.setTextSize(40);
			mainpage.addView(mytext);
		}
	}
	
	@Override
	protected void onResume() {
		LogHelper.log("DetailsActivity","onResume");
		super.onResume();
		// onAttachFragment usually sets refreshable first; the field is only a fallback. Every
		// fragment placed here must implement RefreshableFragment, or the cast throws
		// ClassCastException, which is not caught.
		if (refreshable == null) {
			refreshable = (RefreshableFragment) fragment;
		}
		try {
			// A null refreshable, when no fragment was placed, is caught here and only printed in
			// debug builds.
			refreshable.refresh();
		} catch (NullPointerException ex) {
			if (AgaveApplication.getInstance().debug) {ex.printStackTrace();}
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// Keeps the most recently attached fragment; any attached fragment must implement
		// RefreshableFragment.
		refreshable = (RefreshableFragment) fragment;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    LogHelper.log("DetailsActivity","onCreateOptionsMenu");
		FeatureAuthManager fam = FeatureAuthManager.getInstance(this);
		if (fam.hasFullAccess(false, false)) {
			// Only item pages get the menu; icon and ELK output pages get none.
			if (nodeAddress != null) {
			    getMenuInflater().inflate(R.menu.refresh_menu, menu);
			    AgaveApplication.getInstance().optionsMenu = menu;
				// Room selection is offered only for scenes and nodes, and only when a connection
				// type is set and it is not "portal".
				if ((AgaveApplication.getInstance().connectionType != null) && (!AgaveApplication.getInstance().connectionType.equals("portal"))) {
					if (item.type == Item.Type.SCENE || item.type == Item.Type.NODE) {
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
			if (item.getItemId() == R.id.isy_room_select) {
				ClickFeedback nm = ClickFeedback.getInstance(this);
				nm.perform(item.getActionView());
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// If the scene or node name cannot be looked up, the raw address is shown instead.
				try {
					if (this.item.type.equals(Item.Type.SCENE)) {
						ScenesData sd = new ScenesData(getBaseContext());
						builder.setMessage(String.format(getString(R.string.rooms_update_for),sd.getScene(nodeAddress).getName()));
					} else {
						NodesData nd = new NodesData(getBaseContext());
						builder.setMessage(String.format(getString(R.string.rooms_update_for),nd.getNode(nodeAddress).getName()));
					}
				} catch (Exception e) {
					builder.setMessage(String.format(getString(R.string.rooms_update_for),nodeAddress));
				}
				builder.setCancelable(false);
				builder.setIcon(R.drawable.icon_default_agave);
				View tvNewTitle = getLayoutInflater().inflate(R.layout.alert_dialog_title, null);
				TextView title = (TextView) tvNewTitle.findViewById(R.id.dialog_title_text);
				title.setText(R.string.dialog_room_controls);
	            builder.setCustomTitle(tvNewTitle);
	            builder.setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(getBaseContext(), SelectRoomActivity.class);
						intent.putExtra("com.lorrafen.intent.NodeFolder", nodeAddress);
						// The item is read again at click time to choose the category passed to
						// SelectRoomActivity.
						if (itemsData.getItem(nodeAddress).type.equals(Item.Type.SCENE))
							intent.putExtra("com.lorrafen.intent.CATEGORY", "Scenes");
						else
							intent.putExtra("com.lorrafen.intent.CATEGORY", "Switches/Dimmers");
						startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(DetailsActivity.this).toBundle());
					}
				});
				builder.setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
	            builder.show();
		    	return super.onOptionsItemSelected(item);
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void requestStatus() {
		try {
			if (item != null) {
				switch (item.type) {
					case NODE:
						NodesData nodesData = new NodesData(this);
						// Requests status for every node whose node_primary equals this item's
						// address, one request per node.
						List<Node> thenodes = nodesData.getNodes("node_primary='"+item.address+"'", "node_addr");
						for (Node tnode : thenodes) {
							StatusRequests.requestNodeStatus(this, tnode.getAddress(), AgaveApplication.getInstance().connectionType, null);
						}
						break;
					case SCENE:
						ScenesData scenesData = new ScenesData(this);
						Scene thescenes = scenesData.getScene(item.address);
						if (thescenes != null) {
							Vector<String> onnodes = thescenes.getOnNodes();
							Vector<String> offnodes = thescenes.getOffNodes();
							if (onnodes != null && onnodes.size() > 0) {
								for (String onnode : onnodes) {
									StatusRequests.requestNodeStatus(this, onnode, AgaveApplication.getInstance().connectionType, null);
								}
							}
							if (offnodes != null && offnodes.size() > 0) {
								for (String offnode : offnodes) {
									StatusRequests.requestNodeStatus(this, offnode, AgaveApplication.getInstance().connectionType, null);
								}
							}
							// The scene's own status is requested after all of its on and off
							// member nodes.
							StatusRequests.requestNodeStatus(this, thescenes.getAddress(), AgaveApplication.getInstance().connectionType, null);
						}
						break;
					case VARIABLE:
						// A variable address has the form "<a>_<b>", so "1_5" gives 1 and 5. A
						// missing underscore or a non-numeric part throws; the exception is caught
						// below and printed only in debug builds.
						String[] varaddr = item.address.split("_");
						StatusRequests.requestVariableStatus(this,Integer.parseInt(varaddr[0]),Integer.parseInt(varaddr[1]),AgaveApplication.getInstance().connectionType, null);
						break;
					case PROGRAM:
						StatusRequests.requestProgramStatus(this, item.address, AgaveApplication.getInstance().connectionType, null);
						break;
					default:
						break;
				}
			}
		} catch (Exception ex) {
			if (AgaveApplication.getInstance().debug) {ex.printStackTrace();}
		}
	}

	@Override
	protected void onRefresh(String artUrl) {
		// Same refresh as in onResume, but the stack trace is always printed, not only in debug
		// builds.
		if (refreshable == null) {
			refreshable = (RefreshableFragment) fragment;
		}
		try {
			refreshable.refresh();
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
	}

	private void addFragment(int fragplace, Fragment fragment) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.a(fragplace, fragment);
		fragmentTransaction.c();
	}

}
