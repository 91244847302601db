/*
 * Launches MainActivity with the first run marked done and changes pages through the metaspinner,
 * settling after each choice and checking which fragment page() reports. The second test first
 * subscribes to a feed and opens its channel, using PodcastsPageTest's helpers.
 */
package com.daltavik.metapod;

import android.support.v4.app.Fragment;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.daltavik.metapod.AppHost.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J2: the action-bar spinner opens the pages, the last one chosen opens on the next start, and
 * both Podcasts and Back lead from the Episodes page to the podcasts page.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * firstRunDone() keeps the wizard dialogs from appearing at launch.
     */
    private final AppHost host = new AppHost().firstRunDone();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void spinnerOpensEachPageAndTheLastOneReopens() {
        MainActivity activity = host.launch();
        Spinner spinner = (Spinner) activity.findViewById(R.id.metaspinner);
        Class<?>[] pages = {PodcastGridFragment.class, SubscribeFragment.class,
                DownloadsFragment.class, NowPlayingFragment.class};
        // Position i of the spinner opens pages[i]. The loop ends on index 3, Now Playing, which
        // is the value last_nav_item is expected to hold.
        for (int i = 1; i < pages.length; i++) {
            spinner.setSelection(i);
            host.settle();
            assertTrue(pages[i].isInstance(page(activity)));
        }
        assertEquals(3, host.settings().getInt("last_nav_item", 0));
        // A second launch on the same host opens the stored page.
        assertTrue(page(host.launch()) instanceof NowPlayingFragment);
    }

    @Test
    public void podcastsChoiceAndBackLeaveTheEpisodesPage() {
        host.startStore();
        MainActivity activity = host.launch();
        PodcastsPageTest.subscribe(host, activity, "orbit-notes.xml", null);
        PodcastsPageTest.openFirstChannel(host, activity);
        ((Spinner) activity.findViewById(R.id.metaspinner)).setSelection(0);
        host.settle();
        assertTrue(page(activity) instanceof PodcastGridFragment);
        PodcastsPageTest.openFirstChannel(host, activity);
        activity.onBackPressed();
        host.settle();
        assertTrue(page(activity) instanceof PodcastGridFragment);
    }
}
