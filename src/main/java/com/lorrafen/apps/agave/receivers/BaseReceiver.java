/*
 * Empty abstract base for the receivers below, adding no behavior.
 */
package com.lorrafen.apps.agave.receivers;

import android.content.BroadcastReceiver;

public abstract class BaseReceiver extends BroadcastReceiver {
}
