/*
 * Robolectric tests of the download flow. Each test drives a launched MainActivity through an
 * AppHost and queues an episode by tapping its row's download icon. It then polls app state with
 * host.waitFor until the background download has run; that state is EpisodeData, PlaylistData,
 * DownloadData and DownloadMonitor. Some tests use the host's stub store, while others start their
 * own local HttpServer through feedHost so they can control the body's timing or make it fail.
 * tearDown stops the host and any server a test made.
 */
package com.daltavik.metapod;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.daltavik.metapod.UpdatesTest.openChannel;
import static com.daltavik.metapod.AppHost.page;
import static com.daltavik.metapod.UpdatesTest.setWifi;
import static com.daltavik.metapod.UpdatesTest.subscribe;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: the download queue, background downloads and the Downloads page. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private final AppHost host = new AppHost().firstRunDone();
    /**
     * Set only by feedHost, so it stays null in tests that use the stub store; a second feedHost
     * call in one test would replace it without stopping the first server.
     */
    private HttpServer slowHost;

    @After
    public void tearDown() {
        host.stop();
        // The null check covers tests that never called feedHost; stop(0) closes the server
        // without waiting for exchanges still in progress.
        if (slowHost != null)
            slowHost.stop(0);
    }

    /** Taps the download icon of the episode with this title on the Episodes page. */
    static void tapDownload(Fragment episodes, String title) {
        // Only the row views currently laid out are scanned, not every adapter item, so the
        // episode's row must be on screen.
        ListView list = (ListView) episodes.getView().findViewById(R.id.episode_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.item_title)).getText().toString())) {
                row.findViewById(R.id.download_icon).performClick();
                return;
            }
        }
        // Fails the test instead of returning quietly when no visible row carries the title.
        throw new AssertionError("no episode " + title);
    }

    private DownloadsFragment openDownloads(MainActivity activity) {
        ((Spinner) activity.findViewById(R.id.metaspinner)).setSelection(2);
        // Lets the page change finish before page(activity) reads the shown fragment.
        host.settle();
        return (DownloadsFragment) page(activity);
    }

    /**
     * Creates the test's own podcast host, serving at /feed.xml a show named name + " Show" whose one
     * episode, name + " 1", lies at /name.mp3 (lower case) with that length; returns its base URL.
     */
    private String feedHost(String name, int length) throws IOException {
        // Port 0 lets the system pick a free port and backlog 0 takes the default; the server is
        // not started here, so callers add their audio context first and then start it.
        slowHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The id is the lower-cased name, so "Slow" gives the path /slow.mp3 and the guid "slow-1"
        // that the tests pass to subscribe.
        String base = "http://127.0.0.1:" + slowHost.getAddress().getPort(), id = name.toLowerCase();
        slowHost.createContext("/feed.xml", ex -> {
            // The enclosure's length attribute is the size the feed declares; the progress test
            // asserts it as the progress bar's maximum.
            byte[] feed = ("<rss><channel><title>" + name + " Show</title><item><title>" + name + " 1</title>"
                    + "<guid>" + id + "-1</guid><pubDate>Fri, 03 May 2024 08:00:00 +0000</pubDate>"
                    + "<enclosure url=\"" + base + "/" + id + ".mp3\" length=\"" + length + "\" type=\"audio/mpeg\"/>"
                    + "</item></channel></rss>").getBytes(StandardCharsets.UTF_8);
            // Sending the exact byte count gives the feed a fixed length, so the body is complete
            // once these bytes are written.
            ex.sendResponseHeaders(200, feed.length);
            ex.getResponseBody().write(feed);
            ex.close();
        });
        return base;
    }

    private static ListView queueList(Fragment downloads) {
        return (ListView) downloads.getView().findViewById(R.id.downloads_listview);
    }

    private static void tap(ListView list, int position) {
        // Passes the row view, its position and its adapter id, as the list does for a real tap.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void queuedEpisodeDownloadsIntoTheChannelFolderAndJoinsThePlaylist() throws Exception {
        host.startStore();
        // Wi-Fi is reported on so the queued download is not held back the way it is in the
        // Wi-Fi-only test.
        setWifi(host, true);
        MainActivity activity = host.launch();
        subscribe(host, activity);
        int ep = EpisodeData.getEpisodeId("old-roads-1");

        tapDownload(openChannel(host, activity), "Old Roads 1");
        host.waitFor("the download", () -> EpisodeData.getDownloadStatus(ep) == EpisodeData.DOWNLOADED);
        // The file keeps the enclosure's file name, tone-a.mp3, inside the channel's own OldRoads
        // folder.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "Metapod/downloads/OldRoads/tone-a.mp3");
        // The saved file must match the store's source audio byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/store/data/audio/tone-a.mp3").toPath()),
                Files.readAllBytes(file.toPath()));
        // Once downloaded, the episode has a playlist row and no longer has a download queue row
        // (id 0).
        assertTrue(PlaylistData.getPlIdFromEpId(ep) > 0);
        assertEquals(0, DownloadData.getDownloadId(ep));
    }

    @Test
    public void downloadsPageShowsProgressAndThroughput() throws Exception {
        // Holds back the rest of the audio body until the test has seen partial progress on the
        // page.
        CountDownLatch release = new CountDownLatch(1);
        String base = feedHost("Slow", 65536);
        slowHost.createContext("/slow.mp3", ex -> {
            // The fixed length 65536 matches the length the feed declares.
            ex.sendResponseHeaders(200, 65536);
            try (OutputStream out = ex.getResponseBody()) {
                Thread.sleep(100); // the rate is taken over the time since the body was opened
                // Sends a quarter of the body (16384 of 65536 bytes) and flushes it, so the app
                // sees progress while the download is still open.
                out.write(new byte[16384]);
                out.flush();
                // Waits at most 15 seconds; if the test never releases the latch, the rest is sent
                // anyway.
                release.await(15, TimeUnit.SECONDS);
                // The remaining 49152 bytes complete the declared 65536.
                out.write(new byte[65536 - 16384]);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the wait cleared.
                Thread.currentThread().interrupt();
            }
        });
        slowHost.start();
        setWifi(host, true);
        MainActivity activity = host.launch();
        subscribe(host, activity, base + "/feed.xml", "slow-1");
        tapDownload(openChannel(host, activity), "Slow 1");
        DownloadsFragment downloads = openDownloads(activity);

        ListView list = queueList(downloads);
        // Only true after the first chunk has arrived and the single queue row has drawn some
        // progress.
        host.waitFor("progress shown", () -> list.getChildCount() == 1
                && ((ProgressBar) list.getChildAt(0).findViewById(R.id.download_progress_bar)).getProgress() > 0);
        assertEquals(65536, ((ProgressBar) list.getChildAt(0).findViewById(R.id.download_progress_bar)).getMax());
        assertEquals("Slow 1", ((TextView) list.getChildAt(0).findViewById(R.id.download_item_title)).getText().toString());
        // The throughput graph's series gets a value above zero only after bytes have arrived over
        // measured time.
        host.waitFor("the rate graphed", () -> downloads.series.getHighestValueY() > 0);

        // Releasing the server lets the download finish, after which the finished item leaves the
        // queue.
        release.countDown();
        host.waitFor("the queue emptied", () -> list.getCount() == 0);
    }

    @Test
    public void failedDownloadsStayUndownloadedAndOffThePlaylist() throws Exception {
        // Counts the requests; each request's index picks the failure that the handler serves.
        AtomicInteger requests = new AtomicInteger();
        String base = feedHost("Fail", 100);
        slowHost.createContext("/fail.mp3", ex -> { // each attempt fails its own way
            int attempt = requests.getAndIncrement();
            // The second request gets an HTTP 500 with no body.
            if (attempt == 1) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
                return;
            }
            // A length of 0 makes the server send a chunked body of unknown length; on later
            // requests the handler throws before closing, so that body never completes.
            ex.sendResponseHeaders(200, attempt == 0 ? 100 : 0); // later: no length, and the body breaks off
            ex.getResponseBody().write(new byte[100]);
            ex.getResponseBody().flush();
            if (attempt > 0)
                throw new IOException("cut off");
            ex.close();
        });
        slowHost.start();
        setWifi(host, true);
        MainActivity activity = host.launch();
        subscribe(host, activity, base + "/feed.xml", "fail-1");
        int ep = EpisodeData.getEpisodeId("fail-1");
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "Metapod/downloads/FailShow");
        // Creating a plain file at the channel folder's path keeps the app from making the folder,
        // which fails the first attempt even though its body arrives whole; both calls must return
        // true.
        assertTrue(folder.getParentFile().mkdirs() && folder.createNewFile()); // a file where the folder goes

        tapDownload(openChannel(host, activity), "Fail 1");
        // The three labels follow the handler's request indexes 0, 1 and 2.
        for (String attempt : new String[]{"folder blocked", "HTTP 500", "body cut off"}) {
            // Each round waits for one more request than has been seen so far and for the monitor
            // to be idle again.
            int tried = requests.get() + 1;
            host.waitFor(attempt, () -> requests.get() >= tried && !DownloadMonitor.getInstance().download_in_progress);
            // After every failed attempt, the episode must be neither marked downloaded nor placed
            // on the playlist.
            assertNotEquals(attempt, EpisodeData.DOWNLOADED, EpisodeData.getDownloadStatus(ep));
            assertEquals(attempt, 0, PlaylistData.getPlIdFromEpId(ep));
            // Removes the blocking file after the first round, so the later attempts can get past
            // the folder.
            folder.delete();
        }
    }

    @Test
    public void tapRemovesAnItemAskingFirstAndClearAllEmptiesTheQueue() {
        host.startStore();
        MainActivity activity = host.launch();
        subscribe(host, activity);
        // Adds episodes 3 to 5 to the store's feed, so the refresh below finds three new episodes
        // that end up in the queue.
        for (int i = 3; i <= 5; i++)
            host.store.addItem("old-roads.xml", "old-roads-" + i, "Old Roads " + i, "tone-a.mp3");
        shadowOf(activity).clickMenuItem(R.id.refresh_podcast);
        // Waits only for episode 3's queue row; the count of three is checked once the page is
        // open.
        host.waitFor("three queued", () -> DownloadData.getDownloadId(EpisodeData.getEpisodeId("old-roads-3")) > 0);
        DownloadsFragment downloads = openDownloads(activity);
        ListView list = queueList(downloads);
        assertEquals(3, list.getCount());

        // The first tap on a row asks for confirmation in a dialog.
        tap(list, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Ticks the dialog's checkbox before confirming; the next tap removes an item with no new
        // dialog.
        dialog.findViewById(R.id.checkbox).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(2, list.getCount());

        tap(list, 0);
        host.settle();
        // No new dialog was shown, since the latest dialog is still the first one, yet the second
        // tap removed an item.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, list.getCount());

        shadowOf(activity).clickMenuItem(R.id.clear_all_downloads);
        host.settle();
        assertEquals(0, list.getCount());
    }

    @Test
    public void wifiOnlyDownloadsWaitUntilTheBypassIsTickedForAMinute() {
        host.startStore();
        MainActivity activity = host.launch();
        subscribe(host, activity);
        int ep = EpisodeData.getEpisodeId("old-roads-1");
        tapDownload(openChannel(host, activity), "Old Roads 1");
        DownloadsFragment downloads = openDownloads(activity);

        // Wi-Fi was never reported on, so even after 20 simulated seconds the download stays
        // pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        host.settle();
        assertEquals(EpisodeData.DOWNLOAD_PENDING, EpisodeData.getDownloadStatus(ep));

        CheckBox bypass = (CheckBox) downloads.getView().findViewById(R.id.wifibypass);
        bypass.performClick();
        host.waitFor("the download", () -> EpisodeData.getDownloadStatus(ep) == EpisodeData.DOWNLOADED);
        // After 60 more simulated seconds, the bypass must have unticked itself and stored false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(bypass.isChecked());
        // The default of true makes the assertion fail if the preference was never written.
        assertFalse(host.settings().getBoolean("wifi_bypass_enabled", true));
    }
}
