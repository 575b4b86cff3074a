// Stand-in for Google Play services' Wearable PutDataRequest (play-services-wearable; Play services are not
// here): a path and its content, ready for DataApi.putDataItem.
package com.google.android.gms.wearable;

public class PutDataRequest {
    private final String path;
    private final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public String getPath() {
        return path;
    }

    DataMap getDataMap() {
        return dataMap;
    }
}
