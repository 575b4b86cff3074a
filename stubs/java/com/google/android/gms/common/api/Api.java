// Stand-in for Google Play services' Api (play-services-base; Play services are not here): names an API a
// GoogleApiClient is built with (e.g. Wearable.API).
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
