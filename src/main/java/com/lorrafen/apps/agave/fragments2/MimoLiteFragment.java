/*
 * Detail screen for one MimoLite device node, whose address comes from the host activity's intent
 * extras. onActivityCreated finds every view and wires the on/off/enable buttons, the
 * favorite/reverse/single checkboxes, debounced saving of the custom name, and an options panel
 * that stores custom labels in AgavePrefs. It then calls updateUI once. updateUI recreates the
 * data sources and, on the UI thread, rebuilds node from the store and redraws every view; the
 * preference listeners, the save-options button and refresh() run it again. Every listener reads
 * node and favoriteStore, which are first assigned by that first updateUI call.
 */
package com.lorrafen.apps.agave.fragments2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.lorrafen.apps.agave.objects.MimoLiteDevice;
import com.lorrafen.apps.agave.utils.AddressHistoryCleaner;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.ViewExpandUtils;
import com.lorrafen.apps.agave.utils.icons.IconMapper;

/**
 * Serves as the click listener only for componentsSwitch, and refresh() lets Refreshable callers
 * trigger a full redraw.
 */
public class MimoLiteFragment extends android.support.v4.app.Fragment implements View.OnClickListener, Refreshable {
	private TextView statusText =null;
	private TextView addressText =null;
	private TextView typeText = null;
	private EditText nameEdit = null;
	private TextView enableButton = null;
	private TextView onButton = null;
	private TextView offButton = null;
	private ImageView nodeImage = null;
	private View componentsSwitch = null;
	/**
	 * Used only as a focus target: moving focus here pulls it off nameEdit when the keyboard
	 * hides, when componentsSwitch is clicked, and after each updateUI.
	 */
	private EditText focusBlock = null;
	/**
	 * handler and saveNameTask together debounce name edits; every text change reschedules the
	 * same runnable instance.
	 */
	private Handler handler;
	private Runnable saveNameTask;
	private TextView optionsButton = null;
	private TextView saveOptionsButton = null;
	private View optionsView = null;
    private CheckBox reverseCheck = null;
    private CheckBox singleCheck = null;
    private CheckBox favoriteCheck = null;
    private TextView statusOnText = null;
    private TextView statusOffText = null;
    private TextView buttonOnText = null;
    private TextView buttonOffText = null;

	/**
	 * Built before the first updateUI because the render runnable calls it for the node icon.
	 */
	private IconMapper iconResolver;
    /**
     * Both stores are created again on every updateUI call rather than once.
     */
    private NodeDataSource nodeStore;
    private FavoritesDataSource favoriteStore;

    /**
     * Address read from the "Node" extra; while it is null, updateUI returns without doing
     * anything.
     */
    private String nodeId;
    /**
     * Rebuilt from the store on every updateUI, so it always reflects the last render rather than
     * live device state.
     */
    private MimoLiteDevice node;

    public MimoLiteFragment() {
		// Required empty public constructor
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        AgaveLogger.debug("FragmentMIMOLite", "onCreateView");
		return inflater.inflate(R.layout.fragment_ioinc, container, false);
	}

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).analytics.trackScreen("FragmentMIMOLite");
        ((MainActivity)getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

        // Registered again on every resume; only the hidden case acts, moving focus to focusBlock
        // so the name field stops looking active.
        net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(getActivity(), new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean b) {
                if(b) {
                    // Keyboard visible
                } else {
                    // Keyboard hidden
                    focusBlock.requestFocus();
                }
            }
        });
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Make sure calling Activity has appropriate Extras for Fragment
		Bundle arguments = getActivity().getIntent().getExtras();
		
		if (arguments!=null) {
			this.nodeId = arguments.getString("Node");
			// Tapping the icon opens DetailsActivity with this node's address as the "NodeIcon"
			// extra and a scene transition animation.
			this.nodeImage = getActivity().findViewById(R.id.nodeImage);
			this.nodeImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(nodeImage);

					Intent intent = new Intent(MimoLiteFragment.this.getActivity(), DetailsActivity.class);
					intent.putExtra("NodeIcon", nodeId);
					startActivity(intent, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(MimoLiteFragment.this.getActivity()).toBundle());
				}
			});
			this.componentsSwitch = getActivity().findViewById(R.id.switch_components);
			this.componentsSwitch.setOnClickListener(this);
			this.focusBlock = getActivity().findViewById(R.id.focusblock);
			
			this.statusText =getActivity().findViewById(R.id.nodeStatus);
			this.addressText =getActivity().findViewById(R.id.nodeAddress);
			this.typeText = getActivity().findViewById(R.id.nodeType);
			this.enableButton = getActivity().findViewById(R.id.btnEnabled);
            this.favoriteCheck = getActivity().findViewById(R.id.nodeIsFavorite);
            this.reverseCheck = getActivity().findViewById(R.id.reverseStatus);
            this.singleCheck = getActivity().findViewById(R.id.singleButton);
            this.nameEdit = getActivity().findViewById(R.id.nodeCustomName);
            this.onButton = getActivity().findViewById(R.id.btnOn);
            this.offButton = getActivity().findViewById(R.id.btnOff);
            this.optionsButton = getActivity().findViewById(R.id.btnOptions);
            this.saveOptionsButton = getActivity().findViewById(R.id.btnSaveOptions);
            this.optionsView = getActivity().findViewById(R.id.optionsview);
            this.statusOnText = getActivity().findViewById(R.id.nodeStatusOn);
            this.statusOffText = getActivity().findViewById(R.id.nodeStatusOff);
            this.buttonOnText = getActivity().findViewById(R.id.nodeButtonOn);
            this.buttonOffText = getActivity().findViewById(R.id.nodeButtonOff);

            // Created on the thread that runs onActivityCreated, so postDelayed later runs
            // saveNameTask on that same looper.
            this.handler = new Handler();
            this.saveNameTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Saves only when the edited text differs from the stored custom name,
                        // which avoids a save right after updateUI writes the name into the field.
                        if (!nameEdit.getText().toString().equals(node.getCustomName())) {
                            node.setCustomName(nameEdit.getText().toString());
                            node.save(new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    // An emptied name also has its focus moved away once the save
                                    // succeeds.
                                    if (nameEdit.getText().toString().equals("")) {
                                        focusBlock.requestFocus();
                                    }
                                    // Any exception from showing the toast, for example once the
                                    // fragment has lost its activity, is dropped so the save
                                    // result is unaffected.
                                    try {
                                        Toast.makeText(getActivity(), "Name Saved", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                    }
                                }

                                @Override
                                public void onFailure() {
                                }
                            });
                        }
                    } catch (NumberFormatException e) {
                        // The NumberFormatException is printed only while the application's paused
                        // flag is set; otherwise it is silently ignored.
                        if (AgaveApplication.getInstance().paused) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            onButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Click feedback plays only for an enabled node, but the turn-on command is
                    // sent either way; a failure plays the pattern feedback instead.
                    if (node.isEnabled()) {
                        ButtonFeedback.getInstance(getActivity()).playClickFeedback(onButton);
                    }
                    node.turnOn(new ActionCallback() {
                        @Override
                        public void onSuccess() {
                            // In single-button mode a successful turn-on is followed at once by
                            // turnOff with no callback, so one press sends on and then off.
                            if(singleCheck.isChecked()) {
                                node.turnOff(null);
                            }
                        }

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
                public void onClick(View v) {
                    // Same rule as the on button: feedback only when enabled, the command always
                    // sent, and pattern feedback on failure.
                    if(node.isEnabled()) {
                        ButtonFeedback.getInstance(getActivity()).playClickFeedback(offButton);
                    }
                    node.turnOff(new ActionCallback() {
                        @Override
                        public void onSuccess() {}

                        @Override
                        public void onFailure() {
                            ButtonFeedback.getInstance(getActivity()).playPatternFeedback(offButton);
                        }
                    });
                }
            });

            enableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(enableButton);
                    // Toggling does not redraw the screen here; the enable label and blackout
                    // change only on the next updateUI.
                    node.toggleEnabled(new ActionCallback() {
                        @Override
                        public void onSuccess() {}

                        @Override
                        public void onFailure() {
                            ButtonFeedback.getInstance(getActivity()).playPatternFeedback(enableButton);
                        }
                    });
                }
            });

            this.favoriteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isPressed separates real taps from the setChecked calls in updateUI, so
                    // syncing the box from the store never inserts or deletes a favorite.
                    if (buttonView.isPressed()) {
                        ButtonFeedback.getInstance(getActivity()).playClickFeedback(favoriteCheck);
                    }

                    if(buttonView.isPressed() && isChecked) {
                        // The favorite's type code is the integer before the first dot. For
                        // example, type "4.16.0" gives indexOf(".") = 1 and substring "4", so 4 is
                        // stored. Types starting "1." or "2." are both stored as 1.
                        if (!node.getType().startsWith("1.") && !node.getType().startsWith("2.")) {
                            // favoriteStore is created in updateUI, which runs once before
                            // this listener can fire.
                            favoriteStore.insertFavorite(node.getAddress(), Integer.parseInt(node.getType().substring(0, node.getType().indexOf("."))));
                        } else {
                            favoriteStore.insertFavorite(node.getAddress(), 1);
                        }
                    } else if(buttonView.isPressed() && !isChecked) {
                        // Unchecking by hand removes the favorite by address, whatever type code
                        // was stored.
                        favoriteStore.deleteFavoriteByAddress(node.getAddress());
                    }
                }
            });

            // Each change that differs from the stored name cancels the pending save and posts it
            // again 1000 ms later, so only the last edit is saved. For example, keystrokes at 0,
            // 400 and 800 ms lead to one save at about 1800 ms.
            this.nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        if (!s.toString().equals(node.getCustomName())) {
                            handler.removeCallbacks(saveNameTask);
                            handler.postDelayed(saveNameTask, 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void afterTextChanged(Editable s) { }
            });

            this.reverseCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A tap stores the per-address reverse flag and redraws, which swaps the
                    // status and single-button labels.
                    if(buttonView.isPressed()) {
                        ButtonFeedback.getInstance(getActivity()).playClickFeedback(reverseCheck);
                    }
                    if(buttonView.isPressed()) {
                        AgavePrefs.setReverseButton(node.getAddress(), isChecked, getActivity());
                        updateUI();
                    }
                }
            });

            this.singleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A tap stores the per-address single-button flag and redraws, which hides or
                    // shows the off button.
                    if(buttonView.isPressed()) {
                        ButtonFeedback.getInstance(getActivity()).playClickFeedback(singleCheck);
                    }
                    if(buttonView.isPressed()) {
                        AgavePrefs.setSingleButton(node.getAddress(), isChecked, getActivity());
                        updateUI();
                    }
                }
            });

            // The panel starts collapsed; the options click handler treats GONE as the closed
            // state.
            this.optionsView.setVisibility(View.GONE);

            this.optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(optionsButton);
                    // Opening hides optionsButton until save is pressed, so there is no close path
                    // except saveOptionsButton.
                    if(optionsView.getVisibility() == View.GONE) {
                        ViewExpandUtils.expand(optionsView);
                        optionsButton.setVisibility(View.GONE);

                        // Each label field is overwritten only when the stored value differs from
                        // the default string, so defaults leave the layout's own text. Status
                        // labels are keyed by the alt device's address, button labels by the
                        // node's own address.
                        if(!AgavePrefs.getOnStatus(node.getAltDevice().getAddress(), getString(R.string.status_on), getActivity()).equals(getString(R.string.status_on))) {
                            statusOnText.setText(AgavePrefs.getOnStatus(node.getAltDevice().getAddress(), getString(R.string.status_on), getActivity()));
                        }
                        if(!AgavePrefs.getOffStatus(node.getAltDevice().getAddress(), getString(R.string.status_off), getActivity()).equals(getString(R.string.status_off))) {
                            statusOffText.setText(AgavePrefs.getOffStatus(node.getAltDevice().getAddress(), getString(R.string.status_off), getActivity()));
                        }
                        if(!AgavePrefs.getOnButton(node.getAddress(), getString(R.string.status_on), getActivity()).equals(getString(R.string.status_on))) {
                            buttonOnText.setText(AgavePrefs.getOnButton(node.getAddress(), getString(R.string.status_on), getActivity()));
                        }
                        if(!AgavePrefs.getOffButton(node.getAddress(), getString(R.string.status_off), getActivity()).equals(getString(R.string.status_off))) {
                            buttonOffText.setText(AgavePrefs.getOffButton(node.getAddress(), getString(R.string.status_off), getActivity()));
                        }
                    }
                }
            });

            this.saveOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(saveOptionsButton);
                    ViewExpandUtils.collapse(optionsView);
                    optionsButton.setVisibility(View.VISIBLE);

                    // All four fields are written back on save, each with its default string,
                    // using the same address split as the loading code, and then the screen is
                    // redrawn.
                    AgavePrefs.setOnStatus(node.getAltDevice().getAddress(), statusOnText.getText().toString(), getString(R.string.status_on), getActivity());
                    AgavePrefs.setOffStatus(node.getAltDevice().getAddress(), statusOffText.getText().toString(), getString(R.string.status_off), getActivity());
                    AgavePrefs.setOnButton(node.getAddress(), buttonOnText.getText().toString(), getString(R.string.status_on), getActivity());
                    AgavePrefs.setOffButton(node.getAddress(), buttonOffText.getText().toString(), getString(R.string.status_off), getActivity());
                    updateUI();
                }
            });

			this.iconResolver = new IconMapper(getActivity());

			// This first render assigns node and favoriteStore, which every listener registered
			// above reads when it fires.
			updateUI();

		    AddressHistoryCleaner.getInstance(getActivity()).purgeAddressEntries(nodeId);
		} else {
            // Without extras only this log line runs, so a later refresh() still returns early
            // because nodeId is null.
            AgaveLogger.debug("FragmentMIMOLite", "Node data missing");
        }
	}

	/**
	 * Returns early if the fragment is detached or has no address. Otherwise it rebuilds the
	 * stores and posts the render to the UI thread, so it can be called from refresh() on any
	 * thread. The focus move at the end runs on the calling thread right after posting.
	 */
	private void updateUI() {
        AgaveLogger.debug("FragmentMIMOLite", "updateUI");
        if (getActivity()==null || nodeId==null) { return; }
        this.nodeStore = new NodeDataSource(getActivity());
        this.favoriteStore = new FavoritesDataSource(getActivity());

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The node is rebuilt from the stored record on each call, so changes made by the
                // button commands appear only after another updateUI.
                node = new MimoLiteDevice(nodeStore.getNodeByAddress(nodeId), getActivity());

                nodeImage.setImageResource(iconResolver.getIconForCode(node.getAddress(), 2));
                FileTools.findTextInputLayout(nameEdit).setHint(node.getName());
                // The field is filled only when a custom name differs from the default name;
                // otherwise it stays empty and the hint shows the default. Because the filled text
                // equals the custom name, the text watcher schedules no save.
                if(!node.getCustomName().equals(node.getName())) {
                    nameEdit.setText(node.getCustomName());
                }
                addressText.setText(node.getAddress());
                typeText.setText(node.getType());
                // The button label names the action, so an enabled node shows the disable text.
                if(node.isEnabled()) {
                    enableButton.setText(R.string.status_disable);
                } else {
                    enableButton.setText(R.string.status_enable);
                }
                // This setChecked is not a press, so the favorite listener ignores it.
                if(favoriteStore.getFavoriteByAddress(node.getAddress()) != null) {
                    favoriteCheck.setChecked(true);
                } else {
                    favoriteCheck.setChecked(false);
                }

                singleCheck.setChecked(AgavePrefs.getSingleButton(node.getAddress(), getActivity()));
                reverseCheck.setChecked(AgavePrefs.getReverseButton(node.getAddress(), getActivity()));

                // The reverse checkbox swaps which status label describes the alt device's on
                // state. Both checkboxes are synced from preferences before they are read.
                if (node.getAltDevice().isOn()) {
                    // For example, with the alt device on and reverse checked, the stored
                    // off-status text is shown; with it off and reverse checked, the on-status
                    // text is shown.
                    if (reverseCheck.isChecked()) {
                        statusText.setText(AgavePrefs.getOffStatus(node.getAltDevice().getAddress(), getString(R.string.status_off), getActivity()));
                    } else {
                        statusText.setText(AgavePrefs.getOnStatus(node.getAltDevice().getAddress(), getString(R.string.status_on), getActivity()));
                    }
                } else {
                    if(reverseCheck.isChecked()) {
                        statusText.setText(AgavePrefs.getOnStatus(node.getAltDevice().getAddress(), getString(R.string.status_on), getActivity()));
                    } else {
                        statusText.setText(AgavePrefs.getOffStatus(node.getAltDevice().getAddress(), getString(R.string.status_off), getActivity()));
                    }
                }

                // In single mode the off button is disabled and made INVISIBLE, keeping its layout
                // space. The on button's label then follows the alt device. For example, alt
                // device off and not reversed shows the on label; alt device on and not reversed
                // shows the off label; reverse swaps both cases.
                if(singleCheck.isChecked()) {
                    offButton.setEnabled(false);
                    offButton.setVisibility(View.INVISIBLE);

                    if (node.getAltDevice().isOn()) {
                        if (reverseCheck.isChecked()) {
                            onButton.setText(AgavePrefs.getOnButton(node.getAddress(), getString(R.string.status_on), getActivity()));
                        } else {
                            onButton.setText(AgavePrefs.getOffButton(node.getAddress(), getString(R.string.status_off), getActivity()));
                        }
                    } else {
                        if (reverseCheck.isChecked()) {
                            onButton.setText(AgavePrefs.getOffButton(node.getAddress(), getString(R.string.status_off), getActivity()));
                        } else {
                            onButton.setText(AgavePrefs.getOnButton(node.getAddress(), getString(R.string.status_on), getActivity()));
                        }
                    }
                } else {
                    // In two-button mode both buttons are shown, each with its own stored label
                    // regardless of the alt device state.
                    offButton.setEnabled(true);
                    offButton.setVisibility(View.VISIBLE);
                    onButton.setText(AgavePrefs.getOnButton(node.getAddress(), getString(R.string.status_on), getActivity()));
                    offButton.setText(AgavePrefs.getOffButton(node.getAddress(), getString(R.string.status_off), getActivity()));
                }

                // An enabled node clears the host's blackout; a disabled one sets it to alpha 150
                // and switches the enable button to the bright background. This cast assumes the
                // host activity is a DetailsActivity.
                if (node.isEnabled()) {
                    ((DetailsActivity) getActivity()).clearBlackout();
                    enableButton.setBackgroundResource(R.drawable.isy_button);
                } else {
                    ((DetailsActivity) getActivity()).setBlackoutAlpha(150, false);
                    enableButton.setBackgroundResource(R.drawable.tv_button_bright_bg);
                }
            }
        });

        // Taking focus away after each render keeps nameEdit from holding focus and the keyboard
        // after a refresh.
        focusBlock.requestFocus();
    }

	@Override
	public void onClick(View view) {
		focusBlock.requestFocus();
	}

    @Override
    public void refresh() {
        updateUI();
    }
}
