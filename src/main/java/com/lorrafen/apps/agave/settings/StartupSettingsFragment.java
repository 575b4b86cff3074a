package com.lorrafen.apps.agave.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.objects.NumberPickerPreference;
import com.lorrafen.apps.agave.utils.AgavePrefs;

/**
 * Startup screen: whether the app returns to the home screen after it was left idle, and after
 * how long (the picker value times 15 seconds, 8 when unset). MainActivity reads both on resume.
 */
public class StartupSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    NumberPickerPreference homeTimeoutPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Profiles above 1 use the file "alternate_profile_<n>". This must run before inflation.
        if (AgavePrefs.getCurrentProfile(this.getActivity()) > 1)
            getPreferenceManager().setSharedPreferencesName("alternate_profile_" + AgavePrefs.getCurrentProfile(this.getActivity()));

        addPreferencesFromResource(R.xml.pref_startup);

        homeTimeoutPref = (NumberPickerPreference) findPreference(getString(R.string.pref_hometimeout_key));
        homeTimeoutPref.setOnPreferenceChangeListener(this);
        // The stored value is 1-based and the labels 0-based; the default matches MainActivity's.
        homeTimeoutPref.setSummary(NumberPickerPreference.displayValues[AgavePrefs.getInt(getString(R.string.pref_hometimeout_key), 8, getActivity()) - 1]);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference == homeTimeoutPref) {
            // The picker has not stored newValue yet, so the summary is taken from it.
            homeTimeoutPref.setSummary(NumberPickerPreference.displayValues[((Integer) newValue).intValue() - 1]);
        }

        return true;
    }
}
