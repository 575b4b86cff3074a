/*
 * Stores and reads the cached state of an Elk security panel in SQLite: panel objects such as
 * zones and outputs, plus per-area arm status, per-zone status and per-output on/off state, each
 * in its own table. Every write stamps the row with the current location from AgavePrefs. Most
 * lookups pass their clause through QueryFilters.buildLocationFilter so that only rows for that
 * location are read. Callers usually find a row id first, then choose between insert (when -1
 * comes back) and update. Object writes and reads also go through CustomNameDataSource to keep a
 * user display name keyed by the object's Elk key.
 */
package com.lorrafen.apps.agave.data.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrafen.apps.agave.database.AgaveDatabase;
import com.lorrafen.apps.agave.database.BaseDatabase;
import com.lorrafen.apps.agave.database.QueryFilters;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agaveshared.model.data.elk.ElkObjectType;
import com.lorrafen.apps.agaveshared.model.data.elk.ElkZone;
import com.lorrafen.apps.agaveshared.model.data.elk.FlagToggle;
import com.lorrafen.apps.agaveshared.model.data.elk.ArmStatus;
import com.lorrafen.apps.agaveshared.model.data.elk.ArmedMode;
import com.lorrafen.apps.agaveshared.model.data.elk.AlarmType;
import com.lorrafen.apps.agaveshared.model.data.elk.PanelStatus;
import com.lorrafen.apps.agaveshared.model.data.elk.Zone;
import com.lorrafen.apps.agaveshared.model.data.elk.ZoneCircuit;
import com.lorrafen.apps.agaveshared.model.data.elk.ZoneList;
import com.lorrafen.apps.agaveshared.model.data.elk.ZoneState;
import com.lorrafen.apps.agaveshared.model.data.elk.ZoneType;

public class ElkDataSource {

    /**
     * Log tag used by the debug lines in findObject and queryOutputs.
     */
    private final String tag = "ELKDataSource";
    private final BaseDatabase helper;
    /**
     * Writable handle taken once from the shared AgaveDatabase instance; every query, insert,
     * update and delete in this class runs on it.
     */
    private final SQLiteDatabase database;
    /**
     * Read on each write to get the current location from AgavePrefs, and passed on to
     * QueryFilters and CustomNameDataSource.
     */
    private final Context context;


    public ElkDataSource(Context context)
    {
        this.helper = AgaveDatabase.getInstance(context);
        this.database = helper.getWritableDatabase();
        this.context = context;
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert.
     */
    public long insertObject(Zone obj)
    {
        ContentValues values = new ContentValues();

        values.put("obj_id", obj.getNumber());
        values.put("obj_parent", obj.getPartition());
        values.put("obj_name", obj.getName());
        values.put("obj_location", AgavePrefs.getCurrentIsy(this.context));
        // Stores the zone type ordinal as text, for example "3", or the literal text "null" when
        // no zone type is set.
        values.put("obj_alarmdef", (obj.getZoneType() != null) ? "" + obj.getZoneTypeOrdinal() : "null");
        values.put("obj_type", obj.getObjectTypeOrdinal());

        long id = this.database.insert("agave_elk_obj", null, values);
        // The custom display name is copied only after the row was really written.
        if (id > 0) {
            syncObjectName(obj);
        }

        return id;
    }

    /**
     * Matches on _id alone, so rowId should come from findObjectId. Returns the number of rows
     * changed, and the name is synced only when that is at least one.
     */
    public long updateObject(int rowId, Zone obj)
    {
        ContentValues values = new ContentValues();

        values.put("obj_id", obj.getNumber());
        values.put("obj_parent", obj.getPartition());
        values.put("obj_name", obj.getName());
        values.put("obj_location", AgavePrefs.getCurrentIsy(this.context));
        values.put("obj_alarmdef", (obj.getZoneType() != null) ? "" + obj.getZoneTypeOrdinal() : "null");
        values.put("obj_type", obj.getObjectTypeOrdinal());

        long id = this.database.update("agave_elk_obj", values, "_id=" + rowId, null);
        if (id > 0) {
            syncObjectName(obj);
        }

        return id;

    }

    /**
     * Identifies an object by number, object type ordinal and partition within the current
     * location. Returns the first matching _id, or -1 when nothing matches.
     */
    public int findObjectId(Zone obj)
    {
        Cursor cursor = this.database.query("agave_elk_obj", new String[] { "_id" },
                QueryFilters.buildLocationFilter(this.context, "obj_id=" + obj.getNumber() + " AND obj_type=" + obj.getObjectTypeOrdinal() + " AND obj_parent=" + obj.getPartition(), "obj_location"),
                null, null, null, null);

        if ((cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            int rowid = cursor.getInt(0);
            cursor.close();

            if (rowid >= 0)
                return rowid;
        }

        cursor.close();
        return -1;
    }

    /**
     * Looks up by _id with no location clause. Column positions 1, 2, 3, 5 and 6 follow the order
     * of AgaveDatabase.ElkObjColumns.columns, so reordering that array breaks every reader here.
     */
    public Zone getObject(int id)
    {
        Cursor cursor = this.database.query("agave_elk_obj", AgaveDatabase.ElkObjColumns.columns,
                "_id=" + id, null,
                null, null, null);

        if ((cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            Zone p = new Zone();
            p.setNumber(cursor.getInt(1));
            p.setPartition(cursor.getInt(2));
            // Enums are restored by ordinal. A stored value at or past values().length throws
            // ArrayIndexOutOfBoundsException, so the enum order must not change once rows exist.
            p.setObjectType(ElkObjectType.values()[cursor.getInt(6)]);
            p.setZoneType(ZoneType.values()[cursor.getInt(5)]);
            p.setName(cursor.getString(3));

            // The display name comes from the custom name table, keyed by the Elk key built from
            // the fields just set.
            p.setDisplayName(resolveLocation(p.toElkKey()));

            cursor.close();
            return p;
        }

        cursor.close();
        return null;
    }

    /**
     * Builds a detached list of all objects of one type at the current location, each with its
     * display name resolved. Returns an empty list when none match.
     */
    public ZoneList getObjectsByType(ElkObjectType objType)
    {
        ZoneList list = new ZoneList();

        Cursor cursor = this.database.query("agave_elk_obj", AgaveDatabase.ElkObjColumns.columns,
                QueryFilters.buildLocationFilter(this.context, "obj_type=" + objType.ordinal(), "obj_location"),
                null, null, null, null);

        if ((cursor.getCount() > 0))
        {
            // A fresh cursor sits before the first row, so moveToNext visits every row, starting
            // with the first.
            while (cursor.moveToNext()) {
                Zone p = new Zone();
                p.setNumber(cursor.getInt(1));
                p.setPartition(cursor.getInt(2));
                p.setObjectType(ElkObjectType.values()[cursor.getInt(6)]);
                p.setZoneType(ZoneType.values()[cursor.getInt(5)]);
                p.setName(cursor.getString(3));

                p.setDisplayName(resolveLocation(p.toElkKey()));

                list.add(p);
            }
        }

        cursor.close();
        return list;
    }

    /**
     * Same as getObjectsByType, but also restricted to one parent (partition) number.
     */
    public ZoneList getObjectsByTypeAndParent(ElkObjectType objType, int parent)
    {
        ZoneList list = new ZoneList();

        Cursor cursor = this.database.query("agave_elk_obj", AgaveDatabase.ElkObjColumns.columns,
                QueryFilters.buildLocationFilter(this.context, "obj_type=" + objType.ordinal() + " AND obj_parent = " + parent, "obj_location"),
                null, null, null, null);

        if ((cursor.getCount() > 0))
        {
            while (cursor.moveToNext()) {
                Zone p = new Zone();
                p.setNumber(cursor.getInt(1));
                p.setPartition(cursor.getInt(2));
                p.setObjectType(ElkObjectType.values()[cursor.getInt(6)]);
                p.setZoneType(ZoneType.values()[cursor.getInt(5)]);
                p.setName(cursor.getString(3));

                p.setDisplayName(resolveLocation(p.toElkKey()));

                list.add(p);
            }
        }

        cursor.close();
        return list;
    }

    /**
     * Looks up a single object by type, number and parent at the current location. Returns null
     * when none matches, and the first row when several do.
     */
    public Zone findObject(ElkObjectType objType, int num, int parent)
    {
        String selection = QueryFilters.buildLocationFilter(this.context, "obj_type=" + objType.ordinal() + " AND obj_id = " + num + " AND obj_parent = " + parent, "obj_location");
        AgaveLogger.debug(this.tag, selection);

        Cursor cursor = this.database.query("agave_elk_obj", AgaveDatabase.ElkObjColumns.columns,
                selection,
                null, null, null, null);

        if ((cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            Zone p = new Zone();
            p.setNumber(cursor.getInt(1));
            p.setPartition(cursor.getInt(2));
            p.setObjectType(ElkObjectType.values()[cursor.getInt(6)]);
            p.setZoneType(ZoneType.values()[cursor.getInt(5)]);
            p.setName(cursor.getString(3));

            p.setDisplayName(resolveLocation(p.toElkKey()));

            AgaveLogger.debug(this.tag, "OBJ: :" + p.getDisplayName());

            cursor.close();
            return p;
        }

        cursor.close();
        return null;
    }

    /**
     * Returns a live cursor, already on its first row if there is one. The caller owns it and must
     * close it.
     */
    public Cursor queryObjectsByType(ElkObjectType objType)
    {
        Cursor cursor = this.database.query("agave_elk_obj", AgaveDatabase.ElkObjColumns.columns,
                QueryFilters.buildLocationFilter(this.context, "obj_type=" + objType.ordinal(), "obj_location"),
                null, null, null, null);

        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Cursor variant of getObjectsByTypeAndParent. The caller closes it.
     */
    public Cursor queryObjectsByTypeAndParent(ElkObjectType objType, int parent)
    {
        Cursor cursor = this.database.query("agave_elk_obj", AgaveDatabase.ElkObjColumns.columns,
                QueryFilters.buildLocationFilter(this.context, "obj_type=" + objType.ordinal() + " AND obj_parent = " + parent, "obj_location"),
                null, null, null, null);

        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Returns a cursor over output objects at the current location. With showHidden false, hidden
     * outputs are dropped.
     */
    public Cursor queryOutputs(boolean showHidden) {

        String selection = "obj_type=" + ElkObjectType.ELK_OUTPUT.ordinal();

        if (!showHidden) {
            // Skip hidden outputs unless they were renamed or are switched on
            selection += " AND (obj_id NOT IN (";

            boolean first = true;
            // Checks the hidden flag for output numbers 1 through 208. For example, if only 3 and
            // 7 are hidden the clause becomes "obj_id NOT IN (3,7)".
            for (int i = 1; i <= 208; i++) {
                if (AgavePrefs.getZoneHidden(i, this.context)) {
                    if (!first) {
                        selection += ",";
                    }
                    selection += i;
                    first = false;
                }

            }
            selection += ")";

            // '||' binds tighter than LIKE, so for obj_id 3 the pattern is 'Output %3'. A hidden
            // output still named "Output 3" matches it and so fails this test, while a renamed one
            // passes.
            selection += " OR obj_name NOT LIKE 'Output %'||obj_id";
            // A hidden output is also kept when its row in agave_elk_output has output_status 1.
            selection += " OR (SELECT output_status FROM agave_elk_output WHERE output_id = obj_id) = 1";

            selection += ")";
        }

        selection = QueryFilters.buildLocationFilter(this.context, selection, "obj_location");
        AgaveLogger.debug(this.tag, selection);

        Cursor cursor = this.database.query("agave_elk_obj", AgaveDatabase.ElkObjColumns.columns,
                selection,
                null, null, null, null);

        AgaveLogger.debug(this.tag, "CURSOR COUNT: " + cursor.getCount());
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Returns a cursor over objects of one type and parent, keeping only those whose alarm
     * definition is not excluded or whose zone status is active. The caller closes the cursor.
     */
    public Cursor queryActiveObjects(ElkObjectType objType, int parent)
    {
        String selection = "obj_type=" + objType.ordinal() + " AND obj_parent = " + parent;

        // Alarm definition is not one of the excluded ones
        selection += " AND ((obj_alarmdef != 15 AND obj_alarmdef != 16 " +
                " AND (obj_alarmdef < 26 OR obj_alarmdef > 31)" +
                ")";

        // Or the zone has a non-zero logical state
        selection += "  OR (";
        // Zone status rows are matched by zone_id only, with no location clause inside this
        // subquery.
        selection += "obj_id IN (SELECT zone_id FROM agave_elk_zonestatus WHERE zone_logicalstate != 0" + ")";
        selection += ")";

        selection += ")"; // Closes the block opened after "AND".

        selection = QueryFilters.buildLocationFilter(this.context, selection, "obj_location");

        Cursor cursor = this.database.query("agave_elk_obj", AgaveDatabase.ElkObjColumns.columns,
                selection,
                null, null, null, null);

        cursor.moveToFirst();
        return cursor;
    }

    /**
     * alarmType, armedMode and armStatus must be non-null, because each is stored by ordinal.
     * status.areaId is saved as the area number.
     */
    public long insertAreaStatus(PanelStatus status)
    {
        // Returns the new row id, or -1 on failure. Pair with findAreaStatusId to avoid a second
        // row for the same area.
        ContentValues values = new ContentValues();
        values.put("area_alarmstate", status.alarmType.ordinal());
        values.put("area_armedstate", status.armedMode.ordinal());
        values.put("area_armupstate", status.armStatus.ordinal());
        values.put("area_id", status.areaId);
        values.put("area_location", AgavePrefs.getCurrentIsy(this.context));

        return this.database.insert("agave_elk_areastatus", null, values);
    }

    /**
     * Overwrites every column of the row with this _id, including area_id and location. Returns
     * the number of rows changed.
     */
    public long updateAreaStatus(int rowId, PanelStatus status)
    {
        ContentValues values = new ContentValues();
        values.put("area_alarmstate", status.alarmType.ordinal());
        values.put("area_armedstate", status.armedMode.ordinal());
        values.put("area_armupstate", status.armStatus.ordinal());
        values.put("area_id", status.areaId);
        values.put("area_location", AgavePrefs.getCurrentIsy(this.context));

        return this.database.update("agave_elk_areastatus", values, "_id=" + rowId, null);
    }

    /**
     * Returns the _id of the status row for status.areaId at the current location, or -1.
     */
    public int findAreaStatusId(PanelStatus status)
    {
        Cursor cursor = this.database.query("agave_elk_areastatus", new String[] { "_id" },
                QueryFilters.buildLocationFilter(this.context, "area_id=" + status.areaId, "area_location"),
                null, null, null, null);

        if ((cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            int rowid = cursor.getInt(0);
            cursor.close();

            if (rowid >= 0)
                return rowid;
        }

        cursor.close();
        return -1;
    }

    /**
     * Unlike getObject, the id here is the area number, not _id. Columns 3 to 5 hold the alarm,
     * armed and arm-up ordinals, in the order of AreaStatusColumns.columns.
     */
    public PanelStatus getAreaStatus(int id)
    {
        Cursor cursor = this.database.query("agave_elk_areastatus", AgaveDatabase.AreaStatusColumns.columns,
                QueryFilters.buildLocationFilter(this.context, "area_id=" + id, "area_location"),
                      null, null, null, null);

        if ((cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            PanelStatus p = new PanelStatus();
            p.alarmType = AlarmType.values()[cursor.getInt(3)];
            p.armedMode = ArmedMode.values()[cursor.getInt(4)];
            p.armStatus = ArmStatus.values()[cursor.getInt(5)];
            p.areaId = id;
            cursor.close();
            return p;
        }

        cursor.close();
        return null;
    }

    /**
     * state and circuit must be non-null, because both are stored by ordinal.
     */
    public long insertZoneStatus(ElkZone status)
    {
        // Returns the new row id, or -1. level and definition are stored as the voltage and
        // temperature columns.
        ContentValues values = new ContentValues();
        values.put("zone_logicalstate", status.state.ordinal());
        // Column name is used exactly as spelled in the table.
        values.put("zone_phyicalstate", status.circuit.ordinal());
        values.put("zone_voltagestate", status.level);
        values.put("zone_temperaturestate", status.definition);
        values.put("zone_id", status.zoneNumber);
        values.put("zone_location", AgavePrefs.getCurrentIsy(this.context));

        return this.database.insert("agave_elk_zonestatus", null, values);
    }

    /**
     * id is the row _id, as returned by findZoneStatusId. Returns the number of rows changed.
     */
    public long updateZoneStatus(int id, ElkZone status)
    {
        ContentValues values = new ContentValues();
        values.put("zone_logicalstate", status.state.ordinal());
        values.put("zone_phyicalstate", status.circuit.ordinal());
        values.put("zone_voltagestate", status.level);
        values.put("zone_temperaturestate", status.definition);
        values.put("zone_id", status.zoneNumber);
        values.put("zone_location", AgavePrefs.getCurrentIsy(this.context));

        return this.database.update("agave_elk_zonestatus", values, "_id=" + id, null);
    }

    /**
     * Returns the _id for status.zoneNumber at the current location, or -1.
     */
    public int findZoneStatusId(ElkZone status)
    {
        Cursor cursor = this.database.query("agave_elk_zonestatus", new String[] { "_id" },
                QueryFilters.buildLocationFilter(this.context, "zone_id=" + status.zoneNumber, "zone_location"),
                null, null, null, null);

        if ((cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            int rowid = cursor.getInt(0);
            cursor.close();

            if (rowid >= 0)
                return rowid;
        }

        cursor.close();
        return -1;
    }

    /**
     * id is the zone number. Columns 3 to 6 map to state, circuit, level and definition, in the
     * order of ZoneStatusColumns.columns.
     */
    public ElkZone getZoneStatus(int id)
    {
        Cursor cursor = this.database.query("agave_elk_zonestatus", AgaveDatabase.ZoneStatusColumns.columns,
                QueryFilters.buildLocationFilter(this.context, "zone_id=" + id, "zone_location"),
                null, null, null, null);

        if ((cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            ElkZone p = new ElkZone();
            p.state = ZoneState.values()[cursor.getInt(3)];
            p.circuit = ZoneCircuit.values()[cursor.getInt(4)];
            p.level = cursor.getInt(5);
            p.definition = cursor.getInt(6);
            p.zoneNumber = id;
            cursor.close();
            return p;
        }

        cursor.close();
        return null;
    }

    /**
     * Output rows are keyed by FlagToggle.position within the current location. Returns -1 when
     * absent.
     */
    public int findOutputId(FlagToggle outputStatus) {
        Cursor cursor = this.database.query("agave_elk_output", new String[] { "_id" },
                QueryFilters.buildLocationFilter(this.context, "output_id=" + outputStatus.position, "output_location"),
                null, null, null, null);

        if ((cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            int rowid = cursor.getInt(0);
            cursor.close();

            if (rowid >= 0)
                return rowid;
        }

        cursor.close();
        return -1;
    }

    /**
     * Stores the integer from getState. queryOutputs treats a stored 1 as switched on.
     */
    public long insertOutputStatus(FlagToggle status)
    {
        ContentValues values = new ContentValues();
        values.put("output_status", status.getState());
        values.put("output_id", status.position);
        values.put("output_location", AgavePrefs.getCurrentIsy(this.context));

        return this.database.insert("agave_elk_output", null, values);
    }

    /**
     * id is the row _id from findOutputId. Returns the number of rows changed.
     */
    public long updateOutputStatus(int id, FlagToggle status)
    {
        ContentValues values = new ContentValues();
        values.put("output_status", status.getState());
        values.put("output_id", status.position);
        values.put("output_location", AgavePrefs.getCurrentIsy(this.context));

        return this.database.update("agave_elk_output", values, "_id=" + id, null);
    }

    /**
     * id is the output number (position), not _id. Column 3 holds the state, in the order of
     * OutputColumns.columns.
     */
    public FlagToggle getOutputStatus(int id)
    {
        Cursor cursor = this.database.query("agave_elk_output", AgaveDatabase.OutputColumns.columns,
                QueryFilters.buildLocationFilter(context, "output_id=" + id, "output_location"),
                null, null, null, null);

        if ((cursor.getCount() > 0))
        {
            cursor.moveToFirst();
            FlagToggle p = new FlagToggle();
            p.setState(cursor.getInt(3));
            p.position = id;
            cursor.close();
            return p;
        }

        cursor.close();
        return null;
    }

    /**
     * Opens a new CustomNameDataSource for each call, so list reads create one per row.
     */
    private String resolveLocation(String address) {
        CustomNameDataSource customNameDataSource = new CustomNameDataSource(this.context);
        return customNameDataSource.findNameByAddress(address);
    }

    /**
     * Acts only when a display name is set and differs from the stored name. It updates the custom
     * name row if one exists for the Elk key, and inserts one otherwise.
     */
    private void syncObjectName(Zone obj) {
        if ( (obj.getDisplayName() != null) && (!obj.getDisplayName().equals(obj.getName()))) {
            CustomNameDataSource customNameDataSource = new CustomNameDataSource(this.context);
            if (customNameDataSource.countByAddress(obj.toElkKey()) > 0) {
                customNameDataSource.updateProfileNode(obj);
            } else {
                customNameDataSource.insertProfileNode(obj);
            }
        }
    }

    /**
     * The null where clause deletes rows for every location, not just the current one. The same
     * holds for the three clear methods below.
     */
    public void clearObjects() {
        this.database.delete("agave_elk_obj", null, null);
    }

    public void clearAreaStatus() {
        this.database.delete("agave_elk_areastatus", null, null);
    }

    public void clearOutputs() {
        this.database.delete("agave_elk_output", null, null);
    }

    public void clearZoneStatus() {
        this.database.delete("agave_elk_zonestatus", null, null);
    }

}
