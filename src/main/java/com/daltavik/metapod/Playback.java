package com.daltavik.metapod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.net.URI;

public class Playback implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = "Playback";

    // The volume we set the media player to when we lose audio focus, but are allowed to reduce
    // the volume instead of stopping playback.
    private final static float VOLUME_DUCK = 0.2f;
    // The volume we set the media player when we have audio focus.
    private final static float VOLUME_NORMAL = 1.0f;

    // we don't have audio focus, and can't duck (play at a low volume)
    private final static int AUDIO_NO_FOCUS_NO_DUCK = 0;
    // we don't have focus, but can duck (play at a low volume)
    private final static int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    // we have full audio focus
    private final static int AUDIO_FOCUSED  = 2;

    /**
     * The static fields are shared by all Playback instances and keep their values for as long as
     * the class stays loaded. stopBroadcaster and broadcasterRunning belong to each instance's own
     * progress loop.
     */
    private static int play_sec = 0;
    private boolean stopBroadcaster = false;
    private static int last_position = -1;
    private static boolean stall_detected = false;
    private boolean broadcasterRunning = false;
    private static Handler progressHandler;

    private final MediaPlayerService mService;
    private final AudioManager mAudioManager;
    private MediaPlayer mMediaPlayer;
    private Callback mCallback;
    private volatile int mCurrentMediaId;
    private volatile int mCurrentPosition;
    private volatile float mSpeed = 1.0f;
    private volatile int cur_ep_id = 0;
    private volatile boolean mAudioNoisyReceiverRegistered;
    private boolean mPlayOnFocusGain;
    private int mState;
    private boolean ducked = false;
    private final WifiManager.WifiLock mWifiLock;
    private boolean isPrepared = false;

    // Remaining checks before a stalled playback position is flagged
    int stall_cntr = 3;

    // Type of audio focus we have:
    private int mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;

    private final IntentFilter mAudioNoisyIntentFilter =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private final BroadcastReceiver mAudioNoisyReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        Log.d(TAG, "Headphones disconnected.");
                        if (isPlaying()) {
                            SharedPreferences settings = mService.getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                            // Defaults to pausing when the preference has never been set.
                            boolean pause_media = settings.getBoolean("pause_on_headphone_removal", true);
                            if(pause_media)
                                pause();
                        }
                    }
                }
            };

    final BroadcastReceiver mProgressStoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Store the current position and duration of playback
            if (mMediaPlayer == null)
                createMediaPlayerIfNeeded();
            // An unprepared player (stopped, finished or reset) has no position of the episode.
            if(mMediaPlayer != null && isPrepared) {
                if (-1L == EpisodeData.setEpisodePlaybackProgress(PlaylistData.getCurrentPodcast(mService), mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration())) {
                    Log.e(TAG, "Could not store episode playback progress");
                }
            }
            else
                Log.e(TAG, "Playback progress broadcast receiver could not access media player (is null or not prepared)");
        }
    };

    final BroadcastReceiver mPlaybackSpeedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "Received playback-speed intent");
            float speed = intent.getFloatExtra("speed", 1.0f);
            // A missing extra defaults to 1.0, and -1.0 leaves the speed untouched.
            if(mMediaPlayer != null && speed != -1.0f) {
                Log.e(TAG, "Playback state="+mState);
                // require API 23 for setPlaybackParams()
                if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)){
                    // Save the new speed, reset the media player and
                    // recall play() so the player starts with the saved speed.
                    mSpeed = speed;
                    // The speed is not applied here. setPlaybackParams in configMediaPlayerState
                    // or onSeekComplete applies it when the player next starts. play() reloads the
                    // position from the stored progress, and returns at once if mCurrentMediaId is
                    // 0. The reset player is Idle, so it is marked stopped and unprepared, and
                    // play() prepares it again rather than resuming it.
                    mMediaPlayer.reset();
                    isPrepared = false;
                    mState = PlaybackStateCompat.STATE_STOPPED;
                    play(mCurrentMediaId);
                }
                else
                    Log.e(TAG, "Could not set playback speed");
            }
            else
                Log.e(TAG, "mPlaybackSpeedReceiver could not access media player (is null)");
        }
    };


    public Playback(MediaPlayerService service) {
        this.mService = service;
        this.mAudioManager = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);

        WifiManager wmgr = (WifiManager)service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps Wi-Fi active while the lock is held, so streaming continues with
        // the screen off.
        mWifiLock = wmgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "sample_lock");

        // Created before startProgressBroadcaster(), whose runnable reposts itself through this
        // Handler. new Handler() binds to the Looper of the constructing thread.
        progressHandler = new Handler();
        registerProgressReceiver();
        registerPlaybackSpeedReceiver();
        startProgressBroadcaster();
    }

    public void stop(boolean notifyListeners) {

        // Store timestamp of playback
        if (mMediaPlayer != null) {
            EpisodeData.setEpisodePlaybackProgress(PlaylistData.getCurrentPodcast(mService), mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
            mMediaPlayer.stop();
        }
        isPrepared = false;
        mState = PlaybackStateCompat.STATE_STOPPED;

        if (notifyListeners && mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
        // Read after the player is stopped but before relaxResources(true) nulls it. Afterwards
        // getCurrentStreamPosition falls back to this cached value.
        mCurrentPosition = getCurrentStreamPosition();
        // Give up Audio focus
        giveUpAudioFocus();
        unregisterAudioNoisyReceiver();
        // Relax all resources
        relaxResources(true);
    }

    public void setState(int state) {
        this.mState = state;
    }

    public int getState() {
        return mState;
    }

    public boolean isConnected() {
        return true;
    }

    public boolean isPlaying() {
        // This is also true while mPlayOnFocusGain is set, that is, playback was requested or
        // interrupted by a focus loss but the player is not running. next() and previous() rely on
        // this to decide whether to start the new episode.
        return mPlayOnFocusGain || (mMediaPlayer != null && mMediaPlayer.isPlaying());
    }

    public int getCurrentStreamPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : mCurrentPosition;
    }

    public int getCurrentStreamDuration() {
        return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
    }


    public void play(int pl_id) {

        // Make sure a valid pl_id has been specified
        if(pl_id == 0)
            return;

        // Set before focus is requested. configMediaPlayerState then starts playback once the
        // player is prepared, or onAudioFocusChange calls play() when focus arrives later.
        mPlayOnFocusGain = true;
        tryToGetAudioFocus();
        registerAudioNoisyReceiver();

        int ep_id = PlaylistData.getEpIdFromPlaylistId(pl_id);

        // Is the new media different from the previous?
        boolean mediaHasChanged = (pl_id != mCurrentMediaId);

        Log.v(TAG, "Media has changed from pl_id="+mCurrentMediaId + "-->" + pl_id);
        // Retrieve current playback position
        mCurrentPosition = EpisodeData.getEpisodePlaybackProgress(ep_id);
        // -1 means no stored progress, so playback starts from the beginning.
        if(mCurrentPosition == -1)
            mCurrentPosition = 0;
        mCurrentMediaId = pl_id;

        Log.v(TAG, "mstate=" + mState +
                " mMediaPlayer=" + mMediaPlayer);

        // Resuming the same paused episode reuses the prepared player: no new data source and no
        // prepare, only the focus check and a start or seek.
        if (mState == PlaybackStateCompat.STATE_PAUSED &&
                !mediaHasChanged &&
                mMediaPlayer != null) {
            configMediaPlayerState(mMediaPlayer);
        } else {
            mState = PlaybackStateCompat.STATE_STOPPED;
            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mState);
            }
            relaxResources(false);  // release everything except MediaPlayer

            cur_ep_id = ep_id;
            PlaylistData.setCurrentPodcast(mService.getApplicationContext(), cur_ep_id);

            String source = EpisodeData.getEpisodePath(ep_id, true);
            if (source == null) {
                Log.e(TAG, "Error: this episode doesn't have a source");
                Utils.broadcastError(mService, 1);
            } else {
                // "no path" is treated as an episode without a defined file. Nothing plays and no
                // error is broadcast.
                if(source.equals("no path")) {
                    Log.e(TAG, "Source file not defined");
                } else {
                    // Check if file exists.
                    // The URI needs the file:// scheme, so add it before checking
                    if(!source.startsWith("file://")) {
                        source = "file://" + source;
                        Log.v(TAG, "Adjusted play path: " + source);
                    }
                    try {
                        File f = new File(new URI(source));
                        if (!f.exists()) {
                            // file not found, stream the episode instead
                            Log.e(TAG, "Source file does not exist");
                            // Falls back to the episode URL. The Wi-Fi lock acquired below keeps
                            // the radio up while streaming.
                            source = EpisodeData.getEpisodeUrl(ep_id);
                            Toast toast = Toast.makeText(mService, "Getting ready to stream (buffering)", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    catch(Exception e) {
                        Log.e(TAG, "Exception occurred:"+e.toString());
                        Utils.broadcastError(mService, 1);
                        Utils.printBackTrace();
                        return;
                    }

                    try {
                        // This resets an existing player to Idle, which setDataSource requires.
                        createMediaPlayerIfNeeded();
                        mState = PlaybackStateCompat.STATE_BUFFERING;
                        mMediaPlayer.setDataSource(source);
                        mMediaPlayer.prepareAsync();
                        // The lock is acquired for local files too. relaxResources releases it on
                        // pause, on stop and at the start of the next play().
                        mWifiLock.acquire();
                        if (mCallback != null)
                            mCallback.onPlaybackStatusChanged(mState);
                        else
                            Log.e(TAG, "mCallback is NULL");
                    } catch (Exception ex) {
                        Log.e(TAG, "Exception playing media: " + ex.toString());
                        if(ex.toString().contentEquals("setDataSourced failed"))
                            Utils.broadcastError(mService, 1);
                        if (mCallback != null)
                            mCallback.onError(ex.getMessage());
                    }
                }
            }
        }
    }

    public void next() {
        // Store current playback position
        if (mMediaPlayer == null)
            createMediaPlayerIfNeeded();
        if(isPlaying())
            EpisodeData.setEpisodePlaybackProgress(PlaylistData.getCurrentPodcast(mService), mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());

        int next_ep_id = PlaylistData.getNextPodcast(mService);
        // 0 means there is no next episode, so this wraps to the first one.
        if(next_ep_id == 0)
            next_ep_id = PlaylistData.getFirstPodcast(mService);

        int pl_id = PlaylistData.getPlIdFromEpId(next_ep_id);

        Log.i(TAG, "next="+next_ep_id);
        // Stops when no episode was found or it has no playlist id (-1).
        if(next_ep_id == 0 || pl_id == -1){
            Log.e(TAG, "next: don't know where to go!!");
            return;
        }

        if(next_ep_id == cur_ep_id) {
            Log.e(TAG, "next: Current episode is the only one in the playlist");
        }
        else {
            Context context = mService.getApplicationContext();
            PlaylistData.setCurrentPodcast(context, next_ep_id);
            Utils.sendUpdatePlaylistMessage(context);
            // Send broadcast message to update progress
            MediaIntents.broadcastPlaybackProgressReset(context);
            // When not playing, only the current episode pointer moves.
            if (isPlaying()) {
                play(pl_id);
            }
        }
    }

    public void previous() {
        // Store current playback position
        if (mMediaPlayer == null)
            createMediaPlayerIfNeeded();
        if(isPlaying())
            EpisodeData.setEpisodePlaybackProgress(PlaylistData.getCurrentPodcast(mService), mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());

        int prev_ep_id = PlaylistData.getPreviousPodcast(mService);
        if(prev_ep_id == 0)
            prev_ep_id = PlaylistData.getFirstPodcast(mService);

        int pl_id = PlaylistData.getPlIdFromEpId(prev_ep_id);

        Log.i(TAG, "previous="+prev_ep_id);
        if(prev_ep_id == 0 || pl_id == -1){
            Log.e(TAG, "previous: don't know where to go!!");
            return;
        }

        if(prev_ep_id == cur_ep_id) {
            Log.e(TAG, "previous: Current episode is the only one in the playlist");
        }
        else {
            Context context = mService.getApplicationContext();
            // Send broadcast message to update progress
            MediaIntents.broadcastPlaybackProgressReset(context);

            PlaylistData.setCurrentPodcast(context, prev_ep_id);
            Utils.sendUpdatePlaylistMessage(context);

            if (isPlaying()) {
                // Leaves the player Idle before play() sets the new source.
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                play(pl_id);
            }
        }
    }


    public void pause() {
        Log.e(TAG, "pause: mstate=" + mState);

        // Only the PLAYING state is paused. A pause during BUFFERING or preparation is ignored.
        if (mState == PlaybackStateCompat.STATE_PLAYING && mMediaPlayer != null) {
            // Pause media player and cancel the 'foreground service' state.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mCurrentPosition = mMediaPlayer.getCurrentPosition();
            }

            // The player is kept so play() on the same episode can resume without preparing again.
            relaxResources(false);
            giveUpAudioFocus();
            // Store timestamp of paused event
            EpisodeData.setEpisodePlaybackProgress(PlaylistData.getCurrentPodcast(mService), mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());

            mState = PlaybackStateCompat.STATE_PAUSED;
            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mState);
            }
            unregisterAudioNoisyReceiver();
            MediaIntents.broadcastStatePaused(mService.getApplicationContext());
       }
    }

    public void seekTo(int position) {

        Log.d(TAG, "seekTo called with " + position +
                " prepared="+isPrepared);

        if (isPrepared) {
            if (mMediaPlayer == null) {
                // If we do not have a current media player, simply update the current position
                mCurrentPosition = position;
            } else {
                if (mMediaPlayer.isPlaying()) {
                    mState = PlaybackStateCompat.STATE_BUFFERING;
                }
                // The requested position is stored as progress right away. onSeekComplete later
                // records the actual position in mCurrentPosition.
                mMediaPlayer.seekTo(position);
                // Store timestamp of playback
                EpisodeData.setEpisodePlaybackProgress(PlaylistData.getCurrentPodcast(mService), position, mMediaPlayer.getDuration());
                if (mCallback != null) {
                    mCallback.onPlaybackStatusChanged(mState);
                }
            }
        }
    }

    public void rewind(int time) {
        if (isPrepared) {
            if (mMediaPlayer == null)
                createMediaPlayerIfNeeded();
            seekTo(mMediaPlayer.getCurrentPosition() - time);
            // Update gui progress bar
            MediaIntents.broadcastPlaybackProgress(mService.getApplicationContext(), getCurrentStreamPosition(), getCurrentStreamDuration());
        }
    }

    public void fastForward(int time) {
        if (isPrepared) {
            if (mMediaPlayer == null)
                createMediaPlayerIfNeeded();

            seekTo(mMediaPlayer.getCurrentPosition() + time);
            // Update gui progress bar
            MediaIntents.broadcastPlaybackProgress(mService.getApplicationContext(), getCurrentStreamPosition(), getCurrentStreamDuration());

        }
    }


    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * Tries to acquire audio focus.
     */
    private void tryToGetAudioFocus() {
        if (mAudioFocus != AUDIO_FOCUSED) {
            int result =
                    mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
            // When not granted, mAudioFocus is unchanged and configMediaPlayerState will not start
            // playback.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AUDIO_FOCUSED;
            }
        }
    }

    /**
     * Releases audio focus and lets other apps know that audio has stopped.
     */
    private void giveUpAudioFocus() {
        if (mAudioFocus == AUDIO_FOCUSED) {
            // Focus is marked lost only when the abandon request is granted.
            if (mAudioManager.abandonAudioFocus(this)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
            }
        }
    }


    /**
     * Reconfigures the object according to the new audio focus.
     */
    private void configMediaPlayerState(MediaPlayer mediaPlayer) {
        // Without focus nothing starts and mPlayOnFocusGain stays set, so a later AUDIOFOCUS_GAIN
        // calls play() again.
        if (mAudioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
            // If we don't have audio focus and can't duck, we have to pause
            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                pause();
            }
        } else {  // we have audio focus:
            if (mediaPlayer != null)
                mediaPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL); // we can be loud
            if (mPlayOnFocusGain) {
                if (mediaPlayer != null)
                    Log.e(TAG, "mediaPlayer.isPlaying=" + mediaPlayer.isPlaying());
                if (mediaPlayer != null) {
                    if (!mediaPlayer.isPlaying()) {
                        // Start right away if already at the stored position, otherwise seek first
                        if (mCurrentPosition == mediaPlayer.getCurrentPosition()) {
                            SharedPreferences settings = mService.getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                            boolean setplaybackparam_supported = true;
                            // Set by the progress broadcaster when playback stalls. While it is
                            // set, the speed is not applied.
                            boolean setplaybackparam_not_supported = settings.getBoolean("setplaybackparams_not_supported", false);
                            if(setplaybackparam_not_supported)
                                setplaybackparam_supported = false;
                            // set playback speed
                            // require API 23 for setPlaybackParams()
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && setplaybackparam_supported) {
                                try {
                                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(mSpeed));
                                }
                                catch (IllegalStateException e){
                                    Log.e(TAG, "IllegalStateException calling setPlaybackParams");
                                }
                            }
                            mediaPlayer.start();

                            mState = PlaybackStateCompat.STATE_PLAYING;
                        } else {
                            // onSeekComplete starts playback because the state is BUFFERING. A
                            // freshly prepared player sits at 0, so this path runs whenever the
                            // stored progress is not 0.
                            mediaPlayer.seekTo(mCurrentPosition);
                            mState = PlaybackStateCompat.STATE_BUFFERING;
                        }
                        MediaIntents.broadcastStatePlaying(mService.getApplicationContext());
                    }
                }
                // Cleared even when the player is null or already playing, so a later focus gain
                // does not call play() again.
                mPlayOnFocusGain = false;
            }
        }
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
    }

    /**
     * Called by AudioManager on audio focus changes. We implement this by calling our
     * MediaPlayerControl appropriately to respect the audio focus change requests.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        SharedPreferences settings = mService.getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
        Log.d(TAG, "onAudioFocusChange. focusChange=" + focusChange);
        boolean lowerVolume = (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Every change, gains included, first marks focus as lost. The gain branch below sets
        // AUDIO_FOCUSED only when it is not restoring a ducked volume.
        mAudioFocus = lowerVolume ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                // If the volume was lowered (ducked), simply return it to full
                if(ducked && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    // The ducked boolean prevents this section from resetting the
                    // volume every time the audio focus changes. Only reset volume
                    // when it was previously set to a lower level (ducked).
                    mMediaPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL);
                    ducked = false;
                } else {
                    mAudioFocus = AUDIO_FOCUSED;
                    // If we were playing when we lost focus, we need to resume playing.
                    if (mPlayOnFocusGain) {
                        play(mCurrentMediaId);
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                boolean pause_on_int = settings.getBoolean("pause_on_interruption", false);
                // With pause_on_interruption set, a duckable loss pauses instead. mPlayOnFocusGain
                // is not set here and ducked stays false, so a later gain does not resume.
                if(pause_on_int) {
                    pause();
                    break;
                }
                if(mMediaPlayer != null)
                    mMediaPlayer.setVolume(VOLUME_DUCK, VOLUME_DUCK);
                ducked = true;
                break;
            // Falls through into AUDIOFOCUS_LOSS. Both set mPlayOnFocusGain before pause(), so the
            // next gain resumes through play(). pause() does nothing unless the state is PLAYING.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
                // Lost audio focus, but will gain it back (shortly in most cases)
            case AudioManager.AUDIOFOCUS_LOSS:
                mPlayOnFocusGain = true;
                pause();
                break;
            default:
                Log.e(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
            }
    }

    /**
     * Called by mMediaPlayer when a seek operation completes.
     */
    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onSeekComplete from MediaPlayer:" + mediaPlayer.getCurrentPosition());
        mCurrentPosition = mediaPlayer.getCurrentPosition();

        // BUFFERING is set by configMediaPlayerState before its seek, and by seekTo only when the
        // player was playing. A seek made while paused therefore leaves playback paused.
        if (mState == PlaybackStateCompat.STATE_BUFFERING) {
            boolean setplaybackparam_supported = true;
            SharedPreferences settings = mService.getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
            boolean setplaybackparam_not_supported = settings.getBoolean("setplaybackparams_not_supported", false);
            if(setplaybackparam_not_supported)
                setplaybackparam_supported = false;
            // set playback speed
            // require API 23 for setPlaybackParams()
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && setplaybackparam_supported) {
                try {
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(mSpeed));
                }
                catch (IllegalStateException e){
                    Log.e(TAG, "onSeekComplete->setPlaybackParams caused an illegalStateException");
                }
            }

            mediaPlayer.start();
            mState = PlaybackStateCompat.STATE_PLAYING;
        }
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
    }

    /**
     * Called when media player is done playing current song.
     */
    @Override
    public void onCompletion(MediaPlayer player) {

        Log.d(TAG, "onCompletion from MediaPlayer for ep_id ="+PlaylistData.getCurrentPodcast(mService));
        if (player == null) {
            throw new IllegalStateException();
        }

        isPrepared = false;

        // Clear metadata from the player
        resetMetaData();


        // (1) Store current episode's completed playback progress
        // (2) Add episode to recently played queue
        // (3) (On demand) Delete current episode

        SharedPreferences settings = mService.getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
        boolean continuousPlay = settings.getBoolean("continuous_play", false);

        int cur_ep_id = PlaylistData.getCurrentPodcast(mService);
        // The next episode is read before the current one may be deleted or removed from the
        // playlist below, so it is found relative to the finished episode.
        int next_ep_id = PlaylistData.getNextPodcast(mService);

        // Channel of the episode, used for its override settings
        int ch_id = EpisodeData.getEpisodeChannelId(cur_ep_id);

        // Mark as played and reset the progress
        EpisodeData.setPlaybackState(cur_ep_id, EpisodeData.PLAYBACK_COMPLETE);
        EpisodeData.setEpisodePlaybackProgress(cur_ep_id, 0, 0);    // setting the progress to 0,0 means it has finished playing

        player.reset();

        boolean deleteAfterListening = settings.getBoolean("delete_after_key", false);
        // A channel override replaces the global delete_after_key value in either direction.
        if(ChannelData.isOverrideEnabled(ch_id)) {
            // Override for this channel enabled. Track this setting
            // instead of global setting
            deleteAfterListening = ChannelData.getChannelAutoDeleteEnabled(ch_id);
            Log.i(TAG, "Override enabled, deleteAfter="+deleteAfterListening);
        }

        if(deleteAfterListening) {
            if (!EpisodeData.isLocalEpisode(cur_ep_id)) {
                if (EpisodeData.removeEpisode(cur_ep_id, mService.getApplicationContext())) {
                    Log.i(TAG, "Episode remove ep_id=" + cur_ep_id);
                }
            } else {
                // It is a local file. Only remove it from the playlist.
                if (!PlaylistData.removeFromPlaylist(cur_ep_id))
                    Log.e(TAG, "Could not remove episode from playlist. ep_id="+cur_ep_id);
            }
        }


        if(continuousPlay) {
            // Proceed with the next episode. If there is no next episode
            // then get the first
            if(next_ep_id == 0)
                next_ep_id = PlaylistData.getFirstPodcast(mService);

            // The transport controls take a playlist id, so the episode id is converted first.
            // Going through the session instead of play() lets metadata retrieval and
            // onPlayFromMediaId run.
            int next_pl_id = PlaylistData.getPlIdFromEpId(next_ep_id);
            Log.i(TAG, "onCompletion() with Continous Play - cur_ep_id="+cur_ep_id+" next="+next_ep_id+" next_pl_id="+next_pl_id);

            // trigger metadata retrieval and onPlayFromMediaId()
            mService.getMediaController().getTransportControls().playFromMediaId(String.valueOf(next_pl_id), null);

        } else {
            // Progress 0,0 resets the progress display when playback does not continue.
            MediaIntents.broadcastPlaybackProgress(mService, 0, 0);

            mState = PlaybackStateCompat.STATE_STOPPED;
            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mState);
            }
        }

        // Update GUI so the lists reflect played and deleted episodes
        Utils.sendUpdateEpisodeListMessage(mService);
        Utils.sendUpdatePlaylistMessage(mService.getApplicationContext());

        if (mCallback != null) {
            mCallback.onCompletion();
        }
    }

    /**
     * Called when media player is done preparing.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        // The media player is done preparing. That means we can start playing if we
        // have audio focus.
        Log.e(TAG, "onPrepared from MediaPlayer ep_id="+cur_ep_id);
        // seekTo, rewind and fastForward act only while this flag is set. stop, onCompletion and
        // onError clear it.
        isPrepared = true;

        EpisodeData.setPlaybackState(cur_ep_id, EpisodeData.PLAYBACK_IN_PROGRESS);
        Utils.sendUpdateEpisodeListMessage(mService);

        Utils.updatePlayingTab(mService);

        setMetaData(cur_ep_id);

        // Metadata is published before this call. configMediaPlayerState then starts, seeks first,
        // or waits for focus.
        configMediaPlayerState(player);

        MediaIntents.broadcastReloadProgressBar(mService, cur_ep_id);
    }

    /**
     * Called when there's an error playing media. When this happens, the media player goes to
     * the Error state. We warn the user about the error and reset the media player.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(TAG, "Media player error: what=" + what + ", extra=" + extra);
        isPrepared = false;

        // Errors with no episode loaded (cur_ep_id 0) are swallowed without touching the playlist.
        if(cur_ep_id == 0)
            return true;

        // Error -38 is ignored
        if(what != -38) {
            // For any other code the episode leaves the playlist and the player returns to Idle,
            // so it needs a new data source before it can play again. For -38 only isPrepared is
            // cleared.
            if (mCallback != null) {
                mCallback.onError("MediaPlayer error " + what + " (" + extra + ")");
            }

            // The episode could not be played; remove it from the playlist
            PlaylistData.removeFromPlaylist(cur_ep_id);
            Utils.sendUpdatePlaylistMessage(mService);
            Utils.broadcastError(mService, 2);
            mediaPlayer.reset();
        }

        // Returning true keeps MediaPlayer from also calling onCompletion, which would mark the
        // episode as finished and possibly delete it.
        return true; // true indicates we handled the error
    }

    /**
     * Makes sure the media player exists and has been reset. This will create the media player
     * if needed, or reset the existing media player if one already exists.
     */
    private void createMediaPlayerIfNeeded() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();

            // Make sure the media player will acquire a wake-lock while
            // playing. If we don't do that, the CPU might go to sleep while the
            // song is playing, causing playback to stop.
            // This requires the WAKE_LOCK permission
            mMediaPlayer.setWakeMode(mService.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // we want the media player to notify us when it's ready preparing,
            // and when it's done playing:
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
        } else {
            // reset returns the player to Idle and drops its data source. Callers that only need a
            // non-null player call this only when it is null.
            mMediaPlayer.reset();
        }
    }

    /**
     * Releases resources used by the service for playback. This includes the "foreground service"
     * status and notification, the wake locks and possibly the MediaPlayer.
     *
     * @param releaseMediaPlayer Indicates whether the Media Player should also be released or not
     */
    private void relaxResources(boolean releaseMediaPlayer) {

        // stop being a foreground service
        mService.stopForeground(true);

        // stop and release the Media Player, if it's available
        if (releaseMediaPlayer && mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // we can also release the Wifi lock, if we're holding it
        if (mWifiLock.isHeld()) mWifiLock.release();
    }

    private void registerAudioNoisyReceiver() {
        if (!mAudioNoisyReceiverRegistered) {
            mService.registerReceiver(mAudioNoisyReceiver, mAudioNoisyIntentFilter);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    private void unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            try {
                mService.unregisterReceiver(mAudioNoisyReceiver);
            } catch (IllegalArgumentException e){
                Log.e(TAG, e.getMessage());
            }
            // Cleared even when unregisterReceiver throws, so the next register call registers
            // again.
            mAudioNoisyReceiverRegistered = false;
        }

    }


    private void registerProgressReceiver() {
        // Register mProgressStoreReceiver to receive messages.
        LocalBroadcastManager.getInstance(mService).registerReceiver(mProgressStoreReceiver,
                new IntentFilter("progress-store"));
    }

    private void registerPlaybackSpeedReceiver() {
        // Register mPlaybackSpeedReceiver to receive messages.
        LocalBroadcastManager.getInstance(mService).registerReceiver(mPlaybackSpeedReceiver,
                new IntentFilter("playback-speed"));
    }

    // Starts a repeating task that executes until stopProgressBroadcaster() is called
    private void startProgressBroadcaster()
    {
        if(!broadcasterRunning) {
            // The first run executes synchronously on the caller's thread, and every later run is
            // posted to progressHandler. Each Playback instance runs its own loop, and
            // MediaPlayerService.onDestroy stops it.
            mProgressBroadcaster.run();
        }
    }

    void stopProgressBroadcaster()
    {
        stopBroadcaster = true;
    }

    private final Runnable mProgressBroadcaster = new Runnable() {
        private final int mBroadcastInterval = 1000;   // in milliseconds

        @Override public void run () {
            broadcasterRunning = true;
            // After stop() has released the player, this creates a fresh idle player that is not
            // playing, so the tick broadcasts nothing.
            if(mMediaPlayer == null)
                createMediaPlayerIfNeeded();
            try {
                if (mMediaPlayer != null && !stopBroadcaster) {
                    if (mMediaPlayer.isPlaying()) {

                        int position = mMediaPlayer.getCurrentPosition();

                        MediaIntents.broadcastCurrentPosition(mService.getApplicationContext(), position, mMediaPlayer.getDuration());

                        // last_position starts at -1, so the first reading never counts as a
                        // stall. With stall_cntr at 3, three unchanged readings in a row count it
                        // down to 0 and the fourth writes the flag; a reading that moves restores
                        // the count. The flag is then rewritten on each further unchanged tick.
                        // While it is set, configMediaPlayerState and onSeekComplete skip
                        // setPlaybackParams.
                        if(last_position == position) {
                            if(stall_cntr == 0) {
                                // Playback is stalling. Chances are this
                                // device doesn't support playback with setPlaybackParams().
                                SharedPreferences settings = mService.getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean("setplaybackparams_not_supported", true);
                                editor.apply();
                            }
                            else
                                stall_cntr--;
                        }
                        else {
                            last_position = position;
                            stall_cntr = 3;
                        }

                        // play_sec only advances on ticks where the player is playing. Values 0 to
                        // 4 increment, and the tick that sees 5 saves progress and resets. So
                        // progress is stored on every sixth playing tick, about every 6 seconds at
                        // the 1000 ms interval.
                        if (play_sec > 4) {
                            // Store timestamp of playback every few runs
                            if (-1L == EpisodeData.setEpisodePlaybackProgress(PlaylistData.getCurrentPodcast(mService), mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration())) {
                                Log.e(TAG, "setEpisodePlaybackProgress did not complete successfully for ep_id="+PlaylistData.getCurrentPodcast(mService));
                            }
                            play_sec = 0;
                        } else {
                            play_sec++;
                        }
                    }
                }
            }
            catch(Exception e) {
                Log.e(TAG, "mProgressBroadcaster: "+e.toString());
            }
            finally {
                // Schedule the next run unless a stop was requested
                if(!stopBroadcaster)
                    progressHandler.postDelayed(mProgressBroadcaster, mBroadcastInterval);
                else {
                    // reset
                    stopBroadcaster = false;
                    // Clearing both flags lets a later startProgressBroadcaster() begin a new
                    // loop. A stop request takes effect on the next tick, not immediately.
                    broadcasterRunning = false;
                }
            }
        }
    };

    /**
     * Empty metadata and a STOPPED state allowing only ACTION_STOP clear what the session shows
     * after an episode ends.
     */
    private void resetMetaData() {
        MediaMetadata metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, null)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, null)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, null)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, null)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 0)
                .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, 0)
                .build();

        mService.mSession.setMetadata(metadata);

        PlaybackState state = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_STOP)
                .setState(PlaybackState.STATE_STOPPED, 0, 0, 0)
                .build();
        mService.mSession.setPlaybackState(state);
    }


    private void setMetaData(int current_ep_id) {
        int ep_id;
        Bitmap album_art;

        // Establish connection to media player if it does not exist
        if(mMediaPlayer == null)
            createMediaPlayerIfNeeded();

        // 0 falls back to the playlist's current episode.
        if(current_ep_id == 0)
            ep_id = PlaylistData.getCurrentPodcast(mService);
        else
            ep_id = current_ep_id;

        int ch_id = EpisodeData.getEpisodeChannelId(ep_id);

        // Load album art
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Get display size for image resizing
        WindowManager wm = (WindowManager) mService.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point dispsize = new Point();
        display.getSize(dispsize);
        // Album art is decoded to fit within the display size.
        int maxheight = dispsize.y;
        int maxwidth = dispsize.x;

        String image_path = ChannelData.getChannelImagePath(ch_id);
        MediaMetadata metadata;
        if(image_path != null) {
            File img = new File(image_path);
            album_art = BitmapFileLoader.loadFromUri(
                    Uri.fromFile(img), maxwidth, maxheight);
            // The three builders differ only in album art. Art is omitted when the channel has no
            // image path or the image fails to load.
            if (album_art == null) {
                 metadata = new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, EpisodeData.getEpisodeTitle(ep_id))
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, EpisodeData.getEpisodeAuthor(ep_id))
                        .putString(MediaMetadata.METADATA_KEY_ALBUM, EpisodeData.getEpisodeChannelTitle(ep_id))
                        .putLong(MediaMetadata.METADATA_KEY_DURATION, mMediaPlayer.getDuration())
                        .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, 1)
                        .build();
            }
            else {
                metadata = new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, EpisodeData.getEpisodeTitle(ep_id))
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, EpisodeData.getEpisodeAuthor(ep_id))
                        .putString(MediaMetadata.METADATA_KEY_ALBUM, EpisodeData.getEpisodeChannelTitle(ep_id))
                        .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, album_art)
                        .putLong(MediaMetadata.METADATA_KEY_DURATION, mMediaPlayer.getDuration())
                        .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, 1)
                        .build();
            }
        }
        else {
            metadata = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, EpisodeData.getEpisodeTitle(ep_id))
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, EpisodeData.getEpisodeAuthor(ep_id))
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, EpisodeData.getEpisodeChannelTitle(ep_id))
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, mMediaPlayer.getDuration())
                    .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, 1)
                    .build();
        }

        mService.mSession.setMetadata(metadata);
    }


    /**
     * Status values passed to onPlaybackStatusChanged are PlaybackStateCompat constants.
     */
    interface Callback {
        /**
         * On current music completed.
         */
        void onCompletion();

        /**
         * on Playback status changed
         * Implementations can use this callback to update playback state on the media sessions.
         */
        void onPlaybackStatusChanged(int state);

        /**
         * @param error to be added to the PlaybackState
         */
        void onError(String error);
    }
}
