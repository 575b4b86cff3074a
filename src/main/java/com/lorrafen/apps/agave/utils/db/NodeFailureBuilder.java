/*
 * Renders a placeholder row for a node that can't be shown normally. It replaces the container's
 * contents with a failure layout (favorite or regular), then shows the node's icon, its name and
 * an error text that includes its type and address. "Send details" loads the node's properties,
 * lists stored nodes whose primary or own address matches, and requests each one's details over
 * the current connection. The joined replies are passed to FileTools.sendEmail once the reply for
 * the last listed node arrives. "Remove" deletes the favorite for that address and starts
 * HomeActivity. bind must run before render, because it sets the deviceType that render reads.
 */
package com.lorrafen.apps.agave.utils.db;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.HomeActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.viewholder.FailedNodeRow;
import com.lorrafen.apps.agave.viewholder.NodeViewHolder;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.PropertyDataSource;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.device.DeviceType;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.lib.callback.MessageListener;
import com.lorrafen.lib.list.ItemList;

public class NodeFailureBuilder {

    private final Context context;
    private final LayoutInflater inflater;
    private final IconMapper iconLoader;
    /**
     * Holds the most recently inflated row; each render replaces it.
     */
    private View view;
    /**
     * Set by bind for each node and read by render to choose the icon subtype.
     */
    private DeviceType deviceType;
    final int timeout = 200;
    /**
     * Selects the favorite layout variant and the shorter refresh interval.
     */
    private Boolean favorite = false;
    private long lastTime = 0;
    private int refreshSeconds = 30;

    public NodeFailureBuilder(Context context, Boolean isFavorites) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null argument leaves favorite false, which avoids unboxing null.
        if (isFavorites!=null) this.favorite = isFavorites;
        if (favorite) refreshSeconds = 15;

        iconLoader = new IconMapper(context);
    }

    public void bind(ViewGroup container, NodeViewHolder holder, final Node2 node) {

        // A null node renders nothing and leaves the container as it was.
        if (node==null) return;

        String nodeType = node.getType();

        deviceType = new DeviceType(nodeType);
        holder.itemView.setBackgroundResource(R.drawable.item_favorite_bg);

        // Starts with an empty note; the note is appended to the body text of the details message.
        render(container,holder,node,"");
    }

    private void render (ViewGroup container, NodeViewHolder nodeHolder, final Node2 node, final String note) {
        if (favorite) {

            view = inflater.inflate(R.layout.item_favorite_node_fail, container, false);

        } else {

            view = inflater.inflate(R.layout.item_node_fail, container, false);
        }
        // clear any existing views
        container.removeAllViews();
        container.addView(view, 0);

        // Declared final so that both click listeners can use its views.
        final FailedNodeRow r = new FailedNodeRow(nodeHolder);

        // The icon is chosen from the node's address together with the subtype parsed from its
        // type string.
        r.image.setImageResource(iconLoader.getIconForCode(node.getAddress(), deviceType.getSubtype()));

        r.name.setText(node.getName());

        final String msg = "ERROR: Nodeserver nodes are not supported.\nType: " + node.getType()
        + "\nAddr: " +  node.getAddress() + "\nPlease Report to Developer";

        r.status.setText(msg);
        r.sendDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context is cast to Activity here. Nothing happens on the click unless the
                // storage permission check passes.
                if (FileTools.hasStoragePermission((Activity) context, true)) {
                    ButtonFeedback.getInstance(context).playClickFeedback(r.sendDetails);

                    PropertyDataSource propertyDataSource = new PropertyDataSource(context);
                    // Loads the stored properties for this address onto the node before the
                    // related nodes are gathered.
                    node.setProperties(propertyDataSource.listNodeProperties(node.getAddress()));
                    final StringBuilder builder = new StringBuilder();

                    // quote the address as an SQL literal
                    String quotedAddress = DatabaseUtils.sqlEscapeString(String.valueOf(node.getAddress()));
                    NodeDataSource dataSource = new NodeDataSource(context);
                    // Matches nodes that have this address as their primary as well as the node
                    // with this address itself, in the sort order from preferences (default
                    // "CustomName").
                    final ItemList<Node2> nodes = dataSource.listNodes("node_primary = " + quotedAddress + " OR node_addr = " + quotedAddress
                            ,AgavePrefs.getCurrentDeviceSort("CustomName", context));
                    if (nodes != null) {
                        for (final Node2 peer : nodes) {
                            // When no connection is registered for the current token, that node
                            // gets no request, and so it sends no reply.
                            if (AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token) != null) {
                                AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token).getClient().request("/nodes/" + peer.getAddress(), 10000, new MessageListener() {
                                    @Override
                                    public void onMessage(String message) {
                                        // Replies can arrive from separate callbacks, so appending
                                        // and the final send are serialized on the shared builder.
                                        // Messages are appended in the order they arrive, not in
                                        // list order.
                                        synchronized (builder) {
                                            builder.append(message);
                                            // send the collected details once the last node has answered
                                            if (peer.getAddress().equals(nodes.get(nodes.size()-1).getAddress())) FileTools.sendEmail(context,
                                                    "support@helpdesk.example", "Agave NodeServer Node", "Node details attached:\n" + note,
                                                    FileTools.writeDetailsFile(builder.toString(), context), "plain/text");
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        // An exception while setting the listener is swallowed; its stack trace is printed only
        // while the application's paused flag is set.
        try {
            r.sendRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FavoritesDataSource favoritesStore = new FavoritesDataSource(context);
                    // The favorite is deleted before HomeActivity starts, so the new screen reads
                    // the list without it.
                    favoritesStore.deleteFavoriteByAddress(node.getAddress());
                    Intent mIntent = new Intent(context, HomeActivity.class);
                    context.startActivity(mIntent);
                }
            });
        } catch (Exception e) {
            if (AgaveApplication.getInstance().paused) e.printStackTrace();
        }
    }
}
