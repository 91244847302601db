/*
 * Turns a store podcast id into a subscription. The constructor shows a progress dialog at once.
 * doInBackground queries the store lookup endpoint for the id, follows redirects, takes feedUrl
 * from the first result and downloads that feed into xml_stream. onPostExecute then either shows
 * an error toast or passes the feed text and URL to SubscribeTask, which parses and stores it.
 */
package com.daltavik.metapod;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

class SubscribeToIdTask extends AsyncTask<Integer, Integer, String> {
	private static final String TAG = "SubscribeToIdTask";
	private Context context;
	FragmentActivity activity;
	private String feedUrl = null;
	private String xml_stream;
	/**
	 * Shown from the constructor, so it appears as soon as the task is created, before execute.
	 */
	private final ProgressDialog subscribeProgressDialog;
	
	public SubscribeToIdTask(Context context, FragmentActivity activity) {
		this.context = context;
		this.activity = activity;
		subscribeProgressDialog = new ProgressDialog(activity);
		subscribeProgressDialog.show();
		subscribeProgressDialog.setTitle("Subscribing to Podcast...");
		subscribeProgressDialog.setMessage("Downloading RSS feed...");
	}
	
	@Override
	protected void onPreExecute() {}
	
	@Override
	protected String doInBackground(Integer... itunes_id) {
		HttpURLConnection urlConnection = null;
		String geturl = Utils.getStoreUrl(context) + "/lookup?id=" +
        		itunes_id[0].toString() + "&entity=podcast";
		try {
			String output = null;
			Log.i(TAG, "geturl=" + geturl);
			URL url = new URL(geturl);
			String charset = "UTF-8";
			try {
				urlConnection = (HttpURLConnection) url.openConnection();
			} catch(Exception e) {
				Log.i(TAG, "getPodcastInfo:openConnection:" + e.toString());
			}
			int responseCode = 0;
			try {
				urlConnection.setRequestProperty("Accept-Charset", charset);
				urlConnection.connect();
				responseCode = urlConnection.getResponseCode();

				// Redirects are followed with no hop limit for as long as the server answers 301
				// or 302.
				while(responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM){
					url = new URL(urlConnection.getHeaderField("Location"));
					Log.i(TAG, "Redirecting to " + url.toString());
					urlConnection.disconnect();
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.connect();
					responseCode = urlConnection.getResponseCode();
				}
			} catch(NullPointerException npe) {
				// urlConnection stays null when openConnection failed
				Log.e(TAG, "setRequestProperty threw a NullPointerException");
			}

			// Any status other than 200 returns an error text. That text is not shown, because
			// onPostExecute looks only at xml_stream.
			if(responseCode != HttpURLConnection.HTTP_OK) {
				return "Server returned HTTP " + urlConnection.getResponseCode() + 
							" " + urlConnection.getResponseMessage();
			} else { 
				InputStream inputStream = urlConnection.getInputStream();
				output = Utils.getStringFromInputStream(inputStream);
				if(output == null) {
					Toast.makeText(context,"Invalid podcast info.",Toast.LENGTH_SHORT).show();
					return null;
				}else{
					JSONObject jObject  = new JSONObject(output);
					JSONArray jArray = jObject.getJSONArray("results");
					// An empty results array makes this throw. The catch returns the exception
					// text and xml_stream stays null, so the generic error toast is shown.
					JSONObject firstResult = jArray.getJSONObject(0);
					feedUrl = firstResult.getString("feedUrl");
					// Fetched without credentials.
					xml_stream = Updater.getXmlFeed(new URL(feedUrl),null,null);
					subscribeProgressDialog.cancel();
					return output;
				}
			}

		} catch(Exception e) {
			Log.i(TAG,"doInBackground:exception=" + e.getMessage());
			return e.toString();
		} finally {
		    if(urlConnection != null)
		    	urlConnection.disconnect();
			}
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i(TAG,"SubscribeToIdTask::onPostExecute");
		// Success is decided by xml_stream, not by the returned string. An error text from the
		// feed's server is shown as it is, as SubscribeTask shows it.
		if(xml_stream == null || xml_stream.startsWith("Server returned")) {
			Toast.makeText(context, xml_stream != null ? xml_stream
					: "An error occured while requesting search results", Toast.LENGTH_SHORT).show();
			if(subscribeProgressDialog != null) {
				subscribeProgressDialog.cancel();
			}
		} else {
			// The feed text is passed in, so SubscribeTask skips its own fetch. chan_id 0 is
			// replaced when it parses the channel.
			SubscribeTask subscribeFeed = new SubscribeTask(
					context,
					activity,
					xml_stream,
					feedUrl,
					0);
			subscribeFeed.execute();
		}
	}
}
