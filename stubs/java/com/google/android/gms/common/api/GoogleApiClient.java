// Stand-in for Google Play services' GoogleApiClient (play-services-base; Play services are not here): a client
// for the in-process stand-in APIs added to it. blockingConnect succeeds at once (nothing remote to reach); the
// stand-in APIs refuse calls from a client that is not connected.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final List<Api> apis;
    private boolean connected;

    private GoogleApiClient(List<Api> apis) {
        this.apis = apis;
    }

    public ConnectionResult blockingConnect() {
        connected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Stand-in only: whether the API was added to this client. */
    public boolean hasApi(Api api) {
        return apis.contains(api);
    }

    public static final class Builder {
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("Add at least one API with addApi() before build()");
            }
            return new GoogleApiClient(new ArrayList<>(apis));
        }
    }
}
