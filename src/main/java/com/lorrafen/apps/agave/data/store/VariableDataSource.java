/*
 * Saves Property values in agave_variables, each row tagged with the current location, and keeps
 * display aliases in the custom-name store keyed by Property.getKey(). Writes go through
 * insertVariable or updateVariable, each of which saves the alias only after the row write reports
 * success. Reads rebuild Property objects from fixed column positions and attach the alias from
 * the same store. getVariableId maps an id and type pair to the row id that updateVariable,
 * getVariable and deleteVariable take.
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
import com.lorrafen.apps.agaveshared.model.Property;
import com.lorrafen.lib.list.HandleList;

public class VariableDataSource {
	private String tag = "VariableDataSource";

	private final SQLiteDatabase database;
	private final BaseDatabase dbHelper;
	private final Context context;


	public VariableDataSource(Context context) {
	    dbHelper = AgaveDatabase.getInstance(context);
	    database = dbHelper.getWritableDatabase();
		this.context = context;
	}

	/**
	 * Property fields are stored as follows: id→var_id, type→var_type,
	 * initValue→var_init, value→var_value, precision→var_prec, timestamp→var_timestamp. getVariable and
	 * getVariables read them back in that mapping. The alias is saved only when the insert
	 * returned a row id.
	 */
	public long insertVariable(Property newVar) {
		long retVal;
		ContentValues values = new ContentValues();

		values.put("var_name", newVar.getName());
		values.put("var_id", newVar.getId());
		values.put("var_type", newVar.getType());
		values.put("var_init", newVar.getInitValue());
		values.put("var_value", newVar.getValue());
		values.put("var_prec", newVar.getPrecision());
		values.put("var_timestamp", newVar.getTimestamp());
		values.put("var_isy_location", AgavePrefs.getCurrentIsy(context));

        retVal = database.insert("agave_variables", null, values);

	    if(retVal > 0)
		    saveVariableName(newVar);

	    return retVal;
    }

	/**
	 * Overwrites all columns of the row with this id; retVal is the count of changed rows, so the
	 * alias is saved only when the id matched.
	 */
	public long updateVariable(int varId, Property sVar) {
		long retVal;
		ContentValues values = new ContentValues();

		values.put("var_name", sVar.getName());
		values.put("var_id", sVar.getId());
		values.put("var_type", sVar.getType());
		values.put("var_init", sVar.getInitValue());
		values.put("var_value", sVar.getValue());
		values.put("var_prec", sVar.getPrecision());
		values.put("var_timestamp", sVar.getTimestamp());
		values.put("var_isy_location", AgavePrefs.getCurrentIsy(context));

        retVal = database.update("agave_variables", values, "_id=" + varId, null);

	    if(retVal > 0)
		    saveVariableName(sVar);

	    return retVal;
	}

    /**
     * Removes only the variable row; its alias entry in the custom-name store is left in place.
     */
    public void deleteVariable(int varId) {
		database.delete("agave_variables", "_id=" + varId, null);
    }

    public Property getVariable(int varId) {
	    Cursor cursor;
        Property sVar;

		// No location filter here, unlike getVariableId and getVariables, so any row id can be
		// read.
		cursor = database.query("agave_variables", AgaveDatabase.VariableColumns.columns, "_id=" + varId, null, null, null, null);

		cursor.moveToFirst();

		if(cursor.getCount() > 0) {
			sVar = new Property();
			// Column 1 holds var_id and column 2 var_name, following VariableColumns.columns
			// rather than the order values are put in on insert.
			sVar.setId(cursor.getInt(1));
			sVar.setName(cursor.getString(2));
			sVar.setType(cursor.getInt(3));
			sVar.setInitValue(cursor.getInt(4));
			sVar.setValue(cursor.getInt(5));
			sVar.setPrecision(cursor.getInt(6));
			sVar.setTimestamp(cursor.getString(7));
			// Looked up by getKey, the same key saveVariableName checks before it writes.
			sVar.setAlias(lookupVariableName(sVar.getKey()));
		} else {
			sVar = null;
		}

		cursor.close();

		return sVar;
	}

	/**
	 * propertyId is matched against var_id and nodeId against var_type, both written as quoted
	 * text; returns -1 when no row matches at the current location.
	 */
	public int getVariableId(int propertyId, int nodeId) {
		Cursor cursor;
		int varId;

		cursor = database.query("agave_variables", new String[] {"_id"}, QueryFilters.buildLocationFilter(context, "var_id= '" + propertyId + "' and var_type = '" + nodeId + "'", "var_isy_location"), null, null, null, null );

		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			varId = cursor.getInt(0);
			cursor.close();
			if(varId >= 0)
				return varId;
		}

		cursor.close();

		return -1;
	}

	/**
	 * Returns the open cursor only when it has rows, which the caller must close; an empty result
	 * is closed here and null is returned.
	 */
	public Cursor queryVariables(String searchKey) {
		Cursor cursor = database.query("agave_variables", AgaveDatabase.VariableColumns.columns, QueryFilters.buildLocationFilter(context, searchKey, "var_isy_location"), null, null, null, null);

        if(cursor.getCount() > 0) {
			return cursor;
        }
		cursor.close();
		return null;
	}

	/**
	 * Returns null rather than an empty list when nothing matches at the current location.
	 */
	public HandleList<Property> getVariables(String searchKey) {
		Cursor cursor;
		Property sVar;
        HandleList<Property> sVars;

		sVars = new HandleList<Property>();

		cursor = database.query("agave_variables", AgaveDatabase.VariableColumns.columns, QueryFilters.buildLocationFilter(context, searchKey, "var_isy_location"), null, null, null, null);

        if(cursor.getCount() > 0) {
            while(cursor.moveToNext()) {
	            sVar = new Property();
	            sVar.setId(cursor.getInt(1));
	            sVar.setName(cursor.getString(2));
	            sVar.setType(cursor.getInt(3));
	            sVar.setInitValue(cursor.getInt(4));
	            sVar.setValue(cursor.getInt(5));
	            sVar.setPrecision(cursor.getInt(6));
	            sVar.setTimestamp(cursor.getString(7));
	            sVar.setAlias(lookupVariableName(sVar.getKey()));
                sVars.add(sVar);
            }

			cursor.close();
			
			return sVars;
        }

		cursor.close();

		return null;
	}


	private String lookupVariableName(String variableAddress) {
		CustomNameDataSource customNameSource = new CustomNameDataSource(context);

		return customNameSource.findNameByAddress(variableAddress);
	}

	/**
	 * Writes only when getAliasOrName is set and differs from getName: an existing entry for the
	 * key is updated through updateInfo, otherwise insertInfo adds one. When the two match, a
	 * stored entry is left unchanged.
	 */
	private void saveVariableName(Property variableInfo) {
		if(variableInfo.getAliasOrName() != null && !variableInfo.getAliasOrName().equals(variableInfo.getName())) {
			CustomNameDataSource customNameSource = new CustomNameDataSource(context);
			if(customNameSource.countByAddress(variableInfo.getKey()) > 0)
				customNameSource.updateInfo(variableInfo);
			else
				customNameSource.insertInfo(variableInfo);
		}
	}
}
