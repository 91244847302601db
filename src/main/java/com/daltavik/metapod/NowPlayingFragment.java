/*
 * Hosts the now-playing screen as a pager of three pages, Playing, Playlist and Car, with a tab
 * strip above it. The adapter builds each page fragment by position under this fragment's child
 * fragment manager. The page index is stored in the "metapod_settings" preferences whenever
 * scrolling settles, and it is restored each time the view is created, with the playlist page as
 * the default.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

public class NowPlayingFragment extends Fragment {
    private ViewPager pager;
    private static final String TAG = "NowPlayingFragment";

    public NowPlayingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The pages are fragments nested inside this one, so they belong to its child manager.
        FragmentManager fragmentManager = getChildFragmentManager();
        View rootView = inflater.inflate(R.layout.nowplaying_fragment, container, false);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        pager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // Keeps one page on each side of the current page alive; from the middle Playlist page,
        // all three pages exist at once.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(new PagerAdapter(fragmentManager));
        pager.setCurrentItem(1); // Playlist by default

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.i(TAG, "onPageScrollStateChanged:state=" + state + " selected tab=" + pager.getCurrentItem());
                // The index is written only once scrolling settles, so positions passed during a
                // swipe are never stored; apply() writes without blocking the UI thread.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    SharedPreferences settings = getActivity().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("playpage_index", pager.getCurrentItem());
                    editor.apply();

                }
            }
        });

        SharedPreferences settings = getActivity().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
        // Falls back to the playlist page when nothing is saved; ViewPager clamps an out-of-range
        // index to the last valid page, so an index of 5 opens Car.
        int playpage_index = settings.getInt("playpage_index", 1); // default to playlist
        pager.setCurrentItem(playpage_index);

        // Tabs share the strip's width equally and get no side padding.
        tabs.setShouldExpand(true);
        tabs.setTabPaddingLeftRight(0);


        // The strip reads its titles from the pager's adapter, so it is linked only after
        // setAdapter.
        tabs.setViewPager(pager);

        return rootView;
    }

    public class PagerAdapter extends FragmentPagerAdapter {

        /**
         * Its length is the page count and its order matches the positions in getItem, so adding a
         * page needs a title here and a case there.
         */
        private final String[] TITLES = {"Playing", "Playlist", "Car"};

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position;
            // later visits reuse the instance it already holds.
            Fragment frag ;
            switch (position) {
                case 0:
                    frag = new NowPlayingPlayingTab();
                    break;
                case 1:
                    frag = new NowPlayingPlaylistFragment();
                    break;
                case 2:
                    frag = new NowPlayingBigControlsFragment();
                    break;
                case 3:
                    frag = new NowPlayingAnnotationFragment();
                    break;
                default:
                    frag = new NowPlayingPlaylistFragment();
                    break;
            }
            return frag;
        }
    }

}
