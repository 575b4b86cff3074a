/*
 * Shows and controls one fan-and-light node whose address arrives in the "Node" intent extra.
 * onActivityCreated looks up every view through the host activity and wires the buttons, favorite
 * box, name field and options panel, then calls updateUi, which reloads the node from
 * NodeDataSource and paints its state. The node field is replaced on each updateUi, so the click
 * handlers act on whichever node object is current when they fire, and they depend on that first
 * updateUi having set it. The custom name is saved after a one-second pause through a shared
 * Handler, and label texts are read from and written to AgavePrefs keyed by node address. refresh
 * lets outside code repaint, and focus is parked on focusBlock after updates, background clicks
 * and keyboard dismissal.
 */
package com.lorrafen.apps.agave.fragments2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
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
import com.lorrafen.apps.agave.objects.FanNode;
import com.lorrafen.apps.agave.objects.FanNode.FanLevel;
import com.lorrafen.apps.agave.utils.AddressHistoryCleaner;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.ViewExpandUtils;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.device.DeviceType;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

/**
 * Implements View.OnClickListener only for clicks on the switch_components container, and
 * Refreshable so a host can ask for a repaint through refresh.
 */
public class FanLincFragment extends android.support.v4.app.Fragment implements View.OnClickListener, Refreshable {

    /**
     * Rebuilt from the data store on every updateUi; null until the first updateUi runs at the end
     * of onActivityCreated.
     */
    private FanNode node;
    /**
     * EditText that receives focus whenever the name field should lose it: after updateUi, on
     * background clicks, when the keyboard closes and when a save leaves the name empty.
     */
    private EditText focusBlock;

    private TextView doubleOnButton;
    private TextView doubleOffButton;
    private TextView fanOffButton;
    private TextView fanLowButton;
    private TextView fanMedButton;
    private TextView fanHighButton;

    /**
     * Both stores are created again from the current activity on every updateUi; the favorite
     * checkbox listener uses whichever favorites instance was made last.
     */
    private NodeDataSource nodeStore;
    private FavoritesDataSource favorites;
    private ImageView nodeImage;
    private View switchComponentsView;
    private View optionsView;
    private EditText nodeCustomName;
    private SeekBar levelSlider;
    private TextView nodeAddress;
    private TextView nodeType;
    private TextView onButton;
    private TextView offButton;
    private TextView nodeStatus;
    private TextView fanStatus;
    private TextView optionsButton;
    private TextView saveOptionsButton;
    private TextView enabledButton;
    private CheckBox favoriteCheckBox;
    private TextView onStatusLabel;
    private TextView offStatusLabel;
    private TextView onButtonLabel;
    private TextView offButtonLabel;
    private TextView doubleOnButtonLabel;
    private TextView doubleOffButtonLabel;
    private TextView fanOffLabel;
    private TextView fanLowLabel;
    private TextView fanButtonMed;
    private TextView fanButtonHigh;

    private IconMapper iconMapper;

    /**
     * Node address from the "Node" extra; it is the lookup key for NodeDataSource, the value sent
     * to DetailsActivity and the id given to the history cleaner. It stays null when extras are
     * missing, which makes updateUi return at once.
     */
    private String nodeId;

    /**
     * Made with the looper of the thread running onActivityCreated, so saveNameTask is posted back
     * to that same thread.
     */
    private Handler handler;
    private Runnable saveNameTask;


    /**
     * Only inflates the layout; every view is found later through getActivity().findViewById, so
     * this layout must be attached to the activity by the time onActivityCreated runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AgaveLogger.debug("FragmentFanLinc", "onCreateView");
        View v = inflater.inflate(R.layout.fragment_fanlinc, container, false);

        return v;
    }


    /**
     * Sends a screen hit on each resume and registers a keyboard listener whose closing event
     * hands focus to focusBlock; that field is assigned in onActivityCreated, which runs before
     * onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).analytics.trackScreen("FragmentFanLinc");
        ((MainActivity) getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
        KeyboardVisibilityEvent.setEventListener(getActivity(), new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (!visible)
                    focusBlock.requestFocus();
            }
        });
    }

    /**
     * All wiring, including the first updateUi, happens only when the intent carries extras;
     * without them a debug line is logged and no listener is attached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            nodeId = extras.getString("Node");

            nodeImage = getActivity().findViewById(R.id.nodeImage);
            // Tapping the icon opens DetailsActivity with the node id under "NodeIcon", using a
            // scene transition built from this activity.
            nodeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(nodeImage);

                    Intent intent = new Intent(getActivity(), DetailsActivity.class);
                    intent.putExtra("NodeIcon", nodeId);

                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());

                    startActivity(intent, options.toBundle());
                }
            });

            switchComponentsView = getActivity().findViewById(R.id.switch_components);
            // Clicks on the background container go to this fragment's onClick, which only moves
            // focus away from the name field.
            switchComponentsView.setOnClickListener(this);

            focusBlock = getActivity().findViewById(R.id.focusblock);
            nodeStatus = getActivity().findViewById(R.id.nodeStatus);
            fanStatus = getActivity().findViewById(R.id.fanStatus);
            nodeAddress = getActivity().findViewById(R.id.nodeAddress);
            nodeType = getActivity().findViewById(R.id.nodeType);
            enabledButton = getActivity().findViewById(R.id.btnEnabled);
            favoriteCheckBox = getActivity().findViewById(R.id.nodeIsFavorite);
            levelSlider = getActivity().findViewById(R.id.nodeSlider);
            nodeCustomName = getActivity().findViewById(R.id.nodeCustomName);
            optionsButton = getActivity().findViewById(R.id.btnOptions);
            saveOptionsButton = getActivity().findViewById(R.id.btnSaveOptions);
            optionsView = getActivity().findViewById(R.id.optionsview);
            onStatusLabel = getActivity().findViewById(R.id.nodeStatusOn);
            offStatusLabel = getActivity().findViewById(R.id.nodeStatusOff);
            onButtonLabel = getActivity().findViewById(R.id.nodeButtonOn);
            offButtonLabel = getActivity().findViewById(R.id.nodeButtonOff);
            doubleOnButtonLabel = getActivity().findViewById(R.id.nodeButtonDOn);
            doubleOffButtonLabel = getActivity().findViewById(R.id.nodeButtonDOff);
            fanOffButton = getActivity().findViewById(R.id.btnFanOff);
            fanLowButton = getActivity().findViewById(R.id.btnFanLow);
            fanMedButton = getActivity().findViewById(R.id.btnFanMed);
            fanHighButton = getActivity().findViewById(R.id.btnFanHigh);
            fanOffLabel = getActivity().findViewById(R.id.fanButtonOff);
            fanLowLabel = getActivity().findViewById(R.id.fanButtonLow);
            fanButtonMed = getActivity().findViewById(R.id.fanButtonMed);
            fanButtonHigh = getActivity().findViewById(R.id.fanButtonHigh);

            // Saves the custom name once typing has paused (see the text watcher below)
            handler = new Handler();
            // Runs one second after the last qualifying keystroke and writes only when the field
            // differs from the node's stored custom name, so retyping the current name causes no
            // save.
            saveNameTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!nodeCustomName.getText().toString().equals(node.getCustomName())) {
                            node.setCustomName(nodeCustomName.getText().toString());
                            // node.save is asynchronous; the success callback reads the field
                            // again, so text typed after the save started is what the empty check
                            // sees.
                            node.save(new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    // When the user cleared the name, focus leaves the empty field
                                    // once the save succeeds.
                                    if (nodeCustomName.getText().toString().equals(""))
                                        focusBlock.requestFocus();
                                    // Any exception from showing the toast, for example after the
                                    // fragment has left its activity, is swallowed so it does not
                                    // escape the save callback.
                                    try {
                                        Toast.makeText(getActivity(), "Name Saved", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) { }
                                }

                                @Override
                                public void onFailure() {

                                }
                            });
                        }
                    } catch (NumberFormatException e) {
                        if (AgaveApplication.getInstance().paused)
                        e.printStackTrace();
                    }
                }
            };

            // The on, off, fast-on and fast-off buttons share one pattern: click feedback first,
            // then the node command, and pattern feedback only when the command reports failure;
            // success changes nothing here.
            onButton = getActivity().findViewById(R.id.btnOn);
            onButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(onButton);
                    node.turnOn(new ActionCallback() {
                        @Override
                        public void onSuccess() { }
                        @Override
                        public void onFailure() {
                            ButtonFeedback.getInstance(getActivity()).playPatternFeedback(onButton);
                        }
                    });
                }
            });

            offButton = getActivity().findViewById(R.id.btnOff);
            offButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(offButton);
                    node.turnOff(new ActionCallback() {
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

            doubleOnButton = getActivity().findViewById(R.id.btnDblOn);
            doubleOnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(doubleOnButton);
                    node.turnFastOn(new ActionCallback() {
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

            doubleOffButton = getActivity().findViewById(R.id.btnDblOff);
            doubleOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(doubleOffButton);
                    node.turnFastOff(new ActionCallback() {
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

            // The four fan buttons send a fixed FanLevel and give no feedback on either result;
            // only the click feedback plays.
            fanOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(fanOffButton);
                    node.setLevel(FanLevel.OFF, new ActionCallback() {
                        @Override
                        public void onSuccess() { }

                        @Override
                        public void onFailure() { }
                    });
                }
            });

            fanLowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(fanLowButton);
                    node.setLevel(FanLevel.LOW, new ActionCallback() {
                        @Override
                        public void onSuccess() { }

                        @Override
                        public void onFailure() { }
                    });
                }
            });

            fanMedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(fanMedButton);
                    node.setLevel(FanLevel.MED, new ActionCallback() {
                        @Override
                        public void onSuccess() { }

                        @Override
                        public void onFailure() { }
                    });
                }
            });

            fanHighButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(fanHighButton);
                    node.setLevel(FanLevel.HIGH, new ActionCallback() {
                        @Override
                        public void onSuccess() { }

                        @Override
                        public void onFailure() { }
                    });
                }
            });


            // Toggles the enabled state on the node; the button text and blackout only change on
            // the next updateUi.
            enabledButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(enabledButton);
                    node.toggleEnabled(new ActionCallback() {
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


            // Adds or removes the node from favorites when the user taps the box, keyed by node
            // address.
            favoriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isPressed separates user taps from the setChecked calls in updateUi, so
                    // repainting never inserts or deletes a favorite.
                    if (buttonView.isPressed())
                        ButtonFeedback.getInstance(getActivity()).playClickFeedback(favoriteCheckBox);
                    if (buttonView.isPressed() && isChecked) {
                        // The favorite category is the number before the first dot of the type,
                        // except types starting "1." or "2.", which both store 1; for example type
                        // "3.12.0" stores 3 and "2.5.1" stores 1.
                        if (!(node.getType().startsWith("1.") || node.getType().startsWith("2.")))
                            favorites.insertFavorite(node.getAddress(), Integer.parseInt(node.getType().substring(0, node.getType().indexOf("."))));
                        else favorites.insertFavorite(node.getAddress(), 1);
                    } else if (buttonView.isPressed() && !isChecked) {
                        favorites.deleteFavoriteByAddress(node.getAddress());
                    }
                }
            });

            // Debounces name saving; only onTextChanged does work.
            nodeCustomName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Text equal to the stored custom name schedules nothing, so setText in
                        // updateUi with the stored name does not trigger a save.
                        if (!s.toString().equals(node.getCustomName())) {
                            // Each qualifying keystroke cancels the pending save and posts a new
                            // one 1000 ms out; typing three letters 300 ms apart gives a single
                            // save about one second after the last.
                            handler.removeCallbacks(saveNameTask);
                            handler.postDelayed(saveNameTask, 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // The options panel starts collapsed; the options button opens it and the save button
            // closes it.
            optionsView.setVisibility(View.GONE);

            // Opening the panel also hides the options button until the panel is saved.
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(optionsButton);
                    if (optionsView.getVisibility() == View.GONE) {
                        ViewExpandUtils.expand(optionsView);
                        optionsButton.setVisibility(View.GONE);

                        // Each label keeps its layout text unless AgavePrefs holds a value
                        // different from the default string passed in; for example a stored on
                        // text "Running" replaces the label, while a stored value equal to
                        // status_on leaves it alone.
                        if (!AgavePrefs.getStatusOnText(node.getAddress(), getString(R.string.status_on), getActivity()).equals(getString(R.string.status_on)))
                            onStatusLabel.setText(AgavePrefs.getStatusOnText(node.getAddress(), getString(R.string.status_on), getActivity()));
                        if (!AgavePrefs.getStatusOffText(node.getAddress(), getString(R.string.status_off), getActivity()).equals(getString(R.string.status_off)))
                            offStatusLabel.setText(AgavePrefs.getStatusOffText(node.getAddress(), getString(R.string.status_off), getActivity()));
                        if (!AgavePrefs.getButtonOnText(node.getAddress(), getString(R.string.status_on), getActivity()).equals(getString(R.string.status_on)))
                            onButtonLabel.setText(AgavePrefs.getButtonOnText(node.getAddress(), getString(R.string.status_on), getActivity()));
                        if (!AgavePrefs.getButtonOffText(node.getAddress(), getString(R.string.status_off), getActivity()).equals(getString(R.string.status_off)))
                            offButtonLabel.setText(AgavePrefs.getButtonOffText(node.getAddress(), getString(R.string.status_off), getActivity()));
                        if (!AgavePrefs.getButtonDoubleOnText(node.getAddress(), getString(R.string.action_double_on), getActivity()).equals(getString(R.string.action_double_on)))
                            doubleOnButtonLabel.setText(AgavePrefs.getButtonDoubleOnText(node.getAddress(), getString(R.string.action_double_on), getActivity()));
                        if (!AgavePrefs.getButtonDoubleOffText(node.getAddress(), getString(R.string.action_double_off), getActivity()).equals(getString(R.string.action_double_off)))
                            doubleOffButtonLabel.setText(AgavePrefs.getButtonDoubleOffText(node.getAddress(), getString(R.string.action_double_off), getActivity()));
                        // Fan labels use getFanButtonText, whose first argument is the preference
                        // key for that speed, so each of the four speeds keeps its own text per
                        // node.
                        if (!AgavePrefs.getFanButtonText(getString(R.string.pref_fan_off_key), node.getAddress(), getString(R.string.status_off), getActivity()).equals(getString(R.string.status_off)))
                            fanOffLabel.setText(AgavePrefs.getFanButtonText(getString(R.string.pref_fan_off_key), node.getAddress(), getString(R.string.status_off), getActivity()));
                        if (!AgavePrefs.getFanButtonText(getString(R.string.pref_fan_low_key), node.getAddress(), getString(R.string.action_low), getActivity()).equals(getString(R.string.action_low)))
                            fanLowLabel.setText(AgavePrefs.getFanButtonText(getString(R.string.pref_fan_low_key), node.getAddress(), getString(R.string.action_low), getActivity()));
                        if (!AgavePrefs.getFanButtonText(getString(R.string.pref_fan_med_key), node.getAddress(), getString(R.string.action_med), getActivity()).equals(getString(R.string.action_med)))
                            fanButtonMed.setText(AgavePrefs.getFanButtonText(getString(R.string.pref_fan_med_key), node.getAddress(), getString(R.string.action_med), getActivity()));
                        if (!AgavePrefs.getFanButtonText(getString(R.string.pref_fan_high_key), node.getAddress(), getString(R.string.action_high), getActivity()).equals(getString(R.string.action_high)))
                            fanButtonHigh.setText(AgavePrefs.getFanButtonText(getString(R.string.pref_fan_high_key), node.getAddress(), getString(R.string.action_high), getActivity()));

                    }

                }
            });

            // Collapses the panel, stores every label text against the node address, and repaints
            // so the buttons show the new texts.
            saveOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(saveOptionsButton);
                    ViewExpandUtils.collapse(optionsView);
                    optionsButton.setVisibility(View.VISIBLE);

                    // Each setter gets the label text along with the matching default string, the
                    // same default the getters use when reading.
                    AgavePrefs.setStatusOnText(node.getAddress(), onStatusLabel.getText().toString(), getString(R.string.status_on), getActivity());
                    AgavePrefs.setStatusOffText(node.getAddress(), offStatusLabel.getText().toString(), getString(R.string.status_off), getActivity());
                    AgavePrefs.setButtonOnText(node.getAddress(), onButtonLabel.getText().toString(), getString(R.string.status_on), getActivity());
                    AgavePrefs.setButtonOffText(node.getAddress(), offButtonLabel.getText().toString(), getString(R.string.status_off), getActivity());
                    AgavePrefs.setButtonDoubleOnText(node.getAddress(), doubleOnButtonLabel.getText().toString(), getString(R.string.action_double_on), getActivity());
                    AgavePrefs.setButtonDoubleOffText(node.getAddress(), doubleOffButtonLabel.getText().toString(), getString(R.string.action_double_off), getActivity());
                    AgavePrefs.setFanButtonText(getString(R.string.pref_fan_off_key), node.getAddress(), fanOffLabel.getText().toString(), getString(R.string.status_off), getActivity());
                    AgavePrefs.setFanButtonText(getString(R.string.pref_fan_low_key), node.getAddress(), fanLowLabel.getText().toString(), getString(R.string.action_low), getActivity());
                    AgavePrefs.setFanButtonText(getString(R.string.pref_fan_med_key), node.getAddress(), fanButtonMed.getText().toString(), getString(R.string.action_med), getActivity());
                    AgavePrefs.setFanButtonText(getString(R.string.pref_fan_high_key), node.getAddress(), fanButtonHigh.getText().toString(), getString(R.string.action_high), getActivity());

                    // Repainting here is what copies the saved label texts onto the visible
                    // buttons and the status line.
                    updateUi();
                }

            });


            // Created before the first updateUi, which needs it to pick the node image.
            iconMapper = new IconMapper(getActivity());

            // This first updateUi sets the node field that every handler wired above depends on.
            updateUi();
            // Runs after updateUi has been called, using the same node id as the lookup.
            AddressHistoryCleaner.getInstance(getActivity()).purgeAddressEntries(nodeId);
        } else {
            AgaveLogger.debug("FragmentFanLinc", "Node data missing");
        }
    }

    /**
     * Reloads the node from the data store and repaints every control from it and from AgavePrefs;
     * called at startup, after saving options and from refresh.
     */
    private void updateUi() {
        AgaveLogger.debug("FragmentFanLinc", "updateUI");

        // Returns without touching views when the fragment is detached or no node id was supplied.
        if (getActivity() == null || nodeId == null)
            return;

        nodeStore = new NodeDataSource(getActivity());
        favorites = new FavoritesDataSource(getActivity());

        // When called on the main thread, runOnUiThread runs this block at once, so node is set
        // before updateUi returns; from another thread the block is queued.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new FanNode replaces the previous one, so handlers wired in onActivityCreated
                // pick up the fresh state at their next click.
                node = new FanNode(nodeStore.getNodeByAddress(nodeId), getActivity());

                // Family 4 nodes pick their icon by the subtype of their type string; all other
                // families by the full DeviceType.
                if (node.getFamily() == 4) {
                    nodeImage.setImageResource(iconMapper.getIconForCode(node.getAddress(), new DeviceType(node.getType()).getSubtype()));
                } else {
                    nodeImage.setImageResource(iconMapper.getIconForType(node.getAddress(), new DeviceType(node.getType())));
                }

                // The node's name goes into the hint of the surrounding text input layout, while
                // the field itself holds only a custom name.
                FileTools.findTextInputLayout(nodeCustomName).setHint(node.getName());
                nodeAddress.setText(node.getAddress());
                nodeType.setText(node.getType());

                // The button offers the opposite of the current state, and a disabled node also
                // dims the host activity with a blackout alpha of 150.
                if (node.isEnabled()) {
                    enabledButton.setText(R.string.status_disable);
                    ((DetailsActivity) getActivity()).clearBlackout();
                    enabledButton.setBackgroundResource(R.drawable.isy_button);
                } else {
                    enabledButton.setText(R.string.status_enable);
                    ((DetailsActivity) getActivity()).setBlackoutAlpha(150, false);
                    enabledButton.setBackgroundResource(R.drawable.tv_button_bright_bg);
                }

                // Sets the box from the favorites store; the listener ignores this because the box
                // is not pressed.
                if (favorites.getFavoriteByAddress(node.getAddress()) != null)
                    favoriteCheckBox.setChecked(true);
                else
                    favoriteCheckBox.setChecked(false);

                // Maps the ST value onto 0–100; with ST at 128 and a max level of 255, progress is
                // 128 × 100.0 / 255 = 50.19, cast to 50.
                if (node.getProperty("ST") != null)
                    levelSlider.setProgress((int) (node.getProperty("ST").getValue() * 100.0 / node.getMaxLevel()));

                // An on node shows its level text, unless that text equals the plain "on" string,
                // in which case the user's on label appears; an off node always shows the user's
                // off label.
                if (node.isOn()) {
                    if (!node.getLevelText().equals(getString(R.string.status_on)))
                        nodeStatus.setText(node.getLevelText());
                    else
                        nodeStatus.setText(AgavePrefs.getStatusOnText(node.getAddress(), getString(R.string.status_on), getActivity()));
                } else
                    nodeStatus.setText(AgavePrefs.getStatusOffText(node.getAddress(), getString(R.string.status_off), getActivity()));

                // Fan speed is shown with the fixed strings, not the custom fan button labels.
                switch (node.getLevel()) {
                    case OFF:
                        fanStatus.setText(getString(R.string.status_off));
                        break;
                    case LOW:
                        fanStatus.setText(getString(R.string.action_low));
                        break;
                    case MED:
                        fanStatus.setText(getString(R.string.action_med));
                        break;
                    case HIGH:
                        fanStatus.setText(getString(R.string.action_high));
                        break;
                }

                // Button faces use the stored per-node texts, falling back to the default strings
                // passed in.
                onButton.setText(AgavePrefs.getButtonOnText(node.getAddress(), getString(R.string.status_on), getActivity()));
                offButton.setText(AgavePrefs.getButtonOffText(node.getAddress(), getString(R.string.status_off), getActivity()));
                doubleOnButton.setText(AgavePrefs.getButtonDoubleOnText(node.getAddress(), getString(R.string.action_double_on), getActivity()));
                doubleOffButton.setText(AgavePrefs.getButtonDoubleOffText(node.getAddress(), getString(R.string.action_double_off), getActivity()));
                fanOffButton.setText(AgavePrefs.getFanButtonText(getString(R.string.pref_fan_off_key), node.getAddress(), getString(R.string.status_off), getActivity()));
                fanLowButton.setText(AgavePrefs.getFanButtonText(getString(R.string.pref_fan_low_key), node.getAddress(), getString(R.string.action_low), getActivity()));
                fanMedButton.setText(AgavePrefs.getFanButtonText(getString(R.string.pref_fan_med_key), node.getAddress(), getString(R.string.action_med), getActivity()));
                fanHighButton.setText(AgavePrefs.getFanButtonText(getString(R.string.pref_fan_high_key), node.getAddress(), getString(R.string.action_high), getActivity()));


                // The slider is only shown for dimmable family 1 nodes and family 4 nodes reporting in unit "51"
                if ((node.getFamily() == 1 && node.isDimmable()) || (node.getFamily() == 4 && node.getProperty("ST").getUnit().equals("51"))) {

                    // A disabled node keeps the slider visible but locked; the listener is
                    // attached only while the node is enabled and is replaced on each updateUi.
                    if (node.isEnabled()) {

                        levelSlider.setEnabled(true);

                        if (node.getProperty("ST") != null)
                            levelSlider.setProgress((int) (node.getProperty("ST").getValue() * 100.0 / node.getMaxLevel()));

                        // Only the release of the thumb sends a command, so dragging does not
                        // flood the node with level changes.
                        levelSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                                   @Override
                                                                   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                                                   }

                                                                   @Override
                                                                   public void onStartTrackingTouch(SeekBar seekBar) {

                                                                   }

                                                                   @Override
                                                                   public void onStopTrackingTouch(SeekBar seekBar) {
                                                                       // Progress above zero is scaled back to the node's
                                                                       // range, for example 50 × 255 / 100 with a max level
                                                                       // of 255; releasing at 0 sends turn off instead of
                                                                       // level 0.
                                                                       if (seekBar.getProgress() > 0)
                                                                           node.setLevel(seekBar.getProgress() * node.getMaxLevel() / 100, null);
                                                                       else
                                                                           node.turnOff((ActionCallback) null);
                                                                   }
                                                               }

                        );
                    } else
                        levelSlider.setEnabled(false);
                } else
                    levelSlider.setVisibility(View.GONE);

                // The field gets text only when a custom name exists that differs from the device
                // name; otherwise it stays empty and the hint shows the name.
                if (!node.getCustomName().equals(node.getName())) {
                    nodeCustomName.setText(node.getCustomName());
                }
            }
        });
        // Runs after the repaint block has been run or queued, so the name field never keeps focus
        // after a repaint.
        focusBlock.requestFocus();
    }

    /**
     * Background clicks only take focus away from the name field, which also lets a pending name
     * edit end.
     */
    @Override
    public void onClick(View view) {
        focusBlock.requestFocus();
    }

    /**
     * Refreshable entry point; it repaints through updateUi, so it does nothing while detached or
     * without a node id.
     */
    @Override
    public void refresh() {
        updateUi();
    }
}
