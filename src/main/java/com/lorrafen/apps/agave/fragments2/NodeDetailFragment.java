/*
 * Shows one node's status, address and type, with a button to enable or disable it and a checkbox
 * to add it to or remove it from favorites. onActivityCreated reads the node address from the
 * hosting activity's intent, binds the views and wires both controls, then calls updateUI.
 * updateUI reloads the node from the node store as a DimmerNode on the UI thread and sets the
 * text, the enable styling and the favorite state. refresh simply repeats updateUI.
 */
package com.lorrafen.apps.agave.fragments2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.DetailsActivity;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.DimmerNode;
import com.lorrafen.apps.agave.objects.SwitchNode;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.ButtonFeedback;

public class NodeDetailFragment extends Fragment implements Refreshable, View.OnClickListener {

    private NodeDataSource nodeStore;
    private FavoritesDataSource favoritesStore;
    /**
     * The address from the activity intent's Node extra; while it is null, updateUI does nothing.
     */
    private String nodeId;
    private TextView statusView;
    private TextView addressView;
    private TextView typeView;
    private TextView enableButton;
    private CheckBox favoriteCheckBox;
    /**
     * Declared as SwitchNode but built as a DimmerNode in updateUI; the button and checkbox
     * listeners use it.
     */
    private SwitchNode node;

    @Override
    public void onClick(View v) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        AgaveLogger.debug("FragmentUnimplemented", "onCreateView");
        return inflater.inflate(R.layout.fragment_unimplemented, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).analytics.trackScreen("FragmentUnimplemented");
        ((MainActivity) getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The activity has finished creating so get the parameters passed for NODE-ID
        Bundle extras = this.getActivity().getIntent().getExtras();

        // With no intent extras no views are bound and no listeners are set.
        if (extras != null) {
            nodeId = extras.getString("Node");
            AgaveLogger.debug("FragmentUnimplemented", nodeId);

            statusView = this.getActivity().findViewById(R.id.nodeStatus);
            addressView = this.getActivity().findViewById(R.id.nodeAddress);
            typeView = this.getActivity().findViewById(R.id.nodeType);
            enableButton = getActivity().findViewById(R.id.btnEnabled);
            favoriteCheckBox = getActivity().findViewById(R.id.nodeIsFavorite);

            enableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(enableButton);

                    // A successful toggle gives no extra feedback; a failure plays the pattern
                    // feedback on the button.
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

            favoriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {

                    // isPressed separates user taps from setChecked calls in updateUI, so only a
                    // real tap gives feedback or writes to the favorites store.
                    if (buttonView.isPressed()) {
                        ButtonFeedback.getInstance(getActivity()).playClickFeedback(favoriteCheckBox);
                    }

                    if (buttonView.isPressed() && isChecked) {
                        if (!node.getType().startsWith("1.") && !node.getType().startsWith("2.")) {
                            favoritesStore.insertFavorite(node.getAddress(), Integer.parseInt(node.getType().substring(0, node.getType().indexOf("."))));
                        } else {
                            favoritesStore.insertFavorite(node.getAddress(), 1);
                        }

                    } else if (buttonView.isPressed() && !isChecked) {
                        // Unchecking by hand removes the favorite by address.
                        favoritesStore.deleteFavoriteByAddress(node.getAddress());
                    }
                }
            });

            updateUI();
        } else {
            AgaveLogger.debug("FragmentUnimplemented", "Node data missing");
        }

    }

    private void updateUI() {
        AgaveLogger.debug("FragmentUnimplemented", "updateUI");
        // Both checks guard against a detached fragment and a screen opened without a node
        // address.
        if (this.getActivity() != null) {
            if (nodeId != null) {
                // New store objects are created on every refresh and replace the earlier ones used
                // by the favorite listener.
                nodeStore = new NodeDataSource(getActivity());
                favoritesStore = new FavoritesDataSource(getActivity());

                this.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The node is looked up by address on each refresh, so the view reflects
                        // the current stored record.
                        node = new DimmerNode(nodeStore.getNodeByAddress(nodeId), getActivity());

                        // The status line always shows the fixed text NA.
                        statusView.setText("NA");
                        addressView.setText(node.getAddress());
                        typeView.setText(node.getType());

                        // An enabled node clears the activity's blackout; a disabled one dims it
                        // at alpha 150 and uses the bright button background.
                        if (node.isEnabled()) {
                            enableButton.setText(R.string.status_disable);
                            ((DetailsActivity) getActivity()).clearBlackout();
                            enableButton.setBackgroundResource(R.drawable.isy_button);
                        } else {
                            enableButton.setText(R.string.status_enable);
                            ((DetailsActivity) getActivity()).setBlackoutAlpha(150, false);
                            enableButton.setBackgroundResource(R.drawable.tv_button_bright_bg);
                        }

                        // Setting the checkbox here triggers its listener, but isPressed is false,
                        // so the store is not changed again.
                        if (favoritesStore.getFavoriteByAddress(node.getAddress()) != null) {
                            favoriteCheckBox.setChecked(true);
                        } else {
                            favoriteCheckBox.setChecked(false);
                        }
                    }
                });
            }
        }
    }


    @Override
    public void refresh() {
        updateUI();
    }
}
