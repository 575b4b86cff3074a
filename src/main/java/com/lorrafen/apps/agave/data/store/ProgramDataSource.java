/*
 * Maps Rule objects to and from rows of agave_programs and keeps each program's display label in a
 * separate custom-names store reached through CustomNameDataSource. Every insert and update stamps
 * the row with the current location from AgavePrefs. Lookups by fid, the root lookup and the list
 * and cursor queries are narrowed to that location through QueryFilters, while lookups by _id are
 * not. Readers map columns by position in ProgramColumns.columns (1 fid, 2 name, 3 parent id
 * through 11 next run time) and then attach the label from the custom-names store.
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
import com.lorrafen.apps.agaveshared.model.Rule;
import com.lorrafen.lib.list.EntryList;

public class ProgramDataSource {
	private final BaseDatabase dbHelper;
	private final SQLiteDatabase database;
	private String tag = "ProgramDataSource";
	private final Context context;

	/**
	 * Takes the shared database helper and opens the writable database once, and every method of
	 * this instance uses it.
	 */
	public ProgramDataSource(Context context) {
		dbHelper = AgaveDatabase.getInstance(context);
		database = dbHelper.getWritableDatabase();
		this.context = context;
	}
	

	/**
	 * SQLiteDatabase.insert returns the new row id or -1 on failure, so the custom name is only
	 * saved once the row exists.
	 */
	public long addProgram(Rule prog) {
		
		ContentValues values = new ContentValues();

		values.put("name", prog.getName());
		values.put("fid", prog.getId());
		values.put("parent_id", prog.getParentId());
		values.put("status", prog.getStatus());
		values.put("is_folder", AgaveDatabase.toYesNoString(prog.getFolder()));
		values.put("enabled", AgaveDatabase.toYesNoString(prog.getEnabled()));
		values.put("runatstartup", AgaveDatabase.toYesNoString(prog.getRunAtStartup()));
		values.put("running", prog.getRunning());
		values.put("last_runtime", prog.getLastRunTime());
		values.put("last_finishtime", prog.getLastFinishTime());
		values.put("next_runtime",prog.getNextRunTime());
		// Rows are tagged with the current location so the location filters in the readers below
		// can find them again.
		values.put("isy_location", AgavePrefs.getCurrentIsy(context));
		
		long retVal = database.insert("agave_programs", null, values);
		
		if (retVal > 0)
			saveCustomName(prog);

		return retVal;

	}

	/**
	 * The returned value is the number of rows changed, so 0 means no row had this _id and no
	 * custom name is written.
	 */
	public long updateProgram(int id, Rule prog) {
		
		ContentValues values = new ContentValues();
		values.put("name", prog.getName());
		values.put("fid", prog.getId());
		values.put("parent_id", prog.getParentId());
		values.put("status", prog.getStatus());
		values.put("is_folder", AgaveDatabase.toYesNoString(prog.getFolder()));
		values.put("enabled", AgaveDatabase.toYesNoString(prog.getEnabled()));
		values.put("runatstartup", AgaveDatabase.toYesNoString(prog.getRunAtStartup()));
		values.put("running", prog.getRunning());
		values.put("last_runtime", prog.getLastRunTime());
		values.put("last_finishtime", prog.getLastFinishTime());
		values.put("next_runtime",prog.getNextRunTime());
		values.put("isy_location", AgavePrefs.getCurrentIsy(context));
		// The row is chosen only by _id, but its isy_location is rewritten to the current
		// location.
		long retVal = database.update("agave_programs", values, "_id=" + id, null);
		
		if (retVal > 0)
			saveCustomName(prog);

		return retVal;
	}

	public void deleteProgram(int id) {
		database.delete("agave_programs", "_id=" + id, null);
	}

	/**
	 * Returns null when no row has this _id; the location is not checked here.
	 */
	public Rule getProgram(int i) {

		Cursor c = database.query("agave_programs", AgaveDatabase.ProgramColumns.columns, "_id=" + i, null, null, null, null);
		
		c.moveToFirst();
		if (c.getCount() > 0) {
		
			Rule prog = new Rule();

			prog.setName(c.getString(2));
			prog.setId(c.getString(1));
			prog.setParentId(c.getString(3));
			prog.setStatus(c.getString(4));
			// Yes/no text written by toYesNoString is turned back into booleans by readBoolean.
			prog.setFolder(AgaveDatabase.readBoolean(c, 5));
			prog.setEnabled(AgaveDatabase.readBoolean(c, 6));
			prog.setRunAtStartup(AgaveDatabase.readBoolean(c, 7));
			prog.setRunning(c.getString(8));
			prog.setLastRunTime(c.getString(9));
			prog.setLastFinishTime(c.getString(10));
			prog.setNextRunTime(c.getString(11));
			// The label is taken from the custom-names table, keyed by the id text.
			prog.setLabel(lookupCustomName(prog.getIdText()));

			c.close();
			return prog;
		} else {
			c.close();
			return null;
		}
	}

	public Rule getRootProgram() {
		
		// The root is the row whose parent_id is 0 within the current location; with several
		// matches the first row returned wins.
		String where = QueryFilters.buildLocationFilter(context,"parent_id = 0","isy_location");
		Cursor c = database.query("agave_programs", new String[] { "_id" }, where, null, null, null, null);
		
		if (c.getCount() > 0) {
			c.moveToFirst();
			
			int i = c.getInt(0);
			c.close();
			
			if (i >= 0) {
				// The row is read a second time through getProgram so the mapping and label lookup
				// stay in one place.
				return getProgram(i);
			}
		}
		
		c.close();
		return null;
	}

	/**
	 * The fid is quoted with sqlEscapeString before it goes into the WHERE text, and -1 means no
	 * row matched in the current location.
	 */
	public int getProgramIdByFid(String fid) {
		
		String where = QueryFilters.buildLocationFilter(context,"fid= " + DatabaseUtils.sqlEscapeString(String.valueOf(fid)),"isy_location");
		Cursor c = database.query("agave_programs", new String[] { "_id" }, where, null, null, null, null);
		
		if (c.getCount() > 0) {
			c.moveToFirst();
			
			int i = c.getInt(0);
			c.close();
			
			if (i >= 0) {
				return i;
			}
		}
		
		c.close();
		return -1;
	}

	/**
	 * Same row mapping as getProgram, but the row is found by fid within the current location, and
	 * null is returned when nothing matches.
	 */
	public Rule getProgramByFid(String fid) {

		String where = QueryFilters.buildLocationFilter(context,"fid = " + DatabaseUtils.sqlEscapeString(String.valueOf(fid)),"isy_location");
		Cursor c = database.query("agave_programs", AgaveDatabase.ProgramColumns.columns, where, null, null, null, null);
		if (c.getCount() > 0) {
		
			c.moveToFirst();
		
			Rule prog = new Rule();

			prog.setName(c.getString(2));
			prog.setId(c.getString(1));
			prog.setParentId(c.getString(3));
			prog.setStatus(c.getString(4));
			prog.setFolder(AgaveDatabase.readBoolean(c, 5));
			prog.setEnabled(AgaveDatabase.readBoolean(c, 6));
			prog.setRunAtStartup(AgaveDatabase.readBoolean(c, 7));
			prog.setRunning(c.getString(8));
			prog.setLastRunTime(c.getString(9));
			prog.setLastFinishTime(c.getString(10));
			prog.setNextRunTime(c.getString(11));
			prog.setLabel(lookupCustomName(prog.getIdText()));
			
			c.close();
			return prog;
		
		} else {
			c.close();
			return null;
		}

	}

	/**
	 * Returns null instead of an empty cursor; a non-null cursor belongs to the caller, who must
	 * close it.
	 */
	public Cursor queryPrograms(String where) {
		String filter = QueryFilters.buildLocationFilter(context,where,"isy_location");
		Cursor c = database.query("agave_programs", AgaveDatabase.ProgramColumns.columns, filter, null, null, null, null);
		if (c.getCount() > 0)
			return c;

		c.close();
		return null;
	}

	/**
	 * Returns null, not an empty list, when the filtered query finds no rows.
	 */
	public EntryList<Rule> listPrograms(String where) {

		EntryList<Rule> retVal = new EntryList<Rule>();

		String filter = QueryFilters.buildLocationFilter(context,where,"isy_location");
		Cursor c = database.query("agave_programs", AgaveDatabase.ProgramColumns.columns, filter, null, null, null, null);
		
		if (c.getCount() > 0) {
			
			// A fresh cursor sits before the first row, so moveToNext visits every row starting
			// with the first.
			while (c.moveToNext()) {
				
				Rule prog = new Rule();

				prog.setName(c.getString(2));
				prog.setId(c.getString(1));
				prog.setParentId(c.getString(3));
				prog.setStatus(c.getString(4));
				prog.setFolder(AgaveDatabase.readBoolean(c, 5));
				prog.setEnabled(AgaveDatabase.readBoolean(c, 6));
				prog.setRunAtStartup(AgaveDatabase.readBoolean(c, 7));
				prog.setRunning(c.getString(8));
				prog.setLastRunTime(c.getString(9));
				prog.setLastFinishTime(c.getString(10));
				prog.setNextRunTime(c.getString(11));
				// Each row opens its own CustomNameDataSource for the label, so a long list costs
				// one extra lookup per program.
				prog.setLabel(lookupCustomName(prog.getIdText()));
				retVal.add(prog);
				
			}
			
			c.close();
			return retVal;
			
		}
			
		c.close();
		return null;
	}

	private String lookupCustomName(String addr) {
	
		// The custom-names table is keyed by the program's id text, and the result is whatever
		// findNameByAddress returns for it.
		CustomNameDataSource cnDs = new CustomNameDataSource(context);
		return cnDs.findNameByAddress(addr);
		
	}

	// Stores the display label as a custom name when it differs from the program name.
	private void saveCustomName(Rule prog) {
		
		if (prog.getDisplayLabel() == null || prog.getDisplayLabel().equals(prog.getName()))
			return;
		
		CustomNameDataSource cnDs = new CustomNameDataSource(context);
		// An existing entry for the id text is updated; otherwise a new one is inserted.
		if (cnDs.countByAddress(prog.getIdText()) > 0) {
			cnDs.updateSummary(prog);
		} else {
			cnDs.insertSummary(prog);	
		}
	}
}
