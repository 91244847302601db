package com.daltavik.metapod;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import static com.daltavik.metapod.AppHost.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: updates (all, one, scheduled by MetapodService) store, announce and queue new episodes. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {

    private final AppHost host = new AppHost().firstRunDone();

    @After
    public void tearDown() {
        host.stop();
    }

    /** Subscribes to the store's Old Roads feed as the Rss tab does. */
    static void subscribe(AppHost host, MainActivity activity) {
        subscribe(host, activity, host.store.getBaseUrl() + "/feeds/old-roads.xml", "old-roads-1");
    }

    static void subscribe(AppHost host, MainActivity activity, String feedUrl, String guid) {
        new SubscribeTask(activity, activity, null, feedUrl, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        host.waitFor("the subscription", () -> EpisodeData.getEpisodeId(guid) > 0);
        host.settle();
    }

    /** Taps the channel on the podcasts page, which opens its Episodes page. */
    static Fragment openChannel(AppHost host, MainActivity activity) {
        GridView grid = (GridView) page(activity).getView().findViewById(R.id.podcast_gridview);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        host.settle();
        return page(activity);
    }

    static void setWifi(AppHost host, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The pull-down gesture ends in the layout calling its refresh listener. */
    private static void pullDown(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private String latestNotificationText() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.settle();
    }

    @Test
    public void updateAllFromMenuStoresAnnouncesAndQueuesNewEpisode() {
        host.startStore();
        MainActivity activity = host.launch();
        subscribe(host, activity);
        host.store.addItem("old-roads.xml", "old-roads-3", "Old Roads 3", "tone-a.mp3");

        shadowOf(activity).clickMenuItem(R.id.refresh_podcast);
        host.waitFor("the new episode queued", () -> DownloadData.getDownloadId(EpisodeData.getEpisodeId("old-roads-3")) > 0);
        assertEquals("New episode: Old Roads:Old Roads 3", latestNotificationText());
    }

    @Test
    public void updateOneFromEpisodesPullDownAddsNewEpisodeToPlaylist() throws Exception {
        host.startStore();
        host.settings().edit().putBoolean("auto_download_key", false).commit();
        MainActivity activity = host.launch();
        subscribe(host, activity);
        Fragment episodes = openChannel(host, activity);
        host.store.addItem("old-roads.xml", "old-roads-3", "Old Roads 3", "tone-a.mp3");

        pullDown((SwipeRefreshLayout) episodes.getView().findViewById(R.id.episodelist_swipe_refresh_layout));
        host.waitFor("the update toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("complete"));
        int ep = EpisodeData.getEpisodeId("old-roads-3");
        assertTrue(PlaylistData.getPlIdFromEpId(ep) > 0);
        assertEquals(0, DownloadData.getDownloadId(ep));
    }

    @Test
    public void pruneKeepsTheChannelsNewestDownloads() {
        host.startStore();
        host.settings().edit().putInt("auto_prune", 1).commit();
        setWifi(host, true);
        MainActivity activity = host.launch();
        subscribe(host, activity);
        Fragment episodes = openChannel(host, activity);
        int older = EpisodeData.getEpisodeId("old-roads-1"), newer = EpisodeData.getEpisodeId("old-roads-2");
        String olderFile = EpisodeData.getEpisodePath(older, false);

        DownloadsTest.tapDownload(episodes, "Old Roads 1");
        host.waitFor("the older download", () -> new File(olderFile).exists()
                && EpisodeData.getDownloadStatus(older) == EpisodeData.DOWNLOADED);
        DownloadsTest.tapDownload(episodes, "Old Roads 2");
        host.waitFor("the newer download", () -> EpisodeData.getDownloadStatus(newer) == EpisodeData.DOWNLOADED);
        host.waitFor("the older one pruned", () -> !new File(olderFile).exists()
                && EpisodeData.getDownloadStatus(older) == EpisodeData.NOT_DOWNLOADED);
        assertEquals(1, ChannelData.getDownloadedCount(ChannelData.getChanIdList()[0]));
    }

    /** The new episode arrives only once the service's next update falls due. */
    private void expectScheduledUpdate(int quietSeconds, int dueSeconds) {
        MainActivity activity = host.launch();
        subscribe(host, activity);
        host.store.addItem("old-roads.xml", "old-roads-3", "Old Roads 3", "tone-a.mp3");

        idle(quietSeconds);
        assertEquals(0, EpisodeData.getEpisodeId("old-roads-3"));
        idle(dueSeconds - quietSeconds);
        host.waitFor("the scheduled update", () -> EpisodeData.getEpisodeId("old-roads-3") > 0);
    }

    @Test
    public void serviceUpdatesEveryPeriod() {
        host.startStore();
        host.settings().edit().putLong("update_periodic_time_key", 120).commit();
        expectScheduledUpdate(110, 120);
    }

    @Test
    public void serviceUpdatesDailyAtTheSetTime() {
        host.startStore();
        Calendar now = Calendar.getInstance();
        long inTenMinutes = (now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + 600) % 86400;
        host.settings().edit().putInt("update_mode_key", 2).putLong("update_time_key", inTenMinutes).commit();
        expectScheduledUpdate(480, 600);
    }

    @Test
    public void serviceSkipsUpdatesWithoutWifiOrCharging() {
        host.startStore();
        host.settings().edit().putLong("update_periodic_time_key", 120)
                .putBoolean("update_only_on_wifi_key", true).commit();
        MainActivity activity = host.launch();
        subscribe(host, activity);
        host.store.addItem("old-roads.xml", "old-roads-3", "Old Roads 3", "tone-a.mp3");

        idle(120);
        assertEquals(0, EpisodeData.getEpisodeId("old-roads-3"));
        setWifi(host, true);
        idle(120);
        host.waitFor("the update on wifi", () -> EpisodeData.getEpisodeId("old-roads-3") > 0);

        host.settings().edit().putBoolean("update_only_while_charging_key", true).commit();
        host.store.addItem("old-roads.xml", "old-roads-4", "Old Roads 4", "tone-b.mp3");
        idle(120);
        assertEquals(0, EpisodeData.getEpisodeId("old-roads-4"));
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        idle(120);
        host.waitFor("the update while charging", () -> EpisodeData.getEpisodeId("old-roads-4") > 0);
    }

    @Test
    public void feedLoginGoesToNoOtherHost() throws Exception {
        AtomicReference<String> sent = new AtomicReference<>();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            sent.set(ex.getRequestHeaders().getFirst("Authorization"));
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"other\"");
            ex.sendResponseHeaders(401, -1);
            ex.close();
        });
        HttpServer feedHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feedHost.createContext("/", ex -> {
            ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + other.getAddress().getPort() + "/feed.xml");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        other.start();
        feedHost.start();
        try {
            Updater.getXmlFeed(new URL("http://127.0.0.1:" + feedHost.getAddress().getPort() + "/feed.xml"), "listener", "secret");
            assertNull(sent.get());
        } finally {
            other.stop(0);
            feedHost.stop(0);
            Authenticator.setDefault(null);
        }
    }

    @Test
    public void feedCutOffMidBodyReadsAsNoFeed() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                    s.getInputStream().read(new byte[4096]);
                    out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\n<rss>")
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            }).start();
            assertNull(Updater.getXmlFeed(new URL("http://127.0.0.1:" + server.getLocalPort() + "/feed.xml"), null, null));
        }
    }
}
