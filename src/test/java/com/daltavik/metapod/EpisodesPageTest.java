/*
 * Robolectric tests of a channel's Episodes page. Each test calls open, which starts the stub
 * store and launches MainActivity. It then subscribes through PodcastsPageTest.subscribe and taps
 * the first channel to reach the page, keeping the activity that view, list and titles read from.
 * Changes in the sliding control panel go through inPanel, which expands the panel, makes the
 * change and collapses it again, because closing the panel is what refreshes the list. Assertions
 * read the visible rows and the app's data classes.
 */
package com.daltavik.metapod;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J4: a channel's Episodes page, its row actions, search, sort, filters and overrides. */
@RunWith(RobolectricTestRunner.class)
public class EpisodesPageTest {

    private final AppHost host = new AppHost().firstRunDone();
    /**
     * Null until open runs; view, list and every helper built on them need it set.
     */
    private MainActivity activity;

    @After
    public void tearDown() {
        host.stop();
    }

    /** Starts the app, subscribes to the feed and opens its Episodes page; returns the channel. */
    private int open(String feed, String xml) {
        host.startStore();
        activity = host.launch();
        PodcastsPageTest.subscribe(host, activity, feed, xml);
        return PodcastsPageTest.openFirstChannel(host, activity);
    }

    private <T extends View> T view(int id) {
        // The cast to T is unchecked, so a view of the wrong type only fails where the caller
        // assigns or uses it.
        return activity.findViewById(id);
    }

    private ListView list() {
        return view(R.id.episode_listview);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Reads only the row views currently laid out, so titles lists what is on screen, not
        // every adapter item.
        for (int i = 0; i < list().getChildCount(); i++)
            titles.add(text(list().getChildAt(i), R.id.item_title));
        return titles;
    }

    /** Taps a row, which shows its actions, and returns it. */
    private View tapRow(int position) {
        View row = list().getChildAt(position);
        list().performItemClick(row, position, list().getItemIdAtPosition(position));
        return row;
    }

    /** The page's control panel slides as it is drawn: draws frames until it has slid. */
    private void slide(PanelState state) {
        SlidingUpPanelLayout panel = view(R.id.sliding_layout2);
        // The 1x1 bitmap only gives the draw calls a target; its pixels are never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        panel.setPanelState(state);
        host.waitFor("the panel to slide", () -> {
            // Each poll draws the whole window once, which moves the slide a step closer to the
            // requested state.
            activity.getWindow().getDecorView().draw(canvas);
            return panel.getPanelState() == state;
        });
        host.settle();
    }

    /** Opens the control panel, makes the change and closes the panel, which refreshes the list. */
    private void inPanel(Runnable change) {
        slide(PanelState.EXPANDED);
        change.run();
        // Lets the change's own work run while the panel is still open, before closing it
        // refreshes the list.
        host.settle();
        slide(PanelState.COLLAPSED);
    }

    @Test
    public void episodesPageListsActsSearchesSortsMarksAndUpdates() throws IOException {
        // Passing null for the feed text makes the subscription fetch orbit-notes.xml from the
        // store.
        int channel = open("orbit-notes.xml", null);
        // The newest episode comes first.
        assertEquals(Arrays.asList("Orbit Notes 2", "Orbit Notes 1"), titles());
        View row = list().getChildAt(0);
        assertEquals("Episode 2 of Orbit Notes.", text(row, R.id.item_summary));
        assertEquals("01/05/2024", text(row, R.id.pub_date_textview));
        // An unplayed episode's playback-state image is hidden.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.item_playback_state_image).getVisibility());

        // Search narrows the list; the results bar's button clears it.
        inPanel(() -> {
            ((EditText) view(R.id.episodeSearchEditText)).setText("Notes 1");
            view(R.id.episodeSearchButton).performClick();
        });
        assertEquals(Arrays.asList("Orbit Notes 1"), titles());
        // The results bar's button drops the search, so both episodes return.
        view(R.id.episodeSearchResultsButton).performClick();
        host.settle();
        assertEquals(2, list().getChildCount());

        inPanel(() -> ((Spinner) view(R.id.sortBySpinner)).setSelection(1));      // title, A to Z
        assertEquals(Arrays.asList("Orbit Notes 1", "Orbit Notes 2"), titles());
        inPanel(() -> ((Spinner) view(R.id.orderBySpinner)).setSelection(1));     // Z to A
        assertEquals(Arrays.asList("Orbit Notes 2", "Orbit Notes 1"), titles());

        // Row actions: add to the playlist, download, and delete a downloaded file.
        int newest = (int) list().getItemIdAtPosition(0);
        // Adapter item ids are episode ids, which is how they are passed to EpisodeData and
        // PlaylistData.
        int oldest = (int) list().getItemIdAtPosition(1);
        // Creates an empty file at the oldest episode's download path, so that row's delete action
        // has a file to act on.
        File file = new File(EpisodeData.getEpisodePath(oldest, false));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        tapRow(0).findViewById(R.id.add_icon).performClick();
        assertTrue(PlaylistData.getPlIdFromEpId(newest) > 0);
        View delete = tapRow(1).findViewById(R.id.delete_icon);
        // The delete icon is enabled because a file exists for that episode.
        assertTrue(delete.isEnabled());
        delete.performClick();
        host.waitFor("the file to go", () -> !file.exists());

        // The listen-to button asks for confirmation first; confirming marks both episodes as
        // complete, and the row then shows its playback-state image.
        view(R.id.listenToButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(EpisodeData.PLAYBACK_COMPLETE, EpisodeData.getPlaybackState(newest));
        assertEquals(EpisodeData.PLAYBACK_COMPLETE, EpisodeData.getPlaybackState(oldest));
        assertEquals(View.VISIBLE,
                list().getChildAt(0).findViewById(R.id.item_playback_state_image).getVisibility());

        // A pull-down on the Episodes page starts an update, just as on the podcasts page.
        PodcastsPageTest.pullDown(view(R.id.episodelist_swipe_refresh_layout));
        assertEquals("Update started...", ShadowToast.getTextOfLatestToast());

        // Queues the newest episode, and the Downloads page then shows a single item.
        tapRow(0).findViewById(R.id.download_icon).performClick();
        ((Spinner) view(R.id.metaspinner)).setSelection(2);
        host.settle();
        ListView downloads = view(R.id.downloads_listview);
        assertEquals(1, downloads.getCount());
        // Download list ids are download ids, so DownloadData maps the item back to its episode.
        assertEquals(newest, DownloadData.getEpisodeId((int) downloads.getItemIdAtPosition(0)));
    }

    /** A feed of two episodes, the second with no date. */
    private static final String DATED_AND_UNDATED = "<rss version=\"2.0\"><channel><title>Two</title>"
            + "<item><title>Dated</title><guid>dated</guid>"
            + "<pubDate>Wed, 01 May 2024 08:00:00 +0000</pubDate></item>"
            + "<item><title>Undated</title><guid>undated</guid></item></channel></rss>";

    @Test
    public void rowsKeepTheirDatesAndEachFilterHidesItsOwnKind() {
        // The feed text is passed in, so the subscription uses it rather than a store file.
        open("two.xml", DATED_AND_UNDATED);
        assertEquals(Arrays.asList("Dated", "Undated"), titles());
        // The list recycles row views: one that showed no date shows the next row's date.
        View recycled = list().getAdapter().getView(1, null, list());
        // A row built fresh for the undated episode hides its date.
        assertEquals(View.INVISIBLE, recycled.findViewById(R.id.pub_date_textview).getVisibility());
        // Reusing that view for the dated row must make the date visible again.
        list().getAdapter().getView(0, recycled, list());
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.pub_date_textview).getVisibility());

        int dated = (int) list().getItemIdAtPosition(0);
        // Marks only the dated episode as listened to and downloaded, so each filter below hides
        // or keeps it alone.
        EpisodeData.setPlaybackState(dated, EpisodeData.PLAYBACK_COMPLETE);
        EpisodeData.setDownloadStatus(activity, dated, EpisodeData.DOWNLOADED);
        CheckBox listened = view(R.id.listenedToCheckBox);
        CheckBox downloaded = view(R.id.showDownloadedCheckbox);
        inPanel(() -> listened.setChecked(true));       // the channel has no filter row yet
        assertEquals(Arrays.asList("Undated"), titles());
        // One panel visit switches the filters, so the list is refreshed once, with only the
        // downloaded filter set.
        inPanel(() -> {
            listened.setChecked(false);
            downloaded.setChecked(true);
        });
        assertEquals(Arrays.asList("Dated"), titles());
    }

    @Test
    public void channelOverridesAreStoredAndShownAgain() {
        int channel = open("orbit-notes.xml", null);
        Spinner priority = view(R.id.podcastPrioritySpinner);
        assertEquals("Medium", priority.getSelectedItem());             // a new channel's
        ((CheckBox) view(R.id.overrideCheckBox)).setChecked(true);
        ((CheckBox) view(R.id.autoDelcheckBox)).setChecked(false);
        ((CheckBox) view(R.id.autoDownloadcheckBox)).setChecked(false);
        priority.setSelection(2);                                       // High
        ((Spinner) view(R.id.autoPruneSpinner)).setSelection(2);        // Keep 3
        // Lets the override changes be written before the stored priority and prune count are
        // read.
        host.settle();
        // Choosing High stores the HIGH_PRIORITY value, and Keep 3 stores a prune count of 3.
        assertEquals(ChannelData.HIGH_PRIORITY.intValue(), ChannelData.getChannelPriority(channel));
        assertEquals(3, ChannelData.getChannelPrune(channel));

        // Leaving the page and opening the channel again makes it show the stored settings rather
        // than the ones just set in the views.
        activity.onBackPressed();
        host.settle();
        PodcastsPageTest.openFirstChannel(host, activity);
        assertTrue(((CheckBox) view(R.id.overrideCheckBox)).isChecked());
        // The prune spinner is shown because the override box is ticked again.
        assertEquals(View.VISIBLE, view(R.id.autoPruneSpinner).getVisibility());
        assertFalse(((CheckBox) view(R.id.autoDelcheckBox)).isChecked());
        assertFalse(((CheckBox) view(R.id.autoDownloadcheckBox)).isChecked());
        assertEquals("High", ((Spinner) view(R.id.podcastPrioritySpinner)).getSelectedItem());
        assertEquals("Keep 3", ((Spinner) view(R.id.autoPruneSpinner)).getSelectedItem());
        assertEquals(3, ChannelData.getChannelPrune(channel));
    }
}
