/*
 * Fetches a message of the day from a remote service and shows it in a dialog. fetchMotd sends the
 * id last acknowledged, kept under pref_motd_number. Any response not containing 404 is passed as
 * JSON text to showMotdDialog. Pressing OK stores the shown message's id, so the next fetch sends
 * that id instead.
 */
package com.lorrafen.apps.agave.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.net.AuthenticatedClient;
import com.lorrafen.lib.callback.MessageListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MOTD {

    static {
        // Loads the native library behind getAPIUserName and getAPIPassword when the class is
        // first used, before fetchMotd can call them.
        System.loadLibrary("agave-jni");

    }

    public static native String getAPIUserName();

    public static native String getAPIPassword();

    public static void fetchMotd(final Context context) {
        AuthenticatedClient c = new AuthenticatedClient(getAPIUserName(), getAPIPassword());
        // Defaults to "0" when no message has been acknowledged yet.
        String currentMotdNumber = AgavePrefs.getDefaultString("pref_motd_number",
                "0", context);
        try {
            c.getPlain(AgavePrefs.getMotdHost(context), true, "/agave/motd/get/" + currentMotdNumber, 5000, new MessageListener() {
                @Override
                public void onMessage(String response) {

                    // null, or any text containing 404, is treated as no message.
                    if (response != null && !response.contains("404")) {
                        showMotdDialog(context, response);
                    }

                }

            }
            );
        } catch (Exception e) {
            // Request errors are printed only when the application's paused flag is set, and
            // dropped otherwise.
            if (AgaveApplication.getInstance().paused) {
                e.printStackTrace();
            }
        }

    }

    private static void showMotdDialog(final Context context, String result) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);


        try {
            //Extract the data..
            final JSONObject joResult = new JSONObject(result);

            // Not cancelable, so the dialog closes only through OK, which is also where the id is
            // stored.
            alert.setCancelable(false);
            alert.setIcon(R.drawable.icon_default_agave);

            LayoutInflater inflaterMsg = LayoutInflater.from(context);
            View customViewText = inflaterMsg.inflate(R.layout.dialog_generic, null);
            TextView msg = customViewText.findViewById(R.id.textView1);
            msg.setText(Html.fromHtml(joResult.getString("message")));

            // API 24 and later use the overload with the legacy-mode flag, while older versions
            // have only the one-argument fromHtml.
            if (Build.VERSION.SDK_INT >= 24) {
                msg.setText(Html.fromHtml(joResult.getString("message"), Html.FROM_HTML_MODE_LEGACY));
            }else {
                msg.setText(Html.fromHtml(joResult.getString("message")));
            }

            // Makes the links in the HTML message clickable inside the dialog.
            msg.setMovementMethod(LinkMovementMethod.getInstance());


            LayoutInflater inflater = LayoutInflater.from(context);
            View titleView = inflater.inflate(R.layout.alert_dialog_title, null);

            TextView textView = titleView.findViewById(R.id.dialog_title_text);
            textView.setText("Message from Agave");

            alert.setCustomTitle(titleView);

            alert.setView(customViewText);

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // If the response has no id, the exception is printed and the dialog still
                        // closes, leaving the stored number unchanged so the same request is made
                        // next time.
                        AgavePrefs.setDefaultString("pref_motd_number", joResult.getString("id"), context);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });

            // Show the dialog
            alert.show();
        }catch (Exception e) {
            // A malformed response or a missing message field ends up here, and no dialog is
            // shown.
            e.printStackTrace();
        }

    }
}
