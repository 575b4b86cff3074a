package com.lorrafen.lib.mstb;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A row of buttons of which at most one is selected (a value of -1 or out of range selects none).
 * The elements come from setElements or the layout's android:entries. A tap on another button
 * selects it and calls onValueChanged; a tap on the selected one calls onValueReselected.
 */
public class SegmentedControl extends LinearLayout {

    public interface OnValueChangedListener {
        void onValueChanged(int value);

        void onValueReselected(int value);
    }

    /** Does nothing on either event; override what you need. */
    public static class SimpleOnValueChangedListener implements OnValueChangedListener {
        @Override
        public void onValueChanged(int value) {
        }

        @Override
        public void onValueReselected(int value) {
        }
    }

    private Button[] buttons = new Button[0];
    private int value = -1;
    private OnValueChangedListener listener;

    public SegmentedControl(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] entries = a.getTextArray(0);
        a.recycle();
        if (entries != null) {
            String[] elements = new String[entries.length];
            for (int i = 0; i < entries.length; i++) {
                elements[i] = entries[i].toString();
            }
            setElements(elements);
        }
    }

    public void setElements(String[] elements) {
        removeAllViews();
        buttons = new Button[elements.length];
        for (int i = 0; i < elements.length; i++) {
            final int position = i;
            Button button = new Button(getContext());
            button.setText(elements[i]);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == value) {
                        if (listener != null) {
                            listener.onValueReselected(position);
                        }
                    } else {
                        setValue(position, true);
                    }
                }
            });
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            buttons[i] = button;
        }
        showValue();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Selects a button.
     * @param notify whether the listener hears onValueChanged
     */
    public void setValue(int value, boolean notify) {
        this.value = value >= 0 && value < buttons.length ? value : -1;
        showValue();
        if (notify && listener != null && this.value >= 0) {
            listener.onValueChanged(this.value);
        }
    }

    private void showValue() {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setSelected(i == value);
            buttons[i].setActivated(i == value);
            buttons[i].setAlpha(i == value ? 1f : 0.6f);
        }
    }
}
