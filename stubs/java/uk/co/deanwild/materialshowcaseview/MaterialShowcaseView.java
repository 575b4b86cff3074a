// Stand-in for MaterialShowcaseView (com.github.deano2390:MaterialShowcaseView, not served): an overlay added to
// the activity's decor view after its delay. It masks the screen in the mask colour with a round hole over the
// target, shows title, content and a dismiss button above or below the target, and blocks touches to the screen
// beneath. The dismiss button (or any touch, with dismissOnTouch) hides it. With a single-use id it is remembered
// (SharedPreferences) once dismissed and not shown again.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An overlay that masks the screen with a round hole over the target and shows the texts. In this
 * stub it appears and goes at once, where the library fades it in and out.
 */
public class MaterialShowcaseView extends FrameLayout {
    static final int DEFAULT_MASK_COLOUR = 0xDD000000;
    static final int DEFAULT_TEXT_COLOUR = 0xFFFFFFFF;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final LinearLayout textBox;
    private final TextView titleView;
    private final TextView contentView;
    private final TextView dismissView;
    private final float dp;
    private View target;
    private boolean dismissOnTouch;
    private long delay;
    private String singleUseId;
    private Activity activity;
    private Runnable onDismissed;

    public MaterialShowcaseView(Context context) {
        super(context);
        dp = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        maskPaint.setColor(DEFAULT_MASK_COLOUR);

        textBox = new LinearLayout(context);
        textBox.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (24 * dp);
        textBox.setPadding(pad, pad, pad, pad);
        titleView = textView(context, 22, true);
        contentView = textView(context, 16, false);
        dismissView = textView(context, 16, true);
        dismissView.setPadding(0, (int) (16 * dp), 0, 0);
        dismissView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        textBox.addView(titleView);
        textBox.addView(contentView);
        textBox.addView(dismissView);
        addView(textBox, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static TextView textView(Context context, int sp, boolean bold) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(DEFAULT_TEXT_COLOUR);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        view.setVisibility(GONE);
        return view;
    }

    private static void setText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
    }

    boolean hasTarget() {
        return target != null;
    }

    void setOnDismissed(Runnable onDismissed) {
        this.onDismissed = onDismissed;
    }

    /** Shows the overlay after the delay; false if it is single-use and was seen already. */
    boolean show(Activity activity) {
        if (singleUseId != null && prefs(activity).getBoolean("fired:" + singleUseId, false)) {
            return false;
        }
        this.activity = activity;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                attach();
            }
        }, delay);
        return true;
    }

    private void attach() {
        if (activity.isFinishing() || getParent() != null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The text goes below a target in the upper half of the screen, above one in the lower half.
        LayoutParams params = (LayoutParams) textBox.getLayoutParams();
        Rect hole = targetRect(decor);
        params.topMargin = 0;
        params.bottomMargin = 0;
        if (hole == null) {
            params.gravity = Gravity.CENTER_VERTICAL;
        } else if (hole.centerY() < decor.getHeight() / 2) {
            params.gravity = Gravity.TOP;
            params.topMargin = hole.bottom;
        } else {
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = decor.getHeight() - hole.top;
        }
        textBox.setLayoutParams(params);
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The target's bounds in the coordinates of the given view, or null if it is not laid out. */
    private Rect targetRect(View in) {
        if (target == null || target.getWidth() == 0 || target.getHeight() == 0) {
            return null;
        }
        int[] at = new int[2];
        int[] origin = new int[2];
        target.getLocationInWindow(at);
        in.getLocationInWindow(origin);
        int left = at[0] - origin[0];
        int top = at[1] - origin[1];
        return new Rect(left, top, left + target.getWidth(), top + target.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        maskPath.reset();
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        Rect hole = targetRect(this);
        if (hole != null) {
            float radius = Math.max(hole.width(), hole.height()) / 2f + 8 * dp;
            maskPath.addCircle(hole.exactCenterX(), hole.exactCenterY(), radius, Path.Direction.CW);
        }
        canvas.drawPath(maskPath, maskPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissOnTouch && event.getActionMasked() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }

    /** Removes the overlay; if it was showing, it counts as seen and the sequence goes on. */
    public void hide() {
        // Here the view is taken away at once; the library plays a fade-out before it removes the
        // overlay and reports the dismissal.
        handler.removeCallbacksAndMessages(null);
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        parent.removeView(this);
        if (singleUseId != null) {
            prefs(activity).edit().putBoolean("fired:" + singleUseId, true).apply();
        }
        Runnable next = onDismissed;
        onDismissed = null;
        if (next != null) {
            next.run();
        }
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setTitleText(CharSequence text) {
            setText(view.titleView, text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            setText(view.contentView, text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            setText(view.dismissView, text);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.maskPaint.setColor(colour);
            return this;
        }

        public Builder setContentTextColor(int colour) {
            view.contentView.setTextColor(colour);
            return this;
        }

        public Builder setDismissTextColor(int colour) {
            view.dismissView.setTextColor(colour);
            return this;
        }

        public Builder setDelay(int delayMillis) {
            view.delay = delayMillis;
            return this;
        }

        /** Shows this showcase only once: the id is remembered when it is dismissed. */
        public Builder singleUse(String showcaseId) {
            view.singleUseId = showcaseId;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }

        public MaterialShowcaseView show() {
            view.show(activity);
            return view;
        }
    }
}
