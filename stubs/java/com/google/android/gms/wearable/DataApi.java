// Stand-in for Google Play services' Wearable DataApi (play-services-wearable; Play services are not here): an
// in-process data layer that keeps the items put to it, by path (the latest put wins), for a connected client
// built with Wearable.API.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataApi {
    private final Map<String, DataMap> items = new LinkedHashMap<>();

    DataApi() {
    }

    public interface DataItemResult extends Result {
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        final Status status;
        if (client.isConnected() && client.hasApi(Wearable.API)) {
            synchronized (items) {
                items.put(request.getPath(), request.getDataMap());
            }
            status = new Status(Status.SUCCESS);
        } else {
            status = new Status(Status.API_NOT_CONNECTED);
        }
        return new PendingResult<DataItemResult>(new DataItemResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    /** Stand-in only: the items put so far, by path. */
    public Map<String, DataMap> getStoredItems() {
        synchronized (items) {
            return new LinkedHashMap<>(items);
        }
    }
}
