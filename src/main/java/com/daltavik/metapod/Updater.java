/*
 * Downloads podcast RSS feeds over HTTP, finds episodes that are not yet stored, acts on them, and
 * trims old downloads for each channel. updateChannel fetches a channel's feed text through
 * getXmlFeed and compares its MD5 with the stored checksum. When they differ it hands the text to
 * updateChannelFromFeed, which walks it with one XmlPullParser shared by parseChannelInfo and
 * parseItemInfo; each helper advances that same parser and leaves it where the caller expects, on
 * the first item start tag or on an item end tag. Each episode with an unknown guid is inserted
 * through a database handle opened for the parse, announced by a notification, and then queued for
 * download or added to the playlist, as preferences or channel overrides decide. The stored
 * checksum is replaced only after a parse finishes without an XML or I/O exception.
 */
package com.daltavik.metapod;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Updater {
    public static final int SUBSCRIBE_MODE = 1;
    public static final int UPDATE_MODE = 2;

    // debug
    private static final String TAG = "Updater";
    /**
     * Gates the verbose Log.v calls in getXmlFeed, updateChannelFromFeed and parseItemInfo;
     * parseChannelInfo declares its own local debug, so this field has no effect there.
     */
    private static boolean debug = false;

    public static boolean updateInProgress = false;

    /**
     * Only read by the guard in updateChannelFromFeed; nothing in this class assigns it.
     */
    private static Updater instance;


    /* main class functions
     * update all audio channels that user is subscribed to
     */
    public static boolean updateAll(Context appContext) {
       // Hands the work to an UpdateAllTask and returns true as soon as execute() is called, so
       // the result says nothing about whether any channel was updated.
       new UpdateAllTask(appContext).execute();
       return true;
    }

    /* main class functions
     * update a single audio channel
     */
    public static boolean updateOne(int chan_id, boolean showToast, Context appContext) {
        // Same pattern as updateAll for one channel id: showToast and the context go to
        // UpdateOneTask, and true is returned without waiting for it.
        new UpdateOneTask(chan_id, showToast, appContext).execute();
        return true;
    }

    /**
     * Allocates a fresh array of MAX_CHANNELS (512) slots; Java sets every slot to 0, and this
     * method writes no ids into it.
     */
    public int[] getChanIdList() {
        final int MAX_CHANNELS = 512;
        int[] chanIdList = new int[MAX_CHANNELS];
        return chanIdList;
    }

    /**
     * Returns one of three things: the response body as a string for a final HTTP 200, with U+FEFF
     * characters removed; a status line such as "Server returned HTTP 404 Not Found" for any other
     * final code; or null when connecting, reading the status or opening the stream throws, or
     * when the body could not be turned into a string.
     */
    public static String getXmlFeed(URL url, final String username, final String password) {
        String rval = null;
        String xml_stream_string = null;
        int responseCode = 0;
        String responseMsg = "";
        HttpURLConnection connection = null;
        String charset = "UTF-8";

        try {
            connection = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            Log.i(TAG, "getXmlFeed:openConnection:" + e.toString());
        }
        // Credentials are used only when both username and password are non-null. Only in that
        // case is the Accept-Charset header set, and only on this first connection, not on
        // redirect targets.
        if (username != null && password != null) {
            connection.setRequestProperty("Accept-Charset", charset);
            // setDefault replaces the process-wide authenticator, and it stays in place for later
            // connections after this call returns, so it answers only the feed's own host and port.
            Authenticator.setDefault(new Authenticator() {

                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Answers only server challenges, not proxy ones, and only from the feed URL's
                    // host and port. getPort() gives -1 when the URL names no port, so the scheme
                    // default is compared instead. For an https URL without a port, a challenge on
                    // 443 gets the credentials, while one on 8443 gets null and the request stays
                    // unauthenticated.
                    if (getRequestorType() != RequestorType.SERVER || !url.getHost().equalsIgnoreCase(getRequestingHost())
                            || getRequestingPort() != (url.getPort() == -1 ? url.getDefaultPort() : url.getPort())) {
                        return null;
                    }
                    Log.e(TAG, "getPasswordAuthentication username=" + username);
                    return new PasswordAuthentication(username, password.toCharArray());
                }
            });
        }
        try {
            connection.connect();
            // HttpURLConnection already follows same-protocol redirects by itself, so this loop
            // mostly sees the ones it will not follow, such as http to https. It follows at most
            // five 301 or 302 answers, each time opening a new connection on the Location header.
            // A missing Location makes new URL(null) throw, and the catch below turns that into
            // null. A 303, a 307 or a sixth 302 leaves the loop and ends up as a status string.
            int max_redirects = 5;
            while ((connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP ||
                    connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) &&
                    max_redirects != 0) {
                String newUrl = connection.getHeaderField("Location");
                URL url2 = new URL(newUrl);
                Log.i(TAG, "Redirecting to " + url2.toString());
                connection.disconnect();
                connection = (HttpURLConnection) url2.openConnection();
                connection.connect();
                max_redirects--;
            }
        } catch (Exception e) {
            Log.e(TAG, "getXmlFeed: connect(): " + e.toString());
            return null;
        }
        try {
            // Read again after the loop because connection may now be the last redirect target
            // rather than the first URL.
            responseCode = connection.getResponseCode();
            responseMsg = connection.getResponseMessage();
        } catch (Exception e) {
            Log.e(TAG, "getXmlFeed: getResponseCode(): " + e.toString());
            return null;
        }
        if (responseCode != HttpURLConnection.HTTP_OK) {
            rval = "Server returned HTTP " + responseCode + " " + responseMsg;
        } else {
            InputStream xml_input_stream = null;
            try {
                xml_input_stream = connection.getInputStream();
            } catch (Exception e) {
                Log.e(TAG, "getXmlFeed: getInputStream(): " + e.toString());
                return null;
            }

            xml_stream_string = Utils.getStringFromXmlInputStream(xml_input_stream);

            // String.replace removes every U+FEFF in the text, not only the leading one; the
            // startsWith test only decides whether that scan runs at all.
            if (xml_stream_string != null && xml_stream_string.startsWith("\uFEFF")) {
                if(debug){Log.v(TAG,"BOM present, strip");}
                xml_stream_string = xml_stream_string.replace("\uFEFF","");
            }

            // Null here means Utils could not turn the stream into a string; the method then
            // returns null, as it does for the connection failures above.
            if (xml_stream_string == null) {
                Log.e(TAG,"Invalid XML feed, fist tag should be <xml>");
                rval = null;
            } else {
                rval = xml_stream_string;
            }
        }

        if(connection != null) {
            connection.disconnect();
        }
        return rval;
    }

    /**
     * Returns false only when the parser throws an XmlPullParserException or IOException. A failed
     * insert of one episode is logged and the parse goes on. updateChannel uses the result to
     * decide whether the new checksum is saved.
     */
    private static boolean updateChannelFromFeed(int ch_id, String feed, Context context) {
        boolean rval = true;
        XmlPullParserFactory factory;
        XmlPullParser xpp;
        int eventType;
        EpisodeData episode_data;
        ChannelData channel_data = new ChannelData();
        SQLiteDatabase database = null;

        // Preferences come from the private "metapod_settings" file, the same one pruneChannel
        // reads its prune limit from.
        SharedPreferences settings = context.getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);

        /* if channel overrides are enabled, use them during download rather than preference values */
        boolean override_enabled = ChannelData.isOverrideEnabled(ch_id);

        if (instance != null && context == null) {
            Log.e(TAG, "Error: Updating channel without initializing updater instance");
            rval = false;
        } else {
            channel_data.channel_feed_url = feed;
            try {
                factory = XmlPullParserFactory.newInstance();
                // Namespace awareness splits a name such as itunes:image into local name and
                // prefix, which lets both parse helpers test getName() and getPrefix() separately.
                factory.setNamespaceAware(true);
                xpp = factory.newPullParser();
                xpp.setInput(new StringReader(feed));
                eventType = xpp.getEventType();
                // This database handle is shared across the whole parse and is closed once the
                // parse ends, also when it fails.
                database = DatabaseManager.getInstance().openDatabase();
                // Counts episodes queued for download in this one parse. The test numQueued <= 5
                // lets the counts 0 through 5 pass, so at most six episodes are queued; a seventh
                // new episode is still stored and notified but not queued.
                int numQueued = 0;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        // first read the channel tags; a parse failure is not fatal
                        if (xpp.getName().equals("channel")) {
                            // parseChannelInfo returns with the parser on the first <item> start
                            // tag, so the name check just below sees "item" on this same event and
                            // the episode loop starts without another next().
                            parseChannelInfo(channel_data, xpp);
                        }
                        if (xpp.getName() != null && xpp.getName().equals("item")) {
                            // Each call consumes one item up to its </item> and returns it; the
                            // next call starts from that end tag and reads on to the following
                            // item. When the document ends without another </item>, parseItemInfo
                            // returns null and this loop stops, so the items are handled within
                            // one inner pass.
                            while ((episode_data = parseItemInfo(ch_id, xpp)) != null) {
                                if (debug) Log.v(TAG, "New <item> block parsed. title: " + episode_data.ep_title);
                                // A guid that is already stored gives an id above zero and the
                                // item is skipped; only unknown guids go on to be inserted.
                                int ep_id = EpisodeData.getEpisodeId(episode_data.ep_guid);
                                if (ep_id <= 0) {
                                    // A return of -1 means the insert failed; the episode is then
                                    // neither notified, queued nor logged as new.
                                    long rc = episode_data.addEpisodeToDatabase(context, database);
                                    if(rc==-1) {
                                            Log.i(TAG, "parseEpisodeInfo: Could not add episode to database title=" + episode_data.ep_title);
                                    }
                                    else {
                                        // channel_title holds whatever parseChannelInfo read
                                        // before the items, or the ChannelData default if the feed
                                        // gave none.
                                        showNewEpisodeNotification(context,channel_data.channel_title+":"+episode_data.ep_title);

                                        // the episode is not yet known, so it is a new one
                                        Log.i(TAG, "parseEpisodeInfo: A new episode has been detected title:" + episode_data.ep_title);
                                        // The global auto_download_key (default true) is replaced
                                        // outright by the channel's own setting whenever that
                                        // channel's overrides are enabled.
                                        boolean autoDownloadEnabled = settings.getBoolean("auto_download_key", true);
                                        if(override_enabled) {
                                            autoDownloadEnabled = ChannelData.getChannelAutoDownloadEnabled(ch_id);
                                        }
                                        if (autoDownloadEnabled) {
                                            // limit the number of podcasts queued for each update
                                            if(numQueued <= 5) {
                                                // The id is looked up again by guid now that the
                                                // episode row exists.
                                                DownloadData.addToDownloadQueue(context, EpisodeData.getEpisodeId(episode_data.ep_guid));
                                                numQueued++;
                                            }
                                        } else {
                                            // With auto download off, a new episode goes to the
                                            // playlist instead when add_new_to_playlist (default
                                            // true) is set, and one playlist update message is
                                            // sent per episode.
                                            boolean addStreamedToPlaylist = settings.getBoolean("add_new_to_playlist", true);
                                            if (addStreamedToPlaylist) {
                                                Log.i(TAG, "Adding streamed episode to playlist");
                                                PlaylistData.addToPlaylist(EpisodeData.getEpisodeId(episode_data.ep_guid));
                                                Utils.sendUpdatePlaylistMessage(context);
                                            }
                                        }
                                        // Logged for each new episode that was stored, whichever
                                        // of the two branches ran.
                                        EventLog.LogNewEpisode(episode_data);
                                    }
                                }
                            } // episode data !=null
                        }
                    }
                    eventType = xpp.next();
                }
            } catch (XmlPullParserException xmle) {
                Log.i(TAG, "xmle=" + xmle.getMessage());
                rval = false;
            } catch (IOException ioe) {
                Log.i(TAG, "ioe=" + ioe.getMessage());
                rval = false;
            } finally {
                // Closed only when openDatabase returned a handle, so each open is matched by one
                // close, also on the exception paths.
                if (database != null) {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }
        }
        return rval;
    }

    /**
     * Removes the oldest downloaded episodes of one channel until at most numberToKeep remain. The
     * limit comes from auto_prune (default 0) or, with channel overrides on, from the channel's
     * own value. For a limit of 3 with 5 downloaded, the loop removes the oldest twice (5 to 4 to
     * 3) and stops. The count is read again after each removal, and a failed removal ends the loop
     * so it cannot retry the same episode forever. Playlist and episode-list messages go out only
     * if at least one episode was removed.
     */
    public static void pruneChannel(Context context,int ch_id) {
        boolean pruneFiles = false;
        SharedPreferences settings = context.getSharedPreferences(
                "metapod_settings", Context.MODE_PRIVATE);

        int numberToKeep = settings.getInt("auto_prune", 0);

        /* if channel overrides are enabled, use them during download rather than preference values */
        boolean override_enabled = ChannelData.isOverrideEnabled(ch_id);
        if(override_enabled) {
            numberToKeep= ChannelData.getChannelPrune(ch_id);
        }

        // 0 means keep all
        if (numberToKeep != 0) {
            int ep_dl_cnt = ChannelData.getDownloadedCount(ch_id);

            while (ep_dl_cnt > numberToKeep) {
                int oldest_ep_id = ChannelData.getChannelOldestEpisode(ch_id);
                if(EpisodeData.removeEpisode(oldest_ep_id,context)) {
                    pruneFiles = true;
                } else {
                    break;
                }
                ep_dl_cnt = ChannelData.getDownloadedCount(ch_id);
            }
        }
        if (pruneFiles) {
            Utils.sendUpdatePlaylistMessage(context);
            Utils.sendUpdateEpisodeListMessage(context);
        }
    }

    /**
     * Expects the parser on a <channel> start tag and returns false at once otherwise. It then
     * remembers the latest start tag and prefix and applies the next TEXT event to the matching
     * ChannelData field. It returns true with the parser left on the first <item> start tag, on
     * </channel>, or at the end of the document, and false if the parser throws;
     * updateChannelFromFeed does not look at that result.
     */
    public static boolean parseChannelInfo(ChannelData channel_data_in, XmlPullParser xpp) {
        boolean rval = true;
        // This local shadows the class-wide debug, so only editing it here turns on this method's
        // logging.
        boolean debug = false;

        if (!xpp.getName().equals("channel")) {
            rval = false;
        } else {
            int eventType;
            try {
                eventType = xpp.next();
                String current_tag = "";
                String current_prefix = "";
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if(debug)Log.v(TAG,"Start tag " + xpp.getName());
                        current_tag = xpp.getName();
                        current_prefix = xpp.getPrefix();
                        // Returning here, before calling next(), is what leaves the parser on the
                        // <item> start tag for updateChannelFromFeed.
                        if (current_tag.equals("item")) {
                            return rval;
                        }
                        // itunes image is a single line
                        else if (current_tag.equals("image")) {
                            // itunes:image carries its URL in an href attribute and has no
                            // children, so it is read from the start tag. A plain RSS <image> has
                            // child elements and is walked by the inner loop below.
                            if (current_prefix!=null && current_prefix.equals("itunes")) {
                                if(debug)Log.i(TAG, "parseChannelInfo: image: "+xpp.getAttributeValue(null, "href"));
                                channel_data_in.channel_image_url = xpp.getAttributeValue(null, "href");
                            }
                            else {
                                String current_image_tag = "";
                                eventType = xpp.next();
                                // The inner loop consumes the whole <image> block up to </image>,
                                // so its child title and link fill the image fields and never
                                // reach the channel title and link branches below.
                                while (eventType != XmlPullParser.END_DOCUMENT) {
                                    if (eventType == XmlPullParser.START_TAG) {
                                        current_image_tag = xpp.getName();
                                    } else if (eventType == XmlPullParser.TEXT) {
                                        switch (current_image_tag) {
                                            case "url":
                                                if(debug)Log.i(TAG, "parseChannelInfo: url: "+xpp.getText());
                                                channel_data_in.channel_image_url = xpp.getText();
                                                break;
                                            case "title":
                                                if(debug)Log.i(TAG, "parseChannelInfo: title: "+xpp.getText());
                                                channel_data_in.channel_image_title = xpp.getText();
                                                break;
                                            case "link":
                                                if(debug)Log.i(TAG, "parseChannelInfo: link: "+xpp.getText());
                                                channel_data_in.channel_image_link = xpp.getText();
                                                break;
                                            case "description":
                                                break;
                                            case "width":
                                                break;
                                            case "height":
                                                break;
                                            default:
                                                if (current_image_tag.length() > 0) {
                                                    Log.e(TAG, "parseChannelInfo: Unhandled tag: " + current_image_tag);
                                                }
                                                break;
                                        }
                                        // Cleared after every text event so that whitespace
                                        // between child tags reaches the default case with an
                                        // empty name and is not reported as an unhandled tag.
                                        current_image_tag = "";
                                    } else if (eventType == XmlPullParser.END_TAG) {
                                        if (xpp.getName().equals("image")) {
                                            break;
                                        }
                                    }
                                    eventType = xpp.next();
                                }
                            }
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Reaching </channel> before any <item> means the feed has no episodes;
                        // returning here leaves the parser on that end tag.
                        if (xpp.getName().equals("channel")) {
                            Log.i(TAG, "</channel> before items! This feed is itemless.");
                            return rval;
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        // Text that arrives after the pending tag was already used, such as
                        // whitespace between elements, is dropped.
                        if (current_tag.length() == 0) {
                            ;
                        } else if (current_tag.equals("title")) {
                            if(debug)Log.v(TAG, "parseChannelInfo: title: "+xpp.getText());
                            channel_data_in.channel_title = xpp.getText();
                        } else if (current_tag.equals("link")) {
                            if(debug)Log.v(TAG, "parseChannelInfo: link: "+xpp.getText());
                            channel_data_in.channel_link = xpp.getText();
                        } else if (current_tag.equals("description")) {
                            if(debug)Log.v(TAG, "parseChannelInfo: description: "+xpp.getText());
                            // XmlPullParser.next() joins CDATA sections and entity references
                            // inside an element into one TEXT event, so a description wrapped in
                            // CDATA arrives here whole.
                            channel_data_in.channel_description = xpp.getText();
                        } else if (current_tag.equals("copyright")) {
                            if(debug)Log.v(TAG, "parseChannelInfo: copyright: "+xpp.getText());
                            channel_data_in.channel_copyright = xpp.getText();
                        } else if (current_tag.equals("generator")) {
                            if(debug)Log.v(TAG, "parseChannelInfo: generator: "+xpp.getText());
                            channel_data_in.channel_generator = xpp.getText();
                        } else if (current_tag.equals("language")) {
                            if(debug)Log.v(TAG, "parseChannelInfo: language: "+xpp.getText());
                            channel_data_in.channel_language = xpp.getText();
                        } else if (current_tag.equals("summary")) {
                            if(debug)Log.v(TAG, "parseChannelInfo: summary: "+xpp.getText());
                            channel_data_in.channel_summary = xpp.getText();
                        } else if (current_tag.equals("subtitle")) {
                            if(debug)Log.v(TAG, "parseChannelInfo: subtitle: "+xpp.getText());
                            channel_data_in.channel_subtitle = xpp.getText();
                        } else if (current_tag.equals("author")) {
                            if(debug)Log.v(TAG, "parseChannelInfo: author: "+xpp.getText());
                            channel_data_in.channel_author = xpp.getText();
                        } else if (current_tag.equals("block")) {
                            if(debug)Log.v(TAG, "parseChannelInfo: block: "+xpp.getText());
                            channel_data_in.channel_block = xpp.getText();
                        } else if (current_tag.equals("image")) {
                            // Reached by the whitespace after a self-closing itunes:image, because
                            // current_tag is still "image" at that point; it only logs.
                            if(debug)Log.v(TAG,"Image Url="+channel_data_in.channel_image_url);
                        } else if (current_tag.equals("email")) {
                            if(debug)Log.v(TAG, "parseChannelInfo: email: "+xpp.getText()+" Prefix: "+current_prefix);
                            // Only a non-whitespace itunes:email is used, and only while the field
                            // still holds its "no email" default, so the first one in the feed
                            // wins; unprefixed <email> text is dropped.
                            if ("itunes".equals(current_prefix)) {
                                if(!xpp.isWhitespace()){
                                    if (channel_data_in.channel_email.equals("no email")) channel_data_in.channel_email = xpp.getText();
                                }
                            }
                        } else if (current_tag.equals("name")) {
                            if(debug)Log.v(TAG, "parseChannelInfo: name: "+xpp.getText()+" Prefix: "+current_prefix);
                            // Same first-one-wins rule as the email above, against the "no name"
                            // default.
                            if ("itunes".equals(current_prefix)) {
                                if(!xpp.isWhitespace()){
                                    if (channel_data_in.channel_name.equals("no name")) channel_data_in.channel_name = xpp.getText();
                                }
                            }
                        } else if (current_tag.equals("category")) {
                            if(debug)Log.i(TAG, "parseChannelInfo: category: "+xpp.getText()+" Prefix: "+current_prefix);
                            // Only unprefixed RSS <category> text is kept. The first value
                            // replaces the "no category" default and later ones are joined with
                            // ':', so "Tech" followed by "News" gives "Tech:News".
                            if(current_prefix == null) {
                                if (channel_data_in.channel_category.equals("no category")) {
                                    channel_data_in.channel_category = xpp.getText();
                                } else {
                                    channel_data_in.channel_category = channel_data_in.channel_category + ":";
                                    channel_data_in.channel_category = channel_data_in.channel_category + xpp.getText();
                                }
                            }
                        } else if (current_tag.equals("keywords")) {
                            if(debug)Log.i(TAG, "parseChannelInfo: category: "+xpp.getText());
                            // Keywords under any prefix are joined the same way from an empty
                            // start: "a,b" followed by "c" becomes "a,b:c".
                            if(!channel_data_in.channel_keywords.isEmpty()) {
                                channel_data_in.channel_keywords = channel_data_in.channel_keywords + ":";
                            }
                            channel_data_in.channel_keywords = channel_data_in.channel_keywords + xpp.getText();
                        } else if (current_tag.equals("image")) {
                            if(debug)Log.i(TAG, "parseChannelInfo: image: "+xpp.getText());
                        } else if (current_tag.equals("lastBuildDate")) {
                            if(debug)Log.i(TAG, "parseChannelInfo: lastBuildDate: "+xpp.getText());
                            channel_data_in.channel_lastBuildDate = xpp.getText();
                        } else if (current_tag.equals("explicit")) {
                            if(debug)Log.i(TAG, "parseChannelInfo: explicit: "+xpp.getText());
                            channel_data_in.channel_explicit = xpp.getText();
                        } else if (current_tag.equals("owner")) {
                        } else if (current_tag.equals("feedFlare")) {;
                        } else if (current_tag.equals("managingEditor")) {
                            if(debug)Log.v(TAG, "parseChannelInfo: managingEditor: "+xpp.getText());
                        } else if (current_tag.equals("docs")) {
                        } else if (current_tag.equals("pubDate")) {
                        } else if (current_tag.equals("new-feed-url")) {
                        } else if (current_tag.equals("ttl")) {
                        } else if (current_tag.equals("seriesDetails")) {
                        } else if (current_tag.equals("systemRef")) {
                        } else if (current_tag.equals("network")) {
                        } else if (current_tag.equals("rating")) {
                        } else if (current_tag.equals("webMaster")) {
                        } else if (current_tag.equals("license")) {
                        } else if (current_tag.equals("updatePeriod")) {
                        } else if (current_tag.equals("updateFrequency")) {
                        } else {
                            if (current_tag.length()>0&&debug) {
                                Log.v(TAG, "unexpected text: " + current_tag);
                            }
                        }
                        // Clearing both values means each element's text is taken once, from the
                        // first TEXT event after its start tag.
                        current_tag = "";
                        current_prefix = "";
                    }
                    eventType = xpp.next();
                }
            } catch (IOException e) {
                e.printStackTrace();
                rval=false;
            } catch (XmlPullParserException exml) {
                exml.printStackTrace();
                rval=false;
            }
        }
        return rval;
    }

    /**
     * Skips unnamed events (getName() is null on TEXT), then rejects the end of the document, a
     * channel id of -1, or a start tag other than <item>. A named end tag such as the previous
     * </item> passes, which is how successive calls chain from one item to the next. It reads the
     * item's fields until </item> and returns them. If the document ends first or the parser
     * throws inside the item, it advances once more and returns null; those errors are caught here
     * rather than thrown.
     */
    public static EpisodeData parseItemInfo(int chan_id, XmlPullParser xpp) throws XmlPullParserException {
        EpisodeData episode_data = new EpisodeData();
        if (xpp==null){
            Log.e(TAG, "parseItemInfo error: xpp is null.");
            episode_data = null;
        } else {
            try {
                while(xpp.getName() == null && xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    Log.e(TAG,"parseItemInfo error: xpp->name is null");
                    xpp.next();
                }
            } catch(Exception e) {
                e.printStackTrace();
                return null;
            }
            if (xpp.getEventType()==XmlPullParser.END_DOCUMENT) {
                Log.e(TAG, "parseItemInfo error: Got to the end of the document");
                episode_data = null;
            } else if (chan_id==-1) {
                Log.e(TAG, "parseItemInfo error: channel id is invalid.");
                episode_data = null;
            } else if (!xpp.getName().equals("item") && xpp.getEventType()==XmlPullParser.START_TAG) {
                Log.e(TAG, "parseItemInfo: error, current tag is not opening an item block");
                episode_data = null;
            } else {

                int eventType;
                try {
                    eventType = xpp.next();
                    String current_tag = "";
                    String current_prefix = "";
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if(debug)Log.v(TAG,"Start tag " + xpp.getName());
                            current_tag = xpp.getName();
                            current_prefix = xpp.getPrefix();
                            // The item's own start tag, reached when a call begins on the previous
                            // </item>, needs no handling.
                            if (current_tag.equals("item")) {;
                            } else if (current_tag.equals("enclosure")) {
                                // Enclosure data lives in the attributes of the start tag;
                                // getAttributeValue gives null for any attribute that is missing.
                                episode_data.ep_enclosure_url = xpp.getAttributeValue(null, "url");
                                episode_data.ep_enclosure_length = xpp.getAttributeValue(null, "length");
                                episode_data.ep_enclosure_type = xpp.getAttributeValue(null, "type");
                            }
                        } else if (eventType == XmlPullParser.END_TAG) {
                            if (xpp.getName().equals("item")) {
                                // chan_id is a static field reached through the class, so this
                                // sets one value shared by every EpisodeData rather than a field
                                // of episode_data.
                                EpisodeData.chan_id = chan_id;
                                return episode_data;
                            }
                            if(debug)Log.v(TAG,"End tag " + xpp.getName());
                        } else if (eventType == XmlPullParser.TEXT) {
                            if(debug)Log.v(TAG,"Text "+xpp.getText());
                            switch (current_tag) {
                                case "title":
                                    if (debug)Log.v(TAG, "parseItemInfo: title: " + xpp.getText());
                                    // Only an unprefixed <title> is stored, so an itunes:title in
                                    // the same item does not overwrite it. The other cases ignore
                                    // the prefix, and the last matching text wins.
                                    if (current_prefix == null) episode_data.ep_title = xpp.getText();
                                    break;
                                case "link":
                                    if (debug)Log.v(TAG, "parseItemInfo: link: " + xpp.getText());
                                    episode_data.ep_link = xpp.getText();
                                    break;
                                case "description":
                                    if (debug)Log.v(TAG, "parseItemInfo: description: " + xpp.getText());
                                    episode_data.ep_description = xpp.getText();
                                    break;
                                case "guid":
                                    if (debug)Log.v(TAG, "parseItemInfo: guid: " + xpp.getText());
                                    episode_data.ep_guid = xpp.getText();
                                    break;
                                case "category":
                                    if (debug)Log.v(TAG, "parseItemInfo: category: " + xpp.getText());
                                    episode_data.ep_category = xpp.getText();
                                    break;
                                case "pubDate":
                                    if (debug)Log.v(TAG, "parseItemInfo: pubDate: " + xpp.getText());
                                    final String pubDate = xpp.getText();
                                    // A pubDate that Utils.parseDate cannot read leaves ep_pubDate
                                    // at its default and is only logged.
                                    Date d = Utils.parseDate(pubDate);
                                    if (d != null)
                                        episode_data.ep_pubDate = d.getTime();
                                    else
                                        Log.e(TAG, "pubDate is null for= " + episode_data);
                                    break;
                                case "explicit":
                                    if (debug)Log.v(TAG, "parseItemInfo: explicit: " + xpp.getText());
                                    episode_data.ep_explicit = xpp.getText();
                                    break;
                                case "creator":
                                    if (debug)Log.v(TAG, "parseItemInfo: creator: " + xpp.getText());
                                    episode_data.ep_creator = xpp.getText();
                                    break;
                                case "content":
                                    if (debug)Log.v(TAG, "parseItemInfo: content: " + xpp.getText());
                                    episode_data.ep_content = xpp.getText();
                                    break;
                                case "subtitle":
                                    if (debug)Log.v(TAG, "parseItemInfo: subtitle: " + xpp.getText());
                                    episode_data.ep_subtitle = xpp.getText();
                                    break;
                                case "author":
                                    if (debug)Log.v(TAG, "parseItemInfo: author: " + xpp.getText());
                                    episode_data.ep_author = xpp.getText();
                                    break;
                                case "summary":
                                    if (debug)Log.v(TAG, "parseItemInfo: summary: " + xpp.getText());
                                    episode_data.ep_summary = xpp.getText();
                                    break;
                                case "keywords":
                                    if (debug)Log.v(TAG, "parseItemInfo: keywords: " + xpp.getText());
                                    episode_data.ep_keywords = xpp.getText();
                                    break;
                                case "origLink":
                                    if (debug)Log.v(TAG, "parseItemInfo: origLink: " + xpp.getText());
                                    episode_data.ep_origLink = xpp.getText();
                                    break;
                                case "enclosure":
                                    if (debug)Log.v(TAG, "parseItemInfo: enclosure : " + xpp.getText());
                                    break;
                                case "origEnclosureLink":
                                    if (debug)Log.v(TAG, "parseItemInfo: origEnclosureLink : " + xpp.getText());
                                    break;
                                case "copyright":
                                    if (debug)Log.v(TAG, "parseItemInfo: copyright : " + xpp.getText());
                                    episode_data.ep_copyright = xpp.getText();
                                    break;
                                case "language":
                                    if (debug)Log.v(TAG, "ParseItemInfo: language : " + xpp.getText());
                                    episode_data.ep_language = xpp.getText();
                                    break;
                                case "duration":
                                    if (debug)Log.v(TAG, "parseItemInfo: duration : " + xpp.getText());
                                    episode_data.ep_duration = xpp.getText();
                                    break;

                                // Recognised tags whose text is deliberately not kept.
                                case "image":
                                case "credit":
                                case "rating":
                                case "comments":
                                case "encoded":
                                case "commentRss":

                                case "block":
                                case "order":
                                case "talkId":
                                case "thumbnail":
                                case "rights":
                                case "item":
                                case "canonical":
                                    break;
                                default:
                                    if (current_tag.length() > 0 && debug) {
                                        Log.v(TAG, "parseItemInfo: unexpected tag: " + current_tag);
                                    }
                            }
                            // Cleared so only the first TEXT event after a start tag is stored;
                            // later whitespace switches on an empty name, reaches the default case
                            // and is ignored.
                            current_tag = "";
                        }
                        eventType = xpp.next();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (XmlPullParserException xmle) {
                    xmle.printStackTrace();
                }
                // Reached only when the loop ends without </item> or the parser threw; the null
                // result ends the caller's episode loop.
                try {
                    eventType = xpp.next();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                episode_data = null;
            }
        }
        return episode_data;
    }


    /**
     * Tapping the notification opens MainActivity, and FLAG_AUTO_CANCEL removes it once it is
     * tapped. The fixed tag and id from MediaNotificationManager mean each call replaces the
     * notification posted before it, so only the latest new episode stays visible.
     */
    private static void showNewEpisodeNotification(Context context,String title) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence text = context.getString(R.string.new_episode_notification_string) + ": "+ title;

        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        Notification notification;
        android.app.Notification.Builder builder = new android.app.Notification.Builder(context)
                .setSmallIcon(R.drawable.bpod_white)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(
                        context.getText(R.string.metapod_service_label))
                .setContentText(text)
                .setContentIntent(contentIntent);

        notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        nm.notify(MediaNotificationManager.UPDATE_NOTIFICATION_TAG,
                MediaNotificationManager.UPDATE_NOTIFICATION_ID, notification);
    }

    /**
     * Fetches one channel's feed and parses it only when its checksum differs from the stored one.
     */
    public static int[] updateChannel(int chan_id,Context context) {
        // Returns null when the stored URL cannot be parsed, matches the "no%20path" marker, or
        // the fetch gives null. Otherwise it returns a two-element array of fetch time and feed
        // length, even when the feed was unchanged or could not be parsed.
        int rtn[] = null;
        int StartUpdateTimeMs;
        int EndUpdateTimeMs;
        int UpdateElapsedTimeMs;
        String feed_stream;

        try { // fetch feed
            // Start and end times are cut to int, but their difference stays right whenever the
            // real gap fits in an int. If the start truncates to 2147483000 and the end wraps to
            // -2147483296, int subtraction overflows back to 1000.
            StartUpdateTimeMs = (int)System.currentTimeMillis();

            URL url = new URL(ChannelData.getChannelFeedUrl(chan_id));
            if (url.toString().equals("no%20path")) {
                return rtn;
            }
            String user = ChannelData.getChannelUsername(chan_id);
            String pass = ChannelData.getChannelPassword(chan_id);
            feed_stream = getXmlFeed(url,user,pass);
            if (feed_stream == null) {
                return rtn;
            }
            EndUpdateTimeMs = (int)System.currentTimeMillis();
        } catch (Exception e) {
            Log.e(TAG, "UpdateAll error: " + e.toString());
            return rtn;
        }
        UpdateElapsedTimeMs = EndUpdateTimeMs - StartUpdateTimeMs;
        String new_cksum = Utils.getMD5EncryptedString(feed_stream);
        String cur_cksum = ChannelData.getChannelFeedCksum(chan_id);
        // When either checksum is null, the feed is neither parsed nor recorded, but the timing
        // array is still returned.
        if (new_cksum != null && cur_cksum != null) {
            if (new_cksum.equals(cur_cksum)) {
                Log.v(TAG, ChannelData.getChannelTitle(chan_id) + ": no diff. (" + UpdateElapsedTimeMs + "ms)");
            } else {
                Log.v(TAG, "#" + chan_id + " title="+ChannelData.getChannelTitle(chan_id)+" new_cksum=" + new_cksum + " cur_cksum="+cur_cksum+" ("+UpdateElapsedTimeMs+"ms)");
                // The new checksum is saved only after a complete parse. A failed parse keeps the
                // old checksum, so the same feed still compares as changed and is parsed again on
                // the next update.
                if(updateChannelFromFeed(chan_id, feed_stream, context)) {
                    if (ChannelData.updateChannelFeedCksum(chan_id, new_cksum)==false) {
                        Log.e(TAG, "updateChannelFeedCksum returned an error");
                    }
                } else {
                    Log.w(TAG,"Checksum not updated because channel update could not be completed");
                }
                Log.v(TAG, "Checksum set to:"+ChannelData.getChannelFeedCksum(chan_id));
            }
        }
        rtn = new int[2];
        rtn[0] = UpdateElapsedTimeMs;
        // The length counts Java chars of the decoded text, not bytes received.
        rtn[1] = feed_stream.length();
        return rtn;
    }
}
