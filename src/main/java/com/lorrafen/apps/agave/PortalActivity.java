/*
 * Shows a logon form for the portal, prefilled from AgavePrefs, and checks the entered credentials
 * by calling the portal's "/rest/sys" path over a secure connection. The loginBusy flag ties the
 * parts together. Editing either field clears it and enables the save button. A reply containing
 * "SystemOptions" stores the credentials, broadcasts a service intent and sets the flag again.
 * onBackPressed reads the flag to choose between finishing at once and a two-press exit.
 */
package com.lorrafen.apps.agave;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.net.AuthenticatedClient;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agaveshared.utils.SecurePreferences;
import com.lorrafen.lib.rest.Connection;
import com.lorrafen.lib.callback.MessageListener;

public class PortalActivity extends MainActivity {

    private EditText userNameField;
    private EditText passwordField;
    private TextView saveButton;
    private Vibrator vibrator;
    private View progressBar;
    /**
     * Starts true, and onCreate sets it true again; while it is true the save button is disabled
     * and a single back press finishes the activity.
     */
    private boolean loginBusy = true;
    private final String tag = "PortalActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupContentLayout(R.layout.activity_portal);
        setTitleWithProfile("Portal Logon");

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        userNameField = findViewById(R.id.userName);
        // A CryptoException while reading the stored name is only printed, so the field stays
        // empty and the form still works.
        try {
            userNameField.setText(AgavePrefs.getPortalUsername(this));
        }
        catch (SecurePreferences.CryptoException cE) {
            cE.printStackTrace();
        }
        userNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any keystroke marks the form as changed, which enables the save button.
                setLoginBusy(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordField = findViewById(R.id.passWord);
        try {
            passwordField.setText(AgavePrefs.getPortalPassword(this));
        }
        catch (SecurePreferences.CryptoException cE) {
            cE.printStackTrace();
        }
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setLoginBusy(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A tap starts the check and vibrates for 50 ms; login returns before the server replies.
        saveButton = ((TextView) findViewById(R.id.btn_save_backup));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
                vibrator.vibrate(50);
            }
        });

        // Both setText calls above run before their watchers are added, so prefilling the fields
        // does not enable the button; it stays disabled until the user edits something.
        setLoginBusy(true);
        progressBar = findViewById(R.id.progress_bar);
    }

    @Override
    protected void onDataChanged(String result) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        analytics.trackScreen(tag);
        analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

        Bundle b = getIntent().getExtras();
        // Only a non-null LOGIN_FAILURE string in the launching intent gives the toolbar an up
        // arrow, and that arrow behaves like the back key.
        if(b != null && b.getString("LOGIN_FAILURE") != null) {

            // Return to the app
            Toolbar t = findViewById(R.id.toolbar);
            if(t != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                t.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // With loginBusy true the activity closes at once. Otherwise the first press sets it true
        // for 2000 ms and shows a hint, so a second press inside that window finishes the
        // activity; after the delay the flag returns to false. For example, presses 1 s apart
        // exit, and presses 3 s apart only show the hint twice.
        if (loginBusy)
        {
            finish();
        }
        else
        {
            setLoginBusy(true);
            Toast.makeText(this, R.string.click_back_button_twice, Toast.LENGTH_SHORT).show();
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    setLoginBusy(false);
                }
            }, 2000);
        }
    }

    private void login() {
        animateVisibility(progressBar, true);
        // The endpoint is host and port joined by a colon, e.g. host "example.org" and port 8443
        // give "example.org:8443"; the name and password are taken from the fields as they are
        // when the button is tapped.
        Connection conn = new Connection(
                AgavePrefs.getPortalHost(this) + ":" + AgavePrefs.getPortalPort(this),
                userNameField.getText().toString(),
                passwordField.getText().toString());
        conn.setSecure(true);
        AuthenticatedClient authenticatedClient = new AuthenticatedClient(conn.getUsername(), conn.getPassword());

        // The 5000 value is passed unchanged to getSecure; every reply, including null, is handled
        // in onMessage.
        authenticatedClient.getSecure(conn.getEndPoint(), conn.isSecure(), "/rest/sys", 5000, new MessageListener() {
            @Override
            public void onMessage(String message) {
                // Only a reply mentioning "SystemOptions" counts as success. The fields are read
                // again at this point, so edits made while waiting are what gets saved, and
                // setting loginBusy afterwards disables the button until the next edit.
                if (message != null && message.contains("SystemOptions"))
                {
                    AgavePrefs.setPortalUsername(userNameField.getText().toString(), getBaseContext());
                    AgavePrefs.setPortalPassword(passwordField.getText().toString(), getBaseContext());
                    Toast.makeText(getBaseContext(), R.string.portal_login_saved, Toast.LENGTH_SHORT).show();
                    Intent forceIntent = new Intent("com.lorrafen.intent.Agave_force_Service");
                    sendBroadcast(forceIntent);
                    setLoginBusy(true);
                }
                else if (message != null && message.contains("Preferred ISY")) {
                    Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(getBaseContext(), R.string.portal_login_update_failure, Toast.LENGTH_LONG).show();
                }
            }
        });
        animateVisibility(progressBar, false);
    }

    /**
     * Keeps loginBusy and the save button's enabled state opposite to each other; the null check
     * allows calls before saveButton is assigned.
     */
    private void setLoginBusy(Boolean val) {
        loginBusy = val;
        if (saveButton != null)
            saveButton.setEnabled(!val);
    }
}
