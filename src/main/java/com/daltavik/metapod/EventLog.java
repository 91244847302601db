/*
 * Keeps one process-wide EventLog created by initializeInstance, which stores the first Context it
 * receives and ignores later calls. getInstance throws IllegalStateException until that has
 * happened, so initialization must come first.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.util.Log;

public class EventLog {
    static EventLog instance;
    static Context mContext;
    private static final String TAG = "EventLog";

    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            Log.i(TAG, "Initializing Media Player Component");
            mContext = context;
            instance = new EventLog();
        }
    }

    /**
     * Synchronized like initializeInstance, so a caller sees either no instance or the finished
     * one.
     */
    public static synchronized EventLog getInstance() {
        if (instance == null) {
            throw new IllegalStateException(EventLog.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public void LogPlaybackError(int ep_id, String error) {
    }

    public void LogEpisodeDownload(int ep_id, int totalBytesReceived, int elapsedTime) {
    }

    public void LogEpisodeDownloadError(int ep_id, int error) {
    }

    public void LogSubscriptionError(String url, String error) {
    }


    public static void LogNewEpisode(EpisodeData episodeData) {
    }
}
