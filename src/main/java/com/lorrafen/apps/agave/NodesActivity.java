/*
 * Shows either a list of node category folders or, when launched with a category extra, the
 * devices or scenes of that category read from the local database. Tapping a folder starts this
 * same activity again with the folder's text as the category, and reloadList then builds a cursor
 * adapter from a category query, the search text and the stored sort preferences. The segmented
 * control writes the sort column and direction to AgavePrefs and rebuilds the list. Typing in the
 * search box feeds the current adapter's Filter, which runs the FilterQueryProvider created in
 * reloadList. onDataChanged refreshes the list on the UI thread and keeps the scroll position, and
 * the options menu offers scene or device creation when the user is authorized.
 */
package com.lorrafen.apps.agave;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.adapters.NodeCursorAdapter;
import com.lorrafen.apps.agave.adapters.StringListAdapter;
import com.lorrafen.apps.agave.adapters.NodeSearchAdapter;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.net.SoapClient;
import com.lorrafen.apps.agave.objects.GroupStatus;
import com.lorrafen.apps.agave.database.QueryFilters;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.Constants;
import com.lorrafen.apps.agave.utils.DialogHelper;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.lib.mstb.MultiStateToggleButton;
import com.lorrafen.lib.mstb.SegmentedControl;
import com.lorrafen.apps.agaveshared.adapter.CursorRecyclerAdapter;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

/**
 * Node List Activity
 * displays a list of nodes
 */
public class NodesActivity extends MainActivity {
    // App
    private Bundle extras;

    // RecyclerView
    private RecyclerView recyclerView;
    /**
     * Holds a StringListAdapter in folder mode, or a NodeCursorAdapter or NodeSearchAdapter in
     * category mode; reloadList replaces it with a new instance on every call.
     */
    private RecyclerView.Adapter adapter;
    /**
     * Built fresh in each reloadList call and handed to the adapter, so search queries always use
     * the category and sort of the latest reload.
     */
    private FilterQueryProvider queryProvider;
    /**
     * Taken from whichever adapter is current, so the search TextWatcher filters the list that is
     * actually shown; it is reassigned whenever the adapter is replaced.
     */
    private Filter filter;
    /**
     * True while the soft keyboard is visible; onDataChanged then only redraws rows instead of
     * rebuilding or requerying, so the list is not swapped out under the user while typing.
     */
    private boolean needsRefresh;

    // View
    private View searchMenu;
    private EditText searchInput;
    private AppCompatButton cancelSearchButton;

    // Counts
    private int itemCount = 0;

    // MultiState Button
    private MultiStateToggleButton nodeFilter;

    // Lifecycle + Override
    // --------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the base activity is set up before the layout is inflated
        // and the views are looked up below.
        super.onCreate(savedInstanceState);
        setupContentLayout(R.layout.activity_nodes);
        final Intent intent = getIntent();
        // Null when the activity is started without extras, which selects folder mode; any extras
        // select category mode, and every later branch tests this field.
        extras = intent.getExtras();

        // search components
        recyclerView = findViewById(R.id.recyclerView);
        searchMenu = findViewById(R.id.searchMenu);
        searchInput = findViewById(R.id.inputSearch);
        cancelSearchButton = findViewById(R.id.cancel_srch_button);
        nodeFilter = findViewById(R.id.node_filter);

        // check to see if we came in via scene folder, device, or zwave category folders
        if(extras != null) {
            // Came in via a folder, so show the search menu
            searchMenu.setVisibility(View.VISIBLE);

            // Read once and captured by the listeners below; category mode needs this key to be
            // present, since category.equals is called on it directly.
            final String category = extras.getString("com.lorrafen.intent.CATEGORY");

            // determine which set of sort options to show
            if(category.equals("Scenes")){
                // Scenes get only two segments, so position 2 in the listener below can only come
                // from a device category.
                nodeFilter.setElements(new String[]{"Name","Status"});
            }else{
                nodeFilter.setElements(new String[]{"Name","Status","Type"});
            }

            // set node filter listener
            nodeFilter.setOnValueChangedListener(new SegmentedControl.SimpleOnValueChangedListener(){
                @Override
                public void onValueChanged(int position) {
                    AgaveLogger.info("NodesActivity", "" + position);
                    // Maps the segment position to the sort column stored for the current kind of
                    // list; for example, tapping segment 1 in Scenes stores "Status" as the scene
                    // sort.
                    if(position == 0){
                        if(category.equals("Scenes")) {
                            AgavePrefs.setCurrentSceneSort("CustomName", getBaseContext());
                        }else {
                            AgavePrefs.setCurrentDeviceSort("CustomName", getBaseContext());
                        }
                    }else if(position == 1){
                        if(category.equals("Scenes")){
                            AgavePrefs.setCurrentSceneSort("Status", getBaseContext());
                        }else{
                            AgavePrefs.setCurrentDeviceSort("Status", getBaseContext());
                        }
                    }else if(position == 2){
                        // Types of devices
                        AgavePrefs.setCurrentDeviceSort("_type", getBaseContext());
                    }
                    // The new sort only takes effect when the cursor is queried again, so the
                    // adapter is rebuilt from scratch.
                    reloadList();
                }

                @Override
                public void onValueReselected(int position) {
                    // Touch to toggle between ASC and DESC
                    AgaveLogger.info("NodesActivity", "select " + position);
                    if(category.equals("Scenes")){
                        final String sort = AgavePrefs.getCurrentSceneSortReverse(getBaseContext());
                        // Flips the stored direction; "ASC" becomes "DESC", and any other stored
                        // value, including "DESC", becomes "ASC".
                        AgavePrefs.setCurrentSceneSortReverse(sort.equals("ASC") ? "DESC":"ASC", getBaseContext());
                    }else{
                        final String sort = AgavePrefs.getCurrentDeviceSortReverse(getBaseContext());
                        AgavePrefs.setCurrentDeviceSortReverse(sort.equals("ASC") ? "DESC":"ASC", getBaseContext());
                    }
                    reloadList();
                }
            });

            // Cancel Search Button Listener
            cancelSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires the TextWatcher below, which dims the cancel button
                    // and filters with an empty constraint.
                    searchInput.setText("");
                    searchInput.clearFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getSystemService can return null, so the keyboard is hidden only when the
                    // service was found.
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    }
                }
            });

            // load the nodes
            reloadList();
        } else {
            // no category given, so show just a list of categories
            searchMenu.setVisibility(View.GONE);

            // set the title
            setTitleWithProfile("Node Categories");

            // get the list of categories
            adapter = new StringListAdapter(Constants.DEVICE_CATEGORIES, R.layout.item_folder);
            // The folder list is given a Filter as well, so the shared TextWatcher below works the
            // same way in both modes.
            filter = ((StringListAdapter) adapter).getFilter();
            ((StringListAdapter) adapter).setSelectedBackground(R.drawable.item_bg);
            ((StringListAdapter) adapter).setListener(new StringListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view) {
                    // Start NodeActivity with category
                    ButtonFeedback.getInstance(getBaseContext()).playClickFeedback(view);
                    TextView folder = view.findViewById(R.id.folder);
                    AgaveLogger.debug("NodesActivity", "Starting NodesActivity for " + folder.getText().toString());
                    // The tapped folder's text becomes the category extra; reloadList and the sort
                    // control compare this text against literals such as "Scenes" and "Zwave", so
                    // folder names must match those strings exactly.
                    Intent intent = new Intent(getBaseContext(), NodesActivity.class);
                    intent.putExtra("com.lorrafen.intent.CATEGORY", folder.getText().toString());

                    // Passing this activity lets shared elements animate into the new instance of
                    // NodesActivity.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(NodesActivity.this);
                    view.getContext().startActivity(intent, options.toBundle());
                }
            });
            // Set before setAdapter, because RecyclerView.Adapter refuses to change stable-id mode
            // once observers are registered.
            adapter.setHasStableIds(true);
            recyclerView.setAdapter(adapter);
        }

        // listen for text changes to filter the list
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The cancel button is drawn at full opacity only while there is text to clear.
                if(charSequence.length() > 0) {
                    cancelSearchButton.setAlpha(1f);
                }else{
                    cancelSearchButton.setAlpha(0.3f);
                }
                // Filter.filter runs the query off the UI thread; for cursor adapters the
                // constraint reaches the FilterQueryProvider set in reloadList.
                if(filter != null) {
                    filter.filter(charSequence);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Setup layout
        RecyclerView.LayoutManager layoutManager = null;
        // Only a landscape tablet gets a two-column grid; every other configuration uses a
        // single-column list.
        if(isLandscape() && isTablet()){
            layoutManager = new GridLayoutManager(this, 2);
        }else{
            layoutManager = new LinearLayoutManager(this);
        }
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected void onResume() {
        // Screen tracking and the keyboard listener are set up on each resume, since onResume runs
        // again whenever the user returns to this screen.
        super.onResume();

        // Track page with analytics
        analytics.trackScreen("NodesActivity");
        analytics.sendHit(new HitBuilders.ScreenViewBuilder()
                .build());

        // Update
        adapter.notifyDataSetChanged();

        // Check for showing keyboard to prevent update
        KeyboardVisibilityEvent.setEventListener(NodesActivity.this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean keyboardVisible) {
                // Records keyboard visibility so onDataChanged can choose between a light redraw
                // and a full refresh.
                if (keyboardVisible) {
                    needsRefresh = true;
                } else {
                    needsRefresh = false;
                }
            }
        });

        // Set node filter according to last sort
        if(extras != null) {
            // Scenes
            if (extras.getString("com.lorrafen.intent.CATEGORY").equals("Scenes")) {
                // Restores the selected segment from the stored sort, defaulting to "CustomName";
                // for example, a stored scene sort of "Status" selects segment 1.
                if (AgavePrefs.getCurrentSceneSort("CustomName", getBaseContext()).equals("CustomName")) {
                    nodeFilter.setValue(0, false);
                } else if (AgavePrefs.getCurrentSceneSort("CustomName", getBaseContext()).equals("Status")) {
                    nodeFilter.setValue(1, false);
                } else {
                    // A stored value that matches no segment falls back to segment 0.
                    nodeFilter.setValue(0, true);
                }
            } else {
                if (AgavePrefs.getCurrentDeviceSort("CustomName", getBaseContext()).equals("CustomName")) {
                    nodeFilter.setValue(0, false);
                } else if (AgavePrefs.getCurrentDeviceSort("CustomName", getBaseContext()).equals("Status")) {
                    nodeFilter.setValue(1, false);
                } else if (AgavePrefs.getCurrentDeviceSort("CustomName", getBaseContext()).equals("_type")) {
                    nodeFilter.setValue(2, false);
                } else {
                    nodeFilter.setValue(0, true);
                }
            }
        }
    }

    /**
     * The refresh menu is inflated only when FeatureAuthManager authorizes the user; otherwise
     * only the superclass adds items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate required menus
        if(FeatureAuthManager.getInstance(this).isAuthorized(false, false)) {
            AgaveLogger.debug("NodesActivity", "onCreateOptionsMenu");
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.refresh_menu, menu);
            // The inflated menu is stored on the application singleton so that code outside this
            // activity can reach it.
            AgaveApplication.getInstance().menu = menu;

            // Don't show scene config & device add if on portal
            if (AgaveApplication.getInstance().token != null) {
                // A "portal" token hides the add options entirely; a null token skips this block
                // as well.
                if(!AgaveApplication.getInstance().token.equals("portal")) {
                    // Enable the add button for scenes and device categories
                    if (extras != null) {
                        String category = extras.getString("com.lorrafen.intent.CATEGORY");
                        if (category.equals("Scenes")) {
                            // For Scenes the add item opens the scene dialog directly through the
                            // menuAddOption case below.
                            MenuItem item = menu.findItem(R.id.menuAddOption);
                            item.setVisible(true);
                        }
                        if (category.equals("Switches/Dimmers") || category.equals("Sensors/Security") || category.equals("Light Bulbs")) {
                            // For these three device categories the add item gets a submenu with
                            // manual add and auto-detect entries, whose ids are handled in
                            // onOptionsItemSelected.
                            SubMenu subMenu = menu.findItem(R.id.menuAddOption).setVisible(true).getSubMenu();
                            subMenu.add(0, R.id.isy_add_sub_menu_manual, 0, R.string.nodes_add_device);
                            subMenu.getItem(0).setIcon(R.drawable.ic_add_48dp);
                            subMenu.add(0, R.id.isy_add_sub_menu_automatic, 0, R.string.nodes_start_autodetect);
                            subMenu.getItem(1).setIcon(R.drawable.ic_auto_detect_48dp);
                        }
                    }
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Uses the same authorization check as onCreateOptionsMenu, so the add actions run only
        // for users who could see them.
        if (FeatureAuthManager.getInstance(this).isAuthorized(false, false)) {
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.menuAddOption: {
                    // Only the scene list creates something from this ID
                    ButtonFeedback.getInstance(this).playClickFeedback(item.getActionView());
                    if (extras != null) {
                        if (extras.getString("com.lorrafen.intent.CATEGORY").equals("Scenes")) {
                            DialogHelper.showAddSceneDialog(this, new SoapClient.ResponseCallback() {
                                @Override
                                public void onResponse(String response) {
                                    // Success is judged only by the response text containing
                                    // "200". runOnUiThread posts the toast to the UI thread, or
                                    // runs it at once if the callback is already on that thread.
                                    if(response.contains("200")) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getBaseContext(), R.string.scene_request_sent, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }else{
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getBaseContext(), R.string.scene_request_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                    break;
                }
                // Reached from the device submenu; a manual add dialog is shown whatever the
                // category.
                case R.id.isy_add_sub_menu_manual:{
                    ButtonFeedback.getInstance(this).playClickFeedback(item.getActionView());
                    DialogHelper.showAddNodeDialog(this, new SoapClient.ResponseCallback() {
                        @Override
                        public void onResponse(String response) {
                            if(response.contains("200")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getBaseContext(), R.string.node_request_sent, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }else{
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getBaseContext(), R.string.node_request_failed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                    break;
                }
                case R.id.isy_add_sub_menu_automatic:{
                    ButtonFeedback.getInstance(this).playClickFeedback(item.getActionView());
                    // Passes no callback, so this activity shows no toast when auto-detect
                    // finishes.
                    DialogHelper.showAutoDetectDialog(this, null);
                    break;
                }
                default:
                    break;
            }
        }
        // The superclass is called even for items handled here, so the return value always comes
        // from MainActivity.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The property name is not used; any data change triggers the same refresh.
     */
    @Override
    protected void onDataChanged(String propertyName) {
        // Data-change notifications may arrive off the UI thread, and adapter and view work must
        // run on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While the keyboard is up, rows are only redrawn from the cursor they already
                // have, so the search field and list stay in place.
                if(needsRefresh){
                    adapter.notifyDataSetChanged();
                }else{
                    // In folder mode nothing is done here unless the keyboard is visible, because
                    // the category list does not depend on node data.
                    if (extras != null) {
                        Parcelable state = recyclerView.getLayoutManager().onSaveInstanceState();

                        // Refresh cursor if devices added or removed
                        if(adapter.getItemCount() != itemCount){
                            reloadList();
                            itemCount = adapter.getItemCount();
                        }else{
                            // The adapter's cursor is not requeried by itself, so the list's query
                            // runs again (with the search text) to show added or removed items.
                            filter.filter(searchInput.getText());
                        }
                        recyclerView.getLayoutManager().onRestoreInstanceState(state);
                    }
                }
            }
        });
    }

    // Methods
    private MatrixCursor buildMergedCursor(Cursor cursor){
        // Used only to look up each scene's current status when sorting by status.
        SceneDataSource sceneDatabase = new SceneDataSource(this);
        // Output rows keep the input's column 0 as _id and its column 2 as address; the input
        // cursor must have at least three columns.
        MatrixCursor merged = new MatrixCursor(new String[] {
                "_id", "address"
        });

        // Collects every scene not placed in the first group; it is appended to merged after the
        // loop.
        MatrixCursor offs = new MatrixCursor(new String[] {
                "_id", "address"
        });

        // When sorting by status in ascending order, scenes that are on come first
        // and all other scenes are appended after them
        while (cursor.moveToNext()) {
            // The preference is read again for each row; any sort other than "Status" copies rows
            // in query order.
            if(AgavePrefs.getCurrentSceneSort("CustomName", getBaseContext()).equals("Status")) {
                // Only with an ascending status sort do scenes above zero percent go first; with
                // DESC every row goes to offs and the query order is kept. For example, A on, B
                // off, C on in ASC gives A, C, B.
                if (GroupStatus.getStatusPercent(sceneDatabase.getScene(cursor.getString(2)), getBaseContext()) > 0 && AgavePrefs.getCurrentSceneSortReverse(getBaseContext()).equals("ASC")) {
                    merged.addRow(new String[]{cursor.getString(0), cursor.getString(2)});
                } else {
                    offs.addRow(new String[]{cursor.getString(0), cursor.getString(2)});
                }
            }else{
                merged.addRow(new String[]{cursor.getString(0), cursor.getString(2)});
            }
        }
        while (offs.moveToNext()) {
            merged.addRow(new String[]{offs.getString(0), offs.getString(1)});
        }
        // The input cursor is closed here, so callers must not use it after this call returns.
        cursor.close();
        return merged;
    }

    /**
     * Needs extras with a category; it is only called from category mode, whether from onCreate,
     * the sort listeners or onDataChanged.
     */
    private void reloadList(){
        // retrieve title
        String category = extras.getString("com.lorrafen.intent.CATEGORY");

        // Use the title to populate correct item adapter
        if(category.equals("Scenes")){
            setTitleWithProfile("Scenes");
            // Declared final so the FilterQueryProvider below can keep using it.
            final SceneDataSource sceneDatabase = new SceneDataSource(this);

            Cursor cursor = null;
            if(!searchInput.getText().equals("")){
                // Single quotes in the search text are doubled so the text stays inside the SQL
                // string literal; for example, Bob's becomes 'Bob''s'. A scene matches on its own
                // name or on a custom name stored for its address.
                cursor = sceneDatabase.queryScenes("(scene_name like '%"+searchInput.getText().toString().replace("'", "''")+"%' OR scene_addr in (select node_address from agave_customnames where node_name like '%"+searchInput.getText().toString().replace("'", "''")+"%'))"
                        ,AgavePrefs.getCurrentSceneSort("CustomName", this));
            }else{
                // An empty where clause returns every scene, ordered by the stored scene sort.
                cursor = sceneDatabase.queryScenes("", AgavePrefs.getCurrentSceneSort("CustomName", this));
            }

            // The merged cursor gives the status-sorted order and the _id and address columns the
            // adapter reads.
            adapter = new NodeCursorAdapter(buildMergedCursor(cursor), this);
            filter = ((NodeCursorAdapter) adapter).getFilter();
            // Runs for each search text change and reapplies the same name and custom name match
            // with the new constraint, reading the sort preference at run time.
            queryProvider = new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    // reapply sort/filter criteria
                    Cursor cursor = sceneDatabase.queryScenes("(scene_name like '%"+constraint.toString().replace("'", "''")+"%' OR scene_addr in (select node_address from agave_customnames where node_name like '%"+constraint.toString().replace("'", "''")+"%'))"
                            ,AgavePrefs.getCurrentSceneSort("CustomName", getBaseContext()));
                    return buildMergedCursor(cursor);
                }
            };

        }else{
            // Nodes
            final NodeDataSource nodeDatabase = new NodeDataSource(this);
            // An unmatched category leaves this empty, and the query below then gets no category
            // condition.
            String query = "";

            if(category.equals("Zwave")){
                setTitleWithProfile("ZWave Devices");
                // Z-Wave devices are selected by type prefix, node_family 4 and node_flag 128,
                // minus four type prefixes.
                query = "(_type LIKE '4.%' " +
                        "AND node_family = 4 " +
                        "AND node_flag = 128 " +
                        "and (_type NOT LIKE '4.126%' " +
                        "and _type NOT LIKE '4.114%' " +
                        "and _type NOT LIKE '4.108%' " +
                        "and _type NOT LIKE '4.129%'))";
            }else if(category.equals("Flora")){
                setTitleWithProfile("Irrigation Devices");
                // Irrigation devices need a matching type prefix, node_family 1 and an address
                // ending in 1.
                query = "(_type LIKE '4.0%' " +
                        "AND node_family = 1 " +
                        "AND node_addr LIKE '%1' " +
                        ")";
            }else if(category.equals("Thermostat")) {
                setTitleWithProfile("Thermostat Devices");
                // Either of two family and type combinations with node_flag 128 counts as a
                // thermostat.
                query = "((_type like '5.%' AND node_family = 1 AND node_flag = 128)" +
                        " OR (node_family = 4 AND _type like '4.140%' AND node_flag = 128))";
            }else if(category.equals("Light Bulbs")){
                setTitleWithProfile("Bulb Devices");
                // Nodes with type 1.58 or 1.73 are bulbs
                query = "(_type LIKE '1.58.%' OR _type LIKE '1.73.%') ";
            }else if(category.equals("Sensors/Security")){
                setTitleWithProfile("Sensors/Security");
                // Three alternatives are ORed together; the node_family 4 list of type prefixes
                // here is repeated as a NOT IN subquery in Switches/Dimmers, so those nodes stay
                // out of the switch list.
                query = "(((_type LIKE '7.0%' OR _type LIKE '15.10%' OR _type LIKE '15.6%' OR _type LIKE '16.%') AND node_addr LIKE '%1') " +
                        "OR (_type LIKE '7.%' AND _type NOT LIKE '7.0%') " +
                        "OR ((node_family = 4 AND node_flag = 128 AND (_type LIKE '4.104%' OR _type LIKE '4.111%' OR _type LIKE '4.118%' OR _type LIKE '4.137%' OR _type LIKE '4.138%' OR _type LIKE '4.143%' OR _type LIKE '4.144%' OR _type LIKE '4.145%' OR _type LIKE '4.146%' OR (_type LIKE '4.147%' AND _node_model = '11') OR _type LIKE '4.148%' OR _type LIKE '4.149%' OR _type LIKE '4.150%' OR _type LIKE '4.151%' OR _type LIKE '4.152%' OR _type LIKE '4.153%' OR _type LIKE '4.154%' OR _type LIKE '4.155%' OR _type LIKE '4.156%' OR _type LIKE '4.157%' OR _type LIKE '4.158%' OR _type LIKE '4.159%' OR _type LIKE '4.160%' OR _type LIKE '4.162%' OR _type LIKE '4.163%' OR _type LIKE '4.164%' OR _type LIKE '4.165%' OR _type LIKE '4.166%' OR _type LIKE '4.167%' OR _type LIKE '4.168%' OR _type LIKE '4.169%' OR _type LIKE '4.170%' OR _type LIKE '4.171%' OR _type LIKE '4.172%' OR _type LIKE '4.173%' OR _type LIKE '4.174%' OR _type LIKE '4.175%' OR _type LIKE '4.176%' OR _type LIKE '4.177%' OR _type LIKE '4.178%' OR _type LIKE '4.179%' OR _type LIKE '4.184%' OR _type LIKE '4.185%' )) " +
                        "OR (_type LIKE '4.155%' AND _node_model LIKE '99.18765%'))" +
                        ")";
            }else if(category.equals("Switches/Dimmers")){
                setTitleWithProfile("Switched/Relay Devices");
                // Covers insteon-style type prefixes with an address ending in 1 or type 2.57,
                // minus bulb types, plus family 4 nodes that are neither in the excluded type
                // prefixes nor matched by the sensor subquery; node_family 10 is excluded for the
                // whole result.
                query = "((((_type LIKE '1.%' OR _type LIKE '2.%' OR _type LIKE '9.%' OR _type LIKE '14.%' OR _type LIKE '113.%') AND (node_addr LIKE '%1' OR _type LIKE '2.57%')) AND (_type NOT LIKE '1.58%' AND _type NOT LIKE '1.73%')" +
                        " OR (node_family = 4 " +
                        "AND node_flag = 128 " +
                        "AND (_type NOT LIKE '4.126%' " +
                        "AND _type NOT LIKE '4.114%' " +
                        "AND _type NOT LIKE '4.108%' " +
                        "AND _type NOT LIKE '4.129%' " +
                        "AND _type NOT LIKE '4.140%' " +
                        "AND (_type LIKE '4.%' " +                 // Exclude sensors
                        " AND node_addr NOT IN (SELECT node_addr FROM agave_nodes WHERE ((node_family = 4 AND node_flag = 128 AND (_type LIKE '4.104%' OR _type LIKE '4.111%' OR _type LIKE '4.118%' OR _type LIKE '4.137%' OR _type LIKE '4.138%' OR _type LIKE '4.143%' OR _type LIKE '4.144%' OR _type LIKE '4.145%' OR _type LIKE '4.146%' OR (_type LIKE '4.147%' AND _node_model = '11') OR _type LIKE '4.148%' OR _type LIKE '4.149%' OR _type LIKE '4.150%' OR _type LIKE '4.151%' OR _type LIKE '4.152%' OR _type LIKE '4.153%' OR _type LIKE '4.154%' OR _type LIKE '4.155%' OR _type LIKE '4.156%' OR _type LIKE '4.157%' OR _type LIKE '4.158%' OR _type LIKE '4.159%' OR _type LIKE '4.160%' OR _type LIKE '4.162%' OR _type LIKE '4.163%' OR _type LIKE '4.164%' OR _type LIKE '4.165%' OR _type LIKE '4.166%' OR _type LIKE '4.167%' OR _type LIKE '4.168%' OR _type LIKE '4.169%' OR _type LIKE '4.170%' OR _type LIKE '4.171%' OR _type LIKE '4.172%' OR _type LIKE '4.173%' OR _type LIKE '4.174%' OR _type LIKE '4.175%' OR _type LIKE '4.176%' OR _type LIKE '4.177%' OR _type LIKE '4.178%' OR _type LIKE '4.179%' OR _type LIKE '4.184%' OR _type LIKE '4.185%' )) OR (_type LIKE '4.155%' AND _node_model LIKE '99.18765%'))))))" +
                        ")AND node_family != 10)";
            }else if(category.equals("Other")){
                setTitleWithProfile("Other Devices");
                // AND binds tighter than OR in SQL, so the 15.10 and 15.6 exclusions apply only to
                // the 15.% term.
                query = "(_type LIKE '3.%' OR _type LIKE '6.%' OR _type LIKE '15.%' AND (_type NOT LIKE '15.10%' AND _type NOT LIKE '15.6%' ))";
            }

            // apply the filter if one was specified
            if (!searchInput.getText().equals("")) {
                // The category query is wrapped in parentheses so its ORs cannot escape the AND
                // with the name and custom name match.
                query = "(" + query + ") and (node_name like '%" + searchInput.getText().toString().replace("'", "''") + "%' OR node_addr in (select node_address from agave_customnames where node_name like '%" + searchInput.getText().toString().replace("'", "''") + "%'))";
            }

            // Sorted by the stored device sort, defaulting to "CustomName".
            adapter = new NodeSearchAdapter(nodeDatabase.queryNodes(query, AgavePrefs.getCurrentDeviceSort("CustomName", this)), this);
            filter = ((NodeSearchAdapter) adapter).getFilter();
            // Built once from query as it stands here, which includes any search clause added
            // above; only queries run through the provider use this string.
            final String baseQuery = QueryFilters.buildNodeLocationFilter(query, this);

            queryProvider = new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    // Each constraint is ANDed onto baseQuery, with quotes doubled as in the scene
                    // branch.
                    return nodeDatabase.queryNodes("(" + baseQuery + ") and (node_name like '%" + constraint.toString().replace("'", "''") + "%' OR node_addr in (select node_address from agave_customnames where node_name like '%" + constraint.toString().replace("'", "''") + "%'))"
                            , AgavePrefs.getCurrentDeviceSort("CustomName", getBaseContext()));
                }
            };
        }

        ((CursorRecyclerAdapter) adapter).setFilterQueryProvider(queryProvider);
        // Setting the new adapter drops the old one; onDataChanged saves and restores the scroll
        // state around this call.
        recyclerView.setAdapter(adapter);
    }
}
