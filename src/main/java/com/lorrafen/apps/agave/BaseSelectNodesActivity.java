/*
 * Shows a searchable, sortable list of either scenes or nodes, chosen by the category string in
 * the launching intent. Subclasses supply the row binders through createPrimaryColumns and
 * createSecondaryColumns. reloadNodes builds a SQL filter for the category, wraps the resulting
 * cursor in a CursorRecyclerAdapter, and installs a FilterQueryProvider that reruns the query with
 * a name search. The segment control writes the sort field, or flips the sort order, in AgavePrefs
 * and then calls reloadNodes, so each change builds a new adapter. onResume restores the selected
 * segment from those same prefs, and every edit of the search box is passed to the adapter's
 * filter.
 */
package com.lorrafen.apps.agave;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.adapter.cursor.CursorRecyclerAdapter;
import com.lorrafen.apps.agave.adapter.cursor.CursorRecyclerAdapter.ItemBinder;
import com.lorrafen.apps.agave.database.QueryFilters;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.lib.mstb.MultiStateToggleButton;
import com.lorrafen.lib.mstb.SegmentedControl;

public abstract class BaseSelectNodesActivity extends MainActivity {

    /**
     * Read from the intent extras on each reloadNodes call; it stays null when the extra is
     * absent.
     */
    String nodeFolder;

    private RecyclerView recyclerView;
    private EditText searchInput;
    private AppCompatButton cancelSearchButton;
    Bundle intentExtras;
    private MultiStateToggleButton nodeFilterToggle;

    IconMapper iconMapper;
    /**
     * Declared with the RecyclerView base type but cast to two CursorRecyclerAdapter classes in
     * reloadNodes, so the object must satisfy both casts.
     */
    RecyclerView.Adapter adapter;
    /**
     * Taken from the current adapter in reloadNodes, so it is replaced each time the list reloads;
     * the search TextWatcher always uses the latest one.
     */
    private Filter queryFilter;

    /**
     * Both binders are rebuilt by reloadNodes on every reload; primaryColumns renders node rows
     * and secondaryColumns renders scene rows.
     */
    ItemBinder primaryColumns;
    ItemBinder secondaryColumns;


    private FilterQueryProvider filterQueryProvider;

    final int defaultMode=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setupContentLayout(R.layout.activity_nodes);

        iconMapper = new IconMapper(this);
        intentExtras = getIntent().getExtras();

       //load the recycler view
        recyclerView = findViewById(R.id.recyclerView);
        cancelSearchButton = findViewById(R.id.cancel_srch_button);

        nodeFilterToggle = findViewById(R.id.node_filter);

        // The category decides both the number of sort segments and, in reloadNodes, which query
        // is run; "Scenes" gets no Type segment because scenes are only sorted by name or
        // favorite.
        final String category = intentExtras.getString("com.lorrafen.intent.CATEGORY");

        if(category.equals("Scenes")) {
            nodeFilterToggle.setElements(new String[]{"Name", "Selected"});
        } else {
            nodeFilterToggle.setElements(new String[]{"Name", "Selected", "Type"});
        }

        //sort field on change, sort direction toggle on reselect
        nodeFilterToggle.setOnValueChangedListener(new SegmentedControl.OnValueChangedListener() {
            @Override
            public void onValueChanged(int position) {
                AgaveLogger.info("BaseSelectNodesActivity", position + "");
                // Segment positions map to sort fields: 0 is CustomName, 1 is Favorite and 2 is
                // _type. Position 2 exists only for non-scene lists, so it only writes the node
                // sort field.
                if (position == 0) {
                    if (category.equals("Scenes")) {
                        AgavePrefs.setSceneSortField("CustomName", getBaseContext());
                    } else {
                        AgavePrefs.setNodeSortField("CustomName", getBaseContext());
                    }
                } else if (position == 1) {
                    if (category.equals("Scenes")) {
                        AgavePrefs.setSceneSortField("Favorite", getBaseContext());
                    } else {
                        AgavePrefs.setNodeSortField("Favorite", getBaseContext());
                    }
                }  else if (position == 2) {
                    AgavePrefs.setNodeSortField("_type", getBaseContext());
                }


                // The new sort field is read only when a query runs, so the list is rebuilt here
                // rather than re-sorted in place.
                reloadNodes();
            }

            @Override
            public void onValueReselected(int position) {
                AgaveLogger.info("BaseSelectNodesActivity", "select " + position);
                // Tapping the selected segment again toggles the direction: "ASC" becomes "DESC",
                // and any other stored value becomes "ASC".
                if (category.equals("Scenes")) {
                    String custom = AgavePrefs.getSceneSortOrder(getBaseContext());
                    AgavePrefs.setSceneSortOrder(custom.equals("ASC") ? "DESC" : "ASC", getBaseContext());
                } else {
                    String custom = AgavePrefs.getNodeSortOrder(getBaseContext());
                    AgavePrefs.setNodeSortOrder(custom.equals("ASC") ? "DESC" : "ASC", getBaseContext());
                }

                reloadNodes();

            }
        });

        cancelSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Clearing the text fires onTextChanged with an empty string, which dims this
                // button and reruns the filter with an empty search.
                searchInput.setText("");
                searchInput.clearFocus();



                //undo focus by dismissing keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // getSystemService can return null, so the keyboard is only hidden when the
                // manager exists.
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
            }
        });

        // The first query runs before the search box is wired, so queryFilter is already set when
        // the TextWatcher first calls it.
        if (intentExtras != null) {
            reloadNodes();

            //allow filtering of the results by name or address.
            searchInput = findViewById(R.id.inputSearch);
            searchInput.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                    // The cancel button is shown fully opaque only while there is search text;
                    // otherwise it is drawn at 30% alpha.
                    if (s.length() > 0) {
                        cancelSearchButton.setAlpha(1.0f);
                    } else {
                        cancelSearchButton.setAlpha(0.3f);
                    }


                    //when search text changes, use the queryfilter to update the list.
                    queryFilter.filter(s);
                }

                public void afterTextChanged(Editable s) {


                }
            });
        }

        RecyclerView.LayoutManager mlayoutManager;
        // Tablets in landscape get a two-column grid, and every other device and orientation gets
        // a single-column list.
        if(isTablet() && isLandscape()) {
            mlayoutManager = new GridLayoutManager(this, 2) ;
        } else {
            mlayoutManager = new LinearLayoutManager(this);
        }

        recyclerView.setLayoutManager(mlayoutManager);


    }

    @Override
    protected void onResume() {
        super.onResume();

        analytics.trackScreen("BaseSelectNodesActivity");
        analytics.sendHit( new HitBuilders.ScreenViewBuilder().build());


        // Selects the segment that matches the stored sort field. An unknown value falls back to
        // segment 0, and _type is only recognised for non-scene lists, since the scene control has
        // just two segments.
        if(intentExtras.getString("com.lorrafen.intent.CATEGORY").equals("Scenes")) {

            if (AgavePrefs.getSceneSortField("CustomName", getBaseContext()).equals("CustomName")) {
                nodeFilterToggle.setValue(0, false);
            } else if (AgavePrefs.getSceneSortField("CustomName", getBaseContext()).equals("Favorite")) {
                nodeFilterToggle.setValue(1, false);
            } else {
                nodeFilterToggle.setValue(0, false);
            }
        } else {
            //set the initial segment selection
            if (AgavePrefs.getNodeSortField("CustomName", getBaseContext()).equals("CustomName")) {
                nodeFilterToggle.setValue(0, false);
            } else if (AgavePrefs.getNodeSortField("CustomName", getBaseContext()).equals("Favorite")) {
                nodeFilterToggle.setValue(1, false);
            } else if (AgavePrefs.getNodeSortField("CustomName", getBaseContext()).equals("_type")) {
                nodeFilterToggle.setValue(2, false);
            } else {
                nodeFilterToggle.setValue(0, false);
            }
        }



    }


    /**
     * Called on every reload, so implementations should return a fresh binder each time.
     */
    protected abstract ItemBinder createPrimaryColumns();
    protected abstract ItemBinder createSecondaryColumns();


    private void reloadNodes(){

        final String category = intentExtras.getString("com.lorrafen.intent.CATEGORY");

        // A missing folder extra leaves nodeFolder null; any exception is only printed and loading
        // continues.
        try {
            nodeFolder = intentExtras.getString("com.lorrafen.intent.NodeFolder");
        } catch (Exception e){
            e.printStackTrace();
        }


        primaryColumns = createPrimaryColumns();
        secondaryColumns = createSecondaryColumns();


        if(category.equals("Scenes")) {

            //SceneDataSource
            final SceneDataSource sceneSource = new SceneDataSource(this);
            final String scenefilter = "";
            // The scene list is queried with an empty filter string and sorted by the stored scene
            // sort field.
            Cursor cursor = sceneSource.queryScenes(scenefilter, AgavePrefs.getSceneSortField("CustomName", this));


            adapter = new CursorRecyclerAdapter(cursor, this, (CursorRecyclerAdapter.ItemBinder)secondaryColumns);
            queryFilter= ((CursorRecyclerAdapter)adapter).getFilter();

            filterQueryProvider = new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    // Single quotes are doubled so the search stays inside the SQL string literal;
                    // for example, Bob's becomes Bob''s, giving '%Bob''s%'.
                    String search = constraint.toString().replace("'", "''");
                    // A scene matches when its own name contains the text or when its address has
                    // a custom name containing it.
                    return sceneSource.queryScenes("(scene_name like '%" + search + "%' OR scene_addr in (select node_address from agave_customnames where node_name like '%" + search + "%'))", AgavePrefs.getSceneSortField("CustomName", getBaseContext()));
                }
            };


        }else{

            final NodeDataSource nodeSource = new NodeDataSource(this);
            String nodefilter = "";

            if (category.equals("Switches/Dimmers")) {


                // Switches/Dimmers keeps nodes whose type prefix is listed and whose address ends
                // in 1, or whose type starts with 2.57. It also keeps family 4, flag 128 nodes of
                // type 4.x outside the excluded prefixes, and drops family 10. The NOT IN subquery
                // repeats the family 4 list used by Sensors/Security, so a node shown there is
                // kept out of this list; edit both lists together.
                nodefilter = "((((_type LIKE '1.%' OR _type LIKE '2.%' OR _type LIKE '9.%' OR _type LIKE '14.%' OR _type LIKE '113.%') AND (node_addr LIKE '%1' OR _type LIKE '2.57%')) OR (node_family = 4 AND node_flag = 128 AND (_type NOT LIKE '4.126%' AND _type NOT LIKE '4.114%' AND _type NOT LIKE '4.108%' AND _type NOT LIKE '4.129%' AND _type NOT LIKE '4.140%' AND (_type LIKE '4.%'  AND node_addr NOT IN (SELECT node_addr FROM agave_nodes WHERE ((node_family = 4 AND node_flag = 128 AND (_type LIKE '4.104%' OR _type LIKE '4.111%' OR _type LIKE '4.118%' OR _type LIKE '4.137%' OR _type LIKE '4.138%' OR _type LIKE '4.143%' OR _type LIKE '4.144%' OR _type LIKE '4.145%' OR _type LIKE '4.146%' OR (_type LIKE '4.147%' AND _node_model = '11') OR _type LIKE '4.148%' OR _type LIKE '4.149%' OR _type LIKE '4.150%' OR _type LIKE '4.151%' OR _type LIKE '4.152%' OR _type LIKE '4.153%' OR _type LIKE '4.154%' OR _type LIKE '4.155%' OR _type LIKE '4.156%' OR _type LIKE '4.157%' OR _type LIKE '4.158%' OR _type LIKE '4.159%' OR _type LIKE '4.160%' OR _type LIKE '4.162%' OR _type LIKE '4.163%' OR _type LIKE '4.164%' OR _type LIKE '4.165%' OR _type LIKE '4.166%' OR _type LIKE '4.167%' OR _type LIKE '4.168%' OR _type LIKE '4.169%' OR _type LIKE '4.170%' OR _type LIKE '4.171%' OR _type LIKE '4.172%' OR _type LIKE '4.173%' OR _type LIKE '4.174%' OR _type LIKE '4.175%' OR _type LIKE '4.176%' OR _type LIKE '4.177%' OR _type LIKE '4.178%' OR _type LIKE '4.179%' OR _type LIKE '4.184%' OR _type LIKE '4.185%' )) OR (_type LIKE '4.155%' AND _node_model LIKE '99.18765%')))))))AND node_family != 10)";
                Cursor cursor = nodeSource.queryNodes(nodefilter, AgavePrefs.getNodeSortField("CustomName", this));
                adapter =  new CursorRecyclerAdapter(cursor, this, primaryColumns);

            } else if (category.equals("Sensors/Security")) {

                // The whole expression is wrapped in outer parentheses, so the optional clauses
                // below join it as top-level OR alternatives.
                nodefilter = "(((_type LIKE '7.0%' OR _type LIKE '15.10%' OR _type LIKE '15.6%' OR _type LIKE '16.%') AND node_addr LIKE '%1') OR (_type LIKE '7.%' AND _type NOT LIKE '7.0%') OR ((node_family = 4 AND node_flag = 128 AND (_type LIKE '4.104%' OR _type LIKE '4.111%' OR _type LIKE '4.118%' OR _type LIKE '4.137%' OR _type LIKE '4.138%' OR _type LIKE '4.143%' OR _type LIKE '4.144%' OR _type LIKE '4.145%' OR _type LIKE '4.146%' OR (_type LIKE '4.147%' AND _node_model = '11') OR _type LIKE '4.148%' OR _type LIKE '4.149%' OR _type LIKE '4.150%' OR _type LIKE '4.151%' OR _type LIKE '4.152%' OR _type LIKE '4.153%' OR _type LIKE '4.154%' OR _type LIKE '4.155%' OR _type LIKE '4.156%' OR _type LIKE '4.157%' OR _type LIKE '4.158%' OR _type LIKE '4.159%' OR _type LIKE '4.160%' OR _type LIKE '4.162%' OR _type LIKE '4.163%' OR _type LIKE '4.164%' OR _type LIKE '4.165%' OR _type LIKE '4.166%' OR _type LIKE '4.167%' OR _type LIKE '4.168%' OR _type LIKE '4.169%' OR _type LIKE '4.170%' OR _type LIKE '4.171%' OR _type LIKE '4.172%' OR _type LIKE '4.173%' OR _type LIKE '4.174%' OR _type LIKE '4.175%' OR _type LIKE '4.176%' OR _type LIKE '4.177%' OR _type LIKE '4.178%' OR _type LIKE '4.179%' OR _type LIKE '4.184%' OR _type LIKE '4.185%' )) OR (_type LIKE '4.155%' AND _node_model LIKE '99.18765%')))";



                    // Licensed features widen the sensor list by OR-ing in extra node types; with
                    // neither feature present, only the base filter applies.
                    if(FeatureAuthManager.getInstance(this).hasExtraSensorsFeature(false, false )) {
                        String ilikehim = "";
                        ilikehim += " OR ((_type like '5.%' AND node_family = 1 AND node_flag = 128) OR (node_family = 4 AND _type like '4.140%' AND node_flag = 128))";
                        nodefilter += ilikehim;
                    }

                if(FeatureAuthManager.getInstance(this).hasButtonNodesFeature(false, false )) {
                    // Button nodes are limited to family 1 addresses ending in 1.
                    nodefilter += " OR (_type LIKE '4.0%' AND node_family = 1 AND node_addr LIKE '%1' )";
                }


                Cursor cursor = nodeSource.queryNodes(nodefilter, AgavePrefs.getNodeSortField("CustomName", this));
                adapter =  new CursorRecyclerAdapter(cursor, this, primaryColumns);
           }







            queryFilter= ((CursorRecyclerAdapter)adapter).getFilter();
            // The category filter, narrowed by location in QueryFilters, is reused for every
            // search so results stay within the category.
            final String locationFilter = QueryFilters.buildNodeLocationFilter(nodefilter, this);
            filterQueryProvider = new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    String search = constraint.toString().replace("'", "''");
                    // The location filter is parenthesised before the AND. Otherwise SQL's AND
                    // would bind only to its last OR branch, and the other branches would match
                    // regardless of the search text.
                    return nodeSource.queryNodes("(" + locationFilter + ") and (node_name like '%" + search + "%' OR node_addr in (select node_address from agave_customnames where node_name like '%" + search + "%'))", AgavePrefs.getNodeSortField("CustomName", getBaseContext()));
                }
            };
        }

        ((com.lorrafen.apps.agaveshared.adapter.CursorRecyclerAdapter)adapter).setFilterQueryProvider(filterQueryProvider);


        // Setting the new adapter replaces the previous list, so each sort change or reload shows
        // freshly queried rows.
        recyclerView.setAdapter(adapter);



    }

}
