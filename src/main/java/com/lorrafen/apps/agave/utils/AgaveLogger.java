/*
 * Adds the prefix "Agave : " to the module tag and hands messages to the shared LogUtils.
 */
package com.lorrafen.apps.agave.utils;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agaveshared.utils.LogUtils;

public class AgaveLogger {

    public static void debug(String module, String message) {
        // Debug lines are written only while the application's paused flag is set.
        if (AgaveApplication.getInstance().paused) {
            LogUtils.logDebug("Agave : " + module, message);
        }
    }

    public static void info(String module, String message) {
        LogUtils.logError("Agave : " + module, message);
    }

}
