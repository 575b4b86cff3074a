/*
 * Presents the sign-in screen that collects a user name, password, host address and port, and
 * turns them into a registered connection followed by a configuration load and node sync. Input
 * flows from the form through attemptLogin, which validates it, optionally checks the credentials
 * against the portal host, and then hands off to connectAndSync; that method chains
 * DataSync.loadConfig into DataSync.syncNodes before opening HomeActivity. The portal checkbox,
 * the SSL checkbox and the port hint are linked through listeners, so changing one can cascade
 * into the others. showProgress swaps the form for a spinner while the asynchronous steps run, and
 * each failure path swaps it back.
 */
package com.lorrafen.apps.agave;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import com.lorrafen.apps.agave.adapters.StringArrayAdapter;
import com.lorrafen.apps.agave.data.store.ProfileDataSource;
import com.lorrafen.apps.agave.data.store.UrlDataSource;
import com.lorrafen.apps.agave.net.AuthenticatedClient;
import com.lorrafen.apps.agave.net.SsdpDiscovery;
import com.lorrafen.apps.agave.services.SubscriptionManager;
import com.lorrafen.apps.agave.sync.DataSync;
import com.lorrafen.apps.agave.sync.TaskListener;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.ShowcaseHelper;
import com.lorrafen.apps.agave.utils.db.NotificationBuilder;
import com.lorrafen.lib.callback.MessageListener;
import com.lorrafen.lib.rest.Connection;

import java.util.Arrays;
import java.util.Date;

public class LoginActivity extends AppCompatActivity {

    private EditText userNameInput;
    private EditText passwordInput;
    /**
     * Holds the host address; it is disabled and filled from the stored portal host while the
     * portal checkbox is checked.
     */
    private EditText isyUrlInput;
    /**
     * May be left empty, in which case attemptLogin uses the hint of its TextInputLayout as the
     * port, which the SSL listener keeps at "80" or "443".
     */
    private EditText portInput;
    /**
     * Forced on and disabled in portal mode; its state also decides whether the registered
     * connection is marked secure.
     */
    private CheckBox useSslCheck;
    /**
     * Checked automatically when the user name contains "@", which pulls in the portal host and
     * port.
     */
    private CheckBox usePortalCheck;
    private View loginForm;
    private Button signInButton;
    /**
     * Hidden at start and shown after a validation or sync failure; pressing it sets the
     * application's paused flag, which attemptLogin reads to reveal the bug-report icon.
     */
    private Button sendLogButton;
    /**
     * True only on layouts whose resources flag a tablet; phones are locked to portrait.
     */
    private boolean isTablet;
    private ImageView locateImage;
    private View loginProgress;
    private boolean loginPending = false;
    private Spinner profileSpinner;
    private TextView recoverText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Read before the orientation request so that only non-tablet devices are pinned to
        // portrait.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        profileSpinner = findViewById(R.id.profileSpinner);
        final ProfileDataSource profiles = new ProfileDataSource(this);
        // lock out change profile until authentication feature is active and more than 1 profile exists.
        if (FeatureAuthManager.getInstance(LoginActivity.this).isAuthorized(false, false) &&  profiles.queryProfiles().getCount() > 1){
            final String profileNames[] = profiles.listProfileNames();
            profileSpinner.setAdapter(new StringArrayAdapter(this, R.layout.list_padded, Arrays.asList(profileNames)));
            int profile = AgavePrefs.getActiveProfile(this);
            // Finds the active profile's name in the list and preselects it; the index is saved as
            // the tag so the listener can tell a real change from the initial selection.
            for (int i = 0; i < profileNames.length; i++) {
                if (profileNames[i].equals(profiles.getProfile(profile).name)) {
                    // Passing false selects without animation, and the tag comparison in
                    // onItemSelected ignores the callback this selection may fire.
                    profileSpinner.setSelection(i, false);
                    profileSpinner.setTag(i);
                    break;
                }
            }

            profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // Acts only when the chosen index differs from the index stored as the tag, so
                    // reselecting the active profile does nothing.
                    if (((Integer) profileSpinner.getTag()) != position) {
                        AgaveLogger.debug("LoginActivity", profileNames[position]);
                        AgaveApplication.getInstance().syncing = false;
                        // Stores a timestamp 100 ms past the current time under the PIN delay key
                        // before the profile switch.
                        AgavePrefs.putLong(LoginActivity.this.getString(R.string.pref_use_pin_delay_time_key), new Date().getTime() + 100, LoginActivity.this.getBaseContext());
                        // Switches the active profile by looking up the row id of the selected
                        // name; StartupActivity then starts under that profile.
                        AgavePrefs.setActiveProfile(profiles.findProfileByName(profileNames[position]).rowId, LoginActivity.this.getBaseContext());
                        Intent settings = new Intent(LoginActivity.this.getBaseContext(), StartupActivity.class);
                        LoginActivity.this.startActivity(settings, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(LoginActivity.this).toBundle());
                        // Waits 500 ms after launching StartupActivity, then starts the
                        // subscription service with the CONNECTIVITY type and finishes this
                        // screen.
                        new Handler(LoginActivity.this.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent cm = new Intent(LoginActivity.this.getBaseContext(), SubscriptionManager.class);
                                cm.putExtra("TYPE", "CONNECTIVITY");
                                LoginActivity.this.startService(cm);
                                LoginActivity.this.finish();
                            }
                        }, 500);

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                    AgaveLogger.debug("LoginActivity", "NOTHING");
                }

            });
        }
        else{
            profileSpinner.setEnabled(false);
            profileSpinner.setVisibility(View.GONE);
            // With the spinner hidden, index 0 is selected without animation and no listener is
            // attached.
            profileSpinner.setSelection(0,false);
        }

        locateImage = findViewById(R.id.imageLocate);
        locateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonFeedback.getInstance(LoginActivity.this.getBaseContext()).playClickFeedback(v);
                // Discovery runs on the delay set inside detectIsy, so feedback plays at once
                // while a result may arrive a second or more later.
                detectIsy();
            }
        });

        // Set up the login form.
        userNameInput = findViewById(R.id.userName);
        // This watcher reads usePortalCheck, which is only assigned further down in onCreate, so
        // it depends on no text change firing before that assignment.
        userNameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Typing "@" switches to portal mode, which fills the host and port and forces SSL
                // on; removing every "@" switches it back and clears those fields. Both checks
                // skip an empty field, so clearing the name leaves the mode unchanged.
                if (s.length() > 0 && s.toString().contains("@") && !usePortalCheck.isChecked()){
                    usePortalCheck.setChecked(true);
                }
                if (s.length() > 0 && !s.toString().contains("@") && usePortalCheck.isChecked()){
                    usePortalCheck.setChecked(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        passwordInput = findViewById(R.id.passWord);
        isyUrlInput = findViewById(R.id.isyurl);
        portInput = findViewById(R.id.port);
        useSslCheck = findViewById(R.id.usessl);
        useSslCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
                TextInputLayout til = FileTools.findTextInputLayout(portInput);
                // Swaps the port hint only between the two defaults, for example 80 to 443 when
                // SSL is checked; a hint holding any other value is left alone, and the empty-port
                // fallback in attemptLogin uses whatever the hint shows.
                if (checked && til.getHint().toString().equals("80")) {
                    til.setHint("443");
                } else if (!checked && til.getHint().toString().equals("443")) {
                    til.setHint("80");
                }
            }
        });

        signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        sendLogButton = findViewById(R.id.btnSendLog);
        sendLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the application-wide paused flag; the next failed validation in
                // attemptLogin reveals the bug-report icon because of it.
                AgaveApplication.getInstance().paused = true;
                android.support.v4.app.ActivityCompat.invalidateOptionsMenu(LoginActivity.this);
            }
        });

        sendLogButton.setVisibility(View.GONE);

        loginForm = findViewById(R.id.email_login_form);
        loginProgress = findViewById(R.id.login_progress);

        usePortalCheck = findViewById(R.id.usePortal);

        usePortalCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
                // Checking fills host and port from stored portal settings and checks SSL, which
                // in turn fires the SSL listener and moves the port hint to 443. Discovery is
                // disabled because the host is fixed.
                if (checked) {
                    isyUrlInput.setEnabled(false);
                    isyUrlInput.setText(AgavePrefs.getPortalHost(LoginActivity.this));
                    portInput.setEnabled(false);
                    portInput.setText(AgavePrefs.getPortalPort(LoginActivity.this));
                    useSslCheck.setChecked(true);
                    useSslCheck.setEnabled(false);
                    locateImage.setEnabled(false);
                } else {
                    // Unchecking clears both fields and unchecks SSL, which sets a hint of 443
                    // back to 80, so the user starts from an empty direct-connection form.
                    isyUrlInput.setEnabled(true);
                    isyUrlInput.setText("");
                    portInput.setEnabled(true);
                    portInput.setText("");
                    useSslCheck.setChecked(false);
                    useSslCheck.setEnabled(true);
                    locateImage.setEnabled(true);
                }
            }
        });
        recoverText = findViewById(R.id.btn_login_recover);
        recoverText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens BackupActivity with the "backup" extra set to "1" and finishes this
                // screen, so returning does not land on the login form.
                Intent restore = new Intent(getBaseContext(), BackupActivity.class);
                restore.putExtra("backup", "1");
                LoginActivity.this.startActivity(restore, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(LoginActivity.this).toBundle());
                LoginActivity.this.finish();
            }
        });

    }

    private void detectIsy() {

        try {
            // The discovery request is posted to the main looper with a one-second delay rather
            // than started inline.
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The listener receives a discovered address as its message; it is shown in a
                    // dialog and copied into the host field only if the user presses continue.
                    SsdpDiscovery.discover(new MessageListener() {
                        @Override
                        public void onMessage(final String message) {
                            // The listener may be called off the UI thread, so the dialog is built
                            // inside runOnUiThread.
                            LoginActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.AppTheme));
                                    builder.setMessage(String.format(LoginActivity.this.getString(R.string.isy_detected), message));
                                    builder.setCancelable(true);
                                    builder.setIcon(R.drawable.icon_default_agave);
                                    builder.setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Setting the host text is posted as a further
                                            // main-thread task that runs after the dialog's
                                            // dismiss call.
                                            new Handler(getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    isyUrlInput.setText(message);
                                                }
                                            });

                                        }
                                    });
                                    // A null listener makes cancel simply close the dialog with
                                    // the host field unchanged.
                                    builder.setNeutralButton(R.string.action_cancel, null);
                                    builder.show();
                                }
                            });
                        }
                    });
                }
            }, 1000);
        } catch (Exception e) {
            AgaveLogger.debug("SSDPRequest", ": " + e.toString());
        }

    }

    @Override
    protected void onPause() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the user name field's window token before the activity
        // leaves the foreground.
        imm.hideSoftInputFromWindow(userNameInput.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Defers the feature tour by 500 ms after resume, giving the locate icon and portal
        // checkbox time to be laid out before the showcase targets them.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ShowcaseConfig config = new ShowcaseConfig();
                config.setDelay(200L);
                config.setMaskColor(LoginActivity.this.getResources().getColor(R.color.primaryDarkShowcase));
                config.setContentTextColor(LoginActivity.this.getResources().getColor(R.color.colorAccent));

                // The string argument is the sequence id the showcase library uses to track
                // whether this tour has already been shown.
                uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(LoginActivity.this, "asdutjcaSCfds");
                sequence.setConfig(config);
                sequence.addSequenceItem(ShowcaseHelper.createShowcaseForId(LoginActivity.this, R.id.imageLocate,
                        LoginActivity.this.getString(R.string.showcase_isy_locate_title),
                        LoginActivity.this.getString(R.string.showcase_isy_locate_summary)));
                sequence.addSequenceItem(ShowcaseHelper.createShowcaseForId(LoginActivity.this, R.id.usePortal,
                        LoginActivity.this.getString(R.string.showcase_use_portal_title),
                        LoginActivity.this.getString(R.string.showcase_use_portal_summary)));
                // Steps through the locate icon first and the portal checkbox second, each using
                // the shared config's delay and colours.
                sequence.start();
             }
        }, 500);
    }

    /**
     * Attempts to sign in with the values of the login form.
     * If a field is missing or invalid, the error is presented
     * and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Clears earlier errors on the two credential fields so only the problem found on this
        // attempt is shown.
        userNameInput.setError(null);
        passwordInput.setError(null);

        // User name, password and host are trimmed, while a typed port is used exactly as entered.
        final String userName = userNameInput.getText().toString().trim();
        final String passWord = passwordInput.getText().toString().trim();
        final String isy = isyUrlInput.getText().toString().trim();
        // An empty port field falls back to the hint of its layout.
        final String port = portInput.getText().toString().equals("")
                ? FileTools.findTextInputLayout(portInput).getHint().toString()
                : portInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for required fields and a URL that fits the connection type.
        if (TextUtils.isEmpty(userName)) {
            userNameInput.setError(getString(R.string.error_field_required));
            focusView = userNameInput;
            cancel = true;
        } else if (TextUtils.isEmpty(passWord)) {
            passwordInput.setError(getString(R.string.error_field_required));
            focusView = passwordInput;
            cancel = true;
        } else if (TextUtils.isEmpty(isy)) {
            isyUrlInput.setError(getString(R.string.error_field_required));
            focusView = isyUrlInput;
            cancel = true;
        } else if (!usePortalCheck.isChecked() && isy.contains("my.isy.io")) {
            isyUrlInput.setError(getString(R.string.error_invalid_url));
            focusView = isyUrlInput;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            sendLogButton.setVisibility(View.VISIBLE);
            // The bug-report icon appears only once the send-log button has set the paused flag.
            // For example, a first failed attempt shows the send-log button, pressing it sets the
            // flag, and the next failed attempt reveals the icon.
            if (AgaveApplication.getInstance().paused) {
                ImageView bugIcon = findViewById(R.id.bug_report);
                bugIcon.setVisibility(View.VISIBLE);
                bugIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mails a freshly written logcat file along with the stored version
                        // string, and only after the storage permission check passes.
                        if (FileTools.hasStoragePermission(LoginActivity.this, true)) {
                            FileTools.sendEmail(getBaseContext(), "support@helpdesk.example", "Agave Debug Log", "Log File attached" +
                                    "\nISY Version: " + AgavePrefs.getIsyVersion(getBaseContext()) + "\nAgave Version: 504",
                                    FileTools.writeLogcatFile("agave_debug", getBaseContext()), "plain/text");
                        }
                    }
                });
            }
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);
            // In portal mode the credentials are checked first with a request to "/rest/sys" on
            // host:port, with 5000 as the timeout argument; only a response containing
            // "SystemOptions" continues to connectAndSync.
            if (usePortalCheck.isChecked()) {
                AuthenticatedClient pc = new AuthenticatedClient(userName, passWord);
                pc.getSecure(isy + ":" + port, true, "/rest/sys",  5000,  new MessageListener() {
                    @Override
                    public void onMessage(String response) {
                        if (response != null && response.contains("SystemOptions")) {
                            connectAndSync("portal", isy, port, userName, passWord);
                        } else if (response != null && response.contains("Preferred ISY")) {
                            showProgress(false);
                            Toast.makeText(LoginActivity.this.getBaseContext(), response, Toast.LENGTH_LONG).show();

                        } else {
                            // A null response or any other text ends in a generic failure toast,
                            // with the form restored.
                            showProgress(false);
                            Toast.makeText(LoginActivity.this.getBaseContext(), "Portal Login update failure.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                connectAndSync("primary", isy, port, userName, passWord);
            }
        }
    }

    private void connectAndSync(final String connectionType, final String isyUrl, final String port,
                                final String userName, final String passWord) {
        // Registers the connection under the type name ("portal" or "primary"), so the lookup that
        // follows and the DataSync calls that use the same name all reach this connection.
        AgaveApplication.getInstance().register(connectionType, new Connection(isyUrl + ":" + port,
                userName, passWord));
        // The secure flag comes from the SSL checkbox, which portal mode has already forced on.
        AgaveApplication.getInstance().lookup(connectionType).setSecure(useSslCheck.isChecked());
        // Config load must succeed before any credentials are saved; on failure nothing is written
        // to preferences and the form comes back.
        DataSync.loadConfig(getBaseContext(), connectionType, new TaskListener() {
            @Override
            public void onSuccess() {
                // Portal mode stores the portal credentials, sets the connection type preference
                // to "0" and turns on the three portal flags.
                if (usePortalCheck.isChecked()) {
                    AgavePrefs.setPortalUserName(userName, LoginActivity.this.getBaseContext());
                    AgavePrefs.setPortalPassword(passWord, LoginActivity.this.getBaseContext());
                    AgavePrefs.putString(LoginActivity.this.getString(R.string.pref_connection_type_key), "0", LoginActivity.this.getBaseContext());
                    AgavePrefs.putBoolean(LoginActivity.this.getString(R.string.pref_key_portal_key), true,  LoginActivity.this.getBaseContext());
                    AgavePrefs.putBoolean(LoginActivity.this.getString(R.string.pref_udiportal_enabled_key), true, LoginActivity.this.getBaseContext());
                    AgavePrefs.putBoolean(LoginActivity.this.getString(R.string.pref_udiportal_allowed_key), true, LoginActivity.this.getBaseContext());
                } else {
                    UrlDataSource ds = new UrlDataSource(getBaseContext());
                    // Direct mode saves host, port and SSL as a URL row for the current profile;
                    // the URL id and credentials are written only when the insert returns a
                    // positive id.
                    long id = ds.insertUrl(isyUrl, port, useSslCheck.isChecked(), AgavePrefs.getProfileId(getBaseContext()));
                    if (id > 0) {
                        AgaveLogger.debug("LoginActivity", "LOGIN SAVE USER");
                        AgavePrefs.setUrlId((int) id, LoginActivity.this.getBaseContext());
                        AgavePrefs.setUserName(userName, LoginActivity.this.getBaseContext());
                        AgavePrefs.setPassword(passWord, LoginActivity.this.getBaseContext());
                    }
                }

                // Node sync runs only after the config has loaded and the credentials are stored;
                // any failure in either step shows the same toast and re-shows the send-log
                // button.
                DataSync.syncNodes(getBaseContext(), connectionType, new TaskListener() {
                    @Override
                    public void onSuccess() {
                        // On success the progress spinner is hidden, the subscription service is
                        // started with the CONNECTIVITY type, and HomeActivity is opened.
                        showProgress(false);
                        Intent cm = new Intent(getBaseContext(), SubscriptionManager.class);
                        cm.putExtra("TYPE", "CONNECTIVITY");
                        LoginActivity.this.startService(cm);
                        Intent splash = new Intent(getBaseContext(), HomeActivity.class);
                        android.support.v4.app.ActivityCompat.startActivity(LoginActivity.this, splash, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(LoginActivity.this).toBundle());
                    }

                    @Override
                    public void onFailure() {
                        AgaveLogger.debug("LoginActivity", "SYNC FAILED");
                        showProgress(false);
                        Toast.makeText(LoginActivity.this, R.string.login_failed_try_again, Toast.LENGTH_SHORT).show();
                        sendLogButton.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onFailure() {
                AgaveLogger.debug("LoginActivity", "LOAD ID FAILED");
                showProgress(false);
                Toast.makeText(LoginActivity.this, R.string.login_failed_try_again, Toast.LENGTH_SHORT).show();
                sendLogButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Use the ViewPropertyAnimator APIs to fade the login form
        // and the progress spinner in or out.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again when each fade ends. With show true, the form is
        // hidden with its alpha fading to 0 and the spinner is made visible with its alpha fading
        // to 1, and the reverse when false.
        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        loginForm.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        loginProgress.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
        // The restore link is disabled while a login is running, so the user cannot leave for
        // BackupActivity partway through.
        recoverText.setEnabled(!show);
    }

    @Override
    public void onBackPressed() {
        // Back cancels notifications through NotificationBuilder, sends the user to the home
        // screen, finishes this activity, and then ends the process.
        NotificationBuilder notifyMgr = new NotificationBuilder(this);
        notifyMgr.cancel();
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
        this.finish();
        System.exit(0);
    }
}
