/*
 * Stores connection endpoints in agave_urls, each row tied to the current profile from AgavePrefs.
 * insertUrl takes the fields one by one, while updateUrl and getUrl move them through a
 * DeviceEntry whose fields are reused: name holds the address, address the port, active the SSL
 * flag and description the location. getUrlId looks up a row id by address and port at the current
 * profile, and getUrl and updateUrl take that id.
 */
package com.lorrafen.apps.agave.data.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lorrafen.apps.agave.database.AgaveDatabase;
import com.lorrafen.apps.agave.database.BaseDatabase;
import com.lorrafen.apps.agave.objects.DeviceEntry;
import com.lorrafen.apps.agave.utils.AgavePrefs;

public class UrlDataSource {
    // Database fields
    private final SQLiteDatabase database;
    private final BaseDatabase dbHelper;
    private final Context context;

	public UrlDataSource(Context context) {
	    dbHelper = AgaveDatabase.getInstance(context);
	    database = dbHelper.getWritableDatabase();
		this.context = context;
	}

	/**
	 * Returns the new row id, or -1 from SQLiteDatabase.insert on failure; the current profile is
	 * written alongside the given fields.
	 */
	public long insertUrl(String urlAddress, String urlPort, Boolean urlSsl, String urlLocation) {
	    long retVal;

		ContentValues values = new ContentValues();

		values.put("url_address", urlAddress);
		values.put("url_port", urlPort);
		values.put("url_ssl", AgaveDatabase.toYesNoString(urlSsl));
		values.put("url_location", urlLocation);
		values.put("url_profile", AgavePrefs.getCurrentProfile(context));

		retVal = database.insert("agave_urls", null, values);

	    return retVal;
    }

	public long updateUrl(int urlId, DeviceEntry updUrl) {
		long retVal;
		ContentValues values = new ContentValues();

		values.put("url_address", updUrl.name);
		values.put("url_port", updUrl.address);
		values.put("url_ssl", AgaveDatabase.toYesNoString(updUrl.active));
		values.put("url_location", updUrl.description);
		values.put("url_profile", AgavePrefs.getCurrentProfile(context));

        // The id is passed as a bound argument; retVal counts the rows changed, 0 when no row has
        // this id.
        retVal = database.update("agave_urls", values, "_id=?", new String[]{"" + urlId});

		return retVal;
	}

    public DeviceEntry getUrl(int urlId) {
	    Cursor cursor;
	    DeviceEntry url;

		// Matches both the id and the current profile, so a row saved under another profile yields
		// null.
		cursor = database.query("agave_urls", AgaveDatabase.UrlColumns.columns, "_id=" + urlId + " AND url_profile = " + AgavePrefs.getCurrentProfile(context), null, null, null, null);

		cursor.moveToFirst();

		if(cursor.getCount() > 0) {
			url = new DeviceEntry();
			// Column 1 is the address, 2 the port, 3 the SSL flag and 4 the location, stored in
			// the reused DeviceEntry fields.
			url.name = (cursor.getString(1));

			url.address = (cursor.getString(2));
			url.active = (AgaveDatabase.readBoolean(cursor, 3));
			url.description = (cursor.getString(4));

			cursor.close();

			return url;
		}
		cursor.close();

		return null;
	}

	public int getUrlId(String urlAddress, String urlPort) {
		Cursor cursor;
		int urlId;

		// Both values are escaped and quoted; a null argument becomes the text "null". Returns -1
		// when no row matches.
		cursor = database.query("agave_urls", new String[] {"_id"}, "url_address = " + DatabaseUtils.sqlEscapeString(String.valueOf(urlAddress)) + " AND url_port = " + DatabaseUtils.sqlEscapeString(String.valueOf(urlPort)) + " AND url_profile = " + AgavePrefs.getCurrentProfile(context), null, null, null, null );

		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			urlId = cursor.getInt(0);
			cursor.close();
			if(urlId >= 0)
				return urlId;
		}

		cursor.close();

		return -1;
	}
}
