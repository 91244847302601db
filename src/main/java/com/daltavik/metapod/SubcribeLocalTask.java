package com.daltavik.metapod;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Builds a channel from local files. It adds one channel record, optional album art in two sizes,
 * and one episode per file, each marked downloaded.
 */
public class SubcribeLocalTask extends AsyncTask<String,Integer,String> {

    public final String TAG = "SubscribeLocalTask";

    private Context context;
    private Uri uri;
    private ArrayList<Episode> episodeList;
    private String title;
    private Uri imgUri;
    int chan_id;


    public SubcribeLocalTask(Context context, Uri uri, ArrayList<Episode> episodeList, String title, Uri imgUri) {
        this.context = context;
        this.uri = uri;
        this.episodeList = episodeList;
        this.title = title;
        this.imgUri = imgUri;
    }

    @Override
    protected void onPreExecute() {
        Log.i(TAG,"import local from uri=" + uri.toString());
        Log.i(TAG,"files=" + episodeList);
        Log.i(TAG,"title=" + title);
        if (imgUri != null)
            Log.i(TAG,"imgUri=" + imgUri.getPath());
    }

    @Override
    protected String doInBackground(String... params) {

        // add new channel by creating a new DB record
        ChannelData channel_data = new ChannelData();
        channel_data.channel_title = title;
        channel_data.channel_subtitle = title;
        channel_data.channel_description = title;

        chan_id = channel_data.addChannelToDatabase();

        // A failed insert ends the import; nothing is written for a channel of -1.
        if (chan_id == -1) {
            Log.e(TAG, "SubscribeTask:parseChannelInfo: Could not add channel to database");
            return "Could not add channel to database";
        }

        // create local images directory and save image file
        if (imgUri != null) {

            // path for podcast images
            String podcast_img_path = ChannelData.getPodcastImagePath();

            // create output file string
            File file = new File(imgUri.getPath());
            String output_file_string = podcast_img_path + file.getName();
            String ext = Utils.suffixOf(output_file_string);
            // For example, "/img/cover.jpg" with ext "jpg" gives "/img/cover_sm.jpg" and
            // "/img/cover_med.jpg". replace changes every ".jpg" in the whole path, not just the
            // suffix.
            String small_output_file_string = output_file_string.replace("." + ext, "_sm." + ext );
            String medium_output_file_string = output_file_string.replace("." + ext, "_med." + ext );

            // check if directory exists, if not, create it
            File img_dir = new File(podcast_img_path);
            // The .nomedia file is created only when the directory is newly made.
            if (!img_dir.exists()) {
                if (!img_dir.mkdirs()) {
                    Log.e(TAG,"Could not create image directories");
                } else {
                    Log.i(TAG, "mkdirs for image directories successful)");

                    // create no-media file so image gallery won't pick it up
                    Utils.createNoMedia(podcast_img_path);
                }
            } else {
                Log.v(TAG, "Podcast image directory exists");
            }

            // the cover itself, at the path stored for the channel
            try {
                Utils.copy(file, new File(output_file_string));
            } catch (IOException e) {
                Log.e(TAG, "Could not copy the cover: " + e);
            }

            // small album art (100 x 100)
            Bitmap resizedBitmap = Utils.resizeBitmap(imgUri.getPath(), 100, 100);
            if (!Utils.writeBitMapToFile(resizedBitmap, small_output_file_string)) {
                Log.e(TAG,"writeButMapToFile failed to do what it was told");
                Log.e(TAG, "output_file_string=" + output_file_string);
            }

            // medium size (250 x 250)
            Bitmap resizedBitmapMed = Utils.resizeBitmap(imgUri.getPath(), 250, 250);
            if (!Utils.writeBitMapToFile(resizedBitmapMed, medium_output_file_string)) {
                Log.e(TAG,"writeButMapToFile failed to do what it was told");
                Log.e(TAG, "output_file_string=" + output_file_string);
            }

            // add images to media database
            MediaScannerConnection.scanFile(this.context,
                    new String[] { output_file_string }, null, null);

            // update channel record with path to image
            ChannelData.setChannelImagePath(chan_id, output_file_string);
        }

        // get a writable database to add all the new episodes
        SQLiteDatabase database =
                DatabaseManager.getInstance().openDatabase();

        // add an episode record for each local file
        for (int i=0;i<episodeList.size();i++) {

            EpisodeData episodeData = new EpisodeData();
            Episode episode = episodeList.get(i);
            if (!episode.isSelected())
                continue;   // the user unticked this file

            // chan_id is assigned on the class, not on episodeData, so every episode in this loop
            // shares it.
            EpisodeData.chan_id = chan_id;
            episodeData.ep_title = episode.episodeName;
            episodeData.ep_img_url = channel_data.channel_image_url;
            // The path is the guid, so getEpisodeId(path) below finds this episode again.
            episodeData.ep_guid = episode.episodePath;

            // use the file's modification time as pubDate
            File file = new File(episode.episodePath);
            // File.lastModified returns 0 when the file does not exist.
            episodeData.ep_pubDate = file.lastModified();

            // add episode to database
            episodeData.addEpisodeToDatabase(this.context, database);

            // The new episode's id is looked up again by its path, so each file path must map to
            // one row.
            int ep_id = EpisodeData.getEpisodeId(episode.episodePath);

            EpisodeData.setDownloadStatus(this.context, ep_id, EpisodeData.DOWNLOADED);
            EpisodeData.setEpisodePath(ep_id, episode.episodePath);
        }

        // This closes the database opened before the loop, pairing with openDatabase.
        DatabaseManager.getInstance().closeDatabase();
        
        return null;
    }

    @Override
    protected void onPostExecute(String error) {
        // Runs on the UI thread, so the Toast is allowed. error is null unless the channel failed.
        Toast.makeText(this.context, error != null ? error : "Local podcast channel created", Toast.LENGTH_SHORT).show();
    }

}
