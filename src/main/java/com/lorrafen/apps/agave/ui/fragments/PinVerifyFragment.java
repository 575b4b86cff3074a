/*
 * Checks a typed PIN against the stored one in one of two modes taken from the launching intent's
 * "verifypin" extra. Mode 1 unlocks the app and goes to HomeActivity; mode 2 clears the PIN and
 * returns to account settings. In mode 1 a profile spinner is also offered when the feature is
 * authorized and more than one profile exists, and picking another profile restarts the app
 * through StartupActivity. The Go button and the keyboard action both call verifyPin, which
 * rereads the extras on each call.
 */
package com.lorrafen.apps.agave.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.HomeActivity;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.SettingsActivity;
import com.lorrafen.apps.agave.StartupActivity;
import com.lorrafen.apps.agave.adapters.StringArrayAdapter;
import com.lorrafen.apps.agave.data.store.ProfileDataSource;
import com.lorrafen.apps.agave.objects.CursorRecord;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;

import java.util.Arrays;

/**
 * A fragment that checks the PIN, either to unlock the app or to remove the PIN.
 */
public class PinVerifyFragment extends Fragment implements Refreshable {

  /**
   * Calls verifyPin on each click; it is never disabled in this fragment.
   */
  private TextView goButton;
  private EditText pinInput;
  /**
   * Its tag holds the index selected during setup, so the listener can tell a real change from the
   * initial selection.
   */
  private Spinner profileSpinner;

  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    return inflater.inflate(R.layout.activity_pin, container, false);

  }

  @Override
  public void onPause() {
    super.onPause();
  }


  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    final Bundle extras = getActivity().getIntent().getExtras();

    // getInt returns 0 for a missing key. So with no extras, or any value other than 1 or 2, the
    // title is left alone and the spinner setup below is skipped.
    if (extras != null && extras.getInt("verifypin") == 1) {
      getActivity().setTitle("Verify PIN");

      profileSpinner = getActivity().findViewById(R.id.profileSpinner);
      final ProfileDataSource profileStore = new ProfileDataSource(getActivity());
      // The spinner is filled only when authorization passes and more than one profile exists;
      // otherwise the else branch hides it.
      if(FeatureAuthManager.getInstance(getActivity()).isAuthorized(false, false) && profileStore.queryProfiles().getCount() > 1) {
        final String[] profileNames = profileStore.listProfileNames();
        profileSpinner.setAdapter(new StringArrayAdapter(getActivity(), R.layout.list_padded, Arrays.asList(profileNames)));
        int activeProfile = AgavePrefs.getActiveProfile(getActivity());
        // Finds the active profile's name in the list, preselects it without animation and stores
        // its index as the tag. For example, names [Home, Work] with Work active give selection 1
        // and tag 1.
        for(int i = 0; i < profileNames.length; i++) {
          if(profileNames[i].equals(profileStore.getProfile(activeProfile).name)) {
            profileSpinner.setSelection(i, false);
            profileSpinner.setTag(i);
            break;
          }
        }

        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Acts only when the position differs from the tagged index, so the preselection
            // triggers no switch. The chosen profile is looked up by name, made active by its row
            // id, syncing is cleared, and the app restarts at StartupActivity.
            if((int)profileSpinner.getTag() != position) {

              AgaveLogger.debug("FragmentVerifyPin", profileNames[position]);
              AgaveApplication.getInstance().syncing = false;
              CursorRecord profile = profileStore.findProfileByName(profileNames[position]);

              AgavePrefs.setActiveProfile(profile.rowId, getActivity());
              Intent intent = new Intent(getActivity(), StartupActivity.class);
              startActivity(intent,
                      android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
            }
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {
            AgaveLogger.debug("FragmentVerifyPin", "NOTHING");
          }
        });

      }
      else {
        profileSpinner.setEnabled(false);
        profileSpinner.setVisibility(View.GONE);
        profileSpinner.setSelection(0, false);
      }


    } else if (extras != null && extras.getInt("verifypin") == 2) {
      getActivity().setTitle("Remove PIN");
    }

    // Used by both modes; these views are found in the activity's layout rather than in the
    // fragment's own view.
    goButton = getActivity().findViewById(R.id.btnGo);

    pinInput = getActivity().findViewById(R.id.firstpin);

    goButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        verifyPin();
      }
    });

    // Search, Go or a hardware Enter press verifies the PIN and marks the action as handled.
    pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_GO ||
                (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
          verifyPin();
          return true;
        }

        return false;
      }
    });

    pinInput.postDelayed(new Runnable(){
      @Override
      public void run() {
        // If the fragment has left its activity within the 200 ms, getActivity() returns null. The
        // resulting NullPointerException is caught and printed.
        try {
          InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imgr.showSoftInput(pinInput, 0);
        }catch(NullPointerException e) {
          e.printStackTrace();
        }
      }
    }, 200);

  }

  @Override
  public void onResume() {
    super.onResume();
    ((MainActivity) getActivity()).analytics.trackScreen("FragmentVerifyPin");
    ((MainActivity) getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
    // When attached, builds a drawer toggle over the activity's drawer_layout and toolbar and
    // turns its drawer indicator off. The host layout must contain both views.
    if(isAdded()) {
      DrawerLayout mDrawerLayout = getActivity().findViewById(R.id.drawer_layout);
      Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

      android.support.v7.app.ActionBarDrawerToggle mDrawerToggle = new android.support.v7.app.ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
      mDrawerToggle.setDrawerIndicatorEnabled(false);
    }
  }

  @Override
  public void refresh() {
    getActivity().runOnUiThread(new Runnable(){
      public void run() {
      }
    });
  }

  private void verifyPin() {
    // Compares the text directly with the stored PIN. A wrong entry only shows a toast and leaves
    // the field as typed. On a match the syncing flag is set before the mode is checked, so it is
    // set even when neither mode applies.
    if (pinInput.getText().toString().equals(AgavePrefs.getPin(getActivity()))) {
      AgaveApplication.getInstance().syncing = true;
      final Bundle extras = getActivity().getIntent().getExtras();
      if (extras != null && extras.getInt("verifypin") == 1) {
        // Mode 1 hides the keyboard if a view holds focus, then opens HomeActivity with CLEAR_TOP,
        // which finishes any activities above an existing HomeActivity.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getActivity().getCurrentFocus();
        if (focused != null) {
          imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        Intent return_home_activity = new Intent(getActivity(), HomeActivity.class);
        return_home_activity.addCategory(Intent.CATEGORY_HOME);
        return_home_activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(return_home_activity,
                android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());

      } else if (extras != null && extras.getInt("verifypin") == 2) {
        // Mode 2 captures the credentials before setPin(null) and writes them back after it, as on
        // the setup screen. Only pairs with a non-empty username are kept.
        String username = null;
        String password = null;
        if (!AgavePrefs.getUsername(getActivity()).equals("")) {
          username = AgavePrefs.getUsername(getActivity());
          password = AgavePrefs.getPassword(getActivity());
        }

        String portal_username = null;
        String portal_password = null;
        if (!AgavePrefs.getPortalUsername(getActivity()).equals("")) {
          portal_username = AgavePrefs.getPortalUsername(getActivity());
          portal_password = AgavePrefs.getPortalPassword(getActivity());
        }

        AgavePrefs.setPin(null, getActivity());

        // store the saved credentials again once the PIN has been removed
        if (username != null) {
          AgavePrefs.setUsername(username, getActivity());
          AgavePrefs.setPassword(password, getActivity());
        }

        if (portal_username != null) {
          AgavePrefs.setPortalUsername(portal_username, getActivity());
          AgavePrefs.setPortalPassword(portal_password, getActivity());
        }

        // Returns to account settings 500 ms later, if the fragment is still attached then. The
        // keyboard is hidden only when a view holds focus.
        new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
          public void run() {
            android.app.Activity activity = getActivity();
            // Both checks must pass; otherwise the navigation is dropped.
            if (activity == null || !isAdded()) {
              return;
            }
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View focused = activity.getCurrentFocus();
            if (focused != null) {
              imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            intent.putExtra("view", "account");
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent,
                    android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
          }
        }, 500);
      }
    } else {
      Toast.makeText(getActivity(), "Invalid PIN", Toast.LENGTH_SHORT).show();
    }
  }

}
