/*
 * Builds SQL WHERE fragments that limit a query to the current controller location, and optionally
 * to the current profile, both read from AgavePrefs on each call.
 */
package com.lorrafen.apps.agave.database;

import android.content.Context;

import com.lorrafen.apps.agave.utils.AgavePrefs;

public class QueryFilters {

    public static String buildNodeLocationFilter(String query, Context ctx) {
        return buildLocationFilter(ctx,query,AgaveDatabase.NodeColumns.isy_location);
    }


    /**
     * A null or empty query yields the location test alone; otherwise the query is wrapped in
     * parentheses and ANDed with it. If getCurrentIsy returns 2, query "a = 1" with column
     * url_location gives "(a = 1) AND (url_location = '2')".
     */
    public static String buildLocationFilter(Context ctx, String query, String loc_column) {
        if (query == null || query.equals("")) {
            return "(" + loc_column + " = '"
                    + AgavePrefs.getCurrentIsy(ctx) + "')";
        }
        return "(" + query + ") AND (" + loc_column + " = '"
                + AgavePrefs.getCurrentIsy(ctx) + "')";
    }

    /**
     * The location is quoted as text, while the profile id goes in unquoted to match the integer
     * profile columns. Both branches end with a trailing space.
     */
    public static String buildLocationProfileFilter(Context ctx, String query, String loc_column, String profile_column) {
        if (query == null || query.equals("")) {
            return "(" + loc_column + " = '"
                    + AgavePrefs.getCurrentIsy(ctx)
                    + "' AND " + profile_column + " = " + AgavePrefs.getCurrentProfile(ctx)
                    + ") ";
        }
        return "(" + query + ") "
                + "AND ("
                + loc_column + " = '"
                + AgavePrefs.getCurrentIsy(ctx)
                + "' AND " + profile_column + " = " + AgavePrefs.getCurrentProfile(ctx)
                + ") ";
    }

}
