/*
 * Shows the current episode's metadata: channel artwork and a set of text fields.
 * RefreshPlayingTab gets the current episode id from PlaylistData and finds the channel image
 * through EpisodeData and ChannelData. It loads that image with Universal Image Loader, turns the
 * HTML fields into plain text and fills every view. It runs on each onResume and on each
 * "update_playing_tab" local broadcast received while resumed. The views it fills are found in
 * onCreateView, so they must exist before any refresh.
 */
package com.daltavik.metapod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NowPlayingPlayingTab extends Fragment {
    private static final String TAG = "PlayingTab";
    /**
     * None of these views is null-checked before setText, so the layout has to contain every id
     * looked up in onCreateView.
     */
    private TextView nowplayingTitle;
    private TextView nowplayingTitle2;
    private TextView nowplayingSubtitle;
    private TextView nowplayingSummary;
    private TextView nowplayingPubDate;
    private TextView nowplayingDuration;
    private TextView nowplayingAuthor;
    private TextView nowplayingDescription;
    private TextView nowplayingEpisodeUrl;
    private TextView nowplayingEpisodeLength;
    private TextView nowplayingEpisodeType;
    private TextView nowplayingCategory;
    private TextView nowplayingExplicit;
    private TextView nowplayingCreator;
    private TextView nowplayingCopyright;
    private TextView nowplayingKeywords;
    private TextView nowplayingLanguage;
    private TextView nowplayingCredits;
    private TextView nowplayingRating;
    private ImageView channelImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nowplaying_tab, container, false);
        channelImage = (ImageView) rootView.findViewById(R.id.nowplaying_image);
        nowplayingTitle = (TextView) rootView.findViewById(R.id.nowplaying_title);
        nowplayingTitle2 = (TextView) rootView.findViewById(R.id.nowplaying_title2);
        nowplayingSubtitle = (TextView) rootView.findViewById(R.id.nowplaying_subtitle);
        nowplayingSummary = (TextView) rootView.findViewById(R.id.nowplaying_summary);
        nowplayingPubDate = (TextView) rootView.findViewById(R.id.nowplaying_pubdate);
        nowplayingDuration = (TextView) rootView.findViewById(R.id.nowplaying_duration);
        nowplayingAuthor = (TextView) rootView.findViewById(R.id.nowplaying_author);
        nowplayingDescription = (TextView) rootView.findViewById(R.id.nowplaying_description);
        nowplayingCategory = (TextView) rootView.findViewById(R.id.nowplaying_category);
        nowplayingExplicit = (TextView) rootView.findViewById(R.id.nowplaying_explicit);
        nowplayingCreator = (TextView) rootView.findViewById(R.id.nowplaying_creator);
        nowplayingCopyright = (TextView) rootView.findViewById(R.id.nowplaying_copyright);
        nowplayingKeywords = (TextView) rootView.findViewById(R.id.nowplaying_keywords);
        nowplayingLanguage = (TextView) rootView.findViewById(R.id.nowplaying_language);
        nowplayingCredits = (TextView) rootView.findViewById(R.id.nowplaying_credits);
        nowplayingRating = (TextView) rootView.findViewById(R.id.nowplaying_rating);
        nowplayingEpisodeUrl = (TextView) rootView.findViewById(R.id.nowplaying_epurl);
        nowplayingEpisodeLength = (TextView) rootView.findViewById(R.id.nowplaying_eplength);
        nowplayingEpisodeType = (TextView) rootView.findViewById(R.id.nowplaying_eptype);
        return rootView;
    }

    /**
     * Skips the refresh when the fragment has no context, because the refresh passes getContext()
     * on to PlaylistData.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getContext() != null) {
                RefreshPlayingTab();
            }
        }
    };

    @Override
    public void onResume() {
        // Broadcasts are missed while paused, so a direct refresh here catches up on any that were
        // sent meanwhile.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver,
                new IntentFilter("update_playing_tab"));
        RefreshPlayingTab();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is removed on every pause; the refresh in onResume covers updates sent
        // while it was gone.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mUpdateReceiver);
    }

    private void RefreshPlayingTab() {
        Uri uri = null;
        int cur_ep_id = PlaylistData.getCurrentPodcast(getContext());
        // Artwork is looked up only for a positive episode id; otherwise uri stays null, no load
        // starts and the image view keeps what it last showed.
        if (cur_ep_id > 0) {
            final int cid = EpisodeData.getEpisodeChannelId(cur_ep_id);
            String artpath = ChannelData.getChannelImagePath(cid);
            if (artpath != null)
                uri = Uri.parse(artpath);
        } else {
            Log.i(TAG,"No Current Podcast");
        }
        if (uri != null) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            // Caches in memory and on disk; resetViewBeforeLoading clears the view first, so a
            // previous channel's art is not left showing while the new image loads.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .resetViewBeforeLoading(true)
                    .build();
            try {
                imageLoader.displayImage("file://" + uri.toString(), channelImage, options);
            } catch (Exception ex) {
                // Only logs; the text fields below are still filled.
                Log.e(TAG, "Exception in RefreshPlayingTab:" + ex.getLocalizedMessage());
            }
        }


        String summ = EpisodeData.getEpisodeSummary(cur_ep_id);
        String subtitle = EpisodeData.getEpisodeSubtitle(cur_ep_id);
        String desc = EpisodeData.getEpisodeDescription(cur_ep_id);

        // API 24 and later take a mode flag, while older versions use the one-argument form. Both
        // branches convert only non-null strings and drop tags and entities, so "<b>Hi</b> &amp;
        // bye" shows as "Hi & bye".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (summ != null) summ = Html.fromHtml(EpisodeData.getEpisodeSummary(cur_ep_id), Html.FROM_HTML_MODE_LEGACY).toString();
            if (subtitle != null) subtitle = Html.fromHtml(EpisodeData.getEpisodeSubtitle(cur_ep_id), Html.FROM_HTML_MODE_LEGACY).toString();
            if (desc != null) desc = Html.fromHtml(EpisodeData.getEpisodeDescription(cur_ep_id), Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            if (summ != null) summ = Html.fromHtml(summ).toString();
            if (subtitle != null) subtitle = Html.fromHtml(subtitle).toString();
            if (desc != null) desc = Html.fromHtml(desc).toString();
        }


        // The same title fills two separate views.
        nowplayingTitle.setText(EpisodeData.getEpisodeTitle(cur_ep_id));
        nowplayingTitle2.setText(EpisodeData.getEpisodeTitle(cur_ep_id));
        nowplayingSubtitle.setText(subtitle);
        nowplayingSummary.setText(summ);
        // A new formatter is built on each refresh and shows day/month/year. The stored date is
        // read as milliseconds since the epoch, as Date(long) expects, so 86400000 shows as
        // 02/01/1970 in a UTC time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        nowplayingPubDate.setText(sdf.format(new Date(EpisodeData.getEpisodePubDate(cur_ep_id))));
        nowplayingDuration.setText(EpisodeData.getEpisodeDuration(cur_ep_id));
        nowplayingAuthor.setText(EpisodeData.getEpisodeAuthor(cur_ep_id));
        nowplayingDescription.setText(desc);
        nowplayingCategory.setText(EpisodeData.getEpisodeCategory(cur_ep_id));
        nowplayingExplicit.setText(EpisodeData.getEpisodeExplicit(cur_ep_id));
        nowplayingCreator.setText(EpisodeData.getEpisodeCreator(cur_ep_id));
        nowplayingCopyright.setText(EpisodeData.getEpisodeCopyright(cur_ep_id));
        nowplayingKeywords.setText(EpisodeData.getEpisodeKeywords(cur_ep_id));
        nowplayingLanguage.setText(EpisodeData.getEpisodeLanguage(cur_ep_id));
        nowplayingCredits.setText(EpisodeData.getEpisodeCredits(cur_ep_id));
        nowplayingRating.setText(EpisodeData.getEpisodeRating(cur_ep_id));
        nowplayingEpisodeUrl.setText(EpisodeData.getEpisodeUrl(cur_ep_id));
        nowplayingEpisodeLength.setText((EpisodeData.getEpisodeLength(cur_ep_id)));
        nowplayingEpisodeType.setText(EpisodeData.getEpisodeType(cur_ep_id));
    }
}
