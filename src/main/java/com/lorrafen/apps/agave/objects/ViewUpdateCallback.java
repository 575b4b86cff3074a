/*
 * Gives user feedback on a failed action for a given view: a feedback pattern plays on the view
 * and a short "Update Failure" toast appears. Success gives no feedback.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.lorrafen.apps.agave.utils.ButtonFeedback;

public class ViewUpdateCallback implements ActionCallback {
    private final View view;
    private final Context context;
    public ViewUpdateCallback(Context context, View view) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void onFailure() {
        ButtonFeedback.getInstance(context).playPatternFeedback(view);
        Toast.makeText(context, "Update Failure", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess() {
    }
}
