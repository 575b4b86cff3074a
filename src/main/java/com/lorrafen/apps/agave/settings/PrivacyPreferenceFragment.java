/*
 * Loads the privacy settings without switching to a per-profile file, so these values live in the
 * default preferences file for all profiles. Turning off the allow-trial toggle notifies the entry
 * registered for the application's current token and broadcasts NO_SYNC_ACTIVE. The analytics
 * toggle is accepted without further action.
 */
package com.lorrafen.apps.agave.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.R;

public class PrivacyPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    CheckBoxPreference allowTrialPref;
    CheckBoxPreference analyticsPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Unlike the other settings screens, this one sets no profile-specific preferences name
        // before inflating.
        addPreferencesFromResource(R.xml.pref_privacy);

        allowTrialPref = (CheckBoxPreference) findPreference(getString(R.string.pref_allowtrial_key));
        analyticsPref = (CheckBoxPreference) findPreference(getString(R.string.pref_analytics_key));
        allowTrialPref.setOnPreferenceChangeListener(this);
        analyticsPref.setOnPreferenceChangeListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference == allowTrialPref) {
            // Only a change to off acts, and only when the token is non-null and lookup finds an
            // entry for it. With no entry, the toggle is stored with no broadcast.
            if (!((boolean)newValue)) {
                if (AgaveApplication.getInstance().token != null && AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token) != null) {
                    AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token).notifyListener();
                    Intent intent = new Intent();
                    intent.setAction("com.lorrafen.intent.NO_SYNC_ACTIVE");
                    getActivity().sendBroadcast(intent);
                }
            }
        }


        // Returning true lets every change be stored, including the analytics toggle.
        return true;
    }
}
