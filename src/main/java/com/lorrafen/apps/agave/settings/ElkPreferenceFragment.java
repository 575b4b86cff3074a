/*
 * Loads the Elk settings from XML, using the per-profile preferences file for profiles above 1. It
 * keeps the hide-non-alarm checkbox's summary in step with its state, reading the stored value on
 * create and the incoming value on each change.
 */
package com.lorrafen.apps.agave.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.utils.AgavePrefs;

public class ElkPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    CheckBoxPreference hideNonAlarmPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AgavePrefs.getCurrentProfile(this.getActivity()) > 1)
            getPreferenceManager().setSharedPreferencesName("alternate_profile_" + AgavePrefs.getCurrentProfile(this.getActivity()));

        addPreferencesFromResource(R.xml.pref_elk);

        hideNonAlarmPref = (CheckBoxPreference) findPreference(getString(R.string.pref_elk_hide_nonalarm_key));
        hideNonAlarmPref.setOnPreferenceChangeListener(this);
        hideNonAlarmPref.setSummary(getString((hideNonAlarmPref.isChecked() ? R.string.pref_elk_hide_nonalarm_summary1 : R.string.pref_elk_hide_nonalarm_summary)));


    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference == hideNonAlarmPref) {

            // The summary uses newValue because the checkbox still holds the old state while this
            // callback runs.
            hideNonAlarmPref.setSummary(getString(((boolean)newValue ? R.string.pref_elk_hide_nonalarm_summary1 : R.string.pref_elk_hide_nonalarm_summary)));

        }

        return true;
    }
}
