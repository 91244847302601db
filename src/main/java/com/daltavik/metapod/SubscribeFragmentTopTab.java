/*
 * Shows the store's top-podcast chart as a list and lets the user subscribe to one entry.
 * onCreateView wires the list and calls getJsonFeed, which clears the shared row lists and starts
 * JSONParse on the thread pool. JSONParse downloads the chart JSON in the background, then on the
 * UI thread fills title_list, itunes_link_list, imgurl_list, summary_list and id_list in step and
 * attaches a TopPodcastAdapter. Tapping a row reads those lists at the row's position to build a
 * detail dialog, whose Subscribe button passes the row's numeric id to SubscribeToIdTask.
 * onSaveInstanceState saves the lists and onCreate restores them.
 */
package com.daltavik.metapod;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeFragmentTopTab extends Fragment {
	private static final String TAG = "SubscribeFragmentTopTab";
	
	/**
	 * Bundle keys under which onSaveInstanceState stores the row lists and onCreate reads them
	 * back; onCreate tests only TITLE_KEY before reading all five.
	 */
	private final static String TITLE_KEY =  "title_list";
	private final static String ITUNES_LINK_KEY = "itunes_link_list";
	private final static String IMGURL_KEY = "imgurl_list";
	private final static String SUMMARY_KEY = "summary_list";
	private final static String ID_LIST_KEY = "id_list";
	
	private ProgressBar topProgressBar;
	private ListView top_listview;
	/**
	 * These four lists and id_list are parallel: index i of each describes list row i, and the
	 * click handler reads them all at the clicked position.
	 */
	private ArrayList<String> title_list = new ArrayList<String>();
	private ArrayList<String> itunes_link_list = new ArrayList<String>();
	private ArrayList<String> imgurl_list = new ArrayList<String>();
	private ArrayList<String> summary_list = new ArrayList<String>();
	/**
	 * Null until a chart parse allocates it, and set back to null by getJsonFeed before each
	 * fetch.
	 */
	private int [] id_list;
	
	private TextView titleTextView;
	private TextView summaryTextView;
	
	/**
	 * The running chart fetch, or null once its onPostExecute has run; kept so a refetch or
	 * onDestroy can cancel it.
	 */
	JSONParse jsonParse = null;
	
	/**
	 * Backing list handed to the adapter built in JSONParse.onPostExecute; getJsonFeed clears it
	 * along with the other lists.
	 */
	private ArrayList<TopPodcastModel> podcast_info = new ArrayList<TopPodcastModel>();
	
	@Override
	public void onDestroy() {
		// Cancelling with interruption stops a fetch still in progress, and a cancelled AsyncTask
		// skips onPostExecute, so it does not fill views of a destroyed fragment.
		if(jsonParse != null && !jsonParse.isCancelled()) {
			jsonParse.cancel(true);
		}
		super.onDestroy();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			Log.v(TAG, "Restoring saved instance");
			// The title list's presence stands for all five. Restored lists replace the empty
			// ones, though onCreateView's getJsonFeed later clears them and fetches again.
			if(savedInstanceState.containsKey(TITLE_KEY)) {
				title_list = savedInstanceState.getStringArrayList(TITLE_KEY);
				itunes_link_list = savedInstanceState.getStringArrayList(ITUNES_LINK_KEY);
				imgurl_list = savedInstanceState.getStringArrayList(IMGURL_KEY);
				summary_list = savedInstanceState.getStringArrayList(SUMMARY_KEY);
				id_list = savedInstanceState.getIntArray(ID_LIST_KEY);
			}
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.subscribe_fragment_top_tab, container, false);
		
		topProgressBar = (ProgressBar)view.findViewById(R.id.top_progress_bar);
		
		
		top_listview = (ListView) view.findViewById(R.id.search_listView);

		top_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view,
		        final int position, long id) {
		    	
		    	// Every list is read at the position before any view is built, so a position past
		    	// the end of any list ends the click here. ArrayIndexOutOfBoundsException from
		    	// id_list is a subclass and is caught too.
		    	try {
			    	Log.v(TAG, "-----------------------------------------------");
			    	Log.v(TAG, "title=" + title_list.get(position));
			    	Log.v(TAG, "itunes_link=" + itunes_link_list.get(position));
			    	Log.v(TAG, "imgurl=" + imgurl_list.get(position));
			    	Log.v(TAG, "summary=" + summary_list.get(position));
			    	Log.v(TAG, "id_list=" + id_list[position]);
		    	} catch(IndexOutOfBoundsException e) {
		    		Log.e(TAG, "topListView onClick receiver position is out of bounds.");
		    		return;
		    	}

		    	
		    	// The detail view is inflated with parent only for layout params (attachToRoot
		    	// false) and becomes the dialog's content.
		    	LayoutInflater inflater = getActivity().getLayoutInflater();
		    	View v = inflater.inflate(R.layout.subscribe_top_dialog_layout, parent, false);

		        titleTextView = (TextView)v.findViewById(R.id.title_textView);
		        titleTextView.setText(title_list.get(position));

		        summaryTextView = (TextView)v.findViewById(R.id.subscribe_dialog_summary);
		        summaryTextView.setText(summary_list.get(position));
		        // Lets a long summary scroll inside its TextView.
		        summaryTextView.setMovementMethod(new ScrollingMovementMethod());
		        
		        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		        alertDialogBuilder.setView(v);
		        alertDialogBuilder.setTitle(title_list.get(position))
		                .setCancelable(true)
		                .setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
		                    // position is captured final, so id_list is read only when the button
		                    // is pressed.
		                    public void onClick(DialogInterface dialog, int id) {
		                    	dialog.cancel();
		                        Log.i(TAG, "Getting Podcast information");
		                        SubscribeToIdTask subtoId = new SubscribeToIdTask(
		                        		getContext(), getActivity());
		                		subtoId.execute(id_list[position]);
		                     }
		                 })
		                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                        dialog.cancel();
		                    }
		                });

		        AlertDialog alertDialog = alertDialogBuilder.create();
		        
		        // The row's artwork URL and the dialog's image view go to DownloadImageTask before
		        // the dialog is shown.
		        ImageView img = (ImageView)v.findViewById(R.id.top_dialog_image);
		        new DownloadImageTask(img).execute(imgurl_list.get(position));
		        alertDialog.show();
		    }
		});
		
		// Every view creation refetches the chart, including after a restore.
		getJsonFeed();

		return view;
	}
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		// Saved straight from the fields; id_list is still null if no parse has finished.
		savedState.putStringArrayList(TITLE_KEY, title_list);
		savedState.putStringArrayList(ITUNES_LINK_KEY, itunes_link_list);
		savedState.putStringArrayList(IMGURL_KEY, imgurl_list);
		savedState.putStringArrayList(SUMMARY_KEY, summary_list);
		savedState.putIntArray(ID_LIST_KEY, id_list);
		
	}
	private void getJsonFeed() {
		// Clearing before the fetch keeps the lists parallel, since the new parse appends from
		// index 0.
		title_list.clear();
		itunes_link_list.clear();
		imgurl_list.clear();
		summary_list.clear();
		podcast_info.clear();
		id_list = null;
		
		// Chart endpoint for 50 entries, explicit ones included, in JSON, under the store URL from
		// Utils.
		String geturl = Utils.getStoreUrl(getActivity()) + "/rss/toppodcasts/" +
        		"limit=50/explicit=true/json";
		
    	// A fetch from an earlier view that is still running is cancelled, so its entries are
    	// not added to the lists cleared above.
    	if (jsonParse != null)
    		jsonParse.cancel(true);
    	jsonParse = new JSONParse();
    	// THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks rather than queueing
    	// behind them on the serial executor.
    	jsonParse.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , geturl);
	}
	private class JSONParse extends AsyncTask<String, String, String> { 
		/**
		 * Response body written by doInBackground and read by onPostExecute; the returned string
		 * does not decide success.
		 */
		private String output = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            // Showing progress bar before sending http request
			topProgressBar.setVisibility(View.VISIBLE);
		}
		 
		@Override
		protected String doInBackground(String... sUrl) {
			Log.i(TAG, "top podcast url=" + sUrl[0]);
			HttpURLConnection urlConnection = null;
			try {
			    URL url = new URL(sUrl[0]);
			    String charset = "UTF-8";
			    urlConnection = (HttpURLConnection) url.openConnection();
			    // Up to five 301 or 302 hops are followed by hand. For example, a sixth redirect
			    // leaves the loop still holding the 3xx connection, whose body is then read.
			    int max_redirects = 5;
			    if (urlConnection != null) {
			    	urlConnection.setRequestProperty("Accept-Charset", charset);
			    	urlConnection.connect();
			    } else {
			    	Log.e(TAG, "Server failed to make a connection to " + url.toString());
			    	return null;
			    }
			    while((urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP ||
			    		urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) && max_redirects != 0){
		    		url = new URL(urlConnection.getHeaderField("Location"));
		    		Log.i(TAG, "Redirecting to " + url.toString());
			    	urlConnection.disconnect();
			    	urlConnection = (HttpURLConnection) url.openConnection();
			    	urlConnection.connect();
			    	max_redirects--;
			    }
			    // The body is read before the status check. For a 4xx or 5xx status getInputStream
			    // throws, so the catch below returns the exception text instead.
			    output = Utils.getStringFromInputStream(urlConnection.getInputStream());
			    if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			    		Log.e(TAG,"Server returned HTTP " + urlConnection.getResponseCode() + 
			                    " " + urlConnection.getResponseMessage());
			    		return "Server returned HTTP " + urlConnection.getResponseCode() + 
			                    " " + urlConnection.getResponseMessage();
			    }
			} catch(Exception e) {
				Log.i(TAG,e.toString());
				return e.toString();
			} finally {
				if(urlConnection != null) {
			    	urlConnection.disconnect();
			    }
			}
	    	
	    	return (null);
		}
	 	   
	    @Override
	    protected void onPostExecute(String error) {
	        jsonParse = null; // Task finished, drop the reference

	        // Only output decides whether the chart is shown. On any fetch failure the method
	        // returns here and the progress bar stays visible.
	        if(output == null) {
	        	Log.e(TAG,"output is null");
	        	return;
	        }
	        try {
	        	// Expects {feed:{entry:[...]}}. A missing feed or entry goes to the outer catch,
	        	// which leaves the list unchanged.
	        	JSONObject jObject  = new JSONObject(output);
	        	JSONObject feed = jObject.getJSONObject("feed");
		        JSONArray entry_array = feed.getJSONArray("entry");
		       
		        TopPodcastAdapter adapter = new TopPodcastAdapter(getActivity().getBaseContext(), podcast_info);
		        
		        // Sized to the entry count and filled by row, so skipped entries leave the last slots
		        // at 0.
		        id_list = new int[entry_array.length()];
		        int count = entry_array.length();
		        for(int i=0;i<count;i++) {
		        	JSONObject jsonObject;
					// An entry that fails to parse is skipped, and the remaining entries are still
					// listed. Every field is read before any list grows, so a skipped entry adds
					// nothing.
					try {
						jsonObject = entry_array.getJSONObject(i);
			            String title = jsonObject.getJSONObject("title").getString("label");
			           
			            String link = jsonObject.getJSONObject("link").
			            		getJSONObject("attributes").getString("href");
			           
			            // The third artwork entry is used, so an entry with fewer than three
			            // images throws and is skipped.
			            String imgurl = jsonObject.getJSONArray("im:image").
			            		getJSONObject(2).getString("label");

			            String summary = jsonObject.getJSONObject("summary").getString("label");

			            // The numeric id is read from id.attributes.im:id, and this is the value
			            // SubscribeToIdTask looks up.
			            int id = jsonObject.getJSONObject("id").
			            		getJSONObject("attributes").getInt("im:id");
			            // Indexed by title_list.size() rather than i, so ids stay aligned with
			            // rows after a skip. For example, if entry 1 fails, entry 2's id goes to
			            // slot 1.
			            id_list[title_list.size()] = id;
			            title_list.add(title);
			            itunes_link_list.add(link);
			            imgurl_list.add(imgurl);
			            summary_list.add(summary);
			            
			            TopPodcastModel topPodcast = new TopPodcastModel (
			                            title, link, imgurl, summary);
			            adapter.add(topPodcast);
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		        // Hidden only after the top-level parse succeeds.
		        topProgressBar.setVisibility(View.INVISIBLE);
                top_listview.setAdapter(adapter);

	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	    }
	}
}
