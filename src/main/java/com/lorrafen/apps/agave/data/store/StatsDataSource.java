/*
 * Records one usage row per address in agave_stats, tagged with the 15-minute slot of the day, the
 * current location and the current profile. Reads filter on that location and profile through
 * QueryFilters.buildLocationProfileFilter. getStatsNearSlot selects rows whose slot lies near the
 * present slot, and deleteOldStats trims rows by their timestamp column.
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
import com.lorrafen.apps.agaveshared.model.Parameter;

import java.util.Calendar;
import java.util.Vector;

public class StatsDataSource {
	// Database fields
	private final SQLiteDatabase database;
	private final BaseDatabase dbHelper;
	private final Context context;
	/**
	 * Half-width of the slot window in 15-minute slots; 5 slots reach 75 minutes either side of
	 * now.
	 */
	private int slotWindow = 5;

	public StatsDataSource(Context context) {
		dbHelper = AgaveDatabase.getInstance(context);
		database = dbHelper.getWritableDatabase();
		this.context = context;
	}

	/**
	 * No timestamp is put here; the row gets its address, current slot, location and profile, and
	 * the row id or -1 is returned.
	 */
	public long insertStat(String address) {
	    long retVal;

        ContentValues values = new ContentValues();
        values.put("_address", address);
        values.put("_slot", currentSlot());

	values.put("location", AgavePrefs.getCurrentIsy(context));
	values.put("profile", AgavePrefs.getCurrentProfile(context));

	retVal = database.insert("agave_stats", null, values);

	return retVal;
	}

	public Vector<Parameter> getStats(String searchKey) {
	  Vector<Parameter> stats = new Vector<>();

		// Positions read below: 0 id, 1 address, 2 timestamp, 3 slot, matching
		// StatsColumns.columns.
		Cursor cursor = database.query("agave_stats", AgaveDatabase.StatsColumns.columns, QueryFilters.buildLocationProfileFilter(context, searchKey, "location", "profile"), null, null, null, null);

		while (cursor.moveToNext()) {
			Parameter stat = new Parameter();
	
			stat.setSlot(cursor.getInt(3));
			stat.setTimestamp(cursor.getString(2));
			stat.setAddress(cursor.getString(1));
			stat.setId(cursor.getInt(0));

			stats.add(stat);
		}

		cursor.close();

		return stats;
	}
	
	/**
	 * The slot argument widens the bounds, but the wrap tests use only the window. With window 5
	 * and slot 0: at slot 40 the filter is _slot > 35 AND _slot < 45; at slot 2 it is _slot > 93
	 * OR _slot < 7; at slot 93 it is _slot > 88 OR _slot < 2.
	 */
	public Vector<Parameter> getStatsNearSlot(int slot) {
	  Vector<Parameter> stats = new Vector<>();

		// A window reaching past either end of the day wraps around the 96 slots of the day.
		Cursor cursor = database.query("agave_stats", AgaveDatabase.StatsColumns.columns, QueryFilters.buildLocationProfileFilter(context, "_slot" +  " " + ((currentSlot() - getSlotWindow() < 0)?" > " + (96-Math.abs(currentSlot() - (getSlotWindow() + slot))) + " OR ":" > " + (currentSlot() - (getSlotWindow() + slot)) + ((currentSlot() + getSlotWindow() > 95)?" OR ":" AND ")) + "_slot" + " < " + (currentSlot() + (getSlotWindow() + slot) - ((currentSlot() + getSlotWindow() > 95)? 96 : 0)), "location", "profile"), null, null, null, null);

		while (cursor.moveToNext()) {
			Parameter stat = new Parameter();
	
			stat.setSlot(cursor.getInt(3));
			stat.setTimestamp(cursor.getString(2));
			stat.setAddress(cursor.getString(1));
			stat.setId(cursor.getInt(0));

			stats.add(stat);
		}

		cursor.close();

		return stats;
	}

	// Index of the current 15-minute slot of the day.
	public int currentSlot() {
		// Hour times 4 plus the quarter-hour, giving 0 to 95; at 13:47 this is 52 + 3 = 55.
		Calendar now = Calendar.getInstance();
		return ((now.get(Calendar.HOUR_OF_DAY) * 4) + (now.get(Calendar.MINUTE) / 15));
	}

	public int getSlotWindow() {
		return slotWindow;
	}

	/**
	 * The timestamp column is compared as text with SQLite's UTC "YYYY-MM-DD HH:MM:SS" cutoff, so
	 * stored values sort correctly only in that form.
	 */
	public void deleteOldStats() {
		// Delete stats older than three weeks.
		database.delete("agave_stats", "timestamp < datetime('now','-21 day')", null);
	}

	public int countStats() {
		int retVal;

		// The empty search key leaves only the location and profile constraints; full rows are
		// fetched just to count them.
		Cursor cursor = database.query("agave_stats", AgaveDatabase.StatsColumns.columns, QueryFilters.buildLocationProfileFilter(context, "", "location", "profile"), null, null, null,null);
		retVal = cursor.getCount();

		cursor.close();

		return retVal;
	}
}
