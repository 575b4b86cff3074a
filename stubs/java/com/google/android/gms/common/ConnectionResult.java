// Stand-in for Google Play services' ConnectionResult (play-services-base; Play services are not here): the
// outcome of GoogleApiClient.blockingConnect.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }
}
