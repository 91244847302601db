/*
 * Runs a podcast search against the store URL from Utils, lists the matching shows and opens a
 * subscribe dialog for a tapped row. The search text goes to JSONParse, whose onPostExecute fills
 * five static lists (title, feed URL, artwork URL, collection, artist) that share one index per
 * result and back the ListView. Tapping a row builds a dialog and starts an image download and a
 * getXmlFeed task for that row's feed URL. Subscribe stays disabled until getXmlFeed has loaded
 * the feed, shown a description from it and stored it in xml_stream. Subscribe then hands that
 * feed and URL to SubscribeTask, and the lists are saved to and restored from the instance state
 * bundle.
 */
package com.daltavik.metapod;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SubscribeFragmentSearchTab extends Fragment  {
    private static final String TAG = "SubscribeFragmentSearch";
    /**
     * Bundle keys for the five result lists; onCreate restores only when the first key is present,
     * and onSaveInstanceState writes all five together.
     */
    private static final String SEARCH_RESULTS_KEY = "search_results";
    private static final String URL_RESULTS_KEY = "url_results";
    private static final String IMGURL_RESULTS_KEY = "imgurl_results";
    private static final String COLLECTION_RESULTS_KEY = "collection_results";
    private static final String ARTIST_RESULTS_KEY = "artist_results";

    /**
     * Static, so the results outlive any one fragment instance and are shared by all of them;
     * entry i of each of the five lists describes the same search result, so any change to one
     * list must be made to the others too.
     */
    private static ArrayList<String> search_results_list = new ArrayList<String>();
    private static ArrayList<String> url_results_list =  new ArrayList<String>();
    private static ArrayList<String> imgurl_results_list =  new ArrayList<String>();
    private static ArrayList<String> collection_results_list =  new ArrayList<String>();
    private static ArrayList<String> artist_results_list =  new ArrayList<String>();

    private ListView search_listview;
    /**
     * The dialog opened most recently; each getXmlFeed task remembers the one current when it was
     * created and drops its result if this has since changed.
     */
    private AlertDialog alertDialog;
    private TextView xmlCollectionTextView;
    private TextView xmlDescriptionTextView;

    private EditText searchEditText;
    /**
     * Feed text for the current dialog, set by getXmlFeed.onPostExecute; null until the first feed
     * loads, and read when Subscribe is pressed.
     */
    private String xml_stream = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static lists are replaced by the bundle's list objects rather than refilled;
        // onCreateView runs after this and builds its adapter on the new objects.
        if (savedInstanceState != null) {
            Log.v(TAG, "Restoring saved instance");
            if (savedInstanceState.containsKey(SEARCH_RESULTS_KEY)) {
                search_results_list = savedInstanceState.getStringArrayList(SEARCH_RESULTS_KEY);
                url_results_list = savedInstanceState.getStringArrayList(URL_RESULTS_KEY);
                imgurl_results_list = savedInstanceState.getStringArrayList(IMGURL_RESULTS_KEY);
                collection_results_list = savedInstanceState.getStringArrayList(COLLECTION_RESULTS_KEY);
                artist_results_list = savedInstanceState.getStringArrayList(ARTIST_RESULTS_KEY);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.subscribe_fragment_search_tab, container, false);


        TextView textView = (TextView) rootView.findViewById(R.id.text);
        textView.setText(R.string.search_results);

        searchEditText = (EditText) rootView.findViewById(R.id.search_editText);
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                Log.i(TAG, "Key pressed=" + event.getAction());
                // Only key-down is handled, so one press of Enter or the D-pad centre starts one
                // search, not two; other keys return false so the EditText still receives them.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            getJsonFeed();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });



        search_listview = (ListView) rootView.findViewById(R.id.search_listView);

        // The adapter is set here only when results already exist, as after a restore or when the
        // static lists still hold an earlier search; otherwise JSONParse sets it once a search
        // finishes.
        if( search_listview != null) {
            if(search_results_list.size() > 0) {
                search_listview.setAdapter(new ArrayAdapter<String>( getActivity(), android.R.layout.simple_list_item_1, search_results_list));
            }
        } else {
            Log.e(TAG, "Could not find R.id.search_ListView");
        }

        search_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // position indexes all five lists, which JSONParse keeps the same length.
                Log.i(TAG, "-----------------------------------------------");
                Log.i(TAG, "result=" + search_results_list.get(position));
                Log.i(TAG, "url=" + url_results_list.get(position));
                Log.i(TAG, "imgurl=" + imgurl_results_list.get(position));
                Log.i(TAG, "collection=" + collection_results_list.get(position));
                Log.i(TAG, "artist=" + artist_results_list.get(position));


                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        getActivity());

                // Get the layout inflater
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // Inflate and set the layout for the dialog
                View dialog_layout = inflater.inflate(R.layout.subscribe_dialog_layout, parent, false);


                xmlCollectionTextView = (TextView) dialog_layout.findViewById(R.id.collection_textView);
                xmlCollectionTextView.setText(artist_results_list.get(position));

                xmlDescriptionTextView = (TextView) dialog_layout.findViewById(R.id.subscribe_dialog_description);
                // ScrollingMovementMethod lets a long description scroll inside its text view.
                xmlDescriptionTextView.setMovementMethod(new ScrollingMovementMethod());

                alertDialogBuilder.setView(dialog_layout);

                alertDialogBuilder.setTitle(search_results_list.get(position))
                        .setCancelable(true)
                        .setPositiveButton("Subscribe",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                                // The feed URL is looked up by the same position as the clicked
                                // row. The xml_stream field is read when the button is pressed; it
                                // holds the feed loaded for this dialog, since the button is only
                                // enabled once that feed has come.
                                new SubscribeTask(getContext(),getActivity(),xml_stream,url_results_list.get(position),0)
                                        .execute();

                            }
                        })
                        .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

                // alertDialog must be assigned before getXmlFeed is constructed below, because
                // that task copies the current alertDialog into its own field when it is created.
                alertDialog = alertDialogBuilder.create();

                ImageView img = (ImageView) dialog_layout.findViewById(R.id.subscribe_dialog_image);
                new DownloadImageTask(img).execute(imgurl_results_list.get(position));

                // THREAD_POOL_EXECUTOR lets the feed download run alongside tasks started with
                // execute(), which AsyncTask by default runs one at a time on its serial executor.
                new getXmlFeed().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url_results_list.get(position));

                // show alert

                alertDialog.show();
                // AlertDialog.getButton returns the button only once the dialog has been shown, so
                // Subscribe is disabled right after show(); getXmlFeed enables it when the feed
                // arrives.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }

        });


        Button button = (Button) rootView.findViewById(R.id.search_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getJsonFeed();
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Saves all five lists so onCreate can restore them when the fragment is recreated.
        savedState.putStringArrayList(SEARCH_RESULTS_KEY, search_results_list);
        savedState.putStringArrayList(URL_RESULTS_KEY, url_results_list);
        savedState.putStringArrayList(IMGURL_RESULTS_KEY, imgurl_results_list);
        savedState.putStringArrayList(COLLECTION_RESULTS_KEY, collection_results_list);
        savedState.putStringArrayList(ARTIST_RESULTS_KEY, artist_results_list);
    }

    /**
     * Starts a new search by emptying all five lists together so their indexes stay aligned; the
     * adapter wraps search_results_list itself, so notifying it removes the old rows at once.
     */
    private void getJsonFeed() {
        search_results_list.clear();
        imgurl_results_list.clear();
        url_results_list.clear();
        collection_results_list.clear();
        artist_results_list.clear();
        if (search_listview.getAdapter() != null)
            ((ArrayAdapter<?>) search_listview.getAdapter()).notifyDataSetChanged();

        if(searchEditText.getText().length() > 0) {
            // The text is appended as typed, and JSONParse later turns spaces into %20; a term of
            // "daily news" becomes .../search?term=daily%20news&media=podcast.
            String url = Utils.getStoreUrl(getActivity()) + "/search?term=" + searchEditText.getText() + "&media=podcast";
            Log.i(TAG, url);
            new JSONParse().execute(url);
            hideKeyboard();
            searchEditText.clearFocus();
        }
        else {
            // An empty field starts no request, but the lists were still cleared above, so the
            // list stays empty.
            Toast.makeText(getActivity().getApplicationContext(),R.string.empty_search_field,Toast.LENGTH_SHORT).show();
        }
    }

    private static String getStringFromInputStream(InputStream is) {
        return Utils.getStringFromInputStream(is);
    }

    private void hideKeyboard() {
        // Check if a view has focus:
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }



    /**
     * Returns the text of the first description element that opens after the channel start tag, or
     * "" if the channel ends first; for <rss><channel><title>T</title><description>D</description>
     * the channel tag sets chan_started, the description tag sets the flag, and the text event
     * returns "D".
     */
    private String getDescriptionFromXml( String xml_feed)  {
        Boolean chan_started = false;
        Boolean description_tag_found = false;
        String description = "";

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput( new StringReader (xml_feed));
            int eventType = xpp.getEventType();

            // The loop also stops once description is non-empty, though each path that sets it
            // returns straight away.
            while (eventType != XmlPullParser.END_DOCUMENT && description.equals("") ) {
                // getName is null for text events, which is why it is compared only in the two tag
                // cases.
                String xpp_name = xpp.getName();

                switch(eventType) {

                    case XmlPullParser.START_TAG:
                        if (xpp_name.equals("description") ) {
                            // A description tag seen before channel opens does not count, because
                            // chan_started is still false.
                            if(chan_started)
                                description_tag_found = true;
                        } else if (xpp_name.equals("channel") ) {
                            chan_started = true;
                        }

                        break;
                    case XmlPullParser.END_TAG:

                        if (xpp_name.equals("channel") ) {
                            return description;
                        }

                        break;
                    case XmlPullParser.TEXT:
                        // The first text event after the description start tag is taken, so an
                        // item's description counts if it comes before the channel's own.
                        if(description_tag_found) {
                            description = xpp.getText();
                            Log.i(TAG, "description=" + description);
                            description_tag_found = false;
                            return description;
                        }
                        break;
                    default:
                        break;
                }

                eventType = xpp.next();
            }

        } catch (XmlPullParserException xmle) {
            Log.i(TAG, "getDescriptionFromXml:smle=" + xmle.getMessage());
            Log.d(TAG,"Feed:" + xml_feed);
            // A malformed feed closes the current dialog and tells the user, and the method then
            // returns whatever description was found so far, usually "".
            alertDialog.cancel();
            Toast.makeText(getActivity().getApplicationContext(),"Subscription Interrupted, there's something wrong with this feed.",Toast.LENGTH_LONG).show();

        } catch (IOException ioe) {
            // An IOException is only logged, and the description found so far is returned.
            Log.i(TAG, "getDescriptionFromXml:ioe=" + ioe.getMessage());
        }

        return description;
    }


    /**
     * Downloads one feed for the dialog that was current when the task was built, following
     * redirects, and on success stores the feed in the fragment and fills that dialog's
     * description.
     */
    private class getXmlFeed extends AsyncTask<String, Integer, String> {
        /**
         * The feed downloaded by this task, kept apart from the fragment's xml_stream, which takes
         * it only when this task's dialog is still the open one.
         */
        private String xml_stream = null;
        /**
         * Captured at construction in onItemClick, right after alertDialog is set, so
         * onPostExecute can tell whether a newer dialog has replaced this one.
         */
        private final AlertDialog dialog = alertDialog;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... sUrl) {
            HttpURLConnection connection = null;
            String rval = null;
            Log.i(TAG, "getXmlFeed::doInBackground");

            try {
                Log.i(TAG,"getXmlFeed::geturl=" + sUrl[0]);

                URL url = new URL(sUrl[0]);

                String charset = "UTF-8";

                try {
                    connection = (HttpURLConnection) url.openConnection();


                    connection.setRequestProperty("Accept-Charset", charset);
                }  catch (Exception e) {
                    Log.i(TAG, "getXmlFeed:openConnection:" + e.toString());
                    // A failure opening the connection returns null; xml_stream stays null, so
                    // onPostExecute shows the error toast.
                    return(null);
                }

                connection.connect();

                // allow 5 redirects max
                boolean redirect = false;
                // Only 301 and 302 are followed, each by reading Location and opening a new
                // connection; after five hops the loop stops even if still redirected, and that
                // status is not 200. For example, three 302s then a 200 run the loop three times
                // and leave max_redirects at 2.
                int max_redirects = 5;
                // normally, 3xx is redirect
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM )
                    redirect = true;

                while (redirect && (max_redirects != 0)) {
                    // A missing Location header makes the URL constructor throw, and the outer
                    // catch turns that into the result string.
                    URL u = new URL(connection.getHeaderField("Location"));

                    Log.i(TAG,"Redirecting to "+u.toString());

                    // Each replaced connection is closed before the next opens; the finally block
                    // closes only the last one.
                    connection.disconnect();

                    max_redirects--;
                    connection = (HttpURLConnection) u.openConnection();
                    connection.connect();

                    status = connection.getResponseCode();
                    redirect = status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM;
                }

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    rval =  "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                } else {

                    InputStream xml_input_stream = connection.getInputStream();
                    // The downloaded feed is kept in this task's field until onPostExecute.
                    xml_stream = Utils.getStringFromXmlInputStream(xml_input_stream);
                    // if BOM present, it will screw up everything, so we have to strip it
                    if(xml_stream != null) {
                        // replace drops every U+FEFF character in the feed, not only the leading
                        // one.
                        if(xml_stream.startsWith("\uFEFF")) {
                            Log.i(TAG,"BOM present, strip");
                            xml_stream = xml_stream.replace("\uFEFF","");
                        }
                        Log.i(TAG,"File Header: 0x" + Integer.toHexString(xml_stream.charAt(0)) + " 0x" + Integer.toHexString(xml_stream.charAt(1)) + " 0x" + Integer.toHexString(xml_stream.charAt(2)));

                        if(xml_stream == null) {
                            Toast.makeText(getActivity().getApplicationContext(),"Invalid XML feed, fist tag should be <xml>",Toast.LENGTH_SHORT).show();
                            return(null);
                        }
                        rval = xml_stream;

                    }
                }

            } catch (Exception e) {
                Log.i(TAG,"doInBackground:exception=" + e.getMessage());
                rval = e.toString();
            } finally {
                if (connection != null){
                    connection.disconnect();
                }
            }
            return rval;
        }


        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG, "getXmlFeed::onPostExecute");
            // A feed for a dialog that has since been closed for another, or for a fragment that
            // has left its activity, is dropped.
            if (dialog != alertDialog || getActivity() == null)
                return;
            // Success is judged by this task's xml_stream field, which is non-null only when a 200
            // body was read; the string returned by doInBackground is not consulted.
            if(xml_stream == null) {
                Toast.makeText(getActivity().getApplicationContext(), "An error occured while requesting search results", Toast.LENGTH_SHORT).show();
            } else {
                // The qualified name copies the task's feed into the fragment field that the
                // Subscribe button reads.
                SubscribeFragmentSearchTab.this.xml_stream = xml_stream;
                String description = getDescriptionFromXml(xml_stream);
                xmlDescriptionTextView.setText(description);
                // This enables Subscribe on this task's dialog, the one opened most recently.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        }
    }


    // Async Task to access the web
    private class JSONParse extends AsyncTask<String, String, String> {

        /**
         * Shown from onPreExecute until onPostExecute; cancelling it only closes the dialog, and
         * the request carries on.
         */
        private ProgressDialog pDialog;
        /**
         * Raw response body, left null when the request or read fails; onPostExecute parses only
         * this, not the returned error string.
         */
        private String output = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(getString(R.string.downloading_search_results));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            HttpURLConnection connection = null;
            Log.i(TAG, "doInBackground");
            try {

                // Spaces are the only characters escaped in the search URL.
                URL url = new URL(sUrl[0].replace(" ", "%20"));


                String charset = "UTF-8";


                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Accept-Charset", charset);
                connection.connect();

                // allow 5 redirects max
                boolean redirect = false;
                int max_redirects = 5;
                // normally, 3xx is redirect
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM )
                    redirect = true;

                while (redirect && (max_redirects != 0)) {
                    URL u = new URL(connection.getHeaderField("Location"));

                    Log.i(TAG,"Redirecting to "+u.toString());

                    connection.disconnect();

                    max_redirects--;
                    connection = (HttpURLConnection) u.openConnection();
                    connection.connect();

                    status = connection.getResponseCode();
                    redirect = status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM;
                }

                // The body is read before the status is checked; for a status of 400 or above,
                // getInputStream throws IOException, so output stays null and the catch returns
                // the exception text.
                output = getStringFromInputStream(connection.getInputStream());

                // A null result means success; any other value is an error message that
                // onPostExecute does not display.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return null;
                } else {
                    Log.e(TAG, "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                    return  "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

            } catch (Exception e) {
                Log.i(TAG,"doInBackGround " + "- "  + "Exception raised:" + e.toString() + "," + e.getMessage());
                Log.getStackTraceString(e);
                return e.toString();

            } finally {
                if(connection != null) {
                    Log.i(TAG,"doInBackGround - Disconnecting");
                    connection.disconnect();
                }
            }

        }
        @Override
        protected void onPostExecute(String error) {
            Log.i(TAG, "onPostExecute");

            Activity activity = getActivity();

            // With an activity attached, the dialog is dismissed unless the activity is finishing
            // and the dialog is already hidden.
            if (activity != null && pDialog != null && ( ! activity.isFinishing() || pDialog.isShowing() ))
                pDialog.dismiss();

            // A failed request leaves output null, so the lists stay empty as getJsonFeed left
            // them and the adapter is not rebuilt.
            if(output == null) {
                Log.e(TAG,"output is null");
            } else {
                try {
                    // Parse JSON string
                    JSONObject json_root = new JSONObject(output);

                    JSONArray json_results = json_root.getJSONArray("results");

                    String collectionName = null;
                    String feedUrl = null;
                    String artwork = null;
                    String artist = null;

                    int count = json_results.length();

                    // Each result needs all four string fields; if getString throws for any of
                    // them the whole entry is skipped, so the five lists grow together. For
                    // example, three results where the second lacks feedUrl give lists of two,
                    // with the third result at index 1.
                    for (int i = 0; i < count; i++) {
                        boolean skipfeed = false;
                        try {
                            JSONObject entry = json_results.getJSONObject(i);

                            collectionName = entry.getString("collectionName");
                            feedUrl = entry.getString("feedUrl");
                            artwork = entry.getString("artworkUrl100");
                            artist = entry.getString("artistName");

                        } catch (JSONException e) {
                            skipfeed = true;
                        } finally {
                            // Adding only when nothing threw keeps partly read values, and values
                            // left in the loop variables from the previous entry, out of the
                            // lists.
                            if (!skipfeed) {
                                search_results_list.add(collectionName);
                                // collectionName goes into both the displayed list and
                                // collection_results_list.
                                collection_results_list.add(collectionName);
                                url_results_list.add(feedUrl);
                                imgurl_results_list.add(artwork);
                                artist_results_list.add(artist);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A fresh adapter over the same static list shows the new rows; getActivity is
                // null once the fragment has left its activity, and then no adapter is set.
                if (activity != null && search_results_list != null) {
                    search_listview.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, search_results_list));
                }
            }
        }
    }
}
