/*
 * Static helpers around the download_queue table and the current download rate. Each queue row
 * links an episode id (ep_id) to a queue id (_id) and a complete flag. addToDownloadQueue calls
 * getDownloadId and inserts a row only when it finds none for that episode, then marks the episode
 * pending through EpisodeData. getDownloadCursor joins the queue with episode, progress and
 * channel data for rows not yet complete. Every query takes its connection from
 * DatabaseManager.openDatabase, while the rate is kept in the "metapod_settings" preferences, not
 * in the database.
 */
package com.daltavik.metapod;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

class DownloadData {

    private static final String TAG = "DownloadData";

    /**
     * The inner joins list a queue row only when matching episode, progress, channel and
     * channel-image rows all exist. The queue id is exposed as _id, and the title, progress and
     * image columns get aliases.
     */
    private static final String DOWNLOAD_LISTVIEW_QUERY = "select download_queue._id as _id, \n" +
            "       download_queue.ep_id as ep_id, \n" +
            "       episode_info.title as ep_title, \n" +
            "       channel_info.title as chan_title, \n" +
            "       episode_info.dlcomplete as dlcomplete, \n" +
            "       episode_info.episode_path as episode_path, \n" +
            "       episode_progress.download_total as total_value, \n" +
            "       episode_progress.download_progress as progress_value, \n" +
            "       channel_image.path as image_path\n" +
            "from\n" +
            "     download_queue\n" +
            "          inner join\n" +
            "     channel_image\n" +
            "          ON channel_image.chan_id = episode_info.chan_id\n" +
            "          inner join\n" +
            "     episode_progress\n" +
            "          ON download_queue.ep_id = episode_progress.ep_id  \n" +
            "          inner join\n" +
            "     episode_info \n" +
            "          ON download_queue.ep_id = episode_info._id\n" +
            "          inner join\n" +
            "     channel_info\n" +
            "          ON episode_info.chan_id = channel_info._id\n" +
            "      WHERE download_queue.complete=0";


    /**
     * Returns an open cursor over queue entries whose complete flag is 0; the caller must close
     * it.
     */
    public static Cursor getDownloadCursor() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        return database.rawQuery(DOWNLOAD_LISTVIEW_QUERY, null);
    }

    public static long addToDownloadQueue(Context context, long ep_id) {
        // See if episode is already present in download queue
        long dl_id = getDownloadId((int)ep_id); // download queue ID

        // if ep_id is not present add to download queue
        if(dl_id==0){
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.put("ep_id", ep_id);
            // false is stored as 0, so a new entry matches the complete=0 filter in the list
            // query.
            values.put("complete", false);
            dl_id = database.insert("download_queue",null, values);
        }

        // Set the episode download status
        EpisodeData.setDownloadStatus(context, (int) ep_id, EpisodeData.DOWNLOAD_PENDING);

        // Either an existing or a new queue id is returned; the pending status has been set in
        // both cases.
        return dl_id;
    }

    public static int clearDownloadList() {
        Log.i(TAG, "DELETE from download_queue");

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        // A null where clause deletes every queue row; the return value is the number of rows
        // removed.
        return database.delete("download_queue", null, null);
    }

    public static boolean removeEpisodeFromDownloadQueue(int ep_id) {
        boolean status=false;

        Log.i(TAG,"removeEpisodeFromDownloadQueue ep_id="+ep_id);

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // Removes every queue row for this episode; a count of 0 means it was not queued, which is
        // reported as false.
        int rowcount = database.delete("download_queue", "ep_id = "+ep_id, null);

        if(rowcount==0) {
            Log.e(TAG, "Could not delete ep_id="+ep_id+" from download queue");
            status = false;
        }else{
            status = true;
        }

        return status;
    }

    public static int getDownloadId(int ep_id) {
        // Return the download ID for the episode ID
        Cursor cursor;
        String query;
        int dl_id = 0;

        query = "select * from download_queue where ep_id = "+ep_id;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        cursor = database.rawQuery(query, null);

        // Only the first matching row is read; 0 is returned when the episode has no queue entry.
        if (cursor.moveToFirst()) {
            dl_id = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return dl_id;
    }

    public static int getEpisodeId(int dl_id) {
        // Return the episode ID for the download ID
        Cursor cursor;
        String query;
        int ep_id = 0;

        query = "select * from download_queue where _id = "+dl_id;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        cursor = database.rawQuery(query, null);
        // Returns 0 when no queue row has this id.
        if (cursor.moveToFirst()) {
            ep_id = cursor.getInt(cursor.getColumnIndex("ep_id"));
        }
        cursor.close();
        return ep_id;
    }

    public static float getDlRate(Context context) {
        float dlrate = 0;

        SharedPreferences settings;
        settings = context.getSharedPreferences("metapod_settings",Context.MODE_PRIVATE);
        // Falls back to 0 when no rate has been stored yet.
        dlrate = settings.getFloat("current_download_rate", 0);

        return dlrate;
    }

    public static void setDlRate(Context context, float Rate) {
        SharedPreferences settings;
        settings = context.getSharedPreferences("metapod_settings",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("current_download_rate", Rate );
        // apply() writes in the background, but getDlRate sees the new value at once through the
        // shared preferences instance.
        editor.apply();
    }
}
