/*
 * Shows the saved podcast channels in a grid backed by a cursor from ChannelData, or an
 * empty-state layout with a Top 10 button when there are none. Each "update-podcast-list" local
 * broadcast runs refreshGridView, which re-queries and swaps the cursor into the adapter. onResume
 * sends one of these broadcasts, and deletes and selection changes also call refreshGridView. A
 * long press opens a multi-select action mode that deletes channels in background tasks, and a tap
 * passes the channel id to MainActivity. Swipe-to-refresh and the refresh menu item both go
 * through startUpdate, and the receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.daltavik.metapod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class PodcastGridFragment extends Fragment {

    private static final String TAG = "PodcastGridFragment";

    private static final String ARG_POSITION = "position";
    private GridView podcast_gridview;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Replaced by a fresh query on every refreshGridView call; the first one is the cursor handed
     * to the adapter's constructor.
     */
    private Cursor gridCursor;
    LinearLayout podcastEmptyLayout;

    /**
     * Stays null until onCreateView builds it, and that null is what the receiver and
     * refreshGridView test before touching the adapter.
     */
    private PodcastGridAdapter gridAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Message "echoing" - register a receiver for when one of our background services broadcasts one
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver, new IntentFilter("update-podcast-list"));

        // Resets the checked-channel state kept by ChannelData, so no grid item starts out marked
        // as selected.
        ChannelData.clearChecked();

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
    }

    /**
     * Any "update-podcast-list" broadcast swaps in a fresh channel cursor and shows the grid or
     * the empty-state layout. Before onCreateView builds the adapter the message is ignored.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (gridAdapter != null) {
                refreshGridView();
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.podcast_grid_fragment_layout, container,
                false);

        // Both views must be found before the refreshGridView call below, because it sets their
        // visibility.
        podcastEmptyLayout = (LinearLayout) rootView.findViewById(R.id.podcast_empty_layout);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.podcastgrid_swipe_refresh_layout);

        Button navToTop10 = (Button) rootView.findViewById(R.id.navigate_to_top10_button);

        // query database for channels, returns a cursor for gridadapter
        refreshGridView();

        navToTop10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetaSpinner spinner = (MetaSpinner) getActivity().findViewById(R.id.metaspinner);
                spinner.setSelection(1);  // Home-Top 10 Podcasts position
            }
        });

        // create Grid adapter with cursor from search above
        gridAdapter = new PodcastGridAdapter(getActivity().getBaseContext(), gridCursor);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startUpdate();
            }
        });

        //Setup Grid View
        podcast_gridview = (GridView) rootView.findViewById(R.id.podcast_gridview);
        // A long press starts the action mode set up below; in the two-pane layout onStart
        // replaces this with single choice.
        podcast_gridview.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);

        podcast_gridview.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu did not need updating.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Both the delete and the cancel items call mode.finish(), so this cleanup runs
                // for either one.
                ChannelData.clearChecked();
                refreshGridView();
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.menu_delete:
                        Log.i(TAG, "Delete selected items count=" + podcast_gridview.getCheckedItemCount());
                        for (int i = 0; i <= podcast_gridview.getAdapter().getCount(); i++) {

                            if (podcast_gridview.isItemChecked(i)) {
                                // this is the integer id of selected channel
                                final int chan_id = (int) podcast_gridview.getItemIdAtPosition(i);

                                // Starts one AsyncTask per checked channel on the thread pool, so
                                // deletes can run at the same time and each refreshes the grid
                                // when it ends. onPreExecute runs on the UI thread before the
                                // delete, so the title lookup still finds the channel.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected void onPreExecute() {
                                        Toast.makeText(getActivity().getApplicationContext(), "Deleting " + ChannelData.getChannelTitle(chan_id), Toast.LENGTH_LONG).show();
                                    }
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        ChannelData.deleteChannel(getContext(), chan_id);
                                        return null;
                                    }
                                    @Override
                                    protected void onPostExecute(Void result) {
                                        refreshGridView();
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }

                        // finish() leads to onDestroyActionMode, which clears the checks and
                        // refreshes. Channels whose background delete is still running stay
                        // visible until their own onPostExecute refresh.
                        mode.finish();
                        refreshGridView();
                        break;

                    case R.id.menu_cancel:
                        mode.finish();
                        refreshGridView();
                        break;

                    default:
                        break;
                }
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.channel_context_menu, menu);
                mode.setSubtitle("items selected");
                return true;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {

                Log.i(TAG, "onItemCheckedStateChanged position=" + position + " mode=" + mode + " id=" + id + " checked=" + checked);

                //Get number of selected items and update title with count
                final int checkedCount = podcast_gridview.getCheckedItemCount();
                // For example, three checked items give the title "3X".
                mode.setTitle(checkedCount + "X");

                // Set the background color of grid item
                gridAdapter.toggleSelection(podcast_gridview, (int) id, checked);

                // Re-queries the channels so the adapter redraws with the new selection.
                refreshGridView();
            }
        });

        //Show channel episodes from onItemClick
        podcast_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            View mSelectedItemView = null;
            View mTouchedItemView = null;

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {

                EpisodesFragment episodesFragment = (EpisodesFragment)
                        getActivity().getSupportFragmentManager().findFragmentById(R.id.episodes_fragment);

                /*
                    Track the selected item and set its background back
                    to the default background color (white)
                 */

                // Simulate clicking on navigation and passing the channel ID
                ((MainActivity)getActivity()).onNavigationItemSelected(4, id);

                // Resets the previously tapped item's background to white before remembering this
                // one. The reference lives as long as this listener.
                if (mSelectedItemView != null) {
                    mSelectedItemView.setBackgroundColor(Color.WHITE);
                }

                mSelectedItemView = view;
            }
        });

        // The adapter is attached last, after all listeners are in place.
        podcast_gridview.setAdapter(gridAdapter);

        return rootView;
    }

    private void refreshGridView() {

        // Runs a new query on every call, even when nothing has changed.
        gridCursor = ChannelData.getChannelCursor();

        // On the first call, from onCreateView, there is no adapter yet; the cursor reaches it
        // through the constructor instead.
        if (gridAdapter != null) {
            // changes underlying cursor, don't create a new adapter if we don't have to
            gridAdapter.changeCursor(gridCursor);
        }

        // if no podcasts found, display entire view to nudge user towards searching for podcasts
        if (gridCursor.getCount() == 0) {
            podcastEmptyLayout.setVisibility(View.VISIBLE);
            // INVISIBLE hides the grid but keeps its layout space.
            swipeRefreshLayout.setVisibility(View.INVISIBLE);
        } else {
            podcastEmptyLayout.setVisibility(View.INVISIBLE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // When in two-pane layout, set the listview to highlight the selected list item
        // (We do this during onStart because at the point the listview is available.)

        Fragment episodesFragment = getFragmentManager().findFragmentById(R.id.episodes_fragment);

        // An episodes fragment in the layout means the two-pane layout, where only one channel can
        // be chosen at a time.
        if (episodesFragment != null) {
            podcast_gridview.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        }
    }
    @Override
    public void onResume() {
        // The message sent below comes back through mUpdateReceiver, so each resume re-queries the
        // channel list.
        super.onResume();

        // fetch saved podcasts and update adapter on resume
        Utils.sendUpdatePodcastMessage(getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the grid reference is cleared here; the receiver stays registered until onDestroy.
        podcast_gridview = null;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so broadcasts stop reaching this fragment once
        // it is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.podcast_action_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //Menu item selection from action bar
        switch (item.getItemId()) {

            //update podcast episodes in all channels
            case R.id.refresh_podcast:
                Log.v(TAG, "refresh podcasts");
                startUpdate();
                return true;

            default:
                // Items this fragment does not handle go to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    private void startUpdate() {
        // Updater's static updateInProgress flag keeps a swipe or menu tap from starting a second
        // run while one is going.
        if (!Updater.updateInProgress) {
            Toast.makeText(getActivity().getApplicationContext(), "Update started...", Toast.LENGTH_LONG).show();
            Updater.updateAll(getContext());
            // The swipe spinner is hidden right after the update starts, not when the update
            // finishes.
            swipeRefreshLayout.setRefreshing(false);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "An update is already in progress.", Toast.LENGTH_LONG).show();
        }
    }
}
