/*
 * Holds shared values: a changeable validation status string and fixed arrays of level names and
 * device category labels.
 */
package com.lorrafen.apps.agave.utils;

public class Constants {

    public static String validationStatus = "Validated";

    public static final String[] LEVEL_NAMES = new String[]{
            "primary", "portal", "secondary"
    };

    public static final String[] DEVICE_CATEGORIES = new String[]{
            "Light Bulbs", "Switches/Dimmers", "Sensors/Security", "Zwave", "Other"
    };

}
