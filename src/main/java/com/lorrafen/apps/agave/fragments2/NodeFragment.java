/*
 * Shows and controls a single node, whose address arrives as the "Node" extra of the host
 * activity's intent. onActivityCreated binds the views and wires the handlers: a momentary on
 * button, an enable toggle, a favorite checkbox, a debounced custom-name editor and a collapsible
 * panel of per-address status and button labels kept in AgavePrefs. updateUI then reloads the node
 * from NodeDataSource and repaints every view from it. Each handler acts on the GoControlNode
 * built by the latest updateUI, so updateUI must run before any tap, and refresh simply repeats
 * it. focusBlock takes focus after redraws, taps on the switch area and keyboard closing, pulling
 * it off the name field.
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

public class NodeFragment extends Fragment implements View.OnClickListener, Refreshable {

    /**
     * Node address from the intent; used to load the node, passed on as the "NodeIcon" extra and
     * handed to AddressHistoryCleaner.
     */
    private String nodeId;
    private ImageView nodeImage;
    private TextView statusText;
    private TextView addressText;
    private TextView typeText;
    private EditText nameInput;
    private TextView onButton;
    private TextView offButton;
    private TextView enableButton;
    private CheckBox favoriteCheck;
    private CheckBox reverseCheck;
    private CheckBox singleButtonCheck;
    private TextView optionsButton;
    private TextView saveOptionsButton;
    private View optionsView;
    private View switchComponents;
    private TextView statusOnText;
    private TextView statusOffText;
    private TextView buttonOnText;
    private TextView buttonOffText;

    /**
     * Focus sink: requesting focus here takes it away from nameInput.
     */
    private EditText focusBlock;

    private IconMapper iconResolver;

    /**
     * Rebuilt from the stored row on every updateUI; all button and checkbox handlers act on the
     * current instance.
     */
    private GoControlNode node;

    private FavoritesDataSource favoriteStore;
    private NodeDataSource nodeRepository;

    /**
     * Created on the UI thread in onActivityCreated, so the debounced name save posts back to that
     * thread.
     */
    private Handler handler;
    private Runnable saveNameTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AgaveLogger.debug("FragmentMIMOLite", "onCreateView");
        // Every view id looked up later comes from this single layout.
        return inflater.inflate(R.layout.fragment_ioinc, container, false);
    }

    @Override
    public void onResume(){
        super.onResume();
        ((MainActivity)getActivity()).analytics.trackScreen("FragmentMIMOLite");
        ((MainActivity)getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
        // Registered on each resume; when the keyboard hides, focus moves to focusBlock so the
        // name field loses it.
        KeyboardVisibilityEvent.setEventListener(getActivity(), new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isVisibleToUser) {
                if(!isVisibleToUser) focusBlock.requestFocus();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // All binding and wiring happens only when the intent carries extras; without them the
        // views stay unbound and only a log line is written.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            nodeId = bundle.getString("Node");

            nodeImage = getActivity().findViewById(R.id.nodeImage);

            View.OnClickListener nodeImageListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(nodeImage);
                    // Opens DetailsActivity with this node's address as the "NodeIcon" extra,
                    // using a scene transition.
                    Intent intent = new Intent(getActivity(),
                            DetailsActivity.class);
                    intent.putExtra("NodeIcon", nodeId);

                    startActivity(intent,
                            android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity())
                                    .toBundle());
                }
            };

            nodeImage.setOnClickListener(nodeImageListener);

            switchComponents = getActivity().findViewById(R.id.switch_components);
            // Taps on the switch area reach this fragment's onClick, which moves focus to
            // focusBlock.
            switchComponents.setOnClickListener(this);

            focusBlock = getActivity().findViewById(R.id.focusblock);

            statusText = getActivity().findViewById(R.id.nodeStatus);
            addressText = getActivity().findViewById(R.id.nodeAddress);
            typeText = getActivity().findViewById(R.id.nodeType);
            enableButton = getActivity().findViewById(R.id.btnEnabled);
            favoriteCheck = getActivity().findViewById(R.id.nodeIsFavorite);
            reverseCheck = getActivity().findViewById(R.id.reverseStatus);
            singleButtonCheck = getActivity().findViewById(R.id.singleButton);
            nameInput = getActivity().findViewById(R.id.nodeCustomName);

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

            // Saves the custom name once typing has paused
            saveNameTask = new Runnable() {
                @Override
                public void run() {
                    // Saves only when the text differs from the stored custom name, so a redraw
                    // that writes the same text back causes no save.
                    try {
                        if(!nameInput.getText().toString().equals(node.getCustomName())){
                            node.setCustomName(nameInput.getText().toString());
                            node.save(new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    // After an empty name is saved, focus leaves the field.
                                    if(nameInput.getText().toString().equals("")){
                                        focusBlock.requestFocus();
                                    }

                                    // getActivity() is null once the fragment has left, so the
                                    // toast is guarded.
                                    try{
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
                        if(AgaveApplication.getInstance().enabled) e.printStackTrace();
                    }
                }
            };

            onButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Click feedback plays only for an enabled node, but the command is sent
                    // either way.
                    if(node.isEnabled()) ButtonFeedback.getInstance(getActivity()).playClickFeedback(onButton);

                    // A successful on is followed by an off two seconds later, so the button acts
                    // as a two-second pulse.
                    node.turnOn(new ActionCallback() {
                        @Override
                        public void onSuccess() {
                            // new Handler() binds to the Looper of the thread running onSuccess.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The off command's outcome is ignored.
                                    node.turnOff((ActionCallback) null);
                                }
                            }, 2000);
                        }

                        @Override
                        public void onFailure() {
                            // A failed command plays the pattern feedback instead of the click.
                            ButtonFeedback.getInstance(getActivity()).playPatternFeedback(onButton);
                        }
                    });
                }
            });

            offButton = getActivity().findViewById(R.id.btnOff);
            offButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(node.isEnabled()) ButtonFeedback.getInstance(getActivity()).playClickFeedback(offButton);
                    node.turnOff(new ActionCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure() {
                            // Failure plays the pattern feedback on the off button; updateUI keeps
                            // this button hidden and disabled.
                            ButtonFeedback.getInstance(getActivity()).playPatternFeedback(offButton);
                        }
                    });
                }
            });

            enableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(enableButton);
                    // Only failure is signalled; the button label and blackout follow the enabled
                    // state on the next updateUI.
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
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // isPressed separates user taps from setChecked calls in updateUI, so redraws
                    // never insert or delete favorites.
                    if(compoundButton.isPressed()) ButtonFeedback.getInstance(getActivity()).playClickFeedback(favoriteCheck);
                    if (compoundButton.isPressed() && isChecked) {
                        // The stored category is 1 for types beginning "1." or "2."; otherwise it
                        // is the number before the first dot, so type "4.12.0" stores 4. That
                        // branch needs a dot in the type.
                        if(node.getType().startsWith("1.") || node.getType().startsWith("2.")){
                            favoriteStore.insertFavorite(node.getAddress(), 1);
                        }else{
                            favoriteStore.insertFavorite(node.getAddress(), Integer.parseInt(node.getType().substring(0, node.getType().indexOf("."))));
                        }
                    } else if (compoundButton.isPressed() && !isChecked) {
                        // A user uncheck removes the favorite by address.
                        favoriteStore.deleteFavoriteByAddress(node.getAddress());
                    }
                }
            });

            nameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    try {
                        // Debounce: each change that differs from the stored name cancels the
                        // pending save and reschedules it 1000 ms out, so quickly typing "Lamp"
                        // gives one save a second after the last keystroke.
                        if(!charSequence.toString().equals(node.getCustomName())){
                            handler.removeCallbacks(saveNameTask);
                            handler.postDelayed(saveNameTask, 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // The options panel starts collapsed; optionsButton opens it and saveOptionsButton
            // closes it.
            optionsView.setVisibility(View.GONE);

            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(optionsButton);
                    // Only opens the panel, and hides the options button while it is open; closing
                    // belongs to the save button.
                    if(optionsView.getVisibility() == View.GONE){
                        ViewExpandUtils.expand(optionsView);
                        optionsButton.setVisibility(View.GONE);

                        // Each field is prefilled only when its stored label differs from the
                        // default string; otherwise the field keeps the layout's content.
                        if(!AgavePrefs.getOnStatus(node.getAddress(), getString(R.string.status_on), getActivity()).equals(getString(R.string.status_on))){
                            statusOnText.setText(AgavePrefs.getOnStatus(node.getAddress(), getString(R.string.status_on), getActivity()));
                        }

                        if(!AgavePrefs.getOffStatus(node.getAddress(), getString(R.string.status_off), getActivity()).equals(getString(R.string.status_off))){
                            statusOffText.setText(AgavePrefs.getOffStatus(node.getAddress(), getString(R.string.status_off), getActivity()));
                        }

                        if(!AgavePrefs.getOnButton(node.getAddress(), getString(R.string.status_on), getActivity()).equals(getString(R.string.status_on))){
                            buttonOnText.setText(AgavePrefs.getOnButton(node.getAddress(), getString(R.string.status_on), getActivity()));
                        }

                        if(!AgavePrefs.getOffButton(node.getAddress(), getString(R.string.status_off), getActivity()).equals(getString(R.string.status_off))){
                            buttonOffText.setText(AgavePrefs.getOffButton(node.getAddress(), getString(R.string.status_off), getActivity()));
                        }

                    }

                }
            });

            saveOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(saveOptionsButton);
                    ViewExpandUtils.collapse(optionsView);
                    optionsButton.setVisibility(View.VISIBLE);
                    // Stores all four labels for this address, each passed with its default
                    // string, and then repaints so the status and button texts use them.
                    AgavePrefs.setOnStatus(node.getAddress(), statusOnText.getText().toString(), getString(R.string.status_on), getActivity());
                    AgavePrefs.setOffStatus(node.getAddress(), statusOffText.getText().toString(), getString(R.string.status_off), getActivity());
                    AgavePrefs.setOnButton(node.getAddress(), buttonOnText.getText().toString(), getString(R.string.status_on), getActivity());
                    AgavePrefs.setOffButton(node.getAddress(), buttonOffText.getText().toString(), getString(R.string.status_off), getActivity());
                    updateUI();
                }
            });

            iconResolver = new IconMapper(getActivity());

            // The reverse checkbox is hidden, yet updateUI still reads its stored value from
            // AgavePrefs and swaps the labels by it.
            singleButtonCheck.setVisibility(View.GONE);
            reverseCheck.setVisibility(View.GONE);

            // First draw; it must come after iconResolver is created, since updateUI uses it.
            updateUI();

            // Each time the screen opens, AddressHistoryCleaner purges its entries for this
            // address.
            AddressHistoryCleaner.getInstance(getActivity()).purgeAddressEntries(nodeId);

        } else {
            AgaveLogger.debug("FragmentMIMOLite", "Node data missing");
        }
    }

    private void updateUI(){
        AgaveLogger.debug("FragmentMIMOLite", "updateUI");
        // Does nothing when the fragment is detached or no node address was given.
        if(getActivity()!=null && nodeId != null){
            // Repositories are rebuilt on each call. favoriteCheck's listener uses favoriteStore,
            // so updateUI must run before the checkbox can be tapped, as it does in
            // onActivityCreated.
            nodeRepository = new NodeDataSource(getActivity());
            favoriteStore = new FavoritesDataSource(getActivity());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Everything below reads from this fresh node, so repaints reflect the latest
                    // stored row.
                    node = new GoControlNode(nodeRepository.getNodeByAddress(nodeId), getActivity());

                    nodeImage.setImageResource(iconResolver.getIconForCode(node.getAddress(), 2));

                    // The hint shows the device name; the text is set only when the custom name
                    // differs, so otherwise the field stays empty and the hint shows.
                    FileTools.findTextInputLayout(nameInput).setHint(node.getName());

                    if(!node.getCustomName().equals(node.getName())){
                        nameInput.setText(node.getCustomName());
                    }

                    addressText.setText(node.getAddress());
                    typeText.setText(node.getType());

                    if (node.isEnabled()) enableButton.setText(R.string.status_disable);
                    else enableButton.setText(R.string.status_enable);

                    // This setChecked is not a press, so the favorite listener ignores it.
                    if (favoriteStore.getFavoriteByAddress(node.getAddress()) != null){
                        favoriteCheck.setChecked(true);
                    } else {
                        favoriteCheck.setChecked(false);
                    }

                    reverseCheck.setChecked(AgavePrefs.getReverseButton(node.getAddress(), getActivity()));

                    // When the node is on and its level text is the default "On" string, the label
                    // comes from the stored status text; with reverse checked the on and off
                    // labels swap, so an on node shows the stored off status.
                    if (node.isOn()) {
                        //If the level text is not Default "On"
                        // just send it, otherwise we need to
                        // check for custom text
                        if(!node.getLevelText().equals(getString(R.string.status_on))){
                            statusText.setText(node.getLevelText());
                        }else {
                            if (reverseCheck.isChecked()) {
                                statusText.setText(AgavePrefs.getOffStatus(node.getAddress(), getString(R.string.status_off), getActivity()));
                            } else {
                                statusText.setText(AgavePrefs.getOnStatus(node.getAddress(), getString(R.string.status_on), getActivity()));
                            }
                        }

                    } else {
                        if (reverseCheck.isChecked()) {
                            statusText.setText(AgavePrefs.getOnStatus(node.getAddress(), getString(R.string.status_on), getActivity()));
                        } else {
                            statusText.setText(AgavePrefs.getOffStatus(node.getAddress(), getString(R.string.status_off), getActivity()));
                        }
                    }

                    // The off button stays hidden; the on button is the only control and its label
                    // follows the state.
                    offButton.setEnabled(false);
                    offButton.setVisibility(View.INVISIBLE);

                    // The on button shows the label for the action that changes the state: an on
                    // node that is not reversed shows the stored off-button text.
                    if (node.isOn()) {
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

                    // A disabled node darkens the DetailsActivity screen with alpha 150 and gets
                    // the bright enable button background.
                    if(node.isEnabled()){
                        ((DetailsActivity)getActivity()).clearBlackout();
                        enableButton.setBackgroundResource(R.drawable.isy_button);
                    }else {
                        ((DetailsActivity)getActivity()).setBlackoutAlpha(150, false);
                        enableButton.setBackgroundResource(R.drawable.tv_button_bright_bg);
                    }
                }
            });
            // Pulls focus off the name field after each redraw.
            focusBlock.requestFocus();
        }
    }

    @Override
    public void onClick(View view) {
        focusBlock.requestFocus();
    }

    @Override
    public void refresh() {
        // Refreshing only reloads from local storage; nothing is synced here.
        updateUI();
    }
}
