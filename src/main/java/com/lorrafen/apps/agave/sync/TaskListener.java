/*
 * Two no-argument callbacks a task's constructor receives to report success or failure.
 */
package com.lorrafen.apps.agave.sync;

public interface TaskListener {
    void onSuccess();
    void onFailure();
}
