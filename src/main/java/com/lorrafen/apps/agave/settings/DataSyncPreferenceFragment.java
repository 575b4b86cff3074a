/*
 * Shows the data-sync settings from XML and adds handling for the battery-optimization row. On API
 * 23 and later, tapping that row opens the system battery-optimization settings, and each resume
 * rewrites its summary to say whether this package is exempt. On older versions the row is removed
 * on resume. Profiles above 1 use their own shared-preferences file, as the other settings screens
 * do.
 */
package com.lorrafen.apps.agave.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.text.Html;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.objects.RefreshDataPreference;
import com.lorrafen.apps.agave.utils.AgavePrefs;

public class DataSyncPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    RefreshDataPreference refreshDataPref;
    Preference optimizationPref;
    CheckBoxPreference backgroundServicePref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AgavePrefs.getCurrentProfile(this.getActivity()) > 1)
            getPreferenceManager().setSharedPreferencesName("alternate_profile_" + AgavePrefs.getCurrentProfile(this.getActivity()));

        addPreferencesFromResource(R.xml.pref_data_sync);

        backgroundServicePref = (CheckBoxPreference) findPreference(getString(R.string.pref_background_service_key));

        refreshDataPref = (RefreshDataPreference) findPreference(getString(R.string.pref_refresh_data_key));
        optimizationPref = findPreference(getString(R.string.pref_optimization_key));

        // The click handler is attached only on API 23 and later, where the battery-optimization
        // settings action and the exemption check exist.
        if (Build.VERSION.SDK_INT >= 23) {
            optimizationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    if (Build.VERSION.SDK_INT >= 23)
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    // The intent is started from the hosting activity, with the action set on the
                    // line above.
                    getActivity().startActivity(intent);
                    return true;
                }
            });
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // The category is needed only to remove the row on older versions.
        PreferenceCategory dataSyncPref = (PreferenceCategory) findPreference(getString(R.string.pref_cat_data_sync_key));
        String packageName = getActivity().getPackageName();
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // The summary is recomputed on every resume so it reflects a change the user made in
        // system settings before coming back. When isIgnoringBatteryOptimizations returns true the
        // package is exempt, and the summary shows "Do Not Optimize".
        if (Build.VERSION.SDK_INT >= 23) {
            if (optimizationPref != null) {
                if (pm != null && pm.isIgnoringBatteryOptimizations(packageName))
                    optimizationPref.setSummary(Html.fromHtml("<b>Do Not Optimize</b><br/>" + getString(R.string.pref_optimization_summary)));
                else
                    optimizationPref.setSummary(Html.fromHtml("<b>Optimized</b><br/>" + getString(R.string.pref_optimization_summary)));

            }
        }
        else {
            // Below API 23 the exemption check cannot run, so the row is taken out of the category
            // instead of showing a summary.
            if (optimizationPref != null) {
                dataSyncPref.removePreference(optimizationPref);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return true;
    }
}
