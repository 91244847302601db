/*
 * Binds each row of a download-queue cursor to a download_item view. Each row shows the episode
 * and channel titles, a progress bar sized from total_value and progress_value, a fixed status
 * string and a thumbnail. newView only inflates the layout. bindView refills every field each time
 * a recycled view is reused, so each field is set on every call.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * {@link DownloadsAdapter} exposes a list of episodes
 * to a {@link android.widget.ListView}
 */
class DownloadsAdapter extends CursorAdapter {

    public DownloadsAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.download_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Find views
        TextView downloadItemTitleTextView = (TextView) view.findViewById(R.id.download_item_title);
        TextView downloadItemChannelTitleTextView = (TextView) view.findViewById(R.id.download_item_channel);
        TextView downloadItemProgressTextView = (TextView) view.findViewById(R.id.download_item_progress_info);
        ImageView downloadItemImageView = (ImageView) view.findViewById(R.id.item_image);
        ProgressBar downloadProgressBar = (ProgressBar) view.findViewById(R.id.download_progress_bar);

        // Extract properties  from cursor
        String download_item_title_string = cursor.getString(cursor.getColumnIndexOrThrow("ep_title"));
        String download_item_channel = cursor.getString(cursor.getColumnIndex("chan_title"));
        String download_item_image_path = cursor.getString(cursor.getColumnIndexOrThrow("image_path"));
        int total_value = cursor.getInt(cursor.getColumnIndexOrThrow("total_value"));
        int progress_value = cursor.getInt(cursor.getColumnIndexOrThrow("progress_value"));

        // The max is set first because ProgressBar clamps progress to the current max. A recycled
        // view with a smaller old max would otherwise show a cut-off value.
        downloadProgressBar.setMax(total_value);
        downloadProgressBar.setProgress(progress_value);

        // Populate fields with extracted properties
        downloadItemTitleTextView.setText(download_item_title_string);
        downloadItemChannelTitleTextView.setText(download_item_channel);

        downloadItemProgressTextView.setText(R.string.progress_status);

        // The literal "no path" marks an episode without artwork, which gets the app's own
        // drawable.
        if (download_item_image_path.equals("no path")) {
            Drawable img = context.getResources().getDrawable(R.drawable.metapod);
            downloadItemImageView.setImageDrawable(img);
        } else {
            String ext = Utils.suffixOf(download_item_image_path);
            // The small thumbnail sits beside the full image with "_sm" before the extension. For
            // example, "/a/cover.png" becomes "/a/cover_sm.png". Every ".png" in the path is
            // replaced, not only the last one.
            Uri uri = Uri.parse(download_item_image_path.replace("." + ext, "_sm." + ext));

            if (uri != null) {
                downloadItemImageView.setImageURI(uri);
            }
        }
    }
}
