/*
 * Builds MaterialShowcaseView tutorial overlays that share the app's dismiss text, mask and text
 * colours and a 200 delay. createShowcaseForView shows its overlay right away and limits repeats
 * through singleUse(suffix). createShowcaseForId only builds an overlay for the caller to show
 * later.
 */
package com.lorrafen.apps.agave.utils;

import android.app.Activity;
import android.view.View;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import com.lorrafen.apps.agave.R;

public class ShowcaseHelper {

    public static MaterialShowcaseView createShowcaseForView(Activity a, View v, String section, String msg, String suffix){

        // A NullPointerException while building, for example from a null activity, returns null,
        // so callers must check the result.
        try{

            return new MaterialShowcaseView.Builder(a)
                    .setTarget(v)
                    .setDismissText((CharSequence) a.getString(R.string.showcase_got_it))
                    .setContentText(msg)
                    .setTitleText(section)
                    .setDismissOnTouch(true)
                    .setMaskColour(a.getResources().getColor(R.color.primaryDarkShowcase))
                    .setContentTextColor(a.getResources().getColor(R.color.colorAccent))
                    .setDelay(200)
                    .singleUse(suffix)
                    .show();

        } catch (NullPointerException ex){
            return null;
        }
    }

    public static MaterialShowcaseView createShowcaseForId(Activity a, int id, String section, String msg){

        try{

            // No singleUse id is set and show is not called here; the caller decides when and how
            // often to display it.
            return new MaterialShowcaseView.Builder(a)
                .setTarget(a.findViewById(id))
                .setDismissText((CharSequence) a.getString(R.string.showcase_got_it))
                .setContentText(msg)
                .setTitleText(section)
                .setDismissOnTouch(true)
                .setMaskColour(a.getResources().getColor(R.color.primaryDarkShowcase))
                .setContentTextColor(a.getResources().getColor(R.color.colorAccent))
                .setDelay(200)
                .build();

        } catch (NullPointerException ex){
            return null;
        }
    }
}
