/*
 * Shows and edits one node: its icon, status, address, type, custom name, favorite flag, reversed
 * on/off sense and custom on/off labels. onActivityCreated reads the node id from the activity
 * intent's "Node" extra, binds every view through the activity, attaches the listeners and then
 * calls updateUI. updateUI reloads the node from NodeDataSource by that id and repaints every
 * view. The reverse checkbox, the save-options button and refresh write their changes first and
 * then call updateUI again. The node and favoriteStore fields are replaced on each updateUI, so
 * the listeners act on whichever node was loaded last. Name edits are saved through a delayed
 * Runnable posted on a Handler.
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
import com.lorrafen.apps.agave.objects.GoControlNode;
import com.lorrafen.apps.agave.utils.AddressHistoryCleaner;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.ViewExpandUtils;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class NodeDetailsFragment extends Fragment implements View.OnClickListener, Refreshable {

    /**
     * Node address taken from the intent. updateUI uses it as the lookup key, and the icon tap
     * passes it on as the "NodeIcon" extra.
     */
    private String nodeId;
    private NodeDataSource nodeRepository;
    /**
     * Null until the first updateUI at the end of onActivityCreated; every listener below
     * dereferences it, so they depend on that call having run.
     */
    private GoControlNode node;
    private ImageView nodeImage;
    private TextView statusText;
    private TextView addressText;
    private TextView typeText;
    private TextView onButton;
    private TextView offButton;
    private IconMapper iconHelper;
    private EditText nameEdit;
    /**
     * Pending name save, which the text watcher reposts so that it runs only once typing pauses.
     */
    private Runnable saveNameTask;
    private Handler handler;
    private View switchComponents;
    private FavoritesDataSource favoriteStore;
    private CheckBox favoriteCheck;
    private CheckBox reverseCheck;
    private CheckBox singleButtonCheck;
    private TextView enableButton;
    /**
     * Focus sink; moving focus here takes it off the name field when the keyboard hides, after a
     * repaint, or on a tap on the switch area.
     */
    private EditText focusBlock;
    private TextView optionsButton;
    private View optionsView;
    private TextView saveOptionsButton;
    /**
     * Option fields for the custom status and button labels. They are filled from preferences when
     * the options panel opens and written back on save.
     */
    private TextView statusOnText;
    private TextView statusOffText;
    private TextView buttonOnText;
    private TextView buttonOffText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AgaveLogger.debug("FragmentMIMOLite", "onCreateView");

        return inflater.inflate(R.layout.fragment_ioinc, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).analytics.trackScreen("FragmentMIMOLite");
        ((MainActivity)getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

        // The listener is registered again on every resume. When the soft keyboard closes, focus
        // moves to focusBlock so that the name field stops looking active.
        KeyboardVisibilityEvent.setEventListener(getActivity(), new KeyboardVisibilityEventListener() {
            @Override public void onVisibilityChanged(boolean visible) {
               if(!visible)
                    focusBlock.requestFocus();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The node id comes from the hosting activity's intent, not from fragment arguments;
        // without extras no view is bound and no listener is set.
        Bundle args = getActivity().getIntent().getExtras();
        if (args != null) {
            nodeId = args.getString("Node");

            nodeImage = getActivity().findViewById(R.id.nodeImage);
            // Tapping the icon opens DetailsActivity with this node's id under "NodeIcon", the key
            // that IconListFragment reads to know whose icon to set.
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

            switchComponents = getActivity().findViewById(R.id.switch_components);
            // Taps on the switch area go to onClick below, which only takes focus off the name
            // field.
            switchComponents.setOnClickListener(this);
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

            // The Handler is created on the main thread here, so saveNameTask later runs on the UI
            // thread and can touch the views.
            handler = new Handler();
            saveNameTask = new Runnable() {
                @Override
                public void run() {

                    try {
                        // Compares again at run time, so a pause that ends on the already stored
                        // name triggers no save.
                        if (!nameEdit.getText().toString().equals(node.getCustomName())) {
                            node.setCustomName(nameEdit.getText().toString());
                            node.save(new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    // When an empty name is saved, focus leaves the field.
                                    if (nameEdit.getText().toString().equals(""))
                                        focusBlock.requestFocus();

                                    try {
                                        // Any exception from the toast is swallowed, for example
                                        // when the callback arrives after the fragment has lost
                                        // its activity.
                                        Toast.makeText(getActivity(), "Name Saved", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {}
                                }

                                @Override
                                public void onFailure() {
                                }
                            });
                        }
                    }
                    catch (NumberFormatException ex) {
                        // Only NumberFormatException is caught here, and its stack trace prints
                        // only when the application's enabled flag is set.
                        if (AgaveApplication.getInstance().enabled)
                            ex.printStackTrace();
                    }
                }
            };

            onButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Click feedback plays only for enabled nodes, but the command is sent either
                    // way.
                    if (node.isEnabled())
                        ButtonFeedback.getInstance(getActivity()).playClickFeedback(onButton);

                    // This button toggles: it turns the node off if it is on and on otherwise.
                    // updateUI labels it with the action a tap will take.
                    if (node.isOn()) {
                        node.turnOff(new ActionCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            // Success needs no work here; the status and label change only when
                            // updateUI runs again.
                            @Override
                            public void onFailure() {
                                ButtonFeedback.getInstance(getActivity()).playPatternFeedback(onButton);
                            }
                        });
                    } else {
                        node.turnOn(new ActionCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure() {
                                ButtonFeedback.getInstance(getActivity()).playPatternFeedback(onButton);
                            }
                        });
                    }
                }
            });

            offButton = getActivity().findViewById(R.id.btnOff);
            offButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (node.isEnabled())
                        ButtonFeedback.getInstance(getActivity()).playClickFeedback(offButton);

                    // Unlike the on button, this one always sends turn-off; updateUI keeps it
                    // disabled and invisible.
                    node.turnOff(new ActionCallback() {
                        @Override public void onSuccess() {
                        }

                        @Override public void onFailure() {
                            ButtonFeedback.getInstance(getActivity()).playPatternFeedback(offButton);
                        }
                    });
                }
            });

            enableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(enableButton);
                    // The label and background that reflect the enabled state are set in updateUI,
                    // not here.
                    node.toggleEnabled(new ActionCallback() {
                        @Override
                        public void onSuccess() { }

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
                    // isPressed separates user taps from the setChecked calls in updateUI, so
                    // repainting never inserts or deletes a favorite.
                    if (buttonView.isPressed())
                        ButtonFeedback.getInstance(getActivity()).playClickFeedback(favoriteCheck);

                    if (buttonView.isPressed() && isChecked) {
                        // Types starting "1." or "2." are both stored as category 1; otherwise the
                        // number before the first dot is used. For example, "16.1.0" gives
                        // substring "16" and then 16, while "2.5.0" gives 1.
                        if (node.getType().startsWith("1.") || node.getType().startsWith("2.")) {
                            favoriteStore.insertFavorite(node.getAddress(), 1);
                        } else {
                            int nodeType = Integer.parseInt(node.getType().substring(0, node.getType().indexOf(".")));
                            favoriteStore.insertFavorite(node.getAddress(), nodeType);
                        }
                    } else if (buttonView.isPressed() && !isChecked) {
                        favoriteStore.deleteFavoriteByAddress(node.getAddress());
                    }
                }
            });

            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // updateUI's setText also fires this watcher, but it writes the stored
                        // custom name, so nothing is scheduled. Text matching the stored name does
                        // not cancel a task already pending; saveNameTask then rechecks and skips
                        // the save.
                        if (!s.toString().equals(node.getCustomName())) {
                            // Save the name one second after typing stops
                            handler.removeCallbacks(saveNameTask);
                            handler.postDelayed(saveNameTask, 1000);
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void afterTextChanged(Editable s) { }
            });

            reverseCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (buttonView.isPressed())
                        ButtonFeedback.getInstance(getActivity()).playClickFeedback(reverseCheck);

                    // The reverse flag is stored per node address; updateUI then swaps the status
                    // text and button label to match.
                    if (buttonView.isPressed()) {
                        AgavePrefs.setReverseButton(node.getAddress(), isChecked, getActivity());
                        updateUI();
                    }
                }
            });

            // The options panel starts collapsed; the options button is hidden while it is open,
            // so the panel closes only through save.
            optionsView.setVisibility(View.GONE);
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(optionsButton);
                    if (optionsView.getVisibility() == View.GONE) {
                        ViewExpandUtils.expand(optionsView);
                        optionsButton.setVisibility(View.GONE);

                        // Each field is filled only when the stored value differs from the default
                        // passed in; otherwise the layout's own text stays.
                        if (!AgavePrefs.getOnStatus(node.getAddress(), getString(R.string.status_on), getActivity()).equals(getString(R.string.status_on)))
                            statusOnText.setText(AgavePrefs.getOnStatus(node.getAddress(), getString(R.string.status_on), getActivity()));

                        if (!AgavePrefs.getOffStatus(node.getAddress(), getString(R.string.status_off), getActivity()).equals(getString(R.string.status_off)))
                            statusOffText.setText(AgavePrefs.getOffStatus(node.getAddress(), getString(R.string.status_off), getActivity()));

                        if (!AgavePrefs.getOnButton(node.getAddress(), getString(R.string.status_on), getActivity()).equals(getString(R.string.status_on)))
                            buttonOnText.setText(AgavePrefs.getOnButton(node.getAddress(), getString(R.string.status_on), getActivity()));

                        if (!AgavePrefs.getOffButton(node.getAddress(), getString(R.string.status_off), getActivity()).equals(getString(R.string.status_off)))
                            buttonOffText.setText(AgavePrefs.getOffButton(node.getAddress(), getString(R.string.status_off), getActivity()));
                    }
                }
            });

            saveOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(saveOptionsButton);
                    ViewExpandUtils.collapse(optionsView);
                    optionsButton.setVisibility(View.VISIBLE);

                    // All four fields are written with their defaults before updateUI, so the new
                    // labels show at once on the status text and on-button.
                    AgavePrefs.setOnStatus(node.getAddress(), statusOnText.getText().toString(), getString(R.string.status_on), getActivity());
                    AgavePrefs.setOffStatus(node.getAddress(), statusOffText.getText().toString(), getString(R.string.status_off), getActivity());
                    AgavePrefs.setOnButton(node.getAddress(), buttonOnText.getText().toString(), getString(R.string.status_on), getActivity());
                    AgavePrefs.setOffButton(node.getAddress(), buttonOffText.getText().toString(), getString(R.string.status_off), getActivity());

                    updateUI();
                }
            });

            // Must exist before updateUI below, which uses it to pick the node's icon.
            iconHelper = new IconMapper(getActivity());

            // This screen never offers the single-button option.
            singleButtonCheck.setVisibility(View.GONE);
            updateUI();
            // Runs with the node id once per onActivityCreated, after the first repaint.
            AddressHistoryCleaner.getInstance(getActivity()).purgeAddressEntries(nodeId);
        }
        else {
            AgaveLogger.debug("FragmentMIMOLite", "Node data missing");
        }
    }

    /**
     * Reloads the node by nodeId and repaints every view from it and from the per-node
     * preferences. Listeners call it after changing state, and refresh calls it from outside.
     */
    private void updateUI() {

        AgaveLogger.debug("FragmentMIMOLite", "updateUI");

        // Returns early when the fragment is detached or the extras gave no id.
        if (getActivity() == null || nodeId == null)
            return;

        // Both stores are recreated on every call; the favorite listener uses favoriteStore, so it
        // also relies on updateUI having run.
        this.nodeRepository = new NodeDataSource(getActivity());
        this.favoriteStore = new FavoritesDataSource(getActivity());

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // runOnUiThread runs at once when called on the UI thread, so node is set before
                // the focus call at the end of this method in that case.
                node = new GoControlNode(nodeRepository.getNodeByAddress(nodeId), getActivity());
                nodeImage.setImageResource(iconHelper.getIconForCode(node.getAddress(), 2));

                // The hint always shows the device name. The text is set only when a distinct
                // custom name exists; otherwise whatever is in the field stays.
                FileTools.findTextInputLayout(nameEdit).setHint(node.getName());
                if (!node.getCustomName().equals(node.getName())) {
                    nameEdit.setText(node.getCustomName());
                }

                addressText.setText(node.getAddress());
                typeText.setText(node.getType());

                if (node.isEnabled()) {
                    enableButton.setText(R.string.status_disable);
                } else {
                    enableButton.setText(R.string.status_enable);
                }

                // The checkbox is checked if and only if a favorite record exists for this
                // address; these setChecked calls do not write, since the box is not pressed.
                if (favoriteStore.getFavoriteByAddress(node.getAddress()) != null) {
                    favoriteCheck.setChecked(true);
                } else {
                    favoriteCheck.setChecked(false);
                }

                reverseCheck.setChecked(AgavePrefs.getReverseButton(node.getAddress(), getActivity()));

                // A level text other than the "on" string is shown as is, whatever the reverse
                // flag. Otherwise the reverse flag swaps the stored labels: a node that is on and
                // reversed shows the stored off status, and a node that is off and reversed shows
                // the on status.
                if (node.isOn()) {
                    if (!node.getLevelText().equals(getString(R.string.status_on))) {
                        statusText.setText(node.getLevelText());
                    }
                    else {
                        // reverseCheck has already been set from the stored preference above.
                        if (reverseCheck.isChecked()) {
                            statusText.setText(AgavePrefs.getOffStatus(node.getAddress(), getString(R.string.status_off), getActivity()));
                        }
                        else {
                            statusText.setText(AgavePrefs.getOnStatus(node.getAddress(), getString(R.string.status_on), getActivity()));
                        }
                    }
                } else {
                    if (reverseCheck.isChecked()) {
                        statusText.setText(AgavePrefs.getOnStatus(node.getAddress(), getString(R.string.status_on), getActivity()));
                    }
                    else {
                        statusText.setText(AgavePrefs.getOffStatus(node.getAddress(), getString(R.string.status_off), getActivity()));
                    }
                }

                // The off button is always disabled and hidden; the single on button toggles
                // instead.
                offButton.setEnabled(false);
                offButton.setVisibility(View.INVISIBLE);

                // The label names the action a tap will perform. A node that is on and not
                // reversed shows the off-button label; reversing swaps the two labels.
                if (node.isOn()) {
                    if (reverseCheck.isChecked()) {
                        onButton.setText(AgavePrefs.getOnButton(node.getAddress(), getString(R.string.status_on), getActivity()));
                    }
                    else {
                        onButton.setText(AgavePrefs.getOffButton(node.getAddress(), getString(R.string.status_off), getActivity()));
                    }
                }
                else {
                    if (reverseCheck.isChecked()) {
                        onButton.setText(AgavePrefs.getOffButton(node.getAddress(), getString(R.string.status_off), getActivity()));
                    }
                    else {
                        onButton.setText(AgavePrefs.getOnButton(node.getAddress(), getString(R.string.status_on), getActivity()));
                    }
                }

                // Dims the host screen with alpha 150 while the node is disabled; the cast
                // requires the host to be a DetailsActivity.
                if (node.isEnabled()) {
                    ((DetailsActivity) getActivity()).clearBlackout();
                    enableButton.setBackgroundResource(R.drawable.isy_button);
                } else {
                    ((DetailsActivity) getActivity()).setBlackoutAlpha(150, false);
                    enableButton.setBackgroundResource(R.drawable.tv_button_bright_bg);
                }

            }
        });

        // Focus moves off the name field after every repaint.
        focusBlock.requestFocus();
    }

    @Override
    public void onClick(View v) {
        focusBlock.requestFocus();
    }

    /**
     * Reloads from the data source, so external state changes show up here.
     */
    @Override
    public void refresh() {
        updateUI();
    }

}
