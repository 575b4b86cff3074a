/*
 * Shows one linked switch node, found by the address in the host activity's intent extra "Node",
 * and lets the user switch it, enable or disable it, mark it as a favorite, rename it and set its
 * label preferences. onActivityCreated looks up the views in the activity, wires every listener
 * and then calls updateUI. updateUI rebuilds the node from NodeDataSource and redraws every view.
 * The checkbox listeners, the save-options button and refresh() call updateUI again after they
 * change stored preferences. Status labels are read from AgavePrefs by the node's address, and
 * button labels by its partner node's address; the reverse and single-button checkboxes choose
 * which label appears. Name edits are debounced through a Handler into saveNameTask.
 */
package com.lorrafen.apps.agave.fragments2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.lorrafen.apps.agave.objects.LinkedSwitchNode;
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
 * Acts as the click listener for switchView and can be redrawn from outside through
 * Refreshable.refresh.
 */
public class SensorFragment extends Fragment implements View.OnClickListener, Refreshable {

	/**
	 * Node address from the intent extra; it stays null when there are no extras, and then
	 * updateUI does nothing.
	 */
	private String nodeId;

	/**
	 * Both stores are created again on every updateUI run, so favoriteStore is null until the
	 * first run at the end of onActivityCreated.
	 */
	private NodeDataSource nodeStore;
	private FavoritesDataSource favoriteStore;

	/**
	 * Replaced on every updateUI run; the listeners read this field when they fire, so they always
	 * act on the latest loaded node.
	 */
	private LinkedSwitchNode node;

	private TextView statusText;
	private TextView addressText;
	private TextView typeText;

	private ImageView nodeImage;

	private TextView onButton;
	private TextView offButton;

	private TextView enableButton;

	private CheckBox favoriteCheck;
	private CheckBox reverseCheck;
	private CheckBox singleButtonCheck;

	private EditText nameEdit;

	/**
	 * Debounced rename; the text watcher removes and re-posts it on handler, which is created on
	 * the UI thread so the task runs there.
	 */
	private Runnable saveNameTask;
	private Handler handler;
	
	private View switchView;

	private TextView optionsButton;
	private TextView saveOptionsButton;

	private View optionsView;

	private TextView statusOnText;
	private TextView statusOffText;

	private TextView buttonOnText;
	private TextView buttonOffText;

	private IconMapper iconResolver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        AgaveLogger.debug("FragmentSensor", "onCreateView");

        // attachToRoot is false because the fragment manager attaches the view; the widgets are
        // later looked up through the activity, not through this view.
        View view = inflater.inflate(R.layout.fragment_ioinc, container, false);

        return view;
    }

    /**
     * Focus sink that takes focus away from the name field; it is only assigned when intent extras
     * exist.
     */
    private EditText focusBlock;

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).analytics.trackScreen("FragmentSensor");
        ((MainActivity)getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

        // Waits 500 ms before building the showcase; isAdded is checked because the fragment may
        // be detached by then, and getActivity and getString would then fail.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                if (isAdded()) {
                    // runs after a 500 ms delay
                    ShowcaseConfig config = new ShowcaseConfig();
                    config.setDelay(200L);
                    config.setMaskColor(getActivity().getResources().getColor(R.color.primaryDarkShowcase));
                    config.setContentTextColor(getActivity().getResources().getColor(R.color.colorAccent));

                    // The sequence is keyed by a string resource so the showcase library can
                    // record that it has already been shown.
                    MaterialShowcaseSequence showcaseView = new MaterialShowcaseSequence(getActivity(), getString(R.string.pref_showcase_iolinc_key));
                    showcaseView.setConfig(config);

                    showcaseView.addSequenceItem(ShowcaseHelper.createShowcaseForId(getActivity(),
                            R.id.nodeStatus,
                            getString(R.string.showcase_title_node_status),
                            getString(R.string.showcase_summary_node_status)));

                    showcaseView.addSequenceItem(ShowcaseHelper.createShowcaseForId(getActivity(),
                            R.id.btnOn,
                            getString(R.string.showcase_on_off_title),
                            getString(R.string.showcase_on_off_summary)));

                    showcaseView.addSequenceItem(ShowcaseHelper.createShowcaseForId(getActivity(),
                            R.id.reverseStatus,
                            getString(R.string.showcase_node_reverse_title),
                            getString(R.string.showcase_node_reverse_summary)));

                    showcaseView.addSequenceItem(ShowcaseHelper.createShowcaseForId(getActivity(),
                            R.id.singleButton,
                            getString(R.string.showcase_single_button_title),
                            getString(R.string.showcase_single_button_summary)));

                    showcaseView.start();

                }
            }
        }, 500);

        // Registered on every resume; when the soft keyboard closes, focus moves to focusBlock so
        // the name field stops being edited.
        KeyboardVisibilityEvent.setEventListener(getActivity(), new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (!isOpen){
                    focusBlock.requestFocus();
                }
            }

        });

    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Get intent extras and populate items if present
		Bundle args = getActivity().getIntent().getExtras();
		// Without extras, no views are looked up and no listeners are set, so every view field
		// stays null.
		if (args!=null) {

			nodeId = args.getString("Node");

			nodeImage = getActivity().findViewById(R.id.nodeImage);

			nodeImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					ButtonFeedback.getInstance(getActivity()).playClickFeedback(nodeImage);

					Intent showDetail = new Intent(getActivity(), DetailsActivity.class);
					// The node address goes to DetailsActivity under the key "NodeIcon".
					showDetail.putExtra("NodeIcon", nodeId);

					startActivity(showDetail, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
				}
			});

			switchView = getActivity().findViewById(R.id.switch_components);
			
			switchView.setOnClickListener(this);

            focusBlock = getActivity().findViewById(R.id.focusblock);

			statusText = getActivity().findViewById(R.id.nodeStatus);
			addressText = getActivity().findViewById(R.id.nodeAddress);
			typeText = getActivity().findViewById(R.id.nodeType);
			enableButton = getActivity().findViewById(R.id.btnEnabled);
			favoriteCheck = getActivity().findViewById(R.id.nodeIsFavorite);
			reverseCheck = getActivity().findViewById(R.id.reverseStatus);
			singleButtonCheck = getActivity().findViewById(R.id.singleButton);
			nameEdit = getActivity().findViewById(R.id.nodeCustomName);
			onButton = getActivity().findViewById(R.id.btnOn);
			offButton = getActivity().findViewById(R.id.btnOff);
			optionsButton = getActivity().findViewById(R.id.btnOptions);
			saveOptionsButton = getActivity().findViewById(R.id.btnSaveOptions);
			optionsView = getActivity().findViewById(R.id.optionsview);
			statusOnText = getActivity().findViewById(R.id.nodeStatusOn);
			statusOffText = getActivity().findViewById(R.id.nodeStatusOff);
			buttonOnText = getActivity().findViewById(R.id.nodeButtonOn);
			buttonOffText = getActivity().findViewById(R.id.nodeButtonOff);

			handler = new Handler();

			// Saves only when the text differs from the node's stored custom name. After a
			// successful save with an empty field, focus moves to focusBlock. The toast is wrapped
			// in a try so that an exception, for example when no activity is attached, is
			// swallowed.
			saveNameTask = new Runnable() {
				public void run() {
					try {
						if (!nameEdit.getText().toString().equals(node.getCustomName())){
							node.setCustomName(nameEdit.getText().toString());

							node.save(new ActionCallback() {
								@Override
								public void onSuccess() {

									if (nameEdit.getText().toString().equals("")){
										focusBlock.requestFocus();
									}
									
									try {
										Toast.makeText(getActivity(), "Name Saved", Toast.LENGTH_SHORT).show();
									}catch (Exception ex){

									}
								}

								@Override
								public void onFailure() {

								}
							});
						}
					} catch (NumberFormatException e) {
						// The stack trace is printed only while the application's enabled flag is
						// set.
						if (AgaveApplication.getInstance().enabled){
							e.printStackTrace();
						}

					}
				}
			};

			onButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Click feedback plays only for an enabled node, but turnOn is called either
					// way; a failure plays the pattern feedback instead.
					if (node.isEnabled()){
						ButtonFeedback.getInstance(getActivity()).playClickFeedback(onButton);
					}

					node.turnOn(new ActionCallback() {
						@Override
						public void onSuccess() {
							// In single-button mode, a successful turn-on also switches the
							// partner node off, with no callback.
							if (singleButtonCheck.isChecked()){
								node.getPartnerNode().turnOff(null);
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

					if (node.isEnabled()){
						ButtonFeedback.getInstance(getActivity()).playClickFeedback(offButton);
					}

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

			enableButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ButtonFeedback.getInstance(getActivity()).playClickFeedback(enableButton);

					// The label and background of the enable button change only when updateUI runs
					// next.
					node.toggleEnabled(new ActionCallback() {
						@Override
						public void onSuccess() {

						}

						@Override
						public void onFailure() {
							ButtonFeedback.getInstance(getActivity()).playPatternFeedback(enableButton);
						}
					});
				}
			});

			favoriteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// isPressed separates a user tap from the programmatic setChecked in updateUI,
					// so a redraw never inserts or deletes a favorite.
					if (buttonView.isPressed()){
						ButtonFeedback.getInstance(getActivity()).playClickFeedback(favoriteCheck);
					}
					
					if (buttonView.isPressed() && isChecked){
						if (node.getType().startsWith("1.") || node.getType().startsWith("2.")){
							favoriteStore.insertFavorite(node.getAddress(), 1);
						}else{
							favoriteStore.insertFavorite(node.getAddress(), Integer.parseInt(node.getType().substring(0, node.getType().indexOf("."))));
						}

					}else if (buttonView.isPressed() && !isChecked){
						favoriteStore.deleteFavoriteByAddress(node.getAddress());

					}
				}
			});

			nameEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					try {
						// updateUI's own setText of the stored name matches here, so it schedules
						// no save. Each real change cancels the pending task and posts it again
						// for 1000 ms, so typing "abc" quickly causes one save one second after
						// the last key.
						if (!s.toString().equals(node.getCustomName()) ) {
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


			reverseCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only taps by the user store the reverse preference for this address and
					// redraw the status and button labels.
					if (buttonView.isPressed()){
						ButtonFeedback.getInstance(getActivity()).playClickFeedback(reverseCheck);
					}
					if ((buttonView.isPressed())) {
						AgavePrefs.setReverseButton(node.getAddress(), isChecked, getActivity());
						updateUI();
					}
				}
			});


			singleButtonCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// A user tap stores single-button mode for this address, and updateUI then
					// hides or shows the off button.
					if (buttonView.isPressed()){
						ButtonFeedback.getInstance(getActivity()).playClickFeedback(singleButtonCheck);
						AgavePrefs.setSingleButton(node.getAddress(), isChecked, getActivity());
						updateUI();
					}
				}
			});

			// The options panel starts collapsed and opens only through optionsButton.
			optionsView.setVisibility(View.GONE);

			optionsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ButtonFeedback.getInstance(getActivity()).playClickFeedback(optionsButton);

					// Acts only while the panel is hidden, and hides the options button so it
					// cannot be pressed again until saving.
					if (optionsView.getVisibility() == View.GONE){
						ViewExpandUtils.expand(optionsView);

						optionsButton.setVisibility(View.GONE);

						// Each field is filled only when the stored label differs from the default
						// string, so default labels leave the field as laid out. Status labels use
						// this node's address; button labels use the partner node's address.
						if (!AgavePrefs.getOnStatus(node.getAddress(), getString(R.string.status_on), getActivity()).equals(getString(R.string.status_on)) ){
							statusOnText.setText(AgavePrefs.getOnStatus(node.getAddress(), getString(R.string.status_on), getActivity()));
						}

						if (!AgavePrefs.getOffStatus(node.getAddress(), getString(R.string.status_off), getActivity()).equals(getString(R.string.status_off)) ){
							statusOffText.setText(AgavePrefs.getOffStatus(node.getAddress(), getString(R.string.status_off), getActivity()));
						}

						if (!AgavePrefs.getOnButton(node.getPartnerNode().getAddress(), getString(R.string.status_on), getActivity()).equals(getString(R.string.status_on)) ){
							buttonOnText.setText(
									AgavePrefs.getOnButton(
											node.getPartnerNode().getAddress(), getString(R.string.status_on), getActivity()));
						}

						if (!AgavePrefs.getOffButton(node.getPartnerNode().getAddress(), getString(R.string.status_off), getActivity()).equals(getString(R.string.status_off)) ){
							buttonOffText.setText(
									AgavePrefs.getOffButton(node.getPartnerNode().getAddress(), getString(R.string.status_off), getActivity()));
						}

					}
				}
			});
			


			// Collapses the panel, writes all four labels with their default strings under the
			// same keys the options button reads, and then redraws.
			saveOptionsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ButtonFeedback.getInstance(getActivity()).playClickFeedback(saveOptionsButton);
					
					ViewExpandUtils.collapse(optionsView);
					optionsButton.setVisibility(View.VISIBLE);

					AgavePrefs.setOnStatus(node.getAddress(), statusOnText.getText().toString(), getString(R.string.status_on), getActivity() );
					AgavePrefs.setOffStatus(node.getAddress(), statusOffText.getText().toString(), getString(R.string.status_off), getActivity() );
					AgavePrefs.setOnButton(node.getPartnerNode().getAddress(), buttonOnText.getText().toString(), getString(R.string.status_on), getActivity() );
					AgavePrefs.setOffButton(node.getPartnerNode().getAddress(), buttonOffText.getText().toString(), getString(R.string.status_off), getActivity() );
					
					updateUI();
				}
			});

			iconResolver = new IconMapper(getActivity());
			
			// First draw; node, both stores and favoriteStore are only set from here on, so the
			// listeners above depend on this call.
			updateUI();

			AddressHistoryCleaner.getInstance(getActivity()).purgeAddressEntries(nodeId);

		}else{
			// Logs only; the fragment stays empty and inert.
			AgaveLogger.debug("FragmentSensor", "Node data missing");

		}
	}

	/**
	 * Rebuilds the node and both stores and then redraws every view. runOnUiThread runs the block
	 * at once when the caller is already on the UI thread, as in onActivityCreated, so node is set
	 * before this method returns in that case.
	 */
	private void updateUI() {

		AgaveLogger.debug("FragmentSensor", "updateUI");

		if (getActivity() != null && nodeId!=null) {

			nodeStore = new NodeDataSource(getActivity());
			favoriteStore = new FavoritesDataSource(getActivity());

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Reloaded from the store on each call, so state changed by toggles or saves
					// shows up on refresh.
					node = new LinkedSwitchNode(nodeStore.getNodeByAddress(nodeId), getActivity());

					nodeImage.setImageResource(iconResolver.getIconForType(node.getAddress(), new DeviceType(node.getType())));

					// The device name becomes the hint. The field is only filled when the custom
					// name differs from it, so an unrenamed node shows an empty field with the
					// hint.
					FileTools.findTextInputLayout(nameEdit).setHint(node.getName());

					if (!node.getCustomName().equals(node.getName())){
						nameEdit.setText(node.getCustomName());
					}

					addressText.setText(node.getAddress());

					typeText.setText(node.getType());

					// The button names the action to take: an enabled node offers "disable".
					if (node.isEnabled()){
						enableButton.setText(R.string.status_disable);
					}else{
						enableButton.setText(R.string.status_enable);
					}

					// Set programmatically; the favorite listener ignores this because the box is
					// not pressed.
					if (favoriteStore.getFavoriteByAddress(node.getAddress()) != null) {
						favoriteCheck.setChecked(true);
					} else {
						favoriteCheck.setChecked(false);
					}

					// The checkboxes are loaded from prefs before the status and button labels
					// below read their checked state.
					singleButtonCheck.setChecked(AgavePrefs.getSingleButton(node.getAddress(), getActivity()));
					reverseCheck.setChecked(AgavePrefs.getReverseButton(node.getAddress(), getActivity()));

					// Reverse swaps the status labels: a node that is on with reverse checked
					// shows the stored off-status label.
					if (node.isOn()) {
						if (reverseCheck.isChecked()) {
							statusText.setText(AgavePrefs.getOffStatus(node.getAddress(), getString(R.string.status_off), getActivity()) );
						}else{
							statusText.setText(AgavePrefs.getOnStatus(node.getAddress(), getString(R.string.status_on), getActivity()) );
						}
					}else{
						if (reverseCheck.isChecked()) {
							statusText.setText(AgavePrefs.getOnStatus(node.getAddress(), getString(R.string.status_on), getActivity()));
						}else{
						statusText.setText(AgavePrefs.getOffStatus(node.getAddress(), getString(R.string.status_off), getActivity()));
						}
					}

					// Single-button mode hides the off button. The remaining button shows the
					// label opposite to the current state, swapped again by reverse: a node that
					// is on and not reversed shows the off-button label.
					if (singleButtonCheck.isChecked()){
						offButton.setEnabled(false);
						offButton.setVisibility(View.INVISIBLE);

						if (node.isOn()) {
							if (reverseCheck.isChecked()) {
								onButton.setText(AgavePrefs.getOnButton(
										node.getPartnerNode().getAddress(),
										getString(R.string.status_on),
										getActivity()));
							}else{
								onButton.setText(AgavePrefs.getOffButton(
										node.getPartnerNode().getAddress(),
										getString(R.string.status_off),
										getActivity()));
							}
						}else{
							if (reverseCheck.isChecked()) {
								onButton.setText(AgavePrefs.getOffButton(
										node.getPartnerNode().getAddress(),
										getString(R.string.status_off),
										getActivity()));
							}else{
								onButton.setText(AgavePrefs.getOnButton(
										node.getPartnerNode().getAddress(),
										getString(R.string.status_on),
										getActivity()));
							}
						}
					}else{
						// Two-button mode always shows both partner labels, whatever the node
						// state or reverse setting.
						offButton.setEnabled(true);
						offButton.setVisibility(View.VISIBLE);

						onButton.setText(AgavePrefs.getOnButton(
								node.getPartnerNode().getAddress(),
								getString(R.string.status_on),
								getActivity()));
						offButton.setText(AgavePrefs.getOffButton(
								node.getPartnerNode().getAddress(),
								getString(R.string.status_off),
								getActivity()));
					}

					// A disabled node darkens the details activity with alpha 150 and gets the
					// bright button background; an enabled node clears the darkening.
					if (node.isEnabled()){
						((DetailsActivity)getActivity()).clearBlackout();
						enableButton.setBackgroundResource(R.drawable.isy_button);
					}else{
						((DetailsActivity)getActivity()).setBlackoutAlpha(150, false);
						enableButton.setBackgroundResource(R.drawable.tv_button_bright_bg);
					}
				}
			});
			
			// Takes focus from the name field after each redraw.
			focusBlock.requestFocus();
		}
	}

	/**
	 * Taps on the switch area only move focus to focusBlock.
	 */
	@Override
	public void onClick(View view) {

		focusBlock.requestFocus();

	}
	
	/**
	 * An outside refresh redraws the same way as after a local change.
	 */
	@Override
	public void refresh() {
		updateUI();
	}

}
