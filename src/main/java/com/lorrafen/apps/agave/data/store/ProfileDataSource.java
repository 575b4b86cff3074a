/*
 * Wraps the agave_profiles table on the shared writable database, where each row pairs a row id
 * with a profile name. Rows are added, renamed and deleted, and read back as CursorRecord objects,
 * as a cursor ordered by profile_name, or as an array of names.
 */
package com.lorrafen.apps.agave.data.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrafen.apps.agave.database.AgaveDatabase;
import com.lorrafen.apps.agave.database.BaseDatabase;
import com.lorrafen.apps.agave.objects.CursorRecord;

public class ProfileDataSource {

    private final BaseDatabase dbHelper;
    private final SQLiteDatabase database;
    private final Context context;


    public ProfileDataSource(Context context) {
        dbHelper = AgaveDatabase.getInstance(context);
        database = dbHelper.getWritableDatabase();
        this.context = context;
    }

    public long addProfile(String profileName) {

        ContentValues cv = new ContentValues();

        cv.put("profile_name", profileName);

        return database.insert("agave_profiles", null, cv);

    }

    /**
     * Renames the row whose _id equals cr.rowId and returns the number of rows changed.
     */
    public long updateProfile(CursorRecord cr) {

        ContentValues cv = new ContentValues();

        cv.put("profile_name", cr.name);

        return database.update("agave_profiles", cv,
                "_id=" + cr.rowId, null);

    }


    /**
     * Matches on the exact name and copies column 0 into rowId and column 1 into name from the
     * first row. Returns null when no profile has that name.
     */
    public CursorRecord findProfileByName(String name) {

        Cursor cursor = database.query("agave_profiles", AgaveDatabase.ProfileColumns.columns,
                "profile_name=?", new String[]{String.valueOf(name)}, null, null,
                null);

        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            CursorRecord cr = new CursorRecord();
            cr.name = cursor.getString(1);
            cr.rowId = cursor.getInt(0);
            cursor.close();
            return cr;
        }

        cursor.close();

        return null;
    }



    /**
     * Same mapping as findProfileByName, keyed by row id.
     */
    public CursorRecord getProfile(int profileId) {

        Cursor cursor = database.query("agave_profiles", AgaveDatabase.ProfileColumns.columns,
                "_id=" + profileId, null, null, null,
                null);

        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            CursorRecord cr = new CursorRecord();
            cr.name = cursor.getString(1);
            cr.rowId = cursor.getInt(0);
            cursor.close();
            return cr;
        }

        cursor.close();

        return null;
    }


    /**
     * The cursor is returned already on its first row, and the caller must close it. With no
     * profiles, moveToFirst fails and the cursor is empty.
     */
    public Cursor queryProfiles() {

        Cursor cursor;
        cursor = database.query("agave_profiles", AgaveDatabase.ProfileColumns.columns,
                null, null, null, null,
                "profile_name");

        cursor.moveToFirst();

        return cursor;
    }

    /**
     * Sizes the array from the row count and fills it by cursor position, so index i holds the
     * i-th name in profile_name order. Returns null when the table is empty.
     */
    public String[] listProfileNames() {
        String[] si;

        Cursor cursor = database.query("agave_profiles", AgaveDatabase.ProfileColumns.columns,
                null, null, null, null,
                "profile_name");


        if (cursor.getCount() < 1) {

            cursor.close();

            return null;

        } else {

            si = new String[cursor.getCount()];

            while (cursor.moveToNext()) {

                si[cursor.getPosition()] = cursor.getString(1);

            }

            cursor.close();

            return si;
        }
    }

    public void deleteProfile(int profileId) {

        database.delete("agave_profiles",
                "_id=" + profileId , null);

    }

}
