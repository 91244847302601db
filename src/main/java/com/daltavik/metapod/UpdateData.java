/*
 * Manages the update_list table, which queues channels for refresh along with a state code.
 * addChannelToUpdate inserts a pending row through the shared DatabaseManager connection, and
 * getUpdateCursor returns the queue joined with each channel's title and image path for display.
 */
package com.daltavik.metapod;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

class UpdateData
{
    private static final String TAG = "UpdateData";
    static final String UPDATE_LIST_QUERY = "SELECT * from update_list";

    /**
     * The inner joins drop any queued channel that lacks a channel_image or channel_info row, so
     * such entries never appear in the cursor.
     */
    private static final String UPDATE_LISTVIEW_QUERY =
            "select update_list._id as _id, \n"+
                    "       update_list.chan_id as chan_id, \n"+
                    "       update_list.state as state, \n"+
                    "       channel_info.title as chan_title, \n"+
                    "       channel_image.path as image_path\n"+
                    "from\n"+
                    "     update_list\n"+
                    "          inner join\n"+
                    "     channel_image\n"+
                    "          ON channel_image.chan_id = update_list.chan_id\n"+
                    "          inner join\n"+
                    "     channel_info\n"+
                    "          ON update_list.chan_id = channel_info._id\n";

    public static long addChannelToUpdate(int chan_id)
    {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues val = new ContentValues();
        val.put("chan_id", chan_id);
        val.put("state", UPDATE_STATE_PENDING);
        Log.i(TAG, val.toString());
        // Returns the new row id, or -1 if SQLite rejects the insert.
        return db.insert("update_list", null, val);
    }

    public static Cursor getUpdateCursor()
    {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        return db.rawQuery(UPDATE_LISTVIEW_QUERY, null);
    }

    /**
     * State codes run from 1 to 5 in the order an update progresses: pending, downloading,
     * parsing, database write, complete.
     */
    public static final int UPDATE_STATE_PENDING = 1;
    public static final int UPDATE_STATE_DONWLOADING = 2;
    public static final int UPDATE_STATE_PARSING = 3;
    public static final int UPDATE_STATE_DATABASE = 4;
    public static final int UPDATE_STATE_COMPLETE = 5;
}
