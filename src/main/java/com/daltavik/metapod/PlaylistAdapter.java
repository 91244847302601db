/*
 * Shows playlist episodes from a database cursor as list rows. newView inflates the row layout,
 * and bindView fills it from the cursor's current row with a title, a plain-text summary, a
 * channel thumbnail, a background colour for the checked and currently playing states, and an icon
 * for where the episode file is stored. Row state is read from PlaylistData and EpisodeData.
 * toggleSelection writes the checked flag back through PlaylistData, and the row shows it the next
 * time it is bound.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

class PlaylistAdapter extends CursorAdapter {
    private static final String TAG = "PlaylistAdapter";
    private Cursor cursor;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built once in the constructor and reused for every image request; it keeps loaded images in
     * memory and does not clear the view before a load.
     */
    private DisplayImageOptions options;

    public PlaylistAdapter (Context context, Cursor c) {
        super(context, c, 0);
        //Setup imageLoader Options
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(false)
                .build();
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context)
                .inflate(R.layout.playlist_item, parent, false);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        /*
         *  This is called whenever a list view item is about to be drawn.  It must return a view.
         */
        return super.getView(position, convertView, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A new cache is made for each bind and cleared at the end, so column lookups are only
        // reused within this one row.
        ColumnIndexCache cache = new ColumnIndexCache();

        String episode_summary_string;

        this.cursor = cursor;
		
		/* Populate the fields */
        TextView playlist_item_title = (TextView) view.findViewById(R.id.episode_title);
        TextView playlist_item_summary = (TextView) view.findViewById(R.id.episode_summary);
        ImageView playlist_item_image = (ImageView) view.findViewById(R.id.channel_image);
        LinearLayout playlist_item_layout = (LinearLayout) view.findViewById(R.id.playlist_item_layout);
        ImageView check_image = (ImageView)view.findViewById(R.id.item_checked_image);
        ImageView episode_state_image = (ImageView)view.findViewById(R.id.playlist_item_file_mode);

        // We need to extract episode summary from html
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Html.fromHtml turns the summary's markup into plain text; the two-argument form with
            // legacy mode is used from Android N on, and older versions take the one-argument
            // form.
            episode_summary_string = Html.fromHtml(cursor.getString(cache.getColumnIndex(cursor, "episode_summary")),
                    Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            episode_summary_string = Html.fromHtml(cursor.getString(cache.getColumnIndex(cursor, "episode_summary"))).toString();
        }
        int ep_id = cursor.getInt(cursor.getColumnIndexOrThrow("ep_id"));
        int cur_ep_id = PlaylistData.getCurrentPodcast(context);

        String playlist_title_string = cursor.getString(cache.getColumnIndex(cursor, "episode_title"));
        String playlist_image_string = cursor.getString(cache.getColumnIndex(cursor, "image_path"));
        int playlist_item_checked = cursor.getInt(cache.getColumnIndex(cursor, "checked"));

        /** Setup the view items **/
        playlist_item_title.setText(playlist_title_string);
        playlist_item_summary.setText(episode_summary_string);
        // The literal "no path" marks a channel with no saved image, and that row gets the bundled
        // podcast icon.
        if (playlist_image_string.equals("no path")) {
            imageLoader.displayImage("drawable://" + R.drawable.podcast_icon_01, playlist_item_image, options);
        } else {
            //Here we need to use the thumbnail version hence _sm
            String ext = Utils.suffixOf(playlist_image_string);
            // For "/img/chan.png" with extension "png" this gives "/img/chan_sm.png"; replace
            // changes every ".png" in the path, not only the last one.
            String thumbnail_image = playlist_image_string.replace("." + ext, "_sm."+ext);
            if (Utils.fileExists(thumbnail_image)) {
                String playlist_image_path = "file://" + thumbnail_image;
                imageLoader.displayImage(playlist_image_path, playlist_item_image, options);
            } else {
                // The bundled icon shows while the channel image download is requested, not the
                // image this recycled row showed before.
                imageLoader.displayImage("drawable://" + R.drawable.podcast_icon_01, playlist_item_image, options);
                // The episode's channel id is looked up so that channel's image can be downloaded;
                // the row keeps the bundled icon until a later bind finds the thumbnail file.
                int chanid = EpisodeData.getEpisodeChannelId(ep_id);
                Utils.downloadImage(context, chanid, ChannelData.getChannelImageUrl(chanid));
            }
        }

        /** Set background color based on checked state, and highlight the currently playing episode
         */
        if (playlist_item_checked > 0) {
            // The checked and unchecked branches both set the background and the check mark, so a
            // recycled view never keeps the previous row's look; checked rows use the theme's
            // colorPrimaryDark.
            TypedValue colorValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, colorValue, true);
            int whichColor = colorValue.data;
            playlist_item_layout.setBackgroundColor(whichColor);
            check_image.setVisibility(View.VISIBLE);
        } else {
            //Else back to backgound
            TypedValue colorValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.colorPrimary, colorValue, true);
            int whichColor = colorValue.data;
            playlist_item_layout.setBackgroundColor(whichColor);
            check_image.setVisibility(View.GONE);
        }
        // If currently playing then orange
        if (ep_id == cur_ep_id) {
            TypedValue colorValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.colorAccent, colorValue, true);
            // The current episode gets a fixed orange that replaces the colour chosen above, while
            // the check mark keeps its state.
            playlist_item_layout.setBackgroundColor(Color.parseColor("#ffb380"));
        }


        // There are three cases: with no local file the cloud icon is shown, a file on SD storage
        // gets the SD icon, and any other stored location gets the plain storage icon.
        int fileloc = EpisodeData.episodeFileExists(context, ep_id);
        TypedValue iconValue = new TypedValue();
        if (fileloc != EpisodeData.EPISODE_EXISTS_NONE) {
            if (fileloc == EpisodeData.EPISODE_EXISTS_ON_SD) {
                context.getTheme().resolveAttribute(R.attr.sd_storage_imageview, iconValue, true);
            } else {
                context.getTheme().resolveAttribute(R.attr.storage_imageview, iconValue, true);
            }
        } else {
            context.getTheme().resolveAttribute(R.attr.cloud_icon, iconValue, true);
        }
        episode_state_image.setImageResource(iconValue.resourceId);
        //Clear column index cache
        cache.clear();
    }

    /**
     * Only the stored flag changes here; the row's colour and check mark update when the list is
     * bound again.
     */
    public void toggleSelection(int id, boolean isChecked) {
        Log.i(TAG,"toggleSelection id=" + id);
        PlaylistData.setEpisodeChecked(id, isChecked);
    }
}
