/*
 * A dialog preference for picking a battery percentage from 5% to 95% in 5% steps, persisted as
 * the picker index rather than the percentage. onCreateDialogView builds a centered picker and
 * onBindDialogView fills it and selects the saved index. onDialogClosed stores the new index only
 * when the dialog is confirmed and the change listener accepts it.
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

public class BatteryLevelPickerPreference extends DialogPreference {

    private NumberPicker picker;
    /**
     * Holds an index into displayValues, not a percentage.
     */
    private int selectedValue;

    /**
     * Index i shows (i + 1) * 5 percent across 19 entries, so stored 3 shows 20%.
     */
    public static final String[] displayValues = { "5%",  "10%", "15%", "20%", "25%", "30%", "35%", "40%",
            "45%",  "50%", "55%", "60%", "65%", "70%", "75%", "80%", "85%", "90%", "95%" };

    public BatteryLevelPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BatteryLevelPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateDialogView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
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
        picker.setMinValue(0);
        // 18 is the last index of displayValues; the picker's min-to-max range must not exceed the
        // number of labels.
        picker.setMaxValue(18);
        picker.setDisplayedValues(displayValues);
        picker.setWrapSelectorWheel(true);
        picker.setValue(getSelectedValue());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus commits any value typed into the picker's text field before getValue
            // reads it.
            picker.clearFocus();
            int newValue = picker.getValue();
            if (callChangeListener(newValue)) {
                setSelectedValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // With no default in XML, index 0 (5%) is used.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On first use the XML default is stored; when restoring, an absent value falls back to
        // index 0.
        setSelectedValue(restoreValue ? getPersistedInt(0) : (Integer) defaultValue);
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
