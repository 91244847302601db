/*
 * Keeps podcast genres in a SQLite table, reaching the database through the shared
 * DatabaseManager. createGenreTable must run before the other methods, which empty the table,
 * insert one genre, list every row for a spinner, or look up one row's toplist URL.
 * getGenreSpinnerCursor returns its cursor open, so the caller must close it.
 */
package com.daltavik.metapod;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class GenreData {

    private static final String TAG = "GenreData";
    /**
     * Selects every column, including _id, which spinner adapters built on a Cursor need.
     */
    private static final String GENRE_SPINNER_QUERY = "select * from podcast_genres";

    public static void createGenreTable() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        database.execSQL("CREATE TABLE IF NOT EXISTS " +
                "podcast_genres" + "(" +
                "_id" + " integer primary key autoincrement, " +
                "itunes_id" + " integer, " +
                "genre_name" + " text, " +
                "genre_toplist_url" + " text" +
                ")");
    }

    public static int clearGenreTable() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // A null where clause deletes every row, and the return value is the count removed, or 0
        // for an empty table.
        return database.delete("podcast_genres", null, null);
    }

    public static long addGenre(String genre_name, int genre_id, String topUrl) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put("itunes_id", genre_id);
        values.put("genre_name", genre_name);
        values.put("genre_toplist_url", topUrl);
        // Returns the new row's _id, or -1 if the insert fails.
        return database.insert("podcast_genres", null, values);
    }

    public static Cursor getGenreSpinnerCursor() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        return database.rawQuery(GENRE_SPINNER_QUERY, null);
    }

    public static String getGenreUrl(int genre_id) {
        String url = null;
        // Matches on the table's own autoincrement _id, not on itunes_id, so callers must pass the
        // row id.
        String GENRE_URL_QUERY = "select * from podcast_genres  where _id = " + genre_id;
        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(GENRE_URL_QUERY, null);

        // With no matching row the method returns null.
        if (cursor.moveToFirst()) {
            url = cursor.getString(cursor.getColumnIndex("genre_toplist_url"));
        }
        cursor.close();
        return url;
    }

}
