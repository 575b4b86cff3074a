/*
 * A confirmation dialog preference that runs a DataResetTask on the hosting Activity when
 * accepted.
 */
package com.lorrafen.apps.agave.objects;

import android.app.Activity;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.lorrafen.apps.agave.utils.DataResetTask;

public class ResetDataPreference extends DialogPreference {

    final Context context;

    public ResetDataPreference (Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // The context is cast to Activity, so this preference must live in an Activity.
            DataResetTask dataResetTask = new DataResetTask((Activity) context);
            dataResetTask.execute();
            // Inverting the flag, with true assumed when unset, makes the stored value change on
            // every accepted reset.
            persistBoolean(!getPersistedBoolean(true));
        }
    }
}
