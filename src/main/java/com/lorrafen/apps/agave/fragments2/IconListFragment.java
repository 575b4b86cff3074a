/*
 * Shows a grid of selectable icons and records the one the user taps as a node's icon. The node
 * key arrives in the hosting activity's intent extras under "NodeIcon", which NodeDetailsFragment
 * fills with its node id. onActivityCreated reads that key before attaching the adapter and grid
 * layout to the activity's recycler view. onImageClick writes the tapped image name to preferences
 * under that key and then leaves the screen. If the extras are missing, no adapter is attached and
 * nodeIcon stays null.
 */
package com.lorrafen.apps.agave.fragments2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.adapters.ImageFolderAdapter;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.ButtonFeedback;

public class IconListFragment extends Fragment implements ImageFolderAdapter.ImageListener, Refreshable {

    /**
     * Preference key for the chosen icon, read from the "NodeIcon" extra; onImageClick uses it as
     * the node the icon belongs to.
     */
    private String nodeIcon;
    private RecyclerView.Adapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AgaveLogger.debug("FragmentIconList", "onCreateView");

        return inflater.inflate(R.layout.fragment_iconlist, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getActivity().getIntent().getExtras();
        if (args != null) {
            nodeIcon = args.getString("NodeIcon");

            String[] myDataset = getResources().getStringArray(R.array.icon_list);
            String[] myDescription = getResources().getStringArray(R.array.icon_list_desc);
            adapter = new ImageFolderAdapter(getActivity(), myDataset, myDescription, R.layout.icon_list_item);

            ((ImageFolderAdapter)adapter).setListener(this);

            // Looked up through the activity rather than getView(); this works because the
            // fragment's inflated layout is attached to the activity by the time onActivityCreated
            // runs.
            RecyclerView rv = getActivity().findViewById(R.id.recycler_view);
            rv.setAdapter(adapter);

            // Two columns by default and three when the isTablet resource is true.
            int iconCount = 2;
            if (getResources().getBoolean(R.bool.isTablet))
                iconCount = 3;

            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity(), iconCount);
            rv.setLayoutManager(mLayoutManager);
        }
        else {
            AgaveLogger.debug("FragmentIconList", "Node data missing");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).analytics.trackScreen("FragmentIconList");
        ((MainActivity)getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onImageClick(View view, String imageName) {
        ButtonFeedback.getInstance(getActivity()).playClickFeedback(view);
        AgavePrefs.setNodeIcon(nodeIcon, imageName, getActivity());

        // Runs only after the preference write above, so whatever screen is shown next can read
        // the new icon.
        getActivity().onBackPressed();
    }

    /**
     * Empty because the grid's content comes from fixed resource arrays, so there is nothing to
     * reload.
     */
    @Override
    public void refresh() {

    }

}
