package com.daltavik.metapod;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the player tests start from: the app started, Orbit Notes subscribed and both of its
 * episodes on the playlist, and the Now Playing page open.
 */
public abstract class PlayerFixture {

    protected final AppHost host = new AppHost().firstRunDone();
    protected MainActivity activity;
    /** Orbit Notes 1 (downloaded, 60 s) and Orbit Notes 2 (streamed, 90 s). */
    protected int one, two;

    /**
     * Subscribes to Orbit Notes as the Rss tab does, puts both episodes on the playlist and opens
     * the Now Playing page, whose Playlist tab sets the playlist up.
     */
    @Before
    public void setUp() {
        activity = host.launch();
        host.startStore();
        two = subscribe("orbit-notes.xml", "orbit-notes-2");
        one = EpisodeData.getEpisodeId("orbit-notes-1");
        PlaylistData.addToPlaylist(one);
        PlaylistData.addToPlaylist(two);
        download(one, 60000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EpisodeData.getEpisodeUrl(two)),
                new ShadowMediaPlayer.MediaInfo(90000, 10));
        ((Spinner) activity.findViewById(R.id.metaspinner)).setSelection(3);
        host.settle();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Subscribes to the store's feed as the Rss tab does; returns the id of an episode's guid. */
    protected int subscribe(String feed, String guid) {
        new SubscribeTask(activity, activity, null, host.store.getBaseUrl() + "/feeds/" + feed, 0)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        host.waitFor("the subscription", () -> EpisodeData.getEpisodeId(guid) > 0);
        return EpisodeData.getEpisodeId(guid);
    }

    /** Places the episode's file where the app keeps downloads and lets the app mark it. */
    protected void download(int ep, int durationMs) {
        File file = new File(Utils.makeFilePath(activity, false, ep));
        try {
            assertTrue(file.getParentFile().mkdirs() | file.createNewFile());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        EpisodeData.episodeFileExists(activity, ep);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + file.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 10));
    }

    static int position() {
        return MediaHost.player().getCurrentPositionRaw();
    }

    static boolean playing() {
        return MediaHost.player() != null && MediaHost.player().isReallyPlaying();
    }

    protected String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A tap on the view, and what it sets off at once. */
    protected void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap at the given fraction of the view's width. */
    static void touch(View view, float fraction) {
        float x = view.getWidth() * fraction, y = view.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
