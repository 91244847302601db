/*
 * Updates a single channel in the background, then reports the outcome with a toast on the main
 * thread. doInBackground stores the metrics array returned by Updater.updateChannel, and
 * onPostExecute reads it once AsyncTask hands control back to the main thread.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

class UpdateOneTask extends AsyncTask<String, Integer, String>
{
    private static String TAG;

    private Context context;
    private int chan_id;
    private boolean displayToast = false;
    /**
     * Index 0 holds the elapsed time in milliseconds and index 1 the bytes transferred; null marks
     * a failed update.
     */
    private int updateMetrics[];

    public UpdateOneTask(int chan_id, boolean toast, Context context)
    {
        // TAG is static, so each new instance reassigns it to the same class name.
        TAG = this.getClass().getSimpleName();

        this.chan_id = chan_id;
        this.displayToast = toast;
        this.context = context;
    }

    @Override
    protected String doInBackground(String... sUrl)
    {
        // update this channel
        updateMetrics = Updater.updateChannel(chan_id, context);
        return null;
    }

    @Override
    protected void onPostExecute(String result)
    {
        if (updateMetrics == null)
        {
            // something went wrong
            Toast.makeText(context, "Update of '" + ChannelData.getChannelTitle(chan_id)+ "' failed (",
                    Toast.LENGTH_LONG).show();
        }
        else if (displayToast && updateMetrics != null)
        {
            // display update stats to user
            int data_update = updateMetrics[1];
            String data_update_units = " bytes";
            // Sizes of 2048 bytes or more are shown in whole kilobytes by integer division; for
            // example, 5000 bytes becomes 4 kbytes.
            if (updateMetrics[1] >= 2048)
            {
                data_update = updateMetrics[1] / 1024;
                data_update_units = " kbytes";
            }
            int time_update = updateMetrics[0];
            String time_update_units = " milliseconds";
            Toast.makeText(context, "Update of '" + ChannelData.getChannelTitle(chan_id)
                            + "' complete (" + data_update + data_update_units
                            +" in " + time_update + time_update_units +")",
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            // Reached when the update succeeded but no toast was requested, so only a log line is
            // written.
            Log.i(TAG, "An error occurred while trying to download and episode.");
        }

    }

}
