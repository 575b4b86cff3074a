/*
 * Displays one Flora node as eight valve rows and lets the user switch valves, step the active
 * valve up or down, toggle the node's enabled state, mark it as favorite and rename valves.
 * onCreate decides which node to show through floraCursor and wires the listeners once. When more
 * than one row matches, it hands off to NodesActivity instead. onResume and onDataChanged call
 * refreshViews, which rebuilds node, siblingCursor and favoriteStore and redraws the rows on the
 * UI thread. The listeners read that shared state, so the arrow buttons only work after
 * refreshViews has run at least once. Column 2 of each node cursor is read as the node address
 * throughout.
 */
package com.lorrafen.apps.agave;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.BinarySwitchNode;
import com.lorrafen.apps.agave.objects.SwitchNode;
import com.lorrafen.apps.agave.utils.AddressHistoryCleaner;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.device.DeviceType;

import java.util.Vector;

/**
 * Shows the eight valves of a Flora node and lets the user switch them, enable or disable the node,
 * mark it as favorite and rename the valves.
 */
public class FloraActivity extends MainActivity {
    /**
     * Name reported to analytics as the screen and used as the log tag.
     */
    private final String tag = "FloraActivity";
    private ImageView upImage, downImage, nodeImage;
    /**
     * floraCursor holds the row of the shown node. siblingCursor holds the rows whose address
     * shares its prefix, one per valve, and a row's position in it is the valve index.
     */
    private Cursor floraCursor, siblingCursor;
    private AlertDialog.Builder dialogBuilder;
    private SwitchNode node;
    private TextView enableButton, saveNameButton;
    private TextView placeholderText;
    private CheckBox favoriteCheckBox;
    private EditText focusBlock;
    /**
     * Indexes 0 to 7 hold the name fields of valves 1 to 8 and line up with cursor positions.
     * elementAt throws for any position past 7, so the sibling rows must number at most eight.
     */
    private Vector<TextView> valueViews;
    /**
     * Status fields of the same eight valves, indexed the same way as valueViews.
     */
    private Vector<TextView> statusViews;
    /**
     * Serves only the per-valve lookups in refreshViews; nodeDatabase serves every other query.
     */
    private NodeDataSource listDatabase;
    private NodeDataSource nodeDatabase;
    private IconMapper iconResolver;
    /**
     * Position of the valve last seen switched on, or -1 when none is on; both arrow buttons step
     * from this value.
     */
    private int activePosition = -1;
    private FavoritesDataSource favoriteStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContentLayout(R.layout.activity_flora);

        // Set up data repositories
        valueViews = new Vector<>();
        statusViews = new Vector<>();
        listDatabase = new NodeDataSource(this);
        nodeDatabase = new NodeDataSource(this);

        // Never shown; it only supplies the default text colors given to valves that are off.
        placeholderText = new TextView(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            // Without extras, the query selects nodes whose type starts with 4.0, whose family is
            // 1 and whose address ends in 1. The rows are sorted by the saved device sort on the
            // custom name.
            floraCursor = nodeDatabase.queryNodes("_type like '4.0%' AND node_family = 1 AND node_addr LIKE '%1'",
                    AgavePrefs.getCurrentDeviceSort("CustomName", this));
        } else {
            String category = bundle.getString("com.lorrafen.intent.CATEGORY");
            // Escape quotes so the address cannot alter the query
            floraCursor = nodeDatabase.queryNodes("_type like '4.0%' AND node_addr = '" +
                    (category == null ? null : category.replace("'", "''")) + "'", null);
        }

        // A null cursor switches to the no_flora layout; otherwise the row count picks the path
        // below.
        if (floraCursor != null) {
            // With several matching nodes, the Flora list screen is shown instead and this one
            // closes.
            if (floraCursor.getCount() > 1) {
                AgaveLogger.debug(tag, "Starting NodesActivity for Flora");
                Intent flora = new Intent(getBaseContext(), NodesActivity.class);
                flora.putExtra("com.lorrafen.intent.CATEGORY", "Flora");
                // If building the scene transition or starting with it throws, the activity is
                // started without the transition.
                try {
                    startActivity(flora, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
                } catch (Exception ex) {
                    startActivity(flora);
                }
                finish();
            } else if (floraCursor.getCount() == 1) {
                focusBlock = findViewById(R.id.focusblock);
                enableButton = findViewById(R.id.btnEnabled);
                favoriteCheckBox = findViewById(R.id.nodeIsFavorite);
                // Exactly one node: the cursor must sit on its row before getString(2) can read
                // the address here and in refreshViews.
                floraCursor.moveToFirst();

                // Store textviews of displayed values in a collection for easy association later
                valueViews.insertElementAt((TextView) findViewById(R.id.floraValve1), 0);
                valueViews.insertElementAt((TextView) findViewById(R.id.floraValve2), 1);
                valueViews.insertElementAt((TextView) findViewById(R.id.floraValve3), 2);
                valueViews.insertElementAt((TextView) findViewById(R.id.floraValve4), 3);
                valueViews.insertElementAt((TextView) findViewById(R.id.floraValve5), 4);
                valueViews.insertElementAt((TextView) findViewById(R.id.floraValve6), 5);
                valueViews.insertElementAt((TextView) findViewById(R.id.floraValve7), 6);
                valueViews.insertElementAt((TextView) findViewById(R.id.floraValve8), 7);

                // Store textviews of displayed data for easy association later
                statusViews.insertElementAt((TextView) findViewById(R.id.floraStatus1), 0);
                statusViews.insertElementAt((TextView) findViewById(R.id.floraStatus2), 1);
                statusViews.insertElementAt((TextView) findViewById(R.id.floraStatus3), 2);
                statusViews.insertElementAt((TextView) findViewById(R.id.floraStatus4), 3);
                statusViews.insertElementAt((TextView) findViewById(R.id.floraStatus5), 4);
                statusViews.insertElementAt((TextView) findViewById(R.id.floraStatus6), 5);
                statusViews.insertElementAt((TextView) findViewById(R.id.floraStatus7), 6);
                statusViews.insertElementAt((TextView) findViewById(R.id.floraStatus8), 7);

                saveNameButton = findViewById(R.id.btnSaveCustName);

                // Disable button initially, it is enabled once a custom name changes
                saveNameButton.setEnabled(false);

                // Up arrow: activate the previous valve
                upImage = findViewById(R.id.imageFloraUp);
                upImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(upImage);

                        // Move cursor back one step and activate node, or move to last node for wraparound
                        if (activePosition <= 0) siblingCursor.moveToPosition(7);
                        else siblingCursor.moveToPosition(activePosition - 1);
                        // An activePosition of -1 or 0 wraps to position 7, so with no valve on,
                        // the last valve is chosen; from 3 it moves to 2. The new valve's state
                        // reaches activePosition only when refreshViews reads it back.
                        BinarySwitchNode temp = new BinarySwitchNode(nodeDatabase.getNodeByAddress(
                                siblingCursor.getString(2)), getBaseContext());

                        // Send the turn-on signal to the node
                        temp.turnOn(new ActionCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure() {
                                // A failed switch is signalled with the pattern feedback on the
                                // arrow.
                                ButtonFeedback.getInstance(getBaseContext()).playPatternFeedback(upImage);
                            }
                        });
                    }
                });

                // Down arrow: activate the next valve
                downImage = findViewById(R.id.imageFloraDown);
                downImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(downImage);

                        // Move cursor forward one step and activate node, or loop to first item for wraparound
                        if (activePosition == 7) siblingCursor.moveToPosition(0);
                        else siblingCursor.moveToPosition(activePosition + 1);
                        // With no valve on (-1), the step lands on position 0; from 7 it wraps to
                        // 0, and from 2 it goes to 3.
                        BinarySwitchNode temp = new BinarySwitchNode(nodeDatabase.getNodeByAddress(
                                siblingCursor.getString(2)), getBaseContext());

                        // Send the turn-on signal to the node
                        temp.turnOn(new ActionCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure() {
                                ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(downImage);
                            }
                        });
                    }
                });

                // The "ENABLE" button toggles the node between enabled and disabled
                enableButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(enableButton);
                        // node is the object last built by refreshViews or by the save handler.
                        // The button label and the dimming follow on the next refresh, not here.
                        node.toggleEnabled(new ActionCallback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFailure() {
                                ButtonFeedback.getInstance(getBaseContext()).playPatternFeedback(enableButton);
                            }
                        });
                    }
                });

                favoriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only react to changes made by the user
                        if (buttonView.isPressed())
                            ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(favoriteCheckBox);

                        // isPressed filters out the setChecked calls made by refreshViews, so
                        // syncing the box never writes to the favorites store.
                        if (buttonView.isPressed() && isChecked) {
                            // The stored favorite type is the number before the first dot of the
                            // node type, e.g. 4 for 4.0.1. A type without a dot makes substring
                            // throw.
                            favoriteStore.insertFavorite(node.getAddress(), Integer.parseInt(node.getType().substring(0, node.getType().indexOf("."))));
                        } else if (buttonView.isPressed() && !isChecked) {
                            favoriteStore.deleteFavoriteByAddress(node.getAddress());
                        }
                    }
                });

                /* The button at the bottom saves the custom names. Each valve is saved separately
                 * with the name from its own edit field.
                 */
                saveNameButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(saveNameButton);
                        // Rebuilds node from the shown row. It then selects every node whose
                        // address starts with the part before the last space, e.g. "A B 1" gives
                        // the prefix "A B".
                        node = new SwitchNode(nodeDatabase.getNodeByAddress(floraCursor.getString(2)), getBaseContext());
                        Cursor cursor = nodeDatabase.queryNodes("node_addr LIKE '" +
                                (node.getAddress().substring(0, node.getAddress().lastIndexOf(" "))) + "%'", null);
                        while (cursor.moveToNext()) {
                            // The row position picks the name field, so this query must return the
                            // valves in the same order as siblingCursor for each name to reach the
                            // right valve.
                            final int position = cursor.getPosition();
                            BinarySwitchNode sn = new BinarySwitchNode(cursor, getBaseContext());
                            sn.setCustomName(valueViews.elementAt(position).getText().toString());
                            // Each valve is saved on its own. Any single success disables the
                            // button and moves focus off the fields; a failure only plays the
                            // pattern feedback and leaves the button enabled.
                            sn.save(new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    saveNameButton.setEnabled(false);
                                    focusBlock.requestFocus();
                                }

                                @Override
                                public void onFailure() {
                                    ButtonFeedback.getInstance(getBaseContext()).playPatternFeedback(saveNameButton);
                                }
                            });
                        }
                        try {
                            cursor.close();
                        } catch (NullPointerException ne) {
                            ne.printStackTrace();
                        }
                    }
                });

                /* Initialize the nodeImage view and on-click listener. If the user clicks the
                 * image, it will take the user to the details screen
                 */
                nodeImage = findViewById(R.id.nodeImage);
                nodeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(nodeImage);
                        Intent intent = new Intent(getBaseContext(), DetailsActivity.class);
                        // The details screen receives the node address under the NodeIcon key.
                        intent.putExtra("NodeIcon", node.getAddress());
                        startActivity(intent, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(FloraActivity.this).toBundle());
                    }
                });

                // Initialize IconMapper
                iconResolver = new IconMapper(this);

                // Clean up the address history for this node
                AddressHistoryCleaner.getInstance(this).purgeAddressEntries(floraCursor.getString(2));
            }
        } else {
            // Load the error layout
            setupContentLayout(R.layout.no_flora);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen view is reported under tag on every resume.
        analytics.trackScreen(tag);
        analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
        // The refresh runs before the access check, so the node is already drawn behind the
        // dialog.
        refreshViews();

        // Offer an upgrade when the user has no access to this feature
        FeatureAuthManager fam = FeatureAuthManager.getInstance(this);
        // Without Flora access, the screen is dimmed with alpha 150 and a dialog that cannot be
        // cancelled offers an upgrade. Both of its buttons finish this activity, so the screen
        // cannot be used without access.
        if (!fam.hasFloraAccess(false, false)) {
            setBlackoutAlpha(150, true);

            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setIcon(R.drawable.icon_default_agave);

            // Use a custom title view
            View view = getLayoutInflater().inflate(R.layout.alert_dialog_title, null);
            ((TextView) view.findViewById(R.id.dialog_title_text)).setText(R.string.dialog_flora_access);
            dialogBuilder.setCustomTitle(view);

            dialogBuilder.setMessage(R.string.dialog_flora_access_msg);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setIcon(R.drawable.icon_default_agave);
            dialogBuilder.setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens billing, then closes the dialog and this screen.
                    Intent billing = new Intent(getBaseContext(), BillingActivity.class);
                    startActivity(billing, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(FloraActivity.this).toBundle());
                    dialog.dismiss();
                    finish();
                }
            });
            dialogBuilder.setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialogBuilder.show();
        }
        // Take the focus off the edit fields
        if (focusBlock != null)
            focusBlock.requestFocus();
    }

    @Override
    protected void onDataChanged(String dataBundle) {
        // Data changes may be reported off the UI thread, so the refresh is started on the UI
        // thread. refreshViews then queries there and runs its view work at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Refresh main display
                refreshViews();
            }
        });
    }

    /**
     * Reloads the node and its valves from the database and refreshes the display.
     */
    private void refreshViews() {
        // Without a cursor, only the focus step at the end runs.
        if (floraCursor != null) {
            // Reloads the node from floraCursor's current row and re-queries its siblings on the
            // calling thread. Only the view updates are handed to the UI thread.
            node = new SwitchNode(nodeDatabase.getNodeByAddress(floraCursor.getString(2)), getBaseContext());
            siblingCursor = nodeDatabase.queryNodes("node_addr LIKE '" +
                    (node.getAddress().substring(0, node.getAddress().lastIndexOf(" "))) + "%'", null);
            favoriteStore = new FavoritesDataSource(this);

            // Reset the currently active node
            activePosition = -1;

            // Refresh the UI data on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Assign the node's icon
                    nodeImage.setImageResource(iconResolver.getIconForType(node.getAddress(), new DeviceType(node.getType())));

                    // The loop walks the freshly queried cursor from its start to its end. The
                    // arrow handlers later use absolute moveToPosition, so the cursor being left
                    // past its last row does not affect them.
                    while (siblingCursor.moveToNext()) {
                        final int position = siblingCursor.getPosition();
                        final BinarySwitchNode switchNode = new BinarySwitchNode(listDatabase.getNodeByAddress(
                                siblingCursor.getString(2)), getBaseContext());

                        // Show the node name as hint
                        FileTools.findTextInputLayout(valueViews.elementAt(position)).setHint(switchNode.getName());

                        // Only fill in the custom name when it differs from the name
                        if (!switchNode.getName().equals(switchNode.getCustomName()))
                            valueViews.elementAt(position).setText(switchNode.getCustomName());

                        // Add a custom text change listener for each field
                        valueViews.elementAt(position).addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Enable the save name button once the name differs from the saved one
                                if (!switchNode.getCustomName().equals(valueViews.elementAt(position).getText().toString()))
                                    saveNameButton.setEnabled(true);
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });

                        if (switchNode.isOn()) {
                            // A valve that is on is drawn in the accent color, and a tap on its
                            // status turns it off. The off branch below mirrors this with turnOn.
                            statusViews.elementAt(position).setTextColor(getResources().getColor(R.color.colorAccent));
                            statusViews.elementAt(position).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(statusViews.elementAt(position));
                                    switchNode.turnOff(new ActionCallback() {
                                        @Override
                                        public void onSuccess() {
                                        }

                                        @Override
                                        public void onFailure() {
                                            ButtonFeedback.getInstance(getBaseContext()).playPatternFeedback(statusViews.elementAt(position));
                                        }
                                    });
                                }
                            });
                            // If several valves are on, the highest position is the one kept.
                            activePosition = position;
                        } else {
                            // Default colors come from the detached placeholderText view.
                            statusViews.elementAt(position).setTextColor(placeholderText.getTextColors());
                            statusViews.elementAt(position).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(statusViews.elementAt(position));
                                    switchNode.turnOn(new ActionCallback() {
                                        @Override
                                        public void onSuccess() {
                                        }

                                        @Override
                                        public void onFailure() {
                                            ButtonFeedback.getInstance(getBaseContext()).playPatternFeedback(statusViews.elementAt(position));
                                        }
                                    });
                                }
                            });
                        }
                        // The status text is the valve's level text.
                        statusViews.elementAt(position).setText(switchNode.getLevelText());
                    }

                    // change ENABLED button on the fly
                    if (node.isEnabled()) {
                        enableButton.setText(R.string.status_disable);
                        clearBlackout();
                        enableButton.setBackgroundResource(R.drawable.tv_button_bg);
                    } else {
                        enableButton.setText(R.string.status_enable);
                        // A disabled node dims the screen with alpha 50, lighter than the 150 used
                        // when access is missing.
                        setBlackoutAlpha(50, false);
                        enableButton.setBackgroundResource(R.drawable.tv_button_bright_bg);
                    }

                    // Syncs the checkbox with the store; the checkbox listener ignores this
                    // because the box is not pressed.
                    if (favoriteStore.getFavoriteByAddress(node.getAddress()) != null)
                        favoriteCheckBox.setChecked(true);
                    else
                        favoriteCheckBox.setChecked(false);
                }
            });
        }
        // Take the focus off the edit fields
        if (focusBlock != null)
            focusBlock.requestFocus();
    }
}
