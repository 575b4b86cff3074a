/*
 * Stores scenes in the agave_scenes table and keeps their member rows and custom names in step
 * through MemberDataSource and CustomNameDataSource. Each write stamps the row with the current
 * location from AgavePrefs, and reads pass their filter through QueryFilters.buildLocationFilter
 * on that same column, so scenes saved under another location are not returned. Readers rebuild
 * GroupInfo objects from fixed positions of AgaveDatabase.SceneColumns.columns, then fill the
 * custom name and the member address lists with follow-up lookups keyed by scene address.
 * queryScenes hands an open Cursor to the caller instead of building objects.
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
import com.lorrafen.apps.agaveshared.model.GroupInfo;
import com.lorrafen.lib.list.TokenList;

public class SceneDataSource {
    private final String tag = "SceneDataSource";

    // Database fields
    private final SQLiteDatabase database;
    /**
     * Shared helper from AgaveDatabase.getInstance; the writable handle in database is taken from
     * it once in the constructor.
     */
    private final BaseDatabase dbHelper;
    /**
     * Kept for AgavePrefs location and sort lookups and for creating member and custom-name data
     * sources on demand.
     */
    private final Context context;

    public SceneDataSource(Context context) {
        dbHelper = AgaveDatabase.getInstance(context);
        // Opened once here and reused by every method; getWritableDatabase may create or upgrade
        // the database on first use, so construction can touch disk.
        database = dbHelper.getWritableDatabase();
        this.context = context;
    }

    /**
     * Returns the new row id, or -1 from SQLiteDatabase.insert on failure. The member pass below
     * is keyed by scene address, not row id, and runs whether or not the insert succeeded.
     */
    public long insertScene(GroupInfo newScene) {
	    long retVal;

		ContentValues values = new ContentValues();

		values.put("scene_name", newScene.getName());
		values.put("scene_addr", newScene.getAddress());
		values.put("scene_elkid", newScene.getElkId());
		values.put("node_group", newScene.getGroup());
		values.put("node_flag", newScene.getFlag());
		values.put("node_folder", newScene.getParent());
		values.put("node_enabled", AgaveDatabase.toYesNoString(newScene.isEnabled()));
		// The location written here is the value the read filters in this class match on, so a
		// scene is only visible while this location is current.
		values.put("node_isy_location", AgavePrefs.getCurrentIsy(context));

        retVal = database.insert("agave_scenes", null, values);
	    // A positive row id means the row was written; only then is a differing custom name
	    // stored.
	    if(retVal > 0)
		    saveCustomName(newScene);

		MemberDataSource memberSource = new MemberDataSource(context);

		// Member type 16 holds the scene's nodes, 32 its groups.
		for(String node : newScene.getNodeAddresses()) {
			// A negative id means no row yet for this (member, scene) pair, so re-saving a scene
			// updates existing member rows in place instead of adding second copies.
			long memberId = memberSource.findMemberId(node, newScene.getAddress());
			if(memberId < 0) {
				memberSource.addMember(node, newScene.getAddress(), GroupInfo.NODE_MEMBER_TYPE);
			} else {
				memberSource.updateMember((int)memberId, node, newScene.getAddress(), GroupInfo.NODE_MEMBER_TYPE);
			}
		}

		// Same add-or-update pass for the scene's group addresses.
		for(String group : newScene.getGroupAddresses()) {
			long memberId = memberSource.findMemberId(group, newScene.getAddress());
			if(memberId < 0) {
				memberSource.addMember(group, newScene.getAddress(), 32);
			} else {
				memberSource.updateMember((int)memberId, group, newScene.getAddress(), 32);
			}
		}

	    return retVal;
    }

	/**
	 * Overwrites every scene column, address included, on the row with this id. retVal is the
	 * count of changed rows, so a custom name is saved only when the id matched; members are then
	 * synced under the new address exactly as in insertScene.
	 */
	public long updateScene(int sceneId, GroupInfo updScene) {
		long retVal;
		ContentValues values = new ContentValues();

		values.put("scene_name", updScene.getName());
		values.put("scene_addr", updScene.getAddress());
		values.put("scene_elkid", updScene.getElkId());
		values.put("node_group", updScene.getGroup());
		values.put("node_flag", updScene.getFlag());
		values.put("node_folder", updScene.getParent());
		values.put("node_enabled", AgaveDatabase.toYesNoString(updScene.isEnabled()));
		values.put("node_isy_location", AgavePrefs.getCurrentIsy(context));

        // The id is an int, so concatenating it cannot add quotes or other SQL text.
        retVal = database.update("agave_scenes", values, "_id=" + sceneId, null);

		if(retVal > 0)
			saveCustomName(updScene);

		MemberDataSource memberSource = new MemberDataSource(context);

		for(String node : updScene.getNodeAddresses()) {
			long memberId = memberSource.findMemberId(node, updScene.getAddress());
			if(memberId < 0) {
				memberSource.addMember(node, updScene.getAddress(), GroupInfo.NODE_MEMBER_TYPE);
			} else {
				memberSource.updateMember((int)memberId, node, updScene.getAddress(), GroupInfo.NODE_MEMBER_TYPE);
			}
		}

		for(String group : updScene.getGroupAddresses()) {
			long memberId = memberSource.findMemberId(group, updScene.getAddress());
			if(memberId < 0) {
				memberSource.addMember(group, updScene.getAddress(), 32);
			} else {
				memberSource.updateMember((int)memberId, group, updScene.getAddress(), 32);
			}
		}

		return retVal;
	}

    /**
     * Removes only the agave_scenes row; member and custom-name rows keyed by the scene address
     * are not touched here.
     */
    public void deleteScene(int sceneId) {
		database.delete("agave_scenes", "_id=" + sceneId, null);
    }

	/**
	 * Returns the scene with this address at the current location, or null when none matches; if
	 * several rows share the address, the first row the cursor returns is used.
	 */
	public GroupInfo getScene(String sceneAddress) {
		Cursor cursor;
	    GroupInfo scene;

		// sqlEscapeString wraps the address in single quotes and doubles any inside;
		// String.valueOf turns a null address into the text "null" instead of throwing.
		cursor = database.query("agave_scenes", AgaveDatabase.SceneColumns.columns, QueryFilters.buildLocationFilter(context, "scene_addr= " + DatabaseUtils.sqlEscapeString(String.valueOf(sceneAddress)), "node_isy_location"), null, null, null, null);

		// On an empty cursor this just returns false; the count check below decides the result.
		cursor.moveToFirst();

		if(cursor.getCount() > 0) {
			scene = new GroupInfo();

			// Positions 1 name, 2 address, 3 elk id, 4 group, 5 flag, 6 parent, 7 enabled must
			// match SceneColumns.columns; getScenes and getScenesForMember read the same
			// positions.
			scene.setName(cursor.getString(1));
			scene.setCustomName(lookupCustomName(cursor.getString(2)));
			scene.setAddress(cursor.getString(2));
			scene.setElkId(cursor.getString(3));
			scene.setGroup(cursor.getString(4));
			scene.setFlag(cursor.getString(5));
			scene.setParent(cursor.getString(6));
			scene.setEnabled(AgaveDatabase.readBoolean(cursor, 7));

			MemberDataSource memberSource = new MemberDataSource(context);

			// Each list is a separate query on the member table for this scene address and member
			// type.
			scene.setNodeAddresses(memberSource.listMemberAddresses(scene.getAddress(), GroupInfo.NODE_MEMBER_TYPE));
			scene.setGroupAddresses(memberSource.listMemberAddresses(scene.getAddress(), 32));
		} else {
			scene = null;
		}

		cursor.close();

		return scene;
	}

	/**
	 * Returns the row id of the scene with this address at the current location, or -1 when none
	 * matches; a negative stored id also yields -1.
	 */
	public int getSceneId(String sceneAddress) {
		Cursor cursor;
		int sceneId;

		cursor = database.query("agave_scenes", new String[] {"_id"}, QueryFilters.buildLocationFilter(context, "scene_addr= " + DatabaseUtils.sqlEscapeString(String.valueOf(sceneAddress)), "node_isy_location"), null, null, null, null );

		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			sceneId = cursor.getInt(0);
			cursor.close();
			if(sceneId >= 0)
				return sceneId;
		}

		cursor.close();

		return -1;
	}

	/**
	 * Loads every scene matching searchKey at the current location, sorted by sortColumn, and
	 * returns null rather than an empty list when nothing matches. A null searchKey is replaced by
	 * "" before it reaches the location filter.
	 */
	public TokenList<GroupInfo> getScenes(String searchKey, String sortColumn) {
		String where;
		TokenList<GroupInfo> scenes;
		Cursor cursor;
		String sortDir;

		if(searchKey == null)
			searchKey = "";

		scenes = new TokenList<GroupInfo>();

		// The direction text from prefs is appended to ORDER BY unchanged.
		sortDir = AgavePrefs.getCurrentSceneSortReverse(context);

		// CustomName is not a table column, so a raw query adds it: the subquery takes the custom
		// name stored for scene_addr and COALESCE falls back to scene_name. The extra column comes
		// after the standard ones, so positions 0 to 7 read below are unchanged.
		if(sortColumn != null && sortColumn.equals("CustomName")) {
			where = "SELECT " + TextUtils.join(",", AgaveDatabase.SceneColumns.columns) + ",COALESCE((SELECT node_name FROM agave_customnames WHERE node_address = scene_addr),scene_name) AS " + sortColumn + " FROM agave_scenes";

			where += " WHERE " + QueryFilters.buildLocationFilter(context, searchKey, "node_isy_location");

			where += " order by lower(" + sortColumn + ") " + sortDir;

			cursor = database.rawQuery(where, null);
		} else {
			// Any other column is sorted case-insensitively through COLLATE NOCASE; a null
			// sortColumn passes a null ORDER BY, leaving row order to SQLite.
			cursor = database.query("agave_scenes", AgaveDatabase.SceneColumns.columns, QueryFilters.buildLocationFilter(context, searchKey, "node_isy_location"), null, null, null, (sortColumn != null)?sortColumn + " COLLATE NOCASE " + sortDir:sortColumn);
		}

		if(cursor != null && cursor.getCount() > 0) {
			GroupInfo scene;
			// One member source is reused for all rows, but each row still runs two member queries
			// and one custom-name lookup.
			MemberDataSource memberSource = new MemberDataSource(context);

			while(cursor.moveToNext()) {
				scene = new GroupInfo();

				scene.setName(cursor.getString(1));
				scene.setCustomName(lookupCustomName(cursor.getString(2)));
				scene.setAddress(cursor.getString(2));
				scene.setElkId(cursor.getString(3));
				scene.setGroup(cursor.getString(4));
				scene.setFlag(cursor.getString(5));
				scene.setParent(cursor.getString(6));
				scene.setEnabled(AgaveDatabase.readBoolean(cursor, 7));

				scene.setNodeAddresses(memberSource.listMemberAddresses(scene.getAddress(), GroupInfo.NODE_MEMBER_TYPE));
				scene.setGroupAddresses(memberSource.listMemberAddresses(scene.getAddress(), 32));

				scenes.add(scene);
			}

			cursor.close();

			return scenes;
		}

		cursor.close();

		return null;
	}

	/**
	 * Same filter and sort choice as getScenes, but returns the open Cursor, which the caller must
	 * close. The three computed sorts also drop the address 'ADR0001' and any address containing a
	 * colon; the plain-column sort keeps them.
	 */
	public Cursor queryScenes(String searchKey, String sortColumn) {
		String where;
		Cursor cursor = null;
		String sortDir;

		if(searchKey == null)
			searchKey = "";

		sortDir = AgavePrefs.getCurrentSceneSortReverse(context);

		if(sortColumn != null && sortColumn.equals("CustomName")) {
			where = "SELECT " + TextUtils.join(",", AgaveDatabase.SceneColumns.columns) + ",COALESCE((SELECT node_name FROM agave_customnames WHERE node_address = scene_addr),scene_name) AS " + sortColumn + " FROM agave_scenes";

			where += " WHERE scene_addr != 'ADR0001' AND scene_addr not like '%:%' AND " + QueryFilters.buildLocationFilter(context, searchKey, "node_isy_location");

			where += " order by lower(" + sortColumn + ") " + sortDir;

			cursor = database.rawQuery(where, null);
		} else if(sortColumn != null && sortColumn.equals("Favorite")) {
			where = "SELECT " + TextUtils.join(",", AgaveDatabase.SceneColumns.columns) + ",COALESCE((SELECT '0'||scene_name FROM agave_favorites WHERE fav_address = scene_addr),scene_name) AS Favorite FROM agave_scenes";

			where += " WHERE scene_addr != 'ADR0001' AND scene_addr not like '%:%' AND " + QueryFilters.buildLocationFilter(context, searchKey, "node_isy_location");

			where += " order by lower(" + sortColumn + ") " + sortDir;

			// Favorite sort key: scenes found in agave_favorites get '0' in front of scene_name,
			// others use scene_name alone, so in ascending order a favorite "Porch" ("0porch")
			// comes before "attic".
			cursor = database.rawQuery(where, null);
		} else if(sortColumn != null && sortColumn.equals("Status")) {
			where = "SELECT " + TextUtils.join(",", AgaveDatabase.SceneColumns.columns) + ",COALESCE((SELECT sum(prop_value) FROM agave_properties WHERE node_address IN (SELECT member_address FROM agave_members WHERE member_of = scene_addr) AND prop_id = 'ST'),0) AS Status FROM agave_scenes";

			where += " WHERE scene_addr != 'ADR0001' AND scene_addr not like '%:%' AND " + QueryFilters.buildLocationFilter(context, searchKey, "node_isy_location");

			where += " order by (cast(lower(" + sortColumn + ") as integer) * -1) " + sortDir + ", lower(scene_name)";

			// Status sort key is the sum of ST property values over the scene's members, or 0 with
			// none. Multiplying by -1 reverses it, so ascending order puts a scene summing 255
			// (key -255) before one summing 0, with ties ordered by lower(scene_name).
			cursor = database.rawQuery(where, null);
		} else {
			// Plain-column sort as in getScenes, without the address exclusions of the computed
			// sorts.
			cursor = database.query("agave_scenes", AgaveDatabase.SceneColumns.columns, QueryFilters.buildLocationFilter(context, searchKey, "node_isy_location"), null, null, null, (sortColumn != null)?sortColumn + " COLLATE NOCASE " + sortDir:sortColumn);
		}

		return cursor;
	}

	/**
	 * Returns the scenes at the current location that list this address as a type-16 member, or
	 * null when there are none.
	 */
	public TokenList<GroupInfo> getScenesForMember(String member) {
		TokenList<GroupInfo> scenes;
		Cursor cursor;

		scenes = new TokenList<GroupInfo>();

		// A null member is turned into the text "null" by String.valueOf before escaping, so it
		// matches no real address rather than throwing.
		cursor = database.query("agave_scenes", AgaveDatabase.SceneColumns.columns, QueryFilters.buildLocationFilter(context, "scene_addr in (SELECT member_of FROM agave_members WHERE member_address = " + DatabaseUtils.sqlEscapeString(String.valueOf(member)) + " and member_type = 16)", "node_isy_location"), null, null, null, null);

		if(cursor.getCount() > 0) {
			GroupInfo scene;
			MemberDataSource memberSource = new MemberDataSource(context);

			while(cursor.moveToNext()) {
				scene = new GroupInfo();

				scene.setName(cursor.getString(1));
				scene.setCustomName(lookupCustomName(cursor.getString(2)));
				scene.setAddress(cursor.getString(2));
				scene.setElkId(cursor.getString(3));
				scene.setGroup(cursor.getString(4));
				scene.setFlag(cursor.getString(5));
				scene.setParent(cursor.getString(6));
				scene.setEnabled(AgaveDatabase.readBoolean(cursor, 7));

				scene.setNodeAddresses(memberSource.listMemberAddresses(scene.getAddress(), GroupInfo.NODE_MEMBER_TYPE));
				scene.setGroupAddresses(memberSource.listMemberAddresses(scene.getAddress(), 32));

				scenes.add(scene);
			}

			cursor.close();

			return scenes;
		}

		return null;
	}

	/**
	 * Derives the next free scene address from existing ones that begin with AGV; with none it
	 * returns "AGV1".
	 */
	public String nextSceneAddress() {
		Cursor cursor;
		String retVal;

		// SUBSTR from position 4 drops the three-letter prefix and CAST reads its leading digits;
		// a suffix with no leading digits counts as 0. LIKE is case-insensitive for ASCII in
		// SQLite, so "agv5" is counted too.
		cursor = database.query("agave_scenes", new String[] {"MAX(CAST(SUBSTR(scene_addr, 4) AS INTEGER))"}, "scene_addr LIKE 'AGV%'", null, null, null, null);

		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			retVal = cursor.getString(0);
			if(retVal != null) {
				AgaveLogger.debug("TAG", retVal);
				// The query returns the highest numeric part after 'AGV' as integer text.
				int nextNum = Integer.parseInt(retVal.replace("AGV", ""));
				// For example, with AGV1 and AGV7 stored the query returns "7", nextNum is 7 and
				// the result is "AGV8".
				String newValue = "AGV" + (nextNum + 1);

				if(!retVal.equals(newValue))
					return newValue;

				int randVal = (int)(Math.random() * 999.0) + 99;

				return "AGV" + randVal;
			}
		}

		// Also reached when no AGV rows exist, because MAX then returns one row holding NULL.
		return "AGV1";
	}

	/**
	 * Custom names are keyed by scene address; the result is whatever findNameByAddress returns
	 * for that key.
	 */
	private String lookupCustomName(String nodeAddress) {
		CustomNameDataSource customNameSource = new CustomNameDataSource(context);

		return customNameSource.findNameByAddress(nodeAddress);
	}

	/**
	 * Writes a custom name only when it is set and differs from the scene name: an existing entry
	 * for the address is updated, otherwise a new one is inserted. When the two names match,
	 * nothing is written and any stored entry is left as it is.
	 */
	private void saveCustomName(GroupInfo sceneInfo) {
		if(sceneInfo.getCustomName() != null && !sceneInfo.getName().equals(sceneInfo.getCustomName())) {
			CustomNameDataSource customNameSource = new CustomNameDataSource(context);
			if(customNameSource.countByAddress(sceneInfo.getAddress()) > 0)
				customNameSource.updateEntry(sceneInfo);
			else
				customNameSource.insertEntry(sceneInfo);
		}
	}
}
