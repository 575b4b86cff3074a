/*
 * Builds the account settings screen from an XML layout plus rows created in code: an access-level
 * row that opens billing, a profiles row, a family row whose form depends on account ownership and
 * a privacy toggle, and two PIN rows. Profiles above 1 read and write their own shared-preferences
 * file, and the PIN keys end in the profile number, so each profile keeps separate PIN settings.
 * For family members, the logon row is added later from a listener callback, so it can appear
 * after the rest of the screen. The PIN itself is not set here: toggling the checkbox hands off to
 * SettingsActivity and closes this activity, while the delay choice is stored directly.
 */
package com.lorrafen.apps.agave.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.lorrafen.apps.agave.BillingActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.SettingsActivity;
import com.lorrafen.apps.agave.objects.WakeupIntervalPreference;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.apps.agave.utils.FamilyAuthManager;
import com.lorrafen.lib.callback.MessageListener;

import org.json.JSONObject;

public class AccountPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private static String logTag = "AccountPrefsFragment";

    /**
     * These rows are created in onCreate rather than found in the XML, and are kept so
     * onPreferenceChange can tell them apart by identity.
     */
    Preference accessLevelPref;
    Preference profilesPref;
    Preference familyMembersPref;
    Preference familyLogonPref;
    CheckBoxPreference pinProtectPref;
    WakeupIntervalPreference pinDelayPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Profile 1 uses the default preferences file, and higher profiles switch to a per-profile
        // one; for example, profile 3 uses "alternate_profile_3". This must run before
        // addPreferencesFromResource so the inflated rows bind to that file.
        if (AgavePrefs.getCurrentProfile(this.getActivity()) > 1)
            getPreferenceManager().setSharedPreferencesName("alternate_profile_" + AgavePrefs.getCurrentProfile(this.getActivity()));

        addPreferencesFromResource(R.xml.pref_account);

        // The XML must contain this category, because every row built below is appended to it.
        PreferenceCategory appAccountPrefCat = (PreferenceCategory) findPreference(getString(R.string.pref_account_key));

        accessLevelPref = new Preference(getActivity());
        accessLevelPref.setTitle(R.string.pref_access_level);
        // The checks run from broadest to narrowest, and the first match sets the summary: trial
        // period, then all, full and basic access, and otherwise disabled.
        if (FeatureAuthManager.getInstance(getActivity()).isTrialPeriod())
            accessLevelPref.setSummary(R.string.pref_trial_period);
        else if (FeatureAuthManager.getInstance(getActivity()).hasAllAccess(true, false))
            accessLevelPref.setSummary(R.string.pref_all_access);
        else if (FeatureAuthManager.getInstance(getActivity()).hasFullAccess(true, false))
            accessLevelPref.setSummary(R.string.pref_full_access);
        else if (FeatureAuthManager.getInstance(getActivity()).hasBasicAccess(true, false))
            accessLevelPref.setSummary(R.string.pref_basic_access);
        else
            accessLevelPref.setSummary(R.string.pref_access_disabled);
        Intent intent = new Intent(getActivity(), BillingActivity.class);
        accessLevelPref.setIntent(intent);
        appAccountPrefCat.addPreference(accessLevelPref);

        profilesPref = new Preference(getActivity());
        profilesPref.setTitle(R.string.pref_profiles_title);
        profilesPref.setSummary(R.string.pref_profiles_summary);
        // SettingsActivity serves several sub-screens, chosen by an extra; this row passes
        // "profile"=1.
        intent = new Intent(getActivity(), SettingsActivity.class);
        intent.putExtra("profile", 1);
        profilesPref.setIntent(intent);
        appAccountPrefCat.addPreference(profilesPref);


        // A family owner needs full access, a primary account and family sharing, all three
        // together. Such an owner gets a members row that opens SettingsActivity with "family"=1.
        if (FeatureAuthManager.getInstance(getActivity()).hasFullAccess(true, true)
                && FeatureAuthManager.getInstance(getActivity()).isPrimaryAccount()
                && FeatureAuthManager.getInstance(getActivity()).hasFamilySharing()) {
            AgaveLogger.info(logTag, "FAMILY OWNER");
            familyMembersPref = new Preference(getActivity());
            familyMembersPref.setTitle(R.string.pref_family_members);
            familyMembersPref.setSummary(R.string.pref_family_members_summary);
            intent = new Intent(getActivity(), SettingsActivity.class);
            intent.putExtra("family", 1);
            familyMembersPref.setIntent(intent);
            appAccountPrefCat.addPreference(familyMembersPref);
        }
        else if (!FeatureAuthManager.getInstance(getActivity()).isPrimaryAccount() && AgavePrefs.getDefaultBoolean(getString(R.string.pref_allowtrial_key), false, getActivity())) {
            AgaveLogger.info(logTag, "FAMILY MEMBER");
            if (AgavePrefs.getDefaultBoolean(getString(R.string.pref_allowtrial_key), false, getActivity())) {
                FamilyAuthManager.getInstance(getActivity()).checkAvailable(new MessageListener() {
                    @Override
                    public void onMessage(String response) {
                        // A reply that arrives while the fragment has no activity is dropped,
                        // because every step below needs the activity.
                        if (getActivity() == null)
                            return;
                        // A reply counts as successful when its text contains "200" anywhere, and
                        // only then is it parsed as JSON.
                        if (response != null && response.contains("200")) {
                            try {
                                AgaveLogger.info(logTag, "HERE");
                                JSONObject objResponse = new JSONObject(response);
                                // The logon row is shown when "isAvailable" is "1", or when the
                                // stored family member code is not "0", even if the server reports
                                // no availability.
                                if (objResponse.get("isAvailable").toString().equals("1") || !AgavePrefs.getCurrentFamilyMemberCode(getActivity()).equals("0")) {
                                    familyLogonPref = new Preference(getActivity());
                                    familyLogonPref.setTitle(R.string.pref_family_logon_title);
                                    familyLogonPref.setSummary(R.string.pref_family_logon_summary);
                                    Intent intent3 = new Intent(getActivity(), SettingsActivity.class);
                                    // "family"=3 selects the family logon sub-screen of
                                    // SettingsActivity.
                                    intent3.putExtra("family", 3);
                                    familyLogonPref.setIntent(intent3);
                                    appAccountPrefCat.addPreference(familyLogonPref);
                                } else {
                                    AgaveLogger.info(logTag, objResponse.toString());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // On a null or unsuccessful reply, only a member with a stored code
                            // other than "0" sees the row, disabled and with a failure summary.
                            if (!AgavePrefs.getCurrentFamilyMemberCode(getActivity()).equals("0")) {
                                AgaveLogger.info(logTag, "ELSE");
                                familyLogonPref = new Preference(getActivity());
                                familyLogonPref.setTitle(R.string.pref_family_logon_title);
                                familyLogonPref.setSummary(R.string.pref_family_api_failed);
                                familyLogonPref.setEnabled(false);
                                appAccountPrefCat.addPreference(familyLogonPref);
                            }
                        }

                    }
                });
            } else {
                familyLogonPref = new Preference(getActivity());
                familyLogonPref.setTitle(R.string.pref_family_logon_title);
                familyLogonPref.setEnabled(false);
                appAccountPrefCat.addPreference(familyLogonPref);
            }
        } else  if (!AgavePrefs.getDefaultBoolean(getString(R.string.pref_allowtrial_key), false, getActivity())) {
            AgaveLogger.info(logTag, "ELSEEEE");
            familyLogonPref = new Preference(getActivity());
            familyLogonPref.setTitle(R.string.pref_family_logon_title);
            familyLogonPref.setSummary("Enable Agave Data Tracking in Privacy Settings");
            familyLogonPref.setEnabled(false);
            appAccountPrefCat.addPreference(familyLogonPref);
        }

        pinProtectPref = new CheckBoxPreference(getActivity());
        // The key ends in the profile number, so profile 2 stores this flag under the key followed
        // by "2".
        pinProtectPref.setKey(getString(R.string.pref_use_pin_protect_key) + AgavePrefs.getCurrentProfile(getActivity()));
        // The checked state comes from whether a non-empty PIN is stored, not from the checkbox's
        // saved value.
        pinProtectPref.setChecked(!AgavePrefs.getPin(getActivity()).equals(""));
        pinProtectPref.setTitle(R.string.pref_require_pin);
        pinProtectPref.setSummary(getString((pinProtectPref.isChecked() ? R.string.pref_pin_enabled : R.string.pref_pin_disabled)));
        pinProtectPref.setOnPreferenceChangeListener(this);
        appAccountPrefCat.addPreference(pinProtectPref);

        pinDelayPref = new WakeupIntervalPreference(getActivity(), null);
        pinDelayPref.setKey(getString(R.string.pref_use_pin_delay_key) + AgavePrefs.getCurrentProfile(getActivity()));
        pinDelayPref.setTitle(R.string.pref_pin_delay);
        pinDelayPref.setOnPreferenceChangeListener(this);
        appAccountPrefCat.addPreference(pinDelayPref);

        // The dependency is set only after the checkbox is added, because the key must resolve to
        // a preference already in the screen. While the checkbox is unchecked, the delay row is
        // disabled.
        pinDelayPref.setDependency(getString(R.string.pref_use_pin_protect_key) + AgavePrefs.getCurrentProfile(getActivity()));

        if (pinProtectPref.isChecked()) {
            // The stored delay defaults to 1 and is 1-based, so 1 shows INTERVAL_LABELS[0]. The
            // summary is filled only when a PIN is set.
            int currentValue = AgavePrefs.getInt2(getString(R.string.pref_use_pin_delay_key)  + AgavePrefs.getCurrentProfile(getActivity()), 1, getActivity());
            pinDelayPref.setValue(currentValue);
            pinDelayPref.setSummary(WakeupIntervalPreference.INTERVAL_LABELS[(pinDelayPref.getValue() - 1)]);
        }



    }

    @Override
    public void onResume() {
        super.onResume();
        // On return from the PIN screen this re-reads the PIN. It only updates when a PIN exists,
        // so here it can only mark the box checked.
        if (!AgavePrefs.getPin(getActivity()).equals("")) {

            pinProtectPref.setChecked(!AgavePrefs.getPin(getActivity()).equals(""));
            pinProtectPref.setSummary(getString((pinProtectPref.isChecked() ? R.string.pref_pin_enabled : R.string.pref_pin_disabled)));

        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {


        // Turning the box on opens SettingsActivity with "pin"=1, and turning it off opens it with
        // "verifypin"=2. finish() then closes the current activity.
        if (preference == pinProtectPref) {
            Boolean enabled = (Boolean)newValue;

            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            if (enabled)
                intent.putExtra("pin", 1);
            else
                intent.putExtra("verifypin", 2);

            startActivity(intent, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
            getActivity().finish();
        }
        else if (preference == pinDelayPref) {
            // The new delay is 1-based; for example, 3 shows INTERVAL_LABELS[2] and is saved under
            // the profile-suffixed key.
            Integer newIntValue = (Integer)newValue;
            pinDelayPref.setSummary(WakeupIntervalPreference.INTERVAL_LABELS[(newIntValue - 1)]);
            AgavePrefs.setInt(getString(R.string.pref_use_pin_delay_key) + AgavePrefs.getCurrentProfile(getActivity()), newIntValue, getActivity());

        }
        // Returning true lets every change be stored, including the checkbox value.
        return true;
    }
}
