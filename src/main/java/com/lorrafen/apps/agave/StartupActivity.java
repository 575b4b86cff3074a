/*
 * Launch screen that decides where the app starts. onCreate sets the fade transition and layout
 * and marks pendingResult on the application. It keeps the current profile only when the family
 * feature is enabled and otherwise resets it to 1. onResume then checks the stored PIN: with none
 * set it opens HomeActivity after a 200 ms delay; otherwise it starts SettingsActivity with
 * verifypin 1, which shows the PIN verify screen, and finishes.
 */
package com.lorrafen.apps.agave;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;

/**
 * Splash screen shown at launch; asks for the PIN if one is set, otherwise opens the home screen.
 */
public class StartupActivity extends AppCompatActivity {

    private final Handler handler = new Handler();
    private final Boolean skipVerification = false;
    private final Handler delayHandler = new Handler();
    private int startMode = 1;
    private FavoritesDataSource favorites;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_startup);
        favorites = new FavoritesDataSource(this);
        AgaveApplication app = AgaveApplication.getInstance();
        // Set here and again in onResume, so the flag is true each time the activity comes to the
        // front.
        app.pendingResult = true;

        if (FeatureAuthManager.getInstance(this).isFamilyFeatureEnabled(false, false)) {
            // keep the current profile number
            AgavePrefs.setCurrentProfile(AgavePrefs.getCurrentProfile(this), this);
        } else {
            // reset to profile 1 on startup
            AgavePrefs.setCurrentProfile(1, this);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        AgaveApplication.getInstance().pendingResult = true;

        // An empty stored PIN means no PIN is set, so no check is needed.
        if (AgavePrefs.getPin(this).equals("")) {
            // go to main screen
            AgaveLogger.debug("StartupActivity", "NEED NO VERIFICATION");
            openHomeActivity();
        } else {
            AgaveLogger.debug("StartupActivity", "NEED VERIFICATION");
            Intent intent = new Intent(this, SettingsActivity.class);
            // Value 1, not 2, makes the verify screen require two back presses to leave.
            intent.putExtra("verifypin", 1);
            startActivity(intent);
            // Finishing removes the splash from the back stack, so leaving the verify screen does
            // not return here.
            finish();

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void openHomeActivity() {
        // short delay before opening the home screen
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getBaseContext(), HomeActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        }, 200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
