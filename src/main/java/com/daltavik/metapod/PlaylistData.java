/*
 * Manages the podcast playlist, which is kept in an SQLite "playlist" table, and two values in the
 * "metapod_settings" preferences: the current episode id and the playlist order. getPlaylistCursor
 * joins playlist rows of group 1 with episode, channel and group data and sorts them by the stored
 * order. getFirstPodcast, getNextPodcast, getPreviousPodcast and getPlaylistIdList all read that
 * sorted cursor, and navigation moves relative to the stored current episode. The MediaItem
 * builders turn the playlist, the downloaded episodes and the per-channel downloads into browse
 * lists: a root level, then playable items. Every query goes through the DatabaseManager
 * singleton's openDatabase.
 */
package com.daltavik.metapod;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaDescription;
import android.media.browse.MediaBrowser;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PlaylistData {
    private static final String TAG = "PlaylistData";

    /**
     * Selects the episode id of every playlist row in all groups, with no ORDER BY, so the row
     * order is whatever SQLite returns.
     */
    private static final String PODCAST_PLAYLIST_QUERY = "select ep_id from playlist";
    /**
     * Column 0 is playlist._id aliased as _id, which getPlaylistIdList reads by index. The inner
     * joins drop any playlist row that has no matching description, group, channel image, episode
     * or channel. The left outer join keeps episodes that have no channel_settings2 row, with a
     * null channel_priority.
     */
    private static final String PLAYLIST_LISTVIEW_QUERY =
            "select playlist._id as _id, \n" +
                    "       playlist.group_id as group_id, \n" +
                    "       playlist.ep_id as ep_id, \n" +
                    "       episode_description.description as episode_summary, \n" +
                    "       playlist_group.group_name as playlist_group_name, \n" +
                    "       playlist_group._id as playlist_group_id, \n" +
                    "       episode_info.title as episode_title, \n" +
                    "       channel_info.title as channel_title, \n" +
                    "       channel_settings2.channel_priority as channel_priority, \n" +
                    "       episode_info.episode_path as episode_path, \n" +
                    "       episode_info.pubdate as pubdate, \n" +
                    "       channel_image.path as image_path,\n" +
                    "       playlist.checked as checked \n" +
                    "from\n" +
                    "     playlist \n" +
                    "          inner join\n" +
                    "     episode_description \n" +
                    "          ON episode_description.ep_id = episode_info._id\n" +
                    "          inner join\n" +
                    "     playlist_group \n" +
                    "          ON playlist_group._id = playlist.group_id\n" +
                    "          inner join\n" +
                    "     channel_image\n" +
                    "          ON channel_image.chan_id = episode_info.chan_id\n" +
                    "          inner join\n" +
                    "     episode_info \n" +
                    "          ON playlist.ep_id = episode_info._id\n" +
                    "          inner join\n" +
                    "     channel_info\n" +
                    "          ON episode_info.chan_id = channel_info._id\n" +
                    "          left outer join\n" +
                    "     channel_settings2 \n" +
                    "          ON channel_settings2.chan_id = episode_info.chan_id\n" +
                    "      WHERE playlist.group_id=1";

    /**
     * The lint check is suppressed because the cursor is handed to the caller, who must close it.
     */
    @SuppressLint("Recycle")
    public static Cursor getPlaylistCursor(int order) {
        String query;
        // Orders 0–3 match the values documented on setPlaylistOrder. Any other value falls back
        // to newest first, including the -1 that getPlaylistOrder returns when nothing is stored.
        // With order 3 each call reshuffles, so two cursors from consecutive calls rarely agree.
        switch (order) {
            case 0: //pub date - oldest first
                query = PLAYLIST_LISTVIEW_QUERY + " ORDER BY pubdate ASC";
                break;

            case 1: //pub date - newest first
                query = PLAYLIST_LISTVIEW_QUERY + " ORDER BY pubdate DESC";
                break;

            case 2:
                query = PLAYLIST_LISTVIEW_QUERY + " ORDER BY channel_priority ASC";
                break;

            case 3:
                query = PLAYLIST_LISTVIEW_QUERY + " ORDER BY RANDOM()";
                break;

            default:
                query = PLAYLIST_LISTVIEW_QUERY + " ORDER BY pubdate DESC";
                break;
        }

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // The database is not closed here because the returned cursor still reads from it.
        return database.rawQuery(query, null);
    }

    /*
     * addChannelDlEpisodesToPlaylist: Add all downloaded episodes of the given channel to the playlist
     * @param ch_id: Channel id
     */

    public static int addChannelDlEpisodesToPlaylist(int ch_id) {
        int epCnt = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // The INSERT…SELECT adds each completed download of the channel to group 1 with checked
        // set to 0. Unlike addToPlaylist, it does not look for existing playlist rows first, so
        // whether a repeated episode is rejected depends on the table definition.
        String query = "INSERT INTO  playlist (group_id, ep_id, checked) SELECT DISTINCT 1, _id as ep_id, 0  FROM episode_info WHERE dlcomplete=1 AND chan_id = " +
                ch_id + ";";
        Log.d(TAG, "addChannelDlEpisodesToPlaylist: Query=" + query);
        database.execSQL(query);

        // Pairs with the openDatabase call above, after the statement has finished.
        DatabaseManager.getInstance().closeDatabase();

        return epCnt;
    }

    public static int addAllDlEpisodesToPlaylist() {
        int epCnt = 0;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // The same bulk insert as addChannelDlEpisodesToPlaylist, but over every channel's
        // completed downloads.
        String dlEpId_Query = "INSERT INTO  playlist (group_id, ep_id, checked) SELECT DISTINCT 1, _id as ep_id, 0  FROM episode_info WHERE dlcomplete=1;";
        Log.d(TAG, "addAllDlEpisodesToPlaylist: Query=" + dlEpId_Query);
        database.execSQL(dlEpId_Query);

        DatabaseManager.getInstance().closeDatabase();

        return epCnt;
    }

    public static long addToPlaylist(int ep_id) {
        //check if episode is already in the playlist
        long pl_id = getPlIdFromEpId(ep_id);

        // getPlIdFromEpId returns 0 when the episode is absent. An episode already in the list
        // therefore returns its existing entry id with no insert. Otherwise insert returns the new
        // row id, or -1 if the insert fails; checked is left at the column default.
        if (pl_id == 0) { //episode not in list
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

            ContentValues values = new ContentValues();

            values.put("ep_id", ep_id);
            values.put("group_id", 1);
            pl_id = database.insert("playlist", null, values);
        }
        return pl_id;
    }

    public static boolean removeFromPlaylist(long ep_id) {
        boolean status = true;
        // Ids of 0 or less return false without touching the database.
        if (ep_id <= 0)
            status = false;
        else {

            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            String query = "DELETE FROM playlist where ep_id =" + ep_id;
            // A failing DELETE is only logged. The method still returns true, as it does when no
            // row matched.
            try {
                database.execSQL(query);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            Log.d(TAG, "removeFromPlaylist ep_id=" + ep_id);
        }
        return status;

    }

    /**
     * Removes rows of every group. The method returns false only when execSQL throws.
     */
    public static boolean clearPlaylist() {
        boolean rc = true;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        try {
            database.execSQL("DELETE FROM playlist");
        } catch (Exception e) {
            rc = false;
        }
        return rc;
    }


    /**
     * Returns the new group's row id, or -1 from insert on failure.
     */
    public long addPlaylistGroup(String title) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();
        values.put("group_name", title);

        Log.i(TAG, values.toString());

        return database.insert("playlist_group", null, values);

    }

    public String getPlaylistGroupName(long group_id) {
        String query = "select group_name from playlist_group where _id = " + group_id;
        String groupName = null;

        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(query, null);

        // With no group of that id, the method returns null.
        if (cursor.moveToFirst() == true) {
            groupName = (cursor.getString(cursor.getColumnIndex("group_name")));
        } else {
            Log.i(TAG, "rawQuery failed");
        }

        cursor.close();

        return groupName;
    }


    public long getGroupIdFromPlaylistId(long pl_id) {
        String query = "select group_id from playlist where _id = " + pl_id;
        // -1 is the not-found result when no playlist row has this id.
        long group_id = -1;


        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(query, null);
        if (cursor.moveToFirst() == true) {
            group_id = (cursor.getLong(cursor.getColumnIndex("group_id")));
        }

        cursor.close();

        return group_id;
    }


    public static int getEpIdFromPlaylistId(int pl_id) {
        String query = "select ep_id from playlist where _id = " + pl_id;
        // -1 is returned when the entry does not exist, and that value is then passed on by
        // getPlaylistMediaItems.
        int ep_id = -1;

        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(query, null);
        if (cursor.moveToFirst() == true) {
            ep_id = (cursor.getInt(cursor.getColumnIndex("ep_id")));
        }
        cursor.close();

        return ep_id;
    }

    public static int getPlIdFromEpId(int ep_id) {
        String query = "select _id from playlist where ep_id = " + ep_id;
        // 0 means "not in playlist", and addToPlaylist depends on that sentinel. If several rows
        // hold the episode, the first row returned wins.
        int pl_id = 0;

        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(query, null);
        if (cursor.moveToFirst() == true) {
            pl_id = (cursor.getInt(cursor.getColumnIndex("_id")));
        }
        cursor.close();

        return pl_id;
    }

    public static boolean setCurrentPodcast(Context context, int ep_id) {
        boolean rc = false;

        Log.i(TAG, "setCurrentPodcast to " + ep_id);
        // 0 is refused because it is the "none set" default that getCurrentPodcast returns.
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so an immediate getCurrentPodcast sees the new id.
        if (ep_id != 0) {
            SharedPreferences settings = context.getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putInt("cur_ep_id", ep_id);
            editor.apply();

            rc = true;
        }

        return rc;
    }

    public static int getCurrentPodcast(Context context) {
        SharedPreferences settings = context.getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);

        // Returns 0 when no current episode has been stored.
        return settings.getInt("cur_ep_id", 0);
    }

    public static int getFirstPodcast(Context context) {
        // use episode source channel in order set by playlist order


        int first_ep_id = 0;
        // Returns the top row under the stored order, or 0 for an empty playlist. In random order
        // the first episode differs between calls.
        Cursor cursor = getPlaylistCursor(getPlaylistOrder(context));
        if (cursor.moveToFirst() == true) {
            first_ep_id = (cursor.getInt(cursor.getColumnIndex("ep_id")));

        }
        cursor.close();

        return first_ep_id;

    }

    public static int getNextPodcast(Context context) {
        // use episode source channel in order set by playlist order

        int cur_ep_id = getCurrentPodcast(context);

        int next_ep_id = 0;
        // Example: if the cursor's ep_ids are [5, 9, 2] and the current episode is 9, the result
        // is 2. If the current episode is 2, moveToNext fails and the search wraps round to 5. If
        // the current id is not found (or is 0), the loop runs off the end and 0 is returned.
        Cursor cursor = getPlaylistCursor(getPlaylistOrder(context));
        //Find current podcast and get the next item
        if (cursor.moveToFirst() == true) {
            //Find the current episode
            while (!cursor.isAfterLast()) {
                // Compares by episode id, so when an episode appears twice the first occurrence
                // decides the neighbour.
                if (cur_ep_id == (cursor.getInt(cursor.getColumnIndex("ep_id")))) {
                    if (cursor.moveToNext() == true) { //Get next episode
                        next_ep_id = (cursor.getInt(cursor.getColumnIndex("ep_id")));
                    } else { //  This was the last episode so we need to go back to the first on the list.
                        cursor.moveToFirst();
                        next_ep_id = (cursor.getInt(cursor.getColumnIndex("ep_id")));
                    }
                    // The break is required: the cursor has already been moved off the match, and
                    // carrying on would keep scanning from the wrong row.
                    break;
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        Log.i(TAG, "next podcast id:" + next_ep_id);
        return next_ep_id;
    }

    public static int getPreviousPodcast(Context context) {
        int cur_ep_id = getCurrentPodcast(context);

        int prev_ep_id = 0;

        // Mirrors getNextPodcast but steps backwards. With [5, 9, 2] and current 5, moveToPrevious
        // fails, moveToLast is used and 2 is returned. A current id that is not found gives 0.
        Cursor cursor = getPlaylistCursor(getPlaylistOrder(context));
        //Find current podcast and get the previous item
        if (cursor.moveToFirst() == true) {
            //Find the current episode
            while (!cursor.isAfterLast()) {
                if (cur_ep_id == (cursor.getInt(cursor.getColumnIndex("ep_id")))) {
                    if (cursor.moveToPrevious() == true) { //Get previous episode
                        prev_ep_id = (cursor.getInt(cursor.getColumnIndex("ep_id")));
                    } else { //  This was the first episode so we need to go to the last.
                        cursor.moveToLast();
                        prev_ep_id = (cursor.getInt(cursor.getColumnIndex("ep_id")));
                    }
                    // Stops at the first match, as in getNextPodcast.
                    break;
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        Log.v(TAG, "prev podcast id:" + prev_ep_id);
        return prev_ep_id;
    }


    public static int setEpisodeChecked(int pl_id, boolean checked) {
        ContentValues values = new ContentValues();

        values.put("_id", pl_id);
        // ContentValues binds the boolean as the integer 1 or 0, which isEpisodeChecked compares
        // against 1.
        values.put("checked", checked);

        // The WHERE text is built as "<pl_id>=_id", which limits the update to that entry. The
        // method returns the number of rows changed.
        return DatabaseManager.getInstance().openDatabase().update("playlist", values, pl_id + "=_id", null);

    }

    /**
     * Returns true when an entry with this id exists and its checked column is set.
     */
    public boolean isEpisodeChecked(int pl_id) {
        boolean status = true;
        String query = "SELECT * FROM playlist where _id = '" + pl_id + "'";

        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(query, null);

        if (cursor.moveToFirst() == true) {
            // Any stored value other than 1 counts as unchecked, including the '' that
            // clearChecked writes, which getInt reads as 0.
            status = cursor.getInt(cursor.getColumnIndex("checked")) == 1;
            cursor.close();
        } else {
            cursor.close();
            status = false;
        }

        return status;
    }

    public static boolean clearChecked() {
        boolean status = true;
        // Sets checked to an empty string in every row. isEpisodeChecked treats that value as
        // unchecked.
        String query = "UPDATE playlist SET checked = ''";

        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(query, null);

        // A rawQuery cursor only runs its statement once it is stepped, so this moveToFirst is
        // what actually carries out the UPDATE.
        if (cursor.moveToFirst() == true) {
            status = true;
        } else {
            cursor.close();
            status = false;
        }
        return status;
    }

    /**
     * Set Playlist Order
     *
     * @param context
     * @param order   0-oldest to newest, 1-newest to oldest, 2-channel priority, 3-random order
     * @return true if the order was stored
     */
    public static boolean setPlaylistOrder(Context context, int order) {
        boolean rc = false;

        // Rejects values above 3 and exactly -1. Other negative values, such as -2, are stored,
        // and getPlaylistCursor then treats them as newest first.
        if (order > 3 || order == -1)
            rc = false;
        else {
            SharedPreferences settings = context.getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putInt("playlist_order", order);
            editor.apply();

            rc = true;
        }

        return rc;
    }

    public static int getPlaylistOrder(Context context) {
        // -1 means "no order", returned for a null context or when nothing is stored.
        // getPlaylistCursor maps it to newest first.
        int order = -1;
        if (context == null)
            order = -1;
        else {
            SharedPreferences settings = context.getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
            if (settings == null)
                order = -1;
            else
                order = settings.getInt("playlist_order", -1);
        }
        return order;
    }


    public static List<MediaBrowser.MediaItem> getRootPlaylistMediaItems() {
        // One Builder is reused for every item; each build() captures the title and media id set
        // just before it.
        MediaDescription.Builder playlists = new MediaDescription.Builder();
        List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();
        int[] chan_list = ChannelData.getChanIdList();
        int i;

        // The root holds two fixed browsable entries, "playlist" and "downloaded", then one entry
        // per channel whose media id is the channel id as a decimal string.
        playlists.setTitle("Playlist").setMediaId("playlist");
        mediaItems.add(new MediaBrowser.MediaItem(
                playlists.build(), MediaBrowser.MediaItem.FLAG_BROWSABLE));
        playlists.setTitle("Downloaded").setMediaId("downloaded");
        mediaItems.add(new MediaBrowser.MediaItem(
                playlists.build(), MediaBrowser.MediaItem.FLAG_BROWSABLE));
        for (i = 0; i < chan_list.length; i++) {
            playlists.setTitle(ChannelData.getChannelTitle(chan_list[i]))
                    .setMediaId(String.valueOf(chan_list[i]));
            mediaItems.add(new MediaBrowser.MediaItem(
                    playlists.build(), MediaBrowser.MediaItem.FLAG_BROWSABLE));
        }


        return mediaItems;
    }

    public static List<MediaBrowser.MediaItem> getPlaylistMediaItems(Context context) {
        MediaDescription.Builder playlists = new MediaDescription.Builder();
        List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();
        // The items follow the stored playlist order and make one extra query per entry to fetch
        // its episode id.
        int[] pl_list = getPlaylistIdList(context);
        int i;
        int ep_id;

        // An empty playlist yields null rather than an empty list, so callers must check for null.
        if (pl_list.length == 0) {
            mediaItems = null;
        } else {
            for (i = 0; i < pl_list.length; i++) {
                ep_id = PlaylistData.getEpIdFromPlaylistId(pl_list[i]);
                playlists.setTitle(EpisodeData.getEpisodeTitle(ep_id))
                        .setMediaId(String.valueOf(pl_list[i]));
                mediaItems.add(new MediaBrowser.MediaItem(
                        playlists.build(), MediaBrowser.MediaItem.FLAG_PLAYABLE));
            }
        }
        return mediaItems;
    }

    public static List<MediaBrowser.MediaItem> getDownloadedEpisodesMediaItems() {
        MediaDescription.Builder playlists = new MediaDescription.Builder();
        List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();

        // Lists the completed downloads of all channels, whether or not they are in the playlist.
        int[] ep_list = PlaylistData.getAllDownloadedEpIdList();
        int i;

        // As with the playlist, null is returned when there are no downloads.
        if (ep_list.length == 0) {
            mediaItems = null;
        } else {
            for (i = 0; i < ep_list.length; i++) {
                playlists.setTitle(EpisodeData.getEpisodeTitle(ep_list[i]))
                        .setMediaId(String.valueOf(ep_list[i]));
                mediaItems.add(new MediaBrowser.MediaItem(
                        playlists.build(), MediaBrowser.MediaItem.FLAG_PLAYABLE));
            }
        }
        return mediaItems;
    }

    public static List<MediaBrowser.MediaItem> getChannelEpisodesMediaItems(int chan_id) {
        MediaDescription.Builder playlists = new MediaDescription.Builder();
        List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();

        // The overload with a channel id limits the list to that channel's completed downloads. If
        // the channel has none, the method returns null.
        int[] ep_list = PlaylistData.getAllDownloadedEpIdList(chan_id);
        int i;

        if (ep_list.length == 0) {
            mediaItems = null;
        } else {
            for (i = 0; i < ep_list.length; i++) {
                playlists.setTitle(EpisodeData.getEpisodeTitle(ep_list[i]))
                        .setMediaId(String.valueOf(ep_list[i]));
                mediaItems.add(new MediaBrowser.MediaItem(
                        playlists.build(), MediaBrowser.MediaItem.FLAG_PLAYABLE));
            }
        }
        return mediaItems;
    }


    //Return each episode id in list.
    public static int[] getPlaylistEpIdList() {
        ArrayList<Integer> epIdList = new ArrayList<>();

        // Reads all playlist groups through PODCAST_PLAYLIST_QUERY, unordered and unfiltered by
        // group.
        Cursor cur = DatabaseManager.getInstance().openDatabase().rawQuery(PODCAST_PLAYLIST_QUERY, null);

        // On an empty cursor isAfterLast is already true after this call, so the loop is skipped
        // and an empty array is returned.
        cur.moveToFirst();

        while (!cur.isAfterLast()) {
            epIdList.add(cur.getInt(0)); // get the episode id
            cur.moveToNext();
        }
        cur.close();
        return Utils.convertIntegers(epIdList);
    }

    //Return each playlist entry id in playlist order.
    public static int[] getPlaylistIdList(Context context) {
        ArrayList<Integer> plIdList = new ArrayList<>();

        // Uses the same sorted listing as navigation, so the array order matches what
        // getNextPodcast walks.
        Cursor cur = getPlaylistCursor(getPlaylistOrder(context));

        cur.moveToFirst();

        while (!cur.isAfterLast()) {
            // Index 0 is the _id alias for playlist._id in PLAYLIST_LISTVIEW_QUERY.
            plIdList.add(cur.getInt(0)); // get the playlist entry id
            cur.moveToNext();
        }
        cur.close();
        return Utils.convertIntegers(plIdList);
    }


    //Return each downloaded episode id.
    public static int[] getAllDownloadedEpIdList() {
        ArrayList<Integer> epIdList = new ArrayList<>();

        // DISTINCT on _id keeps each episode once. The rows come back without an ORDER BY.
        String query = "SELECT DISTINCT _id FROM episode_info WHERE dlcomplete=1;";
        Cursor cur = DatabaseManager.getInstance().openDatabase().rawQuery(query, null);

        cur.moveToFirst();

        while (!cur.isAfterLast()) {
            epIdList.add(cur.getInt(0)); // get the episode id
            cur.moveToNext();
        }
        cur.close();
        return Utils.convertIntegers(epIdList);
    }
    //Return each downloaded episode id of the channel.
    public static int[] getAllDownloadedEpIdList(int chan_id) {
        // Same as the overload above, with a chan_id filter added to the WHERE clause.
        String query = "SELECT DISTINCT _id FROM episode_info WHERE dlcomplete=1 AND chan_id=" + chan_id + ";";
        ArrayList<Integer> epIdList = new ArrayList<>();

        Cursor cur = DatabaseManager.getInstance().openDatabase().rawQuery(query, null);

        cur.moveToFirst();

        while (!cur.isAfterLast()) {
            epIdList.add(cur.getInt(0)); // get the episode id
            cur.moveToNext();
        }
        cur.close();
        return Utils.convertIntegers(epIdList);
    }
}
