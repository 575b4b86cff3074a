/*
 * Collects a 4-to-6 digit code from an on-screen keypad and uses it to toggle the bypass of one
 * ELK zone. onActivityCreated reads the zone id from the arguments, wires the ten digit keys,
 * delete and go, then updateUI builds an ElkZoneBypassNode from the zone status held by
 * ElkDataSource. Go passes the parsed code and armCallback to that node. On success the callback
 * shows a toast and pops the back stack; on failure it only shows a toast. onResume shows the
 * activity's fab menu and onPause hides it.
 */
package com.lorrafen.apps.agave.elk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.lorrafen.apps.agave.objects.ElkZoneBypassNode;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.data.elk.ArmCommand;

/**
 * Fragment to bypass a selected ELK zone via keypad entry.
 */
public class ElkKeypadFragment2 extends Fragment implements Refreshable {

	/**
	 * Bundle key the caller puts the zone id under; read in onActivityCreated.
	 */
	private static final String ARM_ZONE = "zoneid";
	private ElkDataSource elkManager;

	/**
	 * Zone whose status feeds updateUI; stays 0 when no arguments are given.
	 */
	private int zoneId;
	private ElkActivity activity;
	/**
	 * Replaced on each updateUI call, so go always acts on the most recent zone status.
	 */
	private ElkZoneBypassNode armer;
	private ArmCommand armMode;
	
	private TextView codePanel;
	
	private TextView key1;
	private TextView key2;
	private TextView key3;
	private TextView key4;
	private TextView key5;
	private TextView key6;
	private TextView key7;
	private TextView key8;
	private TextView key9;
	private TextView key0;
	private TextView deleteKey;
	private TextView goKey;
	
	/**
	 * Shared by every toggle request; both branches return early when the fragment is detached,
	 * because getActivity() is then null and the toast has no context.
	 */
	private final ActionCallback armCallback = new ActionCallback() {	
		@Override	
		public void onSuccess() {		
			if ( getActivity() == null ) {
				return;
			}
			Toast.makeText(getActivity(), "Update Succeeded", Toast.LENGTH_SHORT).show();	
			
			// Leave the keypad
			getActivity().getSupportFragmentManager().popBackStack();	
		}	
		@Override	
		public void onFailure() {	
			if ( getActivity() == null ) {
				return;
			}
			Toast.makeText(getActivity(), "Update Failed", Toast.LENGTH_SHORT).show();		
		}
	};
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState);
		
		return inflater.inflate(R.layout.fragment_elk_keypad, container, false);
		
	}
	
	@Override
	public void onPause() {
        activity.fabMenu.hideMenu(true);
		super.onPause();
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);                        
		getActivity().setTitle("Elk Security");
		
		elkManager  = new ElkDataSource(getActivity());
		
		Bundle b = this.getArguments();
		if ( b != null ) {
			// Bundle.getInt returns 0 when the key is absent.
			zoneId = b.getInt( ARM_ZONE );
		}
		else {
			armMode = ArmCommand.ARM_AWAY;
		}
		
		// onPause and onResume use this field for the fab menu, so the host must be an
		// ElkActivity.
		activity = (ElkActivity) getActivity();
		
		// Get references to the key views so we can handle click events
		key0 = getView().findViewById(R.id.keypad_0);
		key0.setOnClickListener(createKeyListener(0));
		key1 = getView().findViewById(R.id.keypad_1);
		key1.setOnClickListener(createKeyListener(1));
		key2 = getView().findViewById(R.id.keypad_2);
		key2.setOnClickListener(createKeyListener(2));
		key3 = getView().findViewById(R.id.keypad_3);
		key3.setOnClickListener(createKeyListener(3));
		key4 = getView().findViewById(R.id.keypad_4);
		key4.setOnClickListener(createKeyListener(4));
		key5 = getView().findViewById(R.id.keypad_5);
		key5.setOnClickListener(createKeyListener(5));
		key6 = getView().findViewById(R.id.keypad_6);
		key6.setOnClickListener(createKeyListener(6));
		key7 = getView().findViewById(R.id.keypad_7);
		key7.setOnClickListener(createKeyListener(7));
		key8 = getView().findViewById(R.id.keypad_8);
		key8.setOnClickListener(createKeyListener(8));
		key9 = getView().findViewById(R.id.keypad_9);
		key9.setOnClickListener(createKeyListener(9));
		deleteKey = getView().findViewById(R.id.keypad_del);
		deleteKey.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Removes the last digit; an empty panel is left unchanged. For example, "12345"
				// becomes "1234" and go stays enabled, while "1234" becomes "123" and go is
				// disabled.
				if ( codePanel.getText().length() > 0 ) {
					codePanel.setText(codePanel.getText().subSequence(0, codePanel.getText().length() - 1));
				}
				if ( codePanel.getText().length() < 4 ) {
					goKey.setEnabled(false);
				}
				else {
					goKey.setEnabled(true);
				}
				
			}
		});
		goKey = getView().findViewById(R.id.keypad_go);
		goKey.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The key is disabled until 4 digits are entered; this check is a safeguard.
				if ( codePanel.getText().length() >= 4 ) {
					// With at most six digits this always fits an int; leading zeros are lost in
					// the value, so "004512" is passed as 4512.
					armer.toggleBypass(Integer.parseInt(codePanel.getText().toString()), armCallback);
				}
				
				
			}
		});
		// Starts disabled; the digit listeners enable it once the panel holds 4 digits.
		goKey.setEnabled(false);
		
		// All key listeners read codePanel, so it must be found before any key can be pressed.
		codePanel = getView().findViewById(R.id.code_panel);
		updateUI();
		
		
	}

	@Override
	public void onResume() {        
		super.onResume();      
		// Paired with hideMenu in onPause.
		activity.fabMenu.showMenu(true);

		((MainActivity) getActivity()).analytics.trackScreen("FragmentElkArmCode");
		((MainActivity) getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	public void refresh() {
		// Posted to the UI thread because updateUI sets goKey's text.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateUI();
			}
		});
		
	}
	
	private void updateUI() {
		AgaveLogger.debug("FragmentElkArmCode", "updateUI");

		// Needs elkManager, zoneId and goKey, so it may only run after onActivityCreated has set
		// them.
		armer = new ElkZoneBypassNode( elkManager.getZoneStatus(zoneId), getActivity());			
		goKey.setText("Toggle");
	}

	/**
	 * Pressing 1, 2 and 3 leaves go disabled, and a fourth press enables it. A seventh press is
	 * ignored because of the six-digit cap, and go stays enabled.
	 */
	private View.OnClickListener createKeyListener(final Integer keyValue) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( codePanel.getText().length() < 6 ) {
					codePanel.append(keyValue.toString());
				}
				
				if ( codePanel.getText().length() >= 4 ) {
					goKey.setEnabled(true);
				}
				
			}
		};
	}

}
