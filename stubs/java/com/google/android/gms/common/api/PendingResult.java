// Stand-in for Google Play services' PendingResult (play-services-base; Play services are not here): the stand-in
// APIs finish their work in the call, so await() hands back the result at once.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
