package com.daltavik.metapod;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.preference.ListPreference;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import static com.daltavik.metapod.AppHost.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: the podcasts page in the layout the setting names, its empty page and its channel actions. */
@RunWith(RobolectricTestRunner.class)
public class PodcastsPageTest {

    private final AppHost host = new AppHost().firstRunDone();

    @After
    public void tearDown() {
        host.stop();
    }

    /** Subscribes to a store feed (or to the given feed text) as the Rss and Search tabs do. */
    static void subscribe(AppHost host, MainActivity activity, String feed, String xml) {
        SubscribeTask task = new SubscribeTask(activity, activity, xml,
                host.store.getBaseUrl() + "/feeds/" + feed, 0);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        host.waitFor("subscription to " + feed, () -> task.getStatus() == AsyncTask.Status.FINISHED);
        host.settle();
    }

    static int channelCount() {
        Cursor cursor = ChannelData.getChannelCursor();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Taps the first channel of the podcasts page shown and returns the channel's id. */
    static int openFirstChannel(AppHost host, MainActivity activity) {
        AbsListView channels = (AbsListView) page(activity).getView().findViewById(
                page(activity) instanceof PodcastFragment ? R.id.podcast_listview : R.id.podcast_gridview);
        long id = channels.getItemIdAtPosition(0);
        channels.performItemClick(channels.getChildAt(0), 0, id);
        host.settle();
        assertEquals((int) id, ((EpisodesFragment) page(activity)).chan_id);
        return (int) id;
    }

    /** Pulls down: the widget calls this listener when its spinner animation, never drawn here, ends. */
    static void pullDown(View swipeRefreshLayout) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipeRefreshLayout, "mListener"))
                .onRefresh();
    }

    /** How many receivers the app's local broadcasts of this action reach. */
    static int receivers(AppHost host, String action) {
        Map<String, List<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(host.app), "mActions");
        return actions.containsKey(action) ? actions.get(action).size() : 0;
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void podcastsPageShowsOpensRefreshesAndDeletesChannels() {
        host.startStore();
        MainActivity activity = host.launch();
        View empty = activity.findViewById(R.id.podcast_empty_layout);
        assertEquals(View.VISIBLE, empty.getVisibility());
        activity.findViewById(R.id.navigate_to_top10_button).performClick();
        host.settle();
        assertTrue(page(activity) instanceof SubscribeFragment);

        ((Spinner) activity.findViewById(R.id.metaspinner)).setSelection(0);
        host.settle();
        empty = activity.findViewById(R.id.podcast_empty_layout);
        subscribe(host, activity, "orbit-notes.xml", null);
        // The first channel arriving while the page is open replaces the empty page with the grid.
        assertEquals(View.INVISIBLE, empty.getVisibility());
        AbsListView grid = (AbsListView) activity.findViewById(R.id.podcast_gridview);
        ImageView art = (ImageView) grid.getChildAt(0).findViewById(R.id.grid_item_image);
        // The channel's artwork, decoded from its image file, not the placeholder picture.
        host.waitFor("the channel's artwork", () -> art.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) art.getDrawable()).getBitmap();
        assertEquals(BitmapFactory.decodeFile("stubs/store/data/art/orbit-notes.png").getPixel(85, 85),
                shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        openFirstChannel(host, activity);
        activity.onBackPressed();
        host.settle();
        // The pages left behind listen no more: only the grid shown does.
        assertEquals(1, receivers(host, "update-podcast-list"));
        assertEquals(0, receivers(host, "episode-fragment-controls"));

        shadowOf(activity).clickMenuItem(R.id.refresh_podcast);
        assertEquals("Update started...", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        pullDown(activity.findViewById(R.id.podcastgrid_swipe_refresh_layout));
        assertEquals("Update started...", ShadowToast.getTextOfLatestToast());

        grid = (AbsListView) activity.findViewById(R.id.podcast_gridview);
        int channel = (int) grid.getItemIdAtPosition(0);
        grid.setItemChecked(0, true);           // what a long press does: starts the selection
        host.settle();
        findText(activity.getWindow().getDecorView(), "Delete").performClick();
        host.waitFor("the channel to go", () -> channelCount() == 0);
        host.settle();
        assertEquals(0, EpisodeData.getEpisodeCursor(channel, null).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.podcast_empty_layout).getVisibility());
    }

    @Test
    public void podcastsPageFollowsTheLayoutSetting() {
        host.startStore();
        host.settings().edit().putInt("podcast_layout_id_key", 3).putBoolean("dark_theme_enabled", true).commit();
        MainActivity activity = host.launch();
        assertTrue(page(activity) instanceof PodcastAsymGridFragment);
        subscribe(host, activity, "orbit-notes.xml", null);
        openFirstChannel(host, activity);
        activity.onBackPressed();
        host.settle();
        assertTrue(page(activity) instanceof PodcastAsymGridFragment);

        // Settings: choose "List" in the layout list; coming back shows it.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        UserSettingsActivity settings =
                Robolectric.buildActivity(UserSettingsActivity.class, intent).setup().get();
        ListPreference layout = (ListPreference) settings.findPreference("podcast_layout_id_key");
        // Choosing "List" in the preference's dialog hands its value to this listener.
        layout.getOnPreferenceChangeListener().onPreferenceChange(layout, "1");
        settings.finish();
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        host.settle();
        assertTrue(page(activity) instanceof PodcastFragment);
        // The rows take the page's dark theme: light titles.
        TextView title = (TextView) activity.findViewById(R.id.channel_title);
        assertTrue(Color.luminance(title.getCurrentTextColor()) > 0.5f);
        openFirstChannel(host, activity);
        activity.onBackPressed();
        host.settle();
        assertTrue(page(activity) instanceof PodcastFragment);
        // Back brings the list's own menu item back; leaving the page leaves no listener behind.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNotNull(menu.findItem(R.id.refresh_podcast));
        Spinner pages = (Spinner) activity.findViewById(R.id.metaspinner);
        pages.setSelection(2);
        host.settle();
        pages.setSelection(0);
        host.settle();
        assertEquals(1, receivers(host, "update-podcast-list"));
    }
}
