/*
 * Lists ELK outputs in a RecyclerView through an ElkOutputAdapter over a cursor from
 * ElkDataSource.queryOutputs(showHidden). onActivityCreated stores the activity and data source.
 * Each onResume hides the fab, records the screen view, loads the show-hidden preference into the
 * checkbox, builds a new adapter and picks a grid or linear layout. Checkbox changes write the
 * preference and requery through updateUI, which swaps the adapter's cursor; refresh does the same
 * on the UI thread. The adapter reports load failures through onError, which shows an error
 * dialog.
 */
package com.lorrafen.apps.agave.elk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.ElkActivity;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.adapters.ElkOutputAdapter;
import com.lorrafen.apps.agave.data.store.ElkDataSource;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;

/**
 * Lists the ELK outputs, optionally including hidden ones.
 */
public class ElkOutputListFragment extends Fragment implements ElkOutputAdapter.OutputErrorListener, Refreshable{

	private ElkActivity activity;
	private RecyclerView outputList;
	private RecyclerView.Adapter adapter;
	private ElkDataSource elkManager;
	/**
	 * Mirrors the checkbox and decides whether queryOutputs includes hidden outputs.
	 */
	private boolean showHidden = false;
	private CheckBox showHiddenCheckBox;
	/**
	 * Kept so that later onError calls can tell whether a dialog is already showing.
	 */
	private android.app.AlertDialog errorDialog;
	private View rootView;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState);

		rootView = inflater.inflate(R.layout.fragment_elk_output_list, container, false);
		
		return rootView;
	}
   
    @Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);                        
		activity = (ElkActivity) getActivity();
		// Created only once per fragment instance; later calls keep the existing source.
		if ( elkManager == null )
			elkManager  = new ElkDataSource(getActivity());
		
	}

	@Override
    public void onResume() {        
        super.onResume();      
        
        //hide the remote fab if shown
        activity.fabMenu.setVisibility( View.GONE );
        
		((MainActivity) getActivity()).analytics.trackScreen("FragmentElkOutputs");
		((MainActivity) getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
		
        // Views are looked up through the activity, not rootView, so they must already be in the
        // activity's view hierarchy by onResume.
        outputList = getActivity().findViewById(R.id.elkOutputRecyclerView);
        
     // Retrieve hidden output pref
      	showHidden = AgavePrefs.getBoolean2(getString(R.string.pref_elk_show_hidden_key), false, getActivity());
      	
      	// Setup show hidden listener
      	showHiddenCheckBox = getActivity().findViewById(R.id.show_hidden_outputs);
		// Set before the listener below is attached, so this call does not run that listener.
		showHiddenCheckBox.setChecked(showHidden);
		showHiddenCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores true only when the user pressed the box and it is now checked. Any other
				// change, including one made from code, stores false, while showHidden still
				// follows isChecked.
				if ( buttonView.isPressed() && isChecked )
					AgavePrefs.setBoolean(getString(R.string.pref_elk_show_hidden_key), true, getActivity());
				else
					AgavePrefs.setBoolean(getString(R.string.pref_elk_show_hidden_key), false, getActivity());
				showHidden = isChecked;
				updateUI();
			}
		});
        
       

        // A new adapter with a fresh cursor is built on each resume. The error listener is set
        // before the adapter is attached, so failures during binding reach onError.
        adapter = new ElkOutputAdapter( elkManager.queryOutputs( showHidden ), getActivity());       
        ((ElkOutputAdapter)adapter).setErrorListener(this);        
        outputList.setAdapter(adapter);  
		
		// Two columns when both activity checks pass, otherwise a single list
		if ( ((MainActivity) getActivity()).isTablet() && ((MainActivity) getActivity()).isLandscape() ) {
			// Tablet in landscape: outputs are laid out in two columns.
			outputList.setLayoutManager(new GridLayoutManager(getActivity(), 2));
		}
		else {
			outputList.setLayoutManager(new LinearLayoutManager(getActivity()));
		}
    }

	/**
	 * Reload the outputs on the UI thread
	 */
	public void refresh() {
		// Posted to the UI thread because changeCursor alters the adapter attached to the
		// RecyclerView.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateUI();
			}
		});
		
	}
	
	private void updateUI() {
		AgaveLogger.debug("FragmentElkOutputs", "updateUI");
		((ElkOutputAdapter)adapter).changeCursor( elkManager.queryOutputs( showHidden ) );
	}

	@Override
	public void onError() {

        // A new dialog is built when none exists or the previous one has been dismissed. If one is
        // still showing, no new dialog is built and show() is called on the same one again.
        if ( errorDialog == null || !errorDialog.isShowing() ) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setMessage("Error occured while loading ELK data.  Reload data by long pressing the small ELK Shield on the main screen.  If problem persists contact the developer on the UDI forums. ");
            builder.setCancelable(true);

            //set title
            View v = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_title, null);
            TextView title = v.findViewById(R.id.dialog_title_text);
            title.setText("ELK Failure");
            builder.setCustomTitle(v);

            builder.setPositiveButton("Continue",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((ElkActivity) getActivity()).showFirstTab();
                        }
                    });


            errorDialog = builder.create();
        }
        errorDialog.show();

	}
	
}
