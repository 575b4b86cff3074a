/*
 * Provides insert, update and delete methods for custom display names, one set for each of Node2,
 * GroupInfo, Zone, Property and Rule, plus two lookups by raw address string. Every write and
 * lookup reads the current profile from AgavePrefs at call time, so switching profiles between
 * calls changes which rows are seen. Inserts do no existence check. countByAddress can tell a
 * caller whether to insert or update, and findNameByAddress reads the stored name back for any of
 * the key types.
 */
package com.lorrafen.apps.agave.data.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lorrafen.apps.agave.database.AgaveDatabase;
import com.lorrafen.apps.agave.database.BaseDatabase;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agaveshared.model.GroupInfo;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.Property;
import com.lorrafen.apps.agaveshared.model.Rule;
import com.lorrafen.apps.agaveshared.model.data.elk.Zone;

/**
 * Stores display names keyed by node_address and scoped by node_profile, the profile currently
 * selected in AgavePrefs. Each model type supplies its own key: Node2 and GroupInfo use their
 * address, Zone its Elk key, Property its key, Rule its id text. Keys from different types
 * share one column, so equal strings map to the same row.
 */
public class CustomNameDataSource {
    private final BaseDatabase helper;
    private final SQLiteDatabase database;
    private final Context context;
    private String sourceName = "CustomNameDataSource";

    public CustomNameDataSource(Context context) {
        this.helper = AgaveDatabase.getInstance(context);
        // The same helper handle serves every method and is never closed here.
        this.database = this.helper.getWritableDatabase();
        this.context = context;
    }

    /**
     * Returns the new row id, or -1 on failure. A second insert for the same address and profile
     * adds another row unless the table schema rejects it.
     */
    public long insertRecord(Node2 node) {
        ContentValues values = new ContentValues();
        values.put("node_name", node.getCustomName());
        values.put("node_address", node.getAddress());
        values.put("node_profile", Integer.valueOf(AgavePrefs.getCurrentProfile(this.context)));
        return this.database.insert("agave_customnames", null, values);
    }

    /**
     * Group names are keyed by the group's address, the same column that node addresses use.
     */
    public long insertEntry(GroupInfo entry) {
        ContentValues values = new ContentValues();
        values.put("node_name", entry.getCustomName());
        values.put("node_address", entry.getAddress());
        values.put("node_profile", Integer.valueOf(AgavePrefs.getCurrentProfile(this.context)));
        return this.database.insert("agave_customnames", null, values);
    }

    /**
     * The stored name comes from getDisplayName, and the key comes from toElkKey, which the update
     * and delete for Zone use as well.
     */
    public long insertProfileNode(Zone entry) {
        ContentValues values = new ContentValues();
        values.put("node_name", entry.getDisplayName());
        values.put("node_address", entry.toElkKey());
        values.put("node_profile", Integer.valueOf(AgavePrefs.getCurrentProfile(this.context)));
        return this.database.insert("agave_customnames", null, values);
    }

    /**
     * getAliasOrName supplies the stored name and getKey the address.
     */
    public long insertInfo(Property prop) {
        ContentValues values = new ContentValues();
        values.put("node_name", prop.getAliasOrName());
        values.put("node_address", prop.getKey());
        values.put("node_profile", Integer.valueOf(AgavePrefs.getCurrentProfile(this.context)));
        return this.database.insert("agave_customnames", null, values);
    }

    /**
     * The id text serves as the address, so rules with equal ids share one stored name.
     */
    public long insertSummary(Rule rule) {
        ContentValues values = new ContentValues();
        values.put("node_name", rule.getDisplayLabel());
        values.put("node_address", rule.getIdText());
        values.put("node_profile", Integer.valueOf(AgavePrefs.getCurrentProfile(this.context)));
        return this.database.insert("agave_customnames", null, values);
    }

    /**
     * The where clause matches node_address in the current profile only, so rows from other
     * profiles are left as they are. Returns the number of rows changed.
     */
    public long updateRecord(Node2 node) {
        ContentValues values = new ContentValues();
        values.put("node_name", node.getCustomName());
        values.put("node_address", node.getAddress());
        values.put("node_profile", Integer.valueOf(AgavePrefs.getCurrentProfile(this.context)));
        // The address written in the values equals the one in the where clause, so only the name
        // changes. String.valueOf makes a null address match the literal text "null".
        return this.database.update("agave_customnames", values, "node_address=" + DatabaseUtils.sqlEscapeString(String.valueOf(node.getAddress())) + " AND node_profile = " + AgavePrefs.getCurrentProfile(this.context), null);
    }

    /**
     * Returns the number of rows changed, which is 0 when the group has no stored name in the
     * current profile.
     */
    public long updateEntry(GroupInfo entry) {
        ContentValues values = new ContentValues();
        values.put("node_name", entry.getCustomName());
        values.put("node_address", entry.getAddress());
        values.put("node_profile", Integer.valueOf(AgavePrefs.getCurrentProfile(this.context)));
        return this.database.update("agave_customnames", values, "node_address=" + DatabaseUtils.sqlEscapeString(String.valueOf(entry.getAddress())) + " AND node_profile = " + AgavePrefs.getCurrentProfile(this.context), null);
    }

    /**
     * The key comes from toElkKey, matching insertProfileNode, so a zone's row is found again as
     * long as that key is stable.
     */
    public long updateProfileNode(Zone entry) {
        ContentValues values = new ContentValues();
        values.put("node_name", entry.getDisplayName());
        values.put("node_address", entry.toElkKey());
        values.put("node_profile", Integer.valueOf(AgavePrefs.getCurrentProfile(this.context)));
        return this.database.update("agave_customnames", values, "node_address=" + DatabaseUtils.sqlEscapeString(String.valueOf(entry.toElkKey())) + " AND node_profile = " + AgavePrefs.getCurrentProfile(this.context), null);
    }

    /**
     * Returns 0 when no row exists for this key in the current profile; it does not fall back to
     * an insert.
     */
    public long updateInfo(Property prop) {
        ContentValues values = new ContentValues();
        values.put("node_name", prop.getAliasOrName());
        values.put("node_address", prop.getKey());
        values.put("node_profile", Integer.valueOf(AgavePrefs.getCurrentProfile(this.context)));
        return this.database.update("agave_customnames", values, "node_address=" + DatabaseUtils.sqlEscapeString(String.valueOf(prop.getKey())) + " AND node_profile = " + AgavePrefs.getCurrentProfile(this.context), null);
    }

    /**
     * Rules are matched by getIdText, the same key insertSummary writes.
     */
    public long updateSummary(Rule rule) {
        ContentValues values = new ContentValues();
        values.put("node_name", rule.getDisplayLabel());
        values.put("node_address", rule.getIdText());
        values.put("node_profile", Integer.valueOf(AgavePrefs.getCurrentProfile(this.context)));
        return this.database.update("agave_customnames", values, "node_address=" + DatabaseUtils.sqlEscapeString(String.valueOf(rule.getIdText())) + " AND node_profile = " + AgavePrefs.getCurrentProfile(this.context), null);
    }

    /**
     * Like the updates, deletes are limited to the current profile, leaving rows with the same
     * address in other profiles.
     */
    public int deleteRecord(Node2 node) {
        return this.database.delete("agave_customnames", "node_address=" + DatabaseUtils.sqlEscapeString(String.valueOf(node.getAddress())) + " AND node_profile = " + AgavePrefs.getCurrentProfile(this.context), null);
    }

    public int deleteEntry(GroupInfo entry) {
        return this.database.delete("agave_customnames", "node_address=" + DatabaseUtils.sqlEscapeString(String.valueOf(entry.getAddress())) + "AND node_profile = " + AgavePrefs.getCurrentProfile(this.context), null);
    }

    /**
     * Returns the number of rows removed, and removes every duplicate for the key in the current
     * profile.
     */
    public int deleteProfileNode(Zone entry) {
        return this.database.delete("agave_customnames", "node_address=" + DatabaseUtils.sqlEscapeString(String.valueOf(entry.toElkKey())) + " AND node_profile = " + AgavePrefs.getCurrentProfile(this.context), null);
    }

    /**
     * Deletes by the same getKey value that insertInfo and updateInfo use.
     */
    public int deleteInfo(Property prop) {
        return this.database.delete("agave_customnames", "node_address=" + DatabaseUtils.sqlEscapeString(String.valueOf(prop.getKey())) + " AND node_profile = " + AgavePrefs.getCurrentProfile(this.context), null);
    }

    /**
     * Returns 0 when the rule has no stored name in the current profile.
     */
    public int deleteSummary(Rule rule) {
        return this.database.delete("agave_customnames", "node_address=" + DatabaseUtils.sqlEscapeString(String.valueOf(rule.getIdText())) + " AND node_profile = " + AgavePrefs.getCurrentProfile(this.context), null);
    }

    /**
     * Counts rows for this exact address in the current profile only. A result of 0 means an
     * update would change nothing, and more than 1 means duplicates were inserted.
     */
    public int countByAddress(String address) {
        Cursor cursor = this.database.query("agave_customnames", AgaveDatabase.CustomNameColumns.columns, "node_address=" + DatabaseUtils.sqlEscapeString(String.valueOf(address)) + " AND node_profile = " + AgavePrefs.getCurrentProfile(this.context), null, null, null, null);
        int rval = cursor.getCount();
        cursor.close();
        return rval;
    }

    /**
     * Returns column 2 of the first matching row, which relies on the order of
     * CustomNameColumns.columns. Returns null when nothing matches. If duplicates exist, which one
     * comes first is not fixed because the query has no ordering.
     */
    public String findNameByAddress(String address) {
        Cursor cursor = this.database.query("agave_customnames", AgaveDatabase.CustomNameColumns.columns, "node_address= " + DatabaseUtils.sqlEscapeString(String.valueOf(address)) + " AND node_profile = " + AgavePrefs.getCurrentProfile(this.context), null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String name = cursor.getString(2);
            cursor.close();
            return name;
        }
        cursor.close();
        return null;
    }
}
