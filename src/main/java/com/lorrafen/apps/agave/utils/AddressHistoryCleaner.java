package com.lorrafen.apps.agave.utils;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.StatsDataSource;

public class AddressHistoryCleaner {

    private final StatsDataSource store;
    private final Context context;
    private static AddressHistoryCleaner instance;

    public AddressHistoryCleaner(Context c) {
        this.context = c;
        store = new StatsDataSource(this.context);
    }

    public static AddressHistoryCleaner getInstance(Context c){
        if (instance == null){
            instance = new AddressHistoryCleaner(c);
        }
        return instance;

    }

    public void purgeAddressEntries(String addressToFilter) {
        // Single quotes are doubled so the address stays inside the SQL literal
        String selection = "timestamp > datetime('now','-1 minute') AND _address = '" +
                String.valueOf(addressToFilter).replace("'", "''") +"'";
        // A use is recorded only when none for this address was recorded in the last minute
        if (store.getStats(selection).isEmpty()) store.insertStat(addressToFilter);
    }

}
