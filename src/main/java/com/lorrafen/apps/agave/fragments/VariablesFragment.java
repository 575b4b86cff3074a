/*
 * Lists one kind of stored variable, chosen by the "type" argument (1 or 2), in a searchable
 * RecyclerView backed by VariableDataSource cursors. updateUI rebuilds the adapter from the local
 * table and wires the search box to a filtered query. refresh redraws from stored rows at once,
 * then a second later runs DataSync and redraws again on success. Three flags shared by the
 * listeners decide when refresh may proceed: an inline row edit (adapterBusy) or an open keyboard
 * defers it by setting updatePending, and closing the keyboard replays it. onActivityCreated must
 * run first, since it binds the views and creates database.
 */
package com.lorrafen.apps.agave.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.adapters.ProgramAdapter;
import com.lorrafen.apps.agave.data.store.VariableDataSource;
import com.lorrafen.apps.agave.sync.DataSync;
import com.lorrafen.apps.agave.sync.TaskListener;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.db.VariableViewBinder;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class VariablesFragment extends Fragment implements Refreshable {

    /**
     * Set from the "type" argument in onCreateView and spliced into every var_type query; 1
     * selects the integer layout and view ids, 2 the state ones.
     */
    private int variableType = 1;

    private RecyclerView recyclerView;
    /**
     * Replaced by a new ProgramAdapter on every updateUI, and cast back to ProgramAdapter for
     * filtering.
     */
    private RecyclerView.Adapter adapter;

    private View searchMenu;
    private EditText searchInput;
    private AppCompatButton cancelButton;
    /**
     * Taken from the current adapter inside updateUI's UI-thread runnable, so it stays null until
     * the first updateUI has run.
     */
    private Filter searchFilter;

    private ProgressDialog progressDialog;

    /**
     * Tracked by the keyboard listener in onActivityCreated; while true, refresh defers and the
     * delayed sync is skipped.
     */
    private boolean keyboardVisible = false;
    /**
     * Set by the row editing listener passed to each ProgramAdapter, so a refresh never swaps the
     * adapter under a row being edited.
     */
    private boolean adapterBusy = false;
    /**
     * Set when refresh is deferred and cleared when it proceeds; only the keyboard closing replays
     * it.
     */
    private boolean updatePending = false;

    private FilterQueryProvider queryProvider;

    /**
     * Created in onActivityCreated and used by updateUI, queryProvider and refresh's delayed
     * check.
     */
    private VariableDataSource database;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AgaveLogger.debug("FragmentVariables", "onCreateView");
        // Bundle.getInt returns 0 when "type" is absent, which takes the state-layout branch
        // below.
        variableType = getArguments().getInt("type");

        View rootView;
        // Type 1 gets the integer-variable layout; any other value gets the state-variable layout.
        if(variableType==1){
            rootView = inflater.inflate(R.layout.fragment_variables, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_state_variables, container, false);
        }

        return rootView;
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        ((MainActivity)getActivity()).analytics.trackScreen("FragmentVariables");
        ((MainActivity)getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
        // Reloads from the local table each time the fragment returns to the foreground, so rows
        // changed while away appear.
        updateUI();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AgaveLogger.debug("FragmentVariables", "onActivityCreated");

        // The view ids differ per layout, so this lookup follows the same type split as
        // onCreateView.
        if(variableType == 1){
            recyclerView = getActivity().findViewById(R.id.recyclerViewIntegerVariables);
            searchMenu = getActivity().findViewById(R.id.searchMenuInt);
            searchInput = getActivity().findViewById(R.id.inputSearchInt);
            cancelButton = getActivity().findViewById(R.id.cancel_srch_button_int);
        } else if(variableType == 2){
            recyclerView = getActivity().findViewById(R.id.recyclerViewStateVariables);
            searchMenu = getActivity().findViewById(R.id.searchMenuState);
            searchInput = getActivity().findViewById(R.id.inputSearchState);
            cancelButton = getActivity().findViewById(R.id.cancel_srch_button_state);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires onTextChanged with an empty string, which dims the
                // button and filters with LIKE '%%', showing all rows of this type again.
                searchInput.setText("");
                searchInput.clearFocus();
                // Hiding the keyboard also fires the visibility listener below, which can replay a
                // deferred refresh.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        });

        database = new VariableDataSource(getActivity());

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Full opacity when there is text to clear, dimmed to 0.3 when the box is empty.
                if(charSequence.length()>0) cancelButton.setAlpha(1.0f);
                else cancelButton.setAlpha(0.3f);
                try{
                    // Filter runs the query through queryProvider and swaps the adapter's cursor
                    // with the result.
                    searchFilter.filter(charSequence);
                }catch(Exception e){
                    // An exception here, such as searchFilter still being null before updateUI has
                    // set it, is caught; the trace prints only when the application's enabled flag
                    // is set.
                    if(AgaveApplication.getInstance().enabled) e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Two columns on a landscape tablet, a single list otherwise.
        if(((MainActivity)getActivity()).isTablet() && ((MainActivity)getActivity()).isLandscape()){
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }

        // A refresh requested while the keyboard was open runs once it closes
        KeyboardVisibilityEvent.setEventListener(getActivity(), new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isVisibleToUser) {
                if(isVisibleToUser){
                    keyboardVisible = true;
                } else {
                    keyboardVisible = false;
                    if(updatePending) refresh();
                }
            }
        });
    }

    /**
     * Rebuilds the list from the local table on the UI thread; it never syncs, so it shows
     * whatever the last sync stored.
     */
    private void updateUI(){
        AgaveLogger.debug("FragmentVariables", "updateUI " + variableType);
        try{
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AgaveLogger.info("FragmentVariables", "Var Type: " + variableType);
                    // The editing listener feeds adapterBusy, which refresh checks before swapping
                    // adapters.
                    adapter = new ProgramAdapter(database.queryVariables("var_type = "+variableType), getActivity(), new VariableViewBinder.EditingListener() {
                        @Override
                        public void setEditing(boolean isEditing) {
                            adapterBusy = isEditing;
                        }
                    });

                    AgaveLogger.debug("FragmentVariables", "COUNT: " + adapter.getItemCount());

                    // Filter and query provider belong to the adapter, so both are rewired for
                    // each new adapter.
                    searchFilter = ((ProgramAdapter)adapter).getFilter();
                    queryProvider = new FilterQueryProvider() {
                        @Override
                        public Cursor runQuery(CharSequence constraint) {
                            // Single quotes are doubled, so typing O'Br for type 1 queries
                            // var_type = 1 AND (var_name like '%O''Br%').
                            return database.queryVariables("var_type = "+variableType+" AND (var_name like '%"+constraint.toString().replace("'", "''")+"%')");
                        }
                    };

                    ((ProgramAdapter)adapter).setFilterQueryProvider(queryProvider);

                    // Keep the scroll position across the adapter swap
                    Parcelable recyclerViewState;
                    recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
                    recyclerView.setAdapter(adapter);
                    recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                }
            });
        }catch(Exception e){
            // Once the fragment is detached getActivity() returns null, and the resulting
            // exception is caught and printed here.
            e.printStackTrace();
        }
    }

    @Override
    public void refresh() {
        AgaveLogger.debug("FragmentVariables", "doUpdate");
        // Both gates must be open; otherwise the request is only recorded in updatePending.
        if(!adapterBusy && !keyboardVisible){
            updatePending = false;

            // new Handler() binds to the calling thread's Looper, so refresh must be called from a
            // thread that has one. The sync starts 1000 ms later and checks keyboardVisible again,
            // since the keyboard may have opened in that second, and the fragment may have left.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rechecked after the delay: the keyboard may have opened, and isAdded guards
                    // against a fragment that has left.
                    if(!keyboardVisible && isAdded()){
                        AgaveLogger.debug("FragmentVariables", "GO");
                        // The dialog appears only when none is already showing and the local query
                        // returns null.
                        if(progressDialog == null || !progressDialog.isShowing()){
                            if(database.queryVariables("var_type = "+variableType) == null){
                                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.data_reload_refreshing_data), true);
                            }
                        }

                        // Sync runs only when the current token resolves through lookup. Otherwise
                        // the screen keeps showing the stored rows, without the dialog.
                        if(AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token) != null){
                            DataSync.syncVariables(getActivity(), variableType, AgaveApplication.getInstance().token, new TaskListener() {
                                @Override
                                public void onSuccess() {
                                    // Redraws with the freshly synced rows, then dismisses any
                                    // dialog.
                                    updateUI();
                                    if(progressDialog!=null && progressDialog.isShowing()){
                                        progressDialog.dismiss();
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    // On failure the list keeps showing the stored rows; only the
                                    // dialog is dismissed.
                                    AgaveLogger.debug("FragmentVariables", "Variable Sync Failed");
                                    if(progressDialog!=null && progressDialog.isShowing()){
                                        progressDialog.dismiss();
                                    }
                                }
                            });
                        } else if(progressDialog!=null && progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                    }
                }
            }, 1000);

            // Runs immediately, so stored rows are on screen during the one-second wait and the
            // sync.
            updateUI();
        }
        else {
            AgaveLogger.debug("FragmentVariables", "Handler:" + adapterBusy + " keyboard:" + keyboardVisible);
            // The keyboard closing replays this; adapterBusy turning false does not by itself.
            updatePending = true;
        }
    }
}
