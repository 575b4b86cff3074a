/*
 * Prompts the user to follow the app's Twitter account, only when the Twitter app package is
 * installed. showTwitterFollowPromptIfNeeded checks that package through the PackageManager, then
 * builds an AlertDialog with a custom title view and three buttons. Each button sets the
 * pref_agave_twitter_check preference to true; this class never reads that preference.
 */
package com.lorrafen.apps.agave.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;

public class TwitterFollowDialog
{
    public static void showTwitterFollowPromptIfNeeded(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        boolean appInstalled = isPackageInstalled("com.twitter.android", packageManager);

        if(appInstalled)
        {
            showTwitterFollowDialog(context);
        }

    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, and that is turned into
     * false.
     */
    private static boolean isPackageInstalled(String packagename, PackageManager packageManager)
    {
        try
        {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void showTwitterFollowDialog(Context context)
    {
        // A final copy so the anonymous click listeners can use it.
        final Context c = context;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Consider following Agave on Twitter to keep up to date and hear about new features before they happen.");
        // The dialog can be cancelled, and dismissing it with back writes no preference.
        builder.setCancelable(true);
        builder.setIcon(R.drawable.icon_default_agave);

        LayoutInflater inflater = LayoutInflater.from(context);
        // The inflated layout must contain dialog_title_text and dialog_title_image for the
        // lookups below.
        View customTitle = inflater.inflate(R.layout.alert_dialog_title, null);

        TextView title = customTitle.findViewById(R.id.dialog_title_text);
        title.setText("Follow Agave");

        ImageView image = customTitle.findViewById(R.id.dialog_title_image);
        image.setImageResource(R.drawable.icon_default_agave);

        builder.setCustomTitle(customTitle);

        builder.setPositiveButton("Follow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Follow opens the profile through ACTION_VIEW, which a browser or the Twitter app
                // can handle, and then records the answer.
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/example_account"));
                c.startActivity(webIntent);

                AgavePrefs.putBoolean(c.getString(R.string.pref_agave_twitter_check), true, c);

                dialog.dismiss();
            }});

        // Already Do and No store the same value as Follow, so afterwards the three choices can't
        // be told apart.
        builder.setNeutralButton("Already Do", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                AgavePrefs.putBoolean(c.getString(R.string.pref_agave_twitter_check), true, c);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                AgavePrefs.putBoolean(c.getString(R.string.pref_agave_twitter_check), true, c);

                dialog.dismiss();
            }});

        builder.show();

    }
}
