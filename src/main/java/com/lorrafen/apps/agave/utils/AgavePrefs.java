/*
 * Stores the app's settings in SharedPreferences through static helpers, split between the default
 * file and a per-profile file. The current profile number lives in the default file, with a
 * default of 1. getPrefs reads it on every call and returns the default file for profile 1 or
 * lower and "alternate_profile_N" for higher N, so switching profiles redirects every
 * profile-scoped read and write. Credentials go to a SecurePreferences store named
 * "secure_preferences", under the key name plus the profile number, encrypted with the profile's
 * PIN when one is set and with a key from the native library otherwise. The later methods are
 * alternative names that delegate to the earlier accessors and share their keys.
 */
package com.lorrafen.apps.agave.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agaveshared.utils.SecurePreferences;

public class AgavePrefs {
    public static String homeTimeoutKey = "pref_key_hometimeout";
    private static String logTag = "AgavePrefs";
    /**
     * Implemented in the agave-jni library. It supplies the key that always encrypts the PIN, and
     * that encrypts credentials when the profile has no PIN.
     */
    public static native String getPreferenceKey();
    static {
        // Runs when the class is first initialized, so the library is loaded before any call to
        // getPreferenceKey. If loading fails, class initialization fails and no AgavePrefs method
        // can be used.
        System.loadLibrary("agave-jni");
    }

    /**
     * The four key names that profile 1 may still hold as unencrypted copies in the default file;
     * the credential setters below delete these same names from the plain file.
     */
    public static String[] sensitiveKeys = new String[4];

    static {
        sensitiveKeys[0] = "username";
        sensitiveKeys[1] = "password";
        sensitiveKeys[2] = "pref_portal_password";
        sensitiveKeys[3] = "pref_portal_username";
    }

    /**
     * Profile 3, for example, maps to the private file "alternate_profile_3". Profile 1, and also
     * 0 or any negative value, maps to the default file. Profile 1 keys therefore need no suffix,
     * while the same names for another profile live in a separate file.
     */
    private static SharedPreferences getPrefs(Context context) {
        int currentProfile = AgavePrefs.getCurrentProfile(context);
        if (currentProfile > 1) {
            return context.getSharedPreferences("alternate_profile_" + AgavePrefs.getCurrentProfile(context), Context.MODE_PRIVATE);
        } else {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * Always reads the default file, so all profiles share one trial date. A stored value equal to
     * the literal text double quote, two single quotes, double quote counts as unset and is
     * replaced by def. If the key is absent and def is null, equals is called on null and throws,
     * so callers must pass a non-null def.
     */
    public static String getTrialPeriodDate(String def, Context context) {
        String date = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_trial_period_date_key), def);
        if(date.equals("\"''\"")) {
            date = def;
        }
        return date;
    }

    /**
     * Writes to the default file with apply(): readers see the new value at once, and it reaches
     * disk in the background.
     */
    public static void setTrialPeriodDate(String p, Context context) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor editor = sharedPref.edit();

        editor.putString(context.getString(R.string.pref_trial_period_date_key), p);

        editor.apply();
    }

    /**
     * Profile-scoped through getString2; returns "0" when no controller has been stored for this
     * profile.
     */
    public static String getCurrentIsy(Context context) {
        return getString2(context.getString(R.string.pref_current_isy_key), "0", context);
    }

    public static void setCurrentIsy(String uuid, Context context) {
        setString(context.getString(R.string.pref_current_isy_key), uuid, context);
    }
    /**
     * The family member code, family code and family PIN are per-profile strings under
     * resource-defined keys; each getter returns "0" when unset.
     */
    public static String getCurrentFamilyMemberCode(Context context) {
        return getString2(context.getString(R.string.pref_current_family_member_code_key), "0", context);
    }

    public static void setCurrentFamilyMemberCode(String code, Context context) {
        setString(context.getString(R.string.pref_current_family_member_code_key), code, context);
    }

    public static String getCurrentFamily(Context context) {
        return getString2(context.getString(R.string.pref_current_family_key), "0",  context);
    }

    public static void setCurrentFamily(String code, Context context) {
        setString(context.getString(R.string.pref_current_family_key), code, context);
    }

    public static String getCurrentFamilyPin(Context context) {
        return getString2(context.getString(R.string.pref_current_family_pin_key), "0", context);
    }

    public static void setCurrentFamilyPin(String pin, Context context) {
        setString(context.getString(R.string.pref_current_family_pin_key), pin, context);
    }

    /**
     * Returns "4.0" when no version has been stored for the current profile.
     */
    public static String getCurrentIsyVersion(Context context) {
        return getString2(context.getString(R.string.pref_current_isy_version_key), "4.0", context);
    }

    public static void setCurrentIsyVersion(String version, Context context) {
        setString(context.getString(R.string.pref_current_isy_version_key), version, context);
    }

    /**
     * The key is built from the index, so index 5 reads "pref_zone_timeout_5"; an unset timeout
     * returns 0.
     */
    public static int getZoneTimeout(int index, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getInt("pref_zone_timeout_" + index, 0);
    }

    public static void setZoneTimeout(int index, int value, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        editor.putInt("pref_zone_timeout_" + index, value);
        editor.apply();
    }

    /**
     * An unset flag reads as false, so the timeout is off until it is stored as true.
     */
    public static boolean getZoneUseTimeout(int index, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getBoolean("pref_zone_use_timeout_" + index, false);
    }
    public static void setZoneUseTimeout(int index, boolean value, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        editor.putBoolean("pref_zone_use_timeout_" + index, value);
        editor.apply();
    }

    /**
     * Unlike the other zone flags, an unset hidden flag reads as true, so a zone shows only after
     * setZoneHidden(id, false) has been stored.
     */
    public static Boolean getZoneHidden(int id, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getBoolean("pref_zone_hidden_" + id, true);
    }

    public static void setZoneHidden(int id, boolean checked, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        editor.putBoolean("pref_zone_hidden_" + id, checked);
        editor.apply();
    }

    /**
     * The type argument is only the value returned when nothing is stored; it is not part of the
     * key.
     */
    public static String getCurrentDeviceSort(String type, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getString(context.getString(R.string.pref_current_device_sort_key), type);
    }

    public static void setCurrentDeviceSort(String type, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        editor.putString(context.getString(R.string.pref_current_device_sort_key), type);
        editor.apply();
    }
    /**
     * Same layout as the device sort, under the scene sort resource key of the current profile.
     */
    public static String getCurrentSceneSort(String type, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getString(context.getString(R.string.pref_current_scene_sort_key), type);
    }

    public static void setCurrentSceneSort(String type, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        editor.putString(context.getString(R.string.pref_current_scene_sort_key), type);
        editor.apply();
    }

    /**
     * Returns "ASC" until a sort order has been saved for this profile.
     */
    public static String getCurrentDeviceSortReverse(Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getString(context.getString(R.string.pref_current_device_sort_reverse_key), "ASC");
    }

    /**
     * Any value other than exactly "ASC" or "DESC" is dropped without a write; case matters, so
     * "asc" is dropped too. A null type throws, because equals is called on it.
     */
    public static void setCurrentDeviceSortReverse(String type, Context context) {
        if(!type.equals("DESC") && !type.equals("ASC")) {
            return;
        }
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        editor.putString(context.getString(R.string.pref_current_device_sort_reverse_key), type);
        editor.apply();
    }
    public static String getCurrentSceneSortReverse(Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getString(context.getString(R.string.pref_current_scene_sort_reverse_key), "ASC");
    }

    /**
     * Applies the same ASC/DESC filter as setCurrentDeviceSortReverse, for the scene list key.
     */
    public static void setCurrentSceneSortReverse(String type, Context context) {
        if(!type.equals("DESC") && !type.equals("ASC")) {
            return;
        }
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        editor.putString(context.getString(R.string.pref_current_scene_sort_reverse_key), type);
        editor.apply();
    }

    /**
     * The key is "pref_variable_style_" plus the id, so a variable with no saved style returns the
     * caller's def.
     */
    public static int getVariableStyle(String id, int def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getInt("pref_variable_style_" + id, def);
    }

    /**
     * Style 0 deletes the key instead of storing 0, so afterwards getVariableStyle returns the
     * caller's default.
     */
    public static void setVariableStyle(String id, int style, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        if (style == 0) {
            editor.remove("pref_variable_style_" + id);
        } else {
            editor.putInt("pref_variable_style_" + id, style);
        }
        editor.apply();
    }
    public static int getVariableMin(String id, int def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getInt("pref_variable_min_" + id, def);
    }

    /**
     * A negative min removes the stored value. For example, setVariableMin("7", -5, ctx) leaves
     * getVariableMin("7", 10, ctx) returning 10. Zero and positive values are stored.
     */
    public static void setVariableMin(String id, int min, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        if (min < 0) {
            editor.remove("pref_variable_min_" + id);
        } else {
            editor.putInt("pref_variable_min_" + id, min);
        }
        editor.apply();
    }

    public static int getVariableMax(String id, int def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getInt("pref_variable_max_" + id, def);
    }

    /**
     * Same rule as setVariableMin: a negative value clears the key, so a negative max is never
     * stored.
     */
    public static void setVariableMax(String id, int max, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        if (max < 0) {
            editor.remove("pref_variable_max_" + id);
        } else {
            editor.putInt("pref_variable_max_" + id, max);
        }
        editor.apply();
    }

    /**
     * The key joins prefix, id and type with no separator; id "n1" and type "on" read
     * "pref_key_custom_status_n1on".
     */
    public static String getCustomStatus(String id, String type, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getString("pref_key_custom_status_" + id + type, def);
    }

    /**
     * Saving text equal to def, or an empty string, deletes the key, so the getter then returns
     * whatever default its caller supplies. Only real overrides are stored. A null status throws,
     * because equals is called on it.
     */
    public static void setCustomStatus(String id, String type, String status, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        if (status.equals(def) || status.equals("")) {
            editor.remove("pref_key_custom_status_" + id + type);
        } else {
            editor.putString("pref_key_custom_status_" + id + type, status);
        }
        editor.apply();
    }

    public static String getOnStatus(String id, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getString("pref_key_on_status_" + id, def);
    }

    /**
     * Follows the same remove-on-default rule as setCustomStatus. The label setters below for off
     * status and for the on, brighten, dim, off, double-on, double-off, lock, unlock and fan
     * buttons all follow it as well.
     */
    public static void setOnStatus(String id, String status, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        if (status.equals(def) || status.equals("")) {
            editor.remove("pref_key_on_status_" + id);
        } else {
            editor.putString("pref_key_on_status_" + id, status);
        }
        editor.apply();
    }

    /**
     * Reads the off-status label for the address from the current profile, or def when no override
     * is stored.
     */
    public static String getOffStatus(String id, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getString("pref_key_off_status_" + id, def);
    }

    public static void setOffStatus(String id, String status, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        if (status.equals(def) || status.equals("")) {
            editor.remove("pref_key_off_status_" + id);
        } else {
            editor.putString("pref_key_off_status_" + id, status);
        }
        editor.apply();
    }


    /**
     * The button label getters read "pref_key_<name>_button_" plus the id from the current profile
     * and return def when no override is stored.
     */
    public static String getOnButton(String id, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getString("pref_key_on_button_" + id, def);
    }

    public static void setOnButton(String id, String status, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        if (status.equals(def) || status.equals("")) {
            editor.remove("pref_key_on_button_" + id);
        } else {
            editor.putString("pref_key_on_button_" + id, status);
        }
        editor.apply();
    }

    public static String getBrightenButton(String id, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getString("pref_key_brt_button_" + id, def);
    }

    public static void setBrightenButton(String id, String status, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        if (status.equals(def) || status.equals("")) {
            editor.remove("pref_key_brt_button_" + id);
        } else {
            editor.putString("pref_key_brt_button_" + id, status);
        }
        editor.apply();
    }

    public static String getDimButton(String id, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getString("pref_key_dim_button_" + id, def);
    }

    public static void setDimButton(String id, String status, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        if (status.equals(def) || status.equals("")) {
            editor.remove("pref_key_dim_button_" + id);
        } else {
            editor.putString("pref_key_dim_button_" + id, status);
        }
        editor.apply();
    }

    public static String getOffButton(String id, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getString("pref_key_off_button_" + id, def);
    }

    public static void setOffButton(String id, String status, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        if (status.equals(def) || status.equals("")) {
            editor.remove("pref_key_off_button_" + id);
        } else {
            editor.putString("pref_key_off_button_" + id, status);
        }
        editor.apply();
    }

    public static String getDonButton(String id, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getString("pref_key_don_button_" + id, def);
    }

    public static void setDonButton(String id, String status, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        if (status.equals(def) || status.equals("")) {
            editor.remove("pref_key_don_button_" + id);
        } else {
            editor.putString("pref_key_don_button_" + id, status);
        }
        editor.apply();
    }

    public static String getDoffButton(String id, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getString("pref_key_doff_button_" + id, def);
    }

    public static void setDoffButton(String id, String status, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        if (status.equals(def) || status.equals("")) {
            editor.remove("pref_key_doff_button_" + id);
        } else {
            editor.putString("pref_key_doff_button_" + id, status);
        }
        editor.apply();
    }

    /**
     * An unset flag reads as false.
     */
    public static Boolean getSingleButton(String id, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Boolean isSingle = sharedPref.getBoolean("pref_key_single_button_" + id, false);
        return isSingle;
    }

    /**
     * putBoolean takes a primitive, so the Boolean is unboxed and a null value throws.
     */
    public static void setSingleButton(String id, Boolean isSingle, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        editor.putBoolean("pref_key_single_button_" + id, isSingle);
        editor.apply();
    }

    /**
     * An unset flag reads as false. The same key is read by isInverted.
     */
    public static Boolean getReverseButton(String id, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Boolean isReverse = sharedPref.getBoolean("pref_key_reverse_button_" + id, false);
        return isReverse;
    }

    public static void setReverseButton(String id, Boolean isReverse, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        editor.putBoolean("pref_key_reverse_button_" + id, isReverse);
        editor.apply();
    }

    /**
     * The stored value is a resource name that is resolved on each read. Because getIdentifier
     * gets no type argument, the name must include its type, as in "drawable/name". An empty or
     * absent value returns def, but a name that does not resolve returns 0, not def.
     */
    public static int getNodeIcon(String id, Context context, int def) {
        SharedPreferences sharedPref = getPrefs(context);
        String res_name = sharedPref.getString("pref_key_node_icon_" + id, "");
        if (res_name.equals("")) {
            return def;
        }
        int id_out = context.getResources().getIdentifier(res_name, null, context.getPackageName());
        return id_out;
    }

    /**
     * Stores the name exactly as given; getNodeIcon turns it into a resource id when it is read.
     */
    public static void setNodeIcon(String id, String icon, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        editor.putString("pref_key_node_icon_" + id, icon);
        editor.apply();
    }

    /**
     * The generic getters and setters below go through getPrefs, so they act on the current
     * profile's file. Reading a key that was stored under another type makes the getter throw
     * ClassCastException.
     */
    public static int getInt2(String key, int def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);

        return sharedPref.getInt(key, def);
    }
    public static long getLong2(String key, long def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);

        return sharedPref.getLong(key, def);
    }

    public static String getString2(String key, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getString(key, def);
    }
    public static Boolean getBoolean2(String key, Boolean def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getBoolean(key, def);
    }
    /**
     * apply() updates the in-memory values at once and writes to disk in the background.
     */
    public static void setInt(String key, int value, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        editor.putInt(key, value);
        editor.apply();
    }

    public static void setLong(String key, long value, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        editor.putLong(key, value);
        editor.apply();
    }

    public static void setString(String key, String value, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        editor.putString(key, value);
        editor.apply();
    }

    public static void setBoolean(String key, Boolean value, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * commit() writes on the calling thread before it returns, unlike apply(); its boolean result
     * is not passed back to the caller.
     */
    public static void commitInt(String s, int newValue, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        editor.putInt(s, newValue);
        editor.commit();
    }

    public static void commitLong(String s, long newValue, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        editor.putLong(s, newValue);
        editor.commit();
    }

    public static void commitBoolean(String s, Boolean newValue, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        editor.putBoolean(s, newValue);
        editor.commit();
    }

    /**
     * Removing a key makes the next read return the caller's default.
     */
    public static void removePref(String s, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        editor.remove(s);
        editor.apply();
    }

    /**
     * The getDefault and setDefault methods skip getPrefs and always use the default file, so
     * their values are the same whichever profile is active.
     */
    public static long getDefaultLong(String key, long def, Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getLong(key, def);
    }
    public static String getDefaultString(String key, String def, Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString(key, def);
    }

    /** The remote-access portal's host, a setting whose default is the portal's own host. */
    public static String getPortalHost(Context context) {
        return getDefaultString("pref_portal_host", "my.isy.io", context);
    }

    /**
     * Returns the port as a string, "443" unless one has been stored.
     */
    public static String getPortalPort(Context context) {
        return getDefaultString("pref_portal_port", "443", context);
    }

    /** The host of the message-of-the-day and version server, a setting whose default is its own host. */
    public static String getMotdHost(Context context) {
        return getDefaultString("pref_motd_host", "api.homeserver.example", context);
    }

    public static Boolean getDefaultBoolean(String key, Boolean def, Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(key, def);
    }

    public static void setDefaultLong(String key, long value, Context context) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor editor = sharedPref.edit();

        editor.putLong(key, value);
        editor.apply();
    }

    public static void setDefaultString(String key, String value, Context context) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor editor = sharedPref.edit();

        editor.putString(key, value);
        editor.apply();
    }

    public static void setDefaultBoolean(String key, Boolean value, Context context) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor editor = sharedPref.edit();

        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Kept in the default file with a default of 1, because getPrefs has to read it before it
     * knows which profile file to open.
     */
    public static int getCurrentProfile(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context).getInt(context.getString(R.string.pref_current_profile_key), 1);
    }

    /**
     * Profile-scoped calls made after this go to the new profile's file, including the
     * profile-specific suffixes used for credentials and address indexes.
     */
    public static void setCurrentProfile(int index, Context context) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putInt(context.getString(R.string.pref_current_profile_key), index)
                .apply();
    }

    /**
     * For profile 1, a non-empty plain "username" in the default file wins. Otherwise, and for
     * every other profile, the value comes from the secure store under "username" plus the profile
     * number, for example "username2", or is "" when absent.
     */
    public static String getUsername(Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        int currentProfile = AgavePrefs.getCurrentProfile(context);

        String username = "";

        if (currentProfile == 1) {
            username = sharedPref.getString("username", "");
            if (!username.equals("")) {
                return username;
            }
        }

        // getEncryptionKey chooses the PIN or the native key at the moment of this call.
        SecurePreferences securePreferences = new SecurePreferences(context, "secure_preferences", getEncryptionKey(context), false);
        username = securePreferences.getValue("username" + currentProfile, "");
        return username;
    }

    /**
     * For profile 1 the plain copy is deleted first, because getUsername prefers it and would
     * otherwise keep returning the old name. An IllegalArgumentException while reading it also
     * leads to its deletion. The new name then goes to the secure store for every profile.
     */
    public static void setUsername(String name, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        int currentProfile = AgavePrefs.getCurrentProfile(context);

        if (currentProfile == 1) {
            try {
                String username = sharedPref.getString("username", "");
                if (!username.equals("")) {
                    editor.remove("username");
                }
            } catch (IllegalArgumentException exc) {
                editor.remove("username");
                exc.printStackTrace();
            }
        }
        // Called for every profile; for profiles other than 1 the edit is empty and writes
        // nothing.
        editor.apply();

        SecurePreferences securePreferences = new SecurePreferences(context, "secure_preferences", getEncryptionKey(context), false);
        securePreferences.putValue("username" + currentProfile, name);
    }

    /**
     * Uses the same lookup as getUsername with the key "password": the plain value for profile 1
     * if non-empty, otherwise secure "password" plus the profile number.
     */
    public static String getPassword(Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        int currentProfile = AgavePrefs.getCurrentProfile(context);

        String password = "";

        if (currentProfile == 1) {
            password = sharedPref.getString("password", "");
            if (!password.equals("")) {
                return password;
            }
        }

        SecurePreferences securePreferences = new SecurePreferences(context, "secure_preferences", getEncryptionKey(context), false);
        password = securePreferences.getValue("password" + currentProfile, "");
        return password;
    }

    /**
     * Migrates the same way as setUsername for "password": the plain profile 1 copy is deleted,
     * then the new value is written to the secure store.
     */
    public static void setPassword(String pass, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        int currentProfile = AgavePrefs.getCurrentProfile(context);

        if (currentProfile == 1) {
            try {
                String password = sharedPref.getString("password", "");
                if (!password.equals("")) {
                    editor.remove("password");
                }
            } catch (IllegalArgumentException exc) {
                editor.remove("password");
                exc.printStackTrace();
            }
        }
        editor.apply();

        SecurePreferences securePreferences = new SecurePreferences(context, "secure_preferences", getEncryptionKey(context), false);
        securePreferences.putValue("password" + currentProfile, pass);
    }

    /**
     * Uses the same lookup as getUsername with the key "pref_portal_username".
     */
    public static String getPortalUsername(Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        int currentProfile = AgavePrefs.getCurrentProfile(context);

        String username = "";

        if (currentProfile == 1) {
            username = sharedPref.getString("pref_portal_username", "");
            if (!username.equals("")) {
                return username;
            }
        }

        SecurePreferences securePreferences = new SecurePreferences(context, "secure_preferences", getEncryptionKey(context), false);
        username = securePreferences.getValue("pref_portal_username" + currentProfile, "");
        return username;
    }

    /**
     * Uses the same migration as setUsername for "pref_portal_username".
     */
    public static void setPortalUsername(String name, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        int currentProfile = AgavePrefs.getCurrentProfile(context);

        if (currentProfile == 1) {
            try {
                String username = sharedPref.getString("pref_portal_username", "");
                if (!username.equals("")) {
                    editor.remove("pref_portal_username");
                }
            } catch (IllegalArgumentException exc) {
                editor.remove("pref_portal_username");
                exc.printStackTrace();
            }
        }
        editor.apply();

        SecurePreferences securePreferences = new SecurePreferences(context, "secure_preferences", getEncryptionKey(context), false);
        securePreferences.putValue("pref_portal_username" + currentProfile, name);
    }

    /**
     * Uses the same lookup as getUsername with the key "pref_portal_password".
     */
    public static String getPortalPassword(Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        int currentProfile = AgavePrefs.getCurrentProfile(context);

        String password = "";

        if (currentProfile == 1) {
            password = sharedPref.getString("pref_portal_password", "");
            if (!password.equals("")) {
                return password;
            }
        }

        SecurePreferences securePreferences = new SecurePreferences(context, "secure_preferences", getEncryptionKey(context), false);
        password = securePreferences.getValue("pref_portal_password" + currentProfile, "");
        return password;
    }

    /**
     * Uses the same migration as setUsername for "pref_portal_password".
     */
    public static void setPortalPassword(String pass, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        int currentProfile = AgavePrefs.getCurrentProfile(context);

        if (currentProfile == 1) {
            try {
                String password = sharedPref.getString("pref_portal_password", "");
                if (!password.equals("")) {
                    editor.remove("pref_portal_password");
                }
            } catch (IllegalArgumentException exc) {
                editor.remove("pref_portal_password");
                exc.printStackTrace();
            }
        }
        editor.apply();

        SecurePreferences securePreferences = new SecurePreferences(context, "secure_preferences", getEncryptionKey(context), false);
        securePreferences.putValue("pref_portal_password" + currentProfile, pass);
    }

    /**
     * Profile 1 uses "addr_idx", and other profiles use "addr_idx_N" inside their own file. A
     * value saved as a long makes getInt throw ClassCastException, so it is read again as a long
     * and narrowed with intValue(); a stored 3L returns 3. Unset gives 0.
     */
    public static int getAddrIdx(Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        int currentProfile = AgavePrefs.getCurrentProfile(context);

        if (currentProfile == 1) {
            try {
                return sharedPref.getInt("addr_idx", 0);
            } catch (ClassCastException cce) {
                return Long.valueOf(sharedPref.getLong("addr_idx", 0)).intValue();
            }
        } else {
            try {
                return sharedPref.getInt("addr_idx_" + currentProfile, 0);
            } catch (ClassCastException cce) {
                return Long.valueOf(sharedPref.getLong("addr_idx_" + currentProfile, 0)).intValue();
            }
        }
    }

    /**
     * Always writes an int, so later reads take the getInt path.
     */
    public static void setAddrIdx(int index, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        int currentProfile = AgavePrefs.getCurrentProfile(context);
        if (currentProfile == 1) {
            editor.putInt("addr_idx", index);
        } else {
            editor.putInt("addr_idx_" + currentProfile, index);
        }
        editor.apply();
    }

    /**
     * Works like getAddrIdx for the secondary keys "addr_idx2" and "addr_idx2_N", including the
     * fallback for long values.
     */
    public static int getAddrIdx2(Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        int currentProfile = AgavePrefs.getCurrentProfile(context);

        if (currentProfile == 1) {
            try {
                return sharedPref.getInt("addr_idx2", 0);
            } catch (ClassCastException cce) {
                return Long.valueOf(sharedPref.getLong("addr_idx2", 0)).intValue();
            }
        } else {
            try {
                return sharedPref.getInt("addr_idx2_" + currentProfile, 0);
            } catch (ClassCastException cce) {
                return Long.valueOf(sharedPref.getLong("addr_idx2_" + currentProfile, 0)).intValue();
            }
        }
    }

    /**
     * Always writes an int under the profile-specific secondary key.
     */
    public static void setAddrIdx2(int index, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();
        int currentProfile = AgavePrefs.getCurrentProfile(context);
        if (currentProfile == 1) {
            editor.putInt("addr_idx2", index);
        } else {
            editor.putInt("addr_idx2_" + currentProfile, index);
        }
        editor.apply();
    }

    /**
     * Returns the current profile's PIN when it is non-empty and the native key otherwise. The
     * result therefore changes whenever a PIN is set or cleared for the profile.
     */
    private static String getEncryptionKey(Context context) {
        if ( !getPin(context).equals("") ) {
            return getPin(context);
        } else {
            return getPreferenceKey();
        }
    }

    /**
     * The PIN is always encrypted with the native key, not with getEncryptionKey, so getPin can
     * read it without knowing it first. Its key is the pref_pin_key resource string plus the
     * profile number.
     */
    public static void setPin(String pin, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        int currentProfile = AgavePrefs.getCurrentProfile(context);
        SecurePreferences securePreferences = new SecurePreferences(context, "secure_preferences", getPreferenceKey(), false);
        securePreferences.putValue(context.getString(R.string.pref_pin_key) + currentProfile, pin);
    }
    /**
     * Returns "" when the current profile has no PIN, which makes getEncryptionKey fall back to
     * the native key.
     */
    public static String getPin(Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        int currentProfile = AgavePrefs.getCurrentProfile(context);
        SecurePreferences securePreferences = new SecurePreferences(context, "secure_preferences", getPreferenceKey(), false);
        return securePreferences.getValue(context.getString(R.string.pref_pin_key) + currentProfile, "");
    }

    /**
     * The key is the resource prefix, the scene type, "_" and the id; an absent key reads as
     * false.
     */
    public static boolean isSceneExcluded(String sceneType, String id, Context context) {
        return AgavePrefs.getBoolean2(context.getString(R.string.pref_scene_exclude) + sceneType + "_" + id, false, context);
    }

    /**
     * Only true is stored; false removes the key, which reads back as false through the default.
     */
    public static void setSceneExcluded(String sceneType, String id, boolean isExcluded, Context context) {
        if (isExcluded == true) {
            setBoolean(context.getString(R.string.pref_scene_exclude) + sceneType + "_" + id, isExcluded, context);
        } else {
            removePref(context.getString(R.string.pref_scene_exclude) + sceneType + "_" + id, context);
        }
    }

    /**
     * The names below are the ones callers use. Where the value is already kept above, the member
     * calls that accessor, so both names read and write the same file and key.
     */
    public static boolean getBoolean(String key, boolean def, Context context) {
        return getBoolean2(key, def, context);
    }

    public static int getInt(String key, int def, Context context) {
        return getInt2(key, def, context);
    }

    public static long getLong(String key, long def, Context context) {
        return getLong2(key, def, context);
    }

    public static String getString(String key, String def, Context context) {
        return getString2(key, def, context);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        setBoolean(key, value, context);
    }

    public static void putLong(String key, long value, Context context) {
        setLong(key, value, context);
    }

    public static void putString(String key, String value, Context context) {
        setString(key, value, context);
    }

    /**
     * Removes the key from the current profile's file with apply().
     */
    public static void remove(String key, Context context) {
        removePref(key, context);
    }

    /**
     * App-wide settings such as the trial permission live in the default file.
     */
    public static boolean getBooleanPref(String key, boolean def, Context context) {
        return getDefaultBoolean(key, def, context);
    }

    public static int getActiveProfile(Context context) {
        return getCurrentProfile(context);
    }

    public static void setActiveProfile(int index, Context context) {
        setCurrentProfile(index, context);
    }

    /**
     * The current profile number as text, for example "2".
     */
    public static String getProfileId(Context context) {
        return String.valueOf(getCurrentProfile(context));
    }

    public static void setUserName(String name, Context context) {
        setUsername(name, context);
    }

    public static void setPortalUserName(String name, Context context) {
        setPortalUsername(name, context);
    }

    /**
     * Writes the primary index "addr_idx", or "addr_idx_N" for another profile.
     */
    public static void setUrlId(int index, Context context) {
        setAddrIdx(index, context);
    }

    /**
     * The primary and secondary hosts are kept as their agave_urls row ids (addr_idx, addr_idx2);
     * "" when none is set. Both connections sign in with the same user name.
     */
    public static String getPrimaryHost(Context context) {
        // getAddrIdx returns 0 when unset, so 0 or below gives "", and an index of 4 gives "4".
        return getAddrIdx(context) > 0 ? String.valueOf(getAddrIdx(context)) : "";
    }

    public static String getPrimaryLogin(Context context) {
        return getUsername(context);
    }

    public static String getSecondaryHost(Context context) {
        return getAddrIdx2(context) > 0 ? String.valueOf(getAddrIdx2(context)) : "";
    }

    public static String getSecondaryLogin(Context context) {
        return getUsername(context);
    }

    /**
     * The controller's id is the current ISY id, its firmware version the current ISY version.
     */
    public static String getControllerId(Context context) {
        return getCurrentIsy(context);
    }

    public static void setControllerId(String id, Context context) {
        setCurrentIsy(id, context);
    }

    /**
     * Writes the same key as setCurrentIsyVersion, so getIsyVersion and getFirmwareVersion return
     * what it stores.
     */
    public static void setAppVersion(String version, Context context) {
        setCurrentIsyVersion(version, context);
    }

    public static String getIsyVersion(Context context) {
        return getCurrentIsyVersion(context);
    }

    public static String getFirmwareVersion(Context context) {
        return getCurrentIsyVersion(context);
    }

    /**
     * The trial date, "yyyy-MM-dd HH:mm:ss", from which the trial runs for 30 days.
     */
    public static String getTrialTime(String def, Context context) {
        // All three trial names read or write the single default-file key, and the getters keep
        // the quoted-empty check.
        return getTrialPeriodDate(def, context);
    }

    public static void setTrialTime(String time, Context context) {
        setTrialPeriodDate(time, context);
    }

    public static String getTrialStartDate(String def, Context context) {
        return getTrialPeriodDate(def, context);
    }

    /**
     * A family member's access code (its encrypted access level) and PIN; "0" when this install
     * has none. The code is also the purchase level a family member holds.
     */
    public static String getAccessCode(Context context) {
        return getCurrentFamily(context);
    }

    public static String getAccessPin(Context context) {
        return getCurrentFamilyPin(context);
    }

    /**
     * getPurchaseLevel, getAccessCode and getFamilyAuthCode all return the same stored value, and
     * setFamilyAuthCode and setFamilyAuthKey both overwrite it.
     */
    public static String getPurchaseLevel(Context context) {
        return getCurrentFamily(context);
    }

    public static String getFamilyAuthCode(Context context) {
        return getCurrentFamily(context);
    }

    public static void setFamilyAuthCode(String code, Context context) {
        setCurrentFamily(code, context);
    }

    public static void setFamilyAuthKey(String key, Context context) {
        setCurrentFamily(key, context);
    }

    /**
     * The pin names share the current family PIN key, which reads "0" when unset.
     */
    public static String getFamilyPin(Context context) {
        return getCurrentFamilyPin(context);
    }

    public static void setFamilyPin(String pin, Context context) {
        setCurrentFamilyPin(pin, context);
    }

    public static String getFamilyPinCode(Context context) {
        return getCurrentFamilyPin(context);
    }

    public static void setFamilyPinCode(String pin, Context context) {
        setCurrentFamilyPin(pin, context);
    }

    /**
     * Shares the family member code key and its "0" default with getCurrentFamilyMemberCode.
     */
    public static String getFamilyMemberCode(Context context) {
        return getCurrentFamilyMemberCode(context);
    }

    public static void setFamilyMemberCode(String code, Context context) {
        setCurrentFamilyMemberCode(code, context);
    }

    /**
     * The account key of the old family keys is the id of the controller they were made for.
     */
    public static String getAccountKey(Context context) {
        return getCurrentIsy(context);
    }

    /**
     * A family member's controller login goes to the secure store like the other credentials,
     * under "pref_family_username" or "pref_family_password" plus the profile number.
     */
    public static void setFamilyUserName(String name, Context context) {
        // Encrypts with getEncryptionKey like the other credentials, so the key depends on whether
        // the profile has a PIN.
        SecurePreferences securePreferences = new SecurePreferences(context, "secure_preferences", getEncryptionKey(context), false);
        securePreferences.putValue("pref_family_username" + getCurrentProfile(context), name);
    }

    public static void setFamilyPassword(String pass, Context context) {
        SecurePreferences securePreferences = new SecurePreferences(context, "secure_preferences", getEncryptionKey(context), false);
        securePreferences.putValue("pref_family_password" + getCurrentProfile(context), pass);
    }

    /**
     * The family URLs and access lists are plain strings in the current profile's file, written
     * with apply().
     */
    public static void setFamilyLocalUrl(String url, Context context) {
        setString("pref_family_local_url", url, context);
    }

    public static void setFamilyRemoteUrl(String url, Context context) {
        setString("pref_family_remote_url", url, context);
    }

    public static void setFamilyAccessData(String data, Context context) {
        setString("pref_family_access_data", data, context);
    }

    public static void setFamilyAccessDevices(String devices, Context context) {
        setString("pref_family_access_devices", devices, context);
    }

    public static void setFamilyAccessScenes(String scenes, Context context) {
        setString("pref_family_access_scenes", scenes, context);
    }

    public static void setFamilyAccessPrograms(String programs, Context context) {
        setString("pref_family_access_programs", programs, context);
    }

    /**
     * Sorting of the node and scene lists: the sort field and "ASC" or "DESC".
     */
    public static String getNodeSortField(String def, Context context) {
        return getCurrentDeviceSort(def, context);
    }

    /**
     * The stored field is later returned by getCurrentDeviceSort instead of the caller's default.
     */
    public static void setNodeSortField(String field, Context context) {
        setCurrentDeviceSort(field, context);
    }

    public static String getNodeSortOrder(Context context) {
        return getCurrentDeviceSortReverse(context);
    }

    /**
     * Passes through the ASC/DESC filter, so any other value leaves the stored order unchanged.
     */
    public static void setNodeSortOrder(String order, Context context) {
        setCurrentDeviceSortReverse(order, context);
    }

    public static String getSceneSortField(String def, Context context) {
        return getCurrentSceneSort(def, context);
    }

    public static void setSceneSortField(String field, Context context) {
        setCurrentSceneSort(field, context);
    }

    public static String getSceneSortOrder(Context context) {
        return getCurrentSceneSortReverse(context);
    }

    public static void setSceneSortOrder(String order, Context context) {
        setCurrentSceneSortReverse(order, context);
    }

    /**
     * Button and status labels of a node or scene, by address.
     */
    public static String getButtonOnText(String id, String def, Context context) {
        return getOnButton(id, def, context);
    }

    /**
     * Follows setOnButton's rule: text equal to def, or empty, removes the override.
     */
    public static void setButtonOnText(String id, String text, String def, Context context) {
        setOnButton(id, text, def, context);
    }

    public static String getButtonOffText(String id, String def, Context context) {
        return getOffButton(id, def, context);
    }

    public static void setButtonOffText(String id, String text, String def, Context context) {
        setOffButton(id, text, def, context);
    }

    public static String getButtonBrightenText(String id, String def, Context context) {
        return getBrightenButton(id, def, context);
    }

    public static void setButtonBrightenText(String id, String text, String def, Context context) {
        setBrightenButton(id, text, def, context);
    }

    public static String getButtonDimText(String id, String def, Context context) {
        return getDimButton(id, def, context);
    }

    public static void setButtonDimText(String id, String text, String def, Context context) {
        setDimButton(id, text, def, context);
    }

    public static String getButtonDoubleOnText(String id, String def, Context context) {
        return getDonButton(id, def, context);
    }

    public static void setButtonDoubleOnText(String id, String text, String def, Context context) {
        setDonButton(id, text, def, context);
    }

    public static String getButtonDoubleOffText(String id, String def, Context context) {
        return getDoffButton(id, def, context);
    }

    public static void setButtonDoubleOffText(String id, String text, String def, Context context) {
        setDoffButton(id, text, def, context);
    }

    public static String getStatusOnText(String id, String def, Context context) {
        return getOnStatus(id, def, context);
    }

    public static void setStatusOnText(String id, String text, String def, Context context) {
        setOnStatus(id, text, def, context);
    }

    public static String getStatusOffText(String id, String def, Context context) {
        return getOffStatus(id, def, context);
    }

    public static void setStatusOffText(String id, String text, String def, Context context) {
        setOffStatus(id, text, def, context);
    }

    /**
     * Reads the same key as getStatusOnText; only the name differs.
     */
    public static String getOnLabel(String id, String def, Context context) {
        return getOnStatus(id, def, context);
    }

    public static String getOffLabel(String id, String def, Context context) {
        return getOffStatus(id, def, context);
    }

    /**
     * A sensor shown inverted is one whose reverse flag is set.
     */
    public static boolean isInverted(String id, Context context) {
        // Reads "pref_key_reverse_button_" plus the id, the flag that setReverseButton writes; an
        // unset flag means not inverted.
        return getReverseButton(id, context);
    }

    /**
     * The lock and unlock labels follow the same pattern, with keys "pref_key_lock_button_" and
     * "pref_key_unlock_button_" plus the address.
     */
    public static String getLockLabel(String id, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getString("pref_key_lock_button_" + id, def);
    }

    public static void setLockLabel(String id, String label, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        if (label.equals(def) || label.equals("")) {
            editor.remove("pref_key_lock_button_" + id);
        } else {
            editor.putString("pref_key_lock_button_" + id, label);
        }
        editor.apply();
    }

    public static String getUnlockLabel(String id, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getString("pref_key_unlock_button_" + id, def);
    }

    public static void setUnlockLabel(String id, String label, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        if (label.equals(def) || label.equals("")) {
            editor.remove("pref_key_unlock_button_" + id);
        } else {
            editor.putString("pref_key_unlock_button_" + id, label);
        }
        editor.apply();
    }

    /**
     * Fan speed button labels are keyed by the speed's preference key, "_" and the address.
     */
    public static String getFanButtonText(String speedKey, String id, String def, Context context) {
        // A speed key "high" and id "5" give the key "high_5"; def is returned when no label is
        // stored.
        SharedPreferences sharedPref = getPrefs(context);
        return sharedPref.getString(speedKey + "_" + id, def);
    }

    public static void setFanButtonText(String speedKey, String id, String text, String def, Context context) {
        SharedPreferences sharedPref = getPrefs(context);
        Editor editor = sharedPref.edit();

        if (text.equals(def) || text.equals("")) {
            editor.remove(speedKey + "_" + id);
        } else {
            editor.putString(speedKey + "_" + id, text);
        }
        editor.apply();
    }

    /**
     * A variable's slider range is its stored min and max.
     */
    public static int getSliderMin(String id, int def, Context context) {
        return getVariableMin(id, def, context);
    }

    /**
     * As in setVariableMin, a negative min clears the stored value.
     */
    public static void setSliderMin(String id, int min, Context context) {
        setVariableMin(id, min, context);
    }

    public static int getSliderMax(String id, int def, Context context) {
        return getVariableMax(id, def, context);
    }

    public static void setSliderMax(String id, int max, Context context) {
        setVariableMax(id, max, context);
    }

    /**
     * Delegates to the scene exclusion key, so both names read and write the same state.
     */
    public static boolean isExcludedFromCalculation(String sceneType, String id, Context context) {
        return isSceneExcluded(sceneType, id, context);
    }

    public static void setExcludedFromCalculation(String sceneType, String id, boolean isExcluded, Context context) {
        setSceneExcluded(sceneType, id, isExcluded, context);
    }

    /**
     * Elk outputs keep their timer and hidden flags under the zone keys of their number (the output
     * list reads the hidden flags there); the address is the output number.
     */
    public static int getElkOutputTimeout(String address, Context context) {
        // The address is parsed with Integer.parseInt, so a non-numeric address throws
        // NumberFormatException. Address "3" uses "pref_zone_timeout_3", the same key as zone 3.
        return getZoneTimeout(Integer.parseInt(address), context);
    }

    public static void setElkOutputTimeout(String address, int value, Context context) {
        setZoneTimeout(Integer.parseInt(address), value, context);
    }

    public static boolean getElkOutputUseTimeout(String address, Context context) {
        return getZoneUseTimeout(Integer.parseInt(address), context);
    }

    public static void setElkOutputUseTimeout(String address, boolean value, Context context) {
        setZoneUseTimeout(Integer.parseInt(address), value, context);
    }

    /**
     * An unset flag reads as hidden (true), as it does for zones.
     */
    public static boolean isElkOutputHidden(String address, Context context) {
        return getZoneHidden(Integer.parseInt(address), context);
    }

    /**
     * Takes the number directly as an int, unlike the other Elk methods, which parse it from a
     * string.
     */
    public static void setElkOutputHidden(int id, boolean hidden, Context context) {
        setZoneHidden(id, hidden, context);
    }
}
