/*
 * Static helpers that send in-process broadcasts through LocalBroadcastManager, using the action
 * strings MediaControlFragment registers for. These are media-control for position and duration,
 * media-state for play state, mediaplayer-service-connect, and mediaplayer-reload-progressbar.
 * Because everything goes through LocalBroadcastManager, the com.android.music style intents reach
 * only receivers inside this app. The position broadcast also stores the duration in preferences,
 * which the fragment reads on resume.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

public class MediaIntents {
    private static final    String     TAG = "MediaIntents";
    /**
     * Values carried in the state extra of a media-state broadcast.
     */
    public static final     int        MEDIA_STATE_PLAYING = 1,
                                       MEDIA_STATE_PAUSE   = 2;

    public static void broadcastCurrentPosition(Context context, int current, int duration) {
        if(context != null) {
            SharedPreferences.Editor settings_editor;

            /**
             * Save the last duration so it can populate the controls when the app is loaded from
             * the system at boot, etc.
             */
            SharedPreferences settings = context.getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
            // commit() writes synchronously, so the stored duration is current before the
            // broadcasts go out.
            settings_editor            = settings.edit();
            settings_editor.putInt("last_duration", duration);
            settings_editor.commit();


            // The extras current_position and duration are the names the fragment's progress
            // receiver reads.
            Intent intent = new Intent("media-control");
            intent.putExtra("current_position", current);
            intent.putExtra("duration", duration);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            Intent     i = new Intent ("com.android.music.playstatechanged");
            i.putExtra ("duration", duration);
            i.putExtra ("position", current);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }

    public static void broadcastPlaybackMetadata(Context context, int ep_id) {
        Intent i = new Intent ("com.android.music.metachanged");

        // The metachanged intent carries the author, channel title and episode title, each looked
        // up by episode id.
        i.putExtra ("id", ep_id);
        i.putExtra ("artist", EpisodeData.getEpisodeAuthor(ep_id));
        i.putExtra ("album", EpisodeData.getEpisodeChannelTitle(ep_id));
        i.putExtra ("track", EpisodeData.getEpisodeTitle(ep_id));
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    public static void broadcastPlayState(Context context, int state) {
        Intent intent = new Intent("media-state");
        intent.putExtra("state", state);
        if(context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public static void broadcastMediaPlayerServiceConnected(Context context) {
        Intent intent = new Intent("mediaplayer-service-connect");
        if(context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public static void broadcastReloadProgressBar(Context context, int ep_id) {
        Intent intent = new Intent("mediaplayer-reload-progressbar");
        intent.putExtra("ep_id",ep_id);
        if(context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public static void broadcastProgressStoreRequest(Context context) {
        Intent intent = new Intent("progress-store");
        if(context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }



    public static void broadcastPlaybackProgress(Context context, int current, int duration) {
        broadcastCurrentPosition(context, current, duration);
    }

    public static void broadcastPlaybackProgressReset(Context context) {
        // Sends 0 for both values and stores a last_duration of 0. The fragment's handler returns
        // early on a zero duration, so the bar and labels keep their last values.
        broadcastCurrentPosition(context, 0, 0);
    }

    public static void broadcastStatePlaying(Context context) {
        broadcastPlayState(context, MEDIA_STATE_PLAYING);
    }

    public static void broadcastStatePaused(Context context) {
        broadcastPlayState(context, MEDIA_STATE_PAUSE);
    }

}
