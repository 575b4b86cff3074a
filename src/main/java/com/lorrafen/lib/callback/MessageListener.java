package com.lorrafen.lib.callback;

/**
 * Receives the answer of an asynchronous request: the response body, or null when the request
 * failed.
 */
public interface MessageListener {

    void onMessage(String message);
}
