/*
 * Exercises the Subscribe page's four tabs against a store server started for each test, with the
 * app launched and its page spinner set to the Subscribe entry. Helpers move the ViewPager to a
 * tab and return its fragment, open a list row's dialog and press Subscribe, and read channel ids
 * and episode counts from the database by feed URL. Because results arrive asynchronously, tests
 * use host.waitFor on the database, adapters or toasts. The JDK's remembered HTTP logins are
 * cleared before and after each test, so a protected feed's login cannot carry over.
 */
package com.daltavik.metapod;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltavik.metapod.store.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J5-J8: the Subscribe page's Top, Browse, Search and feed-URL tabs against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

    /**
     * A new host for each test instance; setUp starts its store server and launches the app
     * against it.
     */
    private final AppHost host = new AppHost().firstRunDone();
    private StoreServer store;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Cleared before the store starts, so no login from an earlier test in the same JVM is
        // sent to it.
        forgetHttpLogins();
        store = host.startStore();
        activity = host.launch();
        ((Spinner) activity.findViewById(R.id.metaspinner)).setSelection(1, false);
        // Position 1 of the page spinner is the Subscribe page; false turns off animation, and
        // settling lets the page's fragment attach before tab() looks for it.
        host.settle();
    }

    @After
    public void tearDown() {
        // The store is stopped first, and the logins are then cleared again so the next test class
        // starts without them too.
        host.stop();
        forgetHttpLogins();
    }

    /**
     * As in a new process: no default authenticator and no logins remembered by the JDK's HTTP
     * client (which would otherwise send them unasked). Needs the package exported (pom argLine).
     */
    private static void forgetHttpLogins() {
        // Reflection is needed because AuthCacheValue.setAuthCache is in an internal JDK package;
        // the credential cache is swapped for a new, empty AuthCacheImpl.
        Authenticator.setDefault(null);
        try {
            String pkg = "sun.net.www.protocol.http.";
            Class.forName(pkg + "AuthCacheValue").getMethod("setAuthCache", Class.forName(pkg + "AuthCache"))
                    .invoke(null, Class.forName(pkg + "AuthCacheImpl").getConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, such as the package not being opened, stops the test rather
            // than letting it run with stale logins.
            throw new AssertionError(e);
        }
    }

    /** Shows the Subscribe page's tab at position and returns its fragment. */
    private <T extends Fragment> T tab(int position, Class<T> cls) {
        // The Subscribe page fragment sits in main_container, and its ViewPager holds the four
        // tabs as child fragments.
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        ((ViewPager) page.getView().findViewById(R.id.viewpager)).setCurrentItem(position, false);
        // Switching without a smooth scroll and then settling lets the pager create the tab's
        // fragment and view before the search below.
        host.settle();
        for (Fragment f : page.getChildFragmentManager().getFragments())
            if (cls.isInstance(f))
                return cls.cast(f);
        // If no child fragment has that class, the tab was never created.
        throw new AssertionError("no tab " + cls.getSimpleName());
    }

    private static String topTitle(ListView list, int position) {
        // Top and Browse rows are TopPodcastModel objects, and their title is compared with the
        // dialog's title.
        return ((TopPodcastModel) list.getAdapter().getItem(position)).title;
    }

    private int channelId(String feedFile) {
        // Reuses count with select _id, so the result is the channel's id, or 0 when no channel
        // has that feed URL.
        return count("select _id from channel_info where feed_url = ?", feedFile);
    }

    private int episodes(String feedFile) {
        // Counts the episode rows of the channel whose feed URL is the server's URL for that file,
        // e.g. 2 once kitchen-table.xml is subscribed.
        return count("select count(*) from episode_info e join channel_info c on e.chan_id = c._id"
                + " where c.feed_url = ?", feedFile);
    }

    /** The first column of the query's first row for the stand-in's feeds/feedFile, 0 if none. */
    private int count(String query, String feedFile) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (Cursor c = db.rawQuery(query, new String[]{feedUrl(feedFile)})) {
            // Returns 0 when the query has no row.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            // closeDatabase pairs each openDatabase, even when the query throws.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    private String feedUrl(String feedFile) {
        return store.getBaseUrl() + "/feeds/" + feedFile;
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /** Opens the row's dialog, presses Subscribe and waits for the feed's channel and episodes. */
    private void subscribeFromList(ListView list, int position, String feedFile) {
        shadowOf(list).performItemClick(position);
        host.settle();
        // Checks that the dialog opened for this row belongs to the same podcast the row shows.
        assertEquals(topTitle(list, position), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // Each feed on the server starts with two items, so a count of 2 means the subscription is
        // complete.
        host.waitFor("subscribed to " + feedFile, () -> episodes(feedFile) == 2);
    }

    @Test
    public void topListsTheStoresTopPodcastsAndSubscribesToOne() {
        ListView list = (ListView) tab(0, SubscribeFragmentTopTab.class).getView().findViewById(R.id.search_listView);
        host.waitFor("top list", () -> list.getAdapter() != null);
        // Six entries in the store's top chart, in chart order.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Orbit Notes", topTitle(list, 0));
        assertEquals("Kitchen Table Jokes", topTitle(list, 1));
        subscribeFromList(list, 1, "kitchen-table.xml");
        host.settle();

        ((Spinner) activity.findViewById(R.id.metaspinner)).setSelection(0, false);
        host.settle();
        // Back on page 0, the podcast grid lists the new subscription as its only row.
        GridView grid = (GridView) activity.findViewById(R.id.podcast_gridview);
        assertEquals(1, grid.getAdapter().getCount());
        Cursor row = (Cursor) grid.getAdapter().getItem(0);
        // The grid's adapter is cursor-based, and its title column holds the feed's title.
        assertEquals("Kitchen Table Jokes", row.getString(row.getColumnIndexOrThrow("title")));
    }

    @Test
    public void topListShowsEachPodcastOnceWhenItsViewIsMadeAgain() {
        tab(0, SubscribeFragmentTopTab.class);
        host.settle();
        // Going to the feed-URL tab and back makes the Top tab's view again; the list must then
        // hold six rows, not the first load's rows plus a second load.
        tab(3, SubscribeFragmentRssTab.class);
        ListView list = (ListView) tab(0, SubscribeFragmentTopTab.class).getView().findViewById(R.id.search_listView);
        host.waitFor("top list", () -> list.getAdapter() != null);
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void aChartEntryWithoutASummaryIsLeftOutAndEveryOtherRowKeepsItsOwnPodcast() {
        // The server leaves the summary out of orbit-notes' chart entry, so that podcast must drop
        // out of Top rather than shift the rows after it.
        store.dropSummary("orbit-notes.xml");
        tab(3, SubscribeFragmentRssTab.class); // the Top and Browse views are made again
        ListView top = (ListView) tab(0, SubscribeFragmentTopTab.class).getView().findViewById(R.id.search_listView);
        host.waitFor("top list", () -> top.getAdapter() != null);
        // Five rows remain, so row 0 is now Kitchen Table Jokes, and subscribing from it must
        // fetch kitchen-table.xml, not orbit-notes.
        assertEquals(5, top.getAdapter().getCount());
        subscribeFromList(top, 0, "kitchen-table.xml");

        ListView science = (ListView) tab(1, SubscribeFragmentBrowseTab.class).getView().findViewById(R.id.browse_listView);
        // Waits for exactly one row in the default genre list, whose dialog must then lead to
        // tiny-cells.xml.
        host.waitFor("science list", () -> science.getAdapter() != null && science.getAdapter().getCount() == 1);
        subscribeFromList(science, 0, "tiny-cells.xml");
    }

    @Test
    public void browseFillsGenresFromTheStoreAndListsAGenresTopPodcasts() {
        View view = tab(1, SubscribeFragmentBrowseTab.class).getView();
        Spinner genres = (Spinner) view.findViewById(R.id.genre_spinner);
        ListView list = (ListView) view.findViewById(R.id.browse_listView);
        host.waitFor("genres", () -> genres.getAdapter() != null && list.getAdapter() != null);
        // Three genres come from the store; position 2 is History, read from the cursor's
        // genre_name column.
        assertEquals(3, genres.getAdapter().getCount());
        Cursor genre = (Cursor) genres.getAdapter().getItem(2);
        assertEquals("History", genre.getString(genre.getColumnIndexOrThrow("genre_name")));
        // Comedy, then History before Comedy's list has come, as the spinner reports the picks.
        AdapterView.OnItemSelectedListener picked = genres.getOnItemSelectedListener();
        // The listener is called directly twice in a row, so the second pick happens before the
        // first pick's results arrive; the list must end with History's two podcasts, not
        // Comedy's.
        picked.onItemSelected(genres, null, 1, genres.getItemIdAtPosition(1));
        picked.onItemSelected(genres, null, 2, genres.getItemIdAtPosition(2));
        host.waitFor("history list", () -> list.getAdapter().getCount() == 2
                && "Old Roads".equals(topTitle(list, 0)));
        assertEquals("Members Archive", topTitle(list, 1));
        subscribeFromList(list, 0, "old-roads.xml");
    }

    @Test
    public void searchListsMatchesShowsTheFeedsDescriptionAndSubscribes() {
        View view = tab(2, SubscribeFragmentSearchTab.class).getView();
        EditText term = (EditText) view.findViewById(R.id.search_editText);
        ListView list = (ListView) view.findViewById(R.id.search_listView);
        term.setText("lena");
        view.findViewById(R.id.search_button).performClick();
        // The term "lena" matches two podcasts.
        host.waitFor("results", () -> list.getCount() == 2);
        term.setText("bus");
        view.findViewById(R.id.search_button).performClick();
        // A new search empties the list at once, before its own results arrive.
        assertEquals(0, list.getCount());
        host.waitFor("second results", () -> list.getCount() == 1);
        // Search rows are plain title strings, unlike the TopPodcastModel rows of Top.
        assertEquals("Late Bus Stories", list.getAdapter().getItem(0));

        shadowOf(list).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView description = (TextView) dialog.findViewById(R.id.subscribe_dialog_description);
        // The description is filled in after the dialog opens, once the feed has been read.
        host.waitFor("description", () -> description.length() > 0);
        assertEquals("Tales told on the last bus home.", description.getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        host.waitFor("subscribed", () -> episodes("late-bus.xml") == 2);

        term.setText("");
        view.findViewById(R.id.search_button).performClick();
        host.settle();
        // An empty term brings the empty-field toast and leaves the list empty.
        assertEquals(activity.getString(R.string.empty_search_field), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());
    }

    @Test
    public void aFeedThatFailsToLoadShowsNoEarlierFeedAndCannotBeSubscribed() {
        View view = tab(2, SubscribeFragmentSearchTab.class).getView();
        ListView list = (ListView) view.findViewById(R.id.search_listView);
        ((EditText) view.findViewById(R.id.search_editText)).setText("lena");
        view.findViewById(R.id.search_button).performClick();
        host.waitFor("results", () -> list.getCount() == 2);
        shadowOf(list).performItemClick(0);
        TextView first = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.subscribe_dialog_description);
        // The first row's description is loaded, so the dialog has already shown one feed's text.
        host.waitFor("first description", () -> first.length() > 0);
        ShadowAlertDialog.getLatestAlertDialog().cancel();

        store.stop(); // the connection drops
        // The second row's dialog opens while the server is down.
        shadowOf(list).performItemClick(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        host.waitFor("the error", () -> "An error occured while requesting search results".equals(ShadowToast.getTextOfLatestToast()));
        // The failed fetch leaves the description empty instead of showing the first feed's text,
        // and Subscribe stays disabled.
        assertEquals(0, ((TextView) dialog.findViewById(R.id.subscribe_dialog_description)).length());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void feedUrlSubscribesOnceAndAProtectedFeedUsesTheTypedLoginForLaterUpdates() {
        View view = tab(3, SubscribeFragmentRssTab.class).getView();
        EditText url = (EditText) view.findViewById(R.id.url_editText);
        View subscribe = view.findViewById(R.id.rss_subscribe_button);
        url.setText(feedUrl("orbit-notes.xml"));
        subscribe.performClick();
        host.waitFor("subscribed", () -> episodes("orbit-notes.xml") == 2);
        host.settle();
        // A second tap with the same URL is refused with the already-subscribed toast.
        subscribe.performClick();
        host.waitFor("already subscribed", () ->
                activity.getString(R.string.already_subscribed).equals(ShadowToast.getTextOfLatestToast()));

        url.setText(feedUrl("members-archive.xml"));
        subscribe.performClick();
        // The protected feed first answers unauthorized, which brings a toast and the login
        // dialog.
        host.waitFor("login asked", () ->
                activity.getString(R.string.unauthorized).equals(ShadowToast.getTextOfLatestToast()));
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.login_username)).setText("listener");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret42");
        // Subscribing again with the typed login must fetch the feed's two episodes.
        press(AlertDialog.BUTTON_POSITIVE);
        host.waitFor("subscribed with login", () -> episodes("members-archive.xml") == 2);
        host.settle();

        forgetHttpLogins(); // a later start of the app
        // A third item on the server, so a successful update raises the count to 3.
        store.addItem("members-archive.xml", "members-archive-3", "Members Archive 3", "tone-a.mp3");
        Updater.updateOne(channelId("members-archive.xml"), true, activity); // as the Episodes page does
        // Reaching 3 episodes shows that the update sent the login the app stored, since the JDK's
        // cache was just emptied.
        host.waitFor("update with the stored login", () -> episodes("members-archive.xml") == 3);
    }

    @Test
    public void aFeedThatCannotBeFetchedAfterTheLoginIsReportedAndNoLoginIsKept() {
        View view = tab(3, SubscribeFragmentRssTab.class).getView();
        ((EditText) view.findViewById(R.id.url_editText)).setText(feedUrl("members-archive.xml"));
        view.findViewById(R.id.rss_subscribe_button).performClick();
        host.waitFor("login asked", () ->
                activity.getString(R.string.unauthorized).equals(ShadowToast.getTextOfLatestToast()));
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.login_username)).setText("listener");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret42");
        store.stop(); // the connection drops
        // The login is confirmed while the server is down, so the fetch fails.
        press(AlertDialog.BUTTON_POSITIVE);
        host.waitFor("the error", () -> "An error occured while requesting search results".equals(ShadowToast.getTextOfLatestToast()));
        // No channel was created, so no username is stored for id 0.
        assertNull(ChannelData.getChannelUsername(0));
    }
}
