/*
 * A fragment that shows one scene, loaded from the scene store by the "Node" extra of the host
 * activity's intent. The user can switch the scene on or off, brighten or dim it, mark it as a
 * favorite, rename it, relabel its status and button texts, and exclude members from the status
 * calculation. onActivityCreated binds every view and listener once and then calls updateUI, which
 * rebuilds the scene object and the two data sources and redraws the whole screen. The same redraw
 * runs from refresh, from saving options, and half a second after any exclusion change. The scene
 * and store fields are assigned only inside updateUI, so every listener relies on at least one
 * redraw having run.
 */
package com.lorrafen.apps.agave.fragments2;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.DetailsActivity;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.DimmerNode;
import com.lorrafen.apps.agave.objects.GroupStatus;
import com.lorrafen.apps.agave.objects.SwitchScene;
import com.lorrafen.apps.agave.utils.AddressHistoryCleaner;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.ShowcaseHelper;
import com.lorrafen.apps.agave.utils.ViewExpandUtils;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import java.util.Vector;

/**
 * Implements OnClickListener so a tap on the switch components area moves focus to the hidden
 * focus blocker, and Refreshable so outside callers can force a redraw.
 */
@SuppressWarnings("Duplicates")
public class SceneFragment extends Fragment implements
		View.OnClickListener, //keyboard hide
		Refreshable //auto-refresh
{

	/**
	 * Created in onActivityCreated just before the first updateUI, which needs it to pick the
	 * scene image.
	 */
	private IconMapper iconResolver;

	/**
	 * Both stores are recreated on every updateUI call, and the favorite checkbox listener uses
	 * favoriteStore, so neither is usable before the first redraw.
	 */
	private SceneDataSource sceneStore;
	private FavoritesDataSource favoriteStore;

	/**
	 * Replaced with a freshly loaded copy on every redraw, so the button, rename and options
	 * handlers always act on the copy from the latest refresh.
	 */
	private SwitchScene scene;
	/**
	 * Key for SceneDataSource.getScene; updateUI does nothing while it is null, for example when
	 * the intent carried no extras.
	 */
	private String nodeId;

	private View switchComponentsView;

	private ImageView sceneImage;
	private ImageView excludeImage;

	private TextView sceneStatusText;
	private TextView addressText;
	private CheckBox favoriteCheck;

	private TextView statusOnText;
	private TextView statusOffText;
	private TextView buttonOnStatusText;
	private TextView buttonOffStatusText;
	private TextView brightenStatusText;
	private TextView dimStatusText;

	private TextView btnOn;
	private TextView btnOff;
	private TextView btnBrighten;
	private TextView btnDim;

	private EditText customNameField;
	/**
	 * Receives focus whenever the name field should lose it: when the keyboard hides, after a
	 * blank name is saved, and after each redraw.
	 */
	private EditText focusBlocker;

	/**
	 * uiHandler and saveNameTask form the rename debounce: each edit cancels the pending task and
	 * reposts it, so only the last edit in a burst is saved.
	 */
	private Handler uiHandler;
	private Runnable saveNameTask;

	private TextView optionsButton;
	private TextView saveOptionsButton;
	/**
	 * Hidden at start; the options button expands it and the save options button collapses it
	 * again.
	 */
	private View optionsView;

	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them.
	 */
	public SceneFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AgaveLogger.debug("FragmentScene", "onCreateView");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_scene, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		((MainActivity)getActivity()).analytics.trackScreen("FragmentScene");
		((MainActivity)getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

		// When the soft keyboard hides, focus moves to the focus blocker so the name field stops
		// showing as active.
		KeyboardVisibilityEvent.setEventListener(getActivity(), new KeyboardVisibilityEventListener() {
			@Override
			public void onVisibilityChanged(boolean isVisible) {
				if (!isVisible)
					focusBlocker.requestFocus();
			}
		});
		// The tour starts 500 ms after resume; the isAdded check stops getActivity and getString
		// from running on a fragment that was detached during the delay.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					ShowcaseConfig config = new ShowcaseConfig();
					config.setDelay(200L);
					config.setMaskColor(getActivity().getResources().getColor(R.color.primaryDarkShowcase));
					config.setContentTextColor(getActivity().getResources().getColor(R.color.colorAccent));

					// The id string keys the library's record of whether this sequence has already
					// run.
					MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(), "wefrssewf");
					sequence.setConfig(config);
					sequence.addSequenceItem(ShowcaseHelper.createShowcaseForId(getActivity(), R.id.sceneStatus, getString(R.string.showcase_scene_status_title), getString(R.string.showcase_scene_status_summary)));
					sequence.addSequenceItem(ShowcaseHelper.createShowcaseForId(getActivity(), R.id.member_exclude_image, getString(R.string.showcase_scene_member_exclusion_title), getString(R.string.showcase_scene_member_exclusion_summary)));
					sequence.start();
				}
			}
		}, 500);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without extras, no view is bound and no listener is set; only a debug line is logged.
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {

			nodeId = extras.getString("Node");

			// Views are looked up through the activity, not the fragment's own view, so these ids
			// must be unique in the activity layout.
			sceneImage = getActivity().findViewById(R.id.sceneImage);
			sceneImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ButtonFeedback.getInstance(getActivity()).playClickFeedback(sceneImage);
					Intent intent = new Intent(getActivity(), DetailsActivity.class);
					// The scene image passes its id under "NodeIcon", while member rows below use
					// the "Node" key.
					intent.putExtra("NodeIcon", nodeId);
					startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
				}
			});

			switchComponentsView = getActivity().findViewById(R.id.switch_components);
			switchComponentsView.setOnClickListener(this);

			focusBlocker = getActivity().findViewById(R.id.focusblock);

			sceneStatusText = getActivity().findViewById(R.id.sceneStatus);

			addressText = getActivity().findViewById(R.id.sceneAddress);
			favoriteCheck = getActivity().findViewById(R.id.nodeIsFavorite);
			customNameField = getActivity().findViewById(R.id.sceneCustomName);

			optionsButton = getActivity().findViewById(R.id.btnOptions);
			saveOptionsButton = getActivity().findViewById(R.id.btnSaveOptions);
			optionsView = getActivity().findViewById(R.id.optionsview);

			statusOnText = getActivity().findViewById(R.id.nodeStatusOn);
			statusOffText = getActivity().findViewById(R.id.nodeStatusOff);
			buttonOnStatusText = getActivity().findViewById(R.id.nodeButtonOn);
			buttonOffStatusText = getActivity().findViewById(R.id.nodeButtonOff);
			brightenStatusText = getActivity().findViewById(R.id.nodeButtonBrighten);
			dimStatusText = getActivity().findViewById(R.id.nodeButtonDim);

			uiHandler = new Handler();
			saveNameTask = new Runnable() {
				@Override
				public void run() {
					try {
						// Saves only when the field differs from the stored custom name. If the
						// edit ended on the stored value, the posted task does nothing.
						if (!customNameField.getText().toString().equals(scene.getCustomName())) {
							scene.setCustomName(customNameField.getText().toString());
							scene.save(new ActionCallback() {
								@Override
								public void onSuccess() {
									// After a successful save of an empty name, focus is moved off
									// the field; the toast is wrapped so a failure to show it is
									// ignored.
									if (customNameField.getText().toString().equals(""))
										focusBlocker.requestFocus();
									try {
										Toast.makeText(getActivity(), "Name Saved", Toast.LENGTH_SHORT).show();
									} catch (Exception ignore) {
									}
								}

								@Override
								public void onFailure() {
								}
							});
						}
					} catch (java.lang.NumberFormatException e) {
						// A NumberFormatException from the save path is printed only while the
						// application's paused flag is set; otherwise it is dropped silently.
						if (AgaveApplication.getInstance().paused)
							e.printStackTrace();
					}
				}
			};

			// Each of the four action buttons plays click feedback at once and plays pattern
			// feedback only if the scene call reports failure; success does nothing here.
			btnOn = getActivity().findViewById(R.id.btnOn);
			btnOn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ButtonFeedback.getInstance(getActivity()).playClickFeedback(btnOn);
					scene.turnOn(new ActionCallback() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onFailure() {
							ButtonFeedback.getInstance(getActivity()).playPatternFeedback(btnOn);
						}
					});
				}
			});

			btnOff = getActivity().findViewById(R.id.btnOff);
			btnOff.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ButtonFeedback.getInstance(getActivity()).playClickFeedback(btnOff);
					scene.turnOff(new ActionCallback() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onFailure() {
							ButtonFeedback.getInstance(getActivity()).playPatternFeedback(btnOff);
						}
					});
				}
			});

			btnBrighten = getActivity().findViewById(R.id.btnBrighten);
			btnBrighten.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ButtonFeedback.getInstance(getActivity()).playClickFeedback(btnBrighten);
					scene.brighten(new ActionCallback() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onFailure() {
							ButtonFeedback.getInstance(getActivity()).playPatternFeedback(btnBrighten);
						}
					});
				}
			});

			btnDim = getActivity().findViewById(R.id.btnDim);
			btnDim.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ButtonFeedback.getInstance(getActivity()).playClickFeedback(btnDim);
					scene.dim(new ActionCallback() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onFailure() {
							ButtonFeedback.getInstance(getActivity()).playPatternFeedback(btnDim);
						}
					});
				}
			});

			favoriteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// isPressed separates real taps from programmatic changes. For example,
					// updateUI's setChecked also fires this listener, but with isPressed false it
					// neither plays feedback nor writes to the store.
					if (buttonView.isPressed()) {
						ButtonFeedback.getInstance(getActivity()).playClickFeedback(favoriteCheck);
					}

					if (buttonView.isPressed() && isChecked) {
						favoriteStore.insertFavorite(scene.getAddress(), 0);
					} else if (buttonView.isPressed() && !isChecked) {
						favoriteStore.deleteFavoriteByAddress(scene.getAddress());
					}
				}
			});

			customNameField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						// Debounce: save the name one second after the last change
						if (!s.toString().equals(scene.getCustomName())) {
							uiHandler.removeCallbacks(saveNameTask);
							uiHandler.postDelayed(saveNameTask, 1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			optionsView.setVisibility(View.GONE);

			optionsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ButtonFeedback.getInstance(getActivity()).playClickFeedback(optionsButton);
					// Expands only from GONE; the options button hides itself while the panel is
					// open, so only save options can collapse it.
					if (optionsView.getVisibility() == View.GONE) {
						ViewExpandUtils.expand(optionsView);
						optionsButton.setVisibility(View.GONE);

						// Each label field is overwritten only when its stored text differs from
						// the default string. For example, if the stored on text equals
						// R.string.status_on, statusOnText keeps whatever text it already holds.
						if (!AgavePrefs.getStatusOnText(scene.getAddress(), getString(R.string.status_on), getActivity()).equals(getString(R.string.status_on)))
							statusOnText.setText(AgavePrefs.getStatusOnText(scene.getAddress(), getString(R.string.status_on), getActivity()));

						if (!AgavePrefs.getStatusOffText(scene.getAddress(), getString(R.string.status_off), getActivity()).equals(getString(R.string.status_off)))
							statusOffText.setText(AgavePrefs.getStatusOffText(scene.getAddress(), getString(R.string.status_off), getActivity()));

						if (!AgavePrefs.getButtonOnText(scene.getAddress(), getString(R.string.status_on), getActivity()).equals(getString(R.string.status_on)))
							buttonOnStatusText.setText(AgavePrefs.getButtonOnText(scene.getAddress(), getString(R.string.status_on), getActivity()));

						if (!AgavePrefs.getButtonOffText(scene.getAddress(), getString(R.string.status_off), getActivity()).equals(getString(R.string.status_off)))
							buttonOffStatusText.setText(AgavePrefs.getButtonOffText(scene.getAddress(), getString(R.string.status_off), getActivity()));

						if (!AgavePrefs.getButtonBrightenText(scene.getAddress(), getString(R.string.action_brighten), getActivity()).equals(getString(R.string.action_brighten)))
							brightenStatusText.setText(AgavePrefs.getButtonBrightenText(scene.getAddress(), getString(R.string.action_brighten), getActivity()));

						if (!AgavePrefs.getButtonDimText(scene.getAddress(), getString(R.string.action_dim), getActivity()).equals(getString(R.string.action_dim)))
							dimStatusText.setText(AgavePrefs.getButtonDimText(scene.getAddress(), getString(R.string.action_dim), getActivity()));
					}
				}
			});

			saveOptionsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ButtonFeedback.getInstance(getActivity()).playClickFeedback(saveOptionsButton);
					ViewExpandUtils.collapse(optionsView);
					optionsButton.setVisibility(View.VISIBLE);

					// Each setter receives the scene address, the field's current text and that
					// slot's default string; updateUI then redraws the status and button labels
					// from the stored values.
					AgavePrefs.setStatusOnText(scene.getAddress(), statusOnText.getText().toString(), getString(R.string.status_on), getActivity());
					AgavePrefs.setStatusOffText(scene.getAddress(), statusOffText.getText().toString(), getString(R.string.status_off), getActivity());
					AgavePrefs.setButtonOnText(scene.getAddress(), buttonOnStatusText.getText().toString(), getString(R.string.status_on), getActivity());
					AgavePrefs.setButtonOffText(scene.getAddress(), buttonOffStatusText.getText().toString(), getString(R.string.status_off), getActivity());
					AgavePrefs.setButtonBrightenText(scene.getAddress(), brightenStatusText.getText().toString(), getString(R.string.action_brighten), getActivity());
					AgavePrefs.setButtonDimText(scene.getAddress(), dimStatusText.getText().toString(), getString(R.string.action_dim), getActivity());

					updateUI();
				}
			});

			excludeImage = getActivity().findViewById(R.id.member_exclude_image);
			excludeImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A plain tap only shows a hint; the exclusion dialog opens on long press.
					Toast.makeText(getActivity(), R.string.long_press_required, Toast.LENGTH_SHORT).show();
				}
			});

			excludeImage.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
					arrayAdapter.add(getString(R.string.scene_exclude_controllers));
					arrayAdapter.add(getString(R.string.scene_exclude_responders));
					arrayAdapter.add(getString(R.string.scene_reset_calculation));

					builder.setCancelable(true);
					builder.setIcon(R.drawable.icon_default_agave);
					View title = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_title, null);
					((TextView)title.findViewById(R.id.dialog_title_text)).setText(R.string.dialog_scene_calculation);
					builder.setCustomTitle(title);
					// Item 0 is preselected and no click listener is attached; the choice is read
					// from the list's checked position when Continue is pressed.
					builder.setSingleChoiceItems(arrayAdapter, 0, null);
					builder.setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ListView lw = ((AlertDialog)dialog).getListView();
							dialog.dismiss();
							// Option 0 clears exclusion for every group address and sets it for
							// every node address; option 1 does the reverse; option 2 clears
							// exclusion for both lists. For example, a scene with two nodes and
							// one group, under option 0, ends with both nodes excluded and the
							// group included.
							switch (lw.getCheckedItemPosition()) {
								case 0:
									for (String addr : scene.getGroupAddresses())
										AgavePrefs.setExcludedFromCalculation(scene.getAddress(), addr, false, getActivity());
									for (String addr : scene.getNodeAddresses())
										AgavePrefs.setExcludedFromCalculation(scene.getAddress(), addr, true, getActivity());
									break;
								case 1:
									for (String addr : scene.getNodeAddresses())
										AgavePrefs.setExcludedFromCalculation(scene.getAddress(), addr, false, getActivity());
									for (String addr : scene.getGroupAddresses())
										AgavePrefs.setExcludedFromCalculation(scene.getAddress(), addr, true, getActivity());
									break;
								case 2:
									for (String addr : scene.getNodeAddresses())
										AgavePrefs.setExcludedFromCalculation(scene.getAddress(), addr, false, getActivity());
									for (String addr : scene.getGroupAddresses())
										AgavePrefs.setExcludedFromCalculation(scene.getAddress(), addr, false, getActivity());
									break;
								default:
									break;
							}
							// The redraw waits 500 ms on the main looper, then reloads the scene
							// so the status and strike-through reflect the new exclusions.
							new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
								@Override
								public void run() {
									updateUI();
								}
							}, 500);
						}
					});
					builder.setNeutralButton(R.string.action_cancel, null);
					builder.show();
					return true;
				}
			});

			iconResolver = new IconMapper(getActivity());

			// The first redraw runs here, after every view field is bound, because updateUI writes
			// to all of them.
			updateUI();

			// Runs once per activity creation, after the first redraw, for the scene's own node
			// id.
			AddressHistoryCleaner.getInstance(getActivity()).purgeAddressEntries(nodeId);

		} else {
			AgaveLogger.debug("FragmentScene", "Node data missing");
		}
	}

	private void updateUI() {
		AgaveLogger.debug("FragmentScene", "updateUI");

		// Skips the whole redraw when detached or when no node id arrived, so refresh is a no-op
		// in either case.
		if (getActivity() != null && nodeId != null) {

			sceneStore = new SceneDataSource(getActivity());
			favoriteStore = new FavoritesDataSource(getActivity());

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Rebuilt from the store on each redraw, so custom names and exclusions saved
					// elsewhere show up here.
					scene = new SwitchScene(sceneStore.getScene(nodeId), getActivity());

					sceneImage.setImageResource(iconResolver.getIconForSpecialCode(scene.getAddress(), 0));

					// The hint shows the scene's name; the field text itself holds only a distinct
					// custom name.
					FileTools.findTextInputLayout(customNameField).setHint(scene.getName());

					String statusText = GroupStatus.getStatusText(scene, getActivity());
					// The computed status is swapped for the user's label only when it equals the
					// default on or off string. For example, if it returns the status_on string
					// and the stored on label is "Lit", "Lit" is shown; any other status text is
					// shown as is.
					if (statusText.equals(getString(R.string.status_on)))
						sceneStatusText.setText(AgavePrefs.getStatusOnText(scene.getAddress(), getString(R.string.status_on), getActivity()));
					else if (statusText.equals(getString(R.string.status_off)))
						sceneStatusText.setText(AgavePrefs.getStatusOffText(scene.getAddress(), getString(R.string.status_off), getActivity()));
					else
						sceneStatusText.setText(statusText);

					addressText.setText(scene.getAddress());

					// setChecked here also fires the checkbox listener, but since it is not a
					// press, the favorites store is left unchanged.
					if (favoriteStore.getFavoriteByAddress(scene.getAddress()) != null)
						favoriteCheck.setChecked(true);
					else
						favoriteCheck.setChecked(false);

					// The field is written only when the custom name differs from the name;
					// otherwise it is left untouched and the hint shows the name.
					if (!scene.getCustomName().equals(scene.getName()))
						customNameField.setText(scene.getCustomName());
					else
						AgaveLogger.debug("FragmentScene", scene.getCustomName());

					LinearLayout memberList = getActivity().findViewById(R.id.memberList);
					// Cleared first so repeated redraws do not stack duplicate member rows.
					memberList.removeAllViews();

					// Node members are drawn in opaque red and group members in opaque blue, given
					// as ARGB ints.
					addMemberViews(scene.getNodeAddresses(), memberList, 0xffff0000);
					addMemberViews(scene.getGroupAddresses(), memberList, 0xff0000ff);

					btnOn.setText(AgavePrefs.getButtonOnText(scene.getAddress(), getString(R.string.status_on), getActivity()));
					btnOff.setText(AgavePrefs.getButtonOffText(scene.getAddress(), getString(R.string.status_off), getActivity()));
					btnBrighten.setText(AgavePrefs.getButtonBrightenText(scene.getAddress(), getString(R.string.action_brighten), getActivity()));
					btnDim.setText(AgavePrefs.getButtonDimText(scene.getAddress(), getString(R.string.action_dim), getActivity()));
				}
			});
			// Called after runOnUiThread; when updateUI already runs on the UI thread, the
			// runnable has finished by this point.
			focusBlocker.requestFocus();
		}
	}

	/**
	 * Adds one row per address to memberList, reading each member from a NodeDataSource created
	 * for this call.
	 */
	private void addMemberViews(Vector<String> addresses, LinearLayout memberList, int textColor) {
		NodeDataSource nodeStore = new NodeDataSource(getActivity());

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// All rows share one layout params object with a negative top margin of 2 dp, converted to
		// pixels, so rows overlap slightly. At density 3.0 the margin is -6 px.
		lp.setMargins(0, -(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()), 0, 0);

		for (final String address : addresses) {
			View child = getActivity().getLayoutInflater().inflate(R.layout.item_member_list, null);
			child.setLayoutParams(lp);

			final TextView valDimmerName = child.findViewById(R.id.memberName);

			try {
				// A lookup or build failure for one address is printed and skips only that row,
				// because addView is the last step inside the try.
				final DimmerNode dimmerNode = new DimmerNode(nodeStore.getNodeByAddress(address), getActivity());

				// Names longer than 20 characters are cut to their first 20; Math.min keeps
				// shorter names whole instead of throwing.
				valDimmerName.setText(dimmerNode.getCustomName().substring(0, Math.min(dimmerNode.getCustomName().length(), 20)));
				valDimmerName.setTextColor(textColor);
				// Gray for a disabled member replaces the red or blue list color.
				if (!dimmerNode.isEnabled())
					valDimmerName.setTextColor(Color.GRAY);

				// Members excluded from the scene status calculation are struck through
				if (AgavePrefs.isExcludedFromCalculation(scene.getAddress(), address, getActivity()))
					valDimmerName.setPaintFlags(valDimmerName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

				final TextView valDimmerStatus = child.findViewById(R.id.memberStatus);
				valDimmerStatus.setText(dimmerNode.getLevelText());

				child.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), DetailsActivity.class);
						// Member rows open the details screen with the member's address under
						// "Node".
						intent.putExtra("Node", dimmerNode.getAddress());
						getActivity().startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
					}
				});

				child.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						// The message is picked from the member's exclusion state at the moment of
						// the long press.
						if (AgavePrefs.isExcludedFromCalculation(scene.getAddress(), address, getActivity()))
							builder.setMessage(String.format(getString(R.string.dialog_scene_include_calculation), dimmerNode.getCustomName()));
						else
							builder.setMessage(String.format(getString(R.string.dialog_scene_exclude_calculation), dimmerNode.getCustomName()));
						builder.setCancelable(true);
						View title = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_title, null);
						((TextView)title.findViewById(R.id.dialog_title_text)).setText(R.string.dialog_scene_member_calculation);
						builder.setCustomTitle(title);
						builder.setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// The state is read again at confirm time and flipped, then the
								// screen is redrawn after 500 ms so the strike-through updates.
								if (AgavePrefs.isExcludedFromCalculation(scene.getAddress(), address, getActivity()))
									AgavePrefs.setExcludedFromCalculation(scene.getAddress(), address, false, getActivity());
								else
									AgavePrefs.setExcludedFromCalculation(scene.getAddress(), address, true, getActivity());

								new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
									@Override
									public void run() {
										updateUI();
									}
								}, 500);
							}
						});
						builder.setNeutralButton(R.string.action_cancel, null);
						builder.show();
						return true;
					}
				});

				memberList.addView(child);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// A tap on the switch components area takes focus from the name field, and the keyboard
		// listener above does the same.
		focusBlocker.requestFocus();
	}

	@Override
	public void refresh() {
		// The Refreshable hook; it reloads everything through updateUI, which ignores the call
		// while detached or without a node id.
		updateUI();
	}
}
