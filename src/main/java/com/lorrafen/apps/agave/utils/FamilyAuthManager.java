/*
 * Singleton that manages family member accounts on a remote service and keeps the related access
 * flags in local preferences. Every network method first calls isTrialAllowed, which answers "404"
 * to the caller's listener and stops when the trial preference is off. Otherwise the method builds
 * a JSON body that carries the current controller id as an MD5 hash and posts it to apiHost
 * through a new AuthenticatedClient that uses the base class's API credentials. The set methods
 * wrap the listener to drop "404" and empty replies, while the fetch methods hand the caller's
 * listener straight to the client.
 */
package com.lorrafen.apps.agave.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.net.AuthenticatedClient;
import com.lorrafen.lib.callback.MessageListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class FamilyAuthManager extends FeatureAuthManager {
	
	/**
	 * Created lazily by getInstance and then reused, so every caller shares one manager and its
	 * context.
	 */
	private static FamilyAuthManager instance;	
	
	private FamilyAuthManager(Context context) {
		super(context);
	}
	
	/**
     * Get the singleton instance of this class
     */
    public static FamilyAuthManager getInstance(Context context) {
        // Only the first call's context is stored; the context argument of later calls is ignored.
        if (instance == null){
        	instance = new FamilyAuthManager(context);
        }
        return instance;
    }
	
    //remove all access prefs
    public void clearAccessPrefs(){
		// Only turns off twelve local access flags, all set to false; nothing is sent to the
		// service and no listener is involved.
		AgaveLogger.debug("FamilyAuthManager","clearAccessPrefs");
    	AgavePrefs.setBoolean(context.getString(R.string.pref_family_access_enabled_key), false, context);
    	AgavePrefs.setBoolean(context.getString(R.string.pref_all_access_enabled_key), false, context);
    	AgavePrefs.setBoolean(context.getString(R.string.pref_pro_thermo_enabled_key), false, context);
    	AgavePrefs.setBoolean(context.getString(R.string.pref_pro_flora_enabled_key), false, context);
		AgavePrefs.setBoolean(context.getString(R.string.pref_pro_portal_enabled_key), false, context);
		AgavePrefs.setBoolean(context.getString(R.string.pref_pro_vars_enabled_key), false, context);
		AgavePrefs.setBoolean(context.getString(R.string.pref_basic_enabled_key), false, context);
		AgavePrefs.setBoolean(context.getString(R.string.pref_flora_access_enabled_key), false, context);
		AgavePrefs.setBoolean(context.getString(R.string.pref_thermostat_access_enabled_key), false, context); 
		AgavePrefs.setBoolean(context.getString(R.string.pref_udiportal_enabled_key), false, context); 
		AgavePrefs.setBoolean(context.getString(R.string.pref_program_access_enabled_key), false, context); 
		AgavePrefs.setBoolean(context.getString(R.string.pref_elk_access_enabled_key), false, context); 
    }
	
	/**
	 * Adds a member: the body has a name, an encrypted auth code and the hashed controller id but
	 * no membercode, which is the only field that sets it apart from updateFamilyAccount on the
	 * same endpoint.
	 */
	public void storeFamilyAccount(String authname, int authlevel, String authcode, final MessageListener listener){
		
		AgaveLogger.debug("FamilyAuthManager","storeFamilyAccount");
		
		if (isTrialAllowed(listener)){
			// A fresh client is built for each request; nothing is pooled or kept between calls.
			AuthenticatedClient client = new AuthenticatedClient(this.getAPIUserName(), this.getAPIPassword());
			JSONObject postdata = new JSONObject();
			try {
				postdata.put("authname", authname);
				// The level becomes a decimal string before encryption, so 3 becomes "3", and the
				// member's PIN (authcode) is the key.
				postdata.put("authcode", encodeAuthCode(""+authlevel, authcode));
				postdata.put("isy", encodeIsy(AgavePrefs.getCurrentIsy(context)));
				
				client.postPlain(apiHost, true, "/agave/v2/family/set", postdata.toString(), 5000, 
					new MessageListener(){
					
					@Override
					public void onMessage(String message){
						try{
							// Replies that contain "404" anywhere or are empty never reach the
							// caller, and neither does a reply when listener is null. A null
							// message throws here and ends up in the catch below, so it is dropped
							// as well.
							if (message.contains("404") ||
							message.equals("") ||
							listener == null
							){
								return;
							}
							listener.onMessage(message);
						}catch(Exception e){
							AgaveLogger.debug("FamilyAuthManager","Error Saving Family data");
						}
					}
				});
			
			} catch (Exception e) {
				if (AgaveApplication.getInstance().paused){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends the same fields as storeFamilyAccount plus membercode, to the same /family/set
	 * endpoint.
	 */
	public void updateFamilyAccount(String membercode, String authname, int authlevel, String authcode, final MessageListener listener){
		
		AgaveLogger.debug("FamilyAuthManager","updateFamilyAccount");
		
		if (isTrialAllowed(listener)){
			AuthenticatedClient client = new AuthenticatedClient(this.getAPIUserName(), this.getAPIPassword());
			JSONObject postdata = new JSONObject();
			try {
				postdata.put("authname", authname);
				postdata.put("membercode", membercode);
				postdata.put("authcode", encodeAuthCode(""+authlevel, authcode));
				postdata.put("isy", encodeIsy(AgavePrefs.getCurrentIsy(context)));
			
				client.postPlain(apiHost, true, "/agave/v2/family/set", postdata.toString(), 5000, 
					new MessageListener(){
					
					@Override
					public void onMessage(String message){
						try{
							if (message.contains("404") ||
							message.equals("") ||
							listener == null
							){
								return;
							}
							listener.onMessage(message);
						}catch(Exception e){
							AgaveLogger.debug("FamilyAuthManager","Error Saving Family data");
						}
					}
				});
			
			} catch (Exception e) {
				if (AgaveApplication.getInstance().paused){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The flag goes as the string "1" or "0", not as a JSON boolean. Only JSONException is caught
	 * because encodeIsy declares no checked exceptions.
	 */
	public void updateFamilyAccountStatus(String membercode, boolean status, final MessageListener listener){
		
		AgaveLogger.debug("FamilyAuthManager","updateFamilyAccountStatus");
		
		if (isTrialAllowed(listener)){
			AuthenticatedClient client = new AuthenticatedClient(this.getAPIUserName(), this.getAPIPassword());
			JSONObject postdata = new JSONObject();
			try {
				postdata.put("membercode", membercode);
				postdata.put("enabled", status ? "1":"0");
				postdata.put("isy", encodeIsy(AgavePrefs.getCurrentIsy(context)));
				client.postPlain(apiHost, true, "/agave/v2/family/set/status", postdata.toString(), 5000, 
					new MessageListener(){
					
					@Override
					public void onMessage(String message){
						try{
							if (message.contains("404") ||
							message.equals("") ||
							listener == null
							){
								return;
							}
							listener.onMessage(message);
						}catch(Exception e){
							AgaveLogger.debug("FamilyAuthManager","Error Saving Family data");
						}
					}
				});
				
			} catch (JSONException e) {
				if (AgaveApplication.getInstance().paused){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Marks a member as deleted or not deleted by sending "1" or "0"; the reply filtering matches
	 * the other set calls.
	 */
	public void updateFamilyAccountDeleted(String membercode, boolean deleted, final MessageListener listener){
		
		AgaveLogger.debug("FamilyAuthManager","updateFamilyAccountDeleted");
		
		if (isTrialAllowed(listener)){
			AuthenticatedClient client = new AuthenticatedClient(this.getAPIUserName(), this.getAPIPassword());
			JSONObject postdata = new JSONObject();
			try {
				postdata.put("membercode", membercode);
				postdata.put("deleted", deleted ? "1":"0");
				postdata.put("isy", encodeIsy(AgavePrefs.getCurrentIsy(context)));
				client.postPlain(apiHost, true, "/agave/v2/family/set/delete", postdata.toString(), 5000, 
					new MessageListener(){
					
					@Override
					public void onMessage(String message){
						try{
							if (message.contains("404") ||
							message.equals("") ||
							listener == null
							){
								return;
							}
							listener.onMessage(message);
						}catch(Exception e){
							AgaveLogger.debug("FamilyAuthManager","Error Saving Family data");
						}
					}
				});
				
			} catch (JSONException e) {
				if (AgaveApplication.getInstance().paused){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Like the status call, but it also sends the account string next to the "1"/"0" active flag.
	 */
	public void updateFamilyAccountActive(String membercode, boolean active, String account, final MessageListener listener){
		
		AgaveLogger.debug("FamilyAuthManager","updateFamilyAccountActive");
		
		if (isTrialAllowed(listener)){
			AuthenticatedClient client = new AuthenticatedClient(this.getAPIUserName(), this.getAPIPassword());
			JSONObject postdata = new JSONObject();
			try {
				postdata.put("membercode", membercode);
				postdata.put("account", account);
				postdata.put("active", active ? "1":"0");
				postdata.put("isy", encodeIsy(AgavePrefs.getCurrentIsy(context)));
				client.postPlain(apiHost, true, "/agave/v2/family/set/active", postdata.toString(), 5000, 
					new MessageListener(){
					
					@Override
					public void onMessage(String message){
						try{
							if (message.contains("404") ||
							message.equals("") ||
							listener == null
							){
								return;
							}
							listener.onMessage(message);
						}catch(Exception e){
							AgaveLogger.debug("FamilyAuthManager","Error Saving Family data");
						}
					}
				});
				
			} catch (JSONException e) {
				if (AgaveApplication.getInstance().paused){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Asks for the member list and sends a limit. The controller hash goes as a one-element JSON
	 * array here and in the other fetch calls, while the set calls send a plain string.
	 */
	public void fetchMembers(final MessageListener listener){
		
		if (isTrialAllowed(listener)){
			
			// each access tier adds to the member limit
			int maxMembers = 0;
			if (FeatureAuthManager.getAccess(context).hasAgaveProAccess()){
				maxMembers+=3;
			} 
			if (FeatureAuthManager.getAccess(context).hasProAccess()){
				maxMembers+=2;
			}
			if (FeatureAuthManager.getAccess(context).hasFreeAccess()){
				maxMembers+=1;
			}
			
			AuthenticatedClient client = new AuthenticatedClient(this.getAPIUserName(), this.getAPIPassword());
			JSONObject postdata = new JSONObject();
			try {
				JSONArray isy = new JSONArray();
				isy.put(encodeIsy(AgavePrefs.getCurrentIsy(context)));
				postdata.put("isy", isy);
				postdata.put("limit", maxMembers);
				client.postPlain(apiHost, true, "/agave/v2/family/get/members", postdata.toString(), 5000, listener);
				
			} catch (JSONException e) {
				if (AgaveApplication.getInstance().paused){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Fetches one member by membercode. The raw reply, including "404" or an empty string, goes
	 * straight to the listener.
	 */
	public void fetchMember(String membercode, final MessageListener listener){
		
		if (isTrialAllowed(listener)){
			
			AuthenticatedClient client = new AuthenticatedClient(this.getAPIUserName(), this.getAPIPassword());
			JSONObject postdata = new JSONObject();
			try {
				JSONArray isy = new JSONArray();
				isy.put(encodeIsy(AgavePrefs.getCurrentIsy(context)));
				postdata.put("isy", isy);
				postdata.put("membercode", membercode);
				client.postPlain(apiHost, true, "/agave/v2/family/get/member", postdata.toString(), 5000, listener);
				
			} catch (JSONException e) {
				if (AgaveApplication.getInstance().paused){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The body holds only the controller hash array, and the listener receives the raw reply.
	 */
	public void fetchMemberCount(final MessageListener listener){
		
		if (isTrialAllowed(listener)){
			
			AuthenticatedClient client = new AuthenticatedClient(this.getAPIUserName(), this.getAPIPassword());
			JSONObject postdata = new JSONObject();
			try {
				JSONArray isy = new JSONArray();
				isy.put(encodeIsy(AgavePrefs.getCurrentIsy(context)));
				postdata.put("isy", isy);
				client.postPlain(apiHost, true, "/agave/v2/family/get/count", postdata.toString(), 5000, listener);
				
			} catch (JSONException e) {
				if (AgaveApplication.getInstance().paused){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same body as fetchMemberCount, sent to the availability endpoint, with the raw reply passed
	 * to the listener.
	 */
	public void checkAvailable(final MessageListener listener){
		
		if (isTrialAllowed(listener)){
			
			AuthenticatedClient client = new AuthenticatedClient(this.getAPIUserName(), this.getAPIPassword());
			JSONObject postdata = new JSONObject();
			try {
				JSONArray isy = new JSONArray();
				isy.put(encodeIsy(AgavePrefs.getCurrentIsy(context)));
				postdata.put("isy", isy);
				client.postPlain(apiHost, true, "/agave/v2/family/isavailable", postdata.toString(), 5000, listener);
			} catch (JSONException e) {
				if (AgaveApplication.getInstance().paused){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds one line per set bit, tier bits first (16384, 8192, 4096) and then feature bits in a
	 * fixed order that is not numeric. For example, 8209 (8192+16+1) gives "Standard Access\n -
	 * Thermostat\n - Irrigation\n". An access value of 0 gives an empty string.
	 */
	public String describeAccess(int access){
		StringBuilder sb = new StringBuilder();
		
		if (hasAccess(16384, access)){
			sb.append("All Access Pass\n");
		}
		if (hasAccess(8192, access)){
			sb.append("Standard Access\n");
		}
		if (hasAccess(4096, access)){
			sb.append("Basic Access\n");
		}
		if (hasAccess(1, access)){
			sb.append(" - Thermostat\n");
		}
		if (hasAccess(16, access)){
			sb.append(" - Irrigation\n");
		}
		if (hasAccess(8, access)){
			sb.append(" - Elk Controls\n");
		}
		if (hasAccess(2, access)){
			sb.append(" - Program/Vars\n");
		}
		if (hasAccess(4, access)){
			sb.append(" - Portal Access\n");
		}
		return sb.toString();
	}
	
	/**
	 * Encodes url as a QR code bitmap with the QRGen library and shows it in the view whose id is
	 * imageView. That id must name an ImageView in the activity's current layout, or the
	 * setImageBitmap call fails on null.
	 */
	public void loadBitmapInto(String url, Activity activity, int imageView){
		Bitmap bitmap = net.glxn.qrgen.android.QRCode.from(url).bitmap();
		ImageView view = activity.findViewById(imageView);
		view.setImageBitmap(bitmap);
	}
	
	/**
	 * True when access holds every bit of flag, the same test as hasFeatureFlag.
	 */
	public boolean hasAccess(int flag, int access){
		return hasFeatureFlag(flag, access);
	}
	
	/**
	 * The member's auth code sent to the family service: the access level encrypted with the
	 * member's PIN, the same key the member screens compare against (encodeAuthKey).
	 */
	private String encodeAuthCode(String authlevel, String pin) throws GeneralSecurityException, UnsupportedEncodingException {
		return encodeAuthKey(authlevel, pin);
	}
	
	/**
	 * The controller id is sent as its MD5 hex digest.
	 */
	private String encodeIsy(String isy){
		return md5(isy);
	}
	
	/**
	 * The trial preference defaults to false, so every network call is refused until it has been
	 * set. The "404" is sent directly to listener, so a null listener throws here even for the set
	 * methods, whose wrappers would otherwise tolerate null.
	 */
	private boolean isTrialAllowed(MessageListener listener){
		boolean allowed = AgavePrefs.getDefaultBoolean(context.getString(R.string.pref_allowtrial_key), false, context);
		if (!allowed){
			listener.onMessage("404");
			return false;
		}
		return true;
	}
}
