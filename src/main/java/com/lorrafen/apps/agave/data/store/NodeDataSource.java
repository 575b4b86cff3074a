/*
 * Reads and writes device nodes in the agave_nodes table, each tagged with the ISY location
 * returned by AgavePrefs.getCurrentIsy. Writes also keep two related stores in step: custom names
 * go through CustomNameDataSource, and property rows go through PropertyDataSource. Each node that
 * is read gets its custom name looked up by address and its properties loaded after the node's
 * cursor is closed. Lookups and listings pass their selection through
 * QueryFilters.buildLocationFilter on node_isy_location. buildNodeCursor builds the list query for
 * both listNodes and queryNodes, choosing one of four SQL shapes from the sort key.
 */
package com.lorrafen.apps.agave.data.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.lorrafen.apps.agave.database.AgaveDatabase;
import com.lorrafen.apps.agave.database.BaseDatabase;
import com.lorrafen.apps.agave.database.QueryFilters;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;
import com.lorrafen.lib.list.ItemList;

import java.util.Vector;

public class NodeDataSource {

    private final BaseDatabase dbHelper;
    private final SQLiteDatabase database;


    /**
     * Tag used for the debug log line that records each SQL string built by buildNodeCursor.
     */
    private String logTag ="NodeDataSource";
    
    
    /**
     * Kept so that every method can read preferences, apply the location filter and create the
     * custom-name and property data sources on demand.
     */
    private final Context context;

    public NodeDataSource(Context context) {
        dbHelper = AgaveDatabase.getInstance(context);
        database = dbHelper.getWritableDatabase();
        this.context = context;
    }

    /**
     * Stores the node's fields and the current ISY location, then saves the custom name only when
     * the insert returned a positive row id. The node's properties are not written here.
     */
    public long addNode(Node2 node) {

        long lrc;

        ContentValues cv = new ContentValues();

        cv.put("node_name", node.getName());
        cv.put("node_addr", node.getAddress());
        cv.put("_type", node.getType());
        cv.put("_node_model", node.getModel());
        cv.put("node_family", node.getFamily());
        cv.put("node_elkid", node.getElkId());
        cv.put("node_flag", node.getFlag());
        cv.put("node_folder", node.getParent());
        cv.put("node_primary", node.getPrimary());
        cv.put("node_enabled", AgaveDatabase.toYesNoString(node.getEnabled())  );
        cv.put("node_isy_location", AgavePrefs.getCurrentIsy(context));

        lrc = database.insert("agave_nodes", null, cv);

        if (lrc > 0)
            saveCustomName(node);

        return lrc;
    }

    /**
     * Overwrites the row with this id, including the current ISY location. Only when at least one
     * row changed are the custom name and properties saved.
     */
    public long updateNode(int rowId, Node2 node) {

        long lrc;

        ContentValues cv = new ContentValues();

        cv.put("node_name", node.getName() );
        cv.put("node_addr", node.getAddress());
        cv.put("_type", node.getType());
        cv.put("_node_model", node.getModel());
        cv.put("node_family", node.getFamily());
        cv.put("node_elkid", node.getElkId());
        cv.put("node_flag", node.getFlag());
        cv.put("node_folder", node.getParent());
        cv.put("node_primary", node.getPrimary());
        cv.put("node_enabled", AgaveDatabase.toYesNoString(node.getEnabled()));
        cv.put("node_isy_location", AgavePrefs.getCurrentIsy(context));

        lrc = database.update("agave_nodes", cv,
                "_id=" + rowId, null);

        if (lrc > 0) {

            saveCustomName(node);

            PropertyDataSource pds = new PropertyDataSource(context);

            if (node.getProperties() != null) {
                // update known properties, insert the rest
                for (PropertyInfo p : node.getProperties()) {

                    // findPropertyId returns -1 when this node has no row for the property id, so
                    // the property is updated in place or inserted as new.
                    int pid = pds.findPropertyId(node.getAddress(), p.getId());

                    if (pid > 0) {
                        pds.updateProperty(pid, p, node.getAddress());
                    } else {
                        pds.addProperty(p, node.getAddress());
                    }
                }
            }
        }


        return lrc;
    }

    public void deleteNode(int rowId) {
        database.delete("agave_nodes",
                "_id=" + rowId, null);
    }


    /**
     * Returns the _id of the first location-filtered row with this address, or -1 when there is
     * none; a negative id is also reported as -1.
     */
    public int findNodeId(String address) {

        int rval=-1;

        String selection = "node_addr= ?";

        selection = QueryFilters.buildLocationFilter(context, selection, "node_isy_location");

        Cursor cursor = database.query("agave_nodes", new String[]{"_id"},
                selection, new String[]{String.valueOf(address)}, null, null,
                null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            rval = cursor.getInt(0);
            if ( rval < 0 )
                rval=-1;
        }

        cursor.close();

        return rval;
    }


    /**
     * Builds a Node2 from the first matching row by column index 1 to 10, or returns null when
     * nothing matches. Column 2 serves both as the address and as the key for the custom-name
     * lookup.
     */
    public Node2 getNodeByAddress(String address) {

        Node2 node = null;

        String selection = "node_addr= ?";

        selection = QueryFilters.buildLocationFilter(context, selection, "node_isy_location");

        Cursor cursor = database.query("agave_nodes", AgaveDatabase.NodeColumns.columns,
                selection, new String[]{String.valueOf(address)}, null, null,
                null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            node = new Node2();
            node.setName(cursor.getString(1));
            node.setCustomName(resolveCustomName(cursor.getString(2)));
            node.setAddress(cursor.getString(2));
            node.setType(cursor.getString(3));
            node.setModel(cursor.getString(4));
            node.setFamily(cursor.getInt(5));
            node.setElkId(cursor.getString(6));
            node.setFlag(cursor.getString(7));
            node.setParent(cursor.getString(8));
            node.setPrimary(cursor.getString(9));
            node.setEnabled(AgaveDatabase.readBoolean(cursor, 10));
        }

        cursor.close();

        if (node != null) {

            // Properties are loaded after the cursor is closed; listNodeProperties returns null
            // when the node has none, so getProperties can be null.
            node.setProperties(loadNodeProperties(node.getAddress()));

        }

        return node;
    }

    /**
     * Returns an open cursor only when it has at least one row, and the caller must close it. An
     * empty result is closed here and null is returned.
     */
    public Cursor queryNodes(String filter, String sortBy) {

        if (filter == null) {
            filter = "";
        }

        Cursor cursor = buildNodeCursor(filter, sortBy);

        if (cursor != null) {
            if (cursor.getCount() > 0)
                return cursor;
            cursor.close();
        }

        return null;

    }

    /**
     * filter is raw SQL with no bound arguments and must be complete in itself; only the first
     * matching row is used, and null is returned when none match.
     */
    public Node2 getNodeWhere(String filter) {

        Node2 node = null;

        Cursor cursor = database.query("agave_nodes", AgaveDatabase.NodeColumns.columns,
                QueryFilters.buildLocationFilter(context, filter, "node_isy_location"), null, null, null,
                null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            node = new Node2();
            node.setName(cursor.getString(1));
            node.setCustomName(resolveCustomName(cursor.getString(2)));
            node.setAddress(cursor.getString(2));
            node.setType(cursor.getString(3));
            node.setModel(cursor.getString(4));
            node.setFamily(cursor.getInt(5));
            node.setElkId(cursor.getString(6));
            node.setFlag(cursor.getString(7));
            node.setParent(cursor.getString(8));
            node.setPrimary(cursor.getString(9));
            node.setEnabled(AgaveDatabase.readBoolean(cursor, 10));
        }

        cursor.close();

        if (node != null)
            node.setProperties(loadNodeProperties(node.getAddress()));

        return node;
    }


    /**
     * Returns null rather than an empty list when no node matches. Each node listed costs one
     * extra property query and one custom-name query.
     */
    public ItemList<Node2> listNodes(String filter, String sortBy) {

        ItemList<Node2> il = null;
        Node2 nd;

        if (filter == null) {
            filter = "";
        }

        Cursor cursor = buildNodeCursor(filter, sortBy);

        if (cursor != null && cursor.getCount() > 0) {

            il = new ItemList<Node2>();

            while (cursor.moveToNext()) {

                nd = new Node2();

                nd.setName(cursor.getString(1));
                nd.setCustomName(resolveCustomName(cursor.getString(2)));
                nd.setAddress(cursor.getString(2));
                nd.setType(cursor.getString(3));
                nd.setModel(cursor.getString(4));
                nd.setFamily(cursor.getInt(5));
                nd.setElkId(cursor.getString(6));
                nd.setFlag(cursor.getString(7));
                nd.setParent(cursor.getString(8));
                nd.setPrimary(cursor.getString(9));
                nd.setEnabled(AgaveDatabase.readBoolean(cursor, 10));
                nd.setProperties(loadNodeProperties(nd.getAddress()));

                il.add(nd);

            }

            cursor.close();

        } else {

            cursor.close();

            return null;
        }

        return il;
    }

    private Vector<PropertyInfo> loadNodeProperties(String nodeAddress) {
        PropertyDataSource pds = new PropertyDataSource(context);
        return pds.listNodeProperties(nodeAddress);
    }

    /**
     * Looks up the custom name stored for this address through
     * CustomNameDataSource.findNameByAddress.
     */
    private String resolveCustomName(String address) {


        CustomNameDataSource cds = new CustomNameDataSource(context);

        return cds.findNameByAddress(address);
    }

    /**
     * Upserts by address: when a custom-name row already exists it is updated, otherwise one is
     * inserted. A null name, or one equal to the device name, writes nothing.
     */
    private void saveCustomName(Node2 node) {

        // only a name that differs from the device name is stored
        if (node.getCustomName() != null && !node.getCustomName().equals(node.getName())) {

            CustomNameDataSource cds = new CustomNameDataSource(context);

            long ccust = cds.countByAddress(node.getAddress());

            if (ccust > 0) {
                cds.updateRecord(node);
            } else {
                cds.insertRecord(node);
            }

        }
    }

    /**
     * Chooses the query from sortBy, and the direction comes from the string returned by
     * getCurrentDeviceSortReverse. The filter and sort text are concatenated into the SQL, and
     * rawQuery gets no arguments, so both must be valid SQL fragments.
     */
    private Cursor buildNodeCursor(String filter, String sortBy) {

        String sortOrder = AgavePrefs.getCurrentDeviceSortReverse(context);
        Cursor cursor;

        if (sortBy != null && sortBy.equals("CustomName")) {

            // CustomName takes the node_name stored in agave_customnames for this address when
            // such a row exists, and node_name from agave_nodes otherwise, so nodes without a
            // custom name still sort by their device name.
            String q = "SELECT " + TextUtils.join(",", AgaveDatabase.NodeColumns.columns)
                    + ",COALESCE((SELECT node_name FROM agave_customnames WHERE node_address = node_addr),node_name) AS CustomName FROM agave_nodes";

            filter = QueryFilters.buildLocationFilter(context, filter, "node_isy_location");

            String sql = q + " WHERE " + filter + " order by lower(" + sortBy + ") " + sortOrder;

            AgaveLogger.debug(logTag, sql);

            cursor = database.rawQuery(sql, null);

        } else if (sortBy != null && sortBy.equals("Status")) {

            // Status is the value of the node's 'ST' property, falling back to node_name when the
            // node has none.
            String q = "SELECT " + TextUtils.join(",", AgaveDatabase.NodeColumns.columns)
                    + ",COALESCE((SELECT prop_value FROM agave_properties WHERE node_address = node_addr AND prop_id = 'ST'),node_name) AS Status FROM agave_nodes";

            filter = QueryFilters.buildLocationFilter(context, filter, "node_isy_location");

            // The cast makes the value numeric and the -1 flips it, so with an ascending direction
            // larger values come first: 255 and 0 give keys -255 and 0. Text that SQLite cannot
            // cast becomes 0, and ties are broken by lower(node_name).
            String sql = q + " WHERE " + filter + " order by (cast(lower(" + sortBy + ") as integer) * -1) " + sortOrder + ", lower(node_name)";

            AgaveLogger.debug(logTag, sql);

            cursor = database.rawQuery(sql, null);

        } else if (sortBy != null && sortBy.equals("Favorite")) {

            // A favorite gets '0' prefixed to its name. In ascending order "0lamp" therefore sorts
            // before "attic", so favorites group ahead of names that begin with a letter.
            String q = "SELECT " + TextUtils.join(",", AgaveDatabase.NodeColumns.columns)
                    + ",COALESCE((SELECT '0'||node_name FROM agave_favorites WHERE fav_address = node_addr),node_name) AS Favorite FROM agave_nodes";

            filter = QueryFilters.buildLocationFilter(context, filter, "node_isy_location");

            String sql = q + " WHERE " + filter + " order by lower(" + sortBy + ") " + sortOrder;

            AgaveLogger.debug(logTag, sql);

            cursor = database.rawQuery(sql, null);

        } else {

            String[] columns = AgaveDatabase.NodeColumns.columns;
            String where = QueryFilters.buildLocationFilter(context, filter, "node_isy_location");

            if (sortBy != null) {
                // For a type sort, the direction applies to _type and a case-insensitive name sort
                // is added second. Any other column becomes, for example, "node_name COLLATE
                // NOCASE DESC" when the direction is DESC; a null sortBy leaves the query
                // unordered.
                if (sortBy.equals("_type")) {
                    // force secondary sort by name...
                    sortBy = sortBy + " " + sortOrder + "," + "lower(" + "node_name" + ") COLLATE NOCASE";
                } else
                    sortBy = sortBy + " COLLATE NOCASE " + sortOrder;
            }

            String sql = SQLiteQueryBuilder.buildQueryString(false,
                    "agave_nodes", columns,
                    where, null, null, sortBy, null);

            AgaveLogger.debug(logTag, sql);

            cursor = database.rawQuery(sql, null);
        }

        return cursor;
    }

}
