/*
 * Holds one parsed feed channel's metadata and provides static helpers that read and write that
 * channel's rows in the SQLite tables shared through DatabaseManager. A parser fills the public
 * fields on an instance, and addChannelToDatabase writes them as a new channel. It returns the
 * generated channel_info _id, which the rows written alongside it carry as chan_id. The static
 * getters and setters each take a channel id, fetch the database from DatabaseManager and run one
 * query, insert or update. deleteChannel removes the channel's rows and then each of its episodes
 * through EpisodeData. The search helpers turn a LIKE match on author or title into the newest
 * episode of the first matching channel.
 */
package com.daltavik.metapod;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;

/**
 * An instance carries one feed's channel metadata between parsing and addChannelToDatabase; every
 * other member is static and works from a channel id instead of instance state.
 */
class ChannelData {
    /**
     * Every field starts as placeholder text, so a value the feed omits is stored as that text
     * rather than null. Because channel_summary and channel_subtitle are tested with
     * trim().length() > 0, their placeholders count as present content.
     */
    public String channel_title = "no title";
    public String channel_link = "no link"; // URL of actual channel
    public String channel_feed_url = "no url"; // URL of feed
    public String channel_description = "no description";
    public String channel_summary = "no summary";
    public String channel_subtitle = "no subtitle";
    public String channel_copyright = "no copyright";
    public String channel_generator = "no generator";
    public String channel_language = "no language";
    /**
     * Stored in the author column, which is the column searchForArtist matches with LIKE.
     */
    public String channel_author = "no author";     // this is the artist name
    public String channel_email = "no email";
    public String channel_name = "no name";
    public String channel_category = "no category";
    public String channel_lastBuildDate = "no lastBuildDate";
    public String channel_block = "no block";
    /**
     * Written to channel_image.url, where getChannelImageUrl reads it back; the local file path is
     * kept separately in channel_image.path.
     */
    public String channel_image_url = "no image_url";
    public String channel_image_title = "no image_title";
    public String channel_image_link = "no image_link";
    public String channel_explicit = "no explicit";
    public String channel_keywords = "no keywords";

    private static final String TAG = "Updater";
    /**
     * Priority levels for channel_settings2.channel_priority. New channels get MEDIUM_PRIORITY (2)
     * from both addChannelToDatabase and insertSettingsTable. getChannelPriority returns -1,
     * outside this range, when no settings row exists.
     */
    public final static Integer LOW_PRIORITY = 1;
    public final static Integer MEDIUM_PRIORITY = 2;
    public final static Integer HIGH_PRIORITY = 3;

    // joined channel list query (channel info plus image path)
    private static final String PODCAST_LIST_QUERY = "select channel_info._id, channel_info.title, channel_info.feed_url, channel_info.subtitle, channel_image.path, channel_info.checked from channel_info INNER JOIN channel_image ON channel_info._id = channel_image.chan_id";

    /**
     * Used by getChanIdList to list every channel id without the image join that the list query
     * uses.
     */
    private static final String PODCAST_CHANLIST_QUERY = "select _id from channel_info";

    /**
     * Writes the instance as a new channel with five inserts on one opened database. channel_info
     * goes first because its generated row id becomes chan_id in channel_image, chan_description,
     * chan_summary and channel_settings2. A failed insert is only logged, and the following
     * inserts still run. A failed channel_info insert leaves chan_id at -1, so the later rows
     * carry -1 and the method returns -1. The database is released through DatabaseManager before
     * returning.
     */
    public int addChannelToDatabase() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put("title", channel_title);
        values.put("link", channel_link);
        values.put("feed_url", channel_feed_url);
        values.put("copyright", channel_copyright.trim());

        // put the summary (itunes extension) into the subtitle field if
        // possible, otherwise just put the subtitle here
        if (channel_summary.trim().length() > 0) {
            // The itunes summary wins over the subtitle. With the defaults, channel_summary is "no
            // summary", so this branch is taken unless the parser set the summary to blank text.
            // For example, a summary of "  " with a subtitle of "Weekly news" falls through to
            // store "Weekly news".
            values.put("subtitle", channel_summary);
        } else if (channel_subtitle.trim().length() > 0) {
            values.put("subtitle", channel_subtitle);
        } else {
            // When both are blank, a single space is stored rather than an empty string.
            values.put("subtitle", " ");
        }

        values.put("language", channel_language);
        values.put("author", channel_author);
        values.put("email", channel_email);
        values.put("name", channel_name);
        values.put("category", channel_category);
        values.put("lastbuild", channel_lastBuildDate);
        values.put("explicit", channel_explicit);
        values.put("keywords", channel_keywords);

        // Logs every column value about to be inserted, at info level under the "Updater" tag.
        Log.i(TAG, values.toString());

        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value is used
        // as the channel id everywhere below.
        long chan_id = db.insert("channel_info", null, values);
        if (chan_id == -1) {
            Log.e(TAG, "Could not insert channel.");      // FIXME exception
        }

        // insert channel image row (URL)
        values.clear();
        // The same ContentValues is reused after clear(), so no channel_info columns carry over
        // into the image row.
        values.put("chan_id", chan_id);
        values.put("url", channel_image_url);
        values.put("title", channel_image_title);
        values.put("link", channel_image_link);
        // "no path" marks an image not yet saved locally; setChannelImagePath later replaces it
        // with the real file path.
        values.put("path", "no path"); // this is the image path

        long row_id = db.insert("channel_image", null, values);
        if (row_id == -1) {
            Log.e(TAG, "database insert error for channel image table");
            // FIXME should rollback transaction
        }

        values.clear();
        values.put("chan_id", chan_id);
        values.put("description", channel_description);
        row_id = db.insert("chan_description", null, values);
        if (row_id == -1) {
            Log.e(TAG, "database insert error for description table");
            // FIXME should rollback transaction
        }

        values.clear();
        values.put("chan_id", chan_id);
        values.put("summary", channel_summary);
        row_id = db.insert("chan_summary", null, values);
        if (row_id == -1) {
            Log.e(TAG, "database insert error for summary table");
            // FIXME should rollback transaction
        }

        // put default channel settings into settings table
        values.clear();
        values.put("chan_id", chan_id);
        // Booleans are stored by SQLite as 1 or 0, which is why the getters compare getInt(...)
        // with 1. These defaults match insertSettingsTable.
        values.put("autodl_enable", true);
        values.put("autorm_enable", true);
        values.put("override_enable", false);
        values.put("channel_priority", MEDIUM_PRIORITY);

        row_id = db.insert("channel_settings2", null, values);
        if (row_id == -1) {
            Log.e(TAG, "database insert error for channel settings table");
            // FIXME should rollback transaction
        }

        // Pairs with the openDatabase call at the top of this method.
        DatabaseManager.getInstance().closeDatabase();

        // Narrows the SQLite row id to int to match the int channel ids that the other static
        // methods take.
        return (int) chan_id;
    }

    /**
     * Returns a cursor over the joined channel list, one row per channel with the columns _id,
     * title, feed_url, subtitle, path and checked in that order. Because of the INNER JOIN, a
     * channel_info row with no matching channel_image row is left out. The caller owns the cursor
     * and must close it.
     */
    @SuppressLint("Recycle")
    public static Cursor getChannelCursor() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor c;

        // joined query. The database stays open: the cursor reads it lazily, and closing it here
        // closed it under the cursor when no one else had it open.
        c = db.rawQuery(PODCAST_LIST_QUERY, null);

        // FIXME if null then maybe do toast or some other error
        // indication
        // FIXME handle empty cursor properly (not -1 and possibly empty
        // db)
        // NOTE Close the cursor when no longer in use
        return c;
    }

    /**
     * Builds the image directory from the public Podcasts directory plus "/Metapod/images/". The
     * trailing slash lets callers append a file name directly; for example, a Podcasts directory
     * of /sdcard/Podcasts gives /sdcard/Podcasts/Metapod/images/.
     */
    public static String getPodcastImagePath() {
        String podcast_path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PODCASTS).getAbsolutePath();
        return podcast_path + "/Metapod/images/";
    }

    /**
     * Looks up the channel_image row whose own _id equals the given id and returns its path
     * column. Only the first row is read, and the result is null when no row matches.
     */
    public static String getChannelImagePath(long chan_id) {
        // select path from channel_image where _id = chan_id
        String query = "select path from " + "channel_image"
                + " where _id = " + chan_id;
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        String path = null;
        // FIXME handle multiple returned rows probably one entry per
        // channel
        if (cursor.moveToFirst()) {
            path = cursor.getString(cursor
                    .getColumnIndex("path"));
        }

        cursor.close();

        return path;
    }

    /**
     * Returns the number of rows changed in channel_image. The result is 0 without touching the
     * database when the path is null, empty or longer than 1024 characters, or when the id is not
     * positive. A 1025-character path therefore returns 0, the same as an update that matched no
     * row.
     */
    public static long setChannelImagePath(long chan_id, String path) {
        long rc = 0;

        if (path == null || path.length() == 0 || path.length() > 1024 || chan_id <= 0) {
            return rc;
        }

        ContentValues dbparm = new ContentValues();
        dbparm.put("path", path);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The where clause puts the id on the left, so an id of 7 gives "7=_id" and matches the
        // row whose own _id is 7.
        rc = db.update("channel_image", dbparm, chan_id
                + "=_id", null);
        if (rc == -1) {
            Log.e(TAG, "setChannelImagePath: "
                    + "Could not update channel image table");
        }

        DatabaseManager.getInstance().closeDatabase();

        return rc;
    }

    /**
     * Writes the path column of the channel_image row whose chan_id matches, with the path bound
     * as an argument. A path that is empty or longer than 1024 characters returns false. Any other
     * non-null path returns true, and a null path throws at path.length().
     */
    @SuppressWarnings("unused")
    public static Boolean setChannelImageUrl(long chan_id, String path) {
        if (path.length() == 0) {
            return false;
        }

        if (path.length() > 1024) {
            return false;
        }

        // path is bound as an argument rather than concatenated
        String query = "update " + "channel_image" + " set "
                + "path" + "=?"
                + " where chan_id=" + chan_id;

        Log.i(TAG, "setChannelImagePath:query=" + query);

        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, new String[]{path});

        return true;
    }

    /**
     * Returns the url column of the channel_image row whose _id equals the given id, or null when
     * none matches.
     */
    public static String getChannelImageUrl(long chan_id) {
        String query = "select url from " + "channel_image"
                + " where _id = " + chan_id;
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        String path = null;
        // FIXME handle multiple returned rows
        if (cursor.moveToFirst()) {
            path = cursor.getString(cursor
                    .getColumnIndex("url"));
        }

        cursor.close();

        return path;
    }

    /**
     * Deletes the channel_info row by _id, then the rows keyed by chan_id in channel_image,
     * chan_description, chan_summary and channel_settings2. Each delete that removes zero rows
     * sets rc to false, but the remaining deletes still run. The result is true only when all five
     * tables had a row for the channel. Episodes are then deleted one at a time, and podcast and
     * playlist update messages are sent through Utils using the given context.
     */
    public static Boolean deleteChannel(Context context, int chan_id) {
        boolean rc = true; // return code

        Cursor ep_cur;

        Log.i("ChannelData", "deleteChannel: Delete chan_id=" + chan_id);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if (db.delete("channel_info",
                "_id" + " = " + chan_id, null) == 0) {
            Log.w("ChannelData", "deleteChannel: problem deleting channel info table");
            rc = false;
        }

        db = DatabaseManager.getInstance().openDatabase();
        if (db.delete("channel_image", "chan_id" + " = "
                + chan_id, null) == 0) {
            Log.w("ChannelData", "deleteChannel: problem deleting channel image table");
            rc = false;
        }

        db = DatabaseManager.getInstance().openDatabase();
        if (db.delete("chan_description",
                "chan_id" + " = " + chan_id, null) == 0) {
            Log.w("ChannelData", "deleteChannel: problem deleting channel description table");
            rc = false;
        }

        db = DatabaseManager.getInstance().openDatabase();
        if (db.delete("chan_summary", "chan_id" + " = "
                + chan_id, null) == 0) {
            Log.w("ChannelData", "deleteChannel: problem deleting channel summary table");
            rc = false;
        }

        db = DatabaseManager.getInstance().openDatabase();
        if (db.delete("channel_settings2",
                "chan_id" + " = " + chan_id, null) == 0) {
            Log.w("ChannelData", "deleteChannel: problem deleting channel settings table");
            rc = false;
        }

        // also delete all episodes in this channel
        db = DatabaseManager.getInstance().openDatabase();
        // Selects every episode_info row of the channel so each _id can be handed to
        // EpisodeData.deleteEpisode; a channel with no episodes skips the loop.
        ep_cur = db.rawQuery("SELECT * from episode_info where chan_id="
                + chan_id, null);
        if (ep_cur.moveToFirst()) {
            do {
                int ep_id = ep_cur.getInt(ep_cur
                        .getColumnIndex("_id"));
                EpisodeData.deleteEpisode(ep_id);
            } while (ep_cur.moveToNext());
        }
        ep_cur.close();

        // update the podcast view
        Utils.sendUpdatePodcastMessage(context);

        // update the playlist view
        Utils.sendUpdatePlaylistMessage(context);

        // rc reflects only the five table deletes; the episode deletions and the update messages
        // do not change it.
        return rc;
    }

    /**
     * Collects every channel_info _id in the order the query returns them and converts the list to
     * an int array through Utils.convertIntegers.
     */
    public static int[] getChanIdList() {
        ArrayList<Integer> chanIdList = new ArrayList<Integer>();
        Cursor cur = DatabaseManager.getInstance().openDatabase()
                .rawQuery(ChannelData.PODCAST_CHANLIST_QUERY, null);

        // The result of moveToFirst is not needed. On an empty table the cursor is already after
        // the last row, so the loop body never runs and the list stays empty.
        cur.moveToFirst();
        while (cur.isAfterLast() == false) {
            chanIdList.add(cur.getInt(0));
            cur.moveToNext();
        }
        cur.close();

        return Utils.convertIntegers(chanIdList);
    }

    /**
     * Returns the title of the channel_info row with this _id, or null when none exists.
     */
    public static String getChannelTitle(long chan_id) {
        String query = "select * from " + "channel_info"
                + " where _id = " + chan_id;
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);
        String title = null;

        // FIXME handle multiple returned rows
        if (cursor.moveToFirst()) {
            title = cursor.getString(cursor
                    .getColumnIndex("title"));
        }

        cursor.close();

        return title;
    }

    /**
     * Reads from chan_description, which is keyed by chan_id and filled by addChannelToDatabase;
     * returns null when no row exists.
     */
    public static String getChannelDescription(long chan_id) {
        String query = "select * from " + "chan_description"
                + " where chan_id = " + chan_id;
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        String desc = null;
        // FIXME handle multiple returned rows
        if (cursor.moveToFirst()) {
            desc = cursor.getString(cursor
                    .getColumnIndex("description"));
        }

        cursor.close();

        return desc;
    }

    /**
     * Always inserts a new row, with no check for an existing one. Calling it twice for the same
     * channel leaves two rows, and getChannelFeedCksum reads only the first row the query returns.
     */
    @SuppressWarnings("unused")
    public static boolean setChannelFeedCksum(long chan_id, String cksum) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if (db == null) {
            return false;
        }

        ContentValues args = new ContentValues();
        args.clear();
        args.put("chan_id", chan_id);
        args.put("cksum", cksum);
        long row_id = db.insert("feed_checksum_table", null, args);
        if (row_id == -1) {
            return false;
        }
        return true;
    }

    @SuppressWarnings("unused")
    public static boolean updateChannelFeedCksum(long chan_id, String cksum) {
        if (cksum.length() == 0) {
            return false;
        }

        if (cksum.length() > 32) {
            return false;
        }

        // UPDATE feed_checksum_table SET (cksum=cksum) WHERE chan_id=chan_id
        ContentValues args = new ContentValues();
        args.put("cksum", cksum);
        int rows = DatabaseManager.getInstance().openDatabase()
                .update("feed_checksum_table", args, "chan_id" + "=" + chan_id, null);

        // FIXME just make sure rows == 1
        return true;
    }

    /**
     * Returns the cksum of the first feed_checksum_table row for the channel, or null when the
     * channel has none.
     */
    public static String getChannelFeedCksum(long chan_id) {
        // select cksum from feed_checksum_table where chan_id = chan_id
        String query = "select * from " + "feed_checksum_table"
                + " where chan_id = " + chan_id;
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        String cksum = null;

        // FIXME handle multiple returned rows
        if (cursor.moveToFirst()) {
            cksum = cursor.getString(cursor
                    .getColumnIndex("cksum"));
        }

        cursor.close();

        return cksum;
    }

    /**
     * Returns the feed address that was stored from channel_feed_url, not the channel's web link;
     * null when no row matches.
     */
    public static String getChannelFeedUrl(long chan_id) {
        String query = "select feed_url from  " + "channel_info"
                + " where _id = " + chan_id;

        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        String url = null;
        if (cursor.moveToFirst()) {
            url = cursor.getString(cursor
                    .getColumnIndex("feed_url"));
        }

        cursor.close();

        return url;
    }

    /**
     * Returns the link column, which holds the channel's web page address, as opposed to
     * getChannelFeedUrl; null when no row matches.
     */
    public static String getChannelHtmlUrl(long chan_id) {
        String query = "select link from  " + "channel_info"
                + " where _id = " + chan_id;

        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        String url = null;
        if (cursor.moveToFirst()) {
            url = cursor.getString(cursor
                    .getColumnIndex("link"));
        }

        cursor.close();

        return url;
    }

    /**
     * Binds the feed URL as an argument and returns true if at least one channel_info row has
     * exactly that feed_url. String.valueOf turns a null argument into the text "null", which is
     * then matched literally.
     */
    public static boolean channelUrlExists(String feedUrl) {
        String query = "SELECT * FROM " + "channel_info"
                + " where " + "feed_url" + " = ?";
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, new String[]{String.valueOf(feedUrl)});

        // FIXME check all channels matching this one

        boolean rc = false;
        if (cursor.moveToFirst()) {
            rc = true;
        }
        cursor.close();

        return rc;
    }

    /**
     * Sets the checked flag of the channel_info row with this _id. Putting _id with its own value
     * leaves the key unchanged, and the where clause reads, for example, "7=_id".
     */
    public static void setChannelChecked(int chan_id, boolean checked) {
        ContentValues values = new ContentValues();
        values.put("_id", chan_id);
        values.put("checked", checked);

        DatabaseManager.getInstance().openDatabase()
                .update("channel_info", values,
                        chan_id + "=" + "_id", null);
    }

    /**
     * Returns false when no channel_info row matches chan_id or its checked flag is off.
     */
    public static boolean isChannelChecked(int chan_id) {
        String query = "SELECT * FROM " + "channel_info"
                + " where " + "_id" + " = '" + chan_id
                + "'";
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        boolean rc = false;
        if (cursor.moveToFirst()) {
            // Only a stored value of 1 counts as checked. The empty string written by clearChecked
            // reads through getInt as 0, so it counts as unchecked.
            rc = cursor.getInt(cursor.getColumnIndex("checked")) == 1;
        }

        // NOTE Close the cursor when no longer in use
        cursor.close();

        return rc;
    }

    /**
     * Sets checked to an empty string in every channel_info row. The UPDATE is run through
     * rawQuery, whose statement executes when the cursor is first moved, which is why moveToFirst
     * is called.
     */
    public static void clearChecked() {
        String query = "UPDATE " + "channel_info" + " SET " +
                "checked" + " = " + "''";
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        // NOTE close the cursor when no longer in use
        if (cursor.moveToFirst()) {
            return;
        } else {
            cursor.close();
        }
    }

    /**
     * Stores a username and password for the channel in auth_table as the given plain strings.
     * Whether to update or insert is decided by getChannelUsername: an existing row whose username
     * is null counts as absent, so a second row is inserted. A null database returns false before
     * anything is written.
     */
    public static boolean saveChannelCreds(int chan_id, String username,
                                           String password) {
        boolean rc = true;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if (db == null) {
            return false;
        }

        ContentValues args = new ContentValues();
        args.clear();
        args.put("username", username);
        args.put("password", password);

        if (ChannelData.getChannelUsername(chan_id) != null) {
            // database entry exists already, must be an update
            if (db.update("auth_table", args, chan_id + "="
                    + "chan_id", null) == -1) {
                rc = false;
            }
        } else {
            // new password. must be insert
            args.put("chan_id", chan_id);
            if (db.insert("auth_table", null, args) == -1) {
                rc = false;
            }
        }

        return rc;
    }

    /**
     * Returns the username of the first auth_table row for the channel, or null when none exists;
     * saveChannelCreds uses this null to decide on an insert.
     */
    public static String getChannelUsername(int chan_id) {
        String query = "select " + "username" + " from "
                + "auth_table" + " where " + "chan_id"
                + " = " + chan_id;
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        String username = null;

        if (cursor.moveToFirst()) {
            username = cursor.getString(cursor
                    .getColumnIndex("username"));
        }

        // NOTE close the cursor when it's not in use
        cursor.close();

        return username;
    }

    /**
     * Returns the stored password text of the first auth_table row for the channel, or null when
     * none exists.
     */
    public static String getChannelPassword(int chan_id) {
        String query = "select " + "password" + " from "
                + "auth_table" + " where " + "chan_id"
                + " = " + chan_id;
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        String password = null;

        if (cursor.moveToFirst()) {
            password = cursor.getString(cursor
                    .getColumnIndex("password"));
        }

        // NOTE close the cursor when it's not in use
        cursor.close();

        return password;
    }

    /**
     * Returns the channel_priority of the channel's settings row, normally one of LOW_PRIORITY
     * through HIGH_PRIORITY, or -1 when no settings row exists.
     */
    public static int getChannelPriority(int chan_id) {
        int prio = -1; // error code. all valid values **should**
        // be >= 0

        String query = "select * from  " + "channel_settings2"
                + " where chan_id = " + chan_id;
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        // FIXME handle multiple returned rows
        if (cursor.moveToFirst()) {
            prio = cursor.getInt(cursor
                    .getColumnIndex("channel_priority"));
        }

        cursor.close();

        return prio;
    }

    /**
     * The priority is written into the SQL as a number and is not checked against the 1 to 3 range
     * here. An UPDATE yields no result rows, so moveToFirst returns false and the method returns
     * true; rc becomes false only if the cursor has a row.
     */
    public static boolean setChannelPriority(int chan_id, int priority) {
        boolean rc = true;

        String query = "update " + "channel_settings2"
                + " set " + "channel_priority" + " = "
                + priority + " where chan_id=" + chan_id;
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        Log.e(TAG, "Query=" + query);


        if (cursor.moveToFirst()) {
            rc = false;
        }

        cursor.close();

        return rc;
    }

    /**
     * Reads the prune column of the channel's settings row, or returns -1 when no row exists.
     * addChannelToDatabase and insertSettingsTable do not set prune, so a new row holds whatever
     * default the table defines.
     */
    public static int getChannelPrune(int chan_id) {
        int prune = -1;
        String query = "select * from  " + "channel_settings2"
                + " where chan_id = " + chan_id;
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        if (cursor.moveToFirst()) {
            prune = cursor.getInt(cursor
                    .getColumnIndex("prune"));
        }

        cursor.close();

        return prune;
    }

    /**
     * Writes prune inline into an UPDATE run through rawQuery and returns true unless the cursor
     * yields a row, in the same way as setChannelPriority.
     */
    public static boolean setChannelPrune(int chan_id, int prune) {
        boolean rc = true;

        String query = "update " + "channel_settings2"
                + " set " + "prune" + " = " + prune
                + " where chan_id=" + chan_id;
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        Log.e(TAG, "Query=" + query);

        if (cursor.moveToFirst()) {
            rc = false;
        }

        cursor.close();

        return rc;
    }

    /**
     * Returns true only when autodl_enable is 1. A missing settings row leaves auto_download at
     * -1, so the result is false.
     */
    public static boolean getChannelAutoDownloadEnabled(int chan_id) {
        int auto_download = -1;
        String query = "select * from  " + "channel_settings2"
                + " where chan_id = " + chan_id;
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        // FIXME handle multiple returned rows
        if (cursor.moveToFirst()) {
            auto_download = cursor
                    .getInt(cursor
                            .getColumnIndex("autodl_enable"));
        }

        cursor.close();

        return (auto_download == 1);
    }

    /**
     * The boolean is written as 1 or 0 to match the comparison with 1 in
     * getChannelAutoDownloadEnabled. A channel with no settings row is left unchanged, and the
     * method still returns true.
     */
    public static boolean setChannelAutoDownloadEnabled(int chan_id,
                                                        boolean enable) {
        boolean rc = true;

        String query = "update " + "channel_settings2"
                + " set " + "autodl_enable" + " = "
                + (enable == true ? 1 : 0) + " where chan_id=" + chan_id;

        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        if (cursor.moveToFirst()) {
            rc = false;
        }

        cursor.close();

        return rc;
    }

    /**
     * Returns true only when autorm_enable is 1; a missing settings row gives false.
     */
    public static boolean getChannelAutoDeleteEnabled(int chan_id) {
        int auto_remove = -1;
        String query = "select * from  " + "channel_settings2"
                + " where chan_id = " + chan_id;
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        // FIXME handle multiple returned rows
        if (cursor.moveToFirst()) {
            auto_remove = cursor
                    .getInt(cursor
                            .getColumnIndex("autorm_enable"));
        }

        cursor.close();

        return (auto_remove == 1);
    }

    /**
     * Writes autorm_enable as 1 or 0 through an UPDATE run with rawQuery, with the same return
     * rule as setChannelAutoDownloadEnabled.
     */
    public static boolean setChannelAutoDeleteEnabled(int chan_id,
                                                      boolean enable) {
        boolean rc = true;

        String query = "update " + "channel_settings2"
                + " set " + "autorm_enable" + " = "
                + (enable == true ? 1 : 0) + " where chan_id=" + chan_id;

        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        if (cursor.moveToFirst()) {
            rc = false;
        }

        cursor.close();

        return rc;
    }

    /**
     * Inserts a settings row with the same defaults addChannelToDatabase uses: auto download and
     * auto remove on, override off, and medium priority. Called by isOverrideEnabled when a
     * channel has no settings row.
     */
    private static void insertSettingsTable(int chan_id) {
        // put default channel settings into settings table
        ContentValues values = new ContentValues();
        values.clear();
        values.put("chan_id", chan_id);
        values.put("autodl_enable", true);
        values.put("autorm_enable", true);
        values.put("override_enable", false);
        values.put("channel_priority", MEDIUM_PRIORITY);
        long row_id = DatabaseManager.getInstance().openDatabase()
                .insert("channel_settings2", null, values);
        if (row_id == -1) {
            Log.e(TAG, "insertSettingsTable(): database insert error for channel settings table");
            // FIXME should rollback transaction
        }
    }

    /**
     * Returns true only when override_enable is 1. If the channel has no settings row, one is
     * created with defaults and the query is run again. A channel seen for the first time
     * therefore returns false and afterwards has a settings row.
     */
    public static boolean isOverrideEnabled(int chan_id) {
        int en = 0; // if not found, then default to no overide
        String query = "select * from  " + "channel_settings2"
                + " where chan_id = " + chan_id;
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        // FIXME handle multiple returned rows
        if (cursor.moveToFirst()) {
            en = cursor.getInt(cursor
                    .getColumnIndex("override_enable"));
        } else {
            // no row in database. create one with default settings
            insertSettingsTable(chan_id);

            // and return value
            cursor.close();
            // Re-queries after the insert so the value comes from the stored row. If the insert
            // failed, the second cursor is empty and en stays 0.
            cursor = DatabaseManager.getInstance().openDatabase()
                    .rawQuery(query, null);

            if (cursor.moveToFirst()) {
                en = cursor.getInt(cursor.getColumnIndex("override_enable"));
            }
        }

        cursor.close();

        return (en == 1);
    }

    /**
     * Writes override_enable as 1 or 0. With no settings row the update changes nothing and still
     * returns true; a later isOverrideEnabled call then creates the row with override off.
     */
    public static boolean setOverrideEnabled(int chan_id, boolean enable) {
        boolean rc = true;

        String query = "update " + "channel_settings2"
                + " set " + "override_enable" + " = "
                + (enable == true ? 1 : 0) + " where chan_id=" + chan_id;

        Log.i(TAG, "setOverrideEnabled query=" + query);

        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        if (cursor.moveToFirst()) {
            rc = false;
        }

        cursor.close();

        return rc;
    }

    /**
     * Returns downloaded episodes of the channel, those with dlcomplete = 1, ordered oldest
     * pubdate first. The caller must close the cursor.
     */
    private static Cursor getDownloadedEpisodesCursor(int ch_id) {

        String query = "SELECT * FROM " + "episode_info"
                + " WHERE " + "dlcomplete" + "=1 AND "
                + "chan_id" + " = " + ch_id + " ORDER BY "
                + "pubdate" + " ASC";

        return DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);
    }

    /**
     * Counts downloaded episodes with getCount, which reads the whole result.
     */
    public static int getDownloadedCount(int ch_id) {
        Cursor cursor = getDownloadedEpisodesCursor(ch_id);

        int cnt = cursor.getCount();
        cursor.close();

        return cnt;
    }

    @SuppressWarnings("unused")
    public static int getChannelOldestEpisode(int ch_id) {
        Cursor cursor = ChannelData.getDownloadedEpisodesCursor(ch_id);

        int ep_id = -1;
        if (cursor.moveToFirst()) {
            ep_id = cursor.getInt(cursor
                    .getColumnIndex("_id"));
        }

        cursor.close();

        return ep_id;
    }

    /**
     * Returns sort_by from the channel's channel_sort row, or -1 when no row exists.
     */
    public static int getChannelSort(int chan_id) {
        int sort = -1; // this is an invalid index

        String query = "select * from  " + "channel_sort"
                + " where chan_id = " + chan_id;
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        // FIXME handle multiple returned rows
        if (cursor.moveToFirst()) {
            sort = cursor.getInt(cursor
                    .getColumnIndex("sort_by"));
        }

        cursor.close();

        return sort;
    }

    /**
     * Whether to update or insert is decided by getChannelOrder, which reads sort_order. A row
     * whose sort_order is -1 counts as missing and gets a second insert. An update counts as
     * success even when it changed zero rows; an insert counts as success unless it returns -1.
     */
    @SuppressWarnings("unused")
    public static boolean setChannelSort(int chan_id, int sort) {
        boolean rc = false;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if (db == null) {
            return false;
        }

        ContentValues args = new ContentValues();
        args.clear();
        // _id is autoincrement key, don't set

        args.put("sort_by", sort);

        if (ChannelData.getChannelOrder(chan_id) != -1) {
            // database entry exists already, must be an update
            if (db.update("channel_sort", args, chan_id + "="
                    + "chan_id", null) >= 0) {
                rc = true;
            }
        } else {
            // no entry yet. must be insert
            args.put("chan_id", chan_id);
            if (db.insert("channel_sort", null, args) >= 0) {
                rc = true;
            }
        }

        return rc;
    }

    /**
     * Returns sort_order from the channel's channel_sort row, or -1 when no row exists.
     * setChannelSort and setChannelOrder use this -1 to mean that no row exists yet.
     */
    public static int getChannelOrder(int chan_id) {
        int sort = -1; // this is an invalid index

        String query = "select * from  " + "channel_sort"
                + " where chan_id = " + chan_id;
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        // FIXME handle multiple returned rows
        if (cursor.moveToFirst()) {
            sort = cursor.getInt(cursor
                    .getColumnIndex("sort_order"));
        }

        cursor.close();

        return sort;
    }

    /**
     * Works the same way as setChannelSort but writes sort_order. Because the existence check
     * reads the column being written, storing -1 makes the next call insert a new row.
     */
    @SuppressWarnings("unused")
    public static boolean setChannelOrder(int chan_id, int order) {
        boolean rc = false;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if (db == null) {
            return false;
        }

        ContentValues args = new ContentValues();
        args.clear();

        args.put("sort_order", order);

        if (ChannelData.getChannelOrder(chan_id) != -1) {
            // database entry exists already, must be an update
            if (db.update("channel_sort", args, chan_id + "="
                    + "chan_id", null) >= 0) {
                rc = true;
            }
        } else {
            // no entry yet. must be insert
            args.put("chan_id", chan_id);
            if (db.insert("channel_sort", null, args) >= 0) {
                rc = true;
            }
        }

        return rc;
    }

    // this is the episode filter for a channel
    public static int getEpisodeFilter(int chan_id) {
        // The -1 default is returned when the channel has no channel_filter row, and setFilter
        // uses it to choose an insert.
        int filter = -1; // this is an invalid index

        String query = "select * from  " + "channel_filter"
                + " where chan_id = " + chan_id;
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(query, null);

        // FIXME handle multiple returned rows
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                filter = cursor.getInt(cursor.getColumnIndex("filter"));
            }
        }

        cursor.close();

        return filter;
    }

    @SuppressWarnings("unused")
    public static boolean setFilter(int chan_id, int filter) {
        boolean rc = false;

        if (filter < 0) {
            return rc;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if (db == null) {
            return rc;
        }

        ContentValues args = new ContentValues();
        args.clear();
        // _id is autoincrement key, don't set

        args.put("filter", filter);

        if (ChannelData.getEpisodeFilter(chan_id) != -1) {
            // database entry exists already, must be an update
            if (db.update("channel_filter", args, chan_id + "="
                    + "chan_id", null) >= 0) {
                rc = true;
            }
        } else {
            // no entry yet. must be insert
            args.put("chan_id", chan_id);
            if (db.insert("channel_filter", null, args) >= 0) {
                rc = true;
            }
        }

        return rc;
    }

    /*
     * search/browse functions
     */

    public static int searchForArtist(String artist) {
        // Wraps the artist in % so LIKE matches it anywhere in the author column; for example
        // "news" matches an author of "Evening News Hour". A % or _ inside the argument also acts
        // as a wildcard. With no match ch_id stays 0, and the value EpisodeData.getLatestEpisode
        // returns for 0 becomes the result.
        int ep_id;
        int ch_id = 0;

        String searchQuery = "SELECT * from " + "channel_info"
                + " where " + "author" + " like ?";
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(searchQuery, new String[]{"%" + artist + "%"});

        // these queries can return multiple objects, only the first is used
        if (cursor.moveToFirst()) {
            ch_id = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        cursor.close();

        // now find the latest episode of the channel that this artist
        // produces
        ep_id = EpisodeData.getLatestEpisode(ch_id);

        return ep_id;
    }

    public static int searchForAlbum(String album) {
        // Searches the channel title, which the player gives as the album, with the same LIKE
        // pattern as searchForArtist. With no match, ch_id stays 0.
        int ep_id;
        int ch_id = 0;

        String searchQuery = "SELECT * from " + "channel_info"
                + " where " + "title" + " like ?";
        // Bound as an argument, so quotes in the album text cannot break the query; only the first
        // matching channel is used.
        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(searchQuery, new String[]{"%" + album + "%"});

        // these queries can return multiple objects, only the first is used
        if (cursor.moveToFirst()) {
            ch_id = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        cursor.close();

        // now find the latest episode of the matching channel
        ep_id = EpisodeData.getLatestEpisode(ch_id);

        return ep_id;
    }

    /**
     * Runs the same title LIKE query as searchForAlbum, so the same text gives the same episode
     * from both; the only difference is the debug log line.
     */
    public static int searchForTitle(String title) {
        int ep_id;
        int ch_id = 0;

        String searchQuery = "SELECT * from " + "channel_info"
                + " where " + "title" + " like ?";

        // Logs the query with its ? placeholder, not the title being searched for.
        Log.d(TAG, "searchForTitle:" + searchQuery);

        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(searchQuery, new String[]{"%" + title + "%"});

        // these queries can return multiple objects, only the first is used
        if (cursor.moveToFirst()) {
            ch_id = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        cursor.close();

        // now find the latest episode of the matching channel
        ep_id = EpisodeData.getLatestEpisode(ch_id);

        return ep_id;
    }
}
