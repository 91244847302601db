/*
 * Subscribes to each feed URL in a list on a background thread. Feeds already stored are skipped.
 * For the others the task fetches the XML and parses it with a pull parser: a channel tag inserts
 * a channel row and sets chan_id, and an item tag adds episodes in one transaction under that
 * chan_id. After each feed it stores an MD5 of the XML, downloads the channel image and broadcasts
 * an update. publishProgress sends a count and the list index to the dialog. A user dismissal
 * stops the dialog updates, and onPostExecute reports only the error flags left after the whole
 * list.
 */
package com.daltavik.metapod;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Asynchronously subscribes to a list of podcast feeds and downloads the image for each podcast channel
 *
 */
public class ImportSubscriptionsTask extends AsyncTask<String,Integer,String> {

    private final static String TAG = "ImportOpmlSubscribeTask";
    String xml_feed = null;

    boolean channelParseError = false;
    boolean channelExists = false;
    private ProgressDialog progressDialog = null;
    /**
     * Holds the id from the most recent channel insert, or -1. It is used for episodes, the
     * checksum and the image, so a feed whose channel tag comes after its items would attach them
     * to the previous value.
     */
    int chan_id = -1;
    String feed_url = null;
    private int episodeCount = 0;
    /**
     * Set on the background thread and sent with each progress value, which onProgressUpdate uses
     * to pick a title, so titleList must line up index for index with urlList.
     */
    private int importIndex = 0;
    Context context;
    Activity activity;
    List<String> titleList;
    List<String> urlList;
    private boolean dismissed = false;

    public ImportSubscriptionsTask(Context c, Activity a, List<String> titleList, List<String> urlList, ProgressDialog pd) {

        Log.i(TAG, "Initiate OPML Import");
        activity = a;
        context = c;
        this.titleList = titleList;
        this.urlList = urlList;
        progressDialog = pd;


    }

    @Override
    protected void onPreExecute() {
        progressDialog.setTitle("Subscribing to Podcasts");
        // Dismissing the dialog clears the field, which stops onProgressUpdate from touching it
        // and makes onPostExecute skip its own dismiss.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Toast.makeText(context,"Subscription process moved to background...",Toast.LENGTH_SHORT).show();
                dismissed = true;
                progressDialog = null;
            }
        });

        // Shows the dialog only while the activity is not finishing.
        if(!activity.isFinishing()) {
            progressDialog.show();
        }
    }


    @Override
    protected String doInBackground(String... sUrl) {

        importIndex = 0;

        // Every path through the body advances importIndex exactly once; every continue branch
        // increments before skipping.
        while (importIndex < urlList.size()) {

            // Clearing xml_feed on every pass means the fetch below runs for each new URL.
            xml_feed = null;
            feed_url = urlList.get(importIndex);

            if ((feed_url != null) && (feed_url.length() > 7)) {

                // Check if channel exists

                boolean exist = ChannelData.channelUrlExists(feed_url);

                if (exist) {

                    Log.i(TAG, "Channel exists! Abort subscription." + feed_url);
                    // The flag is not reset for later URLs, so one existing channel anywhere in
                    // the list triggers the final toast.
                    channelExists = true;

                } else {

                    Log.i(TAG, "Channel does not exist, proceed with subscription." + feed_url);

                    if (xml_feed == null) {
                        try {
                            URL url = new URL(feed_url);
                            xml_feed = Updater.getXmlFeed(url, null, null);
                        } catch (Exception e) {
                            Log.e(TAG, "getXmlFeed faulted: " + e.toString());
                            // Skip to the next feed
                            importIndex++;
                            continue;
                        }
                        // A null fetch result skips this feed without setting any error flag.
                        if (xml_feed == null) {
                            importIndex++;
                            continue;
                        }
                    }

                    try {

                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        XmlPullParser xpp = factory.newPullParser();
                        xpp.setInput(new StringReader(xml_feed));

                        int eventType = xpp.getEventType();
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            if (eventType == XmlPullParser.START_TAG) {
                                if (xpp.getName().equals("channel")) {
                                    if (!parseChannelInfo(xpp))
                                        Log.e(TAG, "parseChannelInfo returned an error");
                                }

                                if (xpp.getName().equals("item")) {
                                    SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
                                    // Wraps all episode inserts for one item run in a single
                                    // transaction, so the run is committed at once at
                                    // setTransactionSuccessful.
                                    database.beginTransaction();
                                    EpisodeData episodeData;
                                    // Keeps calling Updater.parseItemInfo until it returns null.
                                    // Episodes that fail to insert (-1) are not counted and do not
                                    // publish progress.
                                    while ((episodeData = Updater.parseItemInfo(chan_id, xpp)) != null) {
                                        long ep_id = episodeData.addEpisodeToDatabase(context, database);
                                        if (ep_id == -1) {
                                            Log.i(TAG, "Could not add episode to database title=" + episodeData.ep_title);
                                            continue;
                                        }
                                        episodeCount++;
                                        // An episode count such as 7 leaves the high bit clear, so
                                        // onProgressUpdate shows "Title : <adding text>7".
                                        publishProgress(episodeCount, importIndex);
                                    }
                                    database.setTransactionSuccessful();
                                    database.endTransaction();
                                    DatabaseManager.getInstance().closeDatabase();
                                } // FInish parsing all items

                            }    // Finished parsing the entire document

                            eventType = xpp.next();
                        }
                    } // end try

                    catch (XmlPullParserException xmle) {
                        // A malformed feed is skipped; later URLs in the list are still processed.
                        Log.i(TAG, "SubscribeTask:doInBackground:xmle=" + xmle.getMessage());
                        channelParseError = true;
                        importIndex++;
                        continue;
                    }
                    catch (IOException ioe) {
                        // An I/O error does not skip the feed: it falls through to the checksum,
                        // image and update steps using the current chan_id.
                        Log.i(TAG, "getDescriptionFromXml:ioe=" + ioe.getMessage());
                    }

                    // Store cksum of feed
                    String md5 = Utils.getMD5EncryptedString(xml_feed);
                    Log.i(TAG, "MD5=" + md5);
                    if (!ChannelData.setChannelFeedCksum(chan_id, md5))
                        Log.e(TAG, "setChannelFeedCksum returned an error");

                    // Integer.MIN_VALUE sets only the high bit, which tells onProgressUpdate to
                    // show the image message. Masking with MAX_VALUE then leaves a progress of 0.
                    publishProgress(Integer.MIN_VALUE, importIndex);

                    String imageUrl = ChannelData.getChannelImageUrl(chan_id);
                    if (imageUrl != null) {
                        Log.i(TAG, "Initiate image download for chan_id=" + chan_id);
                        // An empty URL is only warned about, and the download is still attempted.
                        if (imageUrl.length() == 0)
                            Log.w(TAG, "No image URL");
                        downloadImage(ChannelData.getChannelImageUrl(chan_id));
                    } else
                        Log.i(TAG, "getChannelImageUrl returned null");

                    Utils.sendUpdatePodcastMessage(context);
                    // Resets the counter so each feed's progress starts again from zero.
                    episodeCount = 0;

                }
            }
            importIndex++;

        }

        return null;
    }


    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progressDialog != null) {
            // High order bit is the flag for image download or episode download
            if ((progress[0] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                progressDialog.setMessage("Downloading Podcast Image for " + titleList.get(progress[1]));
                progressDialog.setProgress(progress[0] & Integer.MAX_VALUE);
            } else {
                int episodesAdded = progress[0] & Integer.MAX_VALUE;
                progressDialog.setMessage(titleList.get(progress[1]) + " : " + context.getString(R.string.adding_podcast_string) + episodesAdded);
                progressDialog.setProgress(episodesAdded);
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {

        Log.i(TAG, "onPostExecute");
        // Skips dismissing if the user already dismissed the dialog or if the activity is
        // finishing or destroyed.
        if ((progressDialog != null) && !dismissed && !activity.isFinishing() && !activity.isDestroyed()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // feed_url still holds the last URL the loop read, and that URL is the one logged here.
        if (channelParseError) {
            Toast.makeText(context, R.string.malformed_xml_string, Toast.LENGTH_SHORT).show();
            EventLog.getInstance().LogSubscriptionError(feed_url, context.getString(R.string.malformed_xml_string));
        } else if (channelExists) {
            Toast.makeText(context, "You're already subscribed to this channel.", Toast.LENGTH_SHORT).show();
            EventLog.getInstance().LogSubscriptionError(feed_url, context.getString(R.string.malformed_xml_string));
        }
        Utils.sendUpdatePodcastMessage(context);
    }

    /**
     * Fills a ChannelData through Updater.parseChannelInfo, which advances the shared parser, then
     * tags it with the current feed URL and inserts it. chan_id becomes the new row id or -1, and
     * false is returned for -1.
     */
    private boolean parseChannelInfo(XmlPullParser xpp) {

        ChannelData channel_data = new ChannelData();
        Updater.parseChannelInfo(channel_data, xpp);
        channel_data.channel_feed_url = feed_url;
        chan_id = channel_data.addChannelToDatabase();
        if (chan_id == -1) {
            Log.e(TAG, "SubscribeTask:parseChannelInfo: Could not add channel to database");
            return false;
        }

        return true;
    }


    /**
     * Saves the full image, then 100x100 "_sm" and 250x250 "_med" copies. Returns false on a
     * non-200 reply, a bad file name, a directory failure or an exception.
     */
    private boolean downloadImage(String urlString) {
        // Uses the current chan_id, so it must run after the channel for this feed has been
        // inserted.
        return Utils.downloadImage(context, chan_id, urlString);
    }

}
