/*
 * Shows either a folder of programs as a list or one program's control page, chosen by whether the
 * stored Rule for the current address is a folder. onCreateView takes the address from the host
 * intent's "Node" extra, else the top of the app-wide navigation stack, else the root program, and
 * inflates the matching layout. onActivityCreated calls initialize, which binds the views through
 * loadFolderView or loadProgramView, or syncs from the server and retries when the row is missing.
 * onResume and refresh redraw from the store through updateUi. Tapping a child calls showNode,
 * which swaps this fragment's view content in place. The view fields are filled by the load
 * methods and read by the update methods, so a load must come before an update for the same
 * layout.
 */
package com.lorrafen.apps.agave.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.DetailsActivity;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.adapters.ProgramRecyclerAdapter;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.data.store.ProgramDataSource;
import com.lorrafen.apps.agave.sync.DataSync;
import com.lorrafen.apps.agave.sync.TaskListener;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.ProgramNode;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.ButtonFeedback;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.model.Rule;

import java.util.Stack;

/**
 * Acts as its own adapter listener for child taps, and as a Refreshable so outside code can ask it
 * to redraw from the store.
 */
public class ProgramListFragment extends Fragment implements View.OnClickListener, ProgramRecyclerAdapter.ProgramClickListener, Refreshable {

    /**
     * Id of the node on screen, set in onCreateView and replaced by showNode; every store query in
     * this class keys on it.
     */
    private String nodeAddress;
    /**
     * Null when the store has no row for nodeAddress; its folder flag picks which layout and which
     * load and update methods apply.
     */
    private Rule nodeInfo;
    private ProgramDataSource programStore;
    private FavoritesDataSource favoritesStore;
    private IconMapper iconResolver;

    //ROOT COMPONENTS
    private View blackoutView;
    private View componentsView;
    private TextView statusText;
    private TextView runStatusText;
    /**
     * Shared by the sync in initialize and the long-press refresh; their callbacks check for null
     * before dismissing it or changing its text.
     */
    private ProgressDialog progressDialog;

    //PROGRAM VARS
    private ImageView nodeImage;
    private TextView customNameText;
    private TextView enableButton;
    private TextView refreshButton;
    private TextView stopButton;
    private TextView runButton;
    private TextView runThenButton;
    private TextView runElseButton;
    private TextView lastRunTimeText;
    private TextView lastFinishTimeText;
    private TextView nextRunTimeText;
    private CheckBox favoriteCheckBox;
    private CheckBox runOnStartupCheckBox;
    /**
     * Posted with a delay by the name field's watcher, so a burst of edits ends in one save.
     */
    private Runnable saveNameTask;
    private Handler handler;

    //FOLDER VARS
    private TextView folderLabel;
    private ImageView refreshIcon;

    private RecyclerView.Adapter adapter;
    private RecyclerView programsRecycler;
    /**
     * Rebuilt from the store on every update, so the listeners act on the values read most
     * recently.
     */
    private ProgramNode program;
    /**
     * Taking focus here pulls focus off the name field.
     */
    private EditText focusBlock;

    public ProgramListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AgaveLogger.debug("FragmentProgramList", "onCreateView");

        // The extras come from the host activity's intent, not from fragment arguments, so they
        // stay the same when the fragment's view is recreated.
        Bundle extras = getActivity().getIntent().getExtras();
        programStore = new ProgramDataSource(getActivity());
        favoritesStore = new FavoritesDataSource(getActivity());

        if (extras != null) {
            nodeAddress = extras.getString("Node");
            AgaveLogger.debug("FragmentProgramList", "NODE : " + nodeAddress);
        } else {
            // If the stack is null, or the root lookup fails, the exception falls through to the
            // fixed fallback id.
            try {
                if (!AgaveApplication.getInstance().navigationStack.empty()) {
                    nodeAddress = AgaveApplication.getInstance().navigationStack.peek();
                } else {
                    try {
                        nodeAddress = programStore.getRootProgram().getId();
                    } catch (final Exception e) {
                        nodeAddress = "0001";
                    }
                }
            } catch (final Exception e) {
                nodeAddress = "0001";
            }
            AgaveLogger.debug("FragmentProgramList", "NO EXTRAS");
        }

        try {
            // Pushes only when the stack is empty or its top differs, so rebuilding the view for
            // the same node adds no duplicate: with stack [A], address A leaves it as [A], while
            // address B makes [A, B].
            if (AgaveApplication.getInstance().navigationStack.size()==0 || !AgaveApplication.getInstance().navigationStack.peek().equals(nodeAddress)) {
                AgaveApplication.getInstance().navigationStack.push(nodeAddress);
            }
        } catch (NullPointerException e) {
            AgaveApplication.getInstance().navigationStack = new Stack<String>();
            AgaveApplication.getInstance().navigationStack.push(nodeAddress);
        }

        AgaveLogger.debug("FragmentProgramList", "NODE ADDR: " + nodeAddress);

        // This lookup only chooses the layout; initialize reads the row again, because a sync may
        // have filled it in the meantime.
        nodeInfo = programStore.getProgramByFid(nodeAddress);

        // A missing row gets the folder layout; initialize then takes its NullPointerException
        // path and syncs.
        if (nodeInfo != null && !nodeInfo.getFolder()) {
            return inflater.inflate(R.layout.fragment_program, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_program_list, container, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AgaveLogger.debug("FragmentProgramList", "onActivityCreated");
        // When authorization fails no views are bound; the later updateUi then hits null fields,
        // and its catch swallows the exception.
        if (FeatureAuthManager.getInstance(getActivity()).isAuthorized(false, false)) {
            initialize();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).analytics.trackScreen("FragmentProgramList");
        ((MainActivity) getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

        // Redraws on every resume, so changes made on other screens show up when the user returns.
        updateUi();
    }

    /**
     * Picks the binding method for the current layout; any NullPointerException, most likely from
     * a missing row, starts a full sync that calls this method again once it succeeds.
     */
    private void initialize() {
        AgaveLogger.debug("FragmentProgramList", "init()");
        nodeInfo = programStore.getProgramByFid(nodeAddress);
        try {
            if (nodeInfo.getFolder()) {
                loadFolderView();
            } else if (getView() != null && getView().findViewById(R.id.nodeImage) == null) {
                showNode(nodeAddress, null);
            } else {
                loadProgramView();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            progressDialog = android.app.ProgressDialog.show(getActivity(), "",
                    getString(R.string.data_reload_refreshing_data), true);

            Boolean started = false;
            String[] fileData = FileTools.getConnectionOrder(getActivity());

            // The started flag limits this to the first connection in the saved order that lookup
            // resolves, so only one sync begins.
            for (String connection : fileData) {
                if (!started && AgaveApplication.getInstance().lookup(connection) != null) {
                    started = true;

                    DataSync.syncProgram(getActivity(), "?subfolders=true", connection, new TaskListener() {

                        @Override
                        public void onSuccess() {
                            // When the fragment is no longer added, getActivity() may be null, so
                            // initialize() is not run.
                            if (isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        // Runs on the UI thread because it binds views.
                                        initialize();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null) {
                                            progressDialog.setMessage("Sync Failed.  Close page and try again.");
                                        }
                                    }
                                });
                            }
                        }
                    });

                }
            }

            // When no connection resolves, the dialog stays up for 1000 ms, then is cancelled with
            // a toast. The local handler hides the field of the same name.
            if (!started) {
                if (progressDialog.isShowing()) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            Toast.makeText(getActivity(), "Update Failed - no network connection", Toast.LENGTH_SHORT).show();
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Sends the redraw to the folder or program updater; the catch covers a null nodeInfo and
     * views that are not bound yet.
     */
    private void updateUi() {
        AgaveLogger.debug("FragmentProgramList", "updateUI");
        try {
            if (nodeInfo.getFolder()) {
                updateFolderUi();
            } else {
                updateProgramUi();
            }
        } catch (NullPointerException e) {

        }

    }

    /**
     * Views are found through the activity, not through getView().
     */
    private void loadFolderView() {
        AgaveLogger.debug("FragmentProgramList", "loadFolder");

        programsRecycler = getActivity().findViewById(R.id.ProgramsRecyclerView);
        folderLabel = getActivity().findViewById(R.id.currentFolder);
        refreshIcon = getActivity().findViewById(R.id.icon_refresh);

        // A single tap only shows a hint; the sync is reserved for a long press.
        refreshIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Long Press to activate refresh",
                        Toast.LENGTH_SHORT).show();
            }

        });

        refreshIcon.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                progressDialog = android.app.ProgressDialog.show(getActivity(), "",
                        "Refreshing data...", true);

                // Passes the application token as the connection argument, whereas the other syncs
                // in this class pass an entry from the connection order.
                DataSync.syncProgram(getActivity(), "?subfolders=true", AgaveApplication.getInstance().token, new TaskListener() {

                    @Override
                    public void onSuccess() {
                        if (isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    initialize();
                                }
                            });
                        }

                    }

                    @Override
                    public void onFailure() {
                        if (isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null) {
                                        progressDialog.setMessage("Sync Failed.  Close page and try again.");
                                    }
                                }
                            });
                        }
                    }
                });

                // Returning true consumes the long press, so no click fires after it.
                return true;
            }
        });

        // Wraps the folder's own row so the favorite checkbox can read its id.
        program = new ProgramNode(nodeInfo, getActivity());

        // Queries the children of this folder; the id is quoted by sqlEscapeString, so address
        // 0012 gives the clause parent_id = '0012'.
        adapter = new ProgramRecyclerAdapter(programStore.queryPrograms("parent_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(nodeAddress))), getActivity());
        ((ProgramRecyclerAdapter) adapter).setListener(this);

        programsRecycler.setAdapter(adapter);

        // Two columns only on a tablet in landscape; every other case gets a single column.
        if (((MainActivity) getActivity()).isTablet() && ((MainActivity) getActivity()).isLandscape()) {
            GridLayoutManager llm = new GridLayoutManager(getActivity(), 2);
            programsRecycler.setLayoutManager(llm);
        } else {
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            programsRecycler.setLayoutManager(llm);
        }

        // An empty folder starts a sync of just this node on every connection that lookup resolves
        // (there is no started flag here), and each success redraws the list.
        if (adapter.getItemCount() <= 0) {
            Boolean start = false;
            String[] order = FileTools.getConnectionOrder(getActivity());
            for (String connection : order) {
                if (AgaveApplication.getInstance().lookup(connection) != null) {
                    start = true;
                    AgaveLogger.debug("FragmentProgramList", "Sync Started");

                    DataSync.syncProgram(getActivity(), nodeAddress, connection, new TaskListener() {
                        @Override
                        public void onSuccess() {
                            AgaveLogger.debug("FragmentProgramList", "Sync Complete");
                            updateUi();
                        }

                        @Override
                        public void onFailure() {

                        }
                    });

                }
            }
        }

        // isPressed separates a user tap from the setChecked calls in updateFolderUi, so a redraw
        // never adds or removes a favorite. Folders pass 9999 as the second argument.
        favoriteCheckBox = getActivity().findViewById(R.id.nodeIsFavorite);
        favoriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(favoriteCheckBox);
                }
                if (buttonView.isPressed() && isChecked) {
                    favoritesStore.insertFavorite(program.getId(), 9999);
                } else if (buttonView.isPressed() && !isChecked) {
                    favoritesStore.deleteFavoriteByAddress(program.getId());
                }
            }
        });

        // Fills the list, the label and the checkbox right after binding.
        updateUi();
    }

    private void loadProgramView() {
        AgaveLogger.debug("FragmentProgramList", "loadProgram");

        // Tapping the icon opens DetailsActivity with this address in the "NodeIcon" extra, using
        // a scene transition.
        nodeImage = getActivity().findViewById(R.id.nodeImage);

        nodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonFeedback.getInstance(getActivity()).playClickFeedback(nodeImage);

                Intent details = new Intent(getActivity(), DetailsActivity.class);

                details.putExtra("NodeIcon", nodeAddress);

                startActivity(details,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
            }
        });

        AgaveLogger.debug("FragmentProgramList", nodeAddress);



        componentsView = getActivity().findViewById(R.id.switch_components);
        focusBlock = getActivity().findViewById(R.id.focusblock);
        statusText = getActivity().findViewById(R.id.nodeStatus);
        runStatusText = getActivity().findViewById(R.id.runStatus);

        blackoutView = getActivity().findViewById(R.id.programblackout);

        customNameText = getActivity().findViewById(R.id.nodeCustomName);

        handler = new Handler();
        // Saves only when the field differs from the current display label; on success it moves
        // focus off the field and shows a toast. Exceptions are printed only while the
        // application's paused flag is set, and are otherwise dropped.
        saveNameTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!customNameText.getText().toString().equals(program.getDisplayLabel())) {
                        program.setLabel(customNameText.getText().toString());
                        program.save(new ActionCallback() {

                            @Override
                            public void onSuccess() {
                                focusBlock.requestFocus();
                                Toast.makeText(getActivity(), "Name Saved", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                    }
                } catch (Exception e) {
                    if (AgaveApplication.getInstance().paused) {
                        e.printStackTrace();
                    }
                }

            }
        };

        // Each change that differs from the label cancels the pending save and reposts it 1500 ms
        // later: typing five letters within one second saves once, 1.5 s after the last key. When
        // updateProgramUi sets the field to the label, the text matches and nothing is posted.
        customNameText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (!s.toString().equals(program.getDisplayLabel())) {
                        handler.removeCallbacks(saveNameTask);
                        handler.postDelayed(saveNameTask, 1500);
                    }
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        enableButton = getActivity().findViewById(R.id.btnEnabled);
        favoriteCheckBox = getActivity().findViewById(R.id.nodeIsFavorite);
        runOnStartupCheckBox = getActivity().findViewById(R.id.cbxRunOnStartup);
        runButton = getActivity().findViewById(R.id.btnRun);
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Click feedback plays only for an enabled program, but run is still tried either
                // way; a failure plays the pattern feedback instead. The stop, then and else
                // buttons below follow the same pattern.
                if (program.getEnabled()) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(runButton);
                }

                program.run(new ActionCallback() {
                    @Override
                    public void onFailure() {
                        ButtonFeedback.getInstance(getActivity()).playPatternFeedback(runButton);
                    }

                    @Override
                    public void onSuccess() {
                    }

                });
            }
        });
        stopButton = getActivity().findViewById(R.id.btnStop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (program.getEnabled()) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(stopButton);
                }

                program.stop(new ActionCallback() {
                    @Override
                    public void onFailure() {
                        ButtonFeedback.getInstance(getActivity()).playPatternFeedback(stopButton);
                    }

                    @Override
                    public void onSuccess() {
                    }

                });
            }
        });
        runThenButton = getActivity().findViewById(R.id.btnRunThen);
        runThenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (program.getEnabled()) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(runThenButton);
                }

                program.runThen(new ActionCallback() {
                    @Override
                    public void onFailure() {
                        ButtonFeedback.getInstance(getActivity()).playPatternFeedback(runThenButton);
                    }

                    @Override
                    public void onSuccess() {
                    }

                });
            }
        });
        runElseButton = getActivity().findViewById(R.id.btnRunElse);
        runElseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (program.getEnabled()) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(runElseButton);
                }

                program.runElse(new ActionCallback() {
                    @Override
                    public void onFailure() {
                        ButtonFeedback.getInstance(getActivity()).playPatternFeedback(runElseButton);
                    }

                    @Override
                    public void onSuccess() {
                    }

                });
            }
        });
        refreshButton = getActivity().findViewById(R.id.btnRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonFeedback.getInstance(getActivity()).playClickFeedback(refreshButton);

                // Only the first connection that lookup resolves is synced; success shows a toast
                // and redraws, and if no connection resolves the user gets a failure toast.
                Boolean synced = false;

                String[] order = FileTools.getConnectionOrder(getActivity());
                for (String connection : order) {
                    if (!synced && AgaveApplication.getInstance().lookup(connection) != null) {
                        synced = true;

                        DataSync.syncProgram(getActivity(), program.getId(), connection, new TaskListener() {
                            @Override
                            public void onSuccess() {
                                Toast.makeText(getActivity(),
                                        "Update complete.", Toast.LENGTH_SHORT).show();
                                updateUi();
                            }

                            @Override
                            public void onFailure() {
                                ButtonFeedback.getInstance(getActivity()).playPatternFeedback(refreshButton);
                            }
                        });
                    }
                }

                if (!synced) {
                    Toast.makeText(getActivity(),
                            "Update failed.  Please check or wait for connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        enableButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ButtonFeedback.getInstance(getActivity()).playClickFeedback(enableButton);

                // The button's text and the dimming change only on a later updateUi, not in this
                // callback.
                program.toggleEnabled(new ActionCallback() {
                    @Override
                    public void onFailure() {
                        ButtonFeedback.getInstance(getActivity()).playPatternFeedback(enableButton);
                    }

                    @Override
                    public void onSuccess() {
                    }

                });

            }

        });
        // Same filtering on isPressed as the folder checkbox; programs pass 9998 as the second
        // argument.
        favoriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(favoriteCheckBox);
                }
                if (buttonView.isPressed() && isChecked) {
                    favoritesStore.insertFavorite(program.getId(), 9998);
                } else if (buttonView.isPressed() && !isChecked) {
                    favoritesStore.deleteFavoriteByAddress(program.getId());
                }
            }
        });
        // Toggles on the server side instead of applying isChecked; the isPressed filter stops the
        // setChecked call in updateProgramUi from firing a toggle.
        runOnStartupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    ButtonFeedback.getInstance(getActivity()).playClickFeedback(runOnStartupCheckBox);
                }

                if (buttonView.isPressed()) {
                    program.toggleRunAtStartup(new ActionCallback() {

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                }

            }
        });

        // Must be set before updateUi, because updateProgramUi uses it for the icon.
        iconResolver = new IconMapper(getActivity());

        updateUi();
    }

    /**
     * Refreshes the activity's navigation, swaps in a fresh cursor of children, then rebuilds the
     * program to set the label and the favorite state.
     */
    private void updateFolderUi() {
        AgaveLogger.debug("FragmentProgramList", "updateFolderUI");
        ((MainActivity) getActivity()).refreshNavigation();
        ((ProgramRecyclerAdapter) adapter).changeCursor(programStore.queryPrograms("parent_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(nodeAddress))));

        program = new ProgramNode(programStore.getProgramByFid(nodeAddress), getActivity());

        folderLabel.setText(program.getDisplayLabel());

        if (favoritesStore.getFavoriteByAddress(program.getId()) != null) {
            favoriteCheckBox.setChecked(true);
        } else {
            favoriteCheckBox.setChecked(false);
        }
    }

    /**
     * Posts its work to the UI thread, so sync callbacks that reach it from other threads can call
     * it safely.
     */
    private void updateProgramUi() {
        AgaveLogger.debug("FragmentProgramList", "updateProgramUI");

        if (getActivity() != null && nodeAddress != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    program = new ProgramNode(programStore.getProgramByFid(nodeAddress), getActivity());

                    nodeImage.setImageResource(iconResolver.getIconForSpecialCode(program.getId(), 9998));

                    // "idle" shows as IDLE; any other value gets a RUNNING prefix, so "then" shows
                    // as RUNNING THEN.
                    statusText.setText(String.format("%s%s",
                            program.getRunning().equals("idle") ? "" : "RUNNING ",
                            program.getRunning()

                                    .toUpperCase()));

                    // Text longer than four characters, such as RUNNING THEN, switches to 36 on
                    // tablets or 24 elsewhere; IDLE, at four characters, keeps the size from the
                    // layout.
                    if (statusText.getText().length() > 4) {
                        if (getResources().getBoolean(R.bool.isTablet)) {
                            statusText.setTextSize(36);
                        } else {
                            statusText.setTextSize(24);
                        }
                    }

                    // Only the exact strings "true" and "false" color the run button and show
                    // "(true)" or "(false)"; anything else restores the plain background and
                    // clears the text.
                    if (program.getStatus().equals("true")) {
                        runButton.setBackgroundResource(R.drawable.isy_button_true);
                        runStatusText.setText(String.format("(%s)", program.getStatus()));
                    } else if (program.getStatus().equals("false")) {
                        runButton.setBackgroundResource(R.drawable.isy_button_false);
                        runStatusText.setText(String.format("(%s)", program.getStatus()));
                    } else {
                        runButton.setBackgroundResource(R.drawable.isy_button);
                        runStatusText.setText(null);
                    }

                    // A disabled program is dimmed with the overlay at alpha 150 of 255, not
                    // clickable, and the button offers Enable; an enabled program hides the
                    // overlay.
                    if (program.getEnabled()) {
                        enableButton.setText(R.string.status_disable);
                        hideBlackout();
                        enableButton.setBackgroundResource(R.drawable.isy_button);
                    } else {
                        enableButton.setText(R.string.status_enable);
                        setBlackoutAlpha(150, false);
                        enableButton.setBackgroundResource(R.drawable.tv_button_bright_bg);
                    }

                    if (favoritesStore.getFavoriteByAddress(program.getId()) != null) {
                        favoriteCheckBox.setChecked(true);

                    } else {
                        favoriteCheckBox.setChecked(false);
                    }
                    runOnStartupCheckBox.setChecked(program.getRunAtStartup());
                    // The hint always shows the program's own name; the field is filled only when
                    // a custom label differs from it, so an unlabeled program shows an empty field
                    // under its hint.
                    FileTools.findTextInputLayout(customNameText).setHint(program.getName());

                    if (!program.getDisplayLabel().equals(program.getName()))
                        customNameText.setText(program.getDisplayLabel());

                    // The three time views are looked up again on every redraw rather than in
                    // loadProgramView.
                    lastRunTimeText = getActivity().findViewById(R.id.lastRunTime);
                    lastFinishTimeText = getActivity().findViewById(R.id.lastFinishTime);
                    nextRunTimeText = getActivity().findViewById(R.id.nextRunTime);

                    lastRunTimeText.setText(FileTools.formatTimestamp(program.getLastRunTime()));
                    lastFinishTimeText.setText(FileTools.formatTimestamp(program.getLastFinishTime()));
                    nextRunTimeText.setText(FileTools.formatTimestamp(program.getNextRunTime()));
                }
            });

        }
    }

    /**
     * Posts updateUi to the UI thread; once the fragment is detached getActivity() is null, and
     * the resulting exception is printed only while the app is paused.
     */
    @Override
    public void refresh() {
        AgaveLogger.debug("FragmentProgramList", "doUpdate");
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUi();
                }
            });
        } catch (NullPointerException e) {
            if (AgaveApplication.getInstance().paused) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pulls focus off the name field by moving it to the hidden focus target.
     */
    @Override
    public void onClick(View v) {
        focusBlock.requestFocus();
    }

    /**
     * Pushes before showing, so the top of the stack matches the node on screen; onCreateView
     * reads that top when the intent carries no extras.
     */
    @Override
    public void onProgramClick(String address) {
        AgaveApplication.getInstance().navigationStack.push(address);
        showNode(address, AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_right));
    }

    /**
     * Show a node.
     *
     * @param theNode   address of the node to show
     * @param animation animation applied to the newly inflated view
     */
    public void showNode(String theNode,
                         Animation animation) {
        // Needs a row in the store for theNode and a non-null fragment view; the old children are
        // removed, and the new layout is inflated into the existing root and then bound by the
        // matching load method.
        nodeAddress = theNode;
        nodeInfo = programStore.getProgramByFid(nodeAddress);

        LayoutInflater inflateValue = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) getView();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        container.removeAllViews();
        if (nodeInfo.getFolder()) {

            View v = inflateValue.inflate(R.layout.fragment_program_list, null);
            container.addView(v, params);
            v.setAnimation(animation);

            loadFolderView();
        } else {

            View v = inflateValue.inflate(R.layout.fragment_program, null);
            ((ScrollView) v.findViewById(R.id.programScroll)).setFillViewport(true);
            container.addView(v, params);
            v.setAnimation(animation);

            loadProgramView();
        }

    }

    /**
     * alpha runs from 0, fully clear, to 255, fully opaque, and is applied to the overlay's
     * background drawable, not to the view itself.
     */
    private void setBlackoutAlpha(int alpha, boolean clickable) {
        blackoutView.getBackground().setAlpha(alpha);
        blackoutView.setClickable(clickable);
    }

    /**
     * Same as setBlackoutAlpha(0, false).
     */
    private void hideBlackout() {
        blackoutView.getBackground().setAlpha(0);
        blackoutView.setClickable(false);
    }

}
