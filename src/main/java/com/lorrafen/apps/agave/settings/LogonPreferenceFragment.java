/*
 * Configures the logon settings: a portal checkbox, a portal settings row, a connection-type list
 * and a connection-order row. The portal checkbox works only when a stored flag allows the portal
 * and FeatureAuthManager reports portal access; otherwise it is disabled and the settings row is
 * removed. updateConnectionEntries rebuilds the connection-type choices, so the portal-only option
 * is listed only while the portal is both permitted and checked. The order row is enabled only
 * when the connection type is "0", and changing the portal state or the connection type sends a
 * force-service broadcast.
 */
package com.lorrafen.apps.agave.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LogonPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    CheckBoxPreference portalPref;
    Preference portalSettingsPref;
    ListPreference connectionTypePref;
    Preference connectionOrderPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AgavePrefs.getCurrentProfile(this.getActivity()) > 1)
            getPreferenceManager().setSharedPreferencesName("alternate_profile_" + AgavePrefs.getCurrentProfile(this.getActivity()));

        addPreferencesFromResource(R.xml.pref_logon);

        portalPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_portal_key));
        portalSettingsPref = (Preference) findPreference(getString(R.string.pref_portal_settings_key));
        connectionOrderPref = (Preference) findPreference(getString(R.string.pref_connection_order_key));

        // The allow flag is read with a default of false, so a missing value disables the portal
        // path.
        if (AgavePrefs.getBoolean2(getString(R.string.pref_udiportal_allowed_key), false, getActivity())) {
            if (FeatureAuthManager.getInstance(getActivity()).hasPortalAccess(false, false)) {
                portalPref.setOnPreferenceChangeListener(this);
                if (portalPref.isEnabled() && portalPref.isChecked())
                    portalPref.setSummary(R.string.access_enabled);
                else
                    portalPref.setSummary(R.string.access_disabled);
            } else {
                // This fallback matches the one in the outer else: it disables the checkbox,
                // removes the settings row and explains why.
                PreferenceCategory portalPrefCategory = (PreferenceCategory) findPreference(getString(R.string.pref_login_category_key));
                portalPref.setEnabled(false);
                portalPrefCategory.removePreference(portalSettingsPref);
                portalPref.setSummary("Portal must be enabled on ISY");
            }
        }
        else {
            PreferenceCategory portalPrefCategory = (PreferenceCategory) findPreference(getString(R.string.pref_login_category_key));
            portalPref.setEnabled(false);
            portalPrefCategory.removePreference(portalSettingsPref);
            portalPref.setSummary("Portal must be enabled on ISY");
        }


        connectionTypePref = (ListPreference)findPreference(getString(R.string.pref_connection_type_key));

        // Runs after the portal checks, so isChecked reflects the stored value. The portal-only
        // entry is offered only when portal access and the checked box are both present.
        updateConnectionEntries(connectionTypePref, (FeatureAuthManager.getInstance(getActivity()).hasPortalAccess(false, false) && portalPref.isChecked()));
        // With neither full nor portal access, the list is locked and labelled "primary". Either
        // kind of access enables it.
        if (!FeatureAuthManager.getInstance(getActivity()).hasFullAccess(false, false)) {
            if  (!FeatureAuthManager.getInstance(getActivity()).hasPortalAccess(false, false)) {
                connectionTypePref.setSummary("primary");
                connectionTypePref.setEnabled(false);
            } else {
                connectionTypePref.setEnabled(true);
            }
        }
        else {
            connectionTypePref.setEnabled(true);
        }
        connectionTypePref.setOnPreferenceChangeListener(this);

        // The order row applies only to connection type "0". getValue must be non-null here, so
        // the XML must supply a default.
        if (connectionTypePref.getValue().equals("0"))
            connectionOrderPref.setEnabled(true);
        else
            connectionOrderPref.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference == portalPref) {
            Boolean enabled = (Boolean) newValue;

            // The portal toggle broadcasts on every change, and rebuilding the entries may reset a
            // "portal" choice to "0".
            if (enabled)
                this.portalPref.setSummary(R.string.access_enabled);
            else
                this.portalPref.setSummary(R.string.access_disabled);

            updateConnectionEntries(connectionTypePref, (enabled && FeatureAuthManager.getInstance(getActivity()).hasPortalAccess(false, false)));
            Intent intent = new Intent();
            intent.setAction("com.lorrafen.intent.Agave_force_Service");
            getActivity().sendBroadcast(intent);
        }
        else if (preference == connectionTypePref){

            String newVal = (String)newValue;

            // The order row follows the same "0" rule as in onCreate.
            if (newVal.equals("0"))
                connectionOrderPref.setEnabled(true);
            else
                connectionOrderPref.setEnabled(false);

            // getValue still returns the old choice during this callback, so picking the current
            // value again sends no broadcast.
            if (!newVal.equals(connectionTypePref.getValue())) {
                Intent intent = new Intent();
                intent.setAction("com.lorrafen.intent.Agave_force_Service");
                getActivity().sendBroadcast(intent);
            }

        }

        return true;
    }

    /**
     * The lists are copied into ArrayLists because Arrays.asList returns a fixed-size list whose
     * add would throw. When the portal is off and the stored value is the portal value, the value
     * resets to "0" and the order row is enabled, so the selected value always has a matching
     * entry.
     */
    private void updateConnectionEntries(ListPreference pref, boolean portalEnabled) {
        List<String> entries = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.connection_mode_entries)));
        List<String> entryValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.connection_mode_values)));
        if (portalEnabled) {
            entries.add(getString(R.string.pref_portal_only));
            entryValues.add(getString(R.string.connection_portal));
        }
        else if (pref.getValue().equals(getString(R.string.connection_portal))) {
            pref.setValue("0");
            connectionOrderPref.setEnabled(true);
        }

        // Entries and entry values must keep the same length and order, because ListPreference
        // pairs them by index.
        pref.setEntries((CharSequence[]) entries.toArray(new String[entries.size()]));
        pref.setEntryValues((CharSequence[]) entryValues.toArray(new String[entryValues.size()]));
    }


}
