/*
 * Provides the logon screen where the user enters credentials and up to two device addresses, each
 * with a port and an SSL checkbox. onResume fills the fields from stored preferences and the URL
 * store. Save validates each address, registers a Connection under "primary" or "secondary", and
 * asks DataSync to load that connection's configuration; only its success callback writes the
 * entry and credentials back to storage. The boolean backPressArmed is shared by every field
 * listener, the Save button and the back handler: edits disarm it and enable Save, while saving
 * re-arms it. When disarmed, back must be pressed twice within two seconds to leave.
 */
package com.lorrafen.apps.agave;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.net.NetConfig;
import com.lorrafen.apps.agave.data.store.UrlDataSource;
import com.lorrafen.apps.agave.sync.DataSync;
import com.lorrafen.apps.agave.sync.TaskListener;
import com.lorrafen.apps.agave.objects.DeviceEntry;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agaveshared.utils.SecurePreferences;
import com.lorrafen.lib.rest.Connection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthActivity extends MainActivity {
    /**
     * Used both as the log tag and as the screen name sent to analytics in onResume.
     */
    private final String tag = "AuthActivity";

    private EditText primaryUrlInput;
    private EditText primaryPortInput;
    private CheckBox primarySslCheckBox;
    private EditText secondaryUrlInput;
    private EditText secondaryPortInput;
    private CheckBox secondarySslCheckBox;
    private EditText userNameInput;
    private EditText passwordInput;
    private Vibrator vibrator;
    private TextView saveButton;
    private View progressBar;

    /**
     * When true, back finishes the activity at once and Save is disabled; when false, Save is
     * enabled and back needs a second press. Only setExitPending writes it.
     */
    private boolean backPressArmed = true;
    private TextView sendLogButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AgaveLogger.debug(tag, "onCreate()");

        super.onCreate(savedInstanceState);
        // The content view must be set before any of the findViewById lookups below, or they
        // return null.
        setupContentLayout(R.layout.activity_auth);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        setTitleWithProfile("Logon Info");

        userNameInput = findViewById(R.id.userName);
        // Every watcher and checkbox listener below calls setExitPending(false), so any change
        // marks the form as unsaved. Setting text or a changed checked state from code also fires
        // them.
        userNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setExitPending(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordInput = findViewById(R.id.passWord);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {setExitPending(false);}

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        primaryUrlInput = findViewById(R.id.isyurl);
        primaryUrlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {setExitPending(false);}

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        primaryPortInput = findViewById(R.id.port);
        primaryPortInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setExitPending(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        primarySslCheckBox = findViewById(R.id.usessl);
        primarySslCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Swaps the default-port hint between "80" and "443" when the checkbox state changes.
            // A hint that is neither value is left alone. saveLogins uses this hint as the port
            // when the field is empty, so it must track the checkbox.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean insecure_ok) {
                TextInputLayout portLayout = FileTools.findTextInputLayout(primaryPortInput);
                // Example: hint "80" and the box becomes checked → hint "443"; unchecked again →
                // back to "80".
                if(insecure_ok && portLayout.getHint().toString().equals("80")){
                    portLayout.setHint("443");
                }else if(!insecure_ok && portLayout.getHint().toString().equals("443")){
                    portLayout.setHint("80");
                }
                setExitPending(false);
            }

        });

        secondaryUrlInput = findViewById(R.id.isyurl2);
        secondaryUrlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setExitPending(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        secondaryPortInput = findViewById(R.id.port2);
        secondaryPortInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setExitPending(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        secondarySslCheckBox = findViewById(R.id.usessl2);
        secondarySslCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean insecure_ok) {
                // Same hint swap as the primary listener, applied to the secondary port field's
                // wrapper.
                TextInputLayout portLayout = FileTools.findTextInputLayout(secondaryPortInput);

                if(insecure_ok && portLayout.getHint().toString().equals("80")){
                    portLayout.setHint("443");
                }else if(!insecure_ok && portLayout.getHint().toString().equals("443")){
                    portLayout.setHint("80");
                }
                setExitPending(false);
            }

        });

        saveButton = findViewById(R.id.btn_save_backup);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save runs first. Arming afterwards disables Save until the next edit, and
                // lets back exit at once.
                saveLogins();
                vibrator.vibrate(50);
                setExitPending(true);
            }
        });

        sendLogButton = findViewById(R.id.btnSendLog);
        sendLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The log mail is built only when FileTools reports storage permission. The logcat
                // dump is written to a file, which is then attached.
                if (FileTools.hasStoragePermission(AuthActivity.this, true)) {
                    FileTools.sendEmail(AuthActivity.this,
                            "support@helpdesk.example",
                            "Agave Login Failure",
                            "Log File attached",
                            FileTools.writeLogcatFile("login_failure", getBaseContext()),
                            "plain/text");
                }
            }
        });

        // The form starts in the saved state, with Save disabled and back exiting directly. The
        // setText calls in onResume fire the watchers and clear this again once stored values are
        // loaded.
        setExitPending(true);

        progressBar = findViewById(R.id.progress_bar);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final Bundle intent = getIntent().getExtras();
        // A LOGIN_FAILURE extra turns on the toolbar's up arrow. Pressing it routes through
        // onBackPressed, so the double-press guard applies there as well.
        if (intent != null) {
            if (intent.getString("LOGIN_FAILURE") != null){
                Toolbar toolbar = findViewById(R.id.toolbar);
                if (toolbar != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    });
                }
            }
        }

        // Each credential is read separately. A CryptoException only leaves that one field as it
        // was, and the other is still filled.
        try {
            userNameInput.setText(AgavePrefs.getUsername(this));
        } catch (SecurePreferences.CryptoException e) {
            e.printStackTrace();
        }
        try {
            passwordInput.setText(AgavePrefs.getPassword(this));
        } catch (SecurePreferences.CryptoException e) {
            e.printStackTrace();
        }

        final UrlDataSource urlSource = new UrlDataSource(this);

        long mUrlId = AgavePrefs.getAddrIdx(this);
        // An index of zero or below means no primary entry is stored, and the fields stay empty.
        if (mUrlId > 0) {
            DeviceEntry mUrl = urlSource.getUrl((int) mUrlId);
            // getUrl can return null for a stale index (the save callback checks for that). The
            // resulting NullPointerException is caught and logged, and the remaining fields are
            // not filled.
            try {
                primaryUrlInput.setText(mUrl.name);

                // The port field is left empty when the stored port equals the default for its SSL
                // state, either 80 without SSL or 443 with SSL, so the hint shows it instead.
                // Example: "443" with active true is not written; "8080" is.
                if( ( (mUrl.address.equals("80") && !mUrl.active) ||
                      (mUrl.address.equals("443") && mUrl.active) )!=true) {
                    primaryPortInput.setText(mUrl.address);
                }

                // Setting the checkbox can fire its listener, which swaps the hint to match the
                // stored SSL flag.
                primarySslCheckBox.setChecked(mUrl.active);
                AgaveLogger.debug(tag, "Loading Primary URL - index: " + mUrlId);
            } catch (NullPointerException e) {
                AgaveLogger.debug(tag, "Loading Primary URL failed - index: " + mUrlId);
                e.printStackTrace();
            }
        } else {
            AgaveLogger.debug(tag, "No Primary URL");
        }

        // Without the feature authorization the whole secondary group is hidden and never loaded.
        // saveLogins makes the same check before it touches the secondary fields.
        if (!FeatureAuthManager.getInstance(this).isAuthorized(false, false)) {
            findViewById(R.id.secondaryAuthGrp).setVisibility(View.GONE);
        } else {
            // Loads the secondary entry the same way as the primary, using its own stored index.
            long mSecondaryUrlId = AgavePrefs.getAddrIdx2(this);
            if (mSecondaryUrlId > 0) {
                DeviceEntry mUrl2 = urlSource.getUrl((int) mSecondaryUrlId);
                try {
                    secondaryUrlInput.setText(mUrl2.name);

                    if( ( (mUrl2.address.equals("80") && !mUrl2.active) ||
                          (mUrl2.address.equals("443") && mUrl2.active) )!=true) {
                        secondaryPortInput.setText(mUrl2.address);
                    }

                    secondarySslCheckBox.setChecked(mUrl2.active);
                    AgaveLogger.debug(tag, "Loading Secondary URL - index: " + mSecondaryUrlId);
                } catch (NullPointerException e) {
                    AgaveLogger.debug(tag, "Loading Secondary URL failed - index: " + mSecondaryUrlId);
                    e.printStackTrace();
                }
            } else {
                AgaveLogger.debug(tag, "No Secondary URL");
            }
        }

        analytics.trackScreen(tag);
        analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // When armed, the screen closes immediately.
        if (backPressArmed) {
            finish();
        } else {
            // When disarmed, the first press arms the flag and shows a hint toast. A second press
            // within 2000 ms finishes the activity; otherwise the delayed task disarms it again.
            // While armed, Save is also disabled.
            setExitPending(true);
            Toast.makeText(this, R.string.click_back_button_twice, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setExitPending(false);
                }
            }, 2000);
        }
    }

    /**
     * Validates and saves the primary entry, and then the secondary one when authorized. The two
     * are handled independently, so one can fail while the other is saved. Storage and credential
     * writes happen only in each DataSync success callback; nothing is persisted here directly.
     */
    private void saveLogins() {
        animateVisibility(progressBar,true);
        final String username = userNameInput.getText().toString();
        final String pass = passwordInput.getText().toString();

        // Kept final because the success callbacks below capture it to update or insert rows.
        final UrlDataSource urlSource = new UrlDataSource(getBaseContext());

        String primaryPortField;
        String secondaryPortField;
        TextInputLayout primaryWrapper = FileTools.findTextInputLayout(primaryPortInput);
        TextInputLayout secondaryWrapper = FileTools.findTextInputLayout(secondaryPortInput);

        // An empty port field falls back to the default port shown as hint
        if (primaryPortInput.getText().toString().equals("")) {
            // The hint holds "80" or "443", as kept in sync by the SSL checkbox listeners.
            primaryPortField = primaryWrapper.getHint().toString();
        }else{
            primaryPortField = primaryPortInput.getText().toString();
        }

        if (secondaryPortInput.getText().toString().equals("")) {
            secondaryPortField = secondaryWrapper.getHint().toString();
        }else{
            secondaryPortField = secondaryPortInput.getText().toString();
        }

        boolean validAddress;

        Pattern ipPattern = Patterns.IP_ADDRESS;
        Matcher ipMatcher;

        // Check Primary Address
        ipMatcher = ipPattern.matcher(primaryUrlInput.getText().toString());
        // An address must be non-empty and either match the platform IP address pattern or pass
        // NetConfig.isValidUrl. An invalid address is only logged, with no message to the user.
        validAddress = !primaryUrlInput.getText().toString().isEmpty()
                && (ipMatcher.matches() || NetConfig.isValidUrl(primaryUrlInput.getText().toString()));

        if(!validAddress) {
            AgaveLogger.debug(tag, "Primary failed : " + primaryUrlInput.getText().toString());
        } else {
            AgaveLogger.debug(tag, "Sync Primary Login");

            final DeviceEntry entry = new DeviceEntry();

            // The scheme is stripped, so only the host is stored in name. address holds the port
            // text, and active holds the SSL checkbox state.
            entry.name = NetConfig.stripScheme(primaryUrlInput.getText().toString());
            entry.address = primaryPortField;
            entry.active = primarySslCheckBox.isChecked();

            // Any host containing this portal string is refused with a toast, before a connection
            // is registered or any storage is touched.
            if (entry.name.contains("my.isy.io")) {
                Toast.makeText(getBaseContext(), R.string.invalid_primary_url, Toast.LENGTH_SHORT).show();
                AgaveLogger.debug(tag, "Unauthorized attempt to save Portal URL - Primary");
            } else {
                final String endpoint = entry.name + ":" + entry.address;

                AgaveLogger.debug(tag, "Saving : " + endpoint);

                // The connection is registered under the "primary" key before loadConfig runs,
                // since loadConfig is passed only that key and must find the connection by it.
                AgaveApplication.getInstance().register("primary",
                        new Connection(endpoint,
                                username, pass
                        ));

                AgaveApplication.getInstance().lookup("primary").setSecure(entry.active);

                DataSync.loadConfig(getBaseContext(),
                        "primary",
                        new TaskListener() {
                            @Override
                            public void onSuccess() {
                                // Reuses the stored primary index when that row still exists and
                                // overwrites it. Otherwise it inserts a new row and takes the
                                // returned id.
                                long reply = AgavePrefs.getAddrIdx(getBaseContext());
                                // The description is taken from AgavePrefs at callback time, after
                                // the configuration load has run.
                                entry.description = AgavePrefs.getCurrentIsy(getBaseContext());
                                if ((reply > 0) && (urlSource.getUrl((int) reply) != null)) {
                                    urlSource.updateUrl((int) reply, entry);
                                    AgaveLogger.debug(tag, "Primary URL: " + endpoint + " Exists. Overwriting");
                                } else {
                                    reply = urlSource.insertUrl(entry.name,
                                            entry.address,
                                            entry.active,
                                            entry.description);
                                    AgaveLogger.debug(tag, "Creating: " + endpoint);
                                }
                                // Preferences change only when the update or insert produced a
                                // positive index. The same username and password are stored for
                                // both primary and secondary saves.
                                if (reply > 0) {
                                    AgavePrefs.setAddrIdx((int) reply,
                                            getBaseContext());
                                    AgavePrefs.setUsername(username, getBaseContext());
                                    AgavePrefs.setPassword(pass, getBaseContext());

                                    Toast.makeText(getBaseContext(),
                                            R.string.login_primary_saved,
                                            Toast.LENGTH_SHORT).show();
                                    AgaveLogger.debug(tag, "Saved : " + endpoint +
                                            " at index " +
                                            reply);
                                }
                            }

                            @Override
                            public void onFailure() {
                                Toast.makeText(getBaseContext(),
                                        "Primary Login Could not Verify.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }

        // This is skipped entirely when the feature is not authorized, even if the hidden
        // secondary fields hold text.
        if (FeatureAuthManager.getInstance(this).isAuthorized(false, false)) {

            // Check Secondary Address
            ipMatcher = ipPattern.matcher(secondaryUrlInput.getText().toString());
            // Uses the same validation rule as the primary address.
            validAddress = !secondaryUrlInput.getText().toString().isEmpty()
                    && (ipMatcher.matches() || NetConfig.isValidUrl(secondaryUrlInput.getText().toString()));

            if(!validAddress) {
                AgaveLogger.debug(tag, "Secondary failed : " + secondaryUrlInput.getText().toString());
            } else {
                AgaveLogger.debug(tag, "Sync Secondary Login");

                final DeviceEntry entry2 = new DeviceEntry();

                entry2.name = NetConfig.stripScheme(secondaryUrlInput.getText().toString());
                entry2.address = secondaryPortField;
                entry2.active = secondarySslCheckBox.isChecked();

                // The secondary address is refused under the same portal-host rule, with its own
                // message.
                if (entry2.name.contains("my.isy.io")) {
                    Toast.makeText(getBaseContext(), R.string.invalid_secondary_url, Toast.LENGTH_SHORT).show();
                    AgaveLogger.debug(tag, "Unauthorized attempt to save Portal URL - Secondary");
                } else {
                    final String endpoint = entry2.name + ":" + entry2.address;

                    AgaveLogger.debug(tag, "Saving : " + endpoint);

                    // Registered under "secondary", so the primary connection registered above is
                    // left untouched.
                    AgaveApplication.getInstance().register("secondary",
                            new Connection(endpoint,
                                    username, pass
                            ));

                    AgaveApplication.getInstance().lookup("secondary").setSecure(entry2.active);

                    DataSync.loadConfig(getBaseContext(),
                            "secondary",
                            new TaskListener() {
                                @Override
                                public void onSuccess() {
                                    // Mirrors the primary callback, but uses the secondary index
                                    // getter and setter.
                                    long reply = AgavePrefs.getAddrIdx2(getBaseContext());
                                    entry2.description = AgavePrefs.getCurrentIsy(getBaseContext());
                                    if ((reply > 0) && (urlSource.getUrl((int) reply) != null)) {
                                        urlSource.updateUrl((int) reply, entry2);
                                        AgaveLogger.debug(tag, "Secondary URL: " +
                                                endpoint + " Exists. Overwriting");
                                    } else {
                                        reply = urlSource.insertUrl(entry2.name,
                                                entry2.address,
                                                entry2.active,
                                                entry2.description);
                                        AgaveLogger.debug(tag, "Creating: " + endpoint);
                                    }
                                    if (reply > 0) {
                                        AgavePrefs.setAddrIdx2((int) reply,
                                                getBaseContext());
                                        AgavePrefs.setUsername(username, getBaseContext());
                                        AgavePrefs.setPassword(pass, getBaseContext());

                                        Toast.makeText(getBaseContext(),
                                                R.string.login_secondary_saved,
                                                Toast.LENGTH_SHORT)
                                                .show();
                                        AgaveLogger.debug(tag, "Saved : " + endpoint +
                                                " at index " +
                                                reply);
                                    }

                                }

                                @Override
                                public void onFailure() {

                                    Toast.makeText(getBaseContext(),
                                            "Secondary Login Could not Verify.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });

                }
            }

        }
        // The progress bar is hidden right after the loads are requested; the callbacks do not
        // change it.
        animateVisibility(progressBar,false);

        // The broadcast is sent on every save, whether or not either address passed validation.
        Intent xx = new Intent();
        xx.setAction("com.lorrafen.intent.Agave_force_Service");
        sendBroadcast(xx);
    }

    /**
     * Keeps the flag and the Save button in step. The null check matters because field listeners
     * set up in onCreate can fire before saveButton is assigned.
     */
    private void setExitPending(Boolean pending) {
        backPressArmed = pending;
        if (saveButton != null) {
            saveButton.setEnabled(!pending);
        }
    }

    @Override
    protected void onDataChanged(String message) {

    }
}
