/*
 * Background task whose constructor keeps neither the channel id nor the context, whose background
 * step returns null and whose completion step does nothing.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.os.AsyncTask;

class UpdateAVRCPTask extends AsyncTask<String, Integer, String>
{
    public UpdateAVRCPTask(long chan_id, Context appContext)
    {

    }

    @Override
    protected String doInBackground(String... sUrl)
    {
        return null;
    }

    @Override
    protected void onPostExecute(String result)
    {
    }
}
