/*
 * Shows the zones of the Elk area chosen in preferences as a list, under a title naming that area.
 * onResume builds a fresh ElkZoneAdapter from a data-store query and attaches it with a layout
 * suited to the device. updateUI repeats the query on the existing adapter and resolves the area's
 * name. showShowcase runs updateUI and then starts a one-item tutorial on the zone icon after a
 * delay. When the adapter reports a zone error it calls onError, which shows a failure dialog
 * whose button sends the activity back to its first tab.
 */
package com.lorrafen.apps.agave.elk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.ElkActivity;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.adapters.ElkZoneAdapter;
import com.lorrafen.apps.agave.data.store.ElkDataSource;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.ShowcaseHelper;
import com.lorrafen.apps.agaveshared.model.data.elk.ElkObjectType;
import com.lorrafen.apps.agaveshared.model.data.elk.Zone;

public class ElkAreaZonesFragment extends Fragment implements ElkZoneAdapter.ZoneErrorListener, Refreshable {

    private View rootView;
    private ElkActivity activity;
    private ElkDataSource dataStore;
    private TextView areaTitle;
    private RecyclerView zoneList;
    private RecyclerView.Adapter zoneAdapter;
    /**
     * Starts as a probe Zone in updateUI and is replaced by the stored area record only when a
     * matching id is found.
     */
    private Zone area;
    /**
     * Kept across calls so onError reuses one dialog instead of stacking a new one on each error.
     */
    private AlertDialog errorDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView =
                inflater.inflate(R.layout.fragment_elk_areazones, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (ElkActivity)getActivity();
        // showShowcase also creates the data source lazily, so whichever runs first builds it and
        // the other reuses it.
        if(dataStore==null) {
            dataStore = new ElkDataSource(this.getActivity());
        }

        // Looked up in the activity's view tree, not in rootView; updateUI writes the area name or
        // the unknown label here.
        areaTitle = getActivity().findViewById(R.id.elk_zone_area_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).analytics.trackScreen("FragmentElkAreaZones");
        ((MainActivity)getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());

        // The adapter is rebuilt on every resume, so a change to the hide-non-alarm or
        // selected-area preference takes effect when the screen is shown again.
        zoneList = getActivity().findViewById(R.id.elkZoneRecyclerView);
        // When this preference is true, non-alarm zones are hidden and zones come from
        // queryActiveObjects. Otherwise every zone of the area comes from
        // queryObjectsByTypeAndParent.
        if (!AgavePrefs.getBoolean2(getString(R.string.pref_elk_hide_nonalarm_key), false, getActivity())) {
            // When the selected-area preference is unset, area 1 is used; both queries filter
            // zones by this parent number.
            zoneAdapter = new ElkZoneAdapter(dataStore.queryObjectsByTypeAndParent(ElkObjectType.ELK_ZONE, AgavePrefs.getInt2(getString(R.string.pref_elk_selected_area_key), 1, getActivity())), this.getActivity());
        } else {
            zoneAdapter = new ElkZoneAdapter(dataStore.queryActiveObjects(ElkObjectType.ELK_ZONE, AgavePrefs.getInt2(getString(R.string.pref_elk_selected_area_key), 1, getActivity())), this.getActivity());
        }

        ((ElkZoneAdapter) zoneAdapter).setErrorListener(this);
        // The error listener is set before the adapter is attached, so any error the adapter
        // reports reaches onError.
        zoneList.setAdapter(zoneAdapter);
        // Set up the grid of nodes
        if (((MainActivity) getActivity()).isTablet() && ((MainActivity) getActivity()).isLandscape()) {
            // Two columns only when the device is both a tablet and in landscape; every other case
            // gets a single-column list.
            zoneList.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        } else {
            zoneList.setLayoutManager((new LinearLayoutManager(getActivity())));
        }
    }

    @Override
    public void refresh() {
        // notifyDataSetChanged must run on the UI thread, so it is posted there; it only redraws
        // the current data and does not re-query, which is updateUI's job.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                zoneAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Swaps the adapter's cursor for a fresh query using the same preference rules as onResume,
     * then resolves the area title. It needs zoneAdapter and areaTitle from the lifecycle methods;
     * any exception, including one from a missing view, is caught below.
     */
    private void updateUI() {
        AgaveLogger.debug("FragmentElkAreaZones", "updateUI");

        try {
            if (!AgavePrefs.getBoolean2(getString(R.string.pref_elk_hide_nonalarm_key), false, getActivity())) {
                ((ElkZoneAdapter)zoneAdapter).changeCursor(dataStore.queryObjectsByTypeAndParent(ElkObjectType.ELK_ZONE, AgavePrefs.getInt2(getString(R.string.pref_elk_selected_area_key), 1, getActivity())));
            } else {
                ((ElkZoneAdapter)zoneAdapter).changeCursor(dataStore.queryActiveObjects(ElkObjectType.ELK_ZONE, AgavePrefs.getInt2(getString(R.string.pref_elk_selected_area_key), 1, getActivity())));
            }

            // A bare Zone with only number and type set serves as a lookup key: for selected area
            // 3 it becomes an ELK_AREA object numbered 3.
            area = new Zone();
            area.setNumber(AgavePrefs.getInt2(getString(R.string.pref_elk_selected_area_key), 1, getActivity()));
            area.setObjectType(ElkObjectType.ELK_AREA);

            int id = dataStore.findObjectId(area);
            // An id of 0 or less means no stored area matched, so the title falls back to the
            // unknown-status string.
            if (id > 0) {
                area = dataStore.getObject(id);
                areaTitle.setText(area.getName());
            } else {
                areaTitle.setText(R.string.status_unknown);
            }
        } catch (Exception ex) {
            // The exception is swallowed in all cases; a stack trace is printed only while the
            // application's paused flag is set.
            if(AgaveApplication.getInstance().paused) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The context parameter is not read; the activity is used for every resource and view lookup.
     */
    public void showShowcase(final Context context) {
        if(dataStore==null) {
            dataStore = new ElkDataSource(getActivity());
        }

        updateUI();

        // The no-argument Handler posts to the looper of the calling thread, so the showcase runs
        // on that thread after the delay.
        Handler handler = new Handler();
        Runnable showcaseRun = new Runnable() {
            @Override
            public void run() {
                // If we have navigated from the fragment we return here
                // prior to trying to run the Showcase - do not want FC
                if(isAdded()) {
                    try {
                        ShowcaseConfig config = new ShowcaseConfig();
                        // This 200 ms is the library's delay inside the sequence, on top of the
                        // 500 ms post below.
                        config.setDelay(200L);
                        config.setMaskColor(getActivity().getResources().getColor(R.color.primaryDarkShowcase));
                        config.setContentTextColor(getActivity().getResources().getColor(R.color.colorAccent));
                        // The sequence is keyed by the bypass-zone showcase preference string, so
                        // its shown state is tracked under that key.
                        MaterialShowcaseSequence builder = new MaterialShowcaseSequence(getActivity(), getString(R.string.pref_showcase_elk_bypass_zone_key));
                        builder.setConfig(config);
                        // A single step points at the view with id zone_icon, so this needs at
                        // least one zone row already laid out.
                        builder.addSequenceItem(ShowcaseHelper.createShowcaseForId(getActivity(), R.id.zone_icon, getString(R.string.showcase_elk_bypass_title), getString(R.string.showcase_elk_bypass_summary)));
                        builder.start();
                    } catch (NullPointerException ex) {
                        if(AgaveApplication.getInstance().paused) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        };

        // The 500 ms wait gives the list time to lay out after updateUI before the target view is
        // looked up.
        handler.postDelayed(showcaseRun, 500);
    }

    @Override
    public void onError() {
        // A new dialog is built only when there is none or the previous one is no longer showing;
        // if one is already showing, show is called on that same instance and no second dialog
        // appears.
        if(errorDialog == null || !errorDialog.isShowing()) {
            // Create the error warning dialog before showing
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            // set dialog message
            alertDialogBuilder.setMessage(R.string.dialog_error_elk_data_reload);
            alertDialogBuilder.setCancelable(true);

            // add custom title
            View customTitle = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_title, null);
            TextView titleText = customTitle.findViewById(R.id.dialog_title_text);
            titleText.setText(R.string.elk_failure);
            alertDialogBuilder.setCustomTitle(customTitle);

            // create the OnClick listener
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                // The only button returns ElkActivity to its first tab; cancelling the dialog
                // closes it without changing tabs.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((ElkActivity)getActivity()).showFirstTab();
                }
            };

            // add actions
            alertDialogBuilder.setPositiveButton(R.string.action_continue,dialogListener);

            errorDialog = alertDialogBuilder.create();
        }
        // show the alert dialog
        errorDialog.show();
    }
}
