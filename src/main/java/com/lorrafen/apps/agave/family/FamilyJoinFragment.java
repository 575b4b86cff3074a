/*
 * Lets this device join a family account: the user types or scans a member code, and enters a
 * four-digit PIN. Save fetches that member's record from FamilyAuthManager and checks the auth key
 * against the PIN with FeatureAuthManager. If the check passes, the key, PIN and code are stored
 * in AgavePrefs. Clear checks the typed PIN against the stored one, confirms, marks the account
 * inactive remotely, resets the prefs and restarts StartupActivity. refreshUi rebuilds the fields
 * from the prefs on every resume, and all listeners rely on the views found in onActivityCreated.
 */
package com.lorrafen.apps.agave.family;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.StartupActivity;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.objects.family.MemberInfo;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.BarcodeScanner;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FamilyAuthManager;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.apps.agave.utils.ScanResult;
import com.lorrafen.lib.callback.MessageListener;

import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements Refreshable so other code can call refresh, which pushes the UI rebuild onto the UI
 * thread.
 */
public class FamilyJoinFragment extends Fragment implements
		EasyPermissions.PermissionCallbacks,
		Refreshable {

	/**
	 * Member code entry, filled from prefs or a QR scan and locked while both a code and a PIN are
	 * stored.
	 */
	private TextView memberCode;
	/**
	 * PIN entry whose length alone decides whether the save and clear buttons are enabled.
	 */
	private TextView pinCode;
	private TextView saveButton;
	private TextView clearButton;
	private TextView scannerButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.activity_family_join, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((MainActivity)getActivity()).setTitleWithProfile("Family");

		memberCode = getActivity().findViewById(R.id.member_code);
		pinCode = getActivity().findViewById(R.id.pin_code);
		// The watcher uses saveButton and clearButton, which are assigned further down in this
		// method before any user typing or refreshUi can change the text.
		pinCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Exactly four characters enable both buttons, so "123" leaves them disabled,
				// "1234" enables them, and a fifth character disables them again.
				if(pinCode.getText().toString().length() == 4) {
					saveButton.setEnabled(true);
					clearButton.setEnabled(true);
				}
				else if(saveButton.isEnabled()) {
					saveButton.setEnabled(false);
					clearButton.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});


		saveButton = getActivity().findViewById(R.id.btn_save_member);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ButtonFeedback.getInstance(getActivity()).playClickFeedback(v);

				// Sends the typed member code as it stands, with no length check of its own, and
				// all results are handled in the listener below.
				FamilyAuthManager.getInstance(getActivity()).fetchMember(memberCode.getText().toString(), new MessageListener() {
					@Override
					public void onMessage(String message) {
						// Success means the substring "200" appears anywhere in the response,
						// while a null response falls through to the error dialog.
						if (message != null && message.contains("200")) {
							AgaveLogger.debug("FragmentJoinFamily", "" + message.toString());
							try {
								JSONObject root = new JSONObject(message);
								if(!root.isNull("Data")) {
									// Only the first entry of the Data array is used, and a
									// disabled member gets the access-disabled dialog instead of
									// being stored.
									MemberInfo item = new MemberInfo(root.getJSONArray("Data").getJSONObject(0));
									if (item.enabled) {
										SceneDataSource db = new SceneDataSource(getActivity());
										Vector rootList = new Vector<>();
										// The list holds exactly one entry after this add, so
										// updateMemberAccess receives true whenever this line
										// completes without throwing.
										rootList.add(db.getScenes("node_flag = '12'", null).getItem(0).getAddress());
										updateMemberAccess(item, (rootList.size() == 1));
									}
									else {
										((MainActivity) getActivity()).showAlertDialog(getActivity(), getString(R.string.dialog_family_member_permissions), getString(R.string.dialog_family_access_disabled_msg), null);
									}
								}
								else {
									((MainActivity) getActivity()).showAlertDialog(getActivity(), getString(R.string.dialog_family_member_permissions), getString(R.string.dialog_family_update_failed), null);
								}
							} catch(IndexOutOfBoundsException ie) {
								// Any IndexOutOfBoundsException raised in the parsing or scene
								// lookup above shows the invalid-account toast, while other
								// exceptions are only printed.
								Toast.makeText(getActivity(), R.string.family_not_valid_account, Toast.LENGTH_SHORT).show();
								ie.printStackTrace();
							} catch(Exception e) {
								e.printStackTrace();
							}
						} else {
							((MainActivity) getActivity()).showAlertDialog(getActivity(), getString(R.string.dialog_family_member_permissions), getString(R.string.dialog_family_error_contact), null);
						}
					}
				});
			}
		});
		// Both buttons start disabled until the PIN watcher sees four characters.
		saveButton.setEnabled(false);

		clearButton = getActivity().findViewById(R.id.btn_clear_member);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ButtonFeedback.getInstance(getActivity()).playClickFeedback(v);
				// Clearing requires the typed PIN to equal the stored family PIN, and only then is
				// the confirmation dialog shown.
				if(pinCode.getText().toString().equals(AgavePrefs.getFamilyPinCode(getActivity()))) {
					showClearAccessDialog(getActivity(), memberCode.getText().toString());
				} else {
					Toast.makeText(getActivity(), R.string.family_pincode_mismatch, Toast.LENGTH_SHORT).show();
				}
			}
		});
		clearButton.setEnabled(false);

		scannerButton = getActivity().findViewById(R.id.btn_scanner);
		scannerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The scanner is built from this fragment, so its result comes back through this
				// fragment's onActivityResult default branch.
				BarcodeScanner barcodeScanner = new BarcodeScanner(FamilyJoinFragment.this);
				barcodeScanner.initiateScan(BarcodeScanner.QR_CODE_TYPES);
			}
		});
	}

	/**
	 * Handles three cases. A record not yet active is validated and stored, then marked active
	 * remotely with this device's ANDROID_ID. An active record already tied to this device, by
	 * stored member code or by account equal to the ANDROID_ID, is validated and stored with no
	 * remote call. Any other active record gets a failure toast. The flag parameter is not read.
	 */
	private void updateMemberAccess(final MemberInfo item, boolean noonisenseEnabled) {
		try {
			// Get the Android ID
			String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

			if(!item.active) {
				// The validator's string result is parsed as an int, so a non-numeric value throws
				// NumberFormatException into the catch below. A value of zero or less stores
				// nothing and shows nothing.
				int maxfeaturecount = Integer.parseInt(FeatureAuthManager.getInstance(getActivity()).validateMemberKey(item.authKey, pinCode.getText().toString()));

				if(maxfeaturecount > 0) {
					// Prefs are written before the remote activation, so they stay set even if
					// that call does not answer with "200".
					AgavePrefs.setFamilyAuthKey(item.authKey, getActivity());
					AgavePrefs.setFamilyPinCode(pinCode.getText().toString(), getActivity());
					AgavePrefs.setFamilyMemberCode(item.memberCode, getActivity());

					FamilyAuthManager.getInstance(getActivity()).updateFamilyAccountActive(item.memberCode, true, android_id, new MessageListener() {
						@Override
						public void onMessage(String message) {
							// The toast and refreshUi run only for a "200" response.
							if(message.contains("200")) {
								Toast.makeText(getActivity(), R.string.family_member_updated, Toast.LENGTH_SHORT).show();
								refreshUi();
							}
						}
					});
				}
			} else if(AgavePrefs.getFamilyMemberCode(getActivity()).equals(item.memberCode) || item.account.equals(android_id)) {
				// Reached for an already-active record tied to this device, where the same
				// positive validator result is required before prefs are rewritten.
				int maxfeaturecount = Integer.parseInt(FeatureAuthManager.getInstance(getActivity()).validateMemberKey(item.authKey, pinCode.getText().toString()));

				if(maxfeaturecount > 0) {
					AgavePrefs.setFamilyAuthKey(item.authKey, getActivity());
					AgavePrefs.setFamilyPinCode(pinCode.getText().toString(), getActivity());
					AgavePrefs.setFamilyMemberCode(item.memberCode, getActivity());

					Toast.makeText(getActivity(), R.string.family_member_updated, Toast.LENGTH_SHORT).show();
					refreshUi();
				}
			} else {
				// The record is active for a different device and member code, so nothing is
				// stored.
				Toast.makeText(getActivity(), R.string.family_update_failed_code, Toast.LENGTH_SHORT).show();
			}

		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		((MainActivity)getActivity()).analytics.trackScreen("FragmentJoinFamily");
		((MainActivity)getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

		// Re-syncs the fields and buttons from prefs each time the fragment becomes visible.
		refreshUi();
	}

	/**
	 * Builds a non-cancelable confirmation dialog. Its Clear button deactivates the member
	 * remotely, and only a "200" response resets local state and restarts the app.
	 */
	private AlertDialog showClearAccessDialog(final Context context, final String memberCode) {
		//Then we will inflate the custom alert dialog xml that we created
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.alert_dialog_title, null);
		TextView title = dialogView.findViewById(R.id.dialog_title_text);
		title.setText(R.string.dialog_family_member_access);
		ImageView icon = dialogView.findViewById(R.id.dialog_title_image);
		icon.setImageResource(R.drawable.icon_default_agave);


		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCustomTitle(dialogView);
		builder.setMessage(R.string.dialog_family_member_clear_access);
		builder.setCancelable(false).setPositiveButton(R.string.action_clear, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Get the Android ID
				String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
				FamilyAuthManager.getInstance(context).updateFamilyAccountActive(memberCode, false, android_id, new MessageListener() {
					@Override
					public void onMessage(String message) {
						if(message != null && message.contains("200")) {

							// "0" is the value refreshUi treats as no member stored, while the
							// access lists are reset to empty strings.
							AgavePrefs.setFamilyAuthKey("0", getActivity());
							AgavePrefs.setFamilyPinCode("0", getActivity());
							AgavePrefs.setFamilyMemberCode("0", getActivity());
							AgavePrefs.setFamilyAccessData("", context);
							AgavePrefs.setFamilyAccessDevices("", context);
							AgavePrefs.setFamilyAccessScenes("", context);
							AgavePrefs.setFamilyAccessPrograms("", context);

							FamilyAuthManager.getInstance(getActivity()).clearAccessPrefs();

							Toast.makeText(getActivity(), "Family member access cleared", Toast.LENGTH_SHORT).show();

							// Waits 500 ms before starting StartupActivity, and the catch covers
							// getActivity() returning null if the fragment was detached during the
							// wait.
							new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
								@Override
								public void run() {
									// Reload your app to the startup activity to get a clean version
									try {
										Intent intent = new Intent(getActivity(), StartupActivity.class);
										ActivityOptionsCompat options = ActivityOptionsCompat
												.makeSceneTransitionAnimation(getActivity());

										startActivity(intent, options.toBundle());

									} catch(NullPointerException np){
										np.printStackTrace();
									}
								}
							}, 500);
						}
					}
				});
			}
		}).setNegativeButton(R.string.action_cancel, null);

		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	@Override
	public void refresh() {

		// Views may only be touched on the UI thread, so the rebuild is posted there whatever
		// thread calls refresh.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshUi();
			}
		});

	}

	private void refreshUi() {
		AgaveLogger.info("FragmentJoinFamily", "updateUI");

		String membercode = AgavePrefs.getFamilyMemberCode(getActivity());
		String pincode = AgavePrefs.getFamilyPinCode(getActivity());

		// With a stored code, e.g. "ABC" with PIN "1234", the code is shown and locked, and save
		// is relabelled for updating. With PIN "0", the code stays editable. With no code, the PIN
		// field is cleared, which through the watcher also disables both buttons.
		if(!membercode.equals("0")) {
			memberCode.setText(membercode);
			if(!pincode.equals("0"))
				memberCode.setEnabled(false);
			saveButton.setText(R.string.family_update_membercode);
		} else {
			pinCode.setText("");
			memberCode.setEnabled(true);
			saveButton.setText(R.string.family_join_family);
		}

		// Access prefs are cleared on every rebuild, and the broadcast then asks listeners of
		// Invalidate_Menu to rebuild the menu.
		FamilyAuthManager.getInstance(getActivity()).clearAccessPrefs();

		Intent intent = new Intent();
		intent.setAction("com.lorrafen.intent.Invalidate_Menu");
		getActivity().sendBroadcast(intent);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 101 warns when cancelled, 1004 is ignored, and any other code is handed to the
		// barcode parser, whose non-null contents become the member code.
		switch(requestCode) {
			case 101: {
				if(resultCode == Activity.RESULT_CANCELED) {
					Toast.makeText(getActivity(), "Agave may not function correctly without Contacts permissions unless you purchase an access level", Toast.LENGTH_SHORT).show();
				}
				break;
			}

			case 1004:
				// Nothing to handle for this request
				break;

			default:
				ScanResult result = BarcodeScanner.parseActivityResult(requestCode, resultCode, data);
				if (result != null) {
					AgaveLogger.debug("FragmentJoinFamily", "RESULT: " + result.getContents());
					memberCode.setText(result.getContents());
				} else {
					AgaveLogger.debug("FragmentJoinFamily", "RESULT: NULL");
				}
				break;
		}


	}
}
