package com.lorrafen.apps.agave.data.db.source;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorrafen.apps.agave.database.AgaveDatabase;
import com.lorrafen.apps.agave.database.BaseDatabase;

/**
 * Database handle for list adapters, opened the way the data.store sources open theirs.
 */
public class DataSource {

    private final BaseDatabase dbHelper;
    private final SQLiteDatabase database;
    private final Context context;

    public DataSource(Context context) {
        this.dbHelper = AgaveDatabase.getInstance(context);
        this.database = dbHelper.getWritableDatabase();
        this.context = context;
    }
}
