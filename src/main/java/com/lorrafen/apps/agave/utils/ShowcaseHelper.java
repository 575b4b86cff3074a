package com.lorrafen.apps.agave.utils;

import android.app.Activity;
import android.view.View;

import c.a.a.a.f;

import com.lorrafen.apps.agave.R;

public class ShowcaseHelper {

    public static f createShowcaseForView(Activity a, View v, String section, String msg, String suffix){

        try{

            return new f.a_2(a)
                    .a(v)
                    .a((CharSequence) a.getString(R.string.showcase_got_it))
                    .b(msg)
                    .c(section)
                    .a(true)
                    .a(a.getResources().getColor(R.color.primaryDarkShowcase))
                    .b(a.getResources().getColor(R.color.colorAccent))
                    .c(200)
                    .a(suffix)
                    .b();

        } catch (NullPointerException ex){
            return null;
        }
    }

    public static f createShowcaseForId(Activity a, int id, String section, String msg){

        try{

            return new f.a_2(a)
                .a(a.findViewById(id))
                .a((CharSequence) a.getString(R.string.showcase_got_it))
                .b(msg)
                .c(section)
                .a(true)
                .a(a.getResources().getColor(R.color.primaryDarkShowcase))
                .b(a.getResources().getColor(R.color.colorAccent))
                .c(200)
                .a();

        } catch (NullPointerException ex){
            return null;
        }
    }
}
