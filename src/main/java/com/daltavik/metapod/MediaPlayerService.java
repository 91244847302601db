/*
 * Runs podcast playback as a media browser service that media buttons, notification actions,
 * browsing clients and car clients all reach. A MediaSession receives their commands, and its
 * callback turns them into calls on a Playback object. Intents from onStartCommand or
 * onMediaButtonEvent go through handleIntent, which mostly re-enters the session through the
 * service's own MediaController, so most controls end in the same session callbacks. Play requests
 * are funneled into onPlayFromMediaId, which stores a playlist id for Playback. Playback reports
 * back through the Playback.Callback methods, which republish a PlaybackState that the controller
 * callback uses to redraw or cancel the notification.
 */
package com.daltavik.metapod;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.media.MediaBrowserService;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Service implementation for Playback and MediaSession
 */
public class MediaPlayerService extends MediaBrowserService implements Playback.Callback {
    /**
     * Decides in onGetRoot whether a connecting client gets the browsable root or the empty one.
     */
    private PackageValidator mPackageValidator;
    private BroadcastReceiver autoStatusReceiver;

    /**
     * Static string URI to the currently playing podcast
     */
    private static String mPath = null;

    private static final int STOP_DELAY = 30000;
    private final int NOTIFICATION = 80;

    /**
     * Root id for allowed clients; onLoadChildren returns the playlist only when asked for this
     * id.
     */
    private static final String MEDIA_ID_ROOT = "__ROOT__";
    /**
     * Root id for callers that fail validation; it never has children, but a connection with it
     * still gives the caller the session token.
     */
    public static final String MEDIA_ID_EMPTY_ROOT = "__EMPTY_ROOT__";
    public static final String PARAM_TRACK_URI = "uri";
    public static final String ACTION_CMD = "ACTION_CMD";
    public static final String CMD_NAME = "CMD_NAME";
    public static final String CMD_PAUSE = "CMD_PAUSE";
    /**
     * Created in initMediaSessions during onCreate and released in onDestroy; the service's other
     * methods assume it is non-null.
     */
    public MediaSession mSession = null;

    /**
     * Controller on this service's own session token; handleIntent sends commands through it so
     * they land in the session callback like any external command.
     */
    private MediaController mController = null;
    private Playback mPlayback;
    private MediaPlayerServiceBinder mBinder;
    /**
     * Set the first time handlePlayRequest starts the service on itself, so the startService call
     * happens once; nothing in this class clears it.
     */
    private boolean mServiceStarted;
    private DatabaseManager databaseManager;
    /**
     * Assigned once in onCreate with STATE_NONE; the session callbacks read it for their log lines
     * and for the state switch in onPlayFromUri.
     */
    private PlaybackState mPlaybackState = null;
    private MediaMetadata mMetadata = null;
    private static final String MEDIA_ROOT_ID = "media_root_id";

    private static final String EMPTY_MEDIA_ROOT_ID = "empty_root_id";

    private static final String TAG = "MediaPlayerService";
    private static final String METAPOD_PLAYER_SESSION = "Metapod player session";

    /**
     * Bundle published as session extras, carrying the flags CarHelper sets in initMediaSessions.
     */
    private Bundle mSessionExtras;

    /**
     * Holds the playlist id chosen in onPlayFromMediaId; handlePlayRequest passes it to
     * Playback.play and getAvailableActions compares it with the queue size.
     */
    private int mCurrentIndexOnQueue;
    /**
     * Created empty in onCreate; no method in this class adds items to it, so getAvailableActions
     * takes its empty-queue branch.
     */
    private List<MediaSession.QueueItem> mPlayingQueue;

    /**
     * Null until buildNotification first runs; onCompletion and the STOPPED branch check for null
     * so a stop before any notification does nothing.
     */
    private NotificationManager notificationManager;

    /**
     * Returned by onBind for in-process clients that bind without the browser action; getService
     * hands them this running instance.
     */
    public class MediaPlayerServiceBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * The order matters: initMediaSessions creates mSession and mPlayback, and updatePlaybackState
     * dereferences both, so the session must exist before the first state is published.
     */
    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();

        mPackageValidator = new PackageValidator(this);
        mBinder = new MediaPlayerServiceBinder();

        // Seeds the state the session callbacks log and that onPlayFromUri switches on, with
        // STATE_NONE at position 0.
        mPlaybackState = new PlaybackState.Builder()
                .setState(PlaybackState.STATE_NONE, 0, 1.0f)
                .build();

        // The database instance is set up before any playlist or episode lookup that later
        // callbacks make.
        DatabaseManager.initializeInstance(getApplicationContext());
        mPlayingQueue = new ArrayList<>();
        initMediaSessions();

        // Publishes the first real state, built from mPlayback's state with no error, replacing
        // the STOPPED state initMediaSessions set.
        updatePlaybackState(null);

        // Listens for the car media connection status broadcast; the receiver is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter("com.google.android.gms.car.media.STATUS");
        autoStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String connectionStatus = intent.getStringExtra("media_connection_status");
                "media_connected".equals(connectionStatus);
            }
        };

        registerReceiver(autoStatusReceiver, filter);
    }


    /**
     * Both branches return a root, so no client is refused outright: unknown callers can still
     * connect and drive playback through the session, but have nothing to browse.
     */
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        BrowserRoot root = null;
        Log.d(TAG, "OnGetRoot: clientPackageName=" + clientPackageName
                + "; clientUid=" + clientUid + " ; rootHints=" + rootHints);

        if (!mPackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            // Not allowed: Browsing not allowed.
            Log.i(TAG, "OnGetRoot: Browsing NOT ALLOWED for unknown caller. "
                    + "Returning empty browser root so all apps can use MediaController."
                    + clientPackageName);
            root = new MediaBrowserService.BrowserRoot(MEDIA_ID_EMPTY_ROOT, null);
        } else {
            root = new MediaBrowserService.BrowserRoot(MEDIA_ID_ROOT, null);
        }
        return root;
    }

    /**
     * The playlist is read fresh on every call, so clients see its current contents each time they
     * load children.
     */
    @Override
    public void onLoadChildren(@NonNull String parentMediaId, @NonNull Result<List<MediaBrowser.MediaItem>> result) {
        Log.d(TAG, "OnLoadChildren: parentMediaId=" + parentMediaId);
        // A null list is sent as an empty list. Only the root gets the playlist, so browsing is
        // one level deep; any other parent, such as the empty root, gets an empty list.
        List<MediaBrowser.MediaItem> items = PlaylistData.getPlaylistMediaItems(getApplicationContext());
        if (items == null) {
            result.sendResult(new ArrayList<MediaBrowser.MediaItem>());
        } else if (parentMediaId.equals(MEDIA_ID_ROOT)) {
            result.sendResult(items);
        } else {
            result.sendResult(new ArrayList<MediaBrowser.MediaItem>());
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // The session is deactivated and released before the service is torn down. The progress
        // loop that Playback started ends at its next tick, and its receivers are let go, so a
        // recreated service's Playback alone answers them.
        mSession.setActive(false);
        mSession.release();
        mPlayback.stopProgressBroadcaster();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayback.mProgressStoreReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayback.mPlaybackSpeedReceiver);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets teardown still reach super.onDestroy.
        try {
            unregisterReceiver(autoStatusReceiver);
        } catch(IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
            Utils.printBackTrace();
        }
        super.onDestroy();
    }

    /**
     * Browser clients bind with SERVICE_INTERFACE and get MediaBrowserService's binder; any other
     * bind intent gets the local binder for direct access.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        } else {
            return mBinder;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /*
     * Extracts and handles the commands from notification and media button Intents manually
     */
    private void handleIntent(Intent intent) {
        // A START_STICKY restart may deliver a null intent, and notification or key intents
        // without an action have nothing to dispatch, so both return early.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
        // Defaults to true, so unless the user turns the setting off, the NEXT and PREVIOUS keys
        // seek within the episode instead of changing episode.
        boolean swap_media_controls_enabled = settings.getBoolean("swap_media_control_buttons_key", true);

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // No key event means the intent came from a notification button built by generateAction;
        // its action string picks the command, and unknown strings are ignored.
        if (event == null) {
            Log.i(TAG, "Notification Media event: " + intent.getAction());

            String action = intent.getAction();

            if(action.contentEquals("action_store_progress")) {
                // Saves position and duration for the current podcast straight from Playback,
                // without going through the session.
                EpisodeData.setEpisodePlaybackProgress(
                        PlaylistData.getCurrentPodcast(getApplicationContext()),
                        mPlayback.getCurrentStreamPosition(),
                        mPlayback.getCurrentStreamDuration()
                        );
            } else if(action.contentEquals("action_fast_foward")) {
                mController.getTransportControls().fastForward();
            } else if(action.contentEquals("action_rewind")) {
                mController.getTransportControls().rewind();
            } else if(action.contentEquals("action_next")) {
                mController.getTransportControls().skipToNext();
            } else if(action.contentEquals("action_previous")) {
                mController.getTransportControls().skipToPrevious();
            } else if(action.contentEquals("action_pause")) {
                mController.getTransportControls().pause();
            } else if(action.contentEquals("action_play")) {
                // When the play intent carries a data URI it is stored as the current path before
                // play is requested.
                if(intent.getData() != null) {
                    mPath = intent.getData().toString();
                    Log.e(TAG, "ACTION_PLAY data=" + mPath);
                }

                mController.getTransportControls().play();
            }
        } else {
            // Only key-down is handled, so a press that sends a down and an up event triggers one
            // command.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch(event.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        Log.i(TAG, "KEYCODE_HEADSETHOOK");
                        // The headset hook toggles: it pauses while playing and otherwise plays
                        // through the session.
                        if(mPlayback.isPlaying()) {
                            mController.getTransportControls().pause();
                        } else {
                            mController.getTransportControls().play();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        Log.i(TAG, "KEYCODE_MEDIA_PLAY");
                        // MEDIA_PLAY and MEDIA_PAUSE both act as toggles; when idle they go
                        // through handlePlay, which also picks the path to play.
                        if(mPlayback.isPlaying()) {
                            mController.getTransportControls().pause();
                        } else {
                            handlePlay(intent);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        Log.i(TAG, "KEYCODE_MEDIA_PAUSE");
                        if(mPlayback.isPlaying()) {
                            mController.getTransportControls().pause();
                        } else {
                            handlePlay(intent);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        Log.i(TAG, "KEYCODE_MEDIA_PLAY_PAUSE");
                        if(mPlayback.isPlaying()) {
                            mController.getTransportControls().pause();
                        } else {
                            mController.getTransportControls().play();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        Log.i(TAG, "KEYCODE_MEDIA_STOP");
                        // The stop key only pauses, so the Playback object is not stopped by a
                        // hardware stop button.
                        mController.getTransportControls().pause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        Log.i(TAG, "KEYCODE_MEDIA_NEXT");
                        if(swap_media_controls_enabled) {
                            mController.getTransportControls().fastForward();
                        } else {
                            mController.getTransportControls().skipToNext();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        Log.i(TAG, "KEYCODE_MEDIA_PREVIOUS");
                        if(swap_media_controls_enabled) {
                            mController.getTransportControls().rewind();
                        } else {
                            mController.getTransportControls().skipToPrevious();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        Log.i(TAG, "KEYCODE_MEDIA_REWIND");
                        mController.getTransportControls().rewind();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        Log.i(TAG, "KEYCODE_MEDIA_FAST_FORWARD");
                        mController.getTransportControls().fastForward();
                        break;
                    default:
                        Log.i(TAG, "Unknown keycode");
                        break;
                }
            } else {
                Log.i(TAG, "!ACTION_DOWN action=" + event.getAction());
            }
        }
    }

    /**
     * Takes the path from intent data only when the intent also has extras; otherwise it uses the
     * current podcast. If the current podcast is -1 it uses the first one and stores it as
     * current. Example: current -1, first 7 gives current set to 7 and the path of episode 7.
     */
    private void handlePlay(Intent intent) {
        if(intent.getExtras() != null && intent.getData() != null) {
            mPath = intent.getData().toString();
            Log.e(TAG, "ACTION_PLAY data=" + mPath);
        } else {
            Log.e(TAG, "ACTION_PLAY with no parameters");

            int ep_id = PlaylistData.getCurrentPodcast(this);
            if(ep_id == -1) {
                ep_id = PlaylistData.getFirstPodcast(getApplicationContext());
                PlaylistData.setCurrentPodcast(getApplicationContext(), ep_id);
            }

            mPath = EpisodeData.getEpisodePath(ep_id, true);
        }
        mController.getTransportControls().play();
    }

    /**
     * Removes the media notification when an episode finishes; the null check covers completion
     * before any notification was built.
     */
    @Override
    public void onCompletion() {
        if (notificationManager != null) {
            notificationManager.cancel(MediaNotificationManager.MEDIA_NOTIFICATION_TAG,
                    MediaNotificationManager.MEDIA_NOTIFICATION_ID);
        }
    }

    @Override
    public void onPlaybackStatusChanged(int state) {
        // Playback's new state is republished on the session with no error.
        updatePlaybackState(null);
    }

    @Override
    public void onError(String error) {
        // The error string turns the published state into STATE_ERROR and carries the message.
        updatePlaybackState(error);
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");

        handleIntent(startIntent);

        // START_STICKY has the system recreate the service after it is killed, which is when
        // handleIntent may receive a null intent.
        return START_STICKY;
    }

    /**
     * Handle a request to play music
     */
    private void handlePlayRequest() {
        // Starting the service on itself keeps it alive after the browsing client unbinds; the
        // flag keeps this to the first play request.
        if (!mServiceStarted) {
            Log.v(TAG, "Starting service");
            // Keep the service running even after the calling MediaBrowser is disconnected.
            startService(new Intent(getApplicationContext(), MediaPlayerService.class));
            updatePlaybackState(null);
            mServiceStarted = true;
        }

        // The session must be active to receive media buttons and transport commands, and
        // onDestroy or other code may have deactivated it.
        if (!mSession.isActive()) {
            mSession.setActive(true);
        }

        // Passes the playlist id stored by onPlayFromMediaId.
        mPlayback.play(mCurrentIndexOnQueue);
    }

    /**
     * Handle a request to pause music
     */
    private void handlePauseRequest() {
        Log.d(TAG, "handlePauseRequest: mState=" + mPlayback.getState());
        mPlayback.pause();
    }

    /**
     * Update the current media player state, optionally showing an error.
     */
    private void updatePlaybackState(String error) {
        // Stays PLAYBACK_POSITION_UNKNOWN unless Playback exists and reports itself connected.
        long position = PlaybackState.PLAYBACK_POSITION_UNKNOWN;
        if (mPlayback != null && mPlayback.isConnected()) {
            position = mPlayback.getCurrentStreamPosition();
        }

        PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                .setActions(getAvailableActions());

        // Playback's own state is used unless an error message overrides it with STATE_ERROR.
        int state = mPlayback.getState();

        // Sets the error message in the playback state if there's an error.
        if (error != null) {
            stateBuilder.setErrorMessage(error);
            state = PlaybackState.STATE_ERROR;
        }

        // Speed 1.0 with an elapsedRealtime timestamp lets clients extrapolate the position
        // between updates.
        stateBuilder.setState(state, position, 1.0f, SystemClock.elapsedRealtime());
        mSession.setPlaybackState(stateBuilder.build());
        // Each state publish also tells the episode list screen to refresh.
        Utils.sendUpdateEpisodeListMessage(this);
    }

    /**
     * The base mask already includes play, stop, both seeks and both skips, so with an empty queue
     * it is returned as is without PAUSE; with a non-empty queue PAUSE is added while playing.
     */
    private long getAvailableActions() {
        /* We will always support at least Rewind and Fast Forward */
        long actions = PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_REWIND
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackState.ACTION_PLAY_FROM_SEARCH;

        if (mPlayingQueue == null || mPlayingQueue.isEmpty()) {
            return actions;
        }
        if (mPlayback.isPlaying()) {
            actions |= PlaybackState.ACTION_PAUSE;
        }
        if (mCurrentIndexOnQueue > 0) {
            actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mCurrentIndexOnQueue < mPlayingQueue.size() - 1) {
            actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
        }
        return actions;
    }

    /**
     * Order: create the session, publish its token to browser clients, attach the controller, set
     * extras, create Playback, install the callback, then set flags and an initial state and
     * activate it.
     */
    private void initMediaSessions() {
        // Create a MediaSession
        mSession = new MediaSession(getApplicationContext(), METAPOD_PLAYER_SESSION);

        // Set the session's token so that client activities can communicate with it.
        setSessionToken(mSession.getSessionToken());

        // This controller feeds handleIntent's commands back into the session callback installed
        // below.
        mController = new MediaController(getApplicationContext(), mSession.getSessionToken());

        // Registers mSessionCallback so state changes on the session update the notification.
        mController.registerCallback(mSessionCallback);

        mSessionExtras = new Bundle();
        CarHelper.setSlotReservationFlags(mSessionExtras, true, true, true);
        mSession.setExtras(mSessionExtras);

        // Playback reports back to this service through onPlaybackStatusChanged, onError and
        // onCompletion.
        mPlayback = new Playback(this);
        mPlayback.setState(PlaybackState.STATE_NONE);
        mPlayback.setCallback(this);

        mSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onCommand(@NonNull String command, Bundle args, ResultReceiver cb) {
                Log.i(TAG, "onCommand command=" + command);
            }

            @Override
            public boolean onMediaButtonEvent(@NonNull Intent mediaButtonIntent) {
                Log.v(TAG, "onMediaButtonEvent called: " + mediaButtonIntent);
                handleIntent(mediaButtonIntent);
                return true;
            }

            @Override
            public void onPause() {
                Log.i(TAG, "onPause current state=" + mPlaybackState.getState()
                        + " isPlaying=" + mPlayback.isPlaying());

                // When nothing is playing, a paused broadcast is sent anyway so listeners see a
                // paused state instead of a stale one.
                if(mPlayback.isPlaying()) {
                    handlePauseRequest();
                } else {
                    Log.e(TAG, "Forcing pause state even though we're not playing");
                    MediaIntents.broadcastStatePaused(getApplicationContext());
                }
            }

            @SuppressLint("WrongConstant")
            @Override
            public void onPlay() {
                Log.i(TAG, "onPlay state=" + mPlaybackState.getState());

                int ep_id = PlaylistData.getCurrentPodcast(getApplicationContext());
                // In this path 0 and -1 count as no current episode. The episode id is turned into
                // a playlist id and routed through playFromMediaId, so all play requests share
                // that handler.
                if (ep_id <= 0) {
                    ep_id = PlaylistData.getFirstPodcast(getApplicationContext());
                }

                mSession.getController().getTransportControls().playFromMediaId(String.valueOf(PlaylistData.getPlIdFromEpId(ep_id)), null);
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // The media id must be a decimal playlist id. Non-numeric text throws
                // NumberFormatException, and values below 1 fall back to the playlist id of the
                // playlist's first episode.
                int pl_id = Integer.valueOf(mediaId);
                if(pl_id < 1) {
                    Log.e(TAG, "Error, invalid mediaId mediaId=" + mediaId);
                    pl_id = PlaylistData.getPlIdFromEpId(PlaylistData.getFirstPodcast(getApplicationContext()));
                }
                // Example: mediaId "5" stores 5, and handlePlayRequest then calls
                // Playback.play(5).
                mCurrentIndexOnQueue = pl_id;
                handlePlayRequest();
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                Log.i(TAG, "onPlayFromSearch " + query);

                int ep_id = 0;

                boolean isArtistFocus = false;
                boolean isAlbumFocus = false;
                String artist = null;
                String album = null;

                // Extras are consulted only for a non-empty query; the media focus picks an artist
                // or album search, and any other focus leaves ep_id at 0 for the title search.
                if (!TextUtils.isEmpty(query)) {
                    String mediaFocus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);

                    if (TextUtils.equals(mediaFocus,
                            MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
                        isArtistFocus = true;
                        artist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
                    } else if (TextUtils.equals(mediaFocus,
                            MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
                        isAlbumFocus = true;
                        album = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
                    }
                }

                if(isArtistFocus) {
                    ep_id = searchMusicByArtist(artist);
                } else if(isAlbumFocus) {
                    ep_id = searchMusicByAlbum(album);
                }

                // This is the fallback chain: title search, then the current episode, then the
                // first one. Each step runs only while ep_id is still 0, and 0 means nothing
                // found; the current episode may also read -1, which means none either.
                if(ep_id == 0) {
                    // The spoken suffix " with Metapod" is removed before matching titles.
                    query = query.replace(" with Metapod", "");
                    ep_id = searchMusicBySongTitle(query);
                }

                if(ep_id == 0) {
                    ep_id = PlaylistData.getCurrentPodcast(getApplicationContext());
                }

                // This check also catches the -1 that the current-podcast lookup returns when none
                // is set.
                if(ep_id <= 0) {
                    ep_id = PlaylistData.getFirstPodcast(getApplicationContext());
                }

                if(ep_id == 0) {
                    Log.e(TAG, "Invalid ep_id:" + ep_id);
                    return;
                }

                // A playlist id of 0 means the episode is not in the playlist; it is added and
                // looked up again. Example: episode 12 not in the playlist gets added, and the
                // second lookup returns its new playlist id.
                int pl_id = PlaylistData.getPlIdFromEpId(ep_id);

                if(pl_id == 0) {
                    PlaylistData.addToPlaylist(ep_id);
                    pl_id = PlaylistData.getPlIdFromEpId(ep_id);
                }

                if(pl_id == 0) {
                    Log.e(TAG, "Invalid pl_id:" + pl_id);
                    return;
                }

                // Routes through playFromMediaId so search ends in the same handler as every other
                // play request.
                mSession.getController().getTransportControls().playFromMediaId(String.valueOf(pl_id), null);
            }

            @Override
            public void onPlayFromUri(Uri uri, Bundle extras) {
                Log.i(TAG, "onPlayFromUri:" + uri.toString());
                try {
                    // Only a paused or playing state restarts playback; any other state does
                    // nothing, and exceptions from the request are logged instead of thrown.
                    switch(mPlaybackState.getState()) {
                        case PlaybackState.STATE_PAUSED:
                        case PlaybackState.STATE_PLAYING:
                            handlePlayRequest();
                            break;
                        default:
                            break;
                    }
                } catch(Exception ex) {
                    Log.e(TAG, "Exception caught:" + ex.toString());
                }
            }

            @Override
            public void onRewind() {
                SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                // The setting is in seconds with a default of 20, so the default step is 20000 ms;
                // a setting of 15 gives 15000 ms.
                int rewvalue = settings.getInt("seektime_setting_key", 20) * 1000;
                mPlayback.rewind(rewvalue);
            }

            @Override
            public void onFastForward() {
                SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                int ffvalue = settings.getInt("seektime_setting_key", 20) * 1000;
                mPlayback.fastForward(ffvalue);
            }

            @Override
            public void onSeekTo(long pos) {
                Log.i(TAG, "onSeekTo pos=" + pos);
                // Playback takes int milliseconds, which covers positions up to about 24.8 days.
                mPlayback.seekTo((int)pos);
            }

            @Override
            public void onSkipToNext() {
                Log.i(TAG, "onSkipToNext");
                // Next and previous go straight to Playback, which picks the neighbouring episode;
                // the queue fields here are not consulted.
                mPlayback.next();
            }

            @Override
            public void onSkipToPrevious() {
                Log.i(TAG, "onSkipToPrevious");
                mPlayback.previous();
            }

            @Override
            public void onSkipToQueueItem(long id) {
                Log.i(TAG, "onSkipToQueueItem id=" + id);
            }

            @Override
            public void onStop() {
                Log.i(TAG, "onStop");
                mPlayback.stop(true);
            }
        });

        // Declares that this session takes media button and transport control events.
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The first advertised state is STOPPED with speed 0; updatePlaybackState in onCreate
        // replaces it right after this method returns.
        PlaybackState state = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                        PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND |
                        PlaybackState.ACTION_PLAY_PAUSE |
                        PlaybackState.ACTION_SKIP_TO_NEXT |
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackState.ACTION_SEEK_TO)
                .setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0)
                .build();
        mSession.setPlaybackState(state);
        // The session is active from creation, so it can take media buttons before any play
        // request.
        mSession.setActive(true);
    }

    /**
     * Exposes the session's controller to clients bound through MediaPlayerServiceBinder.
     */
    public MediaController getMediaController() {
        return mSession.getController();
    }

    /**
     * Redraws the notification on PAUSED with a Play button and on PLAYING with a Pause button,
     * and removes it on STOPPED; the other states only build a description string.
     */
    private final MediaController.Callback mSessionCallback = new MediaController.Callback() {

        @Override
        public void onSessionDestroyed() {
            Log.i(TAG, "onSessionDestroyed. Need to fetch a new Media Session");
        }

        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackState state) {
            if (state == null) {
                return;
            }

            StringBuilder stateBuilder = new StringBuilder();
            switch (state.getState()) {
                case PlaybackState.STATE_PAUSED:
                    stateBuilder.append("paused");
                    buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", "action_play"));
                    break;
                case PlaybackState.STATE_PLAYING:
                    stateBuilder.append("playing");
                    buildNotification(generateAction(android.R.drawable.ic_media_pause, "Pause", "action_pause"));
                    break;
                case PlaybackState.STATE_NONE:
                    stateBuilder.append("none");
                    break;
                case PlaybackState.STATE_STOPPED:
                    stateBuilder.append("ended");
                    if (notificationManager != null) {
                        notificationManager.cancel(MediaNotificationManager.MEDIA_NOTIFICATION_TAG,
                                MediaNotificationManager.MEDIA_NOTIFICATION_ID);
                    }
                    break;
                case PlaybackState.STATE_BUFFERING:
                    stateBuilder.append("buffering");
                    break;
                case PlaybackState.STATE_ERROR:
                    stateBuilder.append("error: ").append(state.getErrorMessage());
                    break;
                case PlaybackState.STATE_CONNECTING:
                    stateBuilder.append("connecting");
                    break;
                case PlaybackState.STATE_FAST_FORWARDING:
                case PlaybackState.STATE_REWINDING:
                case PlaybackState.STATE_SKIPPING_TO_PREVIOUS:
                case PlaybackState.STATE_SKIPPING_TO_NEXT:
                case PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM:
                    break;
                default:
                    stateBuilder.append(mPlaybackState);
                    break;
            }
            stateBuilder.append(" -- At position: " + state.getPosition());
        }

        @Override
        public void onAudioInfoChanged(MediaController.PlaybackInfo info) {
            Log.e(TAG, "onAudioInfoChanged info=" + info);
        }

        @Override
        public void onExtrasChanged(Bundle extras) {
            Log.e(TAG, "onExtrasChanged extras=" + extras);
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            Log.e(TAG, "onMetadataChanged metadata=" + metadata);
        }

        @Override
        public void onQueueChanged(List<MediaSession.QueueItem> queue) {
        }

        @Override
        public void onQueueTitleChanged(CharSequence title) {
            Log.e(TAG, "onQueueTitleChanged title=" + title);
        }

        @Override
        public void onSessionEvent(@NonNull String event, Bundle extras) {
            Log.e(TAG, "onSessionEvent title=" + event);
        }
    };

    /**
     * Builds a fresh notification on each call and posts it under the same tag and id, so it
     * replaces the previous one. The title and text come from the current podcast, and the
     * passed-in action is the play or pause toggle.
     */
    private void buildNotification(Notification.Action action) {
        Notification.MediaStyle style = new Notification.MediaStyle();

        // Attach a new media session
        style.setMediaSession(this.mSession.getSessionToken());

        int ep_id = PlaylistData.getCurrentPodcast(getApplicationContext());

        // Intent that pops up when the user touches the notification
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification.Builder builder = new Notification.Builder(this)
            .setStyle(new Notification.MediaStyle())
            .setSmallIcon(R.drawable.bpod_white)
            .setContentTitle(EpisodeData.getEpisodeTitle(ep_id))
            .setContentText(EpisodeData.getEpisodeChannelTitle(ep_id))
            .setContentIntent(intent)
            .setStyle(style);

        // Five actions are added in this order: previous, rewind, toggle, fast forward, next.
        builder.addAction(generateAction(
                android.R.drawable.ic_media_previous,
                "Previous",
                "action_previous"));
        builder.addAction(generateAction(
                android.R.drawable.ic_media_rew,
                "Rewind", "action_rewind"));
        builder.addAction(action);
        builder.addAction(generateAction(
                android.R.drawable.ic_media_ff,
                "Fast Foward",
                "action_fast_foward"));
        builder.addAction(generateAction(
                android.R.drawable.ic_media_next,
                "Next",
                "action_next"));

        // Indices 2, 3 and 4 are the toggle, fast forward and next, the ones shown in the
        // collapsed notification.
        style.setShowActionsInCompactView(2, 3, 4);

        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        // Cached so onCompletion and the STOPPED branch can cancel this notification later.
        notificationManager =(NotificationManager ) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(MediaNotificationManager.MEDIA_NOTIFICATION_TAG,
                MediaNotificationManager.MEDIA_NOTIFICATION_ID, builder.build());
    }

    /**
     * Each button's PendingIntent targets this service with its action string, so a tap arrives in
     * onStartCommand and handleIntent's notification branch. They share request code 1, but
     * intents with different actions are not equal, so each button keeps its own PendingIntent.
     */
    private Notification.Action generateAction(int icon, String title, String intentAction ) {
        Intent intent = new Intent( this, MediaPlayerService.class );
        intent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getService(this, 1, intent, 0);
        return new Notification.Action.Builder( icon, title, pendingIntent ).build();
    }

    public boolean isPlaying() {
        // Delegates to Playback, the source of playing state for the notification and key
        // handling.
        return mPlayback.isPlaying();
    }

    /**
     * Returns an episode id; onPlayFromSearch treats 0 as no match and moves on to its next
     * fallback.
     */
    static int searchMusicByArtist(String query) {
        Log.d(TAG, "Artist search for " + query);
        return ChannelData.searchForArtist(query);
    }

    /**
     * Same contract as the artist search, matching on album instead.
     */
    static int searchMusicByAlbum(String query) {
        Log.d(TAG, "Album search for " + query);
        return ChannelData.searchForAlbum(query);
    }

    /**
     * Used for every query that has no artist or album match; a 0 result falls back to the current
     * or first podcast.
     */
    static int searchMusicBySongTitle(String query) {
        Log.d(TAG, "Title search for " + query);
        return ChannelData.searchForTitle(query);
    }

}
