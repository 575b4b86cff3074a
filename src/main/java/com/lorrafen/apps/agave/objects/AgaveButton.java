/*
 * A text view styled to look like a button. Every constructor calls applyStyle, which sets
 * wrap-content layout params, centered text, the app text color, a drawable background,
 * density-scaled padding and, from Lollipop on, an elevation. The text size is replaced with the
 * app's button size only while it still equals a plain Button's default size, so a size given in
 * XML or a style is kept.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lorrafen.apps.agave.R;

public class AgaveButton extends AppCompatTextView {

    /**
     * Kept so applyStyle can build the comparison Button and resolve the text color.
     */
    final Context context;

    public AgaveButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        applyStyle();
    }

    public AgaveButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyStyle();
    }

    public AgaveButton(Context context) {
        super(context);
        this.context = context;
        applyStyle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void applyStyle() {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // A throwaway Button on the same context supplies the platform's default text size to
        // compare against.
        Button b = new Button(context);

        if (getTextSize() == b.getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.button_text_size));
        }

        // Each padding dimension is multiplied by density and rounded by adding 0.5 before the int
        // cast. For example, 8 at density 2 gives (int) 16.5 = 16.
        final float scale = getResources().getDisplayMetrics().density;

        setLayoutParams(params);
        setGravity(Gravity.CENTER);
        setTextColor(ContextCompat.getColor(context, R.color.text_color));
        setBackgroundResource(R.drawable.isy_button);
        setPadding(
                (int) (getResources().getDimension(R.dimen.button_text_padding_horizontal) * scale + 0.5f),
                (int) (getResources().getDimension(R.dimen.button_text_padding_vertical) * scale + 0.5f),
                (int) (getResources().getDimension(R.dimen.button_text_padding_horizontal) * scale + 0.5f),
                (int) (getResources().getDimension(R.dimen.button_text_padding_vertical) * scale + 0.5f));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(4f);
        }
    }
}
