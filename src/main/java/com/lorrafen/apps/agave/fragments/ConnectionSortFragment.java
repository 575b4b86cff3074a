/*
 * Shows the saved connection order as a drag-sortable vertical list and writes each new order back
 * to preferences. The adapter is built in onCreateView from FileTools.getConnectionOrder, and
 * onActivityCreated binds it to the inflated list and attaches drag handling. The adapter must
 * exist before onActivityCreated runs, so that order of calls is required. On resume the screen
 * name is sent to the activity's analytics.
 */
package com.lorrafen.apps.agave.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.adapters.ConnectionSortAdapter;
import com.lorrafen.apps.agave.adapter.touch.DragSortCallback;
import com.lorrafen.apps.agave.adapter.touch.ItemTouchCallback;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.FileTools;

public class ConnectionSortFragment extends Fragment implements Refreshable {

    private RecyclerView.Adapter adapter;
    private ItemTouchHelper itemTouchHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ConnectionSortAdapter(FileTools.getConnectionOrder(this.getActivity()),R.layout.item_sortorder);
        ((ConnectionSortAdapter)adapter).setOrderChangeListener(new ConnectionSortAdapter.OrderChangeListener() {
            @Override
            public void onOrderChanged(String[] newOrder) {
                AgavePrefs.setString(getActivity().getString(R.string.pref_connection_order_key),TextUtils.join(",", newOrder),getActivity());
            }
        });
        return inflater.inflate(R.layout.activity_connection_sort, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("Connection Sort Order");

        // With no connections the list is left without an adapter or drag support.
        if (adapter.getItemCount() > 0) {
            // The lookup goes through the activity's view tree, which by this point holds the
            // layout inflated in onCreateView.
            RecyclerView recyclerView = getActivity().findViewById(R.id.recycler_view);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // The adapter must also implement ItemTouchCallback, or this cast throws;
            // DragSortCallback forwards moves to it.
            DragSortCallback callback = new DragSortCallback((ItemTouchCallback)adapter);
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).analytics.trackScreen("FragmentConnectionSort");
        ((MainActivity) getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void refresh() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
