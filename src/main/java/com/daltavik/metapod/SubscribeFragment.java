/*
 * Builds a pager of four subscription tabs. onCreateView inflates a layout with a tab strip and a
 * ViewPager, attaches the inner PagerAdapter, and links the strip to the pager. TITLES sets the
 * tab count and labels, and getItem maps each index to its fragment, so both must list the tabs in
 * the same order.
 */
package com.daltavik.metapod;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

/**
 * Hosts the Top, Browse, Search and Import subscription tabs.
 */
public class SubscribeFragment extends Fragment {

    public SubscribeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The tabs are nested fragments, so they use the child manager.
        View rootView = inflater.inflate(R.layout.nowplaying_fragment, container, false);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.viewpager);
        pager.setAdapter(new PagerAdapter(getChildFragmentManager()));

        // Tabs stretch to share the strip's width evenly, so no side padding is added.
        tabs.setShouldExpand(true);
        tabs.setTabPaddingLeftRight(0);
        // This must come after setAdapter, because the strip reads the tab count and titles from
        // the pager's adapter.
        tabs.setViewPager(pager);

        return rootView;
    }

    public class PagerAdapter extends FragmentPagerAdapter {

        private final String[] TITLES = {"Top", "Browse", "Search", "Import"};

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside 0..3 throws ArrayIndexOutOfBoundsException.
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        /**
         * FragmentPagerAdapter calls this only when its manager holds no fragment for the position
         * yet, so each tab is normally built once.
         */
        @Override
        public Fragment getItem(int position) {
            // Index 3, titled Import, creates SubscribeFragmentRssTab. Index 0 and any unknown
            // index both get the top tab.
            switch (position) {
                case 1:
                    return new SubscribeFragmentBrowseTab();
                case 2:
                    return new SubscribeFragmentSearchTab();
                case 3:
                    return new SubscribeFragmentRssTab();
                default:
                    return new SubscribeFragmentTopTab();
            }
        }
    }
}
