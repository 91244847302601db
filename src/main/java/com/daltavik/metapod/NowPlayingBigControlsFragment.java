/*
 * Shows the large transport buttons and passes each press on to the media session's transport
 * controls. Play is the exception: it asks the activity's controller to play the current podcast's
 * playlist by media id. From onResume until onPause, two local broadcasts are heard.
 * "mediaplayer-service-connect" takes the activity's MediaController and registers
 * mSessionCallback on it. "media-state" and that callback both lead into refreshPlaybackState,
 * which swaps play and pause by state. onPause takes back both receiver registrations and the
 * controller callback.
 */
package com.daltavik.metapod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.List;

/**
 * Large transport buttons for the Car tab. Play and pause share one spot and only one is shown,
 * chosen from the session's playback state. Pause, skip, fast-forward and rewind work only once
 * onResume or the service-connect broadcast has supplied mMediaController.
 */
public class NowPlayingBigControlsFragment extends Fragment {
    private static final String TAG = "BigControlsFrag";
    private ImageButton playImageButton;
    private ImageButton pauseImageButton;
    /**
     * Holds the controller that mSessionCallback is registered on, so replacing it means
     * unregistering the callback from the old one first, as mServiceConnectedReceiver does.
     */
    private MediaController mMediaController;
    /**
     * Set in onResume and never cleared here; onPause uses it to avoid unregistering a connect
     * receiver that was never registered.
     */
    boolean sessionInitialized = false;
    /**
     * Latest state read from the controller by refreshPlaybackState.
     */
    private PlaybackState mPlaybackState;

    /**
     * The intent's contents are ignored; the state is read again from the controller, so this
     * broadcast only prompts a refresh and does nothing before a controller is held.
     */
    private final BroadcastReceiver mUpdatePlaybackState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPlaybackState();
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume and removed in onPause, so state updates reach the buttons
        // only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdatePlaybackState,
                new IntentFilter("media-state"));

        // mMediaController stays null until this broadcast arrives, or is taken here when the
        // service connected before this page resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mServiceConnectedReceiver,
                new IntentFilter("mediaplayer-service-connect"));
        sessionInitialized = true;
        // The receiver never reads its Intent, so calling it directly with null picks up a
        // controller that already exists instead of waiting for a broadcast that may have been
        // sent earlier.
        if (getActivity().getMediaController() != null)
            mServiceConnectedReceiver.onReceive(getActivity(), null);


    }

    @Override
    public void onPause() {
        super.onPause();
        // Once set, the flag stays true, so every later pause unregisters the connect receiver.
        if (sessionInitialized)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mServiceConnectedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdatePlaybackState);
        // onResume subscribes again to the activity's controller.
        if (mMediaController != null)
            mMediaController.unregisterCallback(mSessionCallback);


    }

    public NowPlayingBigControlsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each button is looked up by id and null-checked before its listener is set, so a layout
        // without one of them still inflates; all six share mButtonListener, which tells them
        // apart by view id.
        View rootView = inflater.inflate(R.layout.big_tab, container, false);
        playImageButton = (ImageButton) rootView.findViewById(R.id.bigPlayButton);
        if (null != playImageButton) {
            playImageButton.setOnClickListener(mButtonListener);
        }

        pauseImageButton = (ImageButton) rootView.findViewById(R.id.bigPauseButton);
        if (null != pauseImageButton) {
            pauseImageButton.setOnClickListener(mButtonListener);
        }

        ImageButton nextButton = (ImageButton) rootView.findViewById(R.id.bigNextButton);
        if (null != nextButton) {
            nextButton.setOnClickListener(mButtonListener);
        }

        ImageButton prevButton = (ImageButton) rootView.findViewById(R.id.bigPrevButton);
        if (null != prevButton) {
            prevButton.setOnClickListener(mButtonListener);
        }

        ImageButton ffButton = (ImageButton) rootView.findViewById(R.id.bigFFButton);
        if (null != ffButton) {
            ffButton.setOnClickListener(mButtonListener);
        }

        ImageButton rewButton = (ImageButton) rootView.findViewById(R.id.bigRewButton);
        if (null != rewButton) {
            rewButton.setOnClickListener(mButtonListener);
        }
        return rootView;
    }

    /**
     * Play goes through the activity's controller instead of mMediaController. It takes the
     * current episode id from PlaylistData, maps it to its playlist id and sends that as a string
     * media id; for example, episode 42 in playlist 7 sends "7", so a whole playlist is requested,
     * not a single episode.
     */
    private void playMedia() {
        // Start playing
        int ep_id = PlaylistData.getCurrentPodcast(getContext());
        int pl_id = PlaylistData.getPlIdFromEpId(ep_id);
        Log.i(TAG, "playMedia() ep_id=" + ep_id + " pl_id=" + pl_id);
        getActivity().getMediaController().getTransportControls().playFromMediaId(String.valueOf(pl_id), null);

    }

    /**
     * With no controller or no transport controls, the press is logged and dropped, not queued;
     * skip, fast-forward and rewind below follow the same guard.
     */
    private void pauseMedia() {
        if (mMediaController == null || mMediaController.getTransportControls() == null)
            Log.e(TAG, "pauseMedia() : No Transport Controls");
        else
            mMediaController.getTransportControls().pause();
    }

    private void skipToPrevious() {
        if (mMediaController == null || mMediaController.getTransportControls() == null) {
            Log.e(TAG, "skipToPrevious() : No Transport Controls");
        } else
            mMediaController.getTransportControls().skipToPrevious();
    }

    private void skipToNext() {
        if (mMediaController == null || mMediaController.getTransportControls() == null) {
            Log.e(TAG, "skipToNext() : No Transport Controls");
        } else
            mMediaController.getTransportControls().skipToNext();

    }

    private void fastForward() {
        if (mMediaController == null || mMediaController.getTransportControls() == null) {
            Log.e(TAG, "fastForward() : No Transport Controls");
        } else
            mMediaController.getTransportControls().fastForward();

    }

    private void rewind() {
        if (mMediaController == null || mMediaController.getTransportControls() == null) {
            Log.e(TAG, "rewind() : No Transport Controls");
        } else
            mMediaController.getTransportControls().rewind();

    }

    /**
     * Dispatches on the clicked view's id; an id not listed here does nothing. Play and pause both
     * have cases, although refreshPlaybackState shows only one of them at a time.
     */
    private final View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bigPlayButton:
                    Log.d(TAG, "Play button pressed");
                    playMedia();
                    break;
                case R.id.bigNextButton:
                    Log.d(TAG, "nextButton button pressed");
                    skipToNext();
                    break;
                case R.id.bigPrevButton:
                    Log.d(TAG, "prevButton button pressed");
                    skipToPrevious();
                    break;
                case R.id.bigFFButton:
                    Log.d(TAG, "nextButton button pressed");
                    fastForward();
                    break;
                case R.id.bigRewButton:
                    Log.d(TAG, "rewButton button pressed");
                    rewind();
                    break;
                case R.id.bigPauseButton:
                    Log.d(TAG, "Pause button pressed");
                    pauseMedia();
                    break;

            }

        }

    };
    /**
     * Registered on mMediaController from the connect receiver until onPause; only the
     * playback-state change does work, and it goes through the same refresh as the "media-state"
     * broadcast.
     */
    private final MediaController.Callback mSessionCallback =
            new MediaController.Callback() {
                @Override
                public void onSessionDestroyed() {
                    // Only logs; mMediaController keeps its reference to this controller.
                    Log.i(TAG, "SonSessionDestroyed");
                }

                @Override
                public void onQueueChanged(List<MediaSession.QueueItem> queue) {
                }

                @Override
                public void onPlaybackStateChanged(@NonNull PlaybackState state) {
                    refreshPlaybackState();
                }
            };
    /**
     * Does nothing while detached from an activity. It removes the callback from any previous
     * controller before taking the activity's controller, so two controllers cannot both call
     * back. It then refreshes at once so the buttons match the current state without waiting for
     * the next change.
     */
    private final BroadcastReceiver mServiceConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null) {
                if (mMediaController != null)
                    mMediaController.unregisterCallback(mSessionCallback);
                mMediaController = ((MainActivity) getActivity()).getMediaController();
                mMediaController.registerCallback(mSessionCallback);
                refreshPlaybackState();
            }
        }
    };

    /**
     * Does nothing without a controller or a state. STOPPED, PAUSED and ERROR show play; PLAYING
     * shows pause; any other state leaves both as they were, so a change from PLAYING to BUFFERING
     * keeps pause showing. INVISIBLE keeps each button's layout space, so swapping them does not
     * move the others.
     */
    private void refreshPlaybackState() {
        if (mMediaController != null) {
            mPlaybackState = mMediaController.getPlaybackState();
            if (mPlaybackState != null) {
                try {
                    switch (mPlaybackState.getState()) {
                        case PlaybackState.STATE_STOPPED:
                        case PlaybackState.STATE_PAUSED:
                        case PlaybackState.STATE_ERROR:
                            pauseImageButton.setVisibility(View.INVISIBLE);
                            playImageButton.setVisibility(View.VISIBLE);
                            break;
                        case PlaybackState.STATE_PLAYING:
                            pauseImageButton.setVisibility(View.VISIBLE);
                            playImageButton.setVisibility(View.INVISIBLE);
                            break;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
        }
    }

}
