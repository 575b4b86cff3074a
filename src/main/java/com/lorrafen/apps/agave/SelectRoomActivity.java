/*
 * Lists every room folder so that one node or scene, whose address arrives in the NodeFolder
 * intent extra, can be moved into a room. The CATEGORY extra picks the binder: "Scenes" binds rows
 * against the scene with that address, and anything else binds against the node. Both binders mark
 * the room equal to the item's parent and, on click, open DialogHelper.assignToRoom and refresh
 * the list when the response comes back. The binders read roomInfos, nodeRepository and
 * sceneRepository, which onResume creates afresh, not onCreate. The options menu can send a
 * request for a new room, and the floating menu button hides on scroll to the end or while the
 * keyboard is up.
 */
package com.lorrafen.apps.agave;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.adapter.cursor.CursorRecyclerAdapter;
import android.support.v7.widget.DividerItemDecoration;
import com.lorrafen.apps.agave.viewholder.GenericViewHolder;
import com.lorrafen.apps.agave.viewholder.RoomViewHolder;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.RoomDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.net.SoapClient;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.DialogHelper;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.model.GroupInfo;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.lib.list.info.ConnectionInfo;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class SelectRoomActivity extends MainActivity {

    protected int displayMode = 1;
    private IconMapper iconMapper;

    private RecyclerView recyclerView;
    /**
     * Address of the node or scene being placed, read from the NodeFolder extra in loadAdapter; it
     * stays null when there are no extras.
     */
    private String nodeFolder;
    private RecyclerView.Adapter adapter;
    private View searchMenuView;
    private FloatingActionMenu floatingMenu;
    /**
     * Recreated on every onResume and read by both binders and the title lookup.
     */
    private RoomDataSource roomInfos;
    private NodeDataSource nodeRepository;
    private SceneDataSource sceneRepository;
    /**
     * Set true while the soft keyboard is visible and false once it hides.
     */
    private boolean isOnline;
    /**
     * Intent extras captured in onCreate; null when the activity was started without extras.
     */
    private Bundle extras;

    /**
     * Both binders are rebuilt by each loadAdapter call, and only one is handed to the adapter.
     */
    private CursorRecyclerAdapter.ItemBinder nodeFactory;
    private CursorRecyclerAdapter.ItemBinder sceneFactory;

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        setupContentLayout(R.layout.activity_nodes);

        // setup activity helper
        iconMapper = new IconMapper(this);

        extras = getIntent().getExtras();

        // setup the recyclerview
        recyclerView = findViewById(R.id.recyclerView);

        // setup search menu view
        searchMenuView = findViewById(R.id.searchMenu);
        // Hidden up front; nothing in this activity shows it again.
        searchMenuView.setVisibility(View.GONE);

        // Without extras no adapter is attached, so the list stays empty.
        if (extras != null) {
            loadAdapter();
        }

        RecyclerView.LayoutManager layoutManager;

        // two columns on landscape tablets, a single list otherwise
        if (isLandscape() && isTablet()) {
            layoutManager = new GridLayoutManager(this, 2);
        } else {
            layoutManager = new LinearLayoutManager(this);
        }
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Skips the visibility check while the adapter holds no rows.
                if (recyclerView.getAdapter().getItemCount() != 0) {

                    // last completely visible item position
                    int fvip = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

                    // first completely visible item position
                    int lvip = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

                    // Despite the names, fvip is the last fully visible position and lvip the
                    // first. hideMenuButton runs only when the list is scrolled off its first item and the last
                    // item is fully shown. For example, 10 items with positions 3 to 9 visible
                    // runs hideMenuButton. Every other state calls showMenuButton, including a short list showing position
                    // 0.
                    if (lvip != 0 && fvip != -1 && fvip == recyclerView.getAdapter().getItemCount() - 1) {

                        if (floatingMenu != null) {
                            floatingMenu.hideMenuButton(true);
                        }
                    } else {
                        if (floatingMenu != null) {
                            floatingMenu.showMenuButton(true);
                        }
                    }
                }
            }

        });
        // A vertical divider is drawn between rows under either layout manager.
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen is reported under the name "BaseSelectNodesActivity", not this class's name.
        analytics.trackScreen("BaseSelectNodesActivity");
        analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

        // Fresh data sources on every resume; the binders use these instances when rows bind.
        roomInfos = new RoomDataSource(this);
        nodeRepository = new NodeDataSource(this);
        sceneRepository = new SceneDataSource(this);

        // update title
        try {
            // A "Scenes" category titles the screen with the scene's name and anything else with
            // the node's name. A missing extra or a failed lookup throws into the catch and leaves
            // the title unchanged, and the trace is printed only while the application's paused
            // flag is set.
            if (extras.getString("com.lorrafen.intent.CATEGORY").equals("Scenes")) {
                setTitleWithProfile(sceneRepository.getScene(nodeFolder).getName());
            } else {
                setTitleWithProfile(nodeRepository.getNodeByAddress(nodeFolder).getName());
            }
        } catch (Exception e) {
            if (AgaveApplication.getInstance().paused) {
                e.printStackTrace();
            }
        }

        // While the keyboard is up the floating menu button is hidden, and it returns when the
        // keyboard closes; floatingMenu may be null, hence the guards.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                if (isVisible) {
                    isOnline = true;
                    if (floatingMenu != null) {
                        floatingMenu.hideMenuButton(true);
                    }
                } else {
                    isOnline = false;
                    if (floatingMenu != null) {
                        floatingMenu.showMenuButton(true);
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AgaveLogger.debug("BaseSelectNodesActivity", "onCreateOptionsMenu");

        // When the feature check fails no menu items are added, but super still runs.
        if (FeatureAuthManager.getInstance(SelectRoomActivity.this).isFeatureEnabled(false, false)) {
            getMenuInflater().inflate(R.menu.refresh_menu, menu);

            AgaveApplication.getInstance().menu = menu;

            // show the add option unless the token is the portal one
            if (AgaveApplication.getInstance().token != null) {
                if (!AgaveApplication.getInstance().token.equals("portal")) {
                    MenuItem item = menu.findItem(R.id.menuAddOption);
                    item.setVisible(true);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (FeatureAuthManager.getInstance(SelectRoomActivity.this).isFeatureEnabled(false, false)) {
            final Intent selectRoomNodesIntent = new Intent(this, SelectRoomNodesActivity.class);

            if (item.getItemId() == R.id.menuAddOption) {
                ButtonFeedback.getInstance(this).playClickFeedback(item.getActionView());
                // Each tap on the add option asks DialogHelper for a new room request; any
                // response containing "200" anywhere counts as success, and every other response
                // counts as failure.
                DialogHelper.requestNewRoom(this, new SoapClient.ResponseCallback() {
                    @Override
                    public void onResponse(String aResult) {
                        if (aResult.contains("200")) {
                            // runOnUiThread keeps the Toast on the UI thread whichever thread
                            // delivers the response.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getBaseContext(), R.string.room_request_sent, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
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
        }
        // super runs for every item, including the add option.
        return super.onOptionsItemSelected(item);
    }

    private void loadAdapter() {
        // loadAdapter needs non-null extras holding CATEGORY: extras is dereferenced before the
        // try, and a null category makes the equals call below throw.
        String intentCategory = extras.getString("com.lorrafen.intent.CATEGORY");
        try {
            intentCategory = extras.getString("com.lorrafen.intent.CATEGORY");
            nodeFolder = extras.getString("com.lorrafen.intent.NodeFolder");
        } catch (Exception aE) {
            aE.printStackTrace();
        }

        // setup item binders
        nodeFactory = createRoomFactory();
        sceneFactory = createSceneFactory();

        // Both categories list the same folder cursor from queryFolders; only the binder differs,
        // so scenes and nodes see identical room rows.
        RoomDataSource roomSource = new RoomDataSource(this);
        if (intentCategory.equals("Scenes")) {
            adapter = new CursorRecyclerAdapter(roomSource.queryFolders(), this, sceneFactory);
        } else {
            adapter = new CursorRecyclerAdapter(roomSource.queryFolders(), this, nodeFactory);
        }
        // Each call replaces the adapter and its cursor, which is how onDataChanged refreshes the
        // rows.
        recyclerView.setAdapter(adapter);
    }

    private CursorRecyclerAdapter.ItemBinder createRoomFactory() {
        return new CursorRecyclerAdapter.ItemBinder() {
            @Override
            public void bindView(final GenericViewHolder aViewHolder, Cursor aCursor) {
                final RoomViewHolder holder = new RoomViewHolder(aViewHolder);
                // The room is looked up by the address string in cursor column 1 of the folder
                // query.
                final ConnectionInfo info = roomInfos.getFolderByAddress(aCursor.getString(1));
                // The node is reread on each bind, so the checkmark follows its parent after an
                // assignment.
                final Node2 node = nodeRepository.getNodeByAddress(nodeFolder);

                // set default image
                holder.image.setImageResource(R.drawable.icon_default_agave);
                holder.image.setBackgroundResource(R.drawable.icon_blank);
                // display folder name
                holder.name.setText(info.getName());
                // mark the folder the node currently belongs to
                if (node.getParent() != null && node.getParent().equals(info.getAddressText())) {
                    // Membership compares the node's parent with the folder address, while the row
                    // label shows the folder name.
                    holder.checkmark.setBackgroundResource(R.drawable.ic_check_circle_48dp);
                } else {
                    // Resource 0 clears the checkmark, needed because a recycled row may still
                    // show the mark of another room.
                    holder.checkmark.setBackgroundResource(0);
                }
                // set click listener
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(holder.itemView);
                        // The response text is not inspected; any reply triggers a rebind, which
                        // rereads the node's parent and moves the checkmark.
                        DialogHelper.assignToRoom(SelectRoomActivity.this, node, info, new SoapClient.ResponseCallback() {
                            @Override
                            public void onResponse(String aResult) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                    }
                });
            }

            @Override
            public int getLayoutResId() {
                // Room rows for nodes and scenes share this layout.
                return R.layout.item_node_select_room;
            }
        };
    }

    private CursorRecyclerAdapter.ItemBinder createSceneFactory() {
        return new CursorRecyclerAdapter.ItemBinder() {
            @Override
            public void bindView(final GenericViewHolder aViewHolder, Cursor aCursor) {
                final RoomViewHolder holder = new RoomViewHolder(aViewHolder);
                final ConnectionInfo info = roomInfos.getFolderByAddress(aCursor.getString(1));
                // Same flow as the room binder, with the scene looked up by nodeFolder in place of
                // the node.
                final GroupInfo group = sceneRepository.getScene(nodeFolder);

                // set default image
                holder.image.setImageResource(R.drawable.icon_default_agave);
                holder.image.setBackgroundResource(R.drawable.icon_blank);
                // display folder name
                holder.name.setText(info.getName());
                // mark the folder the scene currently belongs to
                if (group.getParent() != null && group.getParent().equals(info.getAddressText())) {
                    holder.checkmark.setBackgroundResource(R.drawable.ic_check_circle_48dp);
                } else {
                    holder.checkmark.setBackgroundResource(0);
                }
                // set click listener
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(holder.itemView);
                        DialogHelper.assignToRoom(SelectRoomActivity.this, group, info, new SoapClient.ResponseCallback() {
                            @Override
                            public void onResponse(String aResult) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        });
                    }
                });
            }

            @Override
            public int getLayoutResId() {
                return R.layout.item_node_select_room;
            }
        };
    }

    @Override
    protected void onDataChanged(String aChangedObject) {
        // Rebuilds the adapter from scratch, so it has the same need for extras as loadAdapter.
        loadAdapter();
    }

}
