/*
 * Shows a NumberPicker inside a preference dialog and persists the picked value as an int. The
 * picker runs from 1 to 21 and displays INTERVAL_LABELS, so a stored value v shows label v − 1,
 * which stands for (v − 1) × 15 seconds; for example, 5 shows "1 min". onCreateDialogView builds
 * the picker, onBindDialogView configures it and onDialogClosed reads it, so the field must be set
 * before the other two use it.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

public class WakeupIntervalPreference extends DialogPreference {

    /**
     * Needs at least 21 entries, one per picker position, or setDisplayedValues rejects the array.
     */
    public static final String[] INTERVAL_LABELS =
            { "0 sec","15 sec","30 sec","45 sec",
                "1 min","1m 15s","1m 30s","1m 45s",
                "2 min","2m 15s","2m 30s","2m 45s",
                "3 min","3m 15s","3m 30s","3m 45s",
                "4 min","4m 15s","4m 30s","4m 45s",
                "5 min" };

    private NumberPicker picker;
    private int selectedValue;

    public WakeupIntervalPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {

        // a frame layout holding a centered number picker
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        picker = new NumberPicker(getContext());
        picker.setLayoutParams(params);
        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);
        return dialogView;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        picker.setMinValue(1);
        picker.setMaxValue(21);

        picker.setDisplayedValues(INTERVAL_LABELS);
        // Scrolling past 21 ("5 min") wraps to 1 ("0 sec").
        picker.setWrapSelectorWheel(true);

        // show the stored value
        picker.setValue(getValue());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        if (positiveResult) {
            // clear focus so the value of number picker is finalized
            picker.clearFocus();

            final int newValue = picker.getValue();
            // A change listener that returns false vetoes the value and leaves the stored value
            // unchanged.
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Defaults to 1, that is "0 sec", when the XML attribute holds no integer.
        return a.getInt(index, 1);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restores the persisted int, or 1 if none is stored; otherwise stores the declared
        // default, which also persists it.
        setValue(restoreValue ? this.getPersistedInt(1) : (Integer) defaultValue);
    }

    public int getValue() {
        return selectedValue;
    }

    public void setValue(int value) {
        selectedValue = value;
        persistInt(selectedValue);
    }
}
