/*
 * Lets the user enter a new four-digit PIN twice and saves it. Two text watchers keep the save
 * button enabled only while both fields hold the same four characters. The button and the keyboard
 * action on the second field both lead to savePin. savePin stores the PIN while keeping any saved
 * account and portal credentials, and sets the application's syncing flag. Half a second later it
 * opens SettingsActivity on its account view.
 */
package com.lorrafen.apps.agave.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.SettingsActivity;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.utils.AgavePrefs;

/**
 * A fragment that lets the user set a four-digit PIN.
 */
public class PinSetupFragment extends Fragment implements Refreshable {

  /**
   * Enabled only while both PIN fields hold the same four characters; a click on it saves the PIN.
   */
  private TextView saveButton;
  private EditText firstPinInput;
  private EditText verifyPinInput;

  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    return inflater.inflate(R.layout.activity_setpin, container, false);

  }

  @Override
  public void onPause() {
    super.onPause();
  }


  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    getActivity().setTitle("Set PIN");

    saveButton = getActivity().findViewById(R.id.btn_save_backup);

    firstPinInput = getActivity().findViewById(R.id.firstpin);
    // Both watchers apply the same rule on every edit. For example, "1234" in both fields enables
    // save. "1234" against "1243", or "123" in both fields, disables it.
    firstPinInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence cs, int start, int before, int count) {
        if(firstPinInput.getText().toString().length() == 4 &&
                verifyPinInput.getText().toString().length() == 4 &&
                firstPinInput.getText().toString().equals(verifyPinInput.getText().toString())) {
          saveButton.setEnabled(true);
        }
        else if(saveButton.isEnabled()){
          saveButton.setEnabled(false);
        }

      }
      @Override
      public void afterTextChanged(Editable s) { }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    });

    verifyPinInput = getActivity().findViewById(R.id.verifypin);
    verifyPinInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence cs, int start, int before, int count) {
        if(firstPinInput.getText().toString().length() == 4 &&
                verifyPinInput.getText().toString().length() == 4 &&
                firstPinInput.getText().toString().equals(verifyPinInput.getText().toString())) {
          saveButton.setEnabled(true);
        }
        else if(saveButton.isEnabled()){
          saveButton.setEnabled(false);
        }

      }
      @Override
      public void afterTextChanged(Editable s) { }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    });

    // Search, Go or a hardware Enter press on the second field saves only if the fields currently
    // match. The action is reported as handled either way.
    verifyPinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_GO ||
                (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
          if (saveButton.isEnabled()) {
            savePin();
          }
          return true;
        }

        return false;
      }
    });

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        savePin();
      }
    });

    // Asks for the soft keyboard on the first field 200 ms after setup, looking up the activity
    // when the runnable runs.
    firstPinInput.postDelayed(new Runnable(){
      @Override
      public void run() {
        InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(firstPinInput, 0);
      }
    }, 200);

  }

  @Override
  public void onResume() {
    // After the superclass call the host is cast to MainActivity, so any other host fails here.
    // Its analytics object then records a screen view for this fragment.
    super.onResume();
    ((MainActivity) getActivity()).analytics.trackScreen("FragmentSetPin");
    ((MainActivity) getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
  }

  @Override
  public void refresh() {
    getActivity().runOnUiThread(new Runnable(){
      public void run() {
      }
    });
  }

  private void savePin() {
    // Saved credentials are read before setPin runs so they can be written back after it. A pair
    // is kept only when its username is non-empty; otherwise both values stay null and nothing is
    // rewritten.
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

    // The stored PIN is the first field's text. This equals the second field whenever savePin is
    // reached through the enabled button or the guarded keyboard action.
    AgavePrefs.setPin(firstPinInput.getText().toString(), getActivity());

    // store the saved credentials again once the PIN has changed
    if (username != null) {
      AgavePrefs.setUsername(username, getActivity());
      AgavePrefs.setPassword(password, getActivity());
    }

    if (portal_username != null) {
      AgavePrefs.setPortalUsername(portal_username, getActivity());
      AgavePrefs.setPortalPassword(portal_password, getActivity());
    }

    Toast.makeText(getActivity(), "PIN Enabled", Toast.LENGTH_SHORT).show();
    // Sets the application-wide syncing flag; PinVerifyFragment sets the same flag after a correct
    // PIN.
    AgaveApplication.getInstance().syncing = true;

    // Navigation to account settings happens 500 ms later. It is skipped if the fragment has left
    // its activity by then, and the keyboard is hidden only when a view holds focus.
    new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
      public void run() {
        android.app.Activity activity = getActivity();
        if (activity == null) {
          return;
        }
        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.putExtra("view", "account");

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (focus != null) {
          imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        // setFlags replaces any earlier flags with CLEAR_TOP alone. If SettingsActivity is already
        // in the task, the activities above it are finished.
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent,
                android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
      }
    }, 500);
  }

}
