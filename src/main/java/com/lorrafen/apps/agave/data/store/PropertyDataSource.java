/*
 * Stores device properties in agave_properties, one row per node address and property id, holding
 * the value, its formatted text, unit and precision. NodeDataSource uses it in two ways:
 * findPropertyId decides whether updateNode updates or inserts each property, and
 * listNodeProperties fills each node it reads. Reads map columns by index the same way in all
 * three lookups: 1 id, 2 address, 3 value as an int, 4 formatted, 5 unit, 6 precision.
 */
package com.lorrafen.apps.agave.data.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.lorrafen.apps.agave.database.AgaveDatabase;
import com.lorrafen.apps.agave.database.BaseDatabase;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;

import java.util.Vector;

public class PropertyDataSource {

    private final BaseDatabase dbHelper;
    private final SQLiteDatabase database;

    public PropertyDataSource(Context context) {
        dbHelper = AgaveDatabase.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Returns the insert result. When the insert throws SQLiteConstraintException, the stack trace
     * is printed and the initial 0 is returned instead.
     */
    public long addProperty(PropertyInfo p, String address) {

        long lrc = 0;

        ContentValues cv = new ContentValues();

        cv.put("prop_id", p.getId());
        cv.put("node_address", address);
        cv.put("prop_value", p.getValue());
        cv.put("prop_formatted", p.getFormatted());
        cv.put("prop_uom", p.getUnit());
        cv.put("prop_prec", p.getPrecision());

        try {

            lrc = database.insert("agave_properties", null, cv);

        } catch (SQLiteConstraintException e) {

            e.printStackTrace();

        }

        return lrc;
    }

    /**
     * Removes every property row stored for this node address.
     */
    public void deletePropertiesOfNode(String address) {


        database.delete("agave_properties",
                "node_address=?", new String[]{String.valueOf(address)});

    }


    /**
     * Rewrites every column of the row with this _id, including its address, and returns the
     * number of rows changed.
     */
    public long updateProperty(int rowId, PropertyInfo p, String address) {

        long lrc;

        ContentValues cv = new ContentValues();

        cv.put("prop_id", p.getId());
        cv.put("node_address", address);
        cv.put("prop_value", p.getValue());
        cv.put("prop_formatted", p.getFormatted());
        cv.put("prop_uom", p.getUnit());
        cv.put("prop_prec", p.getPrecision());

        lrc = database.update("agave_properties", cv,
                "_id=" + rowId, null);

        return lrc;
    }

    /**
     * Returns the first row matching both address and property id, or null when there is none.
     */
    public PropertyInfo findProperty(String address, String propertyId) {

        PropertyInfo p = null;

        Cursor cursor = database.query("agave_properties",
                AgaveDatabase.PropertyColumns.columns,
                "node_address=? AND prop_id=?",
                new String[]{String.valueOf(address), String.valueOf(propertyId)}, null, null, null);

        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            p = new PropertyInfo();
            p.setId(cursor.getString(1));
            p.setValue(cursor.getInt(3));
            p.setUnit(cursor.getString(5));
            p.setFormatted(cursor.getString(4));
            p.setPrecision(cursor.getInt(6));
            p.setAddress(cursor.getString(2));
        }

        cursor.close();

        return p;
    }

    /**
     * Returns the node's properties in the order the query yields them, or null rather than an
     * empty Vector when the node has none.
     */
    public Vector<PropertyInfo> listNodeProperties(String address) {

        Vector<PropertyInfo> v = null;
        PropertyInfo p;

        Cursor cursor = database.query("agave_properties",
                AgaveDatabase.PropertyColumns.columns,
                "node_address= ?", new String[]{String.valueOf(address)}, null, null, null);

        if (cursor.getCount() > 0) {

            v = new Vector<PropertyInfo>();

            while (cursor.moveToNext()) {
                p = new PropertyInfo();
                p.setId(cursor.getString(1));
                p.setValue(cursor.getInt(3));
                p.setUnit(cursor.getString(5));
                p.setFormatted(cursor.getString(4));
                p.setPrecision(cursor.getInt(6));
                p.setAddress(cursor.getString(2));
                v.add(p);
            }

            cursor.close();

            return v;
        } else {
            cursor.close();
            return null;
        }

    }

    /**
     * where is raw SQL with no bound arguments; a null where reads every property row, and an
     * empty result gives null.
     */
    public Vector<PropertyInfo> queryProperties(String where) {

        Vector<PropertyInfo> v = null;
        PropertyInfo p;

        Cursor cursor = database.query("agave_properties",
                AgaveDatabase.PropertyColumns.columns,
                where, null, null, null, null);

        if (cursor.getCount() > 0) {

            v = new Vector<PropertyInfo>();

            while (cursor.moveToNext()) {
                p = new PropertyInfo();
                p.setId(cursor.getString(1));
                p.setValue(cursor.getInt(3));
                p.setUnit(cursor.getString(5));
                p.setFormatted(cursor.getString(4));
                p.setPrecision(cursor.getInt(6));
                p.setAddress(cursor.getString(2));
                v.add(p);
            }

            cursor.close();

            return v;
        } else {
            cursor.close();
            return null;
        }

    }

    /**
     * Returns the _id of the first row for this address and property id, or -1 when none exists; a
     * negative id is also folded to -1.
     */
    public int findPropertyId(String address, String propId) {


        Cursor cursor = database.query("agave_properties", new String[]{"_id"},
                "node_address=? AND prop_id=?",
                new String[]{String.valueOf(address), String.valueOf(propId)}, null, null,
                null);

        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            int rval = cursor.getInt(0);
            cursor.close();

            if (rval < 0)
                return -1;

            return rval;
        } else {
            cursor.close();
            return -1;
        }

    }

}
