/*
 * Builds the screen for creating or editing one family member, with a name, a four-digit PIN
 * entered twice, an access tier chosen from a spinner and one checkbox per feature.
 * onActivityCreated wires the views and reads an existing member and its PIN from the host
 * activity's intent. onResume and refresh then call updateUi, which fills the form from that
 * member and ends with updateAccessBoxes. Saving first asks FamilyAuthManager for the member
 * count, then updates or stores the account using the code from computeAuthCode, and reloads the
 * member from the server response. The member and pincode fields are shared state that every
 * redraw decodes against, and the delete and enable dialogs act on that same member.
 */
package com.lorrafen.apps.agave.family;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.access.AccessLevelAdapter;
import com.lorrafen.apps.agave.access.AccessLevelAdapter.AccessLevel;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.objects.family.MemberInfo;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FamilyAuthManager;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.lib.callback.MessageListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Refreshable so outside code can ask this screen to redraw through refresh().
 */
public class FamilyMemberFragment extends Fragment implements Refreshable{

	/**
	 * Tiers offered in the spinner, from highest to lowest, filled once in onActivityCreated;
	 * spinner positions index straight into this list.
	 */
	private List<AccessLevel> accessLevels;
	/**
	 * Member being edited, or null when creating a new one; null hides the enable and delete
	 * buttons and the member code.
	 */
	private MemberInfo member;
	/**
	 * PIN paired with member; decodeAuthKey and encodeAuthKey both take it, so it has to be the
	 * PIN the member's authKey was built with.
	 */
	private String pincode;
	private EditText firstPinInput, verifyPinInput, memberNameInput;
	private TextView memberCodeText;
	private CheckBox thermoCheck, floraCheck, portalCheck, elkCheck, variableCheck;
	private Spinner accessLevelSpinner;
	private TextView saveButton;
	private TextView deleteButton;
	private ImageView helpButton;
	private TextView enableButton;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        return inflater.inflate(R.layout.activity_family_create, container, false);
 
    }
	
	@Override
    public void onPause() {
        super.onPause();
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity)getActivity()).setTitleWithProfile("Family");
        // Extras come from the host activity's intent, not from fragment arguments; a member and
        // its "pincode" are loaded only when an "item" parcelable is present.
        Bundle extras = getActivity().getIntent().getExtras();
        // Views are looked up through the activity, so the inflated layout must already be
        // attached when this runs.
        enableButton = getActivity().findViewById(R.id.btn_enable);
        deleteButton = getActivity().findViewById(R.id.btn_delete);
        helpButton =  getActivity().findViewById(R.id.btn_help);
        
        if(extras != null){
        	if(extras.getParcelable("item") != null){
        		member = (MemberInfo) extras.getParcelable("item");
        		pincode = extras.getString("pincode");
        		AgaveLogger.debug("FragmentCreateMember", member.memberName);
        	}
        }
        
        //Load Access Levels Into Spinner
        accessLevelSpinner = getActivity().findViewById(R.id.access_level_spinner);
        accessLevels = new ArrayList<AccessLevel>();
        
        // Each branch offers the caller's own tier and every lower one, so only access the user
        // holds can be shared. If no condition holds the list stays empty and the spinner has
        // nothing to select. The tier values are added to the feature flags in computeAuthCode.
        if(FeatureAuthManager.getInstance(getActivity()).hasAllAccess(true, true) && FeatureAuthManager.getInstance(getActivity()).hasPurchased("agave_app_full_acess")){
        	accessLevels.add(new AccessLevel("All Access Pass", 16384));
    		accessLevels.add(new AccessLevel("Extended Access", 8192));
    		accessLevels.add(new AccessLevel("Basic Access", 4096));
        }else if(FeatureAuthManager.getInstance(getActivity()).hasExtendedAccess(true, true) && FeatureAuthManager.getInstance(getActivity()).canShareAccess()){
        	accessLevels.add(new AccessLevel("Extended Access", 8192));
    		accessLevels.add(new AccessLevel("Basic Access", 4096));
        }else if(FeatureAuthManager.getInstance(getActivity()).hasBasicAccess(true, true) && FeatureAuthManager.getInstance(getActivity()).canShareAccess()){ //Grant Basic Access
        	accessLevels.add(new AccessLevel("Basic Access", 4096));
        }
		
		//Add access levels & Values to spinner
		AccessLevelAdapter adapter = new AccessLevelAdapter(getActivity(), R.layout.list_standard, accessLevels);
		accessLevelSpinner.setAdapter(adapter);
		// Changing tier re-evaluates which feature boxes are enabled and checked.
		accessLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				updateAccessBoxes();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		
		//Set Member Specific Access
		thermoCheck = getActivity().findViewById(R.id.check_thermo);
		floraCheck = getActivity().findViewById(R.id.check_flora);
		variableCheck = getActivity().findViewById(R.id.check_variable);
		portalCheck = getActivity().findViewById(R.id.check_portal);
		elkCheck = getActivity().findViewById(R.id.check_elk);	
		
		//Set Member Name
		memberNameInput = getActivity().findViewById(R.id.txt_member_name);
		memberCodeText = getActivity().findViewById(R.id.txtMemberCode);
		
		//Set PIN Number
		firstPinInput = getActivity().findViewById(R.id.firstpin);
		verifyPinInput = getActivity().findViewById(R.id.verifypin);
		// Save is enabled only while both PIN fields hold exactly four characters and match:
		// "1234"/"1234" enables it, while "1234"/"123" or "1234"/"1243" disables it. Both fields
		// carry the same check, so editing either one re-evaluates the pair.
		firstPinInput.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, 
                int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, 
                int start, int before, int count){
            	if(firstPinInput.getText().toString().length() == 4 && verifyPinInput.getText().toString().length() == 4
            			&& firstPinInput.getText().toString().equals(verifyPinInput.getText().toString())){
            		saveButton.setEnabled(true);
            	}else if(saveButton.isEnabled()){
            		saveButton.setEnabled(false);
            	}
            }
        }); 
		
		verifyPinInput.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, 
                int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, 
                int start, int before, int count){
            	if(firstPinInput.getText().toString().length() == 4 && verifyPinInput.getText().toString().length() == 4
            			&& firstPinInput.getText().toString().equals(verifyPinInput.getText().toString())){
            		saveButton.setEnabled(true);
            	}else if(saveButton.isEnabled()){
            		saveButton.setEnabled(false);
            	}
            }
        });
		
		// Consumes search, go and Enter key-down from the keyboard without acting on them; any
		// other action returns false and is left to the default handling.
		verifyPinInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
	        public boolean onEditorAction(TextView v, int actionId,
	        		KeyEvent event) {		    
		    	return actionId == EditorInfo.IME_ACTION_SEARCH ||
		    			actionId == EditorInfo.IME_ACTION_GO ||
		    			((event != null) 
		                    && (event.getAction() == KeyEvent.ACTION_DOWN) 
		                    && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER));
	        }
	    });
		
		//Set Save Button
		saveButton = getActivity().findViewById(R.id.btn_save_member);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				saveMember();
			}
			
		});
		
		// A keyboard submit on the save view saves the same way a click does.
		saveButton.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
	        public boolean onEditorAction(TextView v, int actionId,
	        		KeyEvent event) {
		    	if (actionId == EditorInfo.IME_ACTION_SEARCH 
		    			|| actionId == EditorInfo.IME_ACTION_GO
		    			|| (event != null 
		                    && event.getAction() == KeyEvent.ACTION_DOWN 
		                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
		    		saveMember();
		    		return true;
		    	}
		    	return false;
	        }
	    });
		
		// Starts disabled until the PIN watchers or updateUi enable it.
		saveButton.setEnabled(false);
		
		// Tapping the code shows the QR view and has FamilyAuthManager render the displayed code
		// into it. Tapping the QR view hides it again and drops its own listener, and the next tap
		// on the code sets it up anew.
		memberCodeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageView qrView = getActivity().findViewById(R.id.qr_code_view);
				qrView.setVisibility(View.VISIBLE);
				qrView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						v.setOnClickListener(null);
						v.setVisibility(View.GONE);
					}
					
				});
				FamilyAuthManager.getInstance(getActivity()).loadBitmapInto(memberCodeText.getText().toString(),
						getActivity(), R.id.qr_code_view);
			}
			
		});
		
		helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).showAlertDialog(getActivity(),
						getString(R.string.dialog_family_member_access),
						"Select an access level to share with a family member.  You can only give out access "
						+ "that you currently have.  \n\nIt may take up to 24hrs after purchase for an access level or "
						+ "feature to become available for family share", null);
			}
			
		});
    }
		
	@Override
	public void onResume() {
		super.onResume();
		((MainActivity)getActivity()).analytics.trackScreen("FragmentCreateMember");
		((MainActivity)getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
		// Every return to this screen rereads member and pincode into the form.
		updateUi();
	}
	
	@Override
	public void refresh() {
		// refresh may be called off the main thread, so the redraw is posted to the UI thread.
		getActivity().runOnUiThread(new Runnable(){

			@Override
			public void run() {
				updateUi();
			}
			
		});
	}
	
	/**
	 * An empty name does nothing. Otherwise the save is gated on the server's member count: a
	 * response containing "200" is parsed for "Count". A count of 0 or 1 lets the save go on, 2 or
	 * more shows "Action not allowed.", and a missing or unparsable count leaves -1 and shows the
	 * server error. A count response without "200" gives no feedback.
	 */
	private void saveMember(){
		if(memberNameInput.getText().toString().length() > 0){
			ButtonFeedback.getInstance(getActivity()).playClickFeedback(saveButton);
			
			//Check the current member count before saving
			FamilyAuthManager.getInstance(getActivity()).fetchMemberCount(new MessageListener() {

				@Override
				public void onMessage(String message) {
					// Success is judged by the substring "200" anywhere in the response text.
					if(message.contains("200")){
						int memberCount = -1;
						try {
							JSONObject data = new JSONObject(message);
							memberCount = data.getInt("Count");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if(memberCount >= 0 && memberCount < 2){
							// A member that already has a code is updated in place; otherwise a
							// new account is stored. Both calls send the name, the auth code and
							// the first PIN field.
							if(member != null && member.memberCode != null){
								FamilyAuthManager.getInstance(getActivity()).updateFamilyAccount(
										member.memberCode,
										memberNameInput.getText().toString(),
										computeAuthCode(),
										firstPinInput.getText().toString(),
										new MessageListener(){

					    					@Override
					    					public void onMessage(String message) {
					    						if(message.contains("200")){
					    							Toast.makeText(getActivity(), R.string.family_member_updated, Toast.LENGTH_SHORT).show();
					    							// On success the member is fetched again after 300
					    							// ms, using the code carried in this response.
					    							new Handler().postDelayed(new Runnable() {
					    								
					    								@Override
					    								public void run() {
					    									loadMemberDetails(message);
					    								}
					    							}, 300);
					    							
					    						}
					    					}
										
									});
							}else{
								FamilyAuthManager.getInstance(getActivity()).storeFamilyAccount(
										memberNameInput.getText().toString(),
										computeAuthCode(),
										firstPinInput.getText().toString(),
										new MessageListener() {
											
											@Override
											public void onMessage(String message) {
												if(message.contains("200")){
													Toast.makeText(getActivity(), R.string.family_member_updated, Toast.LENGTH_SHORT).show();
													new Handler().postDelayed(new Runnable() {
							    								
							    								@Override
							    								public void run() {
							    									loadMemberDetails(message);
							    								}
							    							}, 300);
												}else{
													try{
														Toast.makeText(getActivity(), 
																"Error Occurred.  Possible duplicate record.",
																Toast.LENGTH_SHORT).show();
													}catch(Exception e){
														e.printStackTrace();
													}
												}
											}
										});
							}
						}else if(memberCount < 0){
							Toast.makeText(getActivity(), "Error communicating with Family member server", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(getActivity(), "Action not allowed.", Toast.LENGTH_SHORT).show();
						}
					}
				}
				
			});
		}
	}
	
	/**
	 * Adds the selected tier's value to the checked feature flags: thermo 1, variable 2, portal 4,
	 * elk 8 and flora 16. For example, Extended Access with thermo and portal checked gives 1 + 4
	 * + 8192 = 8197. All Access Pass uses its value alone, 16384, and ignores the boxes. An empty
	 * spinner returns 0, and on an exception a toast is shown and whatever had been summed so far
	 * is returned.
	 */
	private int computeAuthCode(){
		int authCode = 0;
		try{
			if(accessLevelSpinner.getCount() > 0){
				if(!((AccessLevel)accessLevelSpinner.getSelectedItem()).label.equals("All Access Pass")){
					//Feature flags added on top of the access level value
					authCode = thermoCheck.isChecked() ? 1 : 0;
					authCode += floraCheck.isChecked() ? 16 : 0;
					authCode += variableCheck.isChecked() ? 2 : 0;
					authCode += portalCheck.isChecked() ? 4 : 0;
					authCode += elkCheck.isChecked() ? 8 : 0;
					authCode += ((AccessLevel)accessLevelSpinner.getSelectedItem()).level;
				}else{
					authCode = ((AccessLevel)accessLevelSpinner.getSelectedItem()).level;
				}
			}
		}catch(Exception e){
			AgaveLogger.debug("FragmentCreateMember", "getAuthCode Failed: spinnerCount: " + accessLevelSpinner.getChildCount() );
			Toast.makeText(getActivity(), "Error Occurred in Access Level", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
		AgaveLogger.debug("FragmentCreateMember", "getAuthCode: " + authCode);
		return authCode;
	}
	
	/**
	 * The message is the JSON response of an earlier store, update or status call and must carry
	 * "MemberCode". The first object of the fetched "Data" array replaces member, and the PIN now
	 * in the first field becomes pincode, so the next decode uses the PIN just saved. JSON errors
	 * are only printed.
	 */
	private void loadMemberDetails(String message){
		try {
			JSONObject info = new JSONObject(message);
			FamilyAuthManager.getInstance(getActivity()).fetchMember(info.getString("MemberCode"), new MessageListener() {
				
				@Override
				public void onMessage(String message) {
					if(message.contains("200")){
						 try {
							final JSONObject data = new JSONObject(message);
							 
							member = new MemberInfo(data.getJSONArray("Data").getJSONObject(0));
							pincode = firstPinInput.getText().toString();
							
							updateUi();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void updateUi(){
		AgaveLogger.debug("FragmentCreateMember", "updateUI");
		if(member != null){
			try{
				// Decodes the stored key with the PIN into a numeric access value, then selects
				// each tier whose flag that value carries. Because every match calls setSelection,
				// the last matching list position wins. A decode or parse failure skips tier
				// selection, but the rest of the method still runs.
				String accessValue = FeatureAuthManager.getInstance(getActivity()).decodeAuthKey(
						member.authKey, pincode);
				for(int i = 0; i < accessLevels.size(); i++){
					if(FeatureAuthManager.getInstance(getActivity()).hasAccessFlag(accessLevels.get(i).level, Integer.parseInt(accessValue))){
						accessLevelSpinner.setSelection(i);
					}
				}
			}catch(Exception e){e.printStackTrace();}
			
			memberNameInput.setText(member.memberName);
			firstPinInput.setText(pincode);
			verifyPinInput.setText(pincode);
			// An existing member can be saved again with the loaded PIN without retyping it.
			saveButton.setEnabled(true);
			saveButton.setText(R.string.family_update_member);
			// Runs 100 ms later, after updateAccessBoxes at the end of this method has set the
			// boxes. The member code shows only if re-encoding the form's current auth code with
			// the PIN reproduces the stored key, that is, only while the form still matches the
			// saved access. Any failure hides the code.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					//Show member code only if member still has same access level
					try{
						if(member.authKey.equals(FeatureAuthManager.getInstance(getActivity()).encodeAuthKey(
								computeAuthCode() + "", pincode))){
							memberCodeText.setVisibility(View.VISIBLE);
							memberCodeText.setText(member.memberCode);
						}else{
							memberCodeText.setVisibility(View.GONE);
						}
					}catch (Exception e){
						memberCodeText.setVisibility(View.GONE);
						e.printStackTrace();
					}
				}
			}, 100);
			
			//Set Delete Button
			deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					ButtonFeedback.getInstance(getActivity()).playClickFeedback(view);
					showDeleteDialog(getActivity(), member);
				}
				
			});
			
			enableButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					ButtonFeedback.getInstance(getActivity()).playClickFeedback(view);
					showEnableDialog(getActivity(), member);
				}
				
			});
			// The label names the action that would flip the member's current enabled state.
			if(member.enabled){
				enableButton.setText("Disable");
			}else{
				enableButton.setText("Enable");
			}
		}else{
			//Not an existing user
			memberCodeText.setVisibility(View.GONE);
		}
		
		updateAccessBoxes();
	}
	
	/**
	 * For a tier below All Access Pass, each feature box is enabled only when the user has that
	 * feature plus a qualifying purchase, and portal and elk also need their preference set. A box
	 * is checked when the member's decoded access carries that feature's flag. This branch only
	 * ever enables or checks boxes.
	 */
	private void updateAccessBoxes(){
		// "-1" marks "no member"; it is never parsed, because each flag check first requires a
		// non-null member.
		String memberAccess = "-1";
		try{
			memberAccess = (member != null) ? FeatureAuthManager.getInstance(getActivity()).decodeAuthKey(
			member.authKey, pincode) : "-1";
		}catch(Exception e){}
		
		// With an empty spinner the selected item is null, so reading its label throws. The catch
		// then leaves the boxes as they are, and the button hiding below still runs.
		try{
			if(!((AccessLevel)accessLevelSpinner.getSelectedItem()).label.equals("All Access Pass")){
				if((FeatureAuthManager.getInstance(getActivity()).hasThermostatAccess(true,true))
						&& (FeatureAuthManager.getInstance(getActivity()).hasPurchased("agave_app_full_acess")
								|| FeatureAuthManager.getInstance(getActivity()).hasPurchased("agave_app_extended_reach_01")
								|| FeatureAuthManager.getInstance(getActivity()).hasPurchased("agave_app_thermostat_01"))){
					thermoCheck.setEnabled(true);
					if(member != null && FeatureAuthManager.getInstance(getActivity()).hasAccessFlag(
							1, Integer.parseInt(memberAccess))){
						thermoCheck.setChecked(true);
					}
				}

				if(FeatureAuthManager.getInstance(getActivity()).hasFloraAccess(true,true) 
						&& (FeatureAuthManager.getInstance(getActivity()).hasPurchased("agave_app_full_acess")
								|| FeatureAuthManager.getInstance(getActivity()).hasPurchased("agave_app_full_flora_01")
								|| FeatureAuthManager.getInstance(getActivity()).hasPurchased("agave_app_flora_01"))){
					floraCheck.setEnabled(true);
					if(member != null && FeatureAuthManager.getInstance(getActivity()).hasAccessFlag(
							16, Integer.parseInt(memberAccess))){
						floraCheck.setChecked(true);
					}
				}

				if(FeatureAuthManager.getInstance(getActivity()).hasVariableAccess(true, true)
						&& (FeatureAuthManager.getInstance(getActivity()).hasPurchased("agave_app_full_acess")
								|| FeatureAuthManager.getInstance(getActivity()).hasPurchased("agave_app_full_variables_01")
								|| FeatureAuthManager.getInstance(getActivity()).hasPurchased("agave_app_program_access_01"))){
					variableCheck.setEnabled(true);
					if(member != null && FeatureAuthManager.getInstance(getActivity()).hasAccessFlag(
							2, Integer.parseInt(memberAccess))){
						variableCheck.setChecked(true);
					}
				}


				// Portal needs the portal preference as well as access and a purchase.
				if(AgavePrefs.getBoolean2(getString(R.string.pref_udiportal_allowed_key), Boolean.valueOf(false), getActivity()) 
						&& (FeatureAuthManager.getInstance(getActivity()).hasPortalAccess(true, true)
								&& (FeatureAuthManager.getInstance(getActivity()).hasPurchased("agave_app_full_acess")
										|| FeatureAuthManager.getInstance(getActivity()).hasPurchased("agave_app_full_portal_01")
										|| FeatureAuthManager.getInstance(getActivity()).hasPurchased("agave_app_portal_access_02")))){
					portalCheck.setEnabled(true);
					if(member != null && FeatureAuthManager.getInstance(getActivity()).hasAccessFlag(
							4, Integer.parseInt(memberAccess))){
						portalCheck.setChecked(true);
					}
				}

				if(AgavePrefs.getBoolean2(getActivity().getString(R.string.pref_elk_installed_key), Boolean.valueOf(false), getActivity() ) 
						&& (FeatureAuthManager.getInstance(getActivity()).hasElkAccess(true, true) 
								&& FeatureAuthManager.getInstance(getActivity()).hasPurchased("agave_app_elk_01"))){
					elkCheck.setEnabled(true);
					if(member != null && FeatureAuthManager.getInstance(getActivity()).hasAccessFlag(
							8, Integer.parseInt(memberAccess))){
						elkCheck.setChecked(true);
					}
				}
			}else{
				//All Access Pass
				thermoCheck.setEnabled(false);
				thermoCheck.setChecked(true);
				floraCheck.setEnabled(false);
				floraCheck.setChecked(true);
				variableCheck.setEnabled(false);
				variableCheck.setChecked(true);
				portalCheck.setEnabled(false);
				if(AgavePrefs.getBoolean2(getString(R.string.pref_udiportal_allowed_key),
						Boolean.valueOf(false), getActivity())){
					portalCheck.setChecked(true);
				}else{
					portalCheck.setChecked(false);
				}
				elkCheck.setEnabled(false);
				if(AgavePrefs.getBoolean2(getActivity().getString(R.string.pref_elk_installed_key),
						Boolean.valueOf(false), getActivity())){
					elkCheck.setChecked(true);
				}else{
					elkCheck.setChecked(false);
				}
			}
		}catch(Exception e){}
		
		// Enable and delete act on a saved member, so a new member has nothing for them to act on.
		if(member == null){
			//Hide Button For New Member Creation
			enableButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds a confirmation dialog with a custom title that cannot be cancelled by touching
	 * outside it. Confirming marks the member deleted on the server and, on a "200" response,
	 * finishes the host activity. Cancel only dismisses the dialog, and the method returns the
	 * dialog it showed.
	 */
	private AlertDialog showDeleteDialog(final Context context, final MemberInfo info) {
		LayoutInflater factory = LayoutInflater.from(context);
		
		final View titleContentView = factory.inflate(R.layout.alert_dialog_title, null);
		TextView titleView = titleContentView.findViewById(R.id.dialog_title_text);
		titleView.setText(R.string.dialog_family_delete_member);
		ImageView image = titleContentView.findViewById(R.id.dialog_title_image);
        image.setImageResource(R.drawable.icon_default_agave);
		
		//Build the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCustomTitle(titleContentView);
		builder.setMessage(String.format(getString(R.string.dialog_family_delete_member_msg), info.memberName));
		builder.setCancelable(false).setPositiveButton(R.string.action_delete,
			new DialogInterface.OnClickListener() {
				@Override
		        public void onClick(DialogInterface dialog, int id) {
					//Delete Family Member
					FamilyAuthManager.getInstance(context).updateFamilyAccountDeleted(
							info.memberCode,
							true, new MessageListener() {
								
								@Override
								public void onMessage(String message) {
									if(message.contains("200")){
										getActivity().finish();
									}
								}
							});
		    	}
            }
        ).setNegativeButton(R.string.action_cancel, null);

		AlertDialog d = builder.create();
		d.show();
		
		return d;
	}
	
	/**
	 * The title, message word and positive label say disable when info.enabled is true and enable
	 * otherwise. Confirming sends the opposite of info.enabled. On a non-null "200" response it
	 * shows a toast and, after 300 ms, reloads the member so the button label follows the server's
	 * state.
	 */
	private AlertDialog showEnableDialog(final Context context, final MemberInfo info) {
		LayoutInflater factory = LayoutInflater.from(context);
		
		final View titleContentView = factory.inflate(R.layout.alert_dialog_title, null);
		TextView titleView = titleContentView.findViewById(R.id.dialog_title_text);
		titleView.setText(R.string.dialog_family_member_enable);
		ImageView image = titleContentView.findViewById(R.id.dialog_title_image);
        image.setImageResource(R.drawable.icon_default_agave);
		
		//Build the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCustomTitle(titleContentView);
		builder.setMessage(String.format(getString(R.string.dialog_family_member_enable_msg), 
				(info.enabled) ? getString(R.string.action_disable) : getString(R.string.action_enable), info.memberName));
		builder.setCancelable(false).setPositiveButton((info.enabled) ? getString(R.string.action_disable) : getString(R.string.action_enable),
			new DialogInterface.OnClickListener() {
				@Override
		        public void onClick(DialogInterface dialog, int id) {
					//Enable Family Member
					FamilyAuthManager.getInstance(context).updateFamilyAccountStatus(
							info.memberCode,
							!info.enabled, new MessageListener() {
								
								@Override
								public void onMessage(String message) {
									if(message != null && message.contains("200")){
										Toast.makeText(context, R.string.family_member_updated, Toast.LENGTH_SHORT).show();
										new Handler().postDelayed(new Runnable() {
				    								
				    								@Override
				    								public void run() {
				    									loadMemberDetails(message);
				    								}
				    							}, 300);
									}
								}
							});
		    	}
            }
        ).setNegativeButton(R.string.action_cancel, null);

		AlertDialog d = builder.create();
		d.show();
		
		return d;
	}
}
