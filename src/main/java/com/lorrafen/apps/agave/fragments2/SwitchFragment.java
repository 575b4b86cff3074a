/*
 * Shows and controls one node in a detail screen. onActivityCreated reads the node id from the
 * hosting activity's intent, binds the activity's views, attaches listeners and picks default
 * labels for the node's type. updateUI, also reached through refresh, reloads the node record,
 * rebuilds nodeDevice and repaints every view. The listeners use nodeDevice, so they depend on
 * updateUI having run at least once after binding. Name edits are debounced through a shared
 * Handler and saved one second after the last change. onResume records an analytics screen view
 * and schedules a one-time feature tour.
 */
package com.lorrafen.apps.agave.fragments2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.DetailsActivity;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.DimmerNode;
import com.lorrafen.apps.agave.utils.AddressHistoryCleaner;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.ShowcaseHelper;
import com.lorrafen.apps.agave.utils.ViewExpandUtils;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.device.DeviceType;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Implements Refreshable so a host can repaint it through refresh(), and OnClickListener so taps
 * on the background container reach onClick.
 */
public class SwitchFragment extends Fragment implements View.OnClickListener, Refreshable {
    /**
     * Rebuilt from the data store on every updateUI call and null before the first one; every
     * button, favorite, slider and name-save path dereferences it.
     */
    protected DimmerNode nodeDevice;
    protected NodeDataSource nodeDataStore;
    /**
     * Value of the "Node" intent extra, used as the address key for getNodeByAddress, for history
     * purging and as the "NodeIcon" extra sent to DetailsActivity.
     */
    protected String nodeId;
    /**
     * This and the five label fields below are set by loadStatusLabels; they serve as the default
     * argument to every AgavePrefs label lookup and as the value those lookups are compared
     * against.
     */
    protected String offStatusText;
    protected String onStatusText;
    protected String offButtonText;
    protected String onButtonText;
    protected String doubleOffButtonText;
    protected String doubleOnButtonText;

    private View switchComponentsView;
    /**
     * Target for requestFocus whenever the cursor should leave the name editor, such as after the
     * keyboard hides or a background tap.
     */
    private EditText focusBlockView;
    private TextView nodeStatusView;
    private TextView nodeAddressView;
    private TextView nodeTypeView;
    private TextView enabledButton;
    private CheckBox favoriteCheckBox;
    private SeekBar levelSlider;
    private EditText nameEdit;
    private TextView optionsButton;
    private TextView saveOptionsButton;
    private View optionsView;
    private TextView statusOnView;
    private TextView statusOffView;
    private TextView buttonOnView;
    private TextView buttonOffView;
    private TextView buttonDoubleOnView;
    private TextView buttonDoubleOffView;
    private TextView onButton;
    private TextView offButton;
    private TextView doubleOnButton;
    private TextView doubleOffButton;
    private ImageView nodeImageView;

    /**
     * Created on the main thread in onActivityCreated, so saveNameTask runs there; the same
     * instance must be used to post and remove the task for the debounce to work.
     */
    private Handler handler;
    private Runnable saveNameTask;

    private IconMapper nodeIconResolver;
    private FavoritesDataSource favoriteStore;

    /**
     * Inflates the switch layout
     *
     * @param inflater  LayoutInflater reference to be used for generating views
     * @param container container where the view will be rendered
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AgaveLogger.debug("FragmentSwitch", "onCreateView");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_switch, container, false);
    }

    @Override
    public void onResume() {
        // Analytics run first; the keyboard listener and delayed tour below are registered again
        // on every resume.
        super.onResume();
        ((MainActivity)getActivity()).analytics.trackScreen("FragmentSwitch");
        ((MainActivity)getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

        // When the soft keyboard closes, focus moves to the hidden block so the name field stops
        // showing a cursor; this relies on focusBlockView having been bound in onActivityCreated.
        KeyboardVisibilityEvent.setEventListener(getActivity(), new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isShown) {
                if (!isShown)
                    focusBlockView.requestFocus();
            }
        });

        // The 500 ms delay gives the layout time to appear, because the showcase items below look
        // up their target views by id.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment can be detached during the delay, in which case getActivity() would
                // be null, so the tour is skipped.
                if (isAdded()) {
                    ShowcaseConfig config = new ShowcaseConfig();
                    config.setDelay(200L);
                    config.setMaskColor(getActivity().getResources().getColor(R.color.primaryDarkShowcase));
                    config.setContentTextColor(getActivity().getResources().getColor(R.color.colorAccent));
                    // The sequence id comes from a string resource; the showcase library uses such
                    // an id to remember that a sequence has already been shown.
                    MaterialShowcaseSequence fancyShowCaseQueue = new MaterialShowcaseSequence(getActivity(), getString(R.string.pref_showcase_switch_key));
                    fancyShowCaseQueue.setConfig(config);

                    // Four steps run in this order: the on button, the double-on button, the node
                    // icon and the options button, each with a title and summary from string
                    // resources.
                    fancyShowCaseQueue.addSequenceItem(ShowcaseHelper.createShowcaseForId(getActivity(), R.id.btnOn, getString(R.string.showcase_action_buttons_title), getString(R.string.showcase_action_buttons_summary)));
                    fancyShowCaseQueue.addSequenceItem(ShowcaseHelper.createShowcaseForId(getActivity(), R.id.btnDblOn, getString(R.string.showcase_action_buttons_title), getString(R.string.showcase_action_buttons_summary2)));
                    fancyShowCaseQueue.addSequenceItem(ShowcaseHelper.createShowcaseForId(getActivity(), R.id.nodeImage, getString(R.string.showcase_node_icon_title), getString(R.string.showcase_node_icon_summary)));
                    fancyShowCaseQueue.addSequenceItem(ShowcaseHelper.createShowcaseForId(getActivity(), R.id.btnOptions, getString(R.string.showcase_custom_status_title), getString(R.string.showcase_custom_status_summary)));
                    fancyShowCaseQueue.start();
                }
            }
        }, 500);
    }

    /**
     * Binds the view components and their listeners
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Node data comes from the activity's intent extras, not from fragment arguments; without
        // extras nothing is bound and nodeId stays null, which makes updateUI do nothing.
        super.onActivityCreated(savedInstanceState);
        // Retrieve data items passed from caller
        Bundle extras =  getActivity().getIntent().getExtras();
        if (extras != null) {
            // passed in a node id primary key
            nodeId = extras.getString("Node");
            // Views are found through the activity rather than through the inflated fragment view,
            // so they must be present in the activity's hierarchy by this point.
            nodeImageView= getActivity().findViewById(R.id.nodeImage);
            nodeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(nodeImageView);
                    // Tapping the icon opens DetailsActivity with the same node id under
                    // "NodeIcon", using a scene transition built from this activity.
                    Intent intent = new Intent(getActivity(), DetailsActivity.class);
                    intent.putExtra("NodeIcon", nodeId);
                    startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
                }
            });
            // get a reference to each needed view component
            switchComponentsView = getActivity().findViewById(R.id.switch_components);
            // assign a callback listener so we can get control back when a user taps
            // anywhere that is NOT already associated with a view component
            switchComponentsView.setOnClickListener(this);

            focusBlockView = getActivity().findViewById(R.id.focusblock);
            nodeStatusView = getActivity().findViewById(R.id.nodeStatus);
            nodeAddressView = getActivity().findViewById(R.id.nodeAddress);
            nodeTypeView = getActivity().findViewById(R.id.nodeType);
            enabledButton = getActivity().findViewById(R.id.btnEnabled);
            favoriteCheckBox = getActivity().findViewById(R.id.nodeIsFavorite);
            levelSlider = getActivity().findViewById(R.id.nodeSlider);
            nameEdit = getActivity().findViewById(R.id.nodeCustomName);
            optionsButton = getActivity().findViewById(R.id.btnOptions);
            saveOptionsButton = getActivity().findViewById(R.id.btnSaveOptions);
            optionsView = getActivity().findViewById(R.id.optionsview);

            statusOnView = getActivity().findViewById(R.id.nodeStatusOn);
            statusOffView = getActivity().findViewById(R.id.nodeStatusOff);
            buttonOnView = getActivity().findViewById(R.id.nodeButtonOn);
            buttonOffView = getActivity().findViewById(R.id.nodeButtonOff);
            buttonDoubleOnView = getActivity().findViewById(R.id.nodeButtonDOn);
            buttonDoubleOffView = getActivity().findViewById(R.id.nodeButtonDOff);


            // The debounce pair: onTextChanged cancels and re-posts saveNameTask, so only the last
            // edit within a second is saved.
            handler = new Handler();
            saveNameTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Saves only when the editor text differs from the stored custom name. The
                        // node's save callback then reports the result.
                        if (!nameEdit.getText().toString().equals(nodeDevice.getCustomName())) {
                            nodeDevice.setCustomName(nameEdit.getText().toString());
                            nodeDevice.save(new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    // A cleared name also moves focus off the editor once the save
                                    // succeeds.
                                    if (nameEdit.getText().toString().equals(""))
                                        focusBlockView.requestFocus();
                                    try {
                                        // Toast creation is wrapped so any exception, for example
                                        // when no activity is attached by the time the callback
                                        // runs, is swallowed.
                                        Toast.makeText(getActivity(), "Name Saved", Toast.LENGTH_SHORT).show();
                                    } catch (Exception exception) {}
                                }

                                @Override
                                public void onFailure() {
                                    // no error handling
                                }
                            });
                        }
                    } catch (NumberFormatException nfe) {
                        if (AgaveApplication.getInstance().paused)
                            nfe.printStackTrace();
                    }
                }
            };

            // Assign button actions
            onButton = getActivity().findViewById(R.id.btnOn);
            // Sends the node's on command; success needs no action here, while failure plays the
            // pattern feedback on the button instead of a click.
            onButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(onButton);
                    nodeDevice.turnOn(new ActionCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                            ButtonFeedback.getInstance(getActivity()).playPatternFeedback(onButton);
                        }
                    });
                }
            });

            // Same pattern as the on button, sending turnOff.
            offButton = getActivity().findViewById(R.id.btnOff);
            offButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(offButton);
                    nodeDevice.turnOff(new ActionCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                            ButtonFeedback.getInstance(getActivity()).playPatternFeedback(offButton);
                        }
                    });
                }
            });

            // Same pattern, sending turnFastOn for the double-on action.
            doubleOnButton = getActivity().findViewById(R.id.btnDblOn);
            doubleOnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(doubleOnButton);
                    nodeDevice.turnFastOn(new ActionCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                            ButtonFeedback.getInstance(getActivity()).playPatternFeedback(doubleOnButton);
                        }
                    });
                }
            });

            // Same pattern, sending turnFastOff for the double-off action.
            doubleOffButton = getActivity().findViewById(R.id.btnDblOff);
            doubleOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(doubleOffButton);
                    nodeDevice.turnFastOff(new ActionCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                            ButtonFeedback.getInstance(getActivity()).playPatternFeedback(doubleOffButton);
                        }
                    });
                }
            });

            // Toggles the node's enabled state; the button's label and background are repainted
            // only by the next updateUI.
            enabledButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(enabledButton);
                    nodeDevice.toggleEnabled(new ActionCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure() {
                            ButtonFeedback.getInstance(getActivity()).playPatternFeedback(enabledButton);
                        }
                    });
                }
            });

            // setChecked in updateUI also fires this listener, so each branch checks isPressed so
            // that only a real user tap plays feedback and changes the favorites store.
            favoriteCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    if (view.isPressed())
                        ButtonFeedback.getInstance(getActivity()).playClickFeedback(favoriteCheckBox);
                    // when the user toggles the box, add or remove the node in the favorites store
                    if ((view.isPressed()) && isChecked == true) {
                        if (nodeDevice.getType().startsWith("1.") || nodeDevice.getType().startsWith("2."))
                            favoriteStore.insertFavorite(nodeDevice.getAddress(), 1);
                        else
                            favoriteStore.insertFavorite(nodeDevice.getAddress(),Integer.parseInt(nodeDevice.getType().substring(0,nodeDevice.getType().indexOf("."))));
                    }
                    else if ((view.isPressed()) && isChecked == false) {
                        // Unchecking removes the favorite by the node's address.
                        favoriteStore.deleteFavoriteByAddress(nodeDevice.getAddress());
                    }
                }
            });
            // Only onTextChanged does any work; the other two callbacks are empty.
            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // so we don't get in here while trying to refresh the view
                    try {
                        // Text equal to the stored custom name is ignored, so updateUI writing
                        // that name into the editor schedules no save. Other changes restart a
                        // one-second timer, so typing four letters quickly leads to one save. A
                        // null nodeDevice before the first updateUI throws here and is caught.
                        if (!s.toString().equals(nodeDevice.getCustomName())) {
                            handler.removeCallbacks(saveNameTask);
                            handler.postDelayed(saveNameTask, 1000);
                        }
                    }
                    catch (Exception nfe) {
                        nfe.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Pick the default on/off labels for this node type
            loadStatusLabels();

            // Hide the options view by default
            optionsView.setVisibility(View.GONE);

            // Opens the options panel only when it is collapsed and hides the options button until
            // save. Each editor is overwritten only when the stored label differs from the type
            // default; otherwise it keeps its current text.
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(optionsButton);
                    // Expand the options and fill in any customized labels
                    if (optionsView.getVisibility() == View.GONE) {
                        ViewExpandUtils.expand(optionsView);
                        optionsButton.setVisibility(View.GONE);
                        if (!AgavePrefs.getStatusOnText(nodeDevice.getAddress(), onStatusText, getActivity()).equals(onStatusText))
                            statusOnView.setText(AgavePrefs.getStatusOnText(nodeDevice.getAddress(), onStatusText, getActivity()));
                        if (!AgavePrefs.getStatusOffText(nodeDevice.getAddress(), offStatusText, getActivity()).equals(offStatusText))
                            statusOffView.setText(AgavePrefs.getStatusOffText(nodeDevice.getAddress(), offStatusText, getActivity()));
                        if (!AgavePrefs.getButtonOnText(nodeDevice.getAddress(), onButtonText, getActivity()).equals(onButtonText))
                            buttonOnView.setText(AgavePrefs.getButtonOnText(nodeDevice.getAddress(), onButtonText, getActivity()));
                        if (!AgavePrefs.getButtonOffText(nodeDevice.getAddress(), offButtonText, getActivity()).equals(offButtonText))
                            buttonOffView.setText(AgavePrefs.getButtonOffText(nodeDevice.getAddress(), offButtonText, getActivity()));
                        if (!AgavePrefs.getButtonDoubleOnText(nodeDevice.getAddress(), doubleOnButtonText, getActivity()).equals(doubleOnButtonText))
                            buttonDoubleOnView.setText(AgavePrefs.getButtonDoubleOnText(nodeDevice.getAddress(), doubleOnButtonText, getActivity()));
                        if (!AgavePrefs.getButtonDoubleOffText(nodeDevice.getAddress(), doubleOffButtonText, getActivity()).equals(doubleOffButtonText))
                            buttonDoubleOffView.setText(AgavePrefs.getButtonDoubleOffText(nodeDevice.getAddress(), doubleOffButtonText, getActivity()));
                    }
                }
            });

            // Collapses the panel, stores all six labels keyed by node address with the type
            // defaults passed along, then calls updateUI so the status text and buttons show the
            // new labels.
            saveOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(saveOptionsButton);
                    ViewExpandUtils.collapse(optionsView);
                    optionsButton.setVisibility(View.VISIBLE);
                    // Persist the custom labels
                    AgavePrefs.setStatusOnText(nodeDevice.getAddress(), statusOnView.getText().toString(), onStatusText, getActivity());
                    AgavePrefs.setStatusOffText(nodeDevice.getAddress(), statusOffView.getText().toString(), offStatusText, getActivity());
                    AgavePrefs.setButtonOnText(nodeDevice.getAddress(), buttonOnView.getText().toString(), onButtonText, getActivity());
                    AgavePrefs.setButtonOffText(nodeDevice.getAddress(), buttonOffView.getText().toString(), offButtonText, getActivity());
                    AgavePrefs.setButtonDoubleOnText(nodeDevice.getAddress(), buttonDoubleOnView.getText().toString(), doubleOnButtonText, getActivity());
                    AgavePrefs.setButtonDoubleOffText(nodeDevice.getAddress(), buttonDoubleOffView.getText().toString(), doubleOffButtonText, getActivity());
                    updateUI();
                }
            });
            // Setup our Icon Mapper for later
            nodeIconResolver = new IconMapper(getActivity());
            // Use the purge class to trim the stored entries for this node
            AddressHistoryCleaner.getInstance(getActivity()).purgeAddressEntries(nodeId);
        }
        else AgaveLogger.debug("FragmentSwitch", "Node data missing");
    }

    /**
     * updates the view components with the latest information from persistent store
     */
    protected void updateUI() {
        // Called from refresh and after saving options; it reads fresh data each time rather than
        // reusing an earlier nodeDevice.
        AgaveLogger.debug("FragmentSwitch", "updateUI");

        // Without an activity or a node id there is nothing to load or paint, so the whole update
        // is skipped.
        if (getActivity() != null && nodeId != null) {
            // load the node first
            // otherwise the view cannot be rendered
            nodeDataStore = new NodeDataSource(getActivity());
            // New data source instances are created on every update; favoriteStore is first
            // assigned here, so favorite toggles depend on an earlier updateUI.
            favoriteStore = new FavoritesDataSource(getActivity());

            // runOnUiThread runs the block at once when already on the main thread and posts it
            // otherwise, so the focus request after it may run before this block when called from
            // another thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The node record at nodeId is wrapped in a DimmerNode; all painting below
                    // reads from this new object.
                    nodeDevice = new DimmerNode(nodeDataStore.getNodeByAddress(nodeId), getActivity());
                    // Update the image according to the node info
                    if (nodeDevice.getFamily() == 4) {
                        // Family 4 nodes get an icon chosen from the type's subtype; all others
                        // are chosen from the full DeviceType.
                        nodeImageView.setImageResource(nodeIconResolver.getIconForCode(nodeDevice.getAddress(), new DeviceType(nodeDevice.getType()).getSubtype()));
                    } else
                        nodeImageView.setImageResource(nodeIconResolver.getIconForType(nodeDevice.getAddress(), new DeviceType(nodeDevice.getType())));
                    // Set the hint text for the editor
                    FileTools.findTextInputLayout(nameEdit).setHint(nodeDevice.getName());

                    // Address and raw type string are shown as stored.
                    nodeAddressView.setText(nodeDevice.getAddress());
                    nodeTypeView.setText(nodeDevice.getType());
                    // Reflect the enabled state of the node
                    if (nodeDevice.isEnabled()) {
                        // The button names the opposite action; an enabled node clears the
                        // activity's blackout, while a disabled one sets blackout alpha 150 and
                        // uses the bright background.
                        enabledButton.setText(R.string.status_disable);
                        ((DetailsActivity)getActivity()).clearBlackout();
                        enabledButton.setBackgroundResource(R.drawable.isy_button);
                    }
                    else {
                        enabledButton.setText(R.string.status_enable);
                        ((DetailsActivity)getActivity()).setBlackoutAlpha(150, false);
                        enabledButton.setBackgroundResource(R.drawable.tv_button_bright_bg);
                    }
                    // Look up the node in the favorites store to see if we should have the favorites box checked
                    if (favoriteStore.getFavoriteByAddress(nodeDevice.getAddress()) != null)
                        favoriteCheckBox.setChecked(true);
                    else
                        favoriteCheckBox.setChecked(false);
                    // Get the ST property for the node, if available.
                    if (nodeDevice.getProperty("ST") != null) {
                        // Level as a percentage of the node's maximum: a value of 128 with a
                        // maximum of 255 gives 12800.0 / 255 = 50.19, truncated to 50.
                        levelSlider.setProgress((int) (nodeDevice.getProperty("ST").getValue() * 100.0 / nodeDevice.getMaxLevel()));
                    }

                    // When on, a level text that differs from the default on label, such as a
                    // level reading, is shown directly; otherwise the stored custom on label is
                    // shown. When off, the stored custom off label is shown.
                    if (nodeDevice.isOn()) {
                        if (!nodeDevice.getLevelText().equals(onStatusText))
                            nodeStatusView.setText(nodeDevice.getLevelText());
                        else
                            nodeStatusView.setText(AgavePrefs.getStatusOnText(nodeDevice.getAddress(), onStatusText, getActivity()));
                    }
                    else
                        nodeStatusView.setText(AgavePrefs.getStatusOffText(nodeDevice.getAddress(), offStatusText, getActivity()));
                    // Paint the button labels
                    onButton.setText(AgavePrefs.getButtonOnText(nodeDevice.getAddress(), onButtonText, getActivity()));
                    // Each action button shows its stored label for this address, with the type
                    // default as the fallback argument.
                    offButton.setText(AgavePrefs.getButtonOffText(nodeDevice.getAddress(), offButtonText, getActivity()));
                    doubleOnButton.setText(AgavePrefs.getButtonDoubleOnText(nodeDevice.getAddress(), doubleOnButtonText, getActivity()));
                    doubleOffButton.setText(AgavePrefs.getButtonDoubleOffText(nodeDevice.getAddress(), doubleOffButtonText, getActivity()));
                    // Don't enable the level slider if it's not supported on this node
                    try {
                        // The slider stays visible only for dimmable family 1 nodes or family 4
                        // nodes whose ST unit is "51". Any exception in this block, including a
                        // missing ST property on a family 4 node, hides it.
                        if ((nodeDevice.getFamily() == 1 && nodeDevice.isDimmable())
                                || ((nodeDevice.getFamily() == 4 && nodeDevice.getProperty("ST").getUnit().equals("51")))) {
                            // A disabled node keeps the slider visible but not draggable.
                            if (nodeDevice.isEnabled()) {
                                levelSlider.setEnabled(true);
                                if (nodeDevice.getProperty("ST") != null) {
                                    // the ST property holds the current level, shown here as a percentage
                                    levelSlider.setProgress((int) (nodeDevice.getProperty("ST").getValue() * 100.0 / nodeDevice.getMaxLevel()));
                                }
                                // A new listener replaces the previous one on each update; only
                                // the release of the thumb sends a command.
                                levelSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) {
                                    }

                                    // On release the percentage maps back to a device level, for
                                    // example 50 * 255 / 100 = 127; a progress of 0 sends an off
                                    // command with no callback instead of a level.
                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar) {
                                        // only send the command if we're > 0
                                        if (seekBar.getProgress() > 0)
                                            nodeDevice.setLevel((int) seekBar.getProgress() * nodeDevice.getMaxLevel() / 100, null);
                                        else nodeDevice.turnOff((ActionCallback) null); // send an off
                                    }
                                });
                            } else {
                                levelSlider.setEnabled(false);
                            }
                        } else levelSlider.setVisibility(View.GONE);
                    } catch (Exception e) {
                        levelSlider.setVisibility(View.GONE);
                    }

                    // The editor is filled only when a custom name differs from the default name;
                    // otherwise it keeps its text and the hint shows the default name.
                    if (!nodeDevice.getCustomName().equals(nodeDevice.getName())) {
                        nameEdit.setText(nodeDevice.getCustomName());
                    }
                }
            });

            // force the cursor focus to somewhere besides the name field
            focusBlockView.requestFocus();
        } // if for valid context
    }

    // picks the default status and button labels for the node's device type
    private void loadStatusLabels ()
    {
        // Reads the node type from a fresh data source, so nodeId must refer to an existing record
        // when onActivityCreated calls this.
        nodeDataStore = new NodeDataSource(getActivity());
        // DeviceType category 14 gets fixed open/close wording for both status and button labels,
        // including the double actions.
        if (new DeviceType(nodeDataStore.getNodeByAddress(nodeId).getType()).getType() == 14) {
            onStatusText = "Open";
            offStatusText = "Closed";
            onButtonText = "Open";
            offButtonText = "Close";
            doubleOnButtonText = "Open";
            doubleOffButtonText = "Close";
        }
        else
        {
            // Every other type uses the on/off and double-action labels from string resources.
            onStatusText = getString(R.string.status_on);
            offStatusText = getString(R.string.status_off);
            onButtonText = getString(R.string.status_on);
            offButtonText = getString(R.string.status_off);
            doubleOnButtonText = getString(R.string.action_double_on);
            doubleOffButtonText = getString(R.string.action_double_off);
        }
    }

    /**
     * Reached only from switchComponentsView, the one view this fragment registered itself on.
     */
    @Override
    public void onClick(View v) {
        // This Method will only be called for components that are set
        // as Click handled by this listener
        // otherwise, a component's own listener has jurisdiction

        // all we have to do is to move the focus
        // back to the hidden view block holding our name edit text
        focusBlockView.requestFocus();
    }

    /**
     * The Refreshable entry point simply reruns the full reload and repaint.
     */
    @Override
    public void refresh() {
        updateUI();
    }
}
