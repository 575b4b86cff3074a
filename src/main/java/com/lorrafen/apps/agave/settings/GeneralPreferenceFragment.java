/*
 * Loads the general settings and keeps the summaries of three checkboxes (button feedback,
 * compressed variables and debug) in step with their values. Each summary is set from the stored
 * state in onCreate and from the incoming value in onPreferenceChange. The debug toggle also
 * copies its new value into the application-wide paused flag and asks the activity to rebuild its
 * options menu, so menu items depending on that flag update at once.
 */
package com.lorrafen.apps.agave.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.utils.AgavePrefs;

public class GeneralPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private static String logTag = "";
    CheckBoxPreference feedbackPref;
    CheckBoxPreference compressedVariablesPref;
    CheckBoxPreference debugPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AgavePrefs.getCurrentProfile(this.getActivity()) > 1)
            getPreferenceManager().setSharedPreferencesName("alternate_profile_" + AgavePrefs.getCurrentProfile(this.getActivity()));

        addPreferencesFromResource(R.xml.pref_general);

        // Each cast assumes the XML declares this key as a CheckBoxPreference.
        feedbackPref = (CheckBoxPreference) findPreference(getString(R.string.pref_button_feedback_key));
        feedbackPref.setOnPreferenceChangeListener(this);
        feedbackPref.setSummary(getString((feedbackPref.isChecked() ? R.string.pref_feedback_enabled : R.string.pref_feedback_disabled)));

        compressedVariablesPref = (CheckBoxPreference) findPreference(getString(R.string.pref_compressed_variables_key));
        compressedVariablesPref.setOnPreferenceChangeListener(this);
        compressedVariablesPref.setSummary(getString((compressedVariablesPref.isChecked() ? R.string.pref_compressed_variables_summary : R.string.pref_expanded_variables_summary)));

        debugPref = (CheckBoxPreference) findPreference(getString(R.string.pref_enable_debug_key));
        debugPref.setOnPreferenceChangeListener(this);
        debugPref.setSummary(getString((debugPref.isChecked() ? R.string.pref_enable_debug_summary_enabled : R.string.pref_enable_debug_summary_disabled)));

    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference == feedbackPref) {
            Boolean bNewValue = (Boolean)newValue;

            // The summary uses the incoming value because the stored value has not changed yet
            // when this callback runs.
            feedbackPref.setSummary(getString((bNewValue ? R.string.pref_feedback_enabled : R.string.pref_feedback_disabled)));
        }
        else if (preference == compressedVariablesPref) {
            compressedVariablesPref.setSummary(getString(((boolean)newValue ? R.string.pref_compressed_variables_summary : R.string.pref_expanded_variables_summary)));
        }
        else if (preference == debugPref) {
            debugPref.setSummary(getString((((Boolean)newValue).booleanValue() ? R.string.pref_enable_debug_summary_enabled : R.string.pref_enable_debug_summary_disabled)));
            // The debug value is written to AgaveApplication's paused field, which is state shared
            // across the whole app.
            AgaveApplication.getInstance().paused = (Boolean)newValue;

            // The menu is invalidated after the flag is set so the rebuilt menu sees the new
            // value.
            android.support.v4.app.ActivityCompat.invalidateOptionsMenu(getActivity());

        }

        return true;
    }
}
