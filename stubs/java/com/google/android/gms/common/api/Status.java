// Stand-in for Google Play services' Status (play-services-base; Play services are not here): the status code of
// a call's Result.
package com.google.android.gms.common.api;

public final class Status {
    public static final int SUCCESS = 0;
    /** The call was made on a client that is not connected or lacks the API. */
    public static final int API_NOT_CONNECTED = 17;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }
}
