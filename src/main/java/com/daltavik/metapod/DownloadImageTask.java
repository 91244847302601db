/*
 * Fetches an image off the UI thread. doInBackground opens the URL and decodes its stream, and
 * onPostExecute then sets the result on the view given at construction, back on the UI thread.
 */
package com.daltavik.metapod;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at the given URL and shows it in the image view.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = "DownloadImageTask";
    private final ImageView imageView;

    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only urls[0] is used. Try-with-resources closes the stream even when decoding fails.
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "Could not download image " + urls[0] + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // If the download fails or the data cannot be decoded, the view keeps whatever image it
        // already showed.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
