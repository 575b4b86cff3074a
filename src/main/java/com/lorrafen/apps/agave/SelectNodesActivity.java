/*
 * Binds the two row kinds of a favorites picker: primary rows are nodes and secondary rows are
 * scenes, each looked up by the address in cursor column 2. Every bind reads the current favorite
 * state from FavoritesDataSource and attaches a click listener that deletes or inserts that
 * favorite. The listener then calls notifyDataSetChanged on the inherited adapter, so the row
 * rebinds with the flipped bookmark icon and the opposite listener. The adapter, iconMapper and
 * intentExtras are inherited from BaseSelectNodesActivity.
 */
package com.lorrafen.apps.agave;

import android.database.Cursor;
import android.view.View;

import com.lorrafen.apps.agave.adapter.cursor.CursorRecyclerAdapter;
import com.lorrafen.apps.agave.viewholder.GenericViewHolder;
import com.lorrafen.apps.agave.viewholder.NodeViewHolder2;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.objects.DimmerNode;
import com.lorrafen.apps.agave.objects.SwitchScene;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agaveshared.device.DeviceType;

public class SelectNodesActivity extends BaseSelectNodesActivity {

    private static String TAG = "SelectNodesActivity";

    @Override
    protected CursorRecyclerAdapter.ItemBinder createPrimaryColumns() {
        return new CursorRecyclerAdapter.ItemBinder() {
            @Override
            public void bindView(final GenericViewHolder aViewHolder, Cursor aCursor) {
                // Data sources are opened on each bind, and the click listeners capture these
                // instances, so a click acts through the source created when its row was last
                // bound.
                final FavoritesDataSource favorites = new FavoritesDataSource(getBaseContext());
                final NodeDataSource dataSource = new NodeDataSource(getBaseContext());
                final NodeViewHolder2 holder = new NodeViewHolder2(aViewHolder);
                final DimmerNode node = new DimmerNode(dataSource.getNodeByAddress(aCursor.getString(2)), getBaseContext());

                // Set name and status image accordingly
                if (node.getFamily() == 1 && node.getType().startsWith("4")) {
                    holder.name.setText(node.getCustomName());
                } else {
                    holder.name.setText(node.getShortName(20));
                }
                // Family 4 icons are picked by the DeviceType subtype code alone; other families
                // pass the whole DeviceType to getIconForType.
                if (node.getFamily() == 4) {
                    holder.image.setImageResource(iconMapper.getIconForCode(node.getAddress(), new DeviceType(node.getType()).getSubtype()));
                } else {
                    holder.image.setImageResource(iconMapper.getIconForType(node.getAddress(), new DeviceType(node.getType())));
                }
                holder.image.setBackgroundResource(R.drawable.icon_blank);

                // If favorite exists, set image and onClick to delete favorite
                if (favorites.getFavoriteByAddress(node.getAddress()) != null) {
                    holder.favorite.setImageResource(R.drawable.ic_bookmark_48dp);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(holder.itemView);
                            favorites.deleteFavoriteByAddress(node.getAddress());
                            // Rebinding rereads the favorite, so the same row now takes the insert
                            // branch.
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    holder.favorite.setImageResource(R.drawable.ic_bookmark_outline_48dp);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(holder.itemView);
                            // The favorite is stored with a category number taken from the node
                            // type: types beginning "1." or "2." are both stored as 1.
                            if (node.getType().startsWith("1.") || node.getType().startsWith("2.")) {
                                favorites.insertFavorite(node.getAddress(), 1);
                            } else {
                                // Otherwise the category is the integer before the first dot, so
                                // type "5.3.1" gives substring(0, 1) = "5" and category 5; the
                                // type must contain a dot and start with digits, or substring or
                                // parseInt throws.
                                favorites.insertFavorite(node.getAddress(), Integer.parseInt(node.getType().substring(0, node.getType().indexOf("."))));
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public int getLayoutResId() {
                // Both binders inflate the same row layout, so nodes and scenes differ only in
                // icon and name.
                return R.layout.item_select_node;
            }
        };
    }

    @Override
    protected CursorRecyclerAdapter.ItemBinder createSecondaryColumns() {
        return new CursorRecyclerAdapter.ItemBinder() {
            @Override
            public void bindView(final GenericViewHolder aViewHolder, Cursor aCursor) {
                final FavoritesDataSource favorites = new FavoritesDataSource(getBaseContext());
                final SceneDataSource sceneSource = new SceneDataSource(getBaseContext());
                final NodeViewHolder2 holder = new NodeViewHolder2(aViewHolder);
                // Scenes are looked up in SceneDataSource by the address in cursor column 2 and
                // always get the special-code icon 0.
                final SwitchScene scene = new SwitchScene(sceneSource.getScene(aCursor.getString(2)), getBaseContext());

                holder.name.setText(scene.getShortName(20));
                holder.image.setImageResource(iconMapper.getIconForSpecialCode(scene.getAddress(), 0));
                holder.image.setBackgroundResource(R.drawable.icon_blank);

                if (favorites.getFavoriteByAddress(scene.getAddress()) != null) {
                    holder.favorite.setImageResource(R.drawable.ic_bookmark_48dp);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(holder.itemView);
                            favorites.deleteFavoriteByAddress(scene.getAddress());
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    holder.favorite.setImageResource(R.drawable.ic_bookmark_outline_48dp);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(holder.itemView);
                            // Scene favorites are always stored with category 0, unlike nodes.
                            favorites.insertFavorite(scene.getAddress(), 0);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public int getLayoutResId() {
                return R.layout.item_select_node;
            }
        };
    }

    @Override
    protected void onDataChanged(String aChangedObject) {
        // Refreshes only when intentExtras is set; otherwise change notifications are ignored.
        if (intentExtras != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
