/*
 * A singleton polls the download queue every five seconds on a Handler and starts at most one
 * episode download at a time. initializeInstance must run before getInstance, which throws
 * otherwise. Each tick reads the first queued row. If the episode's file already exists and
 * overwriting is off, the row is dequeued and marked downloaded. Otherwise any existing file is
 * deleted, and if the Wi-Fi and charging checks pass, the tick sets download_in_progress and posts
 * a DownloadEpisodeTask to the main looper. The task clears that flag when it finishes or is
 * cancelled, which lets a later tick take the next row.
 */
package com.daltavik.metapod;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.File;

public class DownloadMonitor {

    private static final String TAG = "DownloadMonitor";
    /**
     * The no-argument Handler binds to the Looper of the thread that first initializes this class,
     * so every polling run executes on that thread.
     */
    private static final Handler timerHandler = new Handler();
    /**
     * Read at the start of each run. When it is true, the run neither polls nor reschedules
     * itself, which ends the loop.
     */
    private static boolean stopDownloadMonitor = false;
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    @SuppressLint("StaticFieldLeak")
    private static DownloadMonitor instance;
    /**
     * ep_id and url are written by the polling run and read later by the runnable it posts. A
     * later tick could change them before that runnable executes, but download_in_progress blocks
     * such a tick.
     */
    private static int ep_id;
    private static String url;
    public DownloadEpisodeTask downloadTask;
    /**
     * Volatile because the download task clears it from its background thread on cancel, while the
     * polling runnable reads it on the Handler's thread.
     */
    public volatile boolean download_in_progress = false;

    public void startMonitor() {
        stopDownloadMonitor = false;
        // stopMonitor only stops rescheduling. A run still queued is dropped here, so only one
        // polling loop runs.
        timerHandler.removeCallbacks(timerRunnable);
        timerHandler.postDelayed(timerRunnable, 0);
    }

    /**
     * Leaves any queued run in place. That run sees the flag, skips its work and does not post
     * again.
     */
    public void stopMonitor() {
        stopDownloadMonitor = true;
    }

    /**
     * Only the first context passed is kept. Later calls log and ignore their argument.
     */
    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            Log.i(TAG, "Initializing Download Monitor");
            instance = new DownloadMonitor();
            mContext = context;
        }
        else {
            Log.i(TAG, "Download Monitor Instance already created");
        }
    }

    public static synchronized DownloadMonitor getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DownloadMonitor.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    private final Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            if (stopDownloadMonitor == false) {
                // Retrieves list of episodes to download from database
                Cursor cur = DownloadData.getDownloadCursor();
                SharedPreferences settings = mContext.getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);

                // Only the head of the queue is looked at. While a download runs, the tick does
                // nothing but close the cursor and reschedule.
                if (cur.moveToFirst() && !download_in_progress) {

                    ep_id = cur.getInt(cur.getColumnIndexOrThrow("ep_id"));

                    boolean isOverwriteExistingEpisodes = settings.getBoolean("overwrite_existing_files", true);

                    File ep_file = new File(cur.getString(cur.getColumnIndexOrThrow("episode_path")));

                    // Whether the file exists is decided by EpisodeData, while the delete below
                    // uses the cursor's episode_path column.
                    boolean isExists = EpisodeData.episodeFileExists(mContext, ep_id) != EpisodeData.EPISODE_EXISTS_NONE;

                    if (isExists && !isOverwriteExistingEpisodes) {
                        // Remove from download queue
                        Log.i(TAG, "File exists, cancelling download");

                        DownloadData.removeEpisodeFromDownloadQueue(ep_id);

                        // Mark episode as downloaded since the file is available
                        EpisodeData.setDownloadStatus(mContext, ep_id, EpisodeData.DOWNLOADED);

                        // Send message to Playlist Fragment indicating playlist was updated
                        Utils.sendUpdatePlaylistMessage(mContext);
                    } else {
                        if (isExists) {
                            // Attempt to delete file here if overwrite
                            boolean res = ep_file.delete();
                            if (res == false) {
                                Log.e(TAG, "Could not delete existing file");
                            } else {
                                // Remove file from sdcard
                                if (ep_file.exists()) {
                                    mContext.deleteFile(ep_file.getName());
                                }
                            }
                            Log.i(TAG, "File exists, overwriting existing file");

                        }


                        // Check if file is actually marked as not downloaded
                        // If it is marked as downloaded then something is wrong.
                        if (cur.getLong(cur.getColumnIndexOrThrow("dlcomplete")) == EpisodeData.DOWNLOADED) {
                            Log.i(TAG, "File status mismatch");
                            EpisodeData.setDownloadStatus(mContext, ep_id, EpisodeData.NOT_DOWNLOADED);
                        }

                        url = EpisodeData.getEpisodeUrl(ep_id);
                        Log.i(TAG, "DownloadMonitor:ep_id=" + ep_id + " url=" + url);

                        boolean isWifiOnlyDlEnabled = settings.getBoolean("wifi_only_downloads_setting_key", true);
                        boolean isChargeOnlyDlEnabled = settings.getBoolean("download_only_while_charging_key", false);
                        boolean Wifi_Ok = true;
                        boolean Charge_Ok = true;
                        boolean wifi_bypass_enabled = settings.getBoolean("wifi_bypass_enabled", false);

                        if (isWifiOnlyDlEnabled) {
                            Wifi_Ok = Utils.isWifiConnected(mContext);
                        }

                        if (isChargeOnlyDlEnabled) {
                            Charge_Ok = Utils.isDeviceCharging(mContext);
                        }

                        Log.i(TAG, "Charge_Ok=" + Charge_Ok + " Network_Ok=" + Wifi_Ok + " wifi+bypass=" + wifi_bypass_enabled);

                        // For example, with Wi-Fi-only on, no Wi-Fi and bypass off, Wifi_Ok is
                        // false and nothing starts. The row stays queued and is retried five
                        // seconds later. With charge-only off, Charge_Ok stays true.
                        if ((Charge_Ok) && (Wifi_Ok || wifi_bypass_enabled)) {
                            // Set before posting, so the next tick cannot start a second task even
                            // if the posted runnable has not run yet.
                            download_in_progress = true;

                            // Start the download task from the main thread
                            Handler mainHandler = new Handler(mContext.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    downloadTask = new DownloadEpisodeTask(mContext, ep_id);
                                    // THREAD_POOL_EXECUTOR lets this task run in parallel with
                                    // other AsyncTasks instead of waiting behind them on the
                                    // default serial executor.
                                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                                }
                            };
                            mainHandler.post(myRunnable);
                        }
                    }
                }
                cur.close();
                // Schedule next call after this amount of time (in milliseconds)
                timerHandler.postDelayed(this, 5000);
            }
        }
    };
}
