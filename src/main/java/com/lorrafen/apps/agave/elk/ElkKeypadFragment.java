/*
 * Collects a 4 to 6 digit user code on an on-screen keypad and sends one Elk area command with it:
 * arm in a given mode, disarm, bypass or unbypass. The fragment arguments pick the command and
 * area in onActivityCreated, and the key and delete listeners keep the code panel and the Go
 * button's enabled state in step. updateUI builds the area controller from the stored area status
 * and labels the Go button. Go calls the matching controller method with resultCallback, which
 * shows a toast and, on success, pops the back stack.
 */
package com.lorrafen.apps.agave.elk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.ElkActivity;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.ElkDataSource;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.ElkAreaNode;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.data.elk.ArmCommand;

public class ElkKeypadFragment extends Fragment implements Refreshable {

    /**
     * Rebuilt by every updateUI from the area's stored status, so Go always acts on the most
     * recently loaded state.
     */
    private ElkAreaNode controller;
    private TextView keypad0, keypad1, keypad2, keypad3, keypad4, keypad5, keypad6, keypad7, keypad8,
            keypad9, deleteButton, goButton, codePanel;
    /**
     * Taken from ArmCommand.values() by the ordinal in the arguments; in bypass mode it only
     * selects bypass or unbypass.
     */
    private ArmCommand armMode;
    /**
     * Stays 0 when the fragment has no arguments.
     */
    private int areaId;
    private ElkActivity activity;
    private ElkDataSource dataStore;
    private boolean bypassMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        return inflater.inflate(R.layout.fragment_elk_keypad, container, false);
    }

    @Override
    public void onPause() {
        // The floating menu is hidden here and shown again in onResume; both use the activity
        // field set in onActivityCreated, which runs first.
        activity.fabMenu.hideMenu(true);
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle("Elk Security");
        dataStore = new ElkDataSource(this.getActivity());

        // Retrieve the requested command for the Controller
        Bundle extras = getArguments();
        if (extras != null) {
            // A missing armtype reads as -1 and switches to bypass mode; for example arguments
            // {bypass=1, areaid=2} give bypassMode true and armMode at index 1 of ArmCommand.
            if (extras.getInt("armtype", -1) == -1) {
                bypassMode = true;
                armMode = ArmCommand.values()[extras.getInt("bypass")];
            } else {
                armMode = ArmCommand.values()[extras.getInt("armtype")];
            }
            areaId = extras.getInt("areaid");
        } else {
            // Without arguments the command is ARM_AWAY for area 0, with bypass mode off.
            armMode = ArmCommand.ARM_AWAY;
        }

        activity = (ElkActivity)getActivity();

        keypad0 = getActivity().findViewById(R.id.keypad_0);
        // Each digit key appends its own number through a listener built by createKeyListener.
        keypad0.setOnClickListener(createKeyListener(0));
        keypad1 = getActivity().findViewById(R.id.keypad_1);
        keypad1.setOnClickListener(createKeyListener(1));
        keypad2 = getActivity().findViewById(R.id.keypad_2);
        keypad2.setOnClickListener(createKeyListener(2));
        keypad3 = getActivity().findViewById(R.id.keypad_3);
        keypad3.setOnClickListener(createKeyListener(3));
        keypad4 = getActivity().findViewById(R.id.keypad_4);
        keypad4.setOnClickListener(createKeyListener(4));
        keypad5 = getActivity().findViewById(R.id.keypad_5);
        keypad5.setOnClickListener(createKeyListener(5));
        keypad6 = getActivity().findViewById(R.id.keypad_6);
        keypad6.setOnClickListener(createKeyListener(6));
        keypad7 = getActivity().findViewById(R.id.keypad_7);
        keypad7.setOnClickListener(createKeyListener(7));
        keypad8 = getActivity().findViewById(R.id.keypad_8);
        keypad8.setOnClickListener(createKeyListener(8));
        keypad9 = getActivity().findViewById(R.id.keypad_9);
        keypad9.setOnClickListener(createKeyListener(9));

        deleteButton = getActivity().findViewById(R.id.keypad_del);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes one trailing character; an empty panel is left unchanged.
                if (codePanel.getText().length() > 0) {
                    codePanel.setText(codePanel.getText().subSequence(0, codePanel.getText().length() - 1));
                }

                // After a delete the button is re-evaluated: going from 4 digits to 3 disables Go,
                // while 5 to 4 keeps it enabled.
                if (codePanel.getText().length() < 4) {
                    goButton.setEnabled(false);
                } else {
                    goButton.setEnabled(true);
                }
            }
        });

        goButton = getActivity().findViewById(R.id.keypad_go);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go acts only on 4 or more digits, which matches the button's enabled state.
                if (codePanel.getText().length() >= 4) {

                    if (bypassMode) {
                        // In bypass mode an ordinal of 1 sends bypass and any other ordinal sends
                        // unbypass; updateUI uses the same test for the button label.
                        if (armMode.ordinal() == 1)
                            controller.bypass(codePanel.getText().toString(), resultCallback);
                        else
                            controller.unbypass(codePanel.getText().toString(), resultCallback);
                    } else {
                        controller.arm(armMode, codePanel.getText().toString(), resultCallback);
                    }
                }
            }
        });
        // Go starts disabled, since the panel starts with no digits.
        goButton.setEnabled(false);

        // codePanel is assigned after the listeners are built but before any click can reach them;
        // updateUI needs goButton, so it runs last.
        codePanel = getActivity().findViewById(R.id.code_panel);
        updateUI();
    }


    @Override
    public void onResume() {
        super.onResume();
        activity.fabMenu.showMenu(true);

        ((MainActivity) getActivity()).analytics.trackScreen("FragmentElkArmCode");
        ((MainActivity) getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
    }


    /**
     * Digits stop being added at 6 characters, and Go turns on once the code reaches 4; typing 1,
     * 2, 3 leaves it off, and the fourth digit enables it.
     */
    private View.OnClickListener createKeyListener(final Integer key) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codePanel.getText().length() < 6)
                    codePanel.append(key.toString());

                if (codePanel.getText().length() >= 4)
                    goButton.setEnabled(true);
            }
        };
    }

    /**
     * Refresh the UI
     */
    @Override
    public void refresh() {
        // Posted to the UI thread because updateUI sets the Go button's text.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });
    }

    private void updateUI() {
        AgaveLogger.debug("FragmentElkArmCode", "updateUI");
        // A fresh ElkAreaNode is built on each call from the current stored status of areaId.
        controller = new ElkAreaNode(dataStore.getAreaStatus(areaId), getActivity());
        if (bypassMode) {
            if (armMode.ordinal() == 1)
                goButton.setText("Bypass");
            else
                goButton.setText("Unbypass");
        } else if (armMode == ArmCommand.DISARM) {
            goButton.setText("Disarm");
        } else {
            goButton.setText("Arm");
        }
    }

    // Create a callback to be called when the command is executed
    private final ActionCallback resultCallback = new ActionCallback() {
        // On success the toast confirms the command and popping the back stack leaves the keypad
        // for the previous screen.
        @Override
        public void onSuccess() {

            FragmentActivity context = getActivity();

            if (context != null) {

                // Check whether the fragment is still active before contacting context
                if (isAdded()) {
                    Toast.makeText(context, "Update Succeeded", Toast.LENGTH_SHORT).show();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        }

        @Override
        public void onFailure() {
            FragmentActivity context = getActivity();

            if (context != null) {

                // Check whether the fragment is still active before contacting context
                if (isAdded()) {
                    Toast.makeText(context, "Update Failed", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

}
