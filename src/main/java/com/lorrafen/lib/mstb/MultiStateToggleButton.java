package com.lorrafen.lib.mstb;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The segmented toggle used in layouts (sort field, fan speed): a SegmentedControl.
 */
public class MultiStateToggleButton extends SegmentedControl {

    public MultiStateToggleButton(Context context) {
        super(context);
    }

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
