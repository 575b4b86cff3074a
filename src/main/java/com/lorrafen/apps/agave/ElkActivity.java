package com.lorrafen.apps.agave;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.lorrafen.apps.agave.elk.ElkAreaZonesFragment;
import com.lorrafen.apps.agave.elk.ElkFragment;
import com.lorrafen.apps.agave.elk.ElkOutputListFragment;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;

/**
 * Elk security panel screen with three tabs: the area status, the zones of the selected area and
 * the outputs. Each tab has its own container in activity_elk, and only the chosen tab's container
 * is shown. The area page stays attached while the other tabs are shown, so its area menu
 * (fabMenu) keeps working there.
 */
public class ElkActivity extends MainActivity {

    public FloatingActionMenu fabMenu;
    private TabLayout tabLayout;
    private View areaContainer;
    private View zoneContainer;
    private View outputContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupContentLayout(R.layout.activity_elk);
        setTitleWithProfile("Elk Security");

        fabMenu = findViewById(R.id.fab_menu);
        areaContainer = findViewById(R.id.elk_fragment_container);
        zoneContainer = findViewById(R.id.elk_fragment_zone_container);
        outputContainer = findViewById(R.id.elk_fragment_output_container);

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("Area"));
        tabLayout.addTab(tabLayout.newTab().setText("Zones"));
        tabLayout.addTab(tabLayout.newTab().setText("Outputs"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorAccent));
        // The listener is added after the tabs, so adding the first tab does not show it twice.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }
        });

        // Without the panel purchase no page is placed, so nothing is read from the controller.
        if (savedInstanceState == null && FeatureAuthManager.getInstance(this).hasElkAccess(false, false)) {
            showTab(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without access, the dialog cannot be cancelled and both of its buttons finish this
        // screen, so the screen cannot be used past it.
        if (!FeatureAuthManager.getInstance(this).hasElkAccess(false, false)) {
            setBlackoutAlpha(150, true);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setIcon(R.drawable.icon_default_agave);

            // Use a custom title view
            View view = getLayoutInflater().inflate(R.layout.alert_dialog_title, null);
            ((TextView) view.findViewById(R.id.dialog_title_text)).setText(R.string.dialog_elk_access);
            dialogBuilder.setCustomTitle(view);

            dialogBuilder.setMessage(R.string.dialog_elk_access_msg);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent billing = new Intent(getBaseContext(), BillingActivity.class);
                    startActivity(billing, android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(ElkActivity.this).toBundle());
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
    }

    /**
     * Shows the container of the tab at this position and places a new page in it, so the page
     * reads the area that is selected now.
     */
    private void showTab(int position) {
        areaContainer.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        zoneContainer.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        outputContainer.setVisibility(position == 2 ? View.VISIBLE : View.GONE);

        switch (position) {
            case 1:
                ElkAreaZonesFragment zonesFragment = new ElkAreaZonesFragment();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.elk_fragment_zone_container, zonesFragment).commit();
                // The showcase needs the attached page, so the transaction is run first.
                getSupportFragmentManager().executePendingTransactions();
                zonesFragment.showShowcase(this);
                break;
            case 2:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.elk_fragment_output_container, new ElkOutputListFragment()).commit();
                break;
            default:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.elk_fragment_container, new ElkFragment()).commit();
                break;
        }
    }

    /**
     * Goes back to the area status tab, for example after an error on the zones or outputs tab.
     */
    public void showFirstTab() {
        tabLayout.getTabAt(0).select();
    }

    /**
     * Places the fragment in the container on the back stack, so popping the stack, as the keypads
     * do after a command, shows the page it covered again.
     */
    public void replaceFragment(int containerId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Rebuilds the zones page for the area chosen in the area menu. Nothing is done while the
     * zones tab has not been opened.
     */
    public void refreshZones() {
        if (getSupportFragmentManager().findFragmentById(R.id.elk_fragment_zone_container) != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.elk_fragment_zone_container, new ElkAreaZonesFragment()).commit();
        }
    }

    @Override
    protected void onDataChanged(String type) {
        // Every attached page of this screen redraws from the stored Elk data.
        for (int containerId : new int[]{R.id.elk_fragment_container,
                R.id.elk_fragment_zone_container, R.id.elk_fragment_output_container}) {
            Fragment page = getSupportFragmentManager().findFragmentById(containerId);
            if (page instanceof Refreshable && page.isResumed()) {
                ((Refreshable) page).refresh();
            }
        }
    }
}
