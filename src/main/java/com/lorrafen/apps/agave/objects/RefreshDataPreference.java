/*
 * A confirmation dialog preference that starts a RefreshTask when accepted. The context must be an
 * Activity, because it is cast both to build the task and to post the failure toast.
 */
package com.lorrafen.apps.agave.objects;

import android.app.Activity;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.utils.RefreshTask;

public class RefreshDataPreference extends DialogPreference {

    final Context context;

    public RefreshDataPreference (Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            RefreshTask refreshTask = new RefreshTask((Activity) context);
            refreshTask.setListener(new RefreshTask.RefreshListener() {
                @Override
                public void onError() {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, R.string.data_reload_update_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                @Override
                public void onComplete() {

                }
            });
            refreshTask.execute();
            // Inverts the stored flag, reading true when none exists, so the persisted value
            // changes on every accepted refresh.
            persistBoolean(!getPersistedBoolean(true));
        }
    }
}
