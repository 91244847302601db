/*
 * Robolectric tests that drive the media player through the playlist that PlayerFixture builds: a
 * downloaded 60 s episode one, then a streamed 90 s episode two. Each test acts through views, the
 * media notification, media keys, the media controller, menu items or alarms. It then reads the
 * shared MediaHost player, the stored episode and playlist data, and the screen labels. Playback
 * advances only as the main looper's clock is idled, so most steps idle, settle or waitFor before
 * they assert. The helpers below wrap a tap, key or menu choice together with the idling it needs.
 */
package com.daltavik.metapod;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11 playback and media controls, J14 sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends PlayerFixture {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mediaControlsPlayPauseSkipAndSeek() {
        // A 10 s seek step makes each fast-forward or rewind below move the position by exactly
        // 10000 ms.
        host.settings().edit().putInt("seektime_setting_key", 10).commit();

        // Nothing played yet: play starts the playlist's first entry (oldest first, the sort
        // spinner's default), here from its downloaded file.
        click(R.id.playButton);
        host.waitFor("playing", PlayerFixture::playing);
        assertEquals(one, PlaylistData.getCurrentPodcast(activity));
        assertEquals(DataSource.toDataSource("file://" + Utils.makeFilePath(activity, false, one)),
                MediaHost.player().getDataSource());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pauseButton).getVisibility());

        // Waiting for the label ensures playback has really advanced before a position is read as
        // the base for the seek checks.
        host.waitFor("the progress", () -> label(R.id.progress_textview).equals("0:02"));
        assertEquals("1:00", label(R.id.length_textview));
        int at = position();
        click(R.id.ffButton);
        // The 100 ms tolerance absorbs any clock that passes between reading and seeking.
        assertEquals(at + 10000, position(), 100);
        click(R.id.rewButton);
        assertEquals(at, position(), 100);
        // A tap at half the bar's width of a 60 s episode seeks to 30000 ms, and the idle lets
        // that seek reach the player.
        touch(activity.findViewById(R.id.playback_progress_bar), 0.5f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, position(), 100);
        // The label trails the seek by one second of further playback, hence 0:31 rather than
        // 0:30.
        host.waitFor("the labels to follow", () -> label(R.id.progress_textview).equals("0:31"));

        // The next one is not downloaded, so it streams from its address.
        click(R.id.nextButton);
        // A length of 1:30 matches the 90000 ms media info the fixture registered for the stream.
        host.waitFor("the next episode", () -> playing() && label(R.id.length_textview).equals("1:30"));
        assertEquals(two, PlaylistData.getCurrentPodcast(activity));
        assertEquals(DataSource.toDataSource(EpisodeData.getEpisodeUrl(two)), MediaHost.player().getDataSource());
        assertEquals("Getting ready to stream (buffering)", ShadowToast.getTextOfLatestToast());

        click(R.id.pauseButton);
        assertFalse(playing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playButton).getVisibility());
        // Previous while paused moves back to episode one but does not start it.
        click(R.id.prevButton);
        assertEquals(one, PlaylistData.getCurrentPodcast(activity));
        assertFalse(playing());
    }

    /**
     * Looks up the media notification by the tag and id that MediaNotificationManager posts it
     * under.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(MediaNotificationManager.MEDIA_NOTIFICATION_TAG,
                MediaNotificationManager.MEDIA_NOTIFICATION_ID);
    }

    /** Taps the notification's button with this title. */
    private void tapNotification(String title) throws PendingIntent.CanceledException {
        // Titles are matched with equals, so they must match the app's wording exactly. If none
        // match, nothing is sent, but the services and the looper are still run.
        for (Notification.Action action : notification().actions)
            if (action.title.equals(title))
                action.actionIntent.send();
        // The pending intent only starts the player service, so its command takes effect once the
        // host runs started services and the looper idles.
        host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a media key through MediaHost and idles so the player has acted on it before the
     * caller asserts.
     */
    private static void key(int keyCode) {
        MediaHost.pressMediaKey(keyCode);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationAndMediaKeysActOnThePlayer() throws Exception {
        click(R.id.playButton);
        host.waitFor("playing", PlayerFixture::playing);
        host.settle();
        Notification shown = notification();
        // The title is the episode's and the text is its channel's.
        assertEquals("Orbit Notes 1", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Orbit Notes", shown.extras.getString(Notification.EXTRA_TEXT));
        List<String> buttons = new ArrayList<>();
        for (Notification.Action action : shown.actions)
            buttons.add(action.title.toString());
        assertEquals(Arrays.asList("Previous", "Rewind", "Pause", "Fast Foward", "Next"), buttons);

        // After Pause the middle action is retitled Play, which is why the next tap can find it.
        tapNotification("Pause");
        assertFalse(playing());
        tapNotification("Play");
        assertTrue(playing());
        int at = position();
        // No seek setting is stored here, so one fast-forward moves 20000 ms.
        tapNotification("Fast Foward");
        assertEquals(at + 20000, position(), 100);
        tapNotification("Next");
        host.waitFor("the next episode", PlayerFixture::playing);
        assertEquals(two, PlaylistData.getCurrentPodcast(activity));

        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(playing());
        // The headset hook toggles playback just as play/pause does.
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(playing());
        // Next and previous keys seek while the swap setting is on (its default), else skip.
        at = position();
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(at + 20000, position(), 100);
        host.settings().edit().putBoolean("swap_media_control_buttons_key", false).commit();
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        // With swapping off, next skips instead, and from episode two it lands on episode one
        // again.
        host.waitFor("the next episode", () -> PlaylistData.getCurrentPodcast(activity) == one && playing());
    }

    @Test
    public void episodeEndMarksItPlayedDeletesItAndPlaysTheNext() {
        // Continuous play starts the next entry at the end of an episode, and delete-after removes
        // the finished episode's file.
        host.settings().edit().putBoolean("continuous_play", true).putBoolean("delete_after_key", true).commit();
        File file = new File(Utils.makeFilePath(activity, false, one));
        click(R.id.playButton);
        host.waitFor("playing", PlayerFixture::playing);
        // Idling 60 s runs episode one, a 60000 ms file, to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        host.waitFor("the next episode", () -> PlaylistData.getCurrentPodcast(activity) == two && playing());
        assertEquals(EpisodeData.PLAYBACK_COMPLETE, EpisodeData.getPlaybackState(one));
        assertEquals(0, PlaylistData.getPlIdFromEpId(one));
        // Deletion is awaited rather than asserted at once, as it does not happen synchronously
        // with completion.
        host.waitFor("the file deleted", () -> !file.exists());
    }

    @Test
    public void startOffersToResumeTheEpisodeThatWasPlaying() {
        click(R.id.playButton);
        host.waitFor("playing", PlayerFixture::playing);
        host.waitFor("some progress", () -> position() > 2000);
        click(R.id.pauseButton);
        // The progress the pause stored is what the resume offer should restore.
        int stored = EpisodeData.getEpisodePlaybackProgress(one);

        // A second host stands in for the app being started again. The finally block stops it even
        // if an assertion fails.
        AppHost restarted = new AppHost().firstRunDone();
        try {
            restarted.launch();
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Resume Orbit Notes 1/Orbit Notes ?", shadowOf(offer).getMessage().toString());
            // Leaving the app and coming back offers it no second time.
            restarted.screen.pause().stop();
            restarted.screen.restart().resume();
            restarted.settle();
            assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            restarted.waitFor("playing", PlayerFixture::playing);
            // A 200 ms tolerance allows for playback that starts before the position is read.
            assertEquals(stored, position(), 200);
        } finally {
            restarted.stop();
        }
    }

    @Test
    public void aStoppedThenRestartedPlayerServiceKeepsTheProgressAndPlaysAlone() {
        click(R.id.playButton);
        host.waitFor("some progress", () -> playing() && position() > 2000);
        // Stopping through the media session's transport controls stores the progress, which must
        // exceed the 2000 ms already played.
        activity.getMediaController().getTransportControls().stop();
        host.settle();
        int stored = EpisodeData.getEpisodePlaybackProgress(one);
        assertTrue(stored > 2000);
        // A later store request while stopped must leave that stored value unchanged.
        MediaIntents.broadcastProgressStoreRequest(activity);
        assertEquals(stored, EpisodeData.getEpisodePlaybackProgress(one));

        host.screen.pause();
        // The screen is paused around the service restart so the activity reconnects to the new
        // service on resume.
        host.restartPlayerService();
        host.screen.resume();
        host.settle();
        click(R.id.playButton);
        // 0:12 shows playback resumed from the stored progress, not from zero.
        host.waitFor("the progress shown", () -> playing() && label(R.id.progress_textview).equals("0:12"));
        assertTrue(EpisodeData.getEpisodePlaybackProgress(one) > stored);
        // A new speed reaches the new service's player alone.
        touch(activity.findViewById(R.id.playlist_sliding_layout).findViewById(R.id.playback_speed_seekbar), 0.75f);
        host.waitFor("the new speed", () -> playing() && MediaHost.player().getPlaybackParams().getSpeed() > 1f);
        host.settle();
        // Exactly one playing player shows the stopped service's player did not start again.
        assertEquals(1, MediaHost.playersPlaying());
    }

    @Test
    public void briefBufferingKeepsTheSpeedSetting() {
        // The stream stalls for two seconds now and then, never long enough to count as a stall.
        ShadowMediaPlayer.MediaInfo stalling = new ShadowMediaPlayer.MediaInfo(90000, 10);
        // Underruns at 5, 15, 25 and 35 s, each 2500 ms long, cost 10 s of playback in total.
        for (int at = 5000; at <= 35000; at += 10000)
            stalling.scheduleBufferUnderrunAtOffset(at, 2500);
        // This replaces the fixture's plain media info for episode two's address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EpisodeData.getEpisodeUrl(two)), stalling);
        PlaylistData.setCurrentPodcast(activity, two);
        click(R.id.playButton);
        host.waitFor("the stream playing", PlayerFixture::playing);
        // 50 s of clock minus 10 s of stalls leaves about 40 s of playback, so passing 36000 ms
        // proves playback ran past the last stall.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertTrue(position() > 36000);
        // The flag must stay unset, so the stalls were not taken as a failure to set the playback
        // speed.
        assertFalse(host.settings().getBoolean("setplaybackparams_not_supported", false));
    }

    /** Chooses the sleep timer's menu item and the dialog's entry at this position. */
    private void sleepTimer(int entry) {
        // Opens the sleep menu, picks the dialog entry by index and idles so the choice takes
        // effect.
        shadowOf(activity).clickMenuItem(R.id.action_sleep);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void sleepTimerCountsDownCancelsAndPausesWhenItsAlarmFires() throws Exception {
        View bar = activity.findViewById(R.id.sleep_timer_layout);
        click(R.id.playButton);
        host.waitFor("playing", PlayerFixture::playing);

        // Entry 0 schedules an alarm 15 minutes (900000 ms) after this reading of the elapsed
        // clock.
        long now = SystemClock.elapsedRealtime();
        sleepTimer(0);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(now + 15 * 60000, alarms().peekNextScheduledAlarm().triggerAtTime, 100);
        host.settle();
        // Settling lets one second pass, so the countdown reads 14:59.
        assertEquals("Sleep timer 14:59 remaining", label(R.id.sleep_timer_textview));
        bar.performClick();
        AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel sleep timer?", shadowOf(cancel).getMessage().toString());
        cancel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar.getVisibility());
        assertNull(alarms().peekNextScheduledAlarm());

        sleepTimer(3);
        // Sending the alarm's pending intent directly fires it without idling through the whole
        // timer.
        alarms().peekNextScheduledAlarm().operation.send();
        host.settle();
        assertFalse(playing());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void sleepAfterTheEpisodeStopsWhenItEnds() {
        host.settings().edit().putBoolean("continuous_play", true).commit();
        click(R.id.playButton);
        host.waitFor("playing", PlayerFixture::playing);
        // Entry 4 waits for the episode's end and schedules no alarm.
        sleepTimer(4);
        assertNull(alarms().peekNextScheduledAlarm());
        host.settle();
        assertTrue(playing());
        // The 60 s idle ends episode one; despite continuous play, playback stops there rather
        // than moving on to episode two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        host.settle();
        assertFalse(playing());
        assertEquals(one, PlaylistData.getCurrentPodcast(activity));
        assertEquals(EpisodeData.PLAYBACK_COMPLETE, EpisodeData.getPlaybackState(one));
    }
}
