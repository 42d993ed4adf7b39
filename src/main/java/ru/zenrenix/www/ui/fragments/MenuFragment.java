/*
 * Hosts the menu's two pages in a ViewPager that is kept in step with a TabLayout. onViewCreated
 * adds the two tabs first and then sizes the adapter by the tab count, so there is one page per
 * tab. The page-change listener moves the tab indicator when the pager is swiped, and the tab
 * listener moves the pager when a tab is tapped. update() passes a refresh down to every child
 * fragment that is a CommonFragment.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.www.R;

/**
 * The Menu tab: two pages, the profile menu (MenuProfileFragment) and the crew states with the
 * shift button (MenuStateFragment).
 */
public class MenuFragment extends CommonFragment {

    public MenuFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ViewPager viewPager = view.findViewById(R.id.menuViewPager);
        final TabLayout tabLayout = view.findViewById(R.id.menuTabLayout);
        // The tabs are added before the adapter is made, because getTabCount() (2 here) gives the
        // adapter its page count.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.s_menu_profile));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.s_menu_crew_state));

        // The pages live in the child manager, so they go with this fragment when it is replaced.
        viewPager.setAdapter(new MenuViewPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount()));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only a new selection moves the pager; unselect and reselect need no action.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Refreshes the pages that exist.
     */
    @Override
    public void update() {
        // getChildFragmentManager() throws before the fragment is attached, so the refresh is
        // skipped then.
        if (!isAdded())
            return;
        // Only pages the pager has already created are in the child manager; pages not built yet
        // get nothing here.
        for (Fragment fragment : getChildFragmentManager().getFragments())
            if (fragment instanceof CommonFragment)
                ((CommonFragment) fragment).update();
    }
}
