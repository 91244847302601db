/*
 * Fills episode_item rows from a cursor with the columns _id, title, description and pubdate. It
 * shows the title without tags, the description as plain text, the publish date, a storage icon
 * and one state icon. The storage and state icons come from EpisodeData lookups by episode id. The
 * download, delete and add icons call DownloadData, EpisodeData and PlaylistData, then show a
 * toast. The adapter never re-queries its own cursor after these actions.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class EpisodeAdapter extends CursorAdapter {

    static final String TAG = "EpisodeAdapter";

    public EpisodeAdapter(Context context, Cursor cursor) {
        // Flags 0 registers no content observer and enables no auto-requery, so new data arrives
        // only when a new cursor is supplied.
        super(context, cursor, 0);
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.episode_item, parent, false);
    }

    /**
     * Runs for new and recycled views alike, so every listener and visibility is set again for the
     * current row.
     */
    public void bindView(View view, final Context context, Cursor cursor) {
        TextView episodeTitleTextView = (TextView) view.findViewById(R.id.item_title);
        TextView episodeItemSummaryTextView = (TextView) view.findViewById(R.id.item_summary);
        TextView fullEpisodeItemSummaryTextView = (TextView) view.findViewById(R.id.item_full_summary);
        TextView episodePubdateTextView = (TextView) view.findViewById(R.id.pub_date_textview);
        ImageView itemImageView = (ImageView) view.findViewById(R.id.item_state_image);
        ImageView itemPlaybackStateImageView = (ImageView) view.findViewById(R.id.item_playback_state_image);
        ImageView delete_icon = (ImageView) view.findViewById(R.id.delete_icon);
        ImageView add_icon = (ImageView) view.findViewById(R.id.add_icon);
        ImageView download_icon = (ImageView) view.findViewById(R.id.download_icon);

        // Captured by the click listeners below. Because they are replaced on every bind, a
        // recycled view always acts on its current row.
        final int ep_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

        download_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadData.addToDownloadQueue(context, ep_id);
                Toast.makeText(context, "Added", Toast.LENGTH_SHORT).show();
            }
        });

        delete_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EpisodeData.removeEpisode(ep_id, context);
                Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show();
            }
        });

        add_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "add_icon");
                PlaylistData.addToPlaylist(ep_id);
                Toast.makeText(context, "Added", Toast.LENGTH_SHORT).show();
            }
        });

        // The non-greedy pattern removes each "<...>" tag separately, so "<b>Ep 1</b>" becomes "Ep
        // 1".
        String episode_title_string = cursor.getString(cursor.getColumnIndexOrThrow("title")).replaceAll("\\<.*?\\>", "");
        String episode_subtitle_string;
        // Uses FROM_HTML_MODE_LEGACY on API 24 and later and the one-argument form before that.
        // toString drops any styling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            episode_subtitle_string = Html.fromHtml(cursor.getString(cursor.getColumnIndexOrThrow("description")), Html.FROM_HTML_MODE_LEGACY).toString();
        } else
            episode_subtitle_string = Html.fromHtml(cursor.getString(cursor.getColumnIndexOrThrow("description"))).toString();

        // pubdate is parsed from its string form as milliseconds. A value of 0 means no date, and
        // the date view is hidden.
        long pubdate = Long.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        if (pubdate != 0) {
            episodePubdateTextView.setText(sdf.format(new Date(pubdate)));
            episodePubdateTextView.setVisibility(View.VISIBLE);
        } else
            episodePubdateTextView.setVisibility(View.INVISIBLE);
        // The placeholder "no description" is shown as empty text in both summary views.
        if (!episode_subtitle_string.equals("no description")) {
            episodeItemSummaryTextView.setText(episode_subtitle_string);
            fullEpisodeItemSummaryTextView.setText(episode_subtitle_string);
        } else {
            episodeItemSummaryTextView.setText("");
            fullEpisodeItemSummaryTextView.setText("");
        }

        // download status 1: the episode file has been downloaded
        if (EpisodeData.getDownloadStatus(ep_id) == EpisodeData.DOWNLOADED) {
            // Only EPISODE_EXISTS_ON_PHONE selects the phone icon; any other result selects the SD
            // card icon.
            int fileloc = EpisodeData.episodeFileExists(context, ep_id);
            TypedValue typedValue = new TypedValue();
            if (fileloc == EpisodeData.EPISODE_EXISTS_ON_PHONE) {
                context.getTheme().resolveAttribute(R.attr.storage_imageview, typedValue, true);
            } else {
                context.getTheme().resolveAttribute(R.attr.sd_storage_imageview, typedValue, true);
            }

            itemImageView.setImageResource(typedValue.resourceId);
            itemImageView.setVisibility(View.VISIBLE);
        } else {
            itemImageView.setVisibility(View.INVISIBLE);
        }

        int state = EpisodeData.getPlaybackState(ep_id);
        int dlstate = EpisodeData.getDownloadStatus(ep_id);
        // A playback state of -1 is treated as a new episode.
        if (state == -1)
            state = EpisodeData.PLAYBACK_NEW;

        // playback state 2: completed, 1: started; download status 2 or 3: download pending
        if (state == EpisodeData.PLAYBACK_COMPLETE) {
            TypedValue typedValue = new TypedValue();
            if (context.getTheme().resolveAttribute(R.attr.checkbox_imageview, typedValue, true))
                itemPlaybackStateImageView.setImageResource(typedValue.resourceId);
            itemPlaybackStateImageView.setVisibility(View.VISIBLE);
        } else if (state == EpisodeData.PLAYBACK_IN_PROGRESS) {
            TypedValue typedValue = new TypedValue();
            if (context.getTheme().resolveAttribute(R.attr.play_imageview, typedValue, true))
                itemPlaybackStateImageView.setImageResource(typedValue.resourceId);
            itemPlaybackStateImageView.setVisibility(View.VISIBLE);
        } else if (dlstate == EpisodeData.DOWNLOADING || dlstate == EpisodeData.DOWNLOAD_PENDING) {
            TypedValue typedValue = new TypedValue();
            if (context.getTheme().resolveAttribute(R.attr.download_imageview, typedValue, true))
                itemPlaybackStateImageView.setImageResource(typedValue.resourceId);
            itemPlaybackStateImageView.setVisibility(View.VISIBLE);
        } else {
            itemPlaybackStateImageView.setVisibility(View.INVISIBLE);
        }

        // The title text, cleaned above, is set last.
        episodeTitleTextView.setText(episode_title_string);
    }
}
