/*
 * Wraps the agave_members table on the writable database of the shared AgaveDatabase instance.
 * Each row links an address to a parent group address, with an integer type. Rows are added,
 * updated and deleted by row id, by address or by parent, and read back as one row id or as lists
 * ordered by member_address.
 */
package com.lorrafen.apps.agave.data.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrafen.apps.agave.database.AgaveDatabase;
import com.lorrafen.apps.agave.database.BaseDatabase;

import java.util.Vector;

public class MemberDataSource {

	private final BaseDatabase dbHelper;
	private final SQLiteDatabase database;

	public MemberDataSource(Context context) {
		dbHelper = AgaveDatabase.getInstance(context);
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, or -1 when the insert fails.
	 */
	public long addMember(String address, String parent, int type) {

		ContentValues cv = new ContentValues();
		cv.put("member_of", parent);
		cv.put("member_address", address);
		cv.put("member_type", type);

		return database.insert("agave_members", null, cv);

	}

	/**
	 * Rewrites all three columns of the row whose _id equals rowId and returns the number of rows
	 * changed, 0 when no row has that id.
	 */
	public long updateMember(int rowId, String address, String parent, int type) {

		long lrc;

		ContentValues cv = new ContentValues();

		cv.put("member_of", parent);
		cv.put("member_address", address);
        cv.put("member_type", type);

		lrc = database.update("agave_members", cv,
				"_id=" + rowId, null);

		return lrc;
	}
	
	public void deleteMember(int rowId) {

		database.delete("agave_members",
				"_id=" + rowId , null);


	}


    /**
     * Removes this address under every parent; String.valueOf turns a null address into the text
     * "null", which then matches only that literal value.
     */
    public void deleteMembersByAddress(String address) {

        database.delete("agave_members",
                "member_address=?", new String[]{String.valueOf(address)});


    }

    public void deleteMembersOfGroup(String group_address) {

        database.delete("agave_members", "member_of=?",
                new String[]{String.valueOf(group_address)});


    }

	/**
	 * Returns the first column of the first row that matches both address and parent, or -1 when
	 * no pair matches.
	 */
	public long findMemberId(String address, String parent) {


		String where = "member_address= ? AND " + "member_of = ?";

		Cursor cursor = database
				.query("agave_members", AgaveDatabase.MemberColumns.columns,
						where , new String[]{String.valueOf(address), String.valueOf(parent)}, null, null, null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			long rc = cursor.getLong(0);
			cursor.close();
			return rc;
		} else {
			cursor.close();
			return -1;
		}
	}

	public Vector<String> listMemberAddresses(String parent, int type) {

        Vector<String> vd = new Vector<String>();


		String orderBy = "member_address";
		// type is an int, so concatenating it adds only digits to the clause, while parent is
		// passed as a bound argument.
		String where  = "member_of= ? and member_type = " + type;

        Cursor cursor = database
                .query("agave_members", AgaveDatabase.MemberColumns.columns,
                        where, new String[]{String.valueOf(parent)}, null, null,
                        orderBy );


        // Collects column index 1 of each matching row; when nothing matches, an empty Vector is
        // returned, not null.
        while (cursor.moveToNext()) {

            vd.add(cursor.getString(1));

        }

        cursor.close();

        return vd;
	}
    
    /**
     * Collects column index 0 of every row, with no parent or type filter.
     */
    public Vector<String> listAllMemberAddresses() {

        Vector<String> vd = new Vector<String>();

        String orderBy = "member_address";

        Cursor cursor = database
                .query("agave_members", AgaveDatabase.MemberColumns.columns,
                        null, null, null, null,
                        orderBy );


        while (cursor.moveToNext()) {

            vd.add(cursor.getString(0));

        }

        cursor.close();

        return vd;
    }


}
