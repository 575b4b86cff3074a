/*
 * Asks a remote service for the latest app version and offers an upgrade dialog when that version
 * is above 504. fetchCurrentVersion sends an authenticated GET to the MOTD host, using credentials
 * from native methods, and hands the response to a listener. checkForUpdate supplies a listener
 * that stores the reported version in preferences and then compares it. Failures are caught and
 * printed or dropped, not passed to the caller.
 */
package com.lorrafen.apps.agave.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.net.AuthenticatedClient;
import com.lorrafen.lib.callback.MessageListener;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionChecker {

    public static native String getAPIUserName();
    public static native String getAPIPassword();

    static {
        // Loads the native library when the class is first used; getAPIUserName and getAPIPassword
        // are declared native and depend on it.
        System.loadLibrary("agave-jni");
    }

    public static void checkForUpdate(final Context context) {

        fetchCurrentVersion(context, new MessageListener() {
            @Override
            public void onMessage(String response) {


                // A response counts as successful when its text contains "200" anywhere. It is
                // then parsed as a JSON object with an integer version field.
                if (response != null && response.contains("200")) {
                    try {

                        JSONObject joResult = new JSONObject(response);
                        AgavePrefs.setInt(context.getString(R.string.pref_latest_version_key), joResult.getInt("version"), context);

                        // The value just stored is read back, with 504 as the default. A reported
                        // version of 510 is stored and shows the dialog, while 504 or less does
                        // nothing. A missing or non-integer version throws JSONException before
                        // anything is stored, and the exception is printed and ignored.
                        int latestVersion = AgavePrefs.getInt(context.getString(R.string.pref_latest_version_key), 504, context);
                        if (latestVersion > 504) {
                            showUpgradeDialog(context);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

        }
        );

    }

    public static void fetchCurrentVersion(Context context, MessageListener messageListener) {
        String methodName = "getCurrentVersion";
        AgaveLogger.debug("AppVersionChecker", methodName);
        AuthenticatedClient c = new AuthenticatedClient(getAPIUserName(), getAPIPassword());
        try {
            c.getPlain(AgavePrefs.getMotdHost(context), true, "/agave/currentversion/get", 5000, messageListener);
        } catch (Exception e) {
            // Any exception while starting the request is swallowed, and printed only when the
            // application's paused flag is set.
            if (AgaveApplication.getInstance().paused) {
                e.printStackTrace();
            }
        }
    }

    private static void showUpgradeDialog(final Context context) {

        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            alert.setMessage("There is a new version of Agave, please take a moment to upgrade.  If you have not rated Agave, you can do this as well.");
            // Cancelable, so the back button closes it with no action, just as Cancel does.
            alert.setCancelable(true);
            alert.setIcon(R.drawable.icon_default_agave);

            LayoutInflater inflater = LayoutInflater.from(context);
            View titleView = inflater.inflate(R.layout.alert_dialog_title, null);

            TextView textView = titleView.findViewById(R.id.dialog_title_text);
            textView.setText("Upgrade Agave");
            ImageView iView = titleView.findViewById(R.id.dialog_title_image);
            iView.setImageResource(R.drawable.icon_default_agave);

            alert.setCustomTitle(titleView);

            alert.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorrafen.apps.agave"));
                    context.startActivity(intent);
                    dialog.dismiss();
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            alert.show();

        } catch (Exception e) {
            if (AgaveApplication.getInstance().paused) {
                e.printStackTrace();
            }
        }
    }
}
