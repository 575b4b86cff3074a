/*
 * Hosts three tabbed pages in a ViewPager linked both ways to a TabLayout: a program list and two
 * VariablesFragment pages created with "type" 1 and 2. Selecting a tab moves the pager and then
 * refreshes the page now shown, through onDataChanged, which looks the fragment up through the
 * adapter and calls Refreshable.refresh. onResume checks program access with FeatureAuthManager;
 * if access is missing it shows a non-cancelable dialog offering a purchase or leaving. Back
 * navigation walks the app's navigationStack on the first page and steps to the previous page on
 * the others.
 */
package com.lorrafen.apps.agave;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lorrafen.apps.agave.fragments.ProgramListFragment;
import com.lorrafen.apps.agave.fragments.Refreshable;
import com.lorrafen.apps.agave.fragments.VariablesFragment;
import com.lorrafen.apps.agave.utils.FeatureAuthManager;

import java.util.Vector;

public class ProgramVars extends MainActivity {

    private ViewPager viewPager;
    private SectionsPagerAdapter pagerAdapter;
    /**
     * Shared with the adapter: getItem inserts at indexes 0 to 2, and onAttachFragment replaces
     * the entry at the current page index.
     */
    private Vector<Fragment> fragments;
    private AlertDialog.Builder dialogBuilder;
    private boolean firstTabSelected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupContentLayout(R.layout.activity_viewpagertabs);

        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        fragments = new Vector<Fragment>();
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_programs));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_int_vars));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_state_vars));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorAccent));

        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        // Swiping the pager updates the tab indicator here; the listener below handles the other
        // direction, where tapping a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                try {
                    viewPager.setCurrentItem(tab.getPosition());

                    // Refreshes the page just made current; the null argument is fine because
                    // onDataChanged ignores it.
                    onDataChanged(null);

                    if (tab.getPosition() != 0)
                        firstTabSelected = false;
                    else
                        firstTabSelected = true;
                }
                catch (NullPointerException nullPointer) {
                    // If switching or refreshing throws a NullPointerException, the screen falls
                    // back to the first page.
                    viewPager.setCurrentItem(0);
                    firstTabSelected = true;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, so the dialog appears again each time the activity
        // returns while access is still missing.
        if (!(FeatureAuthManager.getInstance(this).hasProgramAccess(false, false)))
        {
            setBlackoutAlpha(150, true);
            dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.dialog_programs_not_active);
            // Because the dialog is not cancelable, the only ways out are upgrade or cancel, and
            // cancel also finishes the activity.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setIcon(R.drawable.icon_default_agave);

            LayoutInflater inflater = getLayoutInflater();
            View title = inflater.inflate(R.layout.alert_dialog_title, null);
            TextView titleTV = ((TextView)title.findViewById(R.id.dialog_title_text));
            titleTV.setText(R.string.dialog_programs_access);
            dialogBuilder.setCustomTitle(title);
            dialogBuilder.setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // purchaseListener is inherited from the parent class; the product id and the
                    // other arguments go to the session manager unchanged.
                    AgaveApplication.getInstance().sessionManager.launchPurchaseFlow(
                            ProgramVars.this,
                            "agave_app_program_access_01",
                            2,
                            purchaseListener,
                            "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                }
            });
            dialogBuilder.setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialogBuilder.show();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // viewPager is null for attaches that happen before onCreate assigns it, so those are
        // skipped. Vector.set needs the slot at the current index to exist already. The adapter's
        // getItem(int) fills slots 0 to 2.
        if (viewPager != null)
        {
            fragments.set(viewPager.getCurrentItem(), fragment);
        }
    }

    @Override
    protected void onDataChanged(String result) {

        // The current page must implement Refreshable. An ArrayIndexOutOfBoundsException is
        // printed, and that refresh is skipped.
        try {
            ((Refreshable)fragmentAt(viewPager.getCurrentItem())).refresh();
        }
        catch (ArrayIndexOutOfBoundsException aiooE)
        {
            aiooE.printStackTrace();
        }
    }

    private Fragment fragmentAt(int iPosition)
    {
        // For a FragmentPagerAdapter, instantiateItem returns the fragment the FragmentManager
        // already holds for that position and calls getItem only when there is none, so repeated
        // calls reach the same page object.
        return (Fragment) ((SectionsPagerAdapter) viewPager.getAdapter()).instantiateItem(viewPager, iPosition);
    }

    @Override
    public void onBackPressed() {

        if (viewPager.getCurrentItem() == 0)
        {
            // On the program page, a stack deeper than one means a folder is open. The code pops
            // it and shows the new top with a slide-in from the left. For example, the stack
            // [root, A, B] becomes [root, A] and A is shown. With one entry or none, the activity
            // handles back normally.
            int stackSize = AgaveApplication.getInstance().navigationStack.size();
            if (stackSize > 1) {
                final Animation slideAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left);
                AgaveApplication.getInstance().navigationStack.pop(); // This is the currently displayed folder, pop it.
                ((ProgramListFragment) fragmentAt(viewPager.getCurrentItem())).showNode(AgaveApplication.getInstance().navigationStack.peek(), slideAnimation);
            }
            else
                super.onBackPressed();
        }
        else
        {
            // On page 1 or 2, back moves one page left instead of leaving, e.g. page 2 goes to
            // page 1.
            viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Each call builds all three pages and inserts them at 0, 1 and 2, which shifts
            // earlier entries to the right; it then returns the new page for the requested
            // position.
            fragments.add(0, new ProgramListFragment());
            VariablesFragment int_vars = new VariablesFragment();
            Bundle intBundle = new Bundle();
            // The "type" argument tells the two VariablesFragment pages apart: 1 for the second
            // tab and 2 for the third, following the tab labels set in onCreate.
            intBundle.putInt("type", 1);
            int_vars.setArguments(intBundle);
            fragments.add(1, int_vars);
            VariablesFragment state_vars = new VariablesFragment();
            Bundle stateBundle = new Bundle();
            stateBundle.putInt("type", 2);
            state_vars.setArguments(stateBundle);
            fragments.add(2, state_vars);

            switch (position) {

                case 0:
                case 1:
                case 2:
                    return fragments.get(position);
                default:
                    // getCount() reports 3 pages, so this branch is reached only for a position above 2.
                    return PlaceholderFragment.newInstance(position);
            }
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // These titles are not what the tabs display, because the tab labels come from string
            // resources added in onCreate; positions outside 0 to 2 get null.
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
     * Created only by the default branch of getItem; it shows its section number through the
     * section_format string.
     */
    public static class PlaceholderFragment extends Fragment {

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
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
            // section_number is read from the arguments set in newInstance, so the view expects an
            // instance made through that method.
            textView.setText(getString(R.string.section_format, getArguments().getInt("section_number")));
            return rootView;
        }
    }
}
