package com.daltavik.metapod;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Browse tab fragment for Subscribing Fragment Top Tabs
 */
public class SubscribeFragmentBrowseTab extends Fragment {
    private static final String TAG = "SubscribeFragmentBrowse";
    private static final String GENRE_URL = "genre_url";
    private static final String GENRE_NAME_KEY = "genre_name_list";
    private static final String GENRE_ID = "genre_id";

    private TextView titleTextView;
    private ProgressBar progressBar;
    private TextView summaryTextView;
    private ListView browse_listview;

    private int[] id_list;

    private final ArrayList<String> title_list = new ArrayList<String>();
    private final ArrayList<String> itunes_link_list = new ArrayList<String>();
    private final ArrayList<String> imgurl_list = new ArrayList<String>();
    private final ArrayList<String> summary_list = new ArrayList<String>();
    private TopPodcastAdapter top_adapter = null;

    private ArrayList<String> genre_name_list = new ArrayList<String>();
    private ArrayList<String> genre_id_list = new ArrayList<String>();
    private ArrayList<String> genre_top_list = new ArrayList<String>();
    private final ArrayList<BrowseGenresModel> genre_info = new ArrayList<BrowseGenresModel>();
    private final ArrayList<TopPodcastModel> top_podcast_info = new ArrayList<TopPodcastModel>();

    private Spinner genreSpinner;
    private Cursor genre_cursor;
    private GenreSpinnerAdapter genre_spinner_adapter;

    private JSONParseGenres jsonParseTask = null;
    private GetTopChannels getTopChannelsTask = null;

    /**
     * Cancel any running tasks when this fragment is destroyed
     */
    @Override
    public void onDestroy() {
        // cancel(true) also interrupts the download thread, and a cancelled task never runs
        // onPostExecute, so its views and lists are not touched after the fragment is gone.
        if (jsonParseTask != null && !jsonParseTask.isCancelled()) {
            jsonParseTask.cancel(true);
        }
        if (getTopChannelsTask != null && !getTopChannelsTask.isCancelled()) {
            getTopChannelsTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Save the genre names, urls and ids
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // The three lists are parallel: index i of names, top-podcast feed urls and ids describes
        // the same genre.
        savedState.putStringArrayList(GENRE_NAME_KEY, genre_name_list);
        savedState.putStringArrayList(GENRE_URL, genre_top_list);
        savedState.putStringArrayList(GENRE_ID, genre_id_list);
    }

    /**
     * Restores the saved genre lists, if any
     * @param savedInstanceState The saved instance state bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.i(TAG, "Restoring saved instance");
            // Only the names key is checked because onSaveInstanceState always writes all three
            // keys together.
            if (savedInstanceState.containsKey(GENRE_NAME_KEY)) {
                genre_name_list = savedInstanceState.getStringArrayList(GENRE_NAME_KEY);
                genre_top_list = savedInstanceState.getStringArrayList(GENRE_URL);
                genre_id_list = savedInstanceState.getStringArrayList(GENRE_ID);
            }
        } else {
            Log.i("SubscribeFragmentTopTab", "No saved instance");
        }

    }

    /**
     * Creates the view for this fragment
     *
     * @param inflater inflater
     * @param container container
     * @param savedInstanceState savedInstanceState
     * @return returns the inflated layout for this fragment
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subscribe_fragment_browse_tab, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.browse_progress_bar);

        // On first creation genre_cursor is still null; the adapter gets its cursor through
        // changeCursor once the genre feed has been parsed.
        genre_spinner_adapter = new GenreSpinnerAdapter(getActivity().getBaseContext(), genre_cursor);

        genreSpinner = (Spinner)view.findViewById(R.id.genre_spinner);
        genreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                String selected = parentView.getItemAtPosition(position).toString();  //Selected genre
                // The row id is the genre id stored by GenreData.addGenre. Every occurrence of
                // "genre" is replaced, so for a url ending in /genre=N/json the result ends in
                // /limit=50/genre=N/json.
                String url = GenreData.getGenreUrl((int)id).replace("genre", "limit=50/genre"); //Selected genre podcast url

                Log.i(TAG, "selected=" + selected + " position=" + position + " url=" + url);

                //Clear all data from previous url requests
                title_list.clear();
                itunes_link_list.clear();
                imgurl_list.clear();
                summary_list.clear();
                id_list = null;

                //Launch AsyncTask to get top podcasts; a previous genre's task that is still
                //running is cancelled, so only this genre's list fills the lists above
                if (getTopChannelsTask != null)
                    getTopChannelsTask.cancel(true);
                getTopChannelsTask = new GetTopChannels();
                // The thread pool executor lets this run alongside other tasks instead of queueing
                // behind them on the default serial executor.
                getTopChannelsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });

        browse_listview = (ListView) view.findViewById(R.id.browse_listView);
        browse_listview.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // Reading every list at this position doubles as a bounds check: a row
                        // without an entry in each list ends the click here. id_list throws
                        // ArrayIndexOutOfBoundsException, which is also caught.
                        try {
                            Log.v(TAG, "-----------------------------------------------");
                            Log.v(TAG, "title=" + title_list.get(position));
                            Log.v(TAG, "itunes_link=" + itunes_link_list.get(position));
                            Log.v(TAG, "imgurl=" + imgurl_list.get(position));
                            Log.v(TAG, "summary=" + summary_list.get(position));
                            Log.v(TAG, "id_list=" + id_list[position]);
                        } catch (IndexOutOfBoundsException ioobe) {
                            Log.e(TAG, "position=" + position + " Error=" + ioobe.getMessage());
                            return;
                        }

                        View v = getActivity().getLayoutInflater().inflate(R.layout.subscribe_top_dialog_layout, parent, false);

                        titleTextView = (TextView) v.findViewById(R.id.title_textView);
                        titleTextView.setText(title_list.get(position));

                        summaryTextView = (TextView) v.findViewById(R.id.subscribe_dialog_summary);
                        summaryTextView.setText(summary_list.get(position));
                        summaryTextView.setMovementMethod(new ScrollingMovementMethod());

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setView(v);
                        alertDialogBuilder.setTitle(title_list.get(position))
                                .setCancelable(true)
                                .setPositiveButton("Subscribe",new DialogInterface.OnClickListener()
                                {
                                    // This id is the dialog button id and hides the list row id;
                                    // the podcast id comes from id_list.
                                    public void onClick(DialogInterface dialog,int id)
                                    {
                                        dialog.cancel();
                                        Log.i(TAG, "Getting Podcast information");
                                        SubscribeToIdTask subtoId =  new SubscribeToIdTask(getContext(), getActivity());
                                        // id_list is read when the button is pressed, not when the
                                        // dialog was built.
                                        subtoId.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id_list[position]);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();

                        ImageView img = (ImageView) v.findViewById(R.id.top_dialog_image);
                        // The download starts before show(); the image view already exists in the
                        // inflated layout and is filled when the task finishes.
                        DownloadImageTask task = new DownloadImageTask(img);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgurl_list.get(position));
                        alertDialog.show();
                    }
                }
        );
        // The genre feed is requested on every view creation; the three genre lists are cleared
        // first.
        getGenreJsonFeed();

        return view;
    }

    /**
     * Launches an async task to get the list of podcast genres
     */
    private void getGenreJsonFeed() {
        genre_name_list.clear();
        genre_id_list.clear();
        genre_top_list.clear();

        // The id in this query must match the "26" key read in onPostExecute, which holds the
        // subgenres.
        String url = Utils.getStoreUrl(getActivity()) + "/WebObjects/MZStoreServices.woa/ws/genres?id=26";

        //Launch jsonParseTask to get podcast genre information
        jsonParseTask = new JSONParseGenres();
        jsonParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Download the list of podcast genres and fill the genre spinner
     */
    private class JSONParseGenres extends AsyncTask<String, String, String> {
        /**
         * onPostExecute judges success by this field, not by the returned message: it is set only
         * once a response body has been read.
         */
        private String output = null;
        private ProgressDialog pDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(getString(R.string.downloading_podcast_genres));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
        }

        /**
         * Download the JSON feed with the list of podcast genres
         *
         * @param sUrl sUrl[0] = The Url of the feed
         * @return null on success, otherwise an error description
         */
        @Override
        protected String doInBackground(String... sUrl) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(sUrl[0]);
                String charset = "UTF-8";
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Accept-Charset", charset);
                urlConnection.connect();//set the request to connect

                /*
                Handle redirects from the server up to a max of 5 redirects. If we have redirect
                from the original url, then create a new URL using the returned location header
                and redirect to that url.
                 */

                int max_redirects = 5;  //Max number of redirects allowed
                // Only 301 and 302 are followed, at most five times; after that the last response
                // is read as is. Location must be an absolute url, because new URL throws
                // otherwise and the exception is returned as the error.
                while ((urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
                        || urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) && max_redirects != 0) {
                    url = new URL(urlConnection.getHeaderField("Location"));
                    Log.i(TAG, "Redirecting to " + url.toString());
                    // Each hop gets a fresh connection, so the previous one is released first.
                    urlConnection.disconnect();
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();
                    max_redirects--;
                }

                // getInputStream throws for error status codes, so those end in the catch below
                // with output still null.
                output = Utils.getStringFromInputStream(urlConnection.getInputStream());
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Server returned HTTP " + urlConnection.getResponseCode() + " "
                            + urlConnection.getResponseMessage());
                    return ("Server returned HTTP " + urlConnection.getResponseCode() + " "
                            + urlConnection.getResponseMessage());
                }
            } catch (Exception e) {
                return e.toString();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;  //Success
        }

        /**
         * Called when doInBackground returns.  If the JSON feed was successfully captured,
         * parse the received JSON feed and create a list of podcast genres for the user to
         * choose from.
         *
         * @param error A string indication a possible error.  Null = success
         */
        @Override
        protected void onPostExecute(String error) {
            // Clearing the field keeps onDestroy from cancelling a task that has already finished.
            jsonParseTask = null;
            pDialog.dismiss();
            if (output == null) {
                Log.e(TAG, "SubscribeFragmentBrowseTab: output is null");
                Activity activity = getActivity();
                if (activity != null) {
                    Context appContext = activity.getApplicationContext();
                    if (appContext != null) {
                        Toast.makeText(activity.getApplicationContext(), "An error occured while requesting search results", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                try {
                    BrowseGenresAdapter adapter = new BrowseGenresAdapter(getActivity().getBaseContext(), genre_info);

                    JSONObject json_feed = new JSONObject(output);
                    JSONObject genreJsonObj = json_feed.getJSONObject("26").getJSONObject("subgenres");

                    //Clear the genre table before processing json
                    GenreData.clearGenreTable();

                    // JSON key order is not defined; the order shown in the spinner comes from
                    // getGenreSpinnerCursor.
                    Iterator<String> iter = genreJsonObj.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();

                        JSONObject genreDataJsonObj = genreJsonObj.getJSONObject(key);

                        genre_id_list.add(key);
                        genre_name_list.add(genreDataJsonObj.optString("name"));
                        genre_top_list.add(genreDataJsonObj.getJSONObject("rssUrls").optString("topPodcasts"));

                        BrowseGenresModel genreModel = new BrowseGenresModel(genreDataJsonObj.optString("name"),
                                genreDataJsonObj.getJSONObject("rssUrls").optString("topPodcasts"), key);
                        adapter.add(genreModel);

                        //Add all genre information to the genre table for future use
                        GenreData.addGenre(genreDataJsonObj.optString("name"), Integer.valueOf(key),
                                genreDataJsonObj.getJSONObject("rssUrls").optString("topPodcasts"));
                    }

                    genre_cursor = GenreData.getGenreSpinnerCursor();
                    Log.i(TAG, "genre_cursor.getCount()" + genre_cursor.getCount());
                    // changeCursor closes the previous cursor, so the old cursor must not be used
                    // after this.
                    genre_spinner_adapter.changeCursor(genre_cursor);

                    // Setting the adapter selects the first genre, which fires onItemSelected and
                    // starts the first top-podcast download.
                    genreSpinner.setAdapter(genre_spinner_adapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                }catch (NullPointerException npe){
                    npe.printStackTrace();
                }
            }
        }
    }

    /**
     * Get a list of the top podcasts for the selected genre
     */
    private class GetTopChannels extends AsyncTask<String, String, String> {
        private String output = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Download the JSON feed with the top podcasts of the selected genre
         *
         * @param sUrl sUrl[0] = The Url of the feed
         * @return null on success, otherwise an error description
         */
        @Override
        protected String doInBackground(String... sUrl) {
            Log.i(TAG, "top podcast url=" + sUrl[0]);
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(sUrl[0]);
                String charset = "UTF-8";
                urlConnection = (HttpURLConnection) url.openConnection();

                // Returning with output still null makes onPostExecute show the error toast.
                if (urlConnection == null) {
                    Log.e(TAG, "Server failed to make a connection to " + url.toString());
                    return null;
                }

                urlConnection.setRequestProperty("Accept-Charset", charset);
                urlConnection.connect();//set the request to connect

                /*
                    Handle redirects from the server up to a max of 5 redirects. If we have redirect
                    from the original url, then create a new URL using the returned location header
                    and redirect to that url.
                 */
                int max_redirects = 5;  //Max number of redirects allowed
                while ((urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
                        || urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) && max_redirects != 0) {
                    url = new URL(urlConnection.getHeaderField("Location"));
                    Log.i(TAG, "Redirecting to " + url.toString());
                    urlConnection.disconnect();
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();
                    max_redirects--;
                }

                output = Utils.getStringFromInputStream(urlConnection.getInputStream());
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "Server returned HTTP " + urlConnection.getResponseCode() + " "
                            + urlConnection.getResponseMessage());
                    return ("Server returned HTTP " + urlConnection.getResponseCode() + " "
                            + urlConnection.getResponseMessage());
                }
            } catch (Exception e) {
                Log.i(TAG, e.toString());
                return e.toString();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;  //Success
        }

        /**
         * Called when doInBackground returns.  If the JSON feed was successfully captured,
         * parse the received JSON feed and create a list of top podcasts for the selected
         * genre.
         *
         * @param error A string indication a possible error.  Null = success
         */
        @Override
        protected void onPostExecute(String error) {
            Log.v(TAG, "onPostExecute");
            // output is null on any failure: exception, error status or no connection.
            if (output == null) {
                Log.e(TAG, "output is null");
                Toast.makeText(getActivity().getApplicationContext(), "An error occured while requesting search results", Toast.LENGTH_SHORT).show();

                progressBar.setVisibility(View.INVISIBLE);
            } else {
                try {
                    JSONObject json_feed = new JSONObject(output);

                    //Clear the top adapter since it will be re-populated
                    if (top_adapter != null) {
                        top_adapter.clear();
                    }

                    //reset the adapter so list is empty
                    browse_listview.setAdapter(top_adapter);

                    JSONArray entry_array = json_feed.getJSONObject("feed").getJSONArray("entry");
                    top_adapter = new TopPodcastAdapter(getActivity().getBaseContext(), top_podcast_info);
                    // Sized to the full entry count and filled by row, so skipped entries leave the
                    // last slots at 0.
                    id_list = new int[entry_array.length()];
                    int count = entry_array.length();
                    for (int i = 0; i < count; i++) {
                        // Per-entry handling lets one malformed entry be skipped without losing
                        // the rest of the feed. Every field is read before any list grows, so a
                        // skipped entry adds nothing.
                        try {
                            JSONObject jsonObject = entry_array.getJSONObject(i);

                            String title = jsonObject.getJSONObject("title").getString("label");

                            String link = jsonObject.getJSONObject("link").getJSONObject("attributes").getString("href");

                            // An entry with fewer than three images throws here and is skipped.
                            String imgurl = jsonObject.getJSONArray("im:image").getJSONObject(2).getString("label"); //the third image entry

                            String summary = jsonObject.getJSONObject("summary").getString("label");

                            //get the Id number for the subscribing to the channel
                            int id = jsonObject.getJSONObject("id").getJSONObject("attributes").getInt("im:id");
                            id_list[title_list.size()] = id;
                            title_list.add(title);
                            itunes_link_list.add(link);
                            imgurl_list.add(imgurl);
                            summary_list.add(summary);

                            TopPodcastModel topPodcast = new TopPodcastModel(title, link, imgurl, summary);
                            top_adapter.add(topPodcast);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    progressBar.setVisibility(View.INVISIBLE);

                    browse_listview.setAdapter(top_adapter);


                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity().getApplicationContext(), "An error occured while requesting search results", Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
