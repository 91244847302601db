/*
 * Binds a list of TopPodcastModel entries to rows built from the top_podcast_item layout, filling
 * in the title and summary text and loading each cover image asynchronously through the shared
 * Universal Image Loader instance. The adapter passes 0 as the resource id to ArrayAdapter because
 * getView inflates its own layout.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

class TopPodcastAdapter extends ArrayAdapter<TopPodcastModel>
{
    Context mContext;

    public TopPodcastAdapter(Context context, ArrayList<TopPodcastModel> topPodcast)
    {
        super(context, 0, topPodcast);
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Get the data item for this position
        TopPodcastModel topPodcast = getItem(position);

        // A null item leaves convertView as it was, so a null view is returned when no recycled
        // view was supplied.
        if (topPodcast != null)
        {
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.top_podcast_item, parent, false);
            }

            TextView podcastTitleTextView = (TextView) convertView.findViewById(R.id.top_podcast_title);
            podcastTitleTextView.setText(topPodcast.title);
            TextView podcastSummaryTextView = (TextView) convertView.findViewById(R.id.top_podcast_summary);
            podcastSummaryTextView.setText(topPodcast.summary);
            ImageView imgView= (ImageView) convertView.findViewById(R.id.top_podcast_image);
            ImageLoader imageLoader = ImageLoader.getInstance();
            // Caching in memory avoids fetching covers again as rows scroll back into view, and
            // resetting the view clears the previous item's image from a recycled row before the
            // new one arrives.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .resetViewBeforeLoading(true)
                    .build();
            imageLoader.displayImage(topPodcast.image_url, imgView, options);
        }
        // Return the completed view to render on screen
        return convertView;
    }
}
