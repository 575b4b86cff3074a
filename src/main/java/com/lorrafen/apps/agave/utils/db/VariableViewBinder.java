/*
 * Inflates and binds one row view per controller variable into a container, picking one of three
 * presentations by a per-variable style preference: editable text fields, an on/off switch or a
 * slider, each in a regular and a favorite layout. bindVariable is the single entry point; it
 * dispatches to one of six private builders, which each prepend a layout, read views through a
 * ControlViewHolder, fill labels from the variable and preferences, then attach listeners. User
 * edits flow back through the variable's controller calls (initOnController, setOnController,
 * setBoolean), with ActionCallback results shown as toasts or feedback patterns. Text edits are
 * debounced on a Handler, and the optional EditingListener is told while an edit is pending.
 * Tapping a row or icon opens DetailsActivity with a shared-element transition, which needs the
 * context to be an Activity.
 */
package com.lorrafen.apps.agave.utils.db;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.DetailsActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.viewholder.ControlViewHolder;
import com.lorrafen.apps.agave.viewholder.NodeViewHolder;
import com.lorrafen.apps.agave.data.store.VariableDataSource;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.IsyVariable;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.icons.IconMapper;

public class VariableViewBinder {

    /**
     * Also used for strings and preferences; it is cast to Activity whenever a row is tapped, so
     * binding with a non-Activity context fails at tap time.
     */
    private final Context context;
    private final LayoutInflater inflater;
    private final VariableDataSource variableStore;
    private final IconMapper iconResolver;
    /**
     * Chooses the favorite layouts in bindVariable; in the regular editable row it also decides
     * whether the blank icon background is applied.
     */
    private final Boolean favorite;
    /**
     * May be null when the two-argument constructor is used; every use below is null-checked.
     */
    private final EditingListener listener;

    /**
     * Receives true while a debounced text edit is pending, and false once that edit is rejected
     * as invalid or the controller reports success or failure.
     */
    public interface EditingListener {
        void setEditing(boolean value);
    }

    /**
     * Builds a binder with no editing listener, so debounced edits notify no one.
     */
    public VariableViewBinder(Context context, boolean favorite) {
        this(context, null, favorite);
    }

    /**
     * Helpers are created once per binder, and every row it binds shares this context, listener
     * and favorite choice.
     */
    public VariableViewBinder(Context context, EditingListener listener, boolean favorite) {
        this.context = context;
        this.variableStore = new VariableDataSource(this.context);
        this.inflater = LayoutInflater.from(this.context);
        this.iconResolver = new IconMapper(this.context);
        this.favorite = favorite;
        this.listener = listener;
    }

    /**
     * Dispatches on the variable's stored style, which defaults to 0 when none is saved: 0 gives
     * editable fields, 1 a switch, 2 a slider, and any other value adds no view. Each call
     * prepends a new row, so binding twice into the same container leaves two rows.
     */
    public void bindVariable(ViewGroup container, NodeViewHolder nvh, final IsyVariable variable) {
        switch (AgavePrefs.getVariableStyle(variable.getKey(), 0, context)) {
            case 0:
                // Editable variable
                if(favorite)
                    addFavoriteEditableVariable(variable, container, nvh);
                else
                    addEditableVariable(variable, container, nvh);
                break;
            case 1:
                // Flag variable
                if(favorite)
                    addFavoriteToggleVariable(variable, container, nvh);
                else
                    addToggleVariable(variable, container, nvh);
                break;
            case 2:
                if(favorite)
                    addFavoriteSliderVariable(variable, container, nvh);
                else
                    addSliderVariable(variable, container, nvh);
                break;
        }
    }

    /**
     * Builds the regular editable row with two text fields, one for the init value and one for the
     * current value. Each field debounces typing and, after a pause, validates the text, stores it
     * on the variable and sends it to the controller.
     */
    private void addEditableVariable(final IsyVariable variable, ViewGroup container, NodeViewHolder nvh) {
        View child;

        // The compressed preference picks the smaller layout; the same preference later skips the
        // icon and timestamp, which are only set for the full layout.
        if(AgavePrefs.getBoolean2(context.getString(R.string.pref_compressed_variables_key), false, context)) {
            child = inflater.inflate(R.layout.item_variable_compressed, container, false);
        } else {
            child = inflater.inflate(R.layout.item_variable, container, false);
        }
        // Index 0 puts the new row above anything already in the container.
        container.addView(child, 0);

        // Views below are read through the caller's holder, not looked up in child.
        final ControlViewHolder viewHolder = new ControlViewHolder(nvh);

        // Padding is saved first because setBackgroundResource replaces a view's padding with the
        // new drawable's own; each background swap below restores these four values, and the
        // current-value field reuses the init field's padding.
        final int bottom = viewHolder.initValue.getPaddingBottom();
        final int left = viewHolder.initValue.getPaddingLeft();
        final int right = viewHolder.initValue.getPaddingRight();
        final int top = viewHolder.initValue.getPaddingTop();

        // The no-argument constructor binds to the calling thread's Looper, so both debounced
        // runnables run on the thread that called bindVariable.
        final Handler threadHandler = new Handler();

        // Runs 1500 ms after the last non-empty edit of the init field. Valid text restores the
        // normal background and is sent with initOnController; invalid text turns the field red
        // and clears the editing flag at once, sending nothing.
        final Runnable initRunnable = new Runnable(){
            public void run() {
                try {
                    if (variable.isValidFormat(viewHolder.initValue.getText().toString(), false)) {
                        viewHolder.initValue.setBackgroundResource(R.drawable.flora_valve_bg);
                        viewHolder.initValue.setPadding(left,top,right,bottom);

                        // toControllerFormat must yield a plain integer string; otherwise parseInt
                        // throws, the catch below swallows it, nothing is sent and the editing
                        // flag set by the watcher is left on.
                        variable.setInitValue(Integer.parseInt(variable.toControllerFormat(viewHolder.initValue.getText().toString())));

                        // Both outcomes end the editing state; only the toast text differs, and
                        // failure also plays the feedback pattern on the init field.
                        variable.initOnController(new ActionCallback() {
                            @Override
                            public void onSuccess() {
                                Toast.makeText(context, "Init Value Saved", Toast.LENGTH_SHORT).show();
                                if (listener != null) listener.setEditing(false);
                            }

                            @Override
                            public void onFailure() {
                                ButtonFeedback.getInstance(context).playPatternFeedback(viewHolder.initValue);
                                Toast.makeText(context, "Init Value Failed", Toast.LENGTH_SHORT).show();
                                if (listener != null) listener.setEditing(false);
                            }
                        });
                    } else {
                        if (listener != null) listener.setEditing(false);
                        viewHolder.initValue.setBackgroundResource(R.drawable.flora_valve_red_bg);
                        viewHolder.initValue.setPadding(left,top,right,bottom);
                    }
                }catch (NumberFormatException e) {
                    // The stack trace is printed only while the application's paused flag is set;
                    // otherwise the exception is dropped silently.
                    if(AgaveApplication.getInstance().paused)
                        e.printStackTrace();
                }
            }
        };

        // Same flow as initRunnable but for the current-value field: it stores with setValue and
        // sends with setOnController, and a failed send plays the pattern on the init field and
        // shows no toast.
        final Runnable currentRunnable = new Runnable(){
            public void run() {
                try {
                    if (variable.isValidFormat(viewHolder.currentValue.getText().toString(), false)) {

                        viewHolder.currentValue.setBackgroundResource(R.drawable.flora_valve_bg);
                        viewHolder.currentValue.setPadding(left,top,right,bottom);

                        variable.setValue(Integer.parseInt(variable.toControllerFormat(viewHolder.currentValue.getText().toString())));

                        variable.setOnController(new ActionCallback() {
                            @Override
                            public void onSuccess() {
                                Toast.makeText(context, "Current Value Saved", Toast.LENGTH_SHORT).show();
                                if (listener != null) listener.setEditing(false);
                            }

                            @Override
                            public void onFailure() {
                                ButtonFeedback.getInstance(context).playPatternFeedback(viewHolder.initValue);
                                if (listener != null) listener.setEditing(false);
                            }
                        });
                    } else {
                        if (listener != null) listener.setEditing(false);
                        viewHolder.currentValue.setBackgroundResource(R.drawable.flora_valve_red_bg);
                        viewHolder.currentValue.setPadding(left,top,right,bottom);
                    }
                }catch (NumberFormatException e) {
                    if(AgaveApplication.getInstance().paused)
                        e.printStackTrace();
                }
            }
        };

        viewHolder.name.setText(variable.getName());

        if (!AgavePrefs.getBoolean2(context.getString(R.string.pref_compressed_variables_key), false, context)) {
            // The icon key is type and id joined by an underscore, the same string passed as the
            // Node extra when the row is tapped.
            viewHolder.image.setImageResource(iconResolver.getIconForSpecialCode(variable.getType() + "_" + variable.getId(), 9997));
            // Favorite binders keep whatever background the image already has.
            if(!favorite)
                viewHolder.image.setBackgroundResource(R.drawable.icon_blank);
        }

        // Tapping anywhere on the row opens DetailsActivity for this variable.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ButtonFeedback.getInstance(context).playClickFeedback(viewHolder.itemView);
                Intent intent;

                intent = new Intent(context, DetailsActivity.class);
                // DetailsActivity gets the variable as its Node extra; for example type 2 and id 7
                // give "2_7".
                intent.putExtra("Node" , variable.getType() + "_" + variable.getId());

                // On Lollipop and later the icon is shared under the name nodeImageTrans, and the
                // status and navigation bar backgrounds are paired with their framework transition
                // names.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && viewHolder.image != null) {
                    android.support.v4.util.Pair<View, String> pair1 = android.support.v4.util.Pair.create((View) viewHolder.image, "nodeImageTrans");

                    // Casting context to Activity throws ClassCastException if the binder was
                    // built with a non-Activity context.
                    View statusBar = ((Activity) context).findViewById(android.R.id.statusBarBackground);
                    View navigationBar = ((Activity) context).findViewById(android.R.id.navigationBarBackground);

                    android.support.v4.util.Pair<View, String> pair2 = android.support.v4.util.Pair.create(statusBar, "android:status:background");
                    android.support.v4.util.Pair<View, String> pair3 = android.support.v4.util.Pair.create(navigationBar, "android:navigation:background");

                    android.support.v4.app.ActivityOptionsCompat options;

                    // If building options with all three pairs throws, the transition falls back
                    // to sharing only the icon.
                    try {
                        options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, pair1, pair2, pair3);
                    } catch (Exception e) {
                        options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, pair1);
                    }

                    context.startActivity(intent, options.toBundle());
                } else {
                    // Below Lollipop, or when there is no image view, no shared elements are
                    // passed.
                    android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context);

                    context.startActivity(intent, options.toBundle());
                }
            }
        });

        // The text is set before the watcher is added, so this initial fill never schedules a
        // send. The format comes from the precision: precision 2 gives "%.2f", so a scaled base
        // value of 21.5 shows as "21.50".
        viewHolder.initValue.setText(String.format("%." + variable.getPrecision() + "f", variable.getScaledBaseValue()));
        viewHolder.initValue.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Empty text is ignored: clearing the field neither cancels a pending send nor
                    // schedules a new one.
                    if(!s.toString().equals("")) {
                        // Removing before reposting restarts the 1500 ms timer on each keystroke,
                        // so typing "7" then "5" quickly sends once, as "75", 1.5 s after the last
                        // key.
                        threadHandler.removeCallbacks(initRunnable);
                        if (listener != null) listener.setEditing(true);
                        threadHandler.postDelayed(initRunnable, 1500);
                    }
                }catch(NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Filled from the scaled current value, while the init field above uses the scaled base
        // value.
        viewHolder.currentValue.setText(String.format("%." + variable.getPrecision() + "f", variable.getScaledValue()));
        viewHolder.currentValue.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Same debounce as the init field, but with its own runnable, so the two
                    // fields' timers run independently.
                    if(!s.toString().equals("")) {
                        threadHandler.removeCallbacks(currentRunnable);
                        if (listener != null) listener.setEditing(true);
                        threadHandler.postDelayed(currentRunnable, 1500);
                    }
                }catch(NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Only the full layout gets the last-update time.
        if (!AgavePrefs.getBoolean2(context.getString(R.string.pref_compressed_variables_key), false, context))
            viewHolder.lastUpdate.setText(FileTools.formatTimestamp(variable.getTimestamp()));
    }

    /**
     * Builds the favorite editable row, which shows the current value and timestamp as text only,
     * with no input fields; only the icon, not the whole row, opens details.
     */
    private void addFavoriteEditableVariable(final IsyVariable variable, ViewGroup container, NodeViewHolder nvh) {
        View child = inflater.inflate(R.layout.item_favorite_variable_normal, container, false);
        container.addView(child, 0);

        final ControlViewHolder viewHolder = new ControlViewHolder(nvh);

        viewHolder.name.setText(variable.getName());

        // Favorite rows look up the icon by getKey() rather than by type and id.
        viewHolder.image.setImageResource(iconResolver.getIconForSpecialCode(variable.getKey(), 9997));
        viewHolder.image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ButtonFeedback.getInstance(context).playClickFeedback(viewHolder.image);
                Intent intent;

                intent = new Intent(context, DetailsActivity.class);
                intent.putExtra("Node", variable.getType() + "_" + variable.getId());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && viewHolder.image != null) {
                    android.support.v4.util.Pair<View, String> pair1 = android.support.v4.util.Pair.create((View) viewHolder.image, "nodeImageTrans");

                    View statusBar = ((Activity) context).findViewById(android.R.id.statusBarBackground);
                    View navigationBar = ((Activity) context).findViewById(android.R.id.navigationBarBackground);

                    android.support.v4.util.Pair<View, String> pair2 = android.support.v4.util.Pair.create(statusBar, "android:status:background");
                    android.support.v4.util.Pair<View, String> pair3 = android.support.v4.util.Pair.create(navigationBar, "android:navigation:background");

                    android.support.v4.app.ActivityOptionsCompat options;

                    try {
                        options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, pair1, pair2, pair3);
                    } catch(Exception e) {
                        options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, pair1);
                    }

                    context.startActivity(intent, options.toBundle());
                } else {
                    android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context);

                    context.startActivity(intent, options.toBundle());
                }
            }
        });

        // Shown at the variable's precision, e.g. precision 1 and scaled value 3.25 display
        // through "%.1f".
        viewHolder.currentStatus.setText(String.format("%." + variable.getPrecision() + "f", variable.getScaledValue()));

        viewHolder.lastUpdate.setText(FileTools.formatTimestamp(variable.getTimestamp()));
    }

    /**
     * Builds the regular switch row; the switch sends a boolean to the controller, and any
     * positive stored value counts as on.
     */
    private void addToggleVariable(final IsyVariable variable, ViewGroup container, NodeViewHolder nvh) {
        View child;

        if(AgavePrefs.getBoolean2(context.getString(R.string.pref_compressed_variables_key), false, context)) {
            child = inflater.inflate(R.layout.item_variable_toggle_compressed, container, false);
        } else {
            child = inflater.inflate(R.layout.item_variable_toggle, container, false);
        }
        container.addView(child, 0);

        final ControlViewHolder viewHolder = new ControlViewHolder(nvh);

        viewHolder.name.setText(variable.getName());

        if (!AgavePrefs.getBoolean2(context.getString(R.string.pref_compressed_variables_key), false, context)) {
            viewHolder.image.setImageResource(iconResolver.getIconForSpecialCode(variable.getKey(), 9997));
            viewHolder.image.setBackgroundResource(R.drawable.icon_blank);
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ButtonFeedback.getInstance(context).playClickFeedback(viewHolder.itemView);
                Intent intent;

                intent = new Intent(context, DetailsActivity.class);
                intent.putExtra("Node", variable.getType() + "_" + variable.getId());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && viewHolder.image != null) {
                    android.support.v4.util.Pair<View, String> pair1 = android.support.v4.util.Pair.create((View) viewHolder.image, "nodeImageTrans");

                    View statusBar = ((Activity) context).findViewById(android.R.id.statusBarBackground);
                    View navigationBar = ((Activity) context).findViewById(android.R.id.navigationBarBackground);

                    android.support.v4.util.Pair<View, String> pair2 = android.support.v4.util.Pair.create(statusBar, "android:status:background");
                    android.support.v4.util.Pair<View, String> pair3 = android.support.v4.util.Pair.create(navigationBar, "android:navigation:background");

                    android.support.v4.app.ActivityOptionsCompat options;

                    try {
                        options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, pair1, pair2, pair3);
                    } catch(Exception e) {
                        options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, pair1);
                    }

                    context.startActivity(intent, options.toBundle());
                } else {
                    android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context);

                    context.startActivity(intent, options.toBundle());
                }
            }
        });

        // Values above 0 show the per-variable on label (status_on by default); 0 and negative
        // values show the off label.
        if(variable.getValue() > 0) {
            viewHolder.currentStatus.setText(AgavePrefs.getOnStatus(variable.getKey(), context.getString(R.string.status_on), context));
            // setChecked runs before the listener is added, so setting the initial state sends
            // nothing back.
            viewHolder.onOffSwitch.setChecked(true);
        } else {
            viewHolder.currentStatus.setText(AgavePrefs.getOffStatus(variable.getKey(), context.getString(R.string.status_off), context));
            viewHolder.onOffSwitch.setChecked(false);
        }

        // The click feedback plays on every change, but setBoolean is only called while the switch
        // is pressed, so programmatic setChecked calls on this view send nothing to the
        // controller.
        viewHolder.onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ButtonFeedback.getInstance(context).playClickFeedback(viewHolder.onOffSwitch);
                if(buttonView.isPressed()) {
                    variable.setBoolean(isChecked, new ActionCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                            // A failed send plays the pattern on the switch; the switch keeps its
                            // new position and the status label is not changed here.
                            ButtonFeedback.getInstance(context).playPatternFeedback(viewHolder.onOffSwitch);
                        }
                    });
                }
            }
        });

        if (!AgavePrefs.getBoolean2(context.getString(R.string.pref_compressed_variables_key), false, context))
            viewHolder.lastUpdate.setText(FileTools.formatTimestamp(variable.getTimestamp()));
    }

    /**
     * Favorite switch row: same state and send logic as the regular one, but the icon is looked up
     * by getKey(), only the icon opens details, and no timestamp is shown.
     */
    private void addFavoriteToggleVariable(final IsyVariable variable, ViewGroup container, NodeViewHolder nvh) {
        View child = inflater.inflate(R.layout.item_favorite_variable_toggle, container, false);
        container.addView(child, 0);

        final ControlViewHolder viewHolder = new ControlViewHolder(nvh);

        viewHolder.name.setText(variable.getName());

        viewHolder.image.setImageResource(iconResolver.getIconForSpecialCode(variable.getKey(), 9997));
        viewHolder.image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ButtonFeedback.getInstance(context).playClickFeedback(viewHolder.image);
                Intent intent;

                intent = new Intent(context, DetailsActivity.class);
                intent.putExtra("Node", variable.getType() + "_" + variable.getId());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && viewHolder.image != null) {
                    android.support.v4.util.Pair<View, String> pair1 = android.support.v4.util.Pair.create((View) viewHolder.image, "nodeImageTrans");

                    View statusBar = ((Activity) context).findViewById(android.R.id.statusBarBackground);
                    View navigationBar = ((Activity) context).findViewById(android.R.id.navigationBarBackground);

                    android.support.v4.util.Pair<View, String> pair2 = android.support.v4.util.Pair.create(statusBar, "android:status:background");
                    android.support.v4.util.Pair<View, String> pair3 = android.support.v4.util.Pair.create(navigationBar, "android:navigation:background");

                    android.support.v4.app.ActivityOptionsCompat options;

                    try {
                        options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, pair1, pair2, pair3);
                    } catch(Exception e) {
                        options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, pair1);
                    }

                    context.startActivity(intent, options.toBundle());
                } else {
                    android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context);

                    context.startActivity(intent, options.toBundle());
                }
            }
        });

        if(variable.getValue() > 0) {
            viewHolder.currentStatus.setText(AgavePrefs.getOnStatus(variable.getKey(), context.getString(R.string.status_on), context));
            viewHolder.onOffSwitch.setChecked(true);
        } else {
            viewHolder.currentStatus.setText(AgavePrefs.getOffStatus(variable.getKey(), context.getString(R.string.status_off), context));
            viewHolder.onOffSwitch.setChecked(false);
        }

        viewHolder.onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ButtonFeedback.getInstance(context).playClickFeedback(viewHolder.onOffSwitch);
                // isPressed filters out changes not made by a touch, as in the regular switch row.
                if(buttonView.isPressed()) {
                    variable.setBoolean(isChecked, new ActionCallback() {

                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                            ButtonFeedback.getInstance(context).playPatternFeedback(viewHolder.onOffSwitch);
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the regular slider row. The SeekBar works in offsets from the stored minimum:
     * progress 0 stands for the minimum, and the raw value is progress plus min.
     */
    private void addSliderVariable(final IsyVariable variable, ViewGroup container, NodeViewHolder nvh) {
        View child;

        if(AgavePrefs.getBoolean2(context.getString(R.string.pref_compressed_variables_key), false, context)) {
            child = inflater.inflate(R.layout.item_variable_slider_compressed, container, false);
        } else {
            child = inflater.inflate(R.layout.item_variable_slider, container, false);
        }
        container.addView(child, 0);

        final ControlViewHolder viewHolder = new ControlViewHolder(nvh);

        viewHolder.name.setText(variable.getName());

        if (!AgavePrefs.getBoolean2(context.getString(R.string.pref_compressed_variables_key), false, context)) {
            viewHolder.image.setImageResource(iconResolver.getIconForSpecialCode(variable.getType() + "_" + variable.getId(), 9997));
            viewHolder.image.setBackgroundResource(R.drawable.icon_blank);
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ButtonFeedback.getInstance(context).playClickFeedback(viewHolder.itemView);
                Intent intent;

                intent = new Intent(context, DetailsActivity.class);
                intent.putExtra("Node", variable.getType() + "_" + variable.getId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && viewHolder.image != null) {
                    android.support.v4.util.Pair<View, String> pair1 = android.support.v4.util.Pair.create((View) viewHolder.image, "nodeImageTrans");

                    View statusBar = ((Activity) context).findViewById(android.R.id.statusBarBackground);
                    View navigationBar = ((Activity) context).findViewById(android.R.id.navigationBarBackground);

                    android.support.v4.util.Pair<View, String> pair2 = android.support.v4.util.Pair.create(statusBar, "android:status:background");
                    android.support.v4.util.Pair<View, String> pair3 = android.support.v4.util.Pair.create(navigationBar, "android:navigation:background");

                    android.support.v4.app.ActivityOptionsCompat options;

                    try {
                        options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, pair1, pair2, pair3);
                    } catch(Exception e) {
                        options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, pair1);
                    }

                    context.startActivity(intent, options.toBundle());
                } else {
                    android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context);

                    context.startActivity(intent, options.toBundle());
                }
            }
        });

        // Raw, unscaled value shown first; if setMax or setProgress below changes the progress,
        // onProgressChanged replaces it with scaled text.
        viewHolder.currentStatus.setText(variable.getValue() + "");

        // The listener is added before setMax and setProgress, so those setup calls can fire
        // onProgressChanged too.
        viewHolder.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is only sent when the touch ends; dragging just updates the label.
                viewHolder.currentStatus.setText(String.format("%." + variable.getPrecision() + "f", variable.toScaled(seekBar.getProgress() + AgavePrefs.getVariableMin(variable.getKey(), 0, context))));
                // Example: min 10 and progress 15 store 25 on the variable and send 25 to the
                // controller.
                variable.setValue(seekBar.getProgress() + AgavePrefs.getVariableMin(variable.getKey(), 0, context));
                // Both outcomes are ignored, so the thumb and label keep the user's position
                // whether or not the send succeeds.
                variable.setOnController(new ActionCallback() {

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // The label tracks the thumb: with min 10, progress 0 shows toScaled(10) at the
                // variable's precision.
                viewHolder.currentStatus.setText(String.format("%." + variable.getPrecision() + "f", variable.toScaled(progress + AgavePrefs.getVariableMin(variable.getKey(), 0, context))));
            }
        });

        // Range length is max minus min. Max defaults to the controller form of "100" parsed as an
        // int, min to 0; for example stored min 10 and max 50 give setMax(40).
        viewHolder.slider.setMax(AgavePrefs.getVariableMax(variable.getKey(), Integer.parseInt(variable.toControllerFormat("100")), context) - AgavePrefs.getVariableMin(variable.getKey(), 0, context));

        // Moves the thumb only when it disagrees with the value; e.g. value 25 with min 10 sets
        // progress 15. SeekBar clamps progress to 0..max, so values outside min..max pin the thumb
        // to an end.
        if(viewHolder.slider.getProgress() + AgavePrefs.getVariableMin(variable.getKey(), 0, context) != variable.getValue()) {
            viewHolder.slider.setProgress(variable.getValue() - AgavePrefs.getVariableMin(variable.getKey(), 0, context));
        }

        // Endpoint labels show the stored min and max passed through toScaled, at the variable's
        // precision.
        viewHolder.minimumValue.setText(String.format("%." + variable.getPrecision() + "f", variable.toScaled(AgavePrefs.getVariableMin(variable.getKey(), 0, context))));
        viewHolder.maximumValue.setText(String.format("%." + variable.getPrecision() + "f", variable.toScaled(AgavePrefs.getVariableMax(variable.getKey(), 0, context))));

        if (!AgavePrefs.getBoolean2(context.getString(R.string.pref_compressed_variables_key), false, context))
            viewHolder.lastUpdate.setText(FileTools.formatTimestamp(variable.getTimestamp()));
    }

    /**
     * Favorite slider row: same offset scheme and send-on-release as the regular slider, but the
     * icon is looked up by getKey(), only the icon opens details, the first label is already
     * scaled, and no timestamp is shown.
     */
    private void addFavoriteSliderVariable(final IsyVariable variable, ViewGroup container, NodeViewHolder nvh) {
        View child = inflater.inflate(R.layout.item_favorite_variable_slider, container, false);
        container.addView(child, 0);

        final ControlViewHolder viewHolder = new ControlViewHolder(nvh);

        viewHolder.name.setText(variable.getName());

        viewHolder.image.setImageResource(iconResolver.getIconForSpecialCode(variable.getKey(), 9997));
        viewHolder.image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ButtonFeedback.getInstance(context).playClickFeedback(viewHolder.image);
                Intent intent;

                intent = new Intent(context, DetailsActivity.class);
                intent.putExtra("Node", variable.getType() + "_" + variable.getId());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && viewHolder.image != null) {
                    android.support.v4.util.Pair<View, String> pair1 = android.support.v4.util.Pair.create((View) viewHolder.image, "nodeImageTrans");

                    View statusBar = ((Activity) context).findViewById(android.R.id.statusBarBackground);
                    View navigationBar = ((Activity) context).findViewById(android.R.id.navigationBarBackground);

                    android.support.v4.util.Pair<View, String> pair2 = android.support.v4.util.Pair.create(statusBar, "android:status:background");
                    android.support.v4.util.Pair<View, String> pair3 = android.support.v4.util.Pair.create(navigationBar, "android:navigation:background");

                    android.support.v4.app.ActivityOptionsCompat options;

                    try {
                        options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, pair1, pair2, pair3);
                    } catch(Exception e) {
                        options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, pair1);
                    }

                    context.startActivity(intent, options.toBundle());
                } else {
                    android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context);

                    context.startActivity(intent, options.toBundle());
                }
            }
        });

        viewHolder.currentStatus.setText(String.format("%." + variable.getPrecision() + "f", variable.getScaledValue()));

        viewHolder.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                viewHolder.currentStatus.setText(String.format("%." + variable.getPrecision() + "f", variable.toScaled(seekBar.getProgress() + AgavePrefs.getVariableMin(variable.getKey(), 0, context))));
                // Stored raw value is progress plus min, e.g. progress 40 with min 0 stores 40.
                variable.setValue(seekBar.getProgress() + AgavePrefs.getVariableMin(variable.getKey(), 0, context));
                variable.setOnController(new ActionCallback() {

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                viewHolder.currentStatus.setText(String.format("%." + variable.getPrecision() + "f", variable.toScaled(progress + AgavePrefs.getVariableMin(variable.getKey(), 0, context))));
            }
        });

        // Here the max default is the literal 100, not passed through toControllerFormat; with no
        // stored limits this gives setMax(100).
        viewHolder.slider.setMax(AgavePrefs.getVariableMax(variable.getKey(), 100, context) - AgavePrefs.getVariableMin(variable.getKey(), 0, context));

        if(viewHolder.slider.getProgress() + AgavePrefs.getVariableMin(variable.getKey(), 0, context) != variable.getValue()) {
            // Same offset rule as the regular slider: value minus min becomes the progress.
            viewHolder.slider.setProgress(variable.getValue() - AgavePrefs.getVariableMin(variable.getKey(), 0, context));
        }

        viewHolder.minimumValue.setText(String.format("%." + variable.getPrecision() + "f", variable.toScaled(AgavePrefs.getVariableMin(variable.getKey(), 0, context))));
        viewHolder.maximumValue.setText(String.format("%." + variable.getPrecision() + "f", variable.toScaled(AgavePrefs.getVariableMax(variable.getKey(), 0, context))));
    }

}
