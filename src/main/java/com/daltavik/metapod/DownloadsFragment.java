/*
 * Shows the download queue as a list, with a sliding panel that holds a throughput graph and two
 * checkbox settings. onCreateView finds the views and reads and writes the "metapod_settings"
 * preferences. It also builds a DownloadsAdapter over a cursor from DownloadData and registers a
 * local broadcast receiver, which onDestroyView unregisters. The receiver takes the "command"
 * extra of "custom-event-name" broadcasts and reacts by re-querying the queue and toggling the
 * empty-queue placeholder against the list layout. onResume starts a handler loop that plots the
 * download rate, and onPause stops it. Tapping an entry, with or without a confirmation dialog,
 * ends in removeEpisodeFromDownloadQueue, which may also cancel the running download.
 */
package com.daltavik.metapod;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Random;
import java.util.StringTokenizer;

public class DownloadsFragment extends Fragment {
    private static final String ARG_POSITION = "position";
    private static final String TAG = "DownloadsFragment";

    View view;

    private CheckBox saveOnSD;
    private CheckBox wifibypass;
    Context mContext;
    /**
     * Running value that getRandom moves by up to 0.25 either way per call, starting from 2.
     */
    double mLastRandom = 2;
    Random mRand = new Random();
    private DownloadsAdapter adapter = null;
    private Cursor cursor;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    private RelativeLayout download_fragment_layout;
    private LinearLayout queueEmpty;
    private Runnable mGraphTimer;
    /**
     * X coordinate of the newest graph point; each timer tick adds 1 before plotting, so the first
     * point lands at x = 6.
     */
    private double graphLastXValue = 5d;
    private ListView downloads_listview;
    LineGraphSeries<DataPoint> series;
    SharedPreferences settings;
    /**
     * Both handlers use the looper of the thread that creates the fragment. mHandler drives the
     * graph loop and mBypassHandler the wifi bypass timeout, so each can be cancelled without
     * touching the other.
     */
    private final Handler mHandler = new Handler();
    private final Handler mBypassHandler = new Handler();
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // This is called when the broadcast is received
        @Override
        public void onReceive(Context context, Intent intent) {
            // The case is chosen by the text up to the first '=', or by the whole string if it has
            // no '='.
            String message = intent.getStringExtra("command");
            StringTokenizer tokens = new StringTokenizer(message, "=");
            String type = tokens.nextToken();
            // A fresh cursor is fetched before the switch so the empty-queue check below sees the
            // current queue; it is closed after the switch.
            Cursor queue = DownloadData.getDownloadCursor();

            switch (type) {
                case "update_download_list":
                case "update_download_progress":
                    updateDownloadList();
                    break;
                case "set_download_complete":
                    // moveToFirst is true only when the queue has at least one row, so a non-empty
                    // queue shows the list and hides the placeholder, and an empty one does the
                    // reverse.
                    if (queue.moveToFirst()) {
                        queueEmpty.setVisibility(View.INVISIBLE);
                        download_fragment_layout.setVisibility(View.VISIBLE);
                    } else {
                        queueEmpty.setVisibility(View.VISIBLE);
                        download_fragment_layout.setVisibility(View.INVISIBLE);
                    }
                    updateDownloadList();
                    break;
                case "update_advdl_controls":
                    // The bypass checkbox is usable only while the wifi-only setting is true,
                    // which is also its default here.
                    SharedPreferences settings = getContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    wifibypass.setEnabled(settings.getBoolean("wifi_only_downloads_setting_key", true));
                default:
                    break;
            }
            // Only this temporary cursor is closed here; the adapter's cursor is replaced
            // separately by updateDownloadList.
            queue.close();
        }
    };


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.download_fragment_actionitems, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            case R.id.clear_all_downloads:
                Log.v(TAG, "clear_all_downloads item selected");
                // The list is not re-queried directly here; refreshing it relies on the update
                // message sent next.
                DownloadData.clearDownloadList();
                Utils.sendUpdateDownloadListMessage(getContext());
                break;

            default:
                // Items not handled here are passed to the superclass, and its result is returned.
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached so the checkbox listeners can reach the preferences.
        mContext = getContext();
        setHasOptionsMenu(true);
    }

    /**
     * Turns the wifi bypass off once its timeout expires. It stores false, then unticks the
     * checkbox. wifibypass stays null until onCreateView has run.
     */
    private Runnable bypassRunnable = new Runnable() {
        @Override
        public void run() {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("wifi_bypass_enabled", false);
            editor.apply();
            if (wifibypass != null)
                wifibypass.setChecked(false); //set it to false if, it hasn't been already
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // This field is also read by bypassRunnable and the list click listener, so both depend on
        // onCreateView having run first.
        settings = getContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
        // A single editor is shared by the "stop asking" checkbox of every removal dialog this
        // view opens.
        final SharedPreferences.Editor editor = settings.edit();

        View download_view = inflater.inflate(R.layout.downloads_fragment, container, false);
        queueEmpty = (LinearLayout) download_view.findViewById(R.id.queueEmptyLayout);
        downloads_listview = (ListView) download_view.findViewById(R.id.downloads_listview);
        download_fragment_layout = (RelativeLayout) download_view.findViewById(R.id.download_fragment_layout);
        slidingUpPanelLayout = (SlidingUpPanelLayout) download_view.findViewById(R.id.download_sliding_layout);
        final ImageView expandImageView = (ImageView) download_view.findViewById(R.id.expandImageView);
        wifibypass = (CheckBox) download_view.findViewById(R.id.wifibypass);
        saveOnSD = (CheckBox) download_view.findViewById(R.id.saveOnSD);


        if (!settings.getBoolean("wifi_only_downloads_setting_key", true)) {
            wifibypass.setEnabled(false);
        }

        // Tapping the faded area outside the panel collapses it.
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
                // Collapsing swaps the arrow icon and asks for a list update, while expanding only
                // swaps the icon. Any other panel state changes nothing.
                switch (newState) {
                    case COLLAPSED:
                        expandImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_expand_more_black_24dp, null));
                        Utils.sendUpdateDownloadListMessage(getContext());
                        break;
                    case EXPANDED:
                        expandImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_expand_less_black_24dp, null));
                        break;
                }
            }
        });

        // The stored state is restored before the listener is attached, so this setChecked neither
        // writes the preference again nor starts a timeout.
        boolean wifi_bypass_enabled = settings.getBoolean("wifi_bypass_enabled", false);
        wifibypass.setChecked(wifi_bypass_enabled);
        wifibypass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences settings = mContext.getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("wifi_bypass_enabled", isChecked);
                editor.apply();

                // Any change drops a pending timeout; only ticking schedules a new one. Unticking has
                // already stored false above.
                mBypassHandler.removeCallbacks(bypassRunnable);
                if (isChecked) {
                    // Each tick restarts the 60000 ms timeout, so the bypass turns itself off one
                    // minute after the most recent tick.
                    mBypassHandler.postDelayed(bypassRunnable, 60000);
                }
            }
        });


        // The SD checkbox is shown and wired only when Utils reports an SD card; otherwise it
        // keeps the visibility set in the layout.
        boolean isSDPresent = Utils.isSDCardAVailable(getContext());
        if (isSDPresent) {
            saveOnSD.setVisibility(View.VISIBLE);

            // The stored value (default false) is copied into the checkbox before its listener
            // exists, so restoring it writes nothing.
            if (settings.getBoolean("save_on_sd_key", false) == false) {
                saveOnSD.setChecked(false);
            } else {
                saveOnSD.setChecked(true);
            }

            saveOnSD.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    SharedPreferences settings = mContext.getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("save_on_sd_key", isChecked);
                    editor.apply();
                }
            });
        }

        // Only one of the two views is hidden at this point; the other keeps its layout visibility
        // until the receiver or a removal sets both.
        cursor = DownloadData.getDownloadCursor();
        if (cursor.moveToFirst()) {
            queueEmpty.setVisibility(View.INVISIBLE);
        } else {
            download_fragment_layout.setVisibility(View.INVISIBLE);
        }
        adapter = new DownloadsAdapter(getActivity(), cursor);
        downloads_listview.setAdapter(adapter);

        // id is the adapter's row id for the tapped item. It is cast to int and passed on as a
        // download-queue id.
        downloads_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                Log.i(TAG, "download_list: onListItemClick id=" + id);

                // The prompt is on by default.
                boolean isPromptOnRemove = settings.getBoolean("remove_download_item_prompt", true);

                if (isPromptOnRemove) {
                    View checkBoxView = View.inflate(getActivity(), R.layout.checkbox, null);
                    CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Log.i(TAG, "isChecked=" + isChecked);
                            // The inverse of the box is stored and applied as soon as it is
                            // ticked, even if the user then answers No. Ticking it therefore makes
                            // later taps remove the entry without a dialog.
                            editor.putBoolean("remove_download_item_prompt", !isChecked);
                            editor.apply();
                        }
                    });
                    checkBox.setText(R.string.stop_asking);
                    new AlertDialog.Builder(getContext())
                            .setTitle("Confirmation")
                            .setView(checkBoxView)
                            .setMessage("Remove this episode from the download queue?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removal happens only on the positive button; the negative
                                    // button just dismisses the dialog.
                                    removeEpisodeFromDownloadQueue((int) id);
                                }
                            })

                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                } else
                    removeEpisodeFromDownloadQueue((int) id);
            }
        });

        downloads_listview.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                Log.i(TAG, "onItemCheckedStateChanged position=" + position + " mode=" + mode + " id=" + id + " checked=" + checked);
                // The title shows how many rows are checked, for example "3X" with three rows
                // selected.
                final int checkedCount = downloads_listview.getCheckedItemCount();
                mode.setTitle(checkedCount + "X");
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean retVal = false;
                switch (item.getItemId()) {
                    case R.id.menu_delete:
                        Log.i(TAG, "Delete selected items");

                        // menu_delete only closes the action mode and reports the click as
                        // handled; any other item returns false.
                        mode.finish();
                        retVal = true;
                        break;

                    default:
                        retVal = false;
                        break;
                }
                return retVal;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.playlist_context_menu, menu);
                mode.setSubtitle("items selected");
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework that the menu was not changed.
                return false;
            }
        });

        GraphView graph = (GraphView) download_view.findViewById(R.id.graph);
        series = new LineGraphSeries<>();
        // The X window is fixed at 0 to 40. The timer appends with maxDataPoints 40 and scrolling
        // on, so the view follows the newest points.
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(0);
        graph.getViewport().setMaxX(40);
        graph.getGridLabelRenderer().setVerticalAxisTitle("kb/s");
        graph.getGridLabelRenderer().setSecondScaleLabelVerticalWidth(null);
        graph.getGridLabelRenderer().setHumanRounding(true);
        graph.addSeries(series);
        graph.setTitle("Throughput");
        GridLabelRenderer glr = graph.getGridLabelRenderer();
        glr.setHorizontalLabelsVisible(false);
        glr.setPadding(50);
        // This is registered per view and unregistered in onDestroyView, because the receiver
        // touches views found in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("custom-event-name"));

        return download_view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private double getRandom() {
        // Each call adds a uniform value in [-0.25, 0.25). For example, a draw of 0.7 gives 0.7 *
        // 0.5 - 0.25 = 0.1, so 2 becomes 2.1.
        return mLastRandom += mRand.nextDouble() * 0.5 - 0.25;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new runnable is built on each resume. It reposts itself every 200 ms after a first
        // delay of 1000 ms. Each run plots DownloadData.getDlRate as the next point.
        mGraphTimer = new Runnable() {
            @Override
            public void run() {
                graphLastXValue += 1d;
                series.appendData(new DataPoint(graphLastXValue, DownloadData.getDlRate(getContext())), true, 40);

                mHandler.postDelayed(this, 200);
            }
        };
        mHandler.postDelayed(mGraphTimer, 1000);
        // Re-queries the list so that it matches the queue when the fragment returns to the
        // foreground.
        updateDownloadList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides this fragment's menu items once its view is gone.
        setMenuVisibility(false);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onPause() {
        // Removing the runnable built in the latest onResume stops the self-reposting loop;
        // without this it would keep running while paused.
        mHandler.removeCallbacks(mGraphTimer);
        super.onPause();
    }

    /**
     * dl_id is a download-queue row id, which DownloadData maps to the episode id used in all
     * later steps.
     */
    private void removeEpisodeFromDownloadQueue(int dl_id) {

        int ep_id = DownloadData.getEpisodeId(dl_id);

        if (DownloadData.removeEpisodeFromDownloadQueue(ep_id)) {
            Log.i(TAG, "Removed ep_id=" + ep_id + " from the download list");
        } else
            Log.i(TAG, "Could not remove ep_id=" + ep_id + " from the download list");

        // The shared download task is cancelled only if one exists and this episode's status is
        // DOWNLOADING, so removing a queued but inactive entry leaves the current download
        // running.
        if (DownloadMonitor.getInstance().downloadTask != null) {
            int state = EpisodeData.getDownloadStatus(ep_id);
            Log.e(TAG, "State=" + state + " for ep_id=" + ep_id);
            // status 2: the episode is currently downloading
            if (state == EpisodeData.DOWNLOADING) {
                Log.e(TAG, "User removed an episode that's downloading, cancel that download");
                DownloadMonitor.getInstance().downloadTask.cancel(true);
            } else
                Log.e(TAG, "Removed file that was not downloading, no need to reset download task");
        }
        // The status is reset to NOT_DOWNLOADED whether or not the queue removal succeeded.
        EpisodeData.setDownloadStatus(getContext(), ep_id, EpisodeData.NOT_DOWNLOADED);
        Utils.sendUpdateDownloadListMessage(getContext());
        // A fresh cursor decides the placeholder and list visibility after the removal, then is
        // closed.
        Cursor c = DownloadData.getDownloadCursor();
        if (c.moveToFirst()) {
            queueEmpty.setVisibility(View.INVISIBLE);
            download_fragment_layout.setVisibility(View.VISIBLE);
        } else {
            queueEmpty.setVisibility(View.VISIBLE);
            download_fragment_layout.setVisibility(View.INVISIBLE);
        }
        c.close();
    }

    private void updateDownloadList() {
        // adapter is null until onCreateView has run, so calls made earlier do nothing. Otherwise
        // the adapter gets a freshly queried cursor, and the field keeps the latest one.
        if (adapter != null) {
            cursor = DownloadData.getDownloadCursor();
            adapter.changeCursor(cursor);
        }
    }
}
