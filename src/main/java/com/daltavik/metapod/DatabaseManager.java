package com.daltavik.metapod;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/**
 * Process-wide singleton that shares one SQLiteDatabase. A reference count ensures it is closed
 * only when the last opener closes it.
 */
public class DatabaseManager {

    private static final String TAG = "DatabaseManager";
    private int mOpenCounter;

    private static DatabaseManager instance;
    private static PodcastDatabaseHelper mDatabaseHelper;
    private static Context app_context;
    private SQLiteDatabase mDatabase;

    /**
     * Must run before getInstance(). Later calls are ignored, so the first context is kept in a
     * static field.
     */
    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            Log.i(TAG, "Initializing Database Manager");
            instance = new DatabaseManager();
            mDatabaseHelper = new PodcastDatabaseHelper(context);
            app_context = context;
        } else {
            Log.d(TAG, "Database Manager Instance already created");
        }
    }

    public static synchronized DatabaseManager getInstance() {

        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    /**
     * Each call must be paired with closeDatabase(). Only the first open fetches the writable
     * database, and later calls reuse it.
     */
    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if (mOpenCounter == 1) {
            // Opening new database
            Log.i(TAG, "Initializing database helper");
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Only the drop to exactly zero closes the database. A close without a matching open leaves
     * the count negative.
     */
    public synchronized void closeDatabase() {
        mOpenCounter--;
        if (mOpenCounter == 0) {
            // Closing database
            mDatabase.close();
        }
    }

    /**
     * Backs up the app database to Podcasts/Metapod/podcast.db on public external storage. Returns
     * false on any failure.
     */
    public boolean copyDatabase()  {
        boolean copy_success = true;
        Log.i(TAG, "CopyDatabase: Backing up podcast database.");
        try {
            // first close the database, when nothing else holds it open
            getInstance().openDatabase();
            getInstance().closeDatabase();
            // create full path
            if (Utils.isExternalStorageWritable()) {
                File tmp = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath(),
                        "/Metapod/"+"podcast.db");
                //Remove the file if it already exists
                if(tmp.exists()) {
                    // An old backup that cannot be removed stops the copy.
                    if ( tmp.delete() == false ) {
                        Log.e(TAG,"Could not remove preexisitng podcast.db file");
                        copy_success = false;
                    }
                }
                if(copy_success){
                    String DB_PATH = app_context.getDatabasePath("podcast.db").getPath();

                /* get the podcast file */
                    File infile = new File(DB_PATH);
                    Log.i(TAG,"Podcast Database ["+infile.getPath()+"]"+"size:"+infile.length());

                /* setup output - place into podcasts directory */
                    File outfile = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath(),
                            "/Metapod/"+"podcast.db");

                /* copy the database */
                    Utils.copy(infile, outfile);

                    Log.i(TAG,"Podcast output file ["+outfile.getPath()+"]"+"size:"+outfile.length());

                /* Rescan the output file */
                    MediaScannerConnection.scanFile(app_context, new String[]{outfile.getPath()},null, null);
                }
            } else {
                Log.e(TAG, "External storage is NOT writeable");
                copy_success =false;
            }

        } catch (Exception e) {
            Log.e(TAG,"Could not copy database:" + e.getMessage());
            copy_success = false;
        }
        return copy_success;
    }

    /**
     * Replaces the app database with the given backup file. The services and the download monitor
     * are stopped first so nothing keeps using the database.
     */
    public void importDatabase(File infile) {
        Log.i(TAG,"New database is being copied to device!");
        try {
            // stop the metapod service
            app_context.stopService(new Intent(app_context, MetapodService.class));
            // stop the MediaPlayerService
            app_context.stopService(new Intent(app_context, MediaPlayerService.class));
            // stop the download monitor
            DownloadMonitor.getInstance().stopMonitor();

            // close the database: an open connection would go on reading the deleted file
            mDatabaseHelper.close();

            // Delete the old database file, only when the backup is there to replace it
            String DB_PATH = app_context.getDatabasePath("podcast.db").getPath();
            File dbfile = new File(DB_PATH);
            if (infile.exists() && Utils.isExternalStorageWritable()) {
                // A failed delete is only logged, and the copy still overwrites the file.
                if (dbfile.delete() == false) {
                    Log.e(TAG,"Could not delete database");
                }
            }
            MediaScannerConnection.scanFile(app_context, new String[]{dbfile.getPath()},null, null);

            if (Utils.isExternalStorageWritable()) {
                File outfile = dbfile;

                // Scan infile
                MediaScannerConnection.scanFile(app_context, new String[]{infile.getPath()},null, null);
                Log.i(TAG,"Podcast Database ["+infile.getPath()+"]"+"size:"+infile.length()+
                        " absolutepath="+infile.getAbsolutePath());
                Log.i(TAG,"Podcast output file ["+outfile.getPath()+"]"+"size:"+outfile.length()
                        +" absolutepath="+outfile.getAbsolutePath());


                // When no backup exists, the local database is kept, and only a toast is shown.
                if(infile.exists()) {
                    Utils.copy(infile, outfile);
                    // Scan outfile for MediaScanner connection
                    MediaScannerConnection.scanFile(app_context, new String[]{outfile.getPath()}, null, null);
                }else{
                    Toast.makeText(app_context, "Could not open database", Toast.LENGTH_LONG).show();
                }

            } else {
                Log.e(TAG, "External storage is NOT writeable");
            }
            // Reopen: the app reads the file now at the database path from here on.
            mDatabase = mDatabaseHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,"Could not import database:" + e.getMessage());
        }
    }
}
