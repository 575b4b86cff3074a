/*
 * Shows one settings screen chosen from the launching intent's extras, and controls how the user
 * can leave the PIN check. onCreate sets the layout and title. onPostCreate then reads the extras,
 * builds one fragment, places it in the settings_content container of that layout and keeps it in
 * contentFragment. onBackPressed checks that field: while the PIN verify fragment is shown and the
 * verifypin extra is not 2, back must be pressed twice before the app goes to the home screen and
 * exits. DefaultSettingsFragment is the fallback list of categories, trimmed by feature flags.
 */
package com.lorrafen.apps.agave;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.ActivityOptionsCompat;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.fragments.ConnectionSortFragment;
import com.lorrafen.apps.agave.family.FamilyJoinFragment;
import com.lorrafen.apps.agave.family.FamilyManageFragment;
import com.lorrafen.apps.agave.family.FamilyMemberFragment;
import com.lorrafen.apps.agave.ui.fragments.PinSetupFragment;
import com.lorrafen.apps.agave.ui.fragments.PinVerifyFragment;
import com.lorrafen.apps.agave.ui.fragments.ProfileListFragment;
import com.lorrafen.apps.agave.settings.AccountPreferenceFragment;
import com.lorrafen.apps.agave.settings.DataSyncPreferenceFragment;
import com.lorrafen.apps.agave.settings.ElkPreferenceFragment;
import com.lorrafen.apps.agave.settings.GeneralPreferenceFragment;
import com.lorrafen.apps.agave.settings.LogonPreferenceFragment;
import com.lorrafen.apps.agave.settings.NotificationPreferenceFragment;
import com.lorrafen.apps.agave.settings.PrivacyPreferenceFragment;
import com.lorrafen.apps.agave.settings.StartupSettingsFragment;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;

/**
 * Hosts the settings screens; the intent extras pick which fragment is shown.
 */
public class SettingsActivity extends MainActivity {
    /**
     * Armed by the first back press on the PIN verify screen and cleared by a task posted for 2000
     * ms later; a press while it is true leaves the app.
     */
    private boolean backPressOnce = false;
    /**
     * Fragment picked in onPostCreate; onBackPressed tests its type to decide how back behaves.
     */
    private Fragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupContentLayout(R.layout.activity_settings);
        setTitleWithProfile("Settings");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDataChanged(String s) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is reported first and the ScreenView hit is then sent, each time the
        // activity comes to the front.
        analytics.trackScreen("SettingsActivity");
        analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // This Bundle holds the intent extras, not the intent; it is null when the activity was
        // started without extras, which leads to the default fragment.
        Bundle intent = getIntent().getExtras();
        // Checks run in this order and the first match wins; getInt gives 0 for a missing key, so
        // an absent flag never matches. Example: extras {pin=1, family=1} open PinSetupFragment.
        if (intent != null && intent.getInt("sort") == 1) {
            contentFragment = new ConnectionSortFragment();
        } else if (intent != null && intent.getInt("profile") == 1) {
            contentFragment = new ProfileListFragment();
        } else if (intent != null && intent.getInt("pin") == 1) {
            contentFragment = new PinSetupFragment();
        } else if (intent != null && intent.get("verifypin") != null) {
            contentFragment = new PinVerifyFragment();
        } else if (intent != null && intent.getInt("family") == 1) {
            contentFragment = new FamilyManageFragment();
        } else if (intent != null && intent.getInt("family") == 2) {
            contentFragment = new FamilyMemberFragment();
        } else if (intent != null && intent.getInt("family") == 3) {
            contentFragment = new FamilyJoinFragment();
        } else if (intent != null) {
            // Reached when extras exist but none of the flags above matched; the view name is
            // mapped to an index, then the index to a fragment.
            String view = intent.getString("view");
            int whichView = -1;
            if (view != null) {
                switch (view) {
                    case "account":
                        whichView = 0;
                        break;
                    case "logon":
                        whichView = 1;
                        break;
                    case "elk":
                        whichView = 2;
                        break;
                    case "general":
                        whichView = 3;
                        break;
                    case "notification":
                        whichView = 4;
                        break;
                    case "startup":
                        whichView = 5;
                        break;
                    case "datasync":
                        whichView = 6;
                        break;
                    case "privacy":
                        whichView = 7;
                        break;
                }
            }
            // Example: view "elk" gives 2 and opens ElkPreferenceFragment; a missing or unknown
            // name leaves -1 and falls to DefaultSettingsFragment.
            switch (whichView) {
                case 0:
                    contentFragment = new AccountPreferenceFragment();
                    break;
                case 1:
                    contentFragment = new LogonPreferenceFragment();
                    break;
                case 2:
                    contentFragment = new ElkPreferenceFragment();
                    break;
                case 3:
                    contentFragment = new GeneralPreferenceFragment();
                    break;
                case 4:
                    contentFragment = new NotificationPreferenceFragment();
                    break;
                case 5:
                    contentFragment = new StartupSettingsFragment();
                    break;
                case 6:
                    contentFragment = new DataSyncPreferenceFragment();
                    break;
                case 7:
                    contentFragment = new PrivacyPreferenceFragment();
                    break;
                default:
                    contentFragment = new DefaultSettingsFragment();
                    break;
            }
        } else {
            contentFragment = new DefaultSettingsFragment();
        }
        // replace removes whatever fragment the container held, so only the fragment just built is
        // shown.
        getFragmentManager().beginTransaction().replace(R.id.settings_content, contentFragment).commit();

    }

    /**
     * Top-level category list shown when no extra picks a screen; it hides the account and ELK
     * entries when those features are off.
     */
    public static class DefaultSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Profiles above 1 read and write their own preferences file, e.g. profile 3 uses
            // alternate_profile_3, while profile 1 keeps the default file; this must be set before
            // the resource is loaded so the screen binds to that file.
            if (AgavePrefs.getCurrentProfile(getActivity()) > 1) {
                getPreferenceManager().setSharedPreferencesName("alternate_profile_" + AgavePrefs.getCurrentProfile(getActivity()));
            }
            addPreferencesFromResource(R.xml.preference_categories);

            Preference accountPref = findPreference(getString(R.string.pref_account_key));
            // The account entry stays only if the feature manager enables the account feature.
            if (!FeatureAuthManager.getInstance(getActivity()).isAccountFeatureEnabled()) {
                getPreferenceScreen().removePreference(accountPref);
            }

            // only show ELK option if installed and enabled
            Preference elkPref = findPreference(getString(R.string.pref_key_elk_key));
            // The entry stays only if both hold: the stored installed flag, read as false when
            // unset, and the ELK feature check.
            if (!AgavePrefs.getBoolean(getString(R.string.pref_elk_installed_key), false, getActivity()) ||
                    !FeatureAuthManager.getInstance(getActivity()).isElkFeatureEnabled(false, false)) {
                getPreferenceScreen().removePreference(elkPref);
            }

        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Returning true accepts any new value.
            return true;
        }


    }


    @Override
    public void onBackPressed() {

        Bundle params = getIntent().getExtras();

        // Double-press handling applies only while the verify fragment is shown and verifypin is
        // not 2; no extras or a missing key count as not 2. Any other case uses normal back
        // behaviour.
        if (contentFragment instanceof PinVerifyFragment && (params == null || params.getInt("verifypin") != 2)) {
            if (backPressOnce) {
                // Second press within the window: starts the home launcher, finishes this activity
                // and ends the process with System.exit(0).
                Intent setIntent = new Intent(Intent.ACTION_MAIN);
                setIntent.addCategory(Intent.CATEGORY_HOME);
                setIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(setIntent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
                finish();
                System.exit(0);
            } else {
                // The first press only arms the flag; 2000 ms later the posted task shows the
                // click_back_button_twice toast and clears the flag.
                backPressOnce = true;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), R.string.click_back_button_twice, Toast.LENGTH_SHORT).show();
                        backPressOnce = false;
                    }
                }, 2000);
            }
        } else {
            super.onBackPressed();
        }
    }

}
