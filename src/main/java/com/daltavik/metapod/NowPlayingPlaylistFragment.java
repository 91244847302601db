/*
 * Shows the current playlist in a ListView and keeps it in step with the stored playlist, with a
 * sliding panel that holds the sort order, playback speed, continuous play and
 * delete-after-listening settings, all saved in the "metapod_settings" preferences. updatePlaylist
 * is the one refresh path: it reads the stored sort order, fetches a new cursor and either creates
 * the adapter or swaps its cursor, and broadcasts, sort changes, selection changes and menu
 * actions all call it. onResume registers the broadcast receiver and binds the adapter and list
 * listeners through initializePlaylistData, and onPause unregisters the receiver. A long press
 * starts a multi-select action mode whose delete action removes episodes in background tasks, and
 * a tap starts playback through the activity's media controller. The options menu rebuilds the
 * playlist from all downloaded episodes or from channels picked in a dialog, or clears it.
 */
package com.daltavik.metapod;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class NowPlayingPlaylistFragment extends Fragment {
    private static final String TAG = "PlaylistFragment";

    // ListView containing all the playlist items
    private ListView playlistListView;
    /**
     * Stays null until the first updatePlaylist call creates it; later calls only swap its cursor,
     * so updatePlaylist must run before the adapter is handed to the ListView.
     */
    private PlaylistAdapter adapter;
    /**
     * Used only in onCreate for the group lookup and the default group; every other PlaylistData
     * call in this class is static.
     */
    private final PlaylistData playlistData = new PlaylistData();
    /**
     * Kept as a field because the fade click listener reads it after onCreateView has returned.
     */
    private SlidingUpPanelLayout slidingUpPanelLayout;

    public NowPlayingPlaylistFragment() {
        this.adapter = null;
    }

    // refreshes the playlist when a download completes or a playlist update is requested
    private final BroadcastReceiver mUpdatePlaylistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The command is read as "name=value" and only the part before the first '=' is
            // tested, with contains, so "set_download_complete=42" gives "set_download_complete";
            // both matching names cause the same refresh.
            String message = intent.getStringExtra("command");
            if (message != null) {
                StringTokenizer tokens = new StringTokenizer(message, "=");
                String type = tokens.nextToken();
                if (type.contains("set_download_complete")) {
                    updatePlaylist();
                } else if (type.contains("update_playlist")) {
                    updatePlaylist();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true);

        // Checked marks are cleared only on a fresh start; when the fragment is rebuilt from saved
        // state they are kept.
        if (savedInstanceState == null) {
            // just starting up
            PlaylistData.clearChecked();
        }
        // sanity check
        if (playlistData.getPlaylistGroupName(1L) == null) {
            // no playlist groups. Add default group
            playlistData.addPlaylistGroup("Default");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The same file and mode are used for every setting read and written here.
        SharedPreferences settings = getActivity().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.playlist_tab, container, false);

        slidingUpPanelLayout = (SlidingUpPanelLayout) view.findViewById(R.id.playlist_sliding_layout);

        playlistListView = (ListView) view.findViewById(R.id.playlist_listview);
        final ImageView expand_image_view = (ImageView) view.findViewById(R.id.expandImageView);

        Spinner playlistSortSpinner = (Spinner) view.findViewById(R.id.sort_spinner);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> playlistSpinnerAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.playlist, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> playlistSortSpinnerAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.sort_modes, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        playlistSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        playlistSortSpinner.setAdapter(playlistSortSpinnerAdapter);
        // The stored order is a spinner position, and the listener below writes back whatever
        // position is picked, so the entries of sort_modes must stay in the same order as the
        // order values that getPlaylistCursor reads.
        playlistSortSpinner.setSelection(PlaylistData.getPlaylistOrder(getContext()));
        playlistSortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {
                String item = parentView.getItemAtPosition(position).toString();
                // Saved before updatePlaylist, which reads the order back from the preferences.
                PlaylistData.setPlaylistOrder(getContext(), position);
                updatePlaylist();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        DiscreteSeekBar playback_speed_seekbar = (DiscreteSeekBar) view.findViewById(R.id.playback_speed_seekbar);
        // The speed control is only wired on Android M (API 23) and later; on older versions the
        // bar is hidden with INVISIBLE, which keeps its space in the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Stored as a percentage, so 100 is normal speed and the default when nothing has been
            // saved.
            int playback_speed = settings.getInt("playback_speed", 100); // percentage

            // With the identity transformer below, the indicator shows the raw progress, such as
            // "150%".
            playback_speed_seekbar.setIndicatorFormatter("%d%%");
            // The range is set before the progress, which the bar keeps within its range.
            playback_speed_seekbar.setMax(200);
            // With max 200 and min 50 the user can pick from half speed up to double speed.
            playback_speed_seekbar.setMin(50);
            playback_speed_seekbar.setProgress(playback_speed);
            playback_speed_seekbar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
                @Override
                public int transform(int value) {
                    return value;
                }
            });
            // Only onStopTrackingTouch saves anything, so dragging the bar writes the preference
            // and changes the speed once, when the finger is lifted.
            playback_speed_seekbar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar discreteSeekBar, int progress, boolean fromUser) {
                    Log.e(TAG, "progress changed fromUser=" + fromUser + " progress=" + progress);
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar discreteSeekBar) {

                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar discreteSeekBar) {
                    // A bar left at 150 stores 150 and passes 1.5f as the playback speed.
                    int progress = discreteSeekBar.getProgress();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        SharedPreferences settings = getActivity().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("playback_speed", progress);
                        editor.apply();
                        // Dividing by 100f turns the percentage into a rate, so 75 becomes 0.75f.
                        Utils.updatePlaybackSpeed(getContext(), progress / 100f);
                    } else {
                        Toast.makeText(getActivity(), "This feature is only available in Android M and later.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            playback_speed_seekbar.setVisibility(View.INVISIBLE);
        }

        CheckBox continuousPlayCheckBox = (CheckBox) view.findViewById(R.id.continuous_play_checkbox);

        // get current state of continuous play from the preferences
        boolean continuousPlayEnabled = settings.getBoolean("continuous_play", false);

        if (continuousPlayCheckBox != null) {
            // The box is set before its listener is attached, so loading the saved state doesn't
            // write it back.
            if (!continuousPlayEnabled) {
                continuousPlayCheckBox.setChecked(false);
            } else {
                continuousPlayCheckBox.setChecked(true);
            }

            continuousPlayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // If the fragment is no longer attached to an activity, the change is not
                    // saved.
                    Activity activity = getActivity();
                    if (activity != null) {
                        SharedPreferences settings = activity.getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        if (isChecked) {
                            Log.i(TAG, "continuous_play <-- true");
                            editor.putBoolean("continuous_play", true);
                        } else {
                            Log.i(TAG, "continuous_play <-- false");
                            editor.putBoolean("continuous_play", false);
                        }
                        // apply writes the preference in the background, so the method returns
                        // without waiting for the disk.
                        editor.apply();
                    }
                }
            });
        }

        CheckBox deleteAfterCheckBox = (CheckBox) view.findViewById(R.id.delete_after_checkbox);

        // get current state of delete after listening from the preferences
        boolean deleteAfterListeningEnabled = settings.getBoolean("delete_after_key", false);

        if (deleteAfterCheckBox != null) {
            // Set before the listener is attached, so the initial state causes no write.
            if (!deleteAfterListeningEnabled) {
                deleteAfterCheckBox.setChecked(false);
            } else {
                deleteAfterCheckBox.setChecked(true);
            }

            deleteAfterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Null check keeps a detached fragment from touching the preferences.
                    Activity activity = getActivity();
                    if (activity != null) {
                        SharedPreferences settings = getActivity().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        if (isChecked) {
                            Log.i(TAG, "delete_after_key <-- true");
                            editor.putBoolean("delete_after_key", true);
                        } else {
                            Log.i(TAG, "delete_after_key <-- false");
                            editor.putBoolean("delete_after_key", false);
                        }
                        editor.apply();
                    }
                }
            });
        }


        // A tap on the faded area above the panel collapses it.
        slidingUpPanelLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Only the EXPANDED and COLLAPSED states change anything; during other states,
                // such as dragging, the arrow icon stays as it is.
                switch(newState) {
                    case EXPANDED:
                        // The arrow points up while the panel is open and down while it is closed.
                        expand_image_view.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_expand_less_black_24dp, null));
                        break;
                    case COLLAPSED:
                        expand_image_view.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_expand_more_black_24dp, null));
                        Utils.sendUpdateEpisodeListMessage(getContext());  // let the other listening tabs know to update as well
                        break;
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver listens for the "custom-event-name" action only between onResume and
        // onPause, so updates sent while paused are missed; initializePlaylistData then reloads
        // the list on the next resume.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdatePlaylistReceiver, new IntentFilter("custom-event-name"));
        this.initializePlaylistData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered here to match the registration in onResume.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mUpdatePlaylistReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView assigns it again when a new view is made.
        playlistListView = null;
        // Hides this fragment's options items once its view is gone.
        setMenuVisibility(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.nowplaying_playlist_actionitems, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true below; ids not listed fall through to the default case.
        switch (item.getItemId()) {
            case R.id.add_channel_to_playlist_item: {
                Log.v(TAG, "add_channel_to_playlist_item item selected");
                // Opens the channel picker; the playlist only changes if the dialog's OK button is
                // pressed.
                PromptForChannel();
                break;
            }
            case R.id.add_to_playlist_item: {
                Log.v(TAG, "add_to_playlist_item item selected");

                // add all downloaded episodes to a cleared playlist
                PlaylistData.clearPlaylist();
                // Because the playlist is cleared first, this replaces the playlist instead of
                // adding to it.
                PlaylistData.addAllDlEpisodesToPlaylist();
                updatePlaylist();
                break;
            }
            case R.id.clear_playlist_item: {
                Log.v(TAG, "clear_playlist_item item selected");
                // updatePlaylist then loads the now empty playlist into the list.
                PlaylistData.clearPlaylist();
                updatePlaylist();
                break;
            }
            default:
                // Unhandled items go to the superclass, which decides the return value.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Runs on every onResume, so the adapter and all list listeners are set again each time;
     * updatePlaylist comes first so the adapter is not null when it is set.
     */
    private void initializePlaylistData() {
        // get current playlist and set the adapter for the listview data
        updatePlaylist();
        playlistListView.setAdapter(adapter);
        // In this mode a long press starts the contextual action bar handled by the
        // MultiChoiceModeListener below.
        playlistListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        playlistListView.setItemsCanFocus(false);  // must be false to allow selection

        playlistListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                Log.i(TAG, "onItemCheckedStateChanged position=" + position + " mode=" + mode + " id=" + id + " checked=" + checked);
                // The title shows the count of checked rows, such as "3X" for three.
                final int checkedCount = playlistListView.getCheckedItemCount();
                mode.setTitle(checkedCount + "X");
                // The row id, which is the playlist id, is cast to int before the adapter records
                // the change, and the list is then reloaded so the rows redraw.
                adapter.toggleSelection((int)id, checked);
                updatePlaylist();
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                boolean retval = false;
                // Respond to clicks on the actions in the CAB
                switch (item.getItemId()) {
                    case R.id.menu_delete:
                        Log.i(TAG, "Delete selected items count=" + playlistListView.getCheckedItemCount());
                        // Each checked row gets its own background task on the thread pool, so
                        // deletions can run at the same time and each shows its own toast and
                        // refresh.
                        for (int i = 0; i <= playlistListView.getAdapter().getCount(); i++) {
                            if (playlistListView.isItemChecked(i)) {
                                // The playlist id is read here, on the main thread, because
                                // mode.finish() below clears the checked rows before the tasks
                                // run.
                                final long pl_id = playlistListView.getItemIdAtPosition(i);
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... v) {

                                        // The playlist id is mapped to its episode id, and the
                                        // episode is removed by that id.
                                        final int ep_id = PlaylistData.getEpIdFromPlaylistId((int) pl_id);
                                        Log.v(TAG, "Delete pl_id=" + pl_id + " ep_id=" + ep_id);
                                        EpisodeData.removeEpisode(ep_id, getContext());

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void x) {
                                        Toast.makeText(getContext(), "Episode deleted", Toast.LENGTH_SHORT).show();
                                        // Runs on the main thread once this one deletion is done.
                                        updatePlaylist();
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                        // Finishing the mode calls onDestroyActionMode, which clears the stored
                        // checks.
                        mode.finish(); // Action picked, so close the CAB
                        retval = true;
                        break;
                    // Cancel closes the action bar without deleting anything.
                    case R.id.menu_cancel:
                        mode.finish();
                        updatePlaylist();
                        break;
                }
                return retval;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.playlist_context_menu, menu);
                // Reloads the list when the action mode starts.
                updatePlaylist();
                mode.setSubtitle("items selected");
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the action menu was not changed.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs however the mode ends, by an action, by cancel or by back, so stored checks
                // never outlive the action bar.
                PlaylistData.clearChecked();
                updatePlaylist();
            }
        });

        playlistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "NowPlayingPlaylistFragment:onListItemClick pl_id=" + id + " position=" + position);

                // -1 means the playlist id has no episode; then nothing is played and only the
                // update message is sent.
                final int ep_id = PlaylistData.getEpIdFromPlaylistId((int)id);
                if (ep_id != -1) {
                    // The media id passed is the playlist id as text, not the episode id.
                    getActivity().getMediaController().getTransportControls().playFromMediaId(String.valueOf(id), null);
                    // The episode id, not the playlist id, is saved as the current podcast.
                    PlaylistData.setCurrentPodcast(getContext(), ep_id);
                    Utils.sendUpdatePlaylistMessage(getContext());
                } else {
                    Utils.sendUpdatePlaylistMessage(getContext());
                }
            }
        });
    }

    /**
     * Gets a new cursor in the stored sort order each time it is called; the first call makes the
     * adapter and later calls swap its cursor.
     */
    private void updatePlaylist() {
        int order = PlaylistData.getPlaylistOrder(getContext());
        Cursor cursor = PlaylistData.getPlaylistCursor(order);

        if (adapter == null) {
            adapter = new PlaylistAdapter(getActivity(), cursor);
        } else {
            adapter.changeCursor(cursor);
        }
    }

    private void PromptForChannel() {

        // Titles are added in the same order as chIdList, so dialog row i stands for channel
        // chIdList[i]; the OK button relies on that.
        final List<String> listItems = new ArrayList<>();

        // get all channels
        final int[] chIdList = ChannelData.getChanIdList();
        for (int chId : chIdList) {
            listItems.add(ChannelData.getChannelTitle(chId));
        }

        // No channels gives an empty array, and the dialog shows no rows.
        final CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);

        // dialog and buttons
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle("Select channels")
                .setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
                    // Left empty because the checked rows are read from the dialog's ListView when
                    // OK is pressed.
                    @Override
                    public void onClick(DialogInterface dialog, final int indexSelected, boolean isChecked) {

                    }
                })
                // just to get the View
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.select_all, null)
                .create();

        // Click listeners are attached only after the dialog is shown, because before that
        // getButton has no button to return; listeners set this way don't close the dialog by
        // themselves.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface d) {
                Button positive_button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                // set onClick listeners here, so we can then dismiss
                // (or not) on click
                positive_button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // OK replaces the playlist: it is cleared and then the downloaded episodes
                        // of each checked channel are added, so pressing OK with nothing checked
                        // leaves an empty playlist.
                        ListView lv = dialog.getListView();
                        PlaylistData.clearPlaylist();
                        for (int i = 0; i < items.length; i++) {
                            if (lv.isItemChecked(i)) {
                                // add episodes for each checked channel to the playlist
                                PlaylistData.addChannelDlEpisodesToPlaylist(chIdList[i]);
                            }
                        }
                        updatePlaylist();
                        dialog.dismiss();

                    }
                });
                // Cancel only closes the dialog; the playlist is not touched.
                Button negative_button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                // set onClick listeners here, so we can then dismiss
                // (or not) on click
                negative_button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });

                // One button both selects and clears every row; its current label decides which it
                // does.
                final Button neutral_button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                // set onClick listeners here, so we can then dismiss
                // (or not) on click
                neutral_button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // If the label holds the select_all text, every row is checked and the
                        // label changes to unselect_all; otherwise every row is cleared and the
                        // label changes back.
                        if (neutral_button.getText().toString().contains(getString(R.string.select_all))) {
                            ListView list = dialog.getListView();
                            for (int i = 0; i < list.getCount(); i++) {
                                list.setItemChecked(i, true);
                            }
                            neutral_button.setText(R.string.unselect_all);
                        } else {
                            ListView list = dialog.getListView();
                            for (int i = 0; i < list.getCount(); i++) {
                                list.setItemChecked(i, false);
                            }
                            neutral_button.setText(R.string.select_all);
                        }
                    }
                });

            }
        });

        dialog.show();
    }
}
