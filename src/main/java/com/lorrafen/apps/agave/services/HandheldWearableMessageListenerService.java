/*
 * Answers a wearable's request for the favorites list by sending the handheld's favorites back as
 * a synced data item. onMessageReceived ignores every path other than the favorites request. For
 * that path it connects to the Wearable API and turns each favorite that matches a stored target
 * into a small map of name, path and kind. It then publishes the list under the send-favorites
 * path.
 */
package com.lorrafen.apps.agave.services;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.AgaveDeviceDao;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.NodeInfo;
import com.lorrafen.apps.agaveshared.model.Target;

import java.util.ArrayList;
import java.util.List;

public class HandheldWearableMessageListenerService extends WearableListenerService {
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equals(getString(R.string.agave_wear_favorites_path))) {
            AgaveLogger.info("HandheldWearableMessageListenerService", "RECEIVED");

            GoogleApiClient apiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .build();

            // Blocking calls are used because the listener service delivers messages off the main
            // thread. A failed connection drops the request with nothing sent.
            ConnectionResult result = apiClient.blockingConnect();
            if (!result.isSuccess()) {
                return;
            }
            PutDataMapRequest dataMap = PutDataMapRequest.create(getString(R.string.agave_wear_send_favorites_path));
            FavoritesDataSource dsFavorites = new FavoritesDataSource(this);
            AgaveDeviceDao daoTargets = new AgaveDeviceDao(this);
            List<NodeInfo> favorites = dsFavorites.getFavorites();
            ArrayList<DataMap> items = new ArrayList<>();
            // A favorite is skipped when its address has no stored target or its lookup throws, so
            // the list sent may be shorter than the favorites list, or empty.
            for (NodeInfo favorite : favorites) {
                try {
                    Target target = daoTargets.findByAddress(favorite.address);
                    if (target != null) {
                        DataMap item = new DataMap();
                        item.putString("name", target.name);
                        item.putString("path", target.path);
                        // kind is sent in its string form so every map entry is a string.
                        item.putString("kind", String.valueOf(target.kind));
                        items.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            dataMap.getDataMap().putDataMapArrayList(getString(R.string.agave_wear_favorites), items);
            PutDataRequest requestData = dataMap.asPutDataRequest();
            // await blocks until the data layer accepts or rejects the item, and the outcome is
            // only logged.
            DataApi.DataItemResult deviceToMobileResult = Wearable.DataApi.putDataItem(apiClient, requestData).await();
            if (deviceToMobileResult.getStatus().isSuccess()) {
                AgaveLogger.info("HandheldWearableMessageListenerService", "APP SUCCESS");
            }
            else {
                AgaveLogger.info("HandheldWearableMessageListenerService", "APP FAIL MESSAGE");
            }
        }
    }
}
