/*
 * Receives a backup run's outcome: success, or the exception that stopped it.
 */
package com.lorrafen.apps.agave.backup;

public interface BackupListener {

    void onSuccess();

    void onError(Exception e);
}
