/*
 * Shows the playback position, a waveform seek bar and transport buttons for the media session,
 * and sends the user's taps and seeks to the session as transport controls. Local broadcasts
 * registered in onResume drive the display. Progress updates fill the bar and the time labels,
 * while state changes and the service-connect notice re-read the controller's PlaybackState to
 * swap the play and pause buttons. The controller is cached only once the service-connect
 * broadcast arrives, so the skip, pause, rewind and fast-forward buttons do nothing before that.
 * Position and duration are static, so they outlive a recreated fragment and seed the bar on the
 * next resume.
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
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.io.FileUtils;

import rm.com.audiowave.AudioWaveView;
import rm.com.audiowave.OnProgressListener;

public class MediaControlFragment extends Fragment {
    private static final String     TAG = "MediaControlFrag";
    /**
     * Last known position and duration in milliseconds, shared by every instance.
     * updatePlaybackProgressBar overwrites both, and the seek listener scales by mDuration.
     */
    private static int              mProgress = 0, mDuration = 0;
    private        MediaController  mMediaController;
    /**
     * Kept across onCreateView calls so that an earlier view can be detached from its parent
     * before a new one is inflated.
     */
    private        View             mediaControlview = null;
    private        TextView         progress_textview;
    private        TextView         total_textview;
    private        ImageButton      pauseButton;
    private        ImageButton      playButton;
    private        AudioWaveView    playback_seekbar;
    int cur_ep_id = 0;


    /**
     * Only playback state changes affect the UI, and they do so by re-reading the controller's
     * current state.
     */
    private final MediaController.Callback mSessionCallback = new MediaController.Callback() {
        @Override
        public void onSessionDestroyed() {
            Log.i(TAG,"SonSessionDestroyed");
        }

        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackState state) {
            refreshPlaybackState();
        }

        @Override
        public void onQueueChanged(List<MediaSession.QueueItem> queue) {

        }
    };

    private final BroadcastReceiver mServiceConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops the callback from any previously cached controller first, so a reconnect does
            // not leave two registrations both calling refreshPlaybackState. A null activity or a
            // null controller surfaces as a NullPointerException, which is logged and otherwise
            // ignored.
            try {
                if (mMediaController != null)
                    mMediaController.unregisterCallback(mSessionCallback);
                mMediaController = ((MainActivity)getActivity()).getMediaController();
                getActivity().getMediaController().registerCallback(mSessionCallback);
                // Syncs the buttons at once instead of waiting for the next state change.
                refreshPlaybackState();

            } catch(NullPointerException e) {
                Log.w(TAG, "mServiceConnected notification while activity or mediaController is null");
            }
        }
    };

    private final BroadcastReceiver mLoadProgressBar = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int ep_id = intent.getIntExtra("ep_id",-1);
        }
    };

    private final BroadcastReceiver mUpdatePlaybackState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state extra is not read; the controller's own state decides which button shows.
            refreshPlaybackState();
        }
    };

    private final BroadcastReceiver mUpdateProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int            position, duration;
            position       = intent.getIntExtra("current_position", -1);
            duration       = intent.getIntExtra("duration", -1);

            // Missing extras arrive as -1, which updatePlaybackProgressBar treats as no data and
            // ignores.
            updatePlaybackProgressBar(context, position, duration);
        }
    };

    /**
     * Refresh playback state
     */
    private void refreshPlaybackState() {
        // Does nothing until a controller is cached, or while it has no state. Stopped, paused and
        // error show play, and playing shows pause. Other states, such as buffering, leave the
        // buttons as they are.
        if (mMediaController != null) {
            PlaybackState playbackState = mMediaController.getPlaybackState();
            if (playbackState != null) {
                try {
                    switch (playbackState.getState()) {
                        case PlaybackState.STATE_STOPPED:
                        case PlaybackState.STATE_PAUSED:
                        case PlaybackState.STATE_ERROR:
                            pauseButton.setVisibility(View.INVISIBLE);
                            playButton.setVisibility(View.VISIBLE);
                            break;

                        case PlaybackState.STATE_PLAYING:
                            pauseButton.setVisibility(View.VISIBLE);
                            playButton.setVisibility(View.INVISIBLE);
                            break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The duration comes from the value MediaIntents.broadcastCurrentPosition last saved, so
        // the bar can be drawn before the player reports anything. The default of 0 makes the
        // update below a no-op.
        mDuration = getContext().getSharedPreferences("metapod_settings",Context.MODE_PRIVATE).getInt("last_duration",0);
        // The position is loaded from the current podcast's stored progress only when the static
        // field holds 0, so a position of exactly 0 always triggers this lookup.
        if(mProgress == 0) {
            cur_ep_id = PlaylistData.getCurrentPodcast(getContext());
            mProgress = EpisodeData.getEpisodePlaybackProgress(cur_ep_id);
        }
        updatePlaybackProgressBar(getContext(),mProgress,mDuration);
        // Receivers are registered here and removed in onPause, so updates reach the fragment only
        // while it is resumed. The four action strings match those sent by MediaIntents.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateProgressReceiver, new IntentFilter("media-control"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdatePlaybackState, new IntentFilter("media-state"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mServiceConnectedReceiver, new IntentFilter("mediaplayer-service-connect"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLoadProgressBar, new IntentFilter("mediaplayer-reload-progressbar"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateProgressReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdatePlaybackState);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mServiceConnectedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLoadProgressBar);
        // The service-connect broadcast that follows each resume subscribes again.
        if (mMediaController != null)
            mMediaController.unregisterCallback(mSessionCallback);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (mediaControlview != null) {
            ViewGroup viewGroupParent = (ViewGroup) mediaControlview.getParent();
            if (viewGroupParent != null) {
                viewGroupParent.removeView(mediaControlview);
            }
        }
        try {
           // Inflated without attaching, because the fragment manager adds the returned view to
           // container itself.
           mediaControlview =  inflater.inflate(R.layout.mediacontrol_fragment, container, false);
        } catch (Exception e) {
           Log.e(TAG, "inflation of view failed");
        }
        progress_textview = (TextView) mediaControlview.findViewById(R.id.progress_textview);
        total_textview    = (TextView) mediaControlview.findViewById(R.id.length_textview);
        playback_seekbar  = (AudioWaveView) mediaControlview.findViewById(R.id.playback_progress_bar);
        playback_seekbar.setOnProgressListener(new OnProgressListener() {
            @Override
            public void onStartTracking(float v) {
            }

            @Override
            public void onStopTracking(float v) {
                try {
                    int    seek_time;
                    // v is the bar position as a percentage. For example, v = 25 with mDuration
                    // 600000 ms seeks to 150000 ms, and with mDuration 0 every seek goes to 0.
                    seek_time  = (int) (mDuration * (v / 100.000));
                    // Goes through the activity's controller directly; a null activity or
                    // controller is caught below as a NullPointerException.
                    getActivity().getMediaController().getTransportControls().seekTo(seek_time);
                } catch(NullPointerException e) {
                    Log.e(TAG,"onStopTrackingTouch caused an NPE");
                }
            }

            @Override
            public void onProgressChanged(float v, boolean b) {

            }
        });

        pauseButton = (ImageButton) mediaControlview.findViewById(R.id.pauseButton);
        pauseButton.setOnClickListener(mButtonListener);
        // Pause starts hidden, so play shows until refreshPlaybackState reports a playing state.
        pauseButton.setVisibility(View.INVISIBLE);
        playButton = (ImageButton) mediaControlview.findViewById(R.id.playButton);
        playButton.setOnClickListener(mButtonListener);
        ImageButton nextButton = (ImageButton) mediaControlview.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(mButtonListener);
        ImageButton prevButton = (ImageButton) mediaControlview.findViewById(R.id.prevButton);
        prevButton.setOnClickListener(mButtonListener);
        ImageButton rewButton = (ImageButton) mediaControlview.findViewById(R.id.rewButton);
        rewButton.setOnClickListener(mButtonListener);
        ImageButton ffButton = (ImageButton) mediaControlview.findViewById(R.id.ffButton);
        ffButton.setOnClickListener(mButtonListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction(MediaNotificationManager.ACTION_NEXT);
        filter.addAction(MediaNotificationManager.ACTION_PAUSE);
        filter.addAction(MediaNotificationManager.ACTION_PLAY);
        filter.addAction(MediaNotificationManager.ACTION_PREVIOUS);
        filter.addAction(MediaNotificationManager.ACTION_FAST_FORWARD);
        filter.addAction(MediaNotificationManager.ACTION_REWIND);



        return mediaControlview;
    }

    private final View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches on the view id. The six ids match the buttons wired in onCreateView, and
            // any other id falls through with no action.
            switch(v.getId()) {
                case R.id.nextButton:
                    Log.d(TAG, "nextButton button pressed");
                    skipToNext();
                    break;
                case R.id.pauseButton:
                    Log.d(TAG, "pauseButton button pressed");
                    pauseMedia();
                    break;
                case R.id.playButton:
                    Log.d(TAG, "Play button pressed");
                    playMedia();
                    break;
                case R.id.prevButton:
                    Log.d(TAG, "prevButton button pressed");
                    skipToPrevious();
                    break;
                case R.id.rewButton:
                    Log.d(TAG, "rewButton button pressed");
                    rewind();
                    break;
                case R.id.ffButton:
                    Log.d(TAG, "nextButton button pressed");
                    fastForward();
                    break;

            }
        }
    };

    private final void updatePlaybackProgressBar(Context context, int position, int duration) {

        // A duration of 0 or -1, or a position of -1, leaves the static fields and the UI
        // unchanged, which also keeps the division below from dividing by zero.
        if((duration == 0) || (duration == -1) || (position == -1)) {
            return;
        }
        mProgress = position;
        mDuration = duration;
        // For example, position 90000 and duration 3600000 give 2.5. A position past the duration
        // is clamped to 100, and a negative one to 0.
        float percentage = ((float)position / (float)duration) * 100;

        if(percentage > 100) {
            percentage = 100;
        }
        if(percentage < 0) {
            percentage = 0;
        }
        playback_seekbar.setProgress(percentage);

        // Times are passed in whole seconds, so 90000 ms becomes 90 and any remainder is
        // truncated.
        total_textview.setText(Utils.timeString(duration/1000));
        progress_textview.setText(Utils.timeString(position/1000));
    }

    private void playMedia() {
        int      ep_id;
        int      pl_id;

        // Plays the playlist entry of the current podcast, passing the playlist id as the media id
        // string with no extras, through the activity's controller rather than mMediaController.
        ep_id  = PlaylistData.getCurrentPodcast(getContext());
        pl_id  = PlaylistData.getPlIdFromEpId(ep_id);
        Log.i(TAG,"playMedia() ep_id="+ep_id+" pl_id="+pl_id);
        getActivity().getMediaController().getTransportControls().playFromMediaId(String.valueOf(pl_id), null);
    }

    private void pauseMedia() {
        Log.i(TAG, "pauseMedia()");
        // Like the other transport helpers below, this is a no-op until the service-connect
        // broadcast has cached the controller.
        if (mMediaController != null) {
            mMediaController.getTransportControls().pause();
        }
    }

    private void skipToPrevious() {
        if (mMediaController != null) {
            mMediaController.getTransportControls().skipToPrevious();
        }
    }


    private void skipToNext() {
        if (mMediaController != null) {
            mMediaController.getTransportControls().skipToNext();
        }
    }

    private void fastForward() {
        if (mMediaController != null) {
            mMediaController.getTransportControls().fastForward();
        }
    }

    private void rewind() {
        if (mMediaController != null) {
            mMediaController.getTransportControls().rewind();
        }
    }

    @SuppressWarnings("unused")
    private void loadProgressBar(int ep_id) {
        FileInputStream fileinputstream;
        String          source;
        byte[]          data;
        // The literal no path marks an episode that has no path.
        source = EpisodeData.getEpisodePath(ep_id,true);
        if(source.equals("no path")) {
            return;
        }
        if(source.startsWith("file://") == false) {
            source = "file://"+source;
            Log.v(TAG, "Adjusted play path: " + source);
        }
        File f = null;
        try {
            f  = new File(new URI(source));
        } catch (URISyntaxException e) {
            Log.e(TAG,e.getMessage());
            return;
        }
        try {
            fileinputstream     = new FileInputStream(f);
            // The whole file is read into memory and handed to the waveform view as its raw data.
            data = FileUtils.readFileToByteArray(f);
            playback_seekbar.setRawData(data);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Averages the stream into chunks buckets. i advances by 16 over inputDataSize and maps to
     * bucket i*chunks/inputDataSize. Each step that stays in the current bucket reads one byte and
     * adds it to the sum, while the step that enters a new bucket writes the average so far and
     * reads nothing. For example, inputDataSize 1600 and chunks 10 put i from 0 to 144 in bucket
     * 0, giving ten reads that are averaged when i reaches 160.
     */
    static byte[] downSample(FileInputStream fileinputstream, int inputDataSize, int chunks) {
        byte[] downSampleData = new byte[chunks];
        int step = inputDataSize/chunks;
        int prevDataIndex = 0;
        int sum = 0;
        int count = 0;
        int data = 0;
        int numberOfPixel = 16;
        for (int i = 0; i < inputDataSize; i+=numberOfPixel) {
            int currentDataIndex = (i * chunks) / inputDataSize;
            if (prevDataIndex == currentDataIndex) {
                count++;
                try {
                    data = fileinputstream.read();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sum += data;
                data = 0;
            } else {
                downSampleData[prevDataIndex] = (byte) (sum / count);
                sum = 0;
                count = 0;
                prevDataIndex = currentDataIndex;
            }
        }
        return downSampleData;
    }
};
