/*
 * Runs as an AsyncTask that shows a progress dialog with a reset message before the background
 * step and dismisses it afterward. doInBackground returns null without doing any work, so the
 * dialog closes as soon as the task finishes. Passing a null dialog skips both steps.
 */
package com.daltavik.metapod;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Task for importing a podcast database; shows the progress dialog, the background work does nothing
 *
 */
public class ImportPodcastDatabaseTask extends AsyncTask<String, Integer, String> {

    private final static String TAG = "ImportPodcastDbTask";
    Context mContext;
    Uri mUri;
    SQLiteOpenHelper mImportDbOpenHelper;
    ProgressDialog mProgressDialog;

    public ImportPodcastDatabaseTask(Context context, Uri uri, ProgressDialog pd) {

        Log.i(TAG, "Initiate OPML Import");

        mContext = context;
        mUri = uri;
        mProgressDialog = pd;
    }

    @Override
    protected void onPreExecute() {
        if (mProgressDialog != null) {
            // Avoids calling show on a dialog the caller has already shown. The message is set
            // either way.
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
            mProgressDialog.setMessage("Resetting Metapod and importing subscriptions.");
        }
    }


    @Override
    protected String doInBackground(String... sUrl) {
        return null;
    }


    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(String result) {
        // Dismisses whether or not the dialog was shown by this task.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

}
