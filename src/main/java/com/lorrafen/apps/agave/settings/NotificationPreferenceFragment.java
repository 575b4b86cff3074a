/*
 * Loads the notification settings and keeps the summaries of the service-notification,
 * confirm-exit and battery-level rows in step with their values. Turning the service notification
 * on shows a status notification after a short delay, and turning it off cancels it through
 * NotificationBuilder. A confirm-exit change also writes a fixed choice value. The battery-level
 * summary formats a display label picked by index from BatteryLevelPickerPreference.displayValues.
 */
package com.lorrafen.apps.agave.settings;

import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.objects.BatteryLevelPickerPreference;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.db.NotificationBuilder;

import java.util.Queue;

public class NotificationPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    CheckBoxPreference serviceNotificationPref;
    CheckBoxPreference confirmExitPref;
    BatteryLevelPickerPreference batteryLevelPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AgavePrefs.getCurrentProfile(this.getActivity()) > 1)
            getPreferenceManager().setSharedPreferencesName("alternate_profile_" + AgavePrefs.getCurrentProfile(this.getActivity()));

        addPreferencesFromResource(R.xml.pref_notification);

        serviceNotificationPref = (CheckBoxPreference) findPreference(getString(R.string.pref_service_notification_key));
        serviceNotificationPref.setOnPreferenceChangeListener(this);
        serviceNotificationPref.setSummary(getString((serviceNotificationPref.isChecked() ? R.string.pref_service_notification_summary : R.string.pref_no_service_notification_summary)));

        confirmExitPref = (CheckBoxPreference) findPreference(getString(R.string.pref_confirm_exit_key));
        confirmExitPref.setOnPreferenceChangeListener(this);
        confirmExitPref.setSummary(getString((confirmExitPref.isChecked() ? R.string.pref_no_confirmation_exit : R.string.pref_confirmation_exit)));

        batteryLevelPref = (BatteryLevelPickerPreference) findPreference(getString(R.string.pref_battery_monitor_level_key));
        batteryLevelPref.setOnPreferenceChangeListener(this);
        // The stored level is used directly as an index into displayValues, so stored values must
        // lie within that array; with nothing stored, index 20 is used.
        batteryLevelPref.setSummary(String.format(getString(R.string.pref_battery_monitor_level_summary), BatteryLevelPickerPreference.displayValues[AgavePrefs.getInt2(getString(R.string.pref_battery_monitor_level_key), 20, getActivity())]));
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference == serviceNotificationPref) {
            Boolean bNewValue = (Boolean)newValue;

            serviceNotificationPref.setSummary(getString((bNewValue ? R.string.pref_service_notification_summary : R.string.pref_no_service_notification_summary)));
            // The builder is final so the delayed Runnable can capture it.
            final NotificationBuilder notificationBuilder = new NotificationBuilder(getActivity());
            if (bNewValue) {
                // new Handler() binds to the calling thread's looper, so showStatus runs on that
                // thread 100 ms later, with a null queue.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notificationBuilder.showStatus((Queue) null);
                    }
                }, 100);
            } else {
                notificationBuilder.cancel();
            }
        }
        else if (preference == confirmExitPref) {
            confirmExitPref.setSummary(getString( ((Boolean)newValue ? R.string.pref_no_confirmation_exit : R.string.pref_confirmation_exit)));
            // Either direction of the toggle writes the same integer resource into the choice key.
            AgavePrefs.setInt(getResources().getString(R.string.pref_confirm_exit_choice_key), getResources().getInteger(R.integer.pref_confirm_exit_choice_exit_key), getActivity());

        }
        else if (preference == batteryLevelPref) {

            // newValue must be an Integer inside displayValues' bounds, because it is used as the
            // index.
            batteryLevelPref.setSummary(String.format(getString(R.string.pref_battery_monitor_level_summary), BatteryLevelPickerPreference.displayValues[((Integer)newValue).intValue()]));

        }

        return true;
    }
}
