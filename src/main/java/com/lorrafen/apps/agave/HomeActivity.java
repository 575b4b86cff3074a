package com.lorrafen.apps.agave;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrafen.apps.agave.fragments.FavoritesFragment;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.utils.AppRater;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.AppVersionChecker;
import com.lorrafen.apps.agave.utils.MOTD;
import com.lorrafen.apps.agave.utils.TwitterFollowDialog;

public class HomeActivity extends MainActivity {
    private String tag = "HomeActivity";
    private SectionsPagerAdapter pagerAdapter;
    private Refreshable refreshableFragment;
    private Fragment currentFragment;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setupContentLayout(R.layout.activity_viewpager);

        // Create the adapter that returns a fragment for each section.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        AppRater.onAppLaunched(this);

        // The MOTD fetch runs 3000 ms after creation, with this activity as its context.
        final Context activity = this;

        // Fetch MOTD after a 3s delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MOTD.fetchMotd(activity);
            }
        }, 3000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // refreshableFragment stays null until a FavoritesFragment is attached. The resulting
        // NullPointerException is caught, and it is only printed while the application reports
        // paused.
        try {
            // Trigger refresh on favorites fragment
            refreshableFragment.refresh();
        } catch (NullPointerException ex) {
            if (AgaveApplication.getInstance().paused) {
                ex.printStackTrace();
            }
        }

        // While enabled is false, this resume checks for an update and then sets the flag. Only
        // later resumes consider the Twitter prompt.
        if (!AgaveApplication.getInstance().enabled) {
            AppVersionChecker.checkForUpdate(this);
            AgaveApplication.getInstance().enabled = true;
        } else {
            if (!AgavePrefs.getBoolean(getString(R.string.pref_agave_twitter_check), false, this)) {
                // After 1 second, show the Twitter follow prompt unless the analytics prompt is showing.
                final Context activity = this;
                // Checked again after the delay, because the analytics prompt may have opened in
                // the meantime. A null analytics counts as not shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AgaveApplication.getInstance().analytics == null ||
                                !AgaveApplication.getInstance().analytics.isShown())
                            TwitterFollowDialog.showTwitterFollowPromptIfNeeded(activity);
                    }
                }, 1000);
            }
        }

    }

    @Override
    protected void onDataChanged(String dataBundle) {
        // Null before a FavoritesFragment is attached, in which case the refresh is skipped.
        try {
            refreshableFragment.refresh();
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Only a FavoritesFragment is kept as the refresh target and for back handling.
        if (fragment instanceof FavoritesFragment) {
            this.refreshableFragment = (Refreshable) fragment;
            this.currentFragment = fragment;
        }
    }

    @Override
    public void onBackPressed() {
        // While the favorites menu is open, back closes it instead of leaving.
        if (currentFragment instanceof FavoritesFragment && ((FavoritesFragment) currentFragment).isMenuOpened()) {
            ((FavoritesFragment) currentFragment).closeMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A pager adapter that returns a fragment corresponding to
     * one of the sections.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 builds the favorites page and keeps it in currentFragment for back handling.
         * Any other position gets a numbered SectionFragment.
         */
        @Override
        public Fragment getItem(int position) {
            // Called to instantiate the fragment for the given page.
            // Pages other than the first get a SectionFragment.
            if (position != 0)
                return SectionFragment.newInstance(position);
            currentFragment = new FavoritesFragment();
            return currentFragment;
        }

        @Override
        public int getCount() {
            // Show 1 total pages.
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles exist for positions 0 to 2; any other position gets null.
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
            }
            return null;
        }
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class SectionFragment extends Fragment {
        // Creates a fragment for the given section number.
        public static SectionFragment newInstance(int sectionNumber) {
            // The section number travels in the arguments bundle that onCreateView reads. A
            // fragment built with the plain constructor has no arguments, so getInt would fail
            // there.
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_program_vars, container, false);
            TextView textView = rootView.findViewById(R.id.section_label);
            textView.setText(getString(R.string.section_format, getArguments().getInt("section_number")));
            return rootView;
        }
    }
}
