/*
 * Shows the privacy consent screen. The two checkboxes write the trial and analytics preferences
 * as the user toggles them. The continue button marks the screen as completed and then leaves
 * through the back action.
 */
package com.lorrafen.apps.agave;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorrafen.apps.agave.utils.AgavePrefs;

public class GPDMActivity extends AppCompatActivity {
    private CheckBox trialCheckBox;
    private CheckBox analyticsCheckBox;
    private Button continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        trialCheckBox = findViewById(R.id.trial_period_cbx);
        trialCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a touch by the user writes the preference, so checking the box from code
                // stores nothing.
                if (buttonView.isPressed())
                    AgavePrefs.setDefaultBoolean(getString(R.string.pref_allowtrial_key), isChecked, getBaseContext());
            }
        });
        analyticsCheckBox = findViewById(R.id.google_analytics_cbx);
        analyticsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed())
                    AgavePrefs.setDefaultBoolean(getString(R.string.pref_analytics_key), isChecked, getBaseContext());
            }
        });
        // Continue is the only place that sets the completion preference; leaving by other means
        // does not mark the screen as done.
        continueButton = findViewById(R.id.continue_btn);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remember that this screen has been completed
                AgavePrefs.setDefaultBoolean(getString(R.string.pref_gpdm_key), true, getBaseContext());
                // Leaves the screen the same way the back key would.
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
