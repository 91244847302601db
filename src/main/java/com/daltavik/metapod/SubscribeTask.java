/*
 * Subscribes to an RSS feed in the background and stores its channel and episodes. doInBackground
 * refuses a feed URL already stored and fetches the XML if none was passed in. It then pull-parses
 * the feed: a channel tag inserts the channel row and sets chan_id, and an item tag passes the
 * parser to Updater.parseItemInfo in a loop that writes episodes inside one transaction. It then
 * stores an MD5 of the feed as the channel checksum and downloads the channel image, reporting
 * each phase through publishProgress. onPostExecute reports errors in a fixed priority, offers a
 * login retry on 401, saves credentials on success and always sends the update-podcast message.
 */
package com.daltavik.metapod;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class SubscribeTask extends AsyncTask<String, Integer, String> {
	private static final String TAG = "SubscribeTask";

	/**
	 * Outcome flags set in doInBackground; onPostExecute checks them in the order server_error,
	 * channelParseError, channelExists.
	 */
	private boolean channelParseError = false;
	private boolean channelExists = false;
	private final Context context;
	private ProgressDialog progressDialog = null;
	private FragmentActivity activity;
	/**
	 * parseChannelInfo replaces this with the new row id, or -1 when the insert fails; episodes
	 * are written under whatever value it then holds.
	 */
	private int chan_id = -1;
	private String xml_feed;
	private String feed_url = null;
	private int episodeCount = 0;
	private boolean server_error = false;
	
	/**
	 * Passed to Updater.getXmlFeed when fetching, and saved for the channel only after a run
	 * without errors; set through setCreds.
	 */
	String username = null;
	String password = null;
	
	public SubscribeTask(Context context, 
				FragmentActivity activity,
				String xml_feed, String feed_url,
				int chan_id) {
		Log.i(TAG, "Initiate subscription process");
		this.xml_feed = xml_feed;
		this.context = context;
		this.feed_url = feed_url;
		this.chan_id = chan_id;
		this.activity = activity;
		this.progressDialog = new ProgressDialog(activity);
	}

	@Override
	protected void onPreExecute() {
		if (progressDialog != null) {
			if(!progressDialog.isShowing())
				progressDialog.show();
			progressDialog.setTitle("Parsing feed and adding episodes...");
		}
	}

	@Override
	protected String doInBackground(String... sUrl) {

		// Checked before any network or parse work, so an existing subscription ends the task
		// without touching the database.
		if (ChannelData.channelUrlExists(feed_url)) {
			Log.i(TAG,"Channel exists! Abort subscription." + feed_url);
			channelExists = true;
			return null;
		} else {
			Log.i(TAG,"Channel does not exist, proceed with subscription."
					+ feed_url);
		}

		if(xml_feed == null){
			try {
				xml_feed = Updater.getXmlFeed(new URL(feed_url),username,password);
				// A null feed, or one carrying the Server returned error text, marks a server
				// error. The text stays in xml_feed for onPostExecute.
				if(xml_feed == null || xml_feed.contains("Server returned")){
					server_error = true;
					return xml_feed;
				}
			} catch(Exception e) {
				e.printStackTrace();
				server_error = true;
				return null;
			}
		}
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory
					.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(xml_feed));
			int eventType = xpp.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().equals("channel")) {
						if (parseChannelInfo(xpp) != true)
							Log.e(TAG, "parseChannelInfo returned an error");
					}
					// The first item start tag begins a loop that calls parseItemInfo until it
					// returns null. Episodes that fail to insert are logged and skipped, but the
					// transaction is still committed.
					if (xpp.getName().equals("item")) {
						
						SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
						database.beginTransaction();
						EpisodeData ep = null;
						while((ep = Updater.parseItemInfo(chan_id, xpp)) != null) {
							if (ep.addEpisodeToDatabase(context, database) == -1) {
								Log.i(TAG, "Could not add episode to database title=" + ep.ep_title);
							} else {
								episodeCount++;
								// Each added episode publishes the running count, for example 12,
								// which has the high bit clear and so is shown as an episode
								// count.
								publishProgress(episodeCount);
							}
						}
						database.setTransactionSuccessful();
						database.endTransaction();
						DatabaseManager.getInstance().closeDatabase();
					}
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException xmle) {
			// A malformed document ends the task here, before the checksum and image steps.
			Log.i(TAG, "SubscribeTask:doInBackground:xmle=" + xmle.getMessage());
			channelParseError = true;
			return null;
		} catch (IOException ioe) {
			// An I/O error is only logged, and the checksum and image steps still run.
			Log.i(TAG, "getDescriptionFromXml:ioe=" + ioe.getMessage());
		}
		// The checksum is the MD5 of the whole feed text, stored against chan_id.
		String md5 = Utils.getMD5EncryptedString(xml_feed);
		Log.i(TAG, "MD5=" + md5);
		if(ChannelData.setChannelFeedCksum(chan_id, md5) != true) {
			Log.e(TAG, "setChannelFeedCksum returned an error");
		}
		publishProgress(Integer.MIN_VALUE); // Emulate magnitude bit being set

		String url = ChannelData.getChannelImageUrl(chan_id);
		
		// Download the podcast image
		if(url != null) {
			Log.i(TAG,"Initiate image download for chan_id=" + chan_id);
			// An empty URL only logs a warning; the download is still attempted with it.
			if(url.length() == 0) Log.w(TAG, "No image URL");
			if(Utils.downloadImage(context, chan_id, 
					ChannelData.getChannelImageUrl(chan_id)) != true) 
				Log.e(TAG, "downloadImage returned an error");
		} else {
			Log.i(TAG,"getChannelImageUrl returned null");
		}
		
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (progressDialog != null) {

			// The high bit marks the image phase. Integer.MIN_VALUE & MAX_VALUE is 0, so the bar
			// is set to 0; any other value is an episode count, for example 12 & MAX_VALUE stays
			// 12.
			if ((progress[0] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
				progressDialog.setMessage("Downloading Podcast Image");
				progressDialog.setProgress(progress[0] & Integer.MAX_VALUE); // Remove magnitude bit
			} else {
				int episodecount = progress[0] & Integer.MAX_VALUE;
				progressDialog.setMessage(context.getString(R.string.adding_podcast_string) + episodecount);
			}
		}
	}
	
	@Override
	protected void onPostExecute(String error) {
		Log.i(TAG,"onPostExecute");
		if (progressDialog != null) {
			// Dismissal is skipped for an activity that is finishing.
			if (progressDialog.isShowing() && !activity.isFinishing()) {
				progressDialog.dismiss();
			}
		}

		if(server_error == true) {
			// A 401 inside the error text means the feed needs credentials, so a login dialog is
			// offered. No feed at all (no connection) is reported as a failed request.
			if(xml_feed != null && xml_feed.contains("401")){
				Toast.makeText(context, R.string.unauthorized,Toast.LENGTH_SHORT).show();
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				 LayoutInflater inflater = activity.getLayoutInflater();
				 alertDialogBuilder.setTitle("Authorization Required");
				 alertDialogBuilder.setMessage("A Username and password is required for this feed");
				ViewGroup nullParent = null;
				final View login = inflater.inflate(R.layout.login_dialog_layout, nullParent);
		        alertDialogBuilder.setView(login)
		                .setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
		                    // Retries with no feed text, so the new task fetches with the entered
		                    // credentials. chan_id 0 is replaced once its channel is parsed.
		                    public void onClick(DialogInterface dialog, int id) {
		                    	SubscribeTask subscribeTask = new SubscribeTask(context, activity,
		                    			null, 	feed_url, 0);
		                    	subscribeTask.setCreds(((EditText) login.findViewById(R.id.login_username)).getText().toString(),
		                    			((EditText) login.findViewById(R.id.login_password)).getText().toString());
		                    	subscribeTask.executeOnExecutor(
		                    			AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		                    }
		                 })
		                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                        dialog.cancel();
		                    }
		                });
		        AlertDialog alertDialog = alertDialogBuilder.create();
		        alertDialog.show();
			} else
				Toast.makeText(context, xml_feed != null ? xml_feed
						: "An error occured while requesting search results", Toast.LENGTH_SHORT).show();
		} else if (channelParseError == true) {
			Toast.makeText(context, R.string.malformed_xml_string,
					Toast.LENGTH_SHORT).show();
			EventLog.getInstance().LogSubscriptionError(feed_url,
					context.getString(R.string.malformed_xml_string));
		} else if (channelExists == true) {
			Toast.makeText(context, R.string.already_subscribed,
					Toast.LENGTH_SHORT).show();
			EventLog.getInstance().LogSubscriptionError(feed_url,
					context.getString(R.string.already_subscribed));
		} else if(username != null && password != null && chan_id != -1) {
			ChannelData.saveChannelCreds(chan_id, username, password);
		}
		// Sent on every outcome, errors included.
		Utils.sendUpdatePodcastMessage(context);
	}

	/**
	 * Fills a ChannelData from the parser through Updater, tags it with this task's feed URL and
	 * inserts it. Returns false only when the insert yields -1, and sets chan_id either way.
	 */
	private boolean parseChannelInfo(XmlPullParser xpp) {
		boolean rval = true;

		ChannelData channel_data = new ChannelData();

		Updater.parseChannelInfo(channel_data, xpp);

		channel_data.channel_feed_url = feed_url;

		/* Insert channel into channel_db */
		if ((chan_id = channel_data.addChannelToDatabase()) == -1) {
			Log.e(TAG,"SubscribeTask:parseChannelInfo: Could not add channel to database");
			rval = false;
		}
		return (rval);
	}

	/**
	 * Call before execute, since doInBackground reads these fields when it fetches the feed.
	 */
	public void setCreds(String username, String password){
		Log.e(TAG, "setCreds: username=" + username);
		this.username = username;
		this.password = password;
	}
}
