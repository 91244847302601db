/*
 * Shows one channel's episodes in a list and lets the user search, filter, sort and change
 * per-channel settings from a sliding panel. onCreateView builds everything: it queries an episode
 * cursor for chan_id, loads each stored setting from ChannelData into its widget, and attaches
 * listeners that write changes straight back to ChannelData. The list itself is re-queried only on
 * a search, on clearing a search, or when an "update_episode_list" command reaches the local
 * broadcast receiver registered in onCreate and removed in onDestroy. The cursor, the adapter and
 * the search-results bar are shared by these paths, and the bar's visibility decides whether a
 * re-query keeps the search term. chan_id survives recreation through the saved instance state.
 */
package com.daltavik.metapod;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Arrays;
import java.util.StringTokenizer;

public class EpisodesFragment extends Fragment {
    private static final String TAG = "EpisodesFragment";
    /**
     * The cursor the adapter currently shows; the search button, the clear button and the
     * broadcast receiver each replace it and pass the new one to the adapter with changeCursor.
     */
    private Cursor cursor;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    /**
     * Stays null until onCreateView runs, which is why the broadcast receiver checks it before
     * re-querying.
     */
    private EpisodeAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EditText searchEditText;
    /**
     * Holds the active search term, which the receiver reads back so that a refresh repeats the
     * same search.
     */
    private EditText searchResultsEditText;
    /**
     * Visible only while a search is applied: the search button shows it and the clear button
     * hides it, and the receiver treats VISIBLE as meaning a search is active.
     */
    private LinearLayout searchResultsLayout;
    private static final int STREAM_EPISODES = 1;
    private static final int DOWNLOAD_EPISODES = 2;
    private LinearLayout podcastPrioLayout;
    private Spinner autoPruneOverride;
    private CheckBox overrideAutoDownload;
    private CheckBox overrideAutoDelete;
    private static int selected_ep_id = 0;

    // Channel row ID in database
    public int chan_id = 1;
    /**
     * Bundle key for chan_id; onSaveInstanceState writes it and onCreate reads it, so both must
     * use this same constant.
     */
    private static final String CURRENT_CHAN_ID = "playerLevel";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is tied to the fragment's lifetime, not its view's, so commands can arrive
        // while no view exists; the receiver's null checks cover that case.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("episode-fragment-controls"));

        // Restores the channel before onCreateView queries with it; on first creation chan_id
        // keeps its current value, 1 unless it was assigned.
        if(savedInstanceState != null) {
            Log.i(TAG, "Restoring save instance");
            chan_id = savedInstanceState.getInt(CURRENT_CHAN_ID);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no commands are handled after the fragment
        // is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the text before the first '=' selects the case, so "update_episode_list" and
            // "update_episode_list=x" act the same.
            String message = intent.getStringExtra("command");
            StringTokenizer tokens = new StringTokenizer(message, "=");
            String type = tokens.nextToken();

            // Any other command type is ignored.
            switch(type) {
                case "update_episode_list":
                    // Re-queries with the search term the results bar shows, if any. Nothing
                    // happens before onCreateView has built the adapter and cursor.
                    if (adapter != null && cursor != null) {
                        cursor = EpisodeData.getEpisodeCursor(chan_id, searchResultsLayout.getVisibility()
                                == View.VISIBLE ? searchResultsEditText.getText().toString() : null);
                        adapter.changeCursor(cursor);
                    }
                    break;
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CURRENT_CHAN_ID, chan_id);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The list always starts without a search term, which matches the results bar being
        // hidden.
        cursor = EpisodeData.getEpisodeCursor(chan_id, null);
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.episode_fragment_layout, container, false);
        // Views are looked up once here; the ones kept in fields are also used by listeners and by
        // the broadcast receiver after this method returns.
        CheckBox overrideAppSettings = (CheckBox) rootView.findViewById(R.id.overrideCheckBox);
        overrideAutoDelete = (CheckBox) rootView.findViewById(R.id.autoDelcheckBox);
        overrideAutoDownload = (CheckBox) rootView.findViewById(R.id.autoDownloadcheckBox);
        podcastPrioLayout = (LinearLayout) rootView.findViewById(R.id.podcastPrioLayout);
        searchEditText = (EditText) rootView.findViewById(R.id.episodeSearchEditText);
        final Button searchButton = (Button) rootView.findViewById(R.id.episodeSearchButton);
        searchResultsEditText = (EditText) rootView.findViewById(R.id.episodeSearchResultsEditText);
        final Button searchResultsButton = (Button) rootView.findViewById(R.id.episodeSearchResultsButton);
        searchResultsLayout = (LinearLayout) rootView.findViewById(R.id.search_results_layout);
        slidingUpPanelLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout2);
        final CheckBox listenedToCheckBox = (CheckBox) rootView.findViewById(R.id.listenedToCheckBox);
        final CheckBox hideUndownloadedCheckbox = (CheckBox)rootView.findViewById(R.id.showDownloadedCheckbox);

        /* Inflate the spinners that sets the sorting */
        final Spinner orderSpinner = (Spinner) rootView.findViewById(R.id.orderBySpinner);
        final Spinner sortSpinner = (Spinner) rootView.findViewById(R.id.sortBySpinner);

        final Button listenToEpisodeButton = (Button) rootView.findViewById(R.id.listenToButton);
        final ImageView expandImageView = (ImageView) rootView.findViewById(R.id.expandImageView);

        // Tapping the dimmed area outside the panel collapses it, which in turn runs the COLLAPSED
        // branch below.
        slidingUpPanelLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // The arrow icon follows the panel state. The settings widgets in this method only
                // write to ChannelData and do not touch the cursor, so collapsing the panel is the
                // point where a list refresh is requested.
                switch(newState) {
                    case EXPANDED:
                        expandImageView.setImageDrawable(getContext().getResources().
                                getDrawable(R.drawable.ic_expand_less_black_24dp, null));
                        break;
                    case COLLAPSED:
                        expandImageView.setImageDrawable(getContext().getResources().
                                getDrawable(R.drawable.ic_expand_more_black_24dp, null));
                        Utils.sendUpdateEpisodeListMessage(getContext());
                        break;
                }
            }
        });

        // The episodes list view
        ListView episodesListView = (ListView) rootView.findViewById(R.id.episode_listview);

        // Program the spinner for the podcast priority
        final Spinner podPrioSpinner = (Spinner) rootView.findViewById(R.id.podcastPrioritySpinner);
        ArrayAdapter<CharSequence> prioAdapter = ArrayAdapter.createFromResource(this.getContext(),
                R.array.podcast_priority, android.R.layout.simple_spinner_item);
        prioAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        podPrioSpinner.setAdapter(prioAdapter);

        // Stored priorities 1..3 (LOW to HIGH) are shown at spinner positions 0..2.
        podPrioSpinner.setSelection(ChannelData.getChannelPriority(chan_id) - 1);
        podPrioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String item = parentView.getItemAtPosition(position).toString();

                // Reverses the selection mapping above: position 0 stores priority 1 and position
                // 2 stores 3.
                ChannelData.setChannelPriority(chan_id, position + 1);
            }

            public void onNothingSelected(AdapterView<?> parentView) {}
        });

        // Program the spinner for the auto-prune override
        autoPruneOverride = (Spinner) rootView.findViewById(R.id.autoPruneSpinner);
        ArrayAdapter<CharSequence> pruneSpinnerAdapter = ArrayAdapter.createFromResource(this.getContext(),
                R.array.prune_values, android.R.layout.simple_spinner_item);
        pruneSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        autoPruneOverride.setAdapter(pruneSpinnerAdapter);
        // The stored count 0, 1, 3 or 5 is shown at its position in the spinner.
        autoPruneOverride.setSelection(Arrays.asList(0, 1, 3, 5).indexOf(ChannelData.getChannelPrune(chan_id)));

        autoPruneOverride.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                int prune_num;
                String item = parentView.getItemAtPosition(position).toString();
                // Maps positions 0 to 3 to the counts 0, 1, 3 and 5, the reverse of the lookup
                // above; for example, position 2 stores 3. Any other position stores 0.
                switch(position) {
                    case 0:
                        prune_num = 0;
                        break;
                    case 1:
                        prune_num = 1;
                        break;
                    case 2:
                        prune_num = 3;
                        break;
                    case 3:
                        prune_num = 5;
                        break;
                    default:
                        prune_num = 0;
                }

                ChannelData.setChannelPrune(chan_id, prune_num);
            }

            public void onNothingSelected(AdapterView<?> parentView) {}
        });

        // Programming for checkbox to select whether to display un-listened episodes only or not
        listenedToCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the whole bitmask, so only this checkbox's bit changes and the other
                // filter bit is kept.
                int filter = ChannelData.getEpisodeFilter(chan_id);

                // -1 means the channel has no filter row yet.
                if (filter == -1) {
                    // Starting from 0 matters because -1 has every bit set: an OR would change
                    // nothing, and an AND-NOT would leave all the other bits on.
                    filter = 0;
                }

                // For example, with filter 0, ticking gives just the HIDE_LISTENEDTO bit, and
                // unticking clears only that bit.
                if (isChecked) {
                    filter = (filter | PodcastDatabaseHelper.CHANNEL_FILTER_HIDE_LISTENEDTO);
                } else {
                    filter = (filter & (~PodcastDatabaseHelper.CHANNEL_FILTER_HIDE_LISTENEDTO));
                }

                // This only stores the filter; the shown cursor stays the same until the list is
                // re-queried.
                ChannelData.setFilter(chan_id, filter);
            }
        });

        // Programming for checkbox to select whether to display downloaded/non-downloaded items or both
        hideUndownloadedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same bitmask update as the listened-to checkbox, but for the SHOW_DOWNLOADED
                // bit; a failed write is only logged.
                int filter = ChannelData.getEpisodeFilter(chan_id);

                if (filter == -1) {
                    filter = 0;
                }

                if (isChecked) {
                    filter = (filter | PodcastDatabaseHelper.CHANNEL_FILTER_SHOW_DOWNLOADED);
                } else {
                    filter = (filter & (~PodcastDatabaseHelper.CHANNEL_FILTER_SHOW_DOWNLOADED));
                }

                if (!ChannelData.setFilter(chan_id, filter)) {
                    Log.e(TAG, "Could not set filter for chan_id="+chan_id+" filter="+filter);
                }
            }
        });

        // Programming for the button to clear the search results
        searchResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-queries without a term and hides the bar, so later update commands also
                // return to the unsearched list.
                cursor = EpisodeData.getEpisodeCursor(chan_id, null);
                adapter.changeCursor(cursor);
                searchResultsLayout.setVisibility(View.GONE);
            }
        });

        // Programming for searching
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Terms shorter than three characters are rejected with a toast and nothing is
                // queried; for example, "ab" is refused and "abc" searches.
                if (searchEditText.length() < 3) {
                    Toast.makeText(getContext(), "Search terms are are not long enough.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "Search for:" + searchEditText.getText(), Toast.LENGTH_SHORT).show();
                    // The new cursor replaces the list contents at once, and the panel is
                    // collapsed to show them.
                    cursor = EpisodeData.getEpisodeCursor(chan_id, searchEditText.getText().toString());
                    adapter.changeCursor(cursor);
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    // Close the soft keyboard
                    View current_view = getActivity().getCurrentFocus();
                    if (current_view != null) {
                        InputMethodManager inputManager = (InputMethodManager) getActivity().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    // Copying the term into the results bar and showing the bar is what lets the
                    // broadcast receiver repeat this search on later refreshes.
                    searchResultsEditText.setText(searchEditText.getText().toString());
                    searchResultsLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Initial states are set before the listeners are attached, so loading them does not write
        // the same values back to ChannelData; the two checkboxes below follow the same order.
        if (ChannelData.isOverrideEnabled(chan_id)) {
            overrideAppSettings.setChecked(true);
            overrideAutoDelete.setVisibility(View.VISIBLE);
            overrideAutoDownload.setVisibility(View.VISIBLE);
            podcastPrioLayout.setVisibility(View.VISIBLE);
            autoPruneOverride.setVisibility(View.VISIBLE);
        } else {
            overrideAppSettings.setChecked(false);
            overrideAutoDelete.setVisibility(View.GONE);
            overrideAutoDownload.setVisibility(View.GONE);
            podcastPrioLayout.setVisibility(View.GONE);
            autoPruneOverride.setVisibility(View.GONE);
        }
        // Toggling stores the flag and also shows or hides the four per-channel controls, keeping
        // their visibility in step with the stored flag.
        overrideAppSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ChannelData.setOverrideEnabled(chan_id, isChecked);
                if (isChecked) {
                    overrideAutoDelete.setVisibility(View.VISIBLE);
                    overrideAutoDownload.setVisibility(View.VISIBLE);
                    podcastPrioLayout.setVisibility(View.VISIBLE);
                    autoPruneOverride.setVisibility(View.VISIBLE);
                } else {
                    overrideAutoDelete.setVisibility(View.GONE);
                    overrideAutoDownload.setVisibility(View.GONE);
                    podcastPrioLayout.setVisibility(View.GONE);
                    autoPruneOverride.setVisibility(View.GONE);
                }
            }
        });

        if (ChannelData.getChannelAutoDeleteEnabled(chan_id)){
            overrideAutoDelete.setChecked(true);
        } else {
            overrideAutoDelete.setChecked(false);
        }
        overrideAutoDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ChannelData.setChannelAutoDeleteEnabled(chan_id, b);
            }
        });

        if (ChannelData.getChannelAutoDownloadEnabled(chan_id)){
            overrideAutoDownload.setChecked(true);
        } else {
            overrideAutoDownload.setChecked(false);
        }
        overrideAutoDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ChannelData.setChannelAutoDownloadEnabled(chan_id, b);
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.episodelist_swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh indicator is cleared as soon as updateOne returns; the toast is the
                // only sign that the update was started.
                Toast.makeText(getActivity().getApplicationContext(),
                        "Update started...", Toast.LENGTH_LONG).show();
                Updater.updateOne(chan_id, true, getContext());
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The adapter starts on the unsearched cursor queried at the top of this method; later
        // queries swap it out via changeCursor.
        adapter = new EpisodeAdapter(getActivity(), cursor);
        episodesListView.setAdapter(adapter);

        // Program the item selection to bring up or disable the context menu
        episodesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Each tap toggles the row between its info view and its menu with the full
                // summary. Which one is showing is read from the menu's visibility, so the row
                // keeps no other state.
                LinearLayout episode_menu = (LinearLayout) view.findViewById(R.id.episode_menu_bar);
                LinearLayout episode_info = (LinearLayout) view.findViewById(R.id.item_info_layout);
                TextView itemSummary = (TextView) view.findViewById(R.id.item_summary);
                TextView fullEpisodeSummary = (TextView) view.findViewById(R.id.item_full_summary);
                ImageView delete_icon = (ImageView) view.findViewById(R.id.delete_icon);
                ImageView download_icon = (ImageView) view.findViewById(R.id.download_icon);

                if (episode_menu.getVisibility() == View.GONE) {
                    episode_info.setVisibility(View.GONE);
                    episode_menu.setVisibility(View.VISIBLE);
                    fullEpisodeSummary.setVisibility(View.VISIBLE);
                    // The row id is cast to int and used as the episode id. With no downloaded
                    // file, delete is disabled and dimmed to 0.2 while download is enabled at 0.5;
                    // with a file, the two are swapped.
                    if (EpisodeData.episodeFileExists(getActivity(), (int)id) ==
                            EpisodeData.EPISODE_EXISTS_NONE){
                        delete_icon.setEnabled(false);
                        delete_icon.setAlpha(0.2f);
                        download_icon.setEnabled(true);
                        download_icon.setAlpha(0.5f);
                    } else {
                        delete_icon.setEnabled(true);
                        delete_icon.setAlpha(0.5f);
                        download_icon.setEnabled(false);
                        download_icon.setAlpha(0.2f);
                    }
                } else {
                    episode_menu.setVisibility(View.GONE);
                    fullEpisodeSummary.setVisibility(View.GONE);
                    episode_info.setVisibility(View.VISIBLE);
                }
            }
        });

        // Program the functionality for sorting, when both the epispode order and sort by drop items are
        // chosen.  This one runs when the sort item is changed
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String item = parentView.getItemAtPosition(position).toString();
                int items_file = 0;

                // Save the currently selected order value for later, as an artifact of using the same spinner
                // we need to preserve the order entered before resettinging to the date order.
                int order = orderSpinner.getSelectedItemPosition();

                try {

                    // Position 1 loads the title order items; every other position loads the
                    // publication-date items. Replacing the adapter resets the order spinner's
                    // selection, which is why the position read above is restored afterwards.
                    switch(position) {
                        case 1:
                            items_file = R.array.order_items_title;
                            ArrayAdapter<CharSequence> orderSpinnerAdapter = ArrayAdapter.createFromResource(getActivity(),
                                    items_file, android.R.layout.simple_spinner_item);
                            orderSpinner.setAdapter(orderSpinnerAdapter);
                            break;
                        case 0:
                        default:
                            items_file = R.array.order_items_pubdate;
                            orderSpinnerAdapter = ArrayAdapter.createFromResource(getActivity(),
                                    items_file, android.R.layout.simple_spinner_item);
                            orderSpinner.setAdapter(orderSpinnerAdapter);
                    }
                } catch (NullPointerException e) {
                    Log.e(TAG, e.getMessage());
                }
                // Both values are stored as spinner positions; setSelection with animation off
                // puts the saved order back on the new adapter.
                ChannelData.setChannelSort(chan_id, sortSpinner.getSelectedItemPosition());
                ChannelData.setChannelOrder(chan_id, order);
                orderSpinner.setSelection(order, false);
            }

            public void onNothingSelected(AdapterView<?> parentView) {}
        });

        // Program the functionality for the order spinner to save the order item to the ChannelData
        orderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Stores the raw spinner position as the channel order, the same form the initial
                // load below reads.
                ChannelData.setChannelOrder(chan_id, orderSpinner.getSelectedItemPosition());
            }

            public void onNothingSelected(AdapterView<?> parentView) {}
        });

        // Set the select position values from SQL DB
        int sort = ChannelData.getChannelSort(chan_id);

        ArrayAdapter<CharSequence>  orderSpinnerAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.order_items_pubdate, android.R.layout.simple_spinner_item);

        ArrayAdapter<CharSequence> sortSpinnerAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.sort_items, android.R.layout.simple_spinner_item);

        sortSpinner.setAdapter(sortSpinnerAdapter);
        // A stored sort of 1 is kept. Any other value, such as 2 or -1, is forced to 0 in default
        // and falls through into case 0, so the sort spinner only ever gets position 0 or 1.
        switch (sort) {
            case 1:
                orderSpinnerAdapter = ArrayAdapter.createFromResource(getActivity(),
                        R.array.order_items_pubdate, android.R.layout.simple_spinner_item);
                sortSpinner.setSelection(sort, false);
                break;
            default:
                sort = 0;
            case 0:
                sortSpinner.setSelection(sort, false);
                break;
        }
        orderSpinner.setAdapter(orderSpinnerAdapter);
        int order = ChannelData.getChannelOrder(chan_id);

        // In the same way only order 0 or 1 is kept; for example, a stored 4 becomes 0.
        switch(order) {
            case 1:
            case 0:
                break;
            default:
                order = 0;
                break;
        }
        orderSpinner.setSelection(order, false);
        // When the sort listener runs, it rebuilds the order adapter and restores the order
        // position it reads, so the order set just above survives that rebuild.
        sortSpinner.setSelection(sort);

        listenToEpisodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder listenedToDialogBuilder = new AlertDialog.Builder(getActivity());

                listenedToDialogBuilder.setTitle("Confirmation");
                listenedToDialogBuilder.setMessage("Set all episodes as listened-to?");
                listenedToDialogBuilder.setCancelable(true)
                        .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Confirming marks every episode of this channel as listened-to
                                // and then sends an update message so the list reflects it; Cancel
                                // only dismisses the dialog.
                                EpisodeData.setEpisodesListenedTo(chan_id);
                                Utils.sendUpdateEpisodeListMessage(getContext());
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //  Action for 'NO' Button
                                dialog.cancel();
                            }
                        });
                listenedToDialogBuilder.show();
            }
        });

        return rootView;
    }
}
