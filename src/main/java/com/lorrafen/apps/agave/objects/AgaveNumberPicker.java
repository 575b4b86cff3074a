/*
 * A NumberPicker whose value counts one time unit (day, hour, minute or second) and converts to
 * seconds through getSeconds. The XML constructors read minValue, maxValue and type from the app
 * namespace, with type used as a TimeUnit ordinal. They also create a Runnable that forwards to
 * the optional selection listener. The picker only hands that Runnable out through getRunnable and
 * never runs it itself.
 */
package com.lorrafen.apps.agave.objects;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.NumberPicker;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AgaveNumberPicker extends NumberPicker  {

    /**
     * Created by the two XML constructors only.
     */
    private Runnable selectionRunnable;
    private OnSelectionChangedListener listener;
    private TimeUnit pickerType;

    public enum TimeUnit {
        DAY("Day"),
        HOUR("Hour"),
        MIN("Min"),
        SEC("Sec");

        private final String label;

        TimeUnit(String label) {
            this.label = label;
        }
    }

    public AgaveNumberPicker(Context context) {
        // Unlike the XML constructors, this one sets no unit, range or runnable.
        super(context);
    }

    public AgaveNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRunnable();
        pickerType = TimeUnit.SEC;
        readAttributes(attrs);
    }

    public AgaveNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initRunnable();
        pickerType = TimeUnit.SEC;
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs){
        String xmlns = "http://schemas.android.com/apk/res-auto";
        setMinValue(attrs.getAttributeIntValue(xmlns, "minValue", 0));
        // Both bounds default to 0 when the attribute is absent.
        setMaxValue(attrs.getAttributeIntValue(xmlns, "maxValue", 0));

        // In layout previews the unit lookup is skipped, so the SEC set by the constructor is
        // kept.
        if (!isInEditMode()) {
            // A missing type attribute reads as 0, which selects DAY and overrides SEC. Values
            // outside 0 to 3 throw.
            setPickerType(attrs.getAttributeIntValue(xmlns, "type", 0));
        }
    }

    private void initRunnable() {
        selectionRunnable = new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onSelectionChanged();
                }
            }
        };
    }

    public Runnable getRunnable() {
        return selectionRunnable;
    }

    public void setPickerType(TimeUnit pickerType) {
        this.pickerType = pickerType;
    }

    public TimeUnit getPickerType() {
        return pickerType;
    }

    private void setPickerType(int value) {
        this.pickerType = TimeUnit.values()[value];
    }

    /**
     * Multiplies the shown value by the unit's length in seconds. For example, 3 with HOUR gives 3
     * * 3600 = 10800, and SEC falls to the default branch.
     */
    public int getSeconds() {
        switch (pickerType) {
            case DAY:
                return getValue() * 60 * 60 * 24;
            case HOUR:
                return getValue() * 60 * 60;
            case MIN:
                return getValue() * 60;
            default:
                return getValue() * 1;
        }
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    public interface OnSelectionChangedListener {
        abstract void onSelectionChanged();
    }
}
