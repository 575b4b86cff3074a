/*
 * A dialog preference for an interval from 15 seconds to 5 minutes in 15-second steps, persisted
 * as the picker value 1 to 20. onCreateDialogView builds a centered NumberPicker, and
 * onBindDialogView sets the range, labels and saved value each time the dialog opens. When the
 * dialog closes, the new value is persisted only if the dialog was confirmed and the change
 * listener accepts it.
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

public class NumberPickerPreference extends DialogPreference {

    private NumberPicker picker;
    private int selectedValue;
    /**
     * Picker value v shows displayValues[v - 1] and means v * 15 seconds; for example, 5 shows "1m
     * 15s".
     */
    public static final String[] displayValues = { "15 sec", "30 sec", "45 sec", "1 min", "1m 15s",
            "1m 30s", "1m 45s", "2 min", "2m 15s", "2m 30s", "2m 45s", "3 min", "3m 15s", "3m 30s",
            "3m 45s", "4 min", "4m 15s", "4m 30s", "4m 45s", "5 min" };

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateDialogView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        picker = new NumberPicker(getContext());
        picker.setLayoutParams(params);

        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        return dialogView;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        picker.setMinValue(1);
        // The range 1 to 20 spans exactly the 20 labels.
        picker.setMaxValue(20);
        picker.setDisplayedValues(displayValues);
        picker.setWrapSelectorWheel(true);
        picker.setValue(getSelectedValue());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus commits any typed value before getValue reads it.
            picker.clearFocus();
            int newValue = picker.getValue();

            if (callChangeListener(newValue)) {
                setSelectedValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        // With no default in XML, 1 (15 sec) is used, the lowest value the picker allows.
        return a.getInt(index, 1);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // An absent persisted value also falls back to 1, keeping the restored value inside the
        // picker's range.
        setSelectedValue(restoreValue ? getPersistedInt(1) : (Integer) defaultValue);
    }

    public int getSelectedValue() {
        return selectedValue;
    }

    private void setSelectedValue(int value) {
        selectedValue = value;
        // Every change is persisted at once, including the initial default.
        persistInt(selectedValue);
    }
}
