package com.lorrafen.apps.agave.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.R;

/**
 * Answers status questions using running-service lists, stored connection preferences and the
 * application's pendingResult flag. isBackgroundServiceEnabled needs isConfigured to pass before
 * either that flag or the preference can turn the feature on.
 */
public final class AgaveStatus {

	public static <T> boolean isServiceRunning(Context context, Class<T> clazz) {

		boolean found = false;

		ActivityManager manager = (ActivityManager) context.getSystemService(
				Context.ACTIVITY_SERVICE);
		// Matches each running service against the fully qualified class name.
		for (ActivityManager.RunningServiceInfo service :
				manager.getRunningServices(Integer.MAX_VALUE)) {

			if (clazz.getName().equals(service.service.getClassName())) {

				found = true;
			}
		}
		return found;
	}

	public static Boolean isBackgroundServiceEnabled(Context c){

		Boolean isConfigured = isLicensed();

		boolean installed = isConfigured(c);

		boolean isFeatureEnabled = false;

		// With settings present, a true pendingResult gives true. A false pendingResult with the
		// preference off still gives true through hasLicenseFlag. A null pendingResult with the
		// preference off gives false.
		if (installed)
		{
			if(isConfigured){
				isFeatureEnabled = true;
			}
			else{
				Boolean prefEnabled = AgavePrefs.getBoolean(c.getString(R.string.pref_background_service_key), false, c);
				if(!prefEnabled){
					isFeatureEnabled = hasLicenseFlag(c);
				}
				else{
					isFeatureEnabled = prefEnabled;
				}
			}
		}

		return isFeatureEnabled;
	}

	private static Boolean hasLicenseFlag(Context c){

		return (AgaveApplication.getInstance().pendingResult != null);

	}
	/**
	 * Unboxes pendingResult, treating null as false.
	 */
	private static boolean isLicensed() {

		if (AgaveApplication.getInstance().pendingResult != null ){
			return AgaveApplication.getInstance().pendingResult;
		}

		return false;
	}

	public static boolean isConfigured(Context c){

		boolean bInstalled = false;

		try {
			// Fails only when a primary host or login is blank and the secondary host or login is
			// blank too. For example, a blank primary login with both secondary values set passes.
			// An exception from these reads also gives false.
			if (AgavePrefs.getPrimaryHost(c).equals("") || AgavePrefs.getPrimaryLogin(c).equals("")) {
				if (AgavePrefs.getSecondaryHost(c).equals("")) {
					return false;
				} else if (AgavePrefs.getSecondaryLogin(c).equals("")) {
					return false;
				}
			}

			bInstalled = true;

		}
		catch (Exception ex){
			ex.printStackTrace();
		}

		return bInstalled;

	}

}
