/*
 * Lists rooms from RoomDataSource or, when started with extras, the member nodes of a single room,
 * in one RecyclerView. Tapping a room starts this same activity again with the room's address
 * under "com.lorrafen.intent.CATEGORY", so one class serves both levels. With rooms access and a
 * token other than "portal", the options menu offers adding nodes to a room through
 * SelectRoomNodesActivity. On the room list it instead offers requesting a new room and toggling a
 * delete mode that rebuilds the list with delete controls. onResume reloads whichever level is
 * showing through onDataChanged.
 */
package com.lorrafen.apps.agave;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.adapters.NodeRecyclerAdapter;
import com.lorrafen.apps.agave.adapters.RoomAdapter;
import com.lorrafen.apps.agave.net.SoapClient;
import com.lorrafen.apps.agave.data.store.RoomDataSource;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.DialogHelper;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.lib.list.info.ConnectionInfo;

import java.util.Vector;

public class RoomsActivity extends MainActivity {

    private RecyclerView roomsView;
    private RecyclerView.Adapter adapter;
    private RoomDataSource roomStore;
    /**
     * Non-null extras choose single-room mode everywhere in the class; the value is read once in
     * onCreate and never changed.
     */
    private Bundle extras;
    private View searchMenu;
    /**
     * Passed to RoomAdapter on each loadRooms call; it flips only after the user confirms the
     * toggle dialog.
     */
    private boolean deleteMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContentLayout(R.layout.activity_nodes);

        extras = getIntent().getExtras();
        roomsView = findViewById(R.id.recyclerView);
        roomStore = new RoomDataSource(this);
        searchMenu = findViewById(R.id.searchMenu);
        searchMenu.setVisibility(View.GONE);
        deleteMode = false;

        // Any extras at all switch the screen to one room's members, read from
        // "com.lorrafen.intent.CATEGORY". Callers showing the room list must start it with no
        // extras.
        if(extras != null) {
            loadCategory();
        }
        else {
            setTitleWithProfile("Rooms");
            loadRooms();
        }

        // Show a grid instead of a list in Landscape mode.
        LinearLayoutManager layoutManager = isLandscape() && isTablet()
                ? new GridLayoutManager(this, 2)
                : new LinearLayoutManager(this);
        // GridLayoutManager extends LinearLayoutManager, so one variable can hold either. The grid
        // is used only when the device is both in landscape and a tablet, so a phone in landscape
        // keeps a single column.
        roomsView.setLayoutManager(layoutManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        analytics.trackScreen("RoomsActivity");
        analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

        // Reloads on every resume, so rooms or members changed on another screen appear on return;
        // on first start this repeats the load that onCreate just did.
        onDataChanged(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AgaveLogger.debug("RoomsActivity", "onCreateOptionsMenu");

        // Without rooms access nothing is inflated here, and the menu gets only what the parent
        // class adds.
        if (FeatureAuthManager.getInstance(this).hasRoomsAccess(false, false)) {
            getMenuInflater().inflate(R.menu.refresh_menu, menu);
            AgaveApplication.getInstance().menu = menu;
            // A null token or the value "portal" adds no room items and leaves menuAddOption as
            // refresh_menu declares it.
            if (AgaveApplication.getInstance().token != null && !AgaveApplication.getInstance().token.equals("portal")) {
                if (extras != null) {
                    MenuItem addItem = menu.findItem(R.id.menuAddOption);
                    addItem.setVisible(true);
                    // getSubMenu must return non-null, so menuAddOption needs a submenu in
                    // refresh_menu; items are appended in order, which is why getItem(0) to
                    // getItem(2) match devices, scenes and sensors.
                    SubMenu subMenu = addItem.getSubMenu();
                    subMenu.add(0, R.id.isy_room_add_device, 0, R.string.devices);
                    subMenu.getItem(0).setIcon(R.drawable.ic_add_48dp);
                    subMenu.add(0, R.id.isy_room_add_scene, 0, R.string.scenes);
                    subMenu.getItem(1).setIcon(R.drawable.ic_add_scene_48dp);
                    subMenu.add(0, R.id.isy_room_add_sensor, 0, R.string.sensors);
                    subMenu.getItem(2).setIcon(R.drawable.ic_auto_detect_48dp);
                } else {
                    MenuItem addItem = menu.findItem(R.id.menuAddOption);
                    addItem.setVisible(true);
                    // The delete toggle appears only on the room list and is always shown as an
                    // action.
                    addItem = menu.add(0, R.id.isy_room_toggle_delete, 0, R.string.toggle_remove);
                    addItem.setIcon(R.drawable.ic_remove_circle_48dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(FeatureAuthManager.getInstance(this).hasRoomsAccess(false, false))
        {
            // Built for every selection even when no case uses it. In room mode it carries the
            // current room's address under NodeFolder, and each add case below adds the node
            // category to choose from.
            final Intent intent = new Intent(this, SelectRoomNodesActivity.class);
            if(extras != null) {
                intent.putExtra("com.lorrafen.intent.NodeFolder", extras.getString("com.lorrafen.intent.CATEGORY"));
            }

            switch (item.getItemId()) {
                case R.id.menuAddOption:
                    ButtonFeedback.getInstance(this).playClickFeedback(item.getActionView());
                    // In room mode this item only opens its submenu; on the room list it asks for
                    // a new room.
                    if(extras == null) {
                        DialogHelper.requestNewRoom(RoomsActivity.this, new SoapClient.ResponseCallback() {
                            @Override
                            public void onResponse(String result) {
                                // The request counts as successful when the response contains
                                // "200" anywhere. Toasts go through runOnUiThread so they show on
                                // the UI thread whichever thread delivers the callback.
                                if(result.contains("200")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getBaseContext(), R.string.room_request_sent, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getBaseContext(), R.string.room_request_failed, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                    }
                    break;
                case R.id.isy_room_add_device:
                    ButtonFeedback.getInstance(this).playClickFeedback(item.getActionView());
                    intent.putExtra("com.lorrafen.intent.CATEGORY", "Switches/Dimmers");
                    startActivity(intent, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
                    break;
                case R.id.isy_room_add_scene:
                    ButtonFeedback.getInstance(this).playClickFeedback(item.getActionView());
                    intent.putExtra("com.lorrafen.intent.CATEGORY", "Scenes");
                    startActivity(intent, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
                    break;
                case R.id.isy_room_add_sensor:
                    ButtonFeedback.getInstance(this).playClickFeedback(item.getActionView());
                    intent.putExtra("com.lorrafen.intent.CATEGORY", "Sensors/Security");
                    startActivity(intent, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
                    break;
                case R.id.isy_room_toggle_delete:
                    ButtonFeedback.getInstance(this).playClickFeedback(item.getActionView());
                    AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
                    // The message depends on the current mode, so the same item describes either
                    // leaving or entering delete mode.
                    if(deleteMode) {
                        dbuilder.setMessage(R.string.rooms_remove_delete);
                    }
                    else {
                        dbuilder.setMessage(R.string.rooms_enable_delete);
                    }

                    dbuilder.setCancelable(false);
                    dbuilder.setIcon(R.drawable.icon_default_agave);

                    LayoutInflater inflater = getLayoutInflater();
                    View title = inflater.inflate(R.layout.alert_dialog_title, null);
                    TextView titleTV = ((TextView)title.findViewById(R.id.dialog_title_text));
                    titleTV.setText(R.string.dialog_room_controls);
                    dbuilder.setCustomTitle(title);

                    dbuilder.setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // The mode flips only on Continue, and loadRooms then builds a new
                            // adapter with the new mode; Cancel leaves both unchanged.
                            deleteMode = !deleteMode;
                            loadRooms();
                        }
                    });
                    dbuilder.setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    dbuilder.show();
                    break;
            }
        }
        // Every item, handled here or not, is still passed to the parent afterwards.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDataChanged(String result) {
        // Wrapped in runOnUiThread so a reload can be triggered from any thread; the result
        // argument is not used.
        runOnUiThread(new Runnable() {
            public void run() {
                if(extras != null) {
                    // In room mode the scroll position is saved from the layout manager before a
                    // new adapter replaces the old one, and restored afterwards, so a refresh does
                    // not jump to the top. The room list gets no such restore.
                    Parcelable parcelable = roomsView.getLayoutManager().onSaveInstanceState();
                    loadCategory();
                    roomsView.getLayoutManager().onRestoreInstanceState(parcelable);
                }
                else {
                    loadRooms();
                }
            }
        });
    }

    private void loadRooms() {
        // Each call reads every folder from roomStore again and builds a new RoomAdapter from that
        // list.
        Vector<ConnectionInfo> folders = roomStore.getAllFolders();

        adapter = new RoomAdapter(folders, R.layout.item_room, deleteMode);
        ((RoomAdapter)adapter).setSelectedBackground(R.drawable.item_bg);
        ((RoomAdapter)adapter).setListener(new RoomAdapter.OnFolderActionListener() {
            @Override
            public void onItemClick(View v, ConnectionInfo item) {
                ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(v);
                AgaveLogger.info("RoomsActivity", "Starting RoomsActivity for " + item.getAddressText());
                Intent nodeMembersIntent = new Intent(getBaseContext(), RoomsActivity.class);
                // The folder address, not its name, is passed; the new instance's loadCategory
                // uses it both for the members query and for the title lookup.
                nodeMembersIntent.putExtra("com.lorrafen.intent.CATEGORY", item.getAddress());
                startActivity(nodeMembersIntent, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(RoomsActivity.this).toBundle());
            }

            @Override
            public void onItemDelete(View v, ConnectionInfo item) {
                ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(v);
                // The response text is ignored; any reply leads to the notify below.
                DialogHelper.deleteRoom(RoomsActivity.this, item, new SoapClient.ResponseCallback() {
                    @Override
                    public void onResponse(String result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the existing adapter is notified. The folder list is not
                                // read again from roomStore here.
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        });
        roomsView.setAdapter(adapter);
    }

    private void loadCategory() {
        // One address drives both queries, so the members listed and the title shown come from the
        // same room.
        String folderAddress = extras.getString("com.lorrafen.intent.CATEGORY");

        Cursor members = roomStore.getMembersByFolder(folderAddress);
        ConnectionInfo folder = roomStore.getFolderByAddress(folderAddress);

        adapter = new NodeRecyclerAdapter(members, this);
        // The title comes from the stored folder, so the address must match a folder in roomStore
        // for folder to be usable here.
        setTitleWithProfile(folder.getName());
        roomsView.setAdapter(adapter);
    }
}
