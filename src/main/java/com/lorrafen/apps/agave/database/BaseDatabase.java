/*
 * Base for the app's SQLiteOpenHelper. It closes the helper when it is finalized and converts
 * booleans to and from Y/N text.
 */
package com.lorrafen.apps.agave.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class BaseDatabase extends SQLiteOpenHelper {

    private final Context context;

    BaseDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory,
                 int version)
    {
        super(context,name,factory, version);
        this.context = context;
    }

    @Override
    protected void finalize() throws Throwable {
        this.close();
        super.finalize();
    }

    /**
     * Returns true only for the strings "Y" or "1"; "N", "0" and any other text give false.
     */
    static public boolean readBoolean(Cursor c, int column) {
        return c.getString(column).equals("Y") || c.getString(column).equals("1");
    }

    public static String toYesNoString(boolean bool) {
        String result;
        if (bool)
            result = "Y";
        else
            result = "N";
        return result;
    }


}
