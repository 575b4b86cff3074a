/*
 * Decides on each app launch whether to ask the user to rate the app, using counters and flags
 * kept in the default preferences. onAppLaunched bumps launch_count, then takes one of two paths.
 * Before the first prompt has been answered, it waits for 30 launches and a set number of days
 * since install. Afterwards it may show a separate prompt to authorized users. The dialog buttons
 * write the flags and reset the counter that later launches read.
 */
package com.lorrafen.apps.agave.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

import java.util.Date;

public class AppRater {

    /**
     * Static, so once it is set to 3 for an authorized user it stays 3 for the rest of the
     * process.
     */
    private static int daysUntilPrompt = 25;

    public static void onAppLaunched(final Context context) {

        Long count = AgavePrefs.getDefaultLong("launch_count", 0, context);

        // ll and count both hold the incremented value, so a stored 29 makes this launch number
        // 30.
        Long ll = ++count;

        AgavePrefs.setDefaultLong("launch_count", count, context);

        AgaveLogger.debug("AppRater", "App Launched: " + ll);

        // dontshowagain is set by Rate or Cancel in the first dialog. dontshowagain2 is set by
        // Rate in either dialog or by Don't show again, and once it is set no prompt appears.
        if (AgavePrefs.getDefaultBoolean("dontshowagain", false, context)) {

            if (AgavePrefs.getDefaultBoolean("dontshowagain2", false, context)) {

            } else {

                // Here ll must exceed 30, so after Later resets the counter the purchase prompt
                // returns on the 31st launch after that.
                if (FeatureAuthManager.getInstance(context).isAuthorized(true, false) && ll > 30) {
                    showPurchaseRateDialog(context);
                }
            }

        } else {

            Long time = AgavePrefs.getDefaultLong("date_firstlaunch", 0, context);
            AgaveLogger.debug("AppRater", "Date First: " + new Date(time).toString());

            // A stored 0 means no first-launch date has been saved yet. The package install time
            // is used instead, or the current time when the package is not found, and it is saved
            // so later launches reuse it.
            if (time == 0) {

                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.lorrafen.apps.agave", 0);
                    time = packageInfo.firstInstallTime;
                } catch (PackageManager.NameNotFoundException e) {
                    time = System.currentTimeMillis();
                }
                AgavePrefs.setDefaultLong("date_firstlaunch", time, context);
            }

            // Wait at least n days / other launches before opening
            if (FeatureAuthManager.getInstance(context).isAuthorized(true, false)) {
                daysUntilPrompt = 3;
            }


            if (ll >= 30) {
                AgaveLogger.debug("AppRater", "Launch Count True");
                // 24L makes the product a long. 25 days is 2,160,000,000 ms, which is above
                // Integer.MAX_VALUE, so int arithmetic would overflow. With 30 launches and an
                // install 26 days ago, the check passes.
                if (System.currentTimeMillis() >= time + (daysUntilPrompt * 24L * 60 * 60 * 1000)) {
                    AgaveLogger.debug("AppRater", "Show dialog");
                    showRateDialog(context);
                }
            }
        }

    }


    private static void showRateDialog(final Context context) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setMessage("If you enjoy using Agave, please take a moment to rate it. Thanks for your support!");
        alert.setCancelable(false);
        alert.setIcon(R.drawable.icon_default_agave);

        LayoutInflater inflater = LayoutInflater.from(context);
        View titleView = inflater.inflate(R.layout.alert_dialog_title, null);

        TextView textView = titleView.findViewById(R.id.dialog_title_text);
        textView.setText("Rate Agave");

        alert.setCustomTitle(titleView);

        alert.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.lorrafen.apps.agave"));
                // The flags are set only if some activity can open the store link, so the prompt
                // returns when nothing can handle it.
                if (intent.resolveActivity(context.getPackageManager()) != null) {

                    context.startActivity(Intent.createChooser(intent, "Choose method"));

                    AgavePrefs.setDefaultBoolean("dontshowagain", true, context);
                    AgavePrefs.setDefaultBoolean("dontshowagain2", true, context);
                }

                dialog.dismiss();

            }
        });
        alert.setNeutralButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Resetting the count means another 30 launches before the next prompt, while the
                // saved date is kept.
                AgavePrefs.setDefaultLong("launch_count", 0, context);
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only dontshowagain is set, so authorized users can still get the purchase prompt
                // later.
                AgavePrefs.setDefaultBoolean("dontshowagain", true, context);
                dialog.dismiss();
            }
        });

        alert.show();
    }


    /**
     * Its buttons either write dontshowagain2 or reset launch_count, and never touch
     * dontshowagain.
     */
    private static void showPurchaseRateDialog(final Context context) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setMessage("Thank you for purchasing Agave. If you don't mind please take a moment to show your support and review it in the play store.");
        alert.setCancelable(false);
        alert.setIcon(R.drawable.icon_default_agave);

        LayoutInflater inflater = LayoutInflater.from(context);
        View titleView = inflater.inflate(R.layout.alert_dialog_title, null);

        TextView textView = titleView.findViewById(R.id.dialog_title_text);
        textView.setText("Rate Agave");

        alert.setCustomTitle(titleView);

        alert.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.lorrafen.apps.agave"));
                if (intent.resolveActivity(context.getPackageManager()) != null) {

                    context.startActivity(Intent.createChooser(intent, "Choose method"));
                    AgavePrefs.setDefaultBoolean("dontshowagain2", true, context);
                }

                dialog.dismiss();

            }
        });
        alert.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                AgavePrefs.setDefaultLong("launch_count", 0, context);
            }
        });
        alert.setNeutralButton("Don't show again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AgavePrefs.setDefaultBoolean("dontshowagain2", true, context);
                dialog.dismiss();
            }
        });

        alert.show();
    }
}
