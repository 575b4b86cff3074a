package com.lorrafen.apps.agave.objects;

/**
 * Action callback for Web Interfacing objects.
 */
public interface ActionCallback {

    /**
     * On Success Action Callback.
     */
    void onSuccess();

    /**
     * On Failure Action Callback.
     */
    void onFailure();
}
