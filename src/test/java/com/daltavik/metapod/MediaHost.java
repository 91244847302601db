/*
 * Replaces parts of the platform media stack with Robolectric shadows that share three static
 * lists: live sessions, controllers and players. Constructor shadows add to the lists, release
 * removes a session, and the @Resetter methods empty them. Sessions and controllers are matched by
 * token. Transport-control calls and media keys go through SessionReflector to the session's own
 * dispatch methods, with a RemoteUserInfo built for this process. A session's new state is copied
 * into each matching controller shadow, and the callbacks are posted to the main looper.
 */
package com.daltavik.metapod;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Plays the parts of the device's media system that Robolectric leaves out. The media session
 * service: a controller's transport controls and the media buttons reach the session's callback,
 * and the session's playback state reaches every controller of its token and their callbacks,
 * each delivered later on the main looper as the system would. The player: MediaPlayer keeps the
 * playback parameters (speed) it is given, and player() finds the one in use. Registered for all
 * tests in robolectric.properties.
 */
public class MediaHost {

    /**
     * These lists are static, so they outlive a test unless the resetters run. Each holds objects
     * in creation order, which player() uses to find the newest one.
     */
    private static final List<MediaSession> sessions = new ArrayList<>();
    private static final List<MediaController> controllers = new ArrayList<>();
    private static final List<PlayerShadow> players = new ArrayList<>();

    /** Sends a media key press (down and up) to the active session, as the system does. */
    public static void pressMediaKey(int keyCode) {
        // Key down and key up are sent as two separate intents, and each is checked on its own.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            int reached = 0;
            // The loop walks a copy because a session callback that creates or releases a session
            // would otherwise change the list while it is being walked.
            for (MediaSession session : new ArrayList<>(sessions))
                if (session.isActive()) {
                    reached++;
                    reflector(SessionReflector.class, session).dispatchMediaButton(caller(null), intent);
                }
            // Zero active sessions means the key went nowhere, and two would mean two sessions
            // both act on it. Either case fails the test.
            if (reached != 1)
                throw new AssertionError("the media key reached " + reached + " active sessions");
        }
    }

    /**
     * A null package name, as used for media keys, is reported as "android". The pid and uid are
     * always this process's own.
     */
    private static RemoteUserInfo caller(String packageName) {
        return new RemoteUserInfo(packageName == null ? "android" : packageName,
                Process.myPid(), Process.myUid());
    }

    /**
     * A linear search by token equality. It returns null when the session was released or never
     * made, and callers treat that as "do nothing".
     */
    private static MediaSession sessionOf(MediaSession.Token token) {
        for (MediaSession session : sessions)
            if (session.getSessionToken().equals(token))
                return session;
        return null;
    }

    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            // Registering in the constructor lets controllers and transport controls created later
            // find this session by its token.
            sessions.add(session);
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            // The real method runs first through the @Direct reflector, so mPlaybackState holds
            // the state that a controller built later will read.
            reflector(SessionReflector.class, session).setPlaybackState(state);
            // Walks a copy of the controllers and skips every one whose token belongs to another
            // session.
            for (MediaController controller : new ArrayList<>(controllers)) {
                if (!controller.getSessionToken().equals(session.getSessionToken()))
                    continue;
                final ControllerShadow shadow = Shadow.extract(controller);
                shadow.setPlaybackState(state);
                // Each callback gets its own post on the main looper, so callbacks run only when
                // the test lets the looper idle, not inside this call.
                for (final MediaController.Callback callback : new ArrayList<>(shadow.getCallbacks())) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // A callback unregistered between the post and the run is skipped.
                        if (shadow.getCallbacks().contains(callback))
                            callback.onPlaybackStateChanged(state);
                    });
                }
            }
        }

        @Implementation
        protected void release() {
            // After release the session leaves the list, so sessionOf no longer finds it and
            // transport calls aimed at it do nothing.
            reflector(SessionReflector.class, session).release();
            sessions.remove(session);
        }

        @Resetter
        public static void resetSessions() {
            // The controllers list is cleared here too, because ControllerShadow has no resetter
            // of its own.
            ShadowMediaSession.reset();
            sessions.clear();
            controllers.clear();
        }
    }

    @Implements(MediaController.class)
    public static class ControllerShadow extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            controllers.add(controller);
            // A controller made after its session starts with the session's current state. If no
            // session has that token, the default state from the shadow stays.
            MediaSession session = sessionOf(token);
            if (session != null)
                setPlaybackState(reflector(SessionReflector.class, session).getPlaybackState());
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class TransportControlsShadow {
        @RealObject
        private MediaController.TransportControls controls;

        private SessionReflector session() {
            // ControlsReflector reads this$0, the inner TransportControls object's reference to
            // its enclosing MediaController.
            MediaController controller = reflector(ControlsReflector.class, controls).getController();
            MediaSession session = sessionOf(controller.getSessionToken());
            return session == null ? null : reflector(SessionReflector.class, session);
        }

        private RemoteUserInfo caller() {
            // The caller is reported under the controller's own package name, not as "android".
            return MediaHost.caller(
                    reflector(ControlsReflector.class, controls).getController().getPackageName());
        }

        @Implementation
        protected void play() {
            // Each transport method below follows the same pattern: look up the session, then call
            // its matching dispatch method directly. Nothing happens if the session is gone.
            if (session() != null) session().dispatchPlay(caller());
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            if (session() != null) session().dispatchPlayFromMediaId(caller(), mediaId, extras);
        }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            if (session() != null) session().dispatchPlayFromSearch(caller(), query, extras);
        }

        @Implementation
        protected void playFromUri(Uri uri, Bundle extras) {
            if (session() != null) session().dispatchPlayFromUri(caller(), uri, extras);
        }

        @Implementation
        protected void pause() {
            if (session() != null) session().dispatchPause(caller());
        }

        @Implementation
        protected void stop() {
            if (session() != null) session().dispatchStop(caller());
        }

        @Implementation
        protected void seekTo(long pos) {
            if (session() != null) session().dispatchSeekTo(caller(), pos);
        }

        @Implementation
        protected void fastForward() {
            if (session() != null) session().dispatchFastForward(caller());
        }

        @Implementation
        protected void rewind() {
            if (session() != null) session().dispatchRewind(caller());
        }

        @Implementation
        protected void skipToNext() {
            if (session() != null) session().dispatchNext(caller());
        }

        @Implementation
        protected void skipToPrevious() {
            if (session() != null) session().dispatchPrevious(caller());
        }
    }

    /** The player the app created last and has not released. */
    public static PlayerShadow player() {
        // Searches from the newest player back and skips players in END state, which release puts
        // them in. Returns null if every player has ended or none was made.
        for (int i = players.size() - 1; i >= 0; i--)
            if (players.get(i).getState() != ShadowMediaPlayer.State.END)
                return players.get(i);
        return null;
    }

    /** A fresh process has made no players yet. */
    static void forgetPlayers() {
        // Only the list is emptied here; ShadowMediaPlayer's static state is reset by
        // resetPlayers, not by this method.
        players.clear();
    }

    /** How many of the app's players are playing. */
    public static int playersPlaying() {
        int playing = 0;
        // A player counts only if it has not ended and its shadow reports that it is really
        // playing. For example, one released player and one playing player give 1.
        for (PlayerShadow player : players)
            if (player.getState() != ShadowMediaPlayer.State.END && player.isReallyPlaying())
                playing++;
        return playing;
    }

    @Implements(MediaPlayer.class)
    public static class PlayerShadow extends ShadowMediaPlayer {
        /**
         * Speed is 1.0 until the app calls setPlaybackParams.
         */
        private PlaybackParams params = new PlaybackParams().setSpeed(1.0f);

        @Implementation
        @Override
        protected void __constructor__() {
            super.__constructor__();
            players.add(this);
        }

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            // Returns the stored object itself, the same one the last setPlaybackParams call
            // passed in.
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }

        @Resetter
        public static void resetPlayers() {
            // Clears ShadowMediaPlayer's own static state along with the list of players.
            ShadowMediaPlayer.resetStaticState();
            players.clear();
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setPlaybackState(PlaybackState state);

        @Direct
        void release();

        @Accessor("mPlaybackState")
        PlaybackState getPlaybackState();

        void dispatchPlay(RemoteUserInfo caller);

        void dispatchPlayFromMediaId(RemoteUserInfo caller, String mediaId, Bundle extras);

        void dispatchPlayFromSearch(RemoteUserInfo caller, String query, Bundle extras);

        void dispatchPlayFromUri(RemoteUserInfo caller, Uri uri, Bundle extras);

        void dispatchPause(RemoteUserInfo caller);

        void dispatchStop(RemoteUserInfo caller);

        void dispatchSeekTo(RemoteUserInfo caller, long pos);

        void dispatchFastForward(RemoteUserInfo caller);

        void dispatchRewind(RemoteUserInfo caller);

        void dispatchNext(RemoteUserInfo caller);

        void dispatchPrevious(RemoteUserInfo caller);

        void dispatchMediaButton(RemoteUserInfo caller, Intent mediaButtonIntent);
    }

    /**
     * Gives the shadow access to the MediaController that owns a TransportControls object.
     */
    @ForType(MediaController.TransportControls.class)
    interface ControlsReflector {
        @Accessor("this$0")
        MediaController getController();
    }
}
