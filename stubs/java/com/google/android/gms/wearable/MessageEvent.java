// Stand-in for Google Play services' Wearable MessageEvent (play-services-wearable; Play services are not here):
// a message from a wearable, as WearableListenerService delivers it.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();
}
