/*
 * Queries every row and column of channel_info and returns the open cursor, which the caller must
 * close.
 */
package com.daltavik.metapod;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AnnotationData {
    public Cursor getAnnotationCursor() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String query = "select * from channel_info";
        return database.rawQuery(query, null);
    }
}
