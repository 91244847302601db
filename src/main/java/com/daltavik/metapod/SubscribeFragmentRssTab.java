package com.daltavik.metapod;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class is the fragment for the RSS subscription tab.
 */
public class SubscribeFragmentRssTab extends Fragment {
    private final static String TAG = "RssTabFragment";
    private static final String SEARCH_TERMS_KEY = "search_terms_key ";
    private static final String RSS_URL_KEY = "rss_url_key";

    /**
     * The search box of this instance's view.
     */
    private EditText searchEditText;
    private EditText urlEditText;

    /**
     * onCreate is not being used
     *
     * @param savedInstanceState The saved instance state bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     *  Inflates the RSS subscribe layout
     *
     * @param inflater The inflater for the fragment view
     * @param container The container for the fragment view
     * @param savedInstanceState The saved instance state bundle
     * @return The inflated layout View
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subscribe_fragment_rss_tab, container, false);

        searchEditText = (EditText) view.findViewById(R.id.search_editText);
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i(TAG, "Key pressed=" + event.getAction());
                // ENTER and DPAD_CENTER key-down events are consumed so they do nothing in the
                // box; key-up and all other keys go on to normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            Log.i(TAG, "Launch search window-2");
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        Button button = (Button) view.findViewById(R.id.rss_search_button);
        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchEditText.length() < 4) {
                    //Search term length is too short
                }
                //launch a web page to search for the podcast rss feed url
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/search?q=" +
                        Uri.encode(searchEditText.getText().toString()) + "+rss+xml+podcast"));
                startActivity(browserIntent);
                Log.i(TAG, "Launch search window");
            }
        });

        urlEditText = (EditText) view.findViewById(R.id.url_editText); //Podcast feed url entered by the user
        urlEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i(TAG, "Key pressed=" + event.getAction());
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            Log.i(TAG, "Launch search window-2");
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        Button paste_button = (Button) view.findViewById(R.id.rss_paste_button);
        paste_button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipMan = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // An empty clipboard gives null text, which leaves the box empty.
                urlEditText.setText(clipMan.getText());
            }
        });

        //Subscribe button click
        Button subscribe_button = (Button) view.findViewById(R.id.rss_subscribe_button);
        subscribe_button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Entries under 12 characters are rejected on the raw text, before fixUrl
                // normalizes it.
                if(urlEditText.getText().toString().length() < 12){
                    Toast.makeText(getActivity().getApplicationContext(),
                            "Url entered is too short", Toast.LENGTH_SHORT).show();
                }else {
                    //Normalize the entered url
                    String feedUrl = Utils.fixUrl(urlEditText.getText().toString());

                    //Check if the url is valid
                    try {
                        // The URL object only validates the string; the string itself is handed to
                        // SubscribeTask.
                        URL url = new URL(feedUrl);
                    } catch (MalformedURLException e) {
                        //Url is not valid
                        Toast.makeText(getActivity().getApplicationContext(),
                                "Url entered is not valid", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //User entered podcast url in the URL text box to subscribe
                    //Start Asynctask to subscribe to the podcast
                    SubscribeTask subscribe_task = new SubscribeTask(getContext(), getActivity(), null, feedUrl,0);
                    subscribe_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // Restore runs after the listeners are set. onSaveInstanceState writes only non-empty
        // text, so a missing url key sets null and leaves the url box empty.
        if (savedInstanceState != null) {
            Log.i(TAG, "Restoring saved instance");
            if (savedInstanceState.containsKey(SEARCH_TERMS_KEY)) {
                searchEditText.setText(savedInstanceState.getString(SEARCH_TERMS_KEY));
            }
            urlEditText.setText(savedInstanceState.getString(RSS_URL_KEY));
        } else {
            Log.i(TAG, "No saved instance");
        }
        return view;
    }

    /**
     * Hide the soft keyboard
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = getActivity().getCurrentFocus();
        // With nothing focused there is no window token, so there is no keyboard to hide.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Save the current searched terms and rss url text
     *
     * @param savedState The bundle where the text is saved
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Both fields are null if this fragment's view was never created.
        if (urlEditText != null) {
            if (urlEditText.length() > 0) {
                savedState.putString(RSS_URL_KEY, urlEditText.getText().toString());
            }
        }else{
            Log.e("SubscribeFragmentRssTab", "onSaveInstanceState: urlEditText is null");
        }
        if (searchEditText != null) {
            if (searchEditText.length() > 0) {
                savedState.putString(SEARCH_TERMS_KEY, searchEditText.getText().toString());
            }
        }else{
            Log.e("SubscribeFragmentRssTab", "onSaveInstanceState: searchEditText is null");
        }
    }
}
