/*
 * Stores folders as ConnectionInfo rows in agave_folders, hands out new folder addresses with the
 * AGF prefix, and reads folder members from agave_folder_members sorted by a computed display
 * name. Writes stamp folder_location from AgavePrefs, and most reads filter on it through
 * QueryFilters. Folder readers map columns by position in FolderColumns.columns: 0 id, 1 address,
 * 2 name, 3 flag.
 */
package com.lorrafen.apps.agave.data.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorrafen.apps.agave.database.AgaveDatabase;
import com.lorrafen.apps.agave.database.BaseDatabase;
import com.lorrafen.apps.agave.database.QueryFilters;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.lib.list.info.ConnectionInfo;

import java.util.Vector;

public class RoomDataSource  {

	private final SQLiteDatabase database;
	private final BaseDatabase dbHelper;
	private final String tag = "RoomDataSource";	
	private final Context context;
	
	public RoomDataSource(Context context) {
		dbHelper = AgaveDatabase.getInstance(context);
		database = dbHelper.getWritableDatabase();
		this.context = context;
	}

	public long addFolder(ConnectionInfo folder) {
		ContentValues values = new ContentValues();
		
		// Name, address and flag are stored in folder_name, folder_address and folder_flag. The
		// readers map them back by position in FolderColumns.columns, so keep both sides in step.
		values.put("folder_name", folder.getName());
		values.put("folder_address", folder.getAddressText());
		values.put("folder_flag", folder.getFlag());
		values.put("folder_location", AgavePrefs.getCurrentIsy(context));
		
		long retVal = database.insert("agave_folders", null, values);
		return retVal;
	}
	
	/**
	 * Returns the number of rows changed, and the row's folder_location is moved to the current
	 * location.
	 */
	public long updateFolder(int id, ConnectionInfo folder) {
		ContentValues values = new ContentValues();
		
		values.put("folder_name", folder.getName());
		values.put("folder_address", folder.getAddressText());
		values.put("folder_flag", folder.getFlag());
		values.put("folder_location", AgavePrefs.getCurrentIsy(context));
		
		long retVal = database.update("agave_folders", values, "_id=" + id, null);
		return retVal;
	}
	
	
	/**
	 * Returns the _id of the folder with this address in the current location, or -1 when none
	 * exists.
	 */
	public int getFolderIdByAddress(String addr) {
		
		String where = QueryFilters.buildLocationFilter(context, "folder_address= " + DatabaseUtils.sqlEscapeString(String.valueOf(addr)),"folder_location");
		Cursor c = database.query("agave_folders", new String[] { "_id" }, where, null, null, null, null);
		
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

	
	public void deleteFolder(int id) {
		database.delete("agave_folders", "_id=" + id, null);
	}

	
	/**
	 * The match is by address alone, ordered by folder_name, and the first row is returned, or
	 * null when there is none.
	 */
	public ConnectionInfo getFolderByAddress(String addr) {
		
		Cursor c = database.query("agave_folders", AgaveDatabase.FolderColumns.columns, "folder_address= " + DatabaseUtils.sqlEscapeString(String.valueOf(addr)), null, null, null, "folder_name");

		c.moveToFirst();
		if (c.getCount() > 0) {
			ConnectionInfo info = new ConnectionInfo();
		
			info.setName(c.getString(2));
			info.setAddress(c.getString(1));
			info.setFlag(c.getInt(3));
			info.setId(c.getInt(0));
			
			c.close();
			return info;
		} 

		c.close();
		return null;
	}
	
	/**
	 * Returns an empty Vector when there are no folders, unlike queryFolders, which returns null.
	 */
	public Vector<ConnectionInfo> getAllFolders() {
		Vector<ConnectionInfo> retVal = new Vector<ConnectionInfo>();
		
		String where = QueryFilters.buildLocationFilter(context, null,"folder_location");
		Cursor c = database.query("agave_folders", AgaveDatabase.FolderColumns.columns, where, null, null, null, "folder_name");
		
		while (c.moveToNext()) {
			ConnectionInfo info = new ConnectionInfo();
			
			info.setName(c.getString(2));
			info.setAddress(c.getString(1));
			info.setFlag(c.getInt(3));
			info.setId(c.getInt(0));
			
			retVal.add(info);
		}
		
		c.close();
		return retVal;
	}

	/**
	 * The caller must close a non-null cursor.
	 */
	public Cursor queryFolders() {
		
		String where = QueryFilters.buildLocationFilter(context, null,"folder_location");
		Cursor c = database.query("agave_folders", AgaveDatabase.FolderColumns.columns, where, null, null, null, "folder_name");
		
		if (c.getCount() > 0)
			return c;

		c.close();
		return null;
	}


	/**
	 * Selects members whose folder column equals the escaped value, sorted by the computed
	 * CustomName.
	 */
	public Cursor getMembersByFolder(String folder) {

		AgaveLogger.debug(tag, folder);
    	return queryFolderMembers("folder = " + DatabaseUtils.sqlEscapeString(String.valueOf(folder)), "CustomName");
    }
	

	public String nextFolderAddress() {

		String retVal = null;
		
		// Only addresses starting with AGF are considered. The highest is picked by length and then
		// by text, so AGF10 ranks above AGF9.
		Cursor c = database.query("agave_folders", new String[] {"folder_address"}, "folder_address LIKE 'AGF%'", null, null, null, "LENGTH(folder_address) DESC, folder_address DESC", "1");
		
		if (c.getCount() > 0) {
			c.moveToFirst();
			
			String i = c.getString(0);
			
			if (i != null)
			{
				AgaveLogger.debug("TAG", i);
				// The prefix is stripped and the number incremented, so the top address AGF10
				// yields AGF11.
				retVal = "AGF" + (Integer.parseInt(i.replace("AGF", ""))+1);
				c.close();
				if (!i.equals(retVal))
					return retVal;
				return "AGF" + ((int) (Math.random() * 999.0) + 99);
			}
		}
		
		c.close();
		// When no AGF address exists yet, numbering starts at AGF1.
		return "AGF1";
	}
	
	/*
	 * Perform a simple query by inserting the WHERE clause into a fixed query string
	 * but return an ordered result set using the custom dynamic field CustomName
	 */
	private Cursor queryFolderMembers(String where, String sort) {
		
		Cursor c = null;
		
		// The text from preferences is appended directly after the ORDER BY expression.
		String direction = AgavePrefs.getCurrentDeviceSortReverse(context);
		
		// Any sort other than CustomName, including null, leaves c null, so the caller gets null.
		if (sort != null) {
			if (sort.equals("CustomName")) {
				//need to do a more complex straight query here.
				String columns = TextUtils.join(",",AgaveDatabase.FolderMemberColumns.columns);
				// CustomName takes the first name found, in this order: the custom-names table,
				// then nodes, then scenes, then variables keyed as var_type_var_id. When none
				// matches it is 'Z'.
				String query = "SELECT " + columns + "," +
					"COALESCE(" + 
						"(SELECT node_name FROM agave_customnames WHERE node_address = address)," +
						"COALESCE(" +
							"(SELECT node_name FROM agave_nodes WHERE node_addr = address)," +
							"COALESCE(" +
								"(SELECT scene_name FROM agave_scenes WHERE scene_addr = address)," +
								"COALESCE(" +
									"(SELECT var_name FROM agave_variables WHERE var_type||'_'||var_id = address)," +
									"'Z'" +
								")" +
							")" +
						")" +
					") AS CustomName " +
				"FROM " + "agave_folder_members";
			
				// Members are filtered on their own location column, not on folder_location.
				query += " WHERE " + QueryFilters.buildLocationFilter(context, where, "location");
				
				// Sorting on lower() keeps the order case-insensitive.
				query += " order by lower(" + sort + ") " + direction;
				try {
					c = database.rawQuery(query, null);
				} catch (Exception e) {
					// If the raw query throws, this plain query runs instead: it has no CustomName
					// column, no location filter and no ordering.
					c = database.query("agave_folder_members", AgaveDatabase.FolderMemberColumns.columns, where, null, null, null, null);
				}	
			} 
		} 
		
		return c;
	}

}
