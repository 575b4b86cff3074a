/*
 * Pairs a row id with a name.
 */
package com.lorrafen.apps.agave.objects;

import android.database.Cursor;

public class CursorRecord {
    public String name;
    public int rowId;

    public CursorRecord() {
    }

    /**
     * Reads column 0 as the id and column 1 as the name from the current cursor row.
     */
    public CursorRecord(Cursor cursor) {
        this.name = cursor.getString(1);
        this.rowId = cursor.getInt(0);
    }
}
