/*
 * Builds the now-playing screen as a tab host made in code, with tabs for playing, the playlist
 * and notes, whose fragments are shown in the nowplaying_fragment container through this
 * fragment's child fragment manager. The index of the selected tab is saved in onSaveInstanceState
 * and restored when the view is rebuilt; on a first start the playlist tab is opened.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NowPlayingTabFragment extends Fragment {

    private static final String TAG = "NowPlayingTabFragment";
    private static final String TAB_INDEX_KEY = "tab_index";

    /**
     * Kept as a field so onSaveInstanceState can read the selected tab.
     */
    private FragmentTabHost tabHost;

    public NowPlayingTabFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The tab host is made in code and returned as this fragment's whole view.
        tabHost = new FragmentTabHost(getActivity());
        Context context = getActivity().getApplicationContext();
        // The child fragment manager nests the tab fragments inside this fragment instead of in
        // the activity.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.nowplaying_fragment);

        // Times the three addTab calls and logs the result in milliseconds.
        long startTime = System.currentTimeMillis();

        // add playing, playlist and notes tabs
        tabHost.addTab(tabHost.newTabSpec(context.getString(R.string.playing_string)).setIndicator(context.getString(R.string.playing_string)),
                       NowPlayingPlayingTab.class, null);
        // Tabs are indexed in the order added: playing 0, playlist 1, notes 2.
        tabHost.addTab(tabHost.newTabSpec("Playlist").setIndicator("Playlist"),
                       NowPlayingPlaylistFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("Notes").setIndicator("Notes"),
                       NowPlayingAnnotationFragment.class, null);
        long stopTime = System.currentTimeMillis();
        long elapsedTime = stopTime - startTime;
        Log.i(TAG, "tabhost work time:" + elapsedTime);

        // show the tab that was last displayed
        if (savedInstanceState != null) {
            Log.i(TAG, "Save instance exists");
            if (savedInstanceState.containsKey(TAB_INDEX_KEY)) {
                // If the key is missing from the saved state, the tab is not changed.
                tabHost.setCurrentTab(savedInstanceState.getInt(TAB_INDEX_KEY));
                Log.i(TAG, "Setting tab index to " + savedInstanceState.getInt(TAB_INDEX_KEY));
            }
        } else {
            // start up on the Playlist tab
            tabHost.setCurrentTab(1);
        }

        return tabHost;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // With no tab host there is nothing to save, and the key is left out of the bundle.
        if (null != tabHost) {
            Log.i(TAG, "selected tab=" + tabHost.getCurrentTab());
            savedInstanceState.putInt(TAB_INDEX_KEY, tabHost.getCurrentTab());
        }
    }
}
