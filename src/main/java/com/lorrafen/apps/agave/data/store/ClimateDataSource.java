/*
 * Keeps climate readings as node/value text pairs in the agave_climate table, each row stamped
 * with the ISY location currently selected in AgavePrefs. Inserts and updates always write the
 * current location. The node lookup, queryAll and getAllClimates only see rows for that location,
 * through QueryFilters.buildLocationFilter. getClimate and updateClimate address a row by _id
 * alone, so they ignore location. findIdByNode returns -1 when no row matches, and otherwise an id
 * that getClimate and updateClimate accept.
 */
package com.lorrafen.apps.agave.data.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lorrafen.apps.agave.database.AgaveDatabase;
import com.lorrafen.apps.agave.database.BaseDatabase;
import com.lorrafen.apps.agave.database.QueryFilters;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agaveshared.model.data.weather.WeatherValue;
import com.lorrafen.apps.agaveshared.model.data.weather.WeatherValueList;

public class ClimateDataSource {
    private static String sourceName = "FavoritesDataSource";
    private final BaseDatabase helper;
    private final SQLiteDatabase database;
    private final Context context;

    public ClimateDataSource(Context context) {
        this.helper = AgaveDatabase.getInstance(context);
        // Opened once from the helper and shared by every method; nothing in this class closes it.
        this.database = this.helper.getWritableDatabase();
        this.context = context;
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails; nothing checks for an existing
     * row with the same node.
     */
    public long insertClimate(String node, String value) {
        ContentValues values = new ContentValues();
        values.put("climate_node", node);
        values.put("climate_value", value);
        values.put("climate_location", AgavePrefs.getCurrentIsy(this.context));
        return this.database.insert("agave_climate", null, values);
    }

    /**
     * Matches on _id only, so a row stored under another location is moved to the current one.
     * Returns the number of rows changed, 0 when the id is absent.
     */
    public long updateClimate(int sequence, String node, String value) {
        ContentValues values = new ContentValues();
        values.put("climate_node", node);
        values.put("climate_value", value);
        values.put("climate_location", AgavePrefs.getCurrentIsy(this.context));
        return this.database.update("agave_climate", values, "_id=" + sequence, null);
    }

    /**
     * String.valueOf turns a null path into the text "null" before escaping. Returns the first
     * matching row's _id, or -1 when nothing matches or that id is negative.
     */
    public int findIdByNode(String devicePath) {
        String where = QueryFilters.buildLocationFilter(this.context, "climate_node=" + DatabaseUtils.sqlEscapeString(String.valueOf(devicePath)), "climate_location");
        Cursor cursor = this.database.query("agave_climate", new String[]{"_id"}, where, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int id = cursor.getInt(0);
            cursor.close();
            if (id >= 0) {
                return id;
            }
        }
        cursor.close();
        return -1;
    }

    /**
     * Columns 0 to 2 are read as sequence, name and value, which relies on the order of
     * ClimateColumns.columns. Returns null when no row has this id.
     */
    public WeatherValue getClimate(int sequence) {
        Cursor cursor = this.database.query("agave_climate", AgaveDatabase.ClimateColumns.columns, "_id=" + sequence, null, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() <= 0) {
            cursor.close();
            return null;
        }
        WeatherValue climate = new WeatherValue();
        climate.setSequence(cursor.getInt(0));
        climate.setName(cursor.getString(1));
        climate.setValue(cursor.getString(2));
        cursor.close();
        return climate;
    }

    /**
     * The caller owns the returned cursor and must close it; rows are ordered by climate_node.
     */
    public Cursor queryAll() {
        return this.database.query("agave_climate", AgaveDatabase.ClimateColumns.columns, QueryFilters.buildLocationFilter(this.context, "", "climate_location"), null, null, null, "climate_node");
    }

    /**
     * Runs the same query as queryAll but copies the rows into a list and closes the cursor.
     * moveToNext from the before-first position visits each row; with no rows the list comes back
     * empty.
     */
    public WeatherValueList getAllClimates() {
        WeatherValueList groups = new WeatherValueList();
        Cursor cursor = this.database.query("agave_climate", AgaveDatabase.ClimateColumns.columns, QueryFilters.buildLocationFilter(this.context, "", "climate_location"), null, null, null, "climate_node");
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                WeatherValue group = new WeatherValue();
                group.setSequence(cursor.getInt(0));
                group.setName(cursor.getString(1));
                group.setValue(cursor.getString(2));
                groups.add(group);
            }
        }
        cursor.close();
        return groups;
    }
}
