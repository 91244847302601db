/*
 * Refreshes every stored channel off the main thread by passing each id from ChannelData to
 * Updater.updateChannel in turn, then logs when it finishes.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

class UpdateAllTask extends AsyncTask<String, Integer, String>
{
    private static final String TAG = "UpdateAllTask";

    private Context context;

    public UpdateAllTask(Context context)
    {
        // save context
        this.context = context;

    }

    @Override
    protected String doInBackground(String... sUrl)
    {
        // update all channels
        int[] chan_id_list = ChannelData.getChanIdList();
        // Nothing is updated when there are no channels or more than 2048 of them; with 3000 ids
        // the whole loop is skipped.
        if (chan_id_list.length != 0 && chan_id_list.length <= 2048)
        {
            for (int chan_id : chan_id_list)
            {
                Updater.updateChannel(chan_id, context);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result)
    {
        Log.v(TAG, "onPostExecute");
    }
}
