/*
 * Tests the Now Playing page, its pull-up controls and the media browser on top of PlayerFixture,
 * which supplies activity, host, the episode ids one and two, and helpers such as click, touch,
 * subscribe, download, position and playing. Tests drive views with clicks, touches and menu
 * items. They wait with host.waitFor where playback or image loading finishes later. The private
 * helpers read the Playlist tab's rows, switch tabs and draw frames, press and hold a row, find a
 * shown view by its text, and count local broadcast receivers through reflection. The
 * media-browser test binds MediaPlayerService inside the test process and sets package signatures
 * to control which root each caller gets.
 */
package com.daltavik.metapod;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.media.MediaBrowserService;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12 Now Playing page, J13 pull-up controls, J22 media browser. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest extends PlayerFixture {

    private ListView playlist() {
        return (ListView) activity.findViewById(R.id.playlist_listview);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The titles the Playlist tab shows, top to bottom. */
    private String rows() {
        // Reads only the row views the list has attached, so rows scrolled out of view are left
        // out, and an empty list gives "".
        ListView list = playlist();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.append(i == 0 ? "" : ", ").append(text(list.getChildAt(i), R.id.episode_title));
        return titles.toString();
    }

    private void tab(int index) {
        // The clickable tabs are the children of the first child of R.id.tabs, counted from the
        // left starting at 0.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        strip.getChildAt(index).performClick();
        drawFrames();
    }

    /** Lets the screen draw frames while time passes, as a device does; a scroll settles. */
    private void drawFrames() {
        // Twenty frames with 50 ms between them let one second of main-looper time pass. Drawing
        // each frame gives layout and scrolling the passes they need.
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            screen.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void tappedRowPlaysThePlayingTabShowsItAndTheTabReopens() {
        ListView list = playlist();
        assertEquals("Orbit Notes 1, Orbit Notes 2", rows());
        // Position 1 is the second row, "Orbit Notes 2", so the current episode becomes two.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        host.waitFor("playing", PlayerFixture::playing);
        assertEquals(two, PlaylistData.getCurrentPodcast(activity));

        // Tab 0 is the playing tab; the pager's current item confirms the switch before the
        // details are read.
        tab(0);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        View screen = activity.getWindow().getDecorView();
        assertEquals("Orbit Notes 2", text(screen, R.id.nowplaying_title));
        assertEquals("01/05/2024", text(screen, R.id.nowplaying_pubdate));
        assertEquals("Episode 2 of Orbit Notes.", text(screen, R.id.nowplaying_description));
        assertEquals("Lena Marsh", text(screen, R.id.nowplaying_author));
        ImageView art = (ImageView) screen.findViewById(R.id.nowplaying_image);
        // The art loads later, so the test waits until a drawable 170 pixels wide is shown.
        host.waitFor("the channel's art, 170 pixels wide", () -> art.getDrawable() != null && art.getDrawable().getIntrinsicWidth() == 170);

        // A new screen opens on the tab that was last shown, here 0.
        MainActivity again = host.launch();
        assertEquals(0, ((ViewPager) again.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void aRecycledRowDropsTheArtOfTheChannelItShowedBefore() {
        int jokes = subscribe("kitchen-table.xml", "kitchen-table-2");
        int jokesChannel = EpisodeData.getEpisodeChannelId(jokes);
        // The channel reports "no path" until its art is saved, so the path is read only after the
        // wait.
        host.waitFor("the channel's art", () -> !"no path".equals(ChannelData.getChannelImagePath(jokesChannel)));
        String art = ChannelData.getChannelImagePath(jokesChannel);
        // The new episode joins the playlist as the third row, and the update message makes the
        // list redraw.
        PlaylistData.addToPlaylist(jokes);
        Utils.sendUpdatePlaylistMessage(activity);
        host.settle();
        View row = playlist().getChildAt(0);
        ImageView image = (ImageView) row.findViewById(R.id.channel_image);
        host.waitFor("the art of Orbit Notes", () -> image.getDrawable() != null);
        host.settle();
        Drawable orbitArt = image.getDrawable();
        // The first row is reused for the third episode, whose channel has no thumbnail yet.
        assertTrue(new File(art.replace(".png", "_sm.png")).delete());
        // Passing the first row as the view to reuse makes the adapter fill it for position 2. The
        // wait passes only once the image no longer holds the Orbit Notes drawable.
        playlist().getAdapter().getView(2, row, playlist());
        host.waitFor("another picture", () -> image.getDrawable() != orbitArt);
    }

    /** The shown view with this text, searched from the root down. */
    private static View withText(View root, String text) {
        // A depth-first search that returns the first match, in child order, among views that are
        // shown. It returns null if none matches.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text))
            return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** A finger held on the row until the list takes it as a long press. */
    private void longPress(ListView list, View row) {
        // The touch lands at the centre of the row, in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
        list.dispatchTouchEvent(down);
        // One second of looper time between down and up lets the list's long-press timer fire
        // before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MotionEvent up = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(up);
        host.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    @Test
    public void playlistSortsDropsSelectedRowsAndIsFilledAndCleared() {
        ((Spinner) activity.findViewById(R.id.sort_spinner)).setSelection(1);
        host.settle();
        assertEquals("Orbit Notes 2, Orbit Notes 1", rows());
        assertEquals(1, PlaylistData.getPlaylistOrder(activity));

        ListView list = playlist();
        // The long press is on the second row, "Orbit Notes 1". Its Delete removes the row and
        // deletes that episode's file.
        longPress(list, list.getChildAt(1));
        withText(activity.getWindow().getDecorView(), "Delete").performClick();
        host.waitFor("the row dropped", () -> rows().equals("Orbit Notes 2"));
        assertFalse(new File(Utils.makeFilePath(activity, false, one)).exists());

        download(one, 60000);
        menu(R.id.clear_playlist_item);
        assertEquals("", rows());
        menu(R.id.add_to_playlist_item);
        assertEquals("Orbit Notes 1", rows());
        menu(R.id.clear_playlist_item);
        menu(R.id.add_channel_to_playlist_item);
        // The channel menu item opens a list dialog of channels. Picking the first and pressing OK
        // fills the playlist from that channel.
        AlertDialog channels = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Orbit Notes", channels.getListView().getItemAtPosition(0).toString());
        shadowOf(channels).clickOnItem(0);
        channels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("Orbit Notes 1", rows());
    }

    /** The Car tab, shown after the player service connected. */
    @Test
    public void carTabButtonsDriveThePlayer() {
        // Tab 2 is the Car tab, with its own large buttons.
        tab(2);
        click(R.id.bigPlayButton);
        host.waitFor("playing", PlayerFixture::playing);
        assertEquals(one, PlaylistData.getCurrentPodcast(activity));
        host.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bigPauseButton).getVisibility());
        int at = position();
        click(R.id.bigFFButton);
        // Fast-forward moves 20000 ms ahead of the position read before it, and rewind returns
        // there, each within 100 ms.
        assertEquals(at + 20000, position(), 100);
        click(R.id.bigRewButton);
        assertEquals(at, position(), 100);
        click(R.id.bigNextButton);
        host.waitFor("the next episode", () -> PlaylistData.getCurrentPodcast(activity) == two && playing());
        click(R.id.bigPrevButton);
        host.waitFor("the previous episode", () -> PlaylistData.getCurrentPodcast(activity) == one && playing());
        click(R.id.bigPauseButton);
        assertFalse(playing());
    }

    /** Plays the first episode, moves the speed bar and ticks both boxes under this root. */
    private int setSpeedAndBoxes(View root) {
        click(R.id.playButton);
        host.waitFor("playing", PlayerFixture::playing);
        DiscreteSeekBar speed = (DiscreteSeekBar) root.findViewById(R.id.playback_speed_seekbar);
        // The touch lands three-quarters along the bar. The wait passes once the player's speed
        // equals progress/100, for example progress 150 gives speed 1.5.
        touch(speed, 0.75f);
        host.waitFor("the new speed", () -> playing()
                && MediaHost.player().getPlaybackParams().getSpeed() == speed.getProgress() / 100f);
        // Progress above 100 means a speed above normal, so the touch really changed the speed.
        assertTrue(speed.getProgress() > 100);
        assertEquals(speed.getProgress(), host.settings().getInt("playback_speed", 0));
        ((CheckBox) root.findViewById(R.id.continuous_play_checkbox)).performClick();
        ((CheckBox) root.findViewById(R.id.delete_after_checkbox)).performClick();
        assertTrue(host.settings().getBoolean("continuous_play", false));
        assertTrue(host.settings().getBoolean("delete_after_key", false));
        return speed.getProgress();
    }

    private static int speedShown(View root) {
        return ((DiscreteSeekBar) root.findViewById(R.id.playback_speed_seekbar)).getProgress();
    }

    @Test
    public void playlistPanelSpeedAndBoxesAreStoredAndReachThePlayer() {
        int speed = setSpeedAndBoxes(activity.findViewById(R.id.playlist_sliding_layout));
        // Idling lets episode one play out. The two waits show that continuous play moved on to
        // episode two and that delete-after removed episode one's file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        host.waitFor("the next episode", () -> PlaylistData.getCurrentPodcast(activity) == two && playing());
        host.waitFor("the file deleted", () -> !new File(Utils.makeFilePath(activity, false, one)).exists());
        // The new episode's player keeps the chosen speed, checked within 0.001.
        assertEquals(speed / 100f, MediaHost.player().getPlaybackParams().getSpeed(), 0.001);

        // Both speed bars of a new screen show the stored speed.
        MainActivity again = host.launch();
        // The playlist panel's bar and the pull-up bar both read the stored speed.
        assertEquals(speed, speedShown(again.findViewById(R.id.playlist_sliding_layout)));
        assertEquals(speed, speedShown(again.findViewById(R.id.pullup_fragment)));
    }

    @Test
    public void speedChangedWhilePausedPlaysOnFromThePausedPosition() {
        click(R.id.playButton);
        // Playback runs past 2000 ms before the pause, so the position taken from the stored
        // progress is not zero.
        host.waitFor("some progress", () -> playing() && position() > 2000);
        click(R.id.pauseButton);
        int at = EpisodeData.getEpisodePlaybackProgress(one);
        // As on a device, a call that the player's state does not allow is an error.
        MediaHost.player().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        touch(activity.findViewById(R.id.playlist_sliding_layout).findViewById(R.id.playback_speed_seekbar), 0.75f);
        host.waitFor("the new speed", () -> playing()
                && MediaHost.player().getPlaybackParams().getSpeed() == host.settings().getInt("playback_speed", 0) / 100f);
        // Playing again at the new speed resumes within 300 ms of the paused position instead of
        // restarting.
        assertEquals(at, position(), 300);
    }

    /** How many receivers the app's local broadcast manager holds for this action. */
    private int receivers(String action) {
        // Reads LocalBroadcastManager's private mActions map, which links each action to its
        // registrations. An action with no entry counts as 0.
        Map<String, List<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(activity), "mActions");
        return actions.containsKey(action) ? actions.get(action).size() : 0;
    }

    @Test
    public void pagesLetTheirReceiversGoWhenTheScreenPausesOrIsRecreated() {
        tab(2);
        // The count taken before pause and resume must match the count after, so resuming adds no
        // second registration.
        int connect = receivers("mediaplayer-service-connect");
        host.screen.pause();
        host.screen.resume();
        host.settle();
        assertEquals(connect, receivers("mediaplayer-service-connect"));
        host.screen.recreate();
        host.settle();
        // After recreation exactly one receiver for this action remains, so the destroyed screen's
        // pages gave theirs up.
        assertEquals(1, receivers("advctrl_update_settings"));
    }

    @Test
    public void pullUpControlsOpenByDraggingTheMediaControls() {
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        View handle = activity.findViewById(R.id.mediacontrol_fragment);
        // The press starts at the horizontal centre of the panel and the vertical middle of the
        // media controls, measured from their parent's top.
        float x = panel.getWidth() / 2f, y = ((View) handle.getParent()).getTop() + handle.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Thirty moves of 10 pixels each drag the finger 300 pixels up over 300 ms before it
        // lifts, which should leave the panel expanded.
        for (int dy = 10; dy <= 300; dy += 10)
            panel.dispatchTouchEvent(MotionEvent.obtain(time, time + dy, MotionEvent.ACTION_MOVE, x, y - dy, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(time, time + 310, MotionEvent.ACTION_UP, x, y - 300, 0));
        host.settle();
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());

        // The expanded pull-up has its own speed bar and boxes, and they must work like the
        // playlist panel's.
        setSpeedAndBoxes(activity.findViewById(R.id.pullup_fragment));
    }

    /** Installs a package signed with the app's certificate or, if not, another one. */
    private void install(String packageName, boolean appCertificate) {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // The app gets a fixed signature. The other package gets either the same signature or a
        // different one, which decides whether the service treats it as one of the app's own
        // packages.
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b0c")};
        PackageInfo other = new PackageInfo();
        other.packageName = packageName;
        other.signatures = new Signature[]{new Signature(appCertificate ? "0a0b0c" : "0d0e0f")};
        packages.installPackage(other);
    }

    @Test
    public void mediaBrowserClientsBrowseThePlaylistAndPlayFromSearch() {
        MediaPlayerService service = host.service(MediaPlayerService.class);
        ComponentName component = new ComponentName(activity, MediaPlayerService.class);
        Intent bind = new Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(component);
        // Binding this intent returns the service's own binder, so the browser connects to the
        // service in the test process.
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind));
        MediaBrowser browser = new MediaBrowser(activity, component, new MediaBrowser.ConnectionCallback() {
        }, null);
        browser.connect();
        host.settle();
        assertEquals("__ROOT__", browser.getRoot());

        install("com.example.companion", true);
        install("com.example.car", false);
        // The system uid and a package signed like the app get the full root. A package with a
        // different signature and an unknown package get the empty root.
        assertEquals("__ROOT__", service.onGetRoot("android", Process.SYSTEM_UID, null).getRootId());
        assertEquals("__ROOT__", service.onGetRoot("com.example.companion", 12345, null).getRootId());
        assertEquals("__EMPTY_ROOT__", service.onGetRoot("com.example.car", 12346, null).getRootId());
        assertEquals("__EMPTY_ROOT__", service.onGetRoot("com.example.unknown", 12347, null).getRootId());

        final List<String> listed = new ArrayList<>();
        MediaBrowser.SubscriptionCallback lister = new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
                listed.add(parentId + ":");
                for (MediaBrowser.MediaItem child : children)
                    listed.add(child.getDescription().getTitle().toString());
            }
        };
        // The full root lists the playlist's two episodes in order, and the empty root lists
        // nothing. The callback records each parent id before its children.
        browser.subscribe("__ROOT__", lister);
        browser.subscribe("__EMPTY_ROOT__", lister);
        host.settle();
        assertEquals(Arrays.asList("__ROOT__:", "Orbit Notes 1", "Orbit Notes 2", "__EMPTY_ROOT__:"), listed);

        Bundle extras = new Bundle();
        extras.putString(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE);
        extras.putString(MediaStore.EXTRA_MEDIA_ARTIST, "Lena Marsh");
        MediaController.TransportControls voice =
                new MediaController(activity, browser.getSessionToken()).getTransportControls();
        // The artist's channel's newest episode; a failed search would fall back to the first.
        voice.playFromSearch("Lena Marsh", extras);
        host.waitFor("playing", PlayerFixture::playing);
        assertEquals(two, PlaylistData.getCurrentPodcast(activity));

        // A title search plays the channel's newest episode, which joins the playlist.
        int jokes = subscribe("kitchen-table.xml", "kitchen-table-2");
        // A search with no extras is treated as a title search, and the episode it plays must now
        // have a playlist id.
        voice.playFromSearch("Kitchen Table Jokes with Metapod", new Bundle());
        host.waitFor("the episode found", () -> PlaylistData.getCurrentPodcast(activity) == jokes && playing());
        assertTrue(PlaylistData.getPlIdFromEpId(jokes) > 0);

        // An album search finds the channel by its title, which the session gives as the album.
        extras.putString(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE);
        extras.putString(MediaStore.EXTRA_MEDIA_ALBUM, "Orbit Notes");
        voice.playFromSearch("the album Orbit Notes", extras);
        host.waitFor("the album's newest episode", () -> PlaylistData.getCurrentPodcast(activity) == two && playing());
    }
}
