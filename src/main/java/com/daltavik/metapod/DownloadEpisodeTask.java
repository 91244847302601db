package com.daltavik.metapod;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one episode URL on a background thread. The result is null on success, after a cancel
 * and after a connection error, or an error text otherwise. onPostExecute counts an error text
 * (except a 404's) or a last_progress short of file_size as a failed download.
 */
public class DownloadEpisodeTask extends AsyncTask<String, Integer, String> {

    // Dependencies
    private final Context context;

    private static final String TAG = "dlEpisodeTask";

    private int ep_id = 0;

    private long last_progress = 0;
    private long ts_new = 0;
    private long last_rate_update_time = 0;
    private long total_time = 0;
    private long file_size = 0;
    private boolean timer_initialized = false;
    private int totalBytesReceived = 0;
    private long elapsedTime = 0;
    private String episode_path;
    private boolean connection_error_occurred = false;
    private HttpURLConnection connection = null;

    public DownloadEpisodeTask(Context context, int episode_id) {
        this.context = context;
        ep_id = episode_id;
    }


    @Override
    protected String doInBackground(String... sUrl)
    {
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects( true );
            // Redirects are followed by hand as well. The connection's own following does not
            // cover every 301/302, such as a switch between http and https.
            try {
                connection.connect();
                // handle multiple redirections
                while (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
                        || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM)
                {
                    URL secondURL = new URL(connection.getHeaderField( "Location" ));
                    Log.i(TAG, "Redirecting to " + secondURL.toString());
                    // Each hop disconnects the previous connection. The connection field always
                    // holds the latest one, so the finally block releases the right one.
                    connection.disconnect();
                    connection = (HttpURLConnection) secondURL.openConnection();
                    connection.connect();
                }
            } catch (IOException e) {
                Log.e(TAG, "A connection error occurred");
                // With file_size still 0 and nothing published, onPostExecute takes its non-error
                // branch. This flag then logs a 404 event and resets the download status to 0.
                connection_error_occurred = true;
                return null;
            }

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            int response_code = connection.getResponseCode();
            Log.i(TAG,"Connected URL: " + connection.getURL() + "Location" + connection.getHeaderField("Location"));

            if (response_code != HttpURLConnection.HTTP_OK) {
                // A 404 takes the same route as a connection error: the flag is set and file_size
                // stays 0. Any other status counts as a failed download in onPostExecute.
                if (response_code == HttpURLConnection.HTTP_NOT_FOUND) {
                    connection_error_occurred = true;
                    connection.disconnect();
                    Log.e(TAG, "Server returned HTTP " + response_code
                            + " " + connection.getResponseMessage());
                } else if (response_code == HttpURLConnection.HTTP_MOVED_TEMP) {
                    Log.e(TAG, "Server returned HTTP " + response_code
                            + " " + connection.getResponseMessage());
                    Log.e(TAG, "We shouldn't be here@!!!");
                }
                return "Server returned HTTP " + response_code
                        + " " + connection.getResponseMessage();
            }

            // Set appropriate database flag to indicate download in progress
            EpisodeData.setDownloadStatus(context, ep_id, EpisodeData.DOWNLOADING);

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            String disposition=connection.getHeaderField("Content-Disposition");
            int p = -1;
            if(disposition!=null){
                p =disposition.indexOf("filename=");
            }

            String fileName;
            // The name is everything after the first "filename=", without quotes. For example,
            // attachment; filename="ep 12.mp3" gives ep 12.mp3 before fixEpisodePath.
            if(p>0){
                fileName=disposition.split("filename=")[1].replace("filename=", "").replace("\"", "").trim();
            } else {
                // Otherwise the last URL segment is used, query included. For example,
                // .../feed/ep12.mp3?x=1 gives ep12.mp3?x=1.
                fileName=sUrl[0].substring(sUrl[0].lastIndexOf("/")+1,sUrl[0].length());
            }

            fileName = Utils.fixEpisodePath(fileName); // Fix file name

            // The first replace drops every character that is not a letter or digit, so "My Show!"
            // becomes "MyShow".
            String channel_path = EpisodeData.getEpisodeChannelTitle(ep_id);
            // Remove special chars
            channel_path = channel_path.replaceAll("[^a-zA-Z0-9]", "");
            // Replace any white space with _
            channel_path = channel_path.replaceAll("\\s+", "_");

            // download the file
            input = connection.getInputStream();

            Log.i(TAG,"Redirected URL: " + connection.getURL());

            SharedPreferences settings = context.getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
            boolean saveOnSdCardSetting = settings.getBoolean("save_on_sd_key", false);
            // Entry 0 is primary storage and later entries are secondary volumes. Index 1 is read
            // only once Utils.isSDCardAVailable reports a card.
            File[] dirs = context.getExternalFilesDirs(Environment.DIRECTORY_PODCASTS);

            String path, output_file_string;
            if (saveOnSdCardSetting && Utils.isSDCardAVailable(context)) {
                path = dirs[1].toString();
                // The SD path is built fresh and stored on the episode. The other branch reads the
                // stored path instead.
                output_file_string = Utils.makeFilePath(context, saveOnSdCardSetting, ep_id);
                EpisodeData.setEpisodePath(ep_id, output_file_string);
            } else {
                // Save in the public podcasts directory (SD not enabled)
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
                output_file_string = EpisodeData.getEpisodePath(ep_id, false);
            }


            Log.i(TAG, "Downloading : " + fileName + " to " + output_file_string);
            Log.i(TAG,"Size=" + fileLength);

            // file_size is -1 when the server sends no length, and onPostExecute then skips its
            // completeness check.
            file_size = fileLength;

            // Attempt to make directories if needed.
            File f1 = new File(path + "/Metapod/downloads/" + channel_path);
            if (!f1.exists()) {
                // If mkdirs fails, the method returns an error text before any file is opened.
                if (!f1.mkdirs()) {
                    Log.e(TAG, "Could not create directories");
                    return "Could not create directories";
                } else {
                    Log.i(TAG, "mkdirs successful)");
                }
            } else {
                Log.i(TAG, "Podcast directory exists");
            }

            // Attempt to open the output file for writing
            try {
                output = new FileOutputStream(output_file_string);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "FileOutputStream exception: " + e.getMessage());
                return e.toString();
            }

            episode_path = output_file_string;

            // Retrieve the data
            byte[] data = new byte[4096];
            int total = 0;
            int count;

            // This seeds the first interval in onProgressUpdate, so total_time counts from the
            // start of reading.
            if (timer_initialized == false) {
                timer_initialized = true;
                ts_new = System.currentTimeMillis();
            }
            long startTime = System.currentTimeMillis();
            while ((count = input.read(data)) != -1)
            {

                // Check if task has been canceled
                if (isCancelled()) {
                    Log.i(TAG, "DownloadEpisodeTask: download cancelled");
                    try {
                        input.close();
                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    File f = new File(episode_path);

                    if (!f.delete()) {
                        Log.e(TAG, "Could not delete cancelled episode");
                    }

                    // Run Toast in main UI thread
                    Handler mainHandler = new Handler(context.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Download cancelled", Toast.LENGTH_LONG).show();
                        }
                    };
                    mainHandler.post(myRunnable);

                    DownloadMonitor.getInstance().download_in_progress = false;
                    return null;
                }

                try {
                    total += count;

                    // publishing the progress....
                    if (fileLength > 0) {
                        // only if total length is known
                        publishProgress(total, fileLength);
                    }

                    if (output != null) {
                        try {
                            output.write(data, 0, count);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    // Any exception during the copy ends the task with its text as the result.
                    return e.toString();
                }
            }

            if (total == 0) {
                Log.e(TAG, "Nothing was downloaded");
            }

            // These totals are kept for the download event logged in onPostExecute.
            totalBytesReceived = total;
            elapsedTime = System.currentTimeMillis() - startTime;

            // Make file available in gallery/file manager
            MediaScannerConnection.scanFile(context,
                    new String[]{output_file_string}, null,
                    null);
        }
        catch (Exception e) {
            return e.toString();
        }
        finally
        {
            // This cleanup also runs after every early return above.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            }
            catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        // Runs on the UI thread. Repeated counts are skipped. Rate, database and list updates
        // happen at most about once per second, gated by last_rate_update_time.
        if (last_progress != progress[0]) {

            long time = System.currentTimeMillis();
            long ts_old = ts_new;
            ts_new = time;
            total_time += (ts_new - ts_old);

            if (last_rate_update_time + 1000 < time) {

                float data_rate = 0.0f;

                if(total_time != 0) {
                    // Integer division truncates the count to whole KiB. For example, 2,097,152
                    // bytes over total_time 4000 ms gives 2048 / 4.0 = 512.
                    data_rate = (progress[0] / 1024) / (total_time / 1000.f);
                }
                Log.v(TAG, "Progress=" + (float)progress[0]/file_size * 100.f + "% Avg rate=" + data_rate + "kb/s over " +
                        total_time + " seconds");

                DownloadData.setDlRate(context, data_rate);

                EpisodeData.setEpisodeDownloadProgress(ep_id, progress[0], (int) file_size);

                Utils.sendUpdateDownloadListMessage(context);

                // Update timer
                last_rate_update_time = time;
            }
            // This holds the last published byte count, which onPostExecute compares with
            // file_size.
            last_progress = progress[0];
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        Log.i(TAG, "onPostExecute");
        Log.i(TAG, "last_progress=" + last_progress + " file_size=" + file_size + " result=" + result);

        // Download error detection: a short file, or an error text other than a 404's
        if((last_progress != file_size) && (file_size != -1) || (result != null && !connection_error_occurred)) {
            Log.e(TAG, "Download Error detected last_progress=" + last_progress +
                    " file_size=" + file_size);

            EventLog.getInstance().LogEpisodeDownloadError(ep_id, 800);

            // The partial file is deleted only when the task returned an error text after opening it.
            if (result != null && episode_path != null) {
                File f = new File(episode_path);

                boolean res = f.delete();
                if (res == false) {
                    Log.e(TAG, "Could not delete cancelled episode");
                }
            }

            // Reset the download progress of this episode
            EpisodeData.setEpisodeDownloadProgress(ep_id, 0, (int) file_size);
            Utils.sendUpdateDownloadListMessage(context);

        } else {
            // The episode leaves the queue both on success and on a connection error.
            boolean res = DownloadData.removeEpisodeFromDownloadQueue(ep_id);
            if (!res) {
                Log.i(TAG, "Could not remove ep_id=" + ep_id + " from the download list");
            } else {
                Log.i(TAG, "Removed ep_id=" + ep_id + " from the download list");
            }

            if (connection_error_occurred) {
                EventLog.getInstance().LogEpisodeDownloadError(ep_id, 404);
                // Connection error, reset the download status
                EpisodeData.setDownloadStatus(context, ep_id, EpisodeData.NOT_DOWNLOADED);
            } else {
                // Update receiver
                Utils.sendDownloadCompleteMessage(ep_id, context);

                // Set appropriate database flag to indicate download complete
                EpisodeData.setDownloadStatus(context, ep_id, EpisodeData.DOWNLOADED);
                EpisodeData.setEpisodePlaybackProgress(ep_id, 0, 0);
                DownloadData.setDlRate(context, 0.0f);

                // Check if user wants new downloads added to playlist
                SharedPreferences settings = context.getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);

                /* Get status of add_new_to_playlist setting */
                boolean isAddToPlaylistOnDownloadComplete = settings.getBoolean("add_new_to_playlist", true);
                boolean add_downloads_to_playlist_enabled = settings.getBoolean("add_downloaded_episodes_to_playlist",true);

                // Either setting, both defaulting to true, adds the episode to the playlist.
                if (isAddToPlaylistOnDownloadComplete || add_downloads_to_playlist_enabled) {

                    Log.i(TAG, "Adding downloaded episode to playlist");

                    // Add to playlist
                    PlaylistData.addToPlaylist(ep_id);

                    // Send message to Playlist Fragment indicating playlist was updated
                    Utils.sendUpdatePlaylistMessage(context);
                }

                // Log to event log
                EventLog.getInstance().LogEpisodeDownload(ep_id, totalBytesReceived, (int)elapsedTime);

                // Send message to episode fragment to update list
                Utils.sendUpdateEpisodeListMessage(context);

                Updater.pruneChannel(context, EpisodeData.getEpisodeChannelId(ep_id));
            }
        }
        // Permit another download to start
        DownloadMonitor.getInstance().download_in_progress = false;
    }
}
