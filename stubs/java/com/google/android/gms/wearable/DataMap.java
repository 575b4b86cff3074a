// Stand-in for Google Play services' Wearable DataMap (play-services-wearable; Play services are not here): the
// key/value content of a data item.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataMap {
    private final Map<String, Object> values = new HashMap<>();

    public DataMap() {
    }

    DataMap(DataMap other) {
        values.putAll(other.values);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        values.put(key, new ArrayList<>(value));
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        Object value = values.get(key);
        return value instanceof ArrayList ? new ArrayList<>((ArrayList<DataMap>) value) : null;
    }
}
