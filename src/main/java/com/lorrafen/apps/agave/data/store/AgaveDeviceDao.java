/*
 * Looks up a single row of the agave_viewall view by its addr column and builds a ContextNode from
 * it, returned as a Target. The constructor opens a writable database from the shared
 * AgaveDatabase instance once, and each lookup runs its own query and closes its cursor on both
 * paths.
 */
package com.lorrafen.apps.agave.data.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrafen.apps.agave.database.AgaveDatabase;
import com.lorrafen.apps.agave.database.BaseDatabase;
import com.lorrafen.apps.agave.objects.ContextNode;
import com.lorrafen.apps.agaveshared.model.Target;

public class AgaveDeviceDao {

    private final Context context;
    private final BaseDatabase databaseHelper;
    private final SQLiteDatabase database;

    public AgaveDeviceDao(Context context) {
        this.databaseHelper = AgaveDatabase.getInstance(context);
        this.database = databaseHelper.getWritableDatabase();
        this.context = context;
    }

    public Target findByAddress(String addr) {
        Cursor cursor = database.query("agave_viewall", AgaveDatabase.ViewAllColumns.columns, "addr=?", new String[] { String.valueOf(addr) }, null, null, null);
        // Only the first matching row is read. Further matches are ignored, and no match returns
        // null.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            ContextNode node = new ContextNode(context);
            node.name = cursor.getString(0);
            node.path = cursor.getString(1);
            // The third column is used as an ordinal into TargetType, so a stored number outside
            // that enum's range throws.
            node.kind = Target.TargetType.values()[cursor.getInt(2)];
            cursor.close();
            return node;
        } else {
            cursor.close();
            return null;
        }
    }
}
