/*
 * Persists the user's favorite nodes in one SQLite table, each row holding an address, a type, a
 * sort order, the current location and the current profile. Inserts and updates stamp the location
 * and profile read from AgavePrefs. List reads are filtered through
 * QueryFilters.buildLocationProfileFilter and sorted by fav_order. Single-row reads by address
 * match the current profile, and reads by id match _id only.
 */
package com.lorrafen.apps.agave.data.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrafen.apps.agave.database.AgaveDatabase;
import com.lorrafen.apps.agave.database.BaseDatabase;
import com.lorrafen.apps.agave.database.QueryFilters;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agaveshared.model.NodeInfo;

import java.util.ArrayList;
import java.util.List;

public class FavoritesDataSource {

    private static String tag = "FavoritesDataSource";
    private final BaseDatabase helper;
    private final SQLiteDatabase database;
    private final Context context;

    /**
     * Gets the shared database once. Context is kept for reading the current location and profile
     * on each call.
     */
    public FavoritesDataSource(Context context)
    {
        this.helper = AgaveDatabase.getInstance(context);
        this.database = helper.getWritableDatabase();
        this.context = context;
    }

    /**
     * Sets the type but not fav_order. Returns the new row id, or -1 on failure.
     */
    public long insertFavorite(String address, int type)
    {
        ContentValues values = new ContentValues();

        values.put("fav_address", address);
        values.put("_type", type);
        values.put("fav_location", AgavePrefs.getCurrentIsy(this.context));
        values.put("fav_profile", AgavePrefs.getCurrentProfile(this.context));

        return this.database.insert("agave_favorites", null, values);
    }

    /**
     * Sets order and address on the row with this _id but leaves the type untouched. Returns the
     * number of rows changed.
     */
    public long updateFavorite(int id, String address, int order)
    {
        ContentValues values = new ContentValues();

        values.put("fav_address", address);
        values.put("fav_order", order);
        values.put("fav_location", AgavePrefs.getCurrentIsy(this.context));
        values.put("fav_profile", AgavePrefs.getCurrentProfile(this.context));

        return this.database.update("agave_favorites", values, "_id=" + id, null);
    }

    /**
     * Address is bound as an argument while the profile is inlined. Location is not part of the
     * match. Returns the first hit or null.
     */
    public NodeInfo getFavoriteByAddress(String address) {
        Cursor cursor= this.database.query("agave_favorites", AgaveDatabase.FavoriteColumns.columns,
                "fav_address=? AND fav_profile = " + AgavePrefs.getCurrentProfile(this.context), new String[] { String.valueOf(address) }, null, null, null);

        cursor.moveToFirst();
        if ((cursor.getCount() > 0))
        {

            NodeInfo p = new NodeInfo();
            // Columns 0 to 3 are read as id, address, order and type, following
            // AgaveDatabase.FavoriteColumns.columns.
            p.id = cursor.getInt(0);
            p.address = cursor.getString(1);
            p.position = cursor.getInt(2);
            p.type = cursor.getInt(3);

            cursor.close();
            return p;
        }

        cursor.close();
        return null;
    }

    /**
     * Deletes every row with this address in the current profile. Returns how many were removed, 0
     * if none.
     */
    public int deleteFavoriteByAddress(String address) {

        return this.database.delete("agave_favorites", "fav_address=? AND fav_profile = " + AgavePrefs.getCurrentProfile(this.context), new String[] { String.valueOf(address) });

    }

    /**
     * Looks up by _id alone. Returns null when absent.
     */
    public NodeInfo getFavorite(int id)
    {
        Cursor cursor = this.database.query("agave_favorites", AgaveDatabase.FavoriteColumns.columns,
                "_id=" + id, null,
                null, null, null);

        cursor.moveToFirst();
        if ((cursor.getCount() > 0))
        {
            NodeInfo p = new NodeInfo();
            p.id = cursor.getInt(0);
            p.address = cursor.getString(1);
            p.position = cursor.getInt(2);
            p.type = cursor.getInt(3);
            cursor.close();
            return p;
        }

        cursor.close();
        return null;
    }


    /**
     * Returns a live cursor sorted by fav_order, left before its first row. The caller owns it and
     * must close it.
     */
    public Cursor queryFavorites()
    {
        Cursor cursor = this.database.query("agave_favorites", AgaveDatabase.FavoriteColumns.columns,
                QueryFilters.buildLocationProfileFilter(this.context, "", "fav_location", "fav_profile"), null,
                null, null, "fav_order");

        return cursor;
    }

    /**
     * Reads the same rows as queryFavorites into a list, starting at the first row. Returns an
     * empty list when the filter matches nothing.
     */
    public List<NodeInfo> getFavorites()
    {
        List<NodeInfo> favorites = new ArrayList<NodeInfo>();

        Cursor cursor = this.database.query("agave_favorites", AgaveDatabase.FavoriteColumns.columns,
                QueryFilters.buildLocationProfileFilter(this.context, "", "fav_location", "fav_profile"), null,
                null, null, "fav_order");

        if ((cursor.getCount() > 0))
        {
            while (cursor.moveToNext()) {
                NodeInfo p = new NodeInfo();
                p.id = cursor.getInt(0);
                p.address = cursor.getString(1);
                p.position = cursor.getInt(2);
                p.type = cursor.getInt(3);
                favorites.add(p);
            }
        }

        cursor.close();

        return favorites;
    }
}
