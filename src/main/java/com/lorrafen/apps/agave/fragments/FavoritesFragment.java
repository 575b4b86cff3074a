/*
 * Shows the stored favorites in a drag-sortable grid and drives the activity's floating action
 * menu for adding new ones. onCreateView queries FavoritesDataSource into a FavoriteAdapter and
 * picks the placeholder layout when there are no favorites. onActivityCreated sets up the grid, if
 * any, and then the menu and its three buttons, each of which opens SelectNodesActivity for one
 * category. refresh re-queries the store on the UI thread and rebuilds the page once the first
 * favorite appears. The menu field is set only in onActivityCreated, so isMenuOpened needs that
 * call to have happened first.
 */
package com.lorrafen.apps.agave.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.MainActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.SelectNodesActivity;
import com.lorrafen.apps.agave.adapters.FavoriteAdapter;
import com.lorrafen.apps.agave.adapter.touch.DragSortCallback;
import com.lorrafen.apps.agave.adapter.touch.ItemTouchCallback;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.utils.ShowcaseHelper;

public class FavoritesFragment extends Fragment implements Refreshable {

    private FloatingActionMenu menu;
    private FloatingActionButton newDeviceButton;
    private FloatingActionButton newSceneButton;
    private FloatingActionButton newSensorButton;
    private SharedPreferences preferences;
    private FavoritesDataSource favoriteStore;
    private RecyclerView.Adapter adapter;
    private ItemTouchHelper itemTouchHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences  = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        favoriteStore = new FavoritesDataSource(this.getActivity());
        // The adapter holds the query result, and refresh later swaps in a fresh one with
        // changeCursor.
        adapter = new FavoriteAdapter(favoriteStore.queryFavorites(),this.getActivity());

        // The placeholder layout has no recycler_view, which is why onActivityCreated and refresh
        // both check the item count.
        if (adapter.getItemCount() <= 0)
            return inflater.inflate(R.layout.no_favorites, container, false);
        else
            return inflater.inflate(R.layout.activity_favorites, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (menu != null && menu.isOpened()){
            // Closing without animation here means the menu is already shut when the screen comes
            // back.
            menu.close(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (adapter.getItemCount() > 0) {
            RecyclerView recyclerView = getActivity().findViewById(R.id.recycler_view);
            recyclerView.setAdapter(adapter);
            // Phones get 2 columns. When the isTablet resource is true, MainActivity.isTablet()
            // picks 4 columns, otherwise 3.
            int columnCount = 2;
            if (getResources().getBoolean(R.bool.isTablet)) {
                if (((MainActivity)getActivity()).isTablet())
                    columnCount = 4;
                else
                    columnCount = 3;
            }
            // The scroll listener below is an anonymous class and needs a final copy of the column
            // count.
            final int column = columnCount;
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (recyclerView.getAdapter().getItemCount() == 0) {
                        return;  // no items
                    }
                    int lastVisibleItem = ((GridLayoutManager)recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                    int firstVisibleItem = ((GridLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    // The menu button hides only when the last row is full and fully shown, and
                    // the list is not at its top. For example, with 8 items in 2 columns, first
                    // visible 2 and last visible 7, it hides. With 7 items, 7 % 2 = 1, so it stays
                    // shown.
                    if ( (recyclerView.getAdapter().getItemCount() % column) == 0
                            && firstVisibleItem != 0
                            && lastVisibleItem != RecyclerView.NO_POSITION
                            && lastVisibleItem == recyclerView.getAdapter().getItemCount() - 1) {
                        if (menu != null)
                            menu.hideMenuButton(true);
                    } else {
                        if (menu != null)
                            menu.showMenuButton(true);
                    }

                }
            });
            DragSortCallback callback = new DragSortCallback((ItemTouchCallback)adapter);
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }

        // The menu and its buttons live in the activity's layout, so they are set up and made
        // visible even when the placeholder page is showing.
        menu = getActivity().findViewById(R.id.fab_main);
        menu.setVisibility(View.VISIBLE);
        menu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // The toggle can fire after the fragment is detached, when getActivity() and
                // getString would fail.
                if (isAdded()) {
                    if (opened) {
                        // Showcase for choosing a device to add
                        if (AgaveApplication.getInstance().analytics == null || !AgaveApplication.getInstance().analytics.isShown()) {
                            AgaveApplication.getInstance().analytics = ShowcaseHelper.createShowcaseForView(getActivity(), menu.getChildAt(1),
                                    getString(R.string.showcase_choose_device_title),
                                    getString(R.string.showcase_choose_device_summary),
                                    getString(R.string.pref_showcase_favorites_select_key));
                        }
                        ((MainActivity) getActivity()).setBlackoutAlpha(200, true);
                    } else {
                        ((MainActivity) getActivity()).clearBlackout();
                    }
                }
            }
        });
        newDeviceButton = getActivity().findViewById(R.id.fab_new_device);
        newDeviceButton.setVisibility(View.VISIBLE);
        newDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SelectNodesActivity.class);
                // The category string is passed as an extra and chooses which nodes
                // SelectNodesActivity lists.
                i.putExtra("com.lorrafen.intent.CATEGORY", "Switches/Dimmers");
                startActivity(i, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
            }
        });

        newSceneButton = getActivity().findViewById(R.id.fab_new_scene);
        newSceneButton.setVisibility(View.VISIBLE);
        newSceneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SelectNodesActivity.class);
                i.putExtra("com.lorrafen.intent.CATEGORY", "Scenes");
                startActivity(i, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
            }
        });

        newSensorButton = getActivity().findViewById(R.id.fab_new_sensor);
        newSensorButton.setVisibility(View.VISIBLE);
        newSensorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SelectNodesActivity.class);
                i.putExtra("com.lorrafen.intent.CATEGORY","Sensors/Security");
                startActivity(i, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
            }
        });

        // Showcase for menu button
        if (AgaveApplication.getInstance().analytics == null || !AgaveApplication.getInstance().analytics.isShown()) {
            // Child 3 of the menu is the target for the menu-button showcase, and child 1 for the
            // choose-device one above.
            AgaveApplication.getInstance().analytics = ShowcaseHelper.createShowcaseForView(getActivity(), menu.getChildAt(3),
                    getString(R.string.showcase_menu_button_title),
                    getString(R.string.showcase_menu_button_summary),
                    getString(R.string.pref_showcase_favorites_key));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).analytics.trackScreen("FragmentFavorites");
        ((MainActivity) getActivity()).analytics.sendHit(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void refresh() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((FavoriteAdapter) adapter).changeCursor(favoriteStore.queryFavorites());
                // The placeholder page has no list: the first favorites need the page built again.
                if (adapter.getItemCount() > 0 && getView() != null && getView().findViewById(R.id.recycler_view) == null) {
                    // Detaching and re-attaching the fragment runs onCreateView again, which now
                    // inflates the grid layout because the count is above zero.
                    getFragmentManager().beginTransaction().detach(FavoritesFragment.this).attach(FavoritesFragment.this).commit();
                }
            }
        });
    }

    public boolean isMenuOpened() {
        return menu.isOpened();
    }

    /**
     * This closes with animation, unlike onPause, and does nothing when the menu is unset or
     * already closed.
     */
    public void closeMenu() {
        if (menu != null && menu.isOpened()){
            menu.close(true);
        }
    }
}
