/*
 * Shows and controls one Elk output: it reads the output id from the hosting activity's intent,
 * loads the output status and its zone through ElkDataSource, and lets the user switch it on or
 * off, hold a momentary button, set an auto-off timer, rename it and customise its on/off labels
 * kept in AgavePrefs. onActivityCreated wires every view and listener once, and updateUI rebuilds
 * the output and node fields from the data source and repaints. updateUI runs after creation, on
 * resume, on refresh and after each preference the user changes. The click, touch and dialog
 * handlers all read the shared output and node fields, so updateUI must have run before any of
 * them fires. The timer dialog and the picker callbacks share timeoutSeconds and the four picker
 * fields.
 */
package com.lorrafen.apps.agave.elk;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.DetailsActivity;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.ElkDataSource;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.AgaveNumberPicker;
import com.lorrafen.apps.agave.objects.ElkOutputNode;
import com.lorrafen.apps.agave.objects.TimeSpan;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.ShowcaseHelper;
import com.lorrafen.apps.agave.utils.ViewExpandUtils;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.model.data.elk.ElkObjectType;
import com.lorrafen.apps.agaveshared.model.data.elk.Zone;

/**
 * The fragment is itself the listener for the switch area's clicks and for the timer pickers'
 * value, scroll and selection events. Through Refreshable, outside code can ask it to reload the
 * output and repaint.
 */
public class ElkOutputDetailFragment extends Fragment implements
        View.OnClickListener, NumberPicker.OnScrollListener,
        NumberPicker.OnValueChangeListener, Refreshable, AgaveNumberPicker.OnSelectionChangedListener {
    /**
     * delayHandler and saveNameTask debounce renames: each keystroke reposts the same task, so
     * only the last edit within a second is saved.
     */
    private Handler delayHandler;
    private Runnable saveNameTask;
    private EditText customNameEdit;
    private IconMapper iconLoader;
    private ElkDataSource outputManager;
    /**
     * Id string taken from the "ELK_Output" extra and parsed with Integer.parseInt wherever a
     * number is needed; while it is null, updateUI loads nothing.
     */
    private String outputId;
    private View optionsView;
    private TextView optionsButton, saveOptionsButton;
    /**
     * Field that receives focus so the name field and others lose it, for example after a refresh
     * or a tap on the switch area.
     */
    private EditText focusBlock;
    /**
     * output and node are replaced with fresh objects on every updateUI call, so handlers always
     * act on the most recent load.
     */
    private ElkOutputNode output;
    private Zone node;
    private TextView nodeStatus;
    private ImageView nodeImage;
    private TextView statusOnView;
    private TextView statusOffView;
    private TextView buttonOnView;
    private TextView buttonOffView;
    private TextView onButton;
    private TextView offButton;
    private CheckBox alwaysShowCheck;
    private View switchComponents;

    private CheckBox useTimeoutCheck;
    private View timeoutLayout;
    private TextView timeoutDisplay;
    /**
     * Seconds the timer dialog will save on Continue, seeded from preferences when the dialog
     * opens and recomputed in onSelectionChanged.
     */
    private int timeoutSeconds;

    private TextView momentaryButton;
    private TextView timeoutButton;
    /**
     * Posts each picker's own runnable once that picker has been idle for 200 ms.
     */
    private final Handler pickerHandler = new Handler();
    private int scrollState;
    private AgaveNumberPicker daysPicker, hoursPicker, minsPicker, secsPicker;
    /**
     * Reference to this fragment for use inside anonymous classes, where this would mean the inner
     * listener instead.
     */
    private ElkOutputDetailFragment fragment;

    /**
     * Inflates the layout without attaching it to the container; the views are looked up later, in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        return inflater.inflate(R.layout.fragment_elk_outputs, container,
                false);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * All wiring happens only when the intent carries extras; without them no listeners are set
     * and updateUI leaves the screen untouched because outputId stays null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("Elk Output Details");

        fragment = this;
        outputManager = new ElkDataSource(getActivity());

        // Views are found through the activity rather than the fragment's own root, so every id
        // must resolve in the activity's view hierarchy.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            outputId = extras.getString("ELK_Output");
            nodeImage = getActivity().findViewById(R.id.nodeImage);
            nodeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).
                            playClickFeedback(nodeImage);
                    Intent intent = new Intent(getActivity(),
                            DetailsActivity.class);
                    // The icon key is the prefix plus the raw id string, for example "elk_output3"
                    // for id "3".
                    intent.putExtra("NodeIcon", "elk_output"
                            + outputId);
                    startActivity(
                            intent,
                            ActivityOptionsCompat
                                    .makeSceneTransitionAnimation(getActivity())
                                    .toBundle());
                }
            });

            switchComponents = getActivity().findViewById(R.id.switch_components);
            switchComponents.setOnClickListener(this);

            timeoutLayout = getActivity().findViewById(R.id.timeout_layout);
            timeoutDisplay = getActivity().findViewById(R.id.elk_timeout_display);

            focusBlock = (EditText) getActivity()
                    .findViewById(R.id.focusblock);

            nodeStatus = getActivity().findViewById(R.id.nodeStatus);
            alwaysShowCheck = getActivity().findViewById(R.id.elk_always_show);
            useTimeoutCheck = getActivity().findViewById(R.id.elk_output_use_timeout);
            useTimeoutCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // Only presses by the user are persisted; updateUI calling setChecked also
                    // reaches this listener, but the button is not pressed then, so no write or
                    // repaint loop starts.
                    if (buttonView.isPressed()) {
                        // Preferences for the timeout are keyed by the output position as a
                        // string, which needs output set by an earlier updateUI.
                        AgavePrefs.setElkOutputUseTimeout(String.valueOf(output.position), isChecked, getActivity());
                        updateUI();
                    }
                }
            });
            customNameEdit = (EditText) getActivity()
                    .findViewById(R.id.nodeCustomName);
            optionsButton = getActivity().findViewById(R.id.btnOptions);
            saveOptionsButton = getActivity().findViewById(R.id.btnSaveOptions);
            optionsView = getActivity().findViewById(R.id.optionsview);
            statusOnView = getActivity().findViewById(R.id.nodeStatusOn);
            statusOffView = (TextView) getActivity()
                    .findViewById(R.id.nodeStatusOff);
            buttonOnView = getActivity().findViewById(
                    R.id.nodeButtonOn);
            buttonOffView = getActivity().findViewById(
                    R.id.nodeButtonOff);

            delayHandler = new Handler();
            // Runs one second after the last name edit; it skips the save when the text already
            // matches the node's display name, otherwise it stores the text on the node and
            // persists it through output.save.
            saveNameTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!customNameEdit.getText().toString()
                                .equals(node.getDisplayName())) {
                            node.setDisplayName(customNameEdit
                                    .getText().toString());
                            output.save(node, new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    // An emptied name moves focus to focusBlock once the save
                                    // succeeds.
                                    if (customNameEdit.getText()
                                            .toString().equals("")) {
                                        focusBlock.requestFocus();
                                    }
                                    // Any exception from showing the toast is swallowed, so the
                                    // saved name stands regardless.
                                    try {
                                        Toast.makeText(
                                                getActivity(),
                                                "Name Saved",
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    } catch (Exception e) {

                                    }
                                }

                                @Override
                                public void onFailure() {

                                }
                            });
                        }
                    } catch (NumberFormatException ex) {
                        // The stack trace is printed only while the application instance reports
                        // itself as paused.
                        if (AgaveApplication.getInstance().paused) {
                            ex.printStackTrace();
                        }
                    }
                }
            };

            onButton = getActivity().findViewById(R.id.btnOn);
            onButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).
                            playClickFeedback(onButton);
                    // Timer 0 is sent when the timeout box is unchecked; with it checked and, say,
                    // 90 seconds stored for this position, the output is turned on with 90.
                    int timer = 0;
                    if (useTimeoutCheck.isChecked()) {
                        timer = AgavePrefs.getElkOutputTimeout(String.valueOf(output.position), getActivity());
                    }
                    // Success needs no handling here; a failure only plays the error vibration
                    // pattern on the button.
                    output.turnOn(timer, new ActionCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                            ButtonFeedback.getInstance(getActivity())
                                    .playPatternFeedback(onButton);
                        }
                    });
                }
            });
            offButton = getActivity().findViewById(R.id.btnOff);
            offButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).
                            playClickFeedback(offButton);
                    output.turnOff(new ActionCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                            ButtonFeedback.getInstance(getActivity())
                                    .playPatternFeedback(offButton);
                        }
                    });
                }
            });

            momentaryButton = getActivity().findViewById(R.id.btn_momentary);
            // Slot 0 holds the press point and slot 1 the latest move point; an array is used so
            // the anonymous listener can write into a final local.
            final Point coords[] = new Point[2];
            momentaryButton.setOnTouchListener(new View.OnTouchListener() {
                // Returning true on DOWN makes this view the target for the rest of the gesture,
                // so the following move and up events keep arriving here.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Release or cancel always sends off, even when sliding away already turned the
                    // output off.
                    if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        AgaveLogger.debug("FragmentElkOutputDetail", "UP");

                        momentaryButton.setSelected(false);

                        output.turnOff(new ActionCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure() {
                                ButtonFeedback.getInstance(getActivity())
                                        .playPatternFeedback(momentaryButton);
                            }
                        });
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        AgaveLogger.debug("FragmentElkOutputDetail", "DOWN");

                        coords[0] = new Point((int)event.getX(), (int)event.getY());

                        momentaryButton.setSelected(true);
                        // Turning on is sent only when the output reads state 0; pressing an
                        // output that is already on sends nothing, though the release still sends
                        // off.
                        if (output.getState() == 0) {
                            output.turnOn(new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onFailure() {
                                    ButtonFeedback.getInstance(getActivity())
                                            .playPatternFeedback(momentaryButton);
                                }
                            });
                        }
                        return true;
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            coords[1] = new Point((int)event.getX(), (int)event.getY());

                            // Releasing the momentary output once the finger slides off the button
                            double distance = Math.sqrt(Math.pow(coords[0].x - coords[1].x, 2) + Math.pow(coords[0].y - coords[1].y, 2));
                            // Distance is measured in the event's pixel coordinates from the press
                            // point. Pressing at (10,10) and moving to (40,50) gives exactly 50,
                            // so the output stays on; moving to (41,50) gives about 50.6 and sends
                            // off. The selected check makes the off go out once per drag.
                            if (distance > 50 && momentaryButton.isSelected()) {
                                momentaryButton.setSelected(false);
                                output.turnOff(new ActionCallback() {
                                    @Override
                                    public void onSuccess() {
                                    }

                                    @Override
                                    public void onFailure() {
                                        ButtonFeedback.getInstance(getActivity())
                                                .playPatternFeedback(momentaryButton);
                                    }
                                });
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });

            timeoutButton = getActivity().findViewById(R.id.btn_timeout);
            timeoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the auto-off timer dialog from the timeout stored for this output's
                    // position, seeding timeoutSeconds with that same stored value.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View digitalClock = inflater.inflate(R.layout.fragment_elk_output_timer_off, null);
                    final int timeout = AgavePrefs.getElkOutputTimeout(String.valueOf(output.position), getActivity());
                    timeoutSeconds = timeout;
                    // TimeSpan splits the stored seconds into the day, hour, minute and second
                    // values shown on the four pickers.
                    TimeSpan ts = new TimeSpan(timeout);
                    daysPicker = digitalClock.findViewById(R.id.number_picker_days);
                    int days = ts.getDays();
                    if (daysPicker != null) {
                        daysPicker.setValue(days);
                        daysPicker.setDescendantFocusability(
                                NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                        // fragment is passed instead of this because here this is the anonymous
                        // click listener.
                        daysPicker.setOnValueChangedListener(fragment);
                        daysPicker.setOnScrollListener(fragment);
                        daysPicker.setOnSelectionChangedListener(fragment);
                    }
                    int hours = ts.getHours();
                    hoursPicker = digitalClock.findViewById(R.id.number_picker_hours);
                    if (hoursPicker != null) {
                        hoursPicker.setValue(hours);
                        hoursPicker.setDescendantFocusability(
                                NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                        hoursPicker.setOnValueChangedListener(fragment);
                        hoursPicker.setOnScrollListener(fragment);
                        hoursPicker.setOnSelectionChangedListener(fragment);
                    }
                    int mins = ts.getMinutes();
                    minsPicker = digitalClock.findViewById(R.id.number_picker_mins);
                    if (minsPicker != null) {
                        minsPicker.setValue(mins);
                        minsPicker.setDescendantFocusability(
                                NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                        minsPicker.setOnValueChangedListener(fragment);
                        minsPicker.setOnScrollListener(fragment);
                        minsPicker.setOnSelectionChangedListener(fragment);
                    }
                    int secs = ts.getSeconds();
                    secsPicker = digitalClock.findViewById(R.id.number_picker_secs);
                    if (secsPicker != null) {
                        secsPicker.setValue(secs);
                        secsPicker.setDescendantFocusability(
                                NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                        secsPicker.setOnValueChangedListener(fragment);
                        secsPicker.setOnScrollListener(fragment);
                        secsPicker.setOnSelectionChangedListener(fragment);
                    }

                    builder.setView(digitalClock);
                    // Non-cancelable, so the dialog closes only through Continue or Cancel; Cancel
                    // writes nothing, and the next opening reseeds timeoutSeconds from
                    // preferences.
                    builder.setCancelable(false);

                    View titleView = inflater.inflate(R.layout.alert_dialog_title, null);
                    TextView title = titleView.findViewById(R.id.dialog_title_text);
                    title.setText(R.string.auto_off_timer);
                    builder.setCustomTitle(titleView);

                    builder.setPositiveButton(getString(R.string.action_continue),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The value saved is timeoutSeconds, which starts at the
                                    // timeout read when the dialog opened and is then maintained
                                    // by the picker callbacks.
                                    AgavePrefs.setElkOutputTimeout(String.valueOf(output.position), timeoutSeconds, getActivity());
                                    dialog.dismiss();
                                    // Repaints so the timeout display shows the newly saved value.
                                    updateUI();
                                }
                            });
                    builder.setNeutralButton(R.string.action_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    // A null listener here just creates the button; its handler is attached in
                    // onShow, once getButton can return it.
                    builder.setNegativeButton(R.string.action_reset, null);
                    AlertDialog d = builder.create();
                    // The reset button clears the pickers without closing the dialog
                    d.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button b = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view)
                                {
                                    daysPicker.setValue(0);
                                    hoursPicker.setValue(0);
                                    minsPicker.setValue(0);
                                    secsPicker.setValue(0);
                                    // Called explicitly so timeoutSeconds is recomputed from the
                                    // zeroed pickers; Continue after a reset therefore saves 0.
                                    onSelectionChanged();
                                }
                            });
                        }
                    });
                    d.show();
                }
            });

            alwaysShowCheck
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(
                                CompoundButton buttonView,
                                boolean isChecked) {
                            // Feedback and the hidden flag change only on a user press; setChecked
                            // from updateUI passes through without side effects.
                            if (buttonView.isPressed()) {
                                ButtonFeedback.getInstance(getActivity())
                                        .playClickFeedback(alwaysShowCheck);
                            }
                            // Checked means shown, so the stored hidden flag is the negation of
                            // the box.
                            if (buttonView.isPressed() && isChecked) {
                                AgavePrefs.setElkOutputHidden(Integer.parseInt(outputId),
                                        false, getActivity());
                            } else if (buttonView.isPressed() && !isChecked) {
                                AgavePrefs.setElkOutputHidden(Integer.parseInt(outputId),
                                        true, getActivity());
                            }
                        }
                    });

            customNameEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                // Any text that differs from the display name cancels the pending save and
                // schedules a new one in 1000 ms, so typing a name over half a second produces one
                // save a second after the last key. If the text is changed back to the display
                // name, the pending save is not cancelled, but when it runs it finds a match and
                // saves nothing.
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    try {
                        if (!s.toString().equals(
                                node.getDisplayName())) {
                            delayHandler.removeCallbacks(saveNameTask);
                            delayHandler.postDelayed(saveNameTask, 1000);
                        }
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // The options panel starts collapsed; the options button expands it and hides itself,
            // and the save button collapses it and shows the options button again.
            optionsView.setVisibility(View.GONE);
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity())
                            .playClickFeedback(optionsButton);
                    if (optionsView.getVisibility() == View.GONE) {
                        ViewExpandUtils.expand(optionsView);
                        optionsButton.setVisibility(View.GONE);
                        // Each stored label is copied into its field only when it differs from the
                        // default passed as fallback, so while the default is in effect the field
                        // keeps the text from the layout.
                        if (!AgavePrefs.getStatusOnText(node.toElkKey(),
                                getString(R.string.status_on),
                                getActivity()).equals(
                                getString(R.string.status_on))) {
                            statusOnView.setText(AgavePrefs.getStatusOnText(
                                    node.toElkKey(),
                                    getString(R.string.status_on),
                                    getActivity()));
                        }
                        if (!AgavePrefs.getStatusOffText(node.toElkKey(),
                                getString(R.string.status_off),
                                getActivity()).equals(
                                getString(R.string.status_off))) {
                            statusOffView.setText(AgavePrefs.getStatusOffText(
                                    node.toElkKey(),
                                    getString(R.string.status_off),
                                    getActivity()));
                        }
                        if (!AgavePrefs.getButtonOnText(node.toElkKey(),
                                getString(R.string.status_on),
                                getActivity()).equals(
                                getString(R.string.status_on))) {
                            buttonOnView.setText(AgavePrefs.getButtonOnText(node
                                            .toElkKey(),
                                    getString(R.string.status_on),
                                    getActivity()));
                        }
                        if (!AgavePrefs.getButtonOffText(node.toElkKey(),
                                getString(R.string.status_off),
                                getActivity()).equals(
                                getString(R.string.status_off))) {
                            buttonOffView.setText(AgavePrefs.getButtonOffText(
                                    node.toElkKey(),
                                    getString(R.string.status_off),
                                    getActivity()));
                        }
                    }
                }
            });

            saveOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity())
                            .playClickFeedback(saveOptionsButton);
                    ViewExpandUtils.collapse(optionsView);
                    optionsButton.setVisibility(View.VISIBLE);
                    // Each label is saved together with its default string, then updateUI repaints
                    // the status text and the on/off buttons with the new labels.
                    AgavePrefs.setStatusOnText(node.toElkKey(),
                            statusOnView.getText().toString(),
                            getString(R.string.status_on),
                            getActivity());
                    AgavePrefs.setStatusOffText(node.toElkKey(),
                            statusOffView.getText().toString(),
                            getString(R.string.status_off),
                            getActivity());
                    AgavePrefs.setButtonOnText(node.toElkKey(),
                            buttonOnView.getText().toString(),
                            getString(R.string.status_on),
                            getActivity());
                    AgavePrefs.setButtonOffText(node.toElkKey(),
                            buttonOffView.getText().toString(),
                            getString(R.string.status_off),
                            getActivity());
                    updateUI();
                }
            });

            // updateUI's UI runnable uses iconLoader for the node image, so it must exist before
            // the updateUI call that follows.
            iconLoader = new IconMapper(getActivity());
        }
        // Runs even without extras; with outputId null it only requests focus if focusBlock was
        // set.
        updateUI();
    }

    @Override
    public void onResume() {
        // The host activity must be a MainActivity for this cast, since the screen is reported
        // through its analytics object.
        super.onResume();
        ((MainActivity) getActivity()).analytics.trackScreen("FragmentElkOutputDetail");
        ((MainActivity) getActivity()).analytics.sendHit(
                new HitBuilders.ScreenViewBuilder().build());

        // focusBlock is looked up again so the focus request at the end of updateUI has a view to
        // use.
        focusBlock = (EditText) getActivity()
                .findViewById(R.id.focusblock);

        updateUI();
        // isAdded is checked when the showcase is scheduled and again when the delayed run starts.
        if (isAdded()) {
            // The tour is started 500 ms after resume and uses a 200 ms delay between items; the
            // sequence is identified by the showcase preference key string.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    ShowcaseConfig config = new ShowcaseConfig();
                    config.setDelay(200L);
                    config.setMaskColor(getResources().getColor(R.color.primaryDarkShowcase));
                    config.setContentTextColor(getResources().getColor(R.color.colorAccent));
                    MaterialShowcaseSequence builder = new MaterialShowcaseSequence(getActivity(),
                            getString(R.string.pref_showcase_elk_output_key));
                    builder.setConfig(config);

                    builder.addSequenceItem(ShowcaseHelper.createShowcaseForId(getActivity(),
                            R.id.btn_momentary,
                            getString(R.string.showcase_elk_momentary_button_title),
                            getString(R.string.showcase_elk_momentary_button_summary)));

                    builder.addSequenceItem(ShowcaseHelper.createShowcaseForId(getActivity(),
                            R.id.elk_output_use_timeout,
                            getString(R.string.showcase_auto_off_timer_title),
                            getString(R.string.showcase_summary_auto_off_timer2)));

                    builder.start();
                }
            }, 500);
        }
    }

    @Override
    public void refresh() {
        // updateUI is posted to the UI thread, so the data-source reads it makes also run there,
        // whatever thread calls refresh.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });
    }

    /**
     * Builds a new ElkOutputNode from the status stored for the parsed id, then finds the matching
     * zone by object type, the output's position and 0. Views are updated inside runOnUiThread;
     * the focus request at the end runs straight away, after the UI work when called on the UI
     * thread and possibly before it otherwise.
     */
    private void updateUI() {
        if (outputId != null) {
            AgaveLogger.debug("FragmentElkOutputDetail", "updateUI");
            output = new ElkOutputNode(outputManager.getOutputStatus(Integer.parseInt(outputId)), getActivity());
            node = outputManager.findObject(ElkObjectType.ELK_OUTPUT, output.position, 0);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    nodeImage.setImageResource(iconLoader
                            .getIconForSpecialCode(node
                                            .toElkKey(),
                                    16));
                    FileTools.findTextInputLayout(customNameEdit).setHint(node.getName());

                    // Only state 1 shows the on label; any other state shows the off label.
                    if (output
                            .getState() == 1) {
                        nodeStatus.setText(AgavePrefs.getStatusOnText(
                                node.toElkKey(),
                                getString(R.string.status_on),
                                getActivity()));
                    } else {
                        nodeStatus.setText(AgavePrefs.getStatusOffText(
                                node.toElkKey(),
                                getString(R.string.status_off),
                                getActivity()));
                    }
                    onButton.setText(AgavePrefs.getButtonOnText(
                            node.toElkKey(),
                            getString(R.string.status_on),
                            getActivity()));
                    offButton.setText(AgavePrefs.getButtonOffText(
                            node.toElkKey(),
                            getString(R.string.status_off),
                            getActivity()));

                    // The hint always shows the raw name, and the field is filled only when a
                    // custom display name differs from it.
                    if (!node.getDisplayName().equals(
                            node.getName())) {
                        customNameEdit.setText(node
                                .getDisplayName());
                    }
                    // The box shows the inverse of the stored hidden flag; its listener ignores
                    // this call because the box is not pressed.
                    alwaysShowCheck.setChecked(!AgavePrefs.isElkOutputHidden(String.valueOf(output.position), getActivity()));
                    if (AgavePrefs.getElkOutputUseTimeout(String.valueOf(output.position), getActivity())) {
                        useTimeoutCheck.setChecked(true);
                        timeoutLayout.setVisibility(View.VISIBLE);
                        TimeSpan ts = new TimeSpan(AgavePrefs.getElkOutputTimeout(String.valueOf(output.position), getActivity()));
                        // The four parts are joined with colons and no padding.
                        timeoutDisplay.setText(ts.getDays() + ":" + ts.getHours() + ":" + ts.getMinutes() + ":" + ts.getSeconds());

                        // While the timeout showcase preference is still false, a hint on the
                        // timer button is scheduled 300 ms later, and it is shown only if the
                        // fragment is still added then.
                        if (!AgavePrefs.getBoolean(getString(R.string.pref_showcase_elk_output_timeout_key), false, getActivity())) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) ShowcaseHelper.createShowcaseForView(getActivity(), getActivity().findViewById(R.id.btn_timeout),
                                            getString(R.string.showcase_auto_off_timer_title),
                                            getString(R.string.showcase_auto_off_timer_summary),
                                            getString(R.string.pref_showcase_elk_output_timeout_key));
                                }
                            }, 300);

                        }

                    } else {
                        useTimeoutCheck.setChecked(false);
                        timeoutLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
        if (focusBlock != null) {
            focusBlock.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the switch area moves focus to focusBlock, taking it off the name field.
        focusBlock.requestFocus();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (scrollState != NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {

        }
    }

    @Override
    public void onScrollStateChange(NumberPicker view, int scrollState) {
        // Any state change cancels the picker's pending runnable and only reaching idle reposts
        // it, so it runs once the picker has rested for 200 ms; scrolling again within that window
        // cancels it.
        this.scrollState = scrollState;

        pickerHandler.removeCallbacks(((AgaveNumberPicker)view).getRunnable());
        if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
            pickerHandler.postDelayed(((AgaveNumberPicker)view).getRunnable(), 200);

        }
    }

    @Override
    public void onSelectionChanged() {
        // timeoutSeconds is the sum of what the four pickers report; it is seeded when the dialog
        // opens and otherwise changes only here.
        // Continue therefore stores the value from the last selection change or reset, not a fresh
        // read of the pickers. All four pickers must be non-null when this runs.
        timeoutSeconds = daysPicker.getSeconds() + hoursPicker.getSeconds() + minsPicker.getSeconds() + secsPicker.getSeconds();
    }
}
