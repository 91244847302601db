package com.daltavik.metapod;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the getting started help page in a WebView
 *
 */

public class HelpActivity extends Activity {
    private final String TAG = "HelpActivity";
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, which happens further down once the WebView is built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // This prevents the dialog box from being cancelled but doesn't prevent not back key from cancelling it
        setFinishOnTouchOutside(false);

        mWebView = new WebView(this);
        mWebView.loadUrl("http://docs.example/help/getting_started.html");

        // prevent the web view from picking new intents so all links or clicks stay within my web page

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                v.loadUrl(url);
                return true;
            }
        });
        setContentView(mWebView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; only with no earlier page does the key
        // fall through to the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
