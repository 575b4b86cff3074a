/*
 * Shows and edits one smoke bridge node on a details screen. It reads the node address from the
 * hosting activity's intent extras, binds views from the activity's layout, and wires listeners
 * for renaming, enabling and favoriting. updateUI rebuilds smokeNode and both data stores from the
 * address, then repaints the icon, name, address, type, favorite state, an alarm status word and
 * the enabled look. It runs once at setup and again from refresh. The listeners read smokeNode and
 * favoriteStore, which only updateUI assigns, so they depend on that first run. Name edits are
 * saved one second after the last change.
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
import com.lorrafen.apps.agave.objects.SmokeBridgeNode;
import com.lorrafen.apps.agave.utils.AddressHistoryCleaner;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.device.DeviceType;

public class SmokeBridgeFragment extends Fragment implements View.OnClickListener, Refreshable {

    /**
     * Address taken from the "Node" intent extra; updateUI returns early while it is null.
     */
    private String nodeId;
    private NodeDataSource nodeStore;
    private FavoritesDataSource favoriteStore;

    private ImageView nodeImage;

    private TextView statusText;
    private TextView addressText;
    private TextView typeText;

    private View switchComponents;

    private CheckBox favoriteCheck;

    /**
     * Focusable field that takes focus whenever the name field should lose it.
     */
    private EditText focusBlocker;
    private EditText nameEdit;

    private TextView enableButton;

    private Handler handler;
    private Runnable saveNameTask;

    /**
     * Replaced with a fresh instance on each updateUI; the listeners and saveNameTask use
     * whichever is current.
     */
    private SmokeBridgeNode smokeNode;
    private DeviceType deviceType;

    private IconMapper iconResolver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AgaveLogger.debug("FragmentSmokeBridge", "onCreateView");

        return inflater.inflate(R.layout.fragment_smoke_bridge, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).analytics.trackScreen("FragmentSmokeBridge");
        ((MainActivity) getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

        // When the soft keyboard closes, focus moves to focusBlocker.
        net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(getActivity(), new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (!visible) {
                    focusBlocker.requestFocus();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        Intent intent = getActivity().getIntent();
        Bundle extras = intent.getExtras();
        // Without extras no view is bound and no listener is set; only a log line is written.
        if (extras != null) {
            nodeId = extras.getString("Node");

            nodeImage = getActivity().findViewById(R.id.nodeImage);

            nodeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity())
                            .playClickFeedback(nodeImage);

                    // Opens DetailsActivity with this node's address as the "NodeIcon" extra,
                    // using a scene transition.
                    Intent i = new Intent(getActivity(), DetailsActivity.class);
                    i.putExtra("NodeIcon", nodeId);
                    startActivity(i, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
                }
            });

            switchComponents = getActivity().findViewById(R.id.switch_components);
            switchComponents.setOnClickListener(this);

            focusBlocker = getActivity().findViewById(R.id.focusblock);
            statusText = getActivity().findViewById(R.id.nodeStatus);
            addressText = getActivity().findViewById(R.id.nodeAddress);
            typeText = getActivity().findViewById(R.id.nodeType);
            enableButton = getActivity().findViewById(R.id.btnEnabled);
            favoriteCheck = getActivity().findViewById(R.id.nodeIsFavorite);
            nameEdit = getActivity().findViewById(R.id.nodeCustomName);

            handler = new Handler();
            saveNameTask = new Runnable() {

                @Override
                public void run() {
                    try {
                        // Checks again when it runs, so text that returned to the stored name
                        // during the delay is not saved.
                        if (!nameEdit.getText().toString().equals(smokeNode.getCustomName())) {
                            smokeNode.setCustomName(nameEdit.getText().toString());

                            smokeNode.save(new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    // An empty name moves focus off the field once the save
                                    // succeeds.
                                    if (nameEdit.getText().toString().equals("")) {
                                        // Advance the focus away from the
                                        // edit view so it loses focus.
                                        focusBlocker.requestFocus();
                                    }
                                    // Any exception raised while showing the toast is ignored.
                                    try {
                                        Toast.makeText(getActivity(), "Name Saved",
                                                Toast.LENGTH_SHORT).show();
                                    } catch (Exception ignored) {

                                    }
                                }

                                @Override
                                public void onFailure() {
                                }
                            });
                        }
                    } catch (NumberFormatException e) {
                        // Printed only while the application's enabled flag is set.
                        if (AgaveApplication.getInstance().enabled) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            enableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity())
                            .playClickFeedback(enableButton);

                    // On failure a pattern feedback plays on the button; success does nothing
                    // here.
                    smokeNode.toggleEnabled(new ActionCallback() {

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure() {

                            ButtonFeedback.getInstance(getActivity())
                                    .playPatternFeedback(enableButton);
                        }
                    });
                }
            });

            favoriteCheck
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(
                                CompoundButton buttonView, boolean isChecked) {
                            // isPressed limits store writes to user taps, so setChecked in
                            // updateUI changes nothing in the store.
                            if (buttonView.isPressed()) {
                                ButtonFeedback.getInstance(getActivity())
                                        .playClickFeedback(favoriteCheck);
                            }
                            if (buttonView.isPressed() && isChecked) {
                                if (smokeNode.getType().startsWith("1.") || smokeNode.getType().startsWith("2.")) {
                                    favoriteStore.insertFavorite(smokeNode.getAddress(), 1);
                                } else {
                                    favoriteStore.insertFavorite(
                                            smokeNode.getAddress(),
                                            Integer.parseInt(smokeNode.getType()
                                                    .substring(
                                                            0,
                                                            smokeNode.getType().indexOf("."))));
                                }
                            } else if (buttonView.isPressed() && !isChecked) {
                                favoriteStore.deleteFavoriteByAddress(smokeNode.getAddress());
                            }
                        }
                    });

            nameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    try {
                        // Each change that differs from the stored name cancels the pending save
                        // and posts it again with a 1000 ms delay.
                        if (!charSequence.toString().equals(smokeNode.getCustomName())) {
                            handler.removeCallbacks(saveNameTask);
                            handler.postDelayed(saveNameTask, 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int a, int b, int c) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            iconResolver = new IconMapper(getActivity());

            // First run of updateUI; the listeners above need the smokeNode and favoriteStore it
            // sets.
            updateUI();
            AddressHistoryCleaner.getInstance(getActivity()).purgeAddressEntries(nodeId);
        } else {
            AgaveLogger.debug("FragmentSmokeBridge", "Node data missing");
        }
    }

    private void updateUI() {
        AgaveLogger.debug("FragmentSmokeBridge", "updateUI");

        // Guards against running while detached or before the extras were read.
        if (getActivity() == null || nodeId == null) {
            return;
        }

        nodeStore = new NodeDataSource(getActivity());
        favoriteStore = new FavoritesDataSource(getActivity());

        // On the UI thread this block runs at once, so smokeNode is set before updateUI returns.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // set node image
                smokeNode = new SmokeBridgeNode(nodeStore.getNodeByAddress(nodeId), getActivity());

                deviceType = new DeviceType(smokeNode.getType());
                // Family 4 icons are chosen by address and subtype code; other families by the
                // full DeviceType.
                if (smokeNode.getFamily() == 4) {
                    nodeImage.setImageResource(iconResolver
                            .getIconForCode(smokeNode.getAddress(), deviceType.getSubtype()));
                } else {
                    nodeImage.setImageResource(iconResolver
                            .getIconForType(smokeNode.getAddress(), deviceType));
                }

                // The device name is the hint; the field gets text only when the custom name
                // differs from it.
                FileTools.findTextInputLayout(nameEdit).setHint(smokeNode.getName());

                if (!smokeNode.getCustomName().equals(smokeNode.getName()))
                    nameEdit.setText(smokeNode.getCustomName());

                addressText.setText(smokeNode.getAddress());
                typeText.setText(smokeNode.getType());

                if (smokeNode.isEnabled()) {
                    enableButton.setText(R.string.status_disable);
                } else {
                    enableButton.setText(R.string.status_enable);
                }

                if (favoriteStore.getFavoriteByAddress(smokeNode.getAddress()) != null) {
                    favoriteCheck.setChecked(true);
                } else {
                    favoriteCheck.setChecked(false);
                }

                // Checked in a fixed order and the first node found on wins. If both Node2 and the
                // bridge itself are on, "CO" is shown, and with none on the text is "Clear". Node5
                // alone is null-checked before use.
                if (smokeNode.getNode7().isOn()) {
                    statusText.setText("Malfunction");
                } else if (smokeNode.getNode2().isOn()) {
                    statusText.setText("CO");
                } else if (smokeNode.getSelf().isOn()) {
                    statusText.setText("Smoke");
                } else if (smokeNode.getNode4().isOn()) {
                    statusText.setText("Unknown");
                } else if (smokeNode.getNode5() != null && smokeNode.getNode5().isOn()) {
                    statusText.setText("All Clear");
                } else if (smokeNode.getNode3().isOn()) {
                    statusText.setText("Test");
                } else {
                    statusText.setText("Clear");
                }

                smokeNode.getNode6();

                // A disabled node dims the hosting DetailsActivity with a blackout alpha of 150
                // and gets the bright button background.
                if (smokeNode.isEnabled()) {
                    ((DetailsActivity) getActivity()).clearBlackout();
                    enableButton.setBackgroundResource(R.drawable.isy_button);
                } else {
                    ((DetailsActivity) getActivity()).setBlackoutAlpha(150, false);
                    enableButton
                            .setBackgroundResource(R.drawable.tv_button_bright_bg);
                }
            }
        });

        // Takes focus off the name field after every repaint.
        focusBlocker.requestFocus();
    }

    @Override
    public void onClick(View v) {
        // Any click on the switch area takes focus off the name field.
        focusBlocker.requestFocus();
    }

    @Override
    public void refresh() {
        // Rereads the node from the store and repaints all views.
        updateUI();
    }
}
