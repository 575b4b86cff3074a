/*
 * Lists nodes as primary rows and scenes as secondary rows so they can be assigned to one room,
 * whose address is the inherited nodeFolder. Each row shows the name of the room its item
 * currently belongs to. A click opens DialogHelper.assignToRoom for that item and this room, then
 * refreshes the list on the UI thread once the response arrives. onResume creates roomRepository,
 * which the click handlers use, and titles the screen with the room's name.
 */
package com.lorrafen.apps.agave;

import android.database.Cursor;
import android.view.View;

import com.lorrafen.apps.agave.adapter.cursor.CursorRecyclerAdapter;
import com.lorrafen.apps.agave.viewholder.GenericViewHolder;
import com.lorrafen.apps.agave.viewholder.RoomViewHolder;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.RoomDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.net.SoapClient;
import com.lorrafen.apps.agave.objects.DimmerNode;
import com.lorrafen.apps.agave.objects.SwitchScene;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.DialogHelper;
import com.lorrafen.apps.agaveshared.device.DeviceType;
import com.lorrafen.lib.list.info.ConnectionInfo;

public class SelectRoomNodesActivity extends BaseSelectNodesActivity {

    private static String TAG = "SelectRoomNodesActivity";

    /**
     * Created in onResume; click handlers read the target room through it at click time.
     */
    private RoomDataSource roomRepository;

    @Override
    protected void onResume() {
        super.onResume();

        // Any failure, such as an unknown room address, is swallowed and the title stays as it
        // was.
        try {
            roomRepository = new RoomDataSource(this);

            setTitleWithProfile(roomRepository.getFolderByAddress(nodeFolder).getName());
        } catch (Exception e) {}
    }

    @Override
    protected CursorRecyclerAdapter.ItemBinder createPrimaryColumns() {
        return new CursorRecyclerAdapter.ItemBinder() {
            @Override
            public void bindView(final GenericViewHolder aViewHolder, Cursor aCursor) {
                final NodeDataSource dataSource = new NodeDataSource(getBaseContext());
                // A separate RoomDataSource per bind serves only the description lookup.
                RoomDataSource roomSource = new RoomDataSource(getBaseContext());
                final RoomViewHolder holder = new RoomViewHolder(aViewHolder);
                // Rows are keyed by the node address in cursor column 2, wrapped in a DimmerNode.
                final DimmerNode node = new DimmerNode(dataSource.getNodeByAddress(aCursor.getString(2)), getBaseContext());

                // Family 4 nodes get an icon by DeviceType subtype, and all others by the full
                // DeviceType.
                if (node.getFamily() == 4) {
                    holder.image.setImageResource(iconMapper.getIconForCode(node.getAddress(), new DeviceType(node.getType()).getSubtype()));
                } else {
                    holder.image.setImageResource(iconMapper.getIconForType(node.getAddress(), new DeviceType(node.getType())));
                }
                holder.image.setBackgroundResource(R.drawable.icon_blank);

                holder.name.setText(node.getShortName(20));
                // A null or empty parent leaves the description blank. Otherwise the parent is
                // resolved through the room source: a parent matching a stored folder shows that
                // folder's name, and a failed lookup also blanks it.
                if (node.getParent() != null && !node.getParent().equals("")) {
                    try {
                        ConnectionInfo folder = roomSource.getFolderByAddress(node.getParent());
                        holder.description.setText(folder.getName());
                    } catch (Exception aE) {
                        holder.description.setText("");
                    }
                } else {
                    holder.description.setText("");
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(holder.itemView);
                        // The target room is looked up at click time from nodeFolder; the response
                        // text is ignored and any reply rebinds the rows, updating the shown room
                        // names.
                        DialogHelper.assignToRoom(SelectRoomNodesActivity.this, node, roomRepository.getFolderByAddress(nodeFolder), new SoapClient.ResponseCallback() {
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
                // Node and scene rows share this layout.
                return R.layout.item_room_select_node;
            }
        };
    }

    @Override
    protected CursorRecyclerAdapter.ItemBinder createSecondaryColumns() {
        return new CursorRecyclerAdapter.ItemBinder() {
            @Override
            public void bindView(final GenericViewHolder aViewHolder, Cursor aCursor) {
                final SceneDataSource sceneSource = new SceneDataSource(getBaseContext());
                RoomDataSource roomSource = new RoomDataSource(getBaseContext());
                final RoomViewHolder holder = new RoomViewHolder(aViewHolder);
                // Scenes are looked up by the address in cursor column 2 and always get
                // special-code icon 0.
                final SwitchScene scene= new SwitchScene(sceneSource.getScene(aCursor.getString(2)), getBaseContext());

                holder.image.setImageResource(iconMapper.getIconForSpecialCode(scene.getAddress(), 0));
                holder.image.setBackgroundResource(R.drawable.icon_blank);
                holder.name.setText(scene.getShortName(20));
                // Same description rule as node rows: blank for a null or empty parent or a failed
                // room lookup.
                if (scene.getParent() != null && !scene.getParent().equals("")) {
                    try {
                        ConnectionInfo folder = roomSource.getFolderByAddress(scene.getParent());
                        holder.description.setText(folder.getName());
                    } catch (Exception aE) {
                        holder.description.setText("");
                    }
                } else {
                    holder.description.setText("");
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(holder.itemView);
                        // Same assign-and-refresh flow as for nodes, with the scene as the item.
                        DialogHelper.assignToRoom(SelectRoomNodesActivity.this, scene, roomRepository.getFolderByAddress(nodeFolder), new SoapClient.ResponseCallback() {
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
                return R.layout.item_room_select_node;
            }
        };
    }

    @Override
    protected void onDataChanged(String aChangedObject) {
        // Rebinds the rows with the current adapter; each bindView rereads its item and that
        // item's room.
        adapter.notifyDataSetChanged();
    }
}
