/*
 * Drives the Settings screen and its menu actions end to end under Robolectric, with an AppHost
 * that launches the app, can start the store server and is stopped after each test. Most tests
 * call openSettings, which taps the Settings menu item in MainActivity and builds the
 * UserSettingsActivity it asked for from that same intent. From there, click taps a preference's
 * row through the list adapter, and pick answers a file picker with a FileProvider content URI.
 * Results are checked in shared preferences, in the database through ChannelData and
 * DatabaseManager, in files under the public Podcasts folder, and in toasts and dialogs.
 */
package com.daltavik.metapod;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * J15-J21: report a bug, the Settings screen, OPML export and import, database restore, local
 * folder import, and the privacy policy and help pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A new host for each test, since JUnit makes a new instance per test method; main and
     * settings are filled by openSettings or by the test itself.
     */
    private final AppHost host = new AppHost().firstRunDone();
    private MainActivity main;
    private UserSettingsActivity settings;

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Resolves a path under the public Podcasts folder, where the tests look for the app's Metapod
     * folder, e.g. podcasts("Metapod/podcast.db") for the database copy.
     */
    private static File podcasts(String child) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), child);
    }

    /** Starts the app and opens Settings from its menu, tapped by a finger (touch mode). */
    private void openSettings() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        main = host.launch();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // started checks that the menu tap asked for UserSettingsActivity and builds the screen
        // from that very intent, so it sees whatever MainActivity put in it.
        settings = started(main, UserSettingsActivity.class);
    }

    /** Starts, as the system would, the activity that the given one started last. */
    private <T extends Activity> T started(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next one; if nothing was started, the null intent fails here with a
        // NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the captured intent,
        // and the host is settled before the caller looks at it.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        host.settle();
        return activity;
    }

    private Preference pref(String key) {
        return settings.findPreference(key);
    }

    /** Taps the Settings row of the preference. */
    private void click(String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity with the Preference object the screen holds, and
            // performItemClick goes through the list's item click handling just as a tap does.
            if (adapter.getItem(i) == pref(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                // Idling the main looper runs anything the click posted, such as showing the
                // preference's dialog, before the caller reads latestDialog().
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key with no row in the top-level adapter ends the test here rather than clicking
        // nothing.
        fail("no row for " + key);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Presses the positive button of the newest AlertDialog and settles, so the stored value or
     * started work can be checked right after.
     */
    private void pressPositive() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /** Answers the file picker that the activity started as the picker does, with a content URI. */
    private Intent pick(Activity activity, File file) {
        // The request is taken off the queue of activities started for a result, so each pick
        // answers the next request; receiveResult then delivers RESULT_OK and the URI to the
        // activity with that request's code.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A FileProvider content URI makes the app read through its content resolver rather than a
        // file path; getUriForFile only accepts an authority that has a provider registered for
        // it.
        Uri uri = FileProvider.getUriForFile(host.app, "com.daltavik.metapod.provider", file);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        host.settle();
        // The request is returned so a caller can start the picker itself with it, as
        // pickerListing does.
        return request;
    }

    /**
     * Writes a channel with only a title and a feed URL straight to the database, without fetching
     * any feed.
     */
    private static void addChannel(String title, String feedUrl) {
        ChannelData channel = new ChannelData();
        channel.channel_title = title;
        channel.channel_feed_url = feedUrl;
        channel.addChannelToDatabase();
    }

    /**
     * Titles come in the order getChanIdList gives the ids, and the tests compare them against
     * fixed lists.
     */
    private static List<String> channelTitles() {
        List<String> titles = new ArrayList<>();
        for (int id : ChannelData.getChanIdList())
            titles.add(ChannelData.getChannelTitle(id));
        return titles;
    }

    /**
     * Binds arg as text through String.valueOf, so a channel id of 1 becomes "1";
     * try-with-resources closes the cursor.
     */
    private static int count(String sql, Object arg) {
        try (Cursor c = DatabaseManager.getInstance().openDatabase()
                .rawQuery(sql, new String[]{String.valueOf(arg)})) {
            // moveToFirst is not checked because only count(*) queries are passed, and these
            // always return one row, e.g. 0 for a channel with no episodes.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    // ---- J15 ----

    @Test
    public void reportABugMailsTheDatabaseAndTheLogThroughTheProvider() throws IOException {
        // Settings is not opened here because the report action sits in MainActivity's menu; a
        // channel is added first so the database copy has content.
        main = host.launch();
        addChannel("Kept in the report", "http://feeds.example/kept.xml");
        shadowOf(main).clickMenuItem(R.id.action_report);

        // The database copy must already exist in the public Metapod folder by the time the menu
        // action returns.
        assertTrue(podcasts("Metapod/podcast.db").exists());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // Without the read grant flag, the receiving mail app could not open the content URIs.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two attachments: the database copy and the logcat text checked below.
        assertEquals(2, attached.size());
        for (Uri uri : attached) {
            assertEquals("com.daltavik.metapod.com.daltavik.metapod.provider", uri.getAuthority());
            // Each URI must resolve through the app's own content resolver to an open stream, so
            // the provider can serve both files.
            assertNotNull(host.app.getContentResolver().openInputStream(uri));
        }
        assertTrue(podcasts("Metapod/logcat.txt").exists());
    }

    // ---- J16 ----

    /** Checkbox entries, each with a stored value other than its default. */
    private static final Object[][] CHECKBOXES = {
            {"swap_media_control_buttons_key", false}, {"continuous_play", true},
            {"prompt_to_resume", false}, {"pause_on_headphone_removal", false},
            {"pause_on_interruption", true}, {"delete_after_key", true},
            {"add_downloaded_episodes_to_playlist", false}, {"add_new_to_playlist", false},
            {"remove_download_item_prompt", false}, {"wifi_only_downloads_setting_key", false},
            {"download_only_while_charging_key", true}, {"overwrite_existing_files", true},
            {"enable_service_setting_key", false}, {"update_only_on_wifi_key", true},
            {"update_only_while_charging_key", true}, {"save_on_sd_key", true}};

    /** List entries: key, value shown for the stored value, row chosen, value stored then. */
    private static final Object[][] LISTS = {
            {"podcast_layout_id_key", "1", 2, 3}, {"download_mode_key", "1", 1, 2},
            {"auto_download_key", "2", 0, true}, {"seektime_setting_key", "30", 0, 5},
            {"update_mode_key", "2", 0, 1}};

    /** A device with an SD card: a second external files folder. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class WithSdCard extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            return new File[]{Environment.getExternalStoragePublicDirectory(type),
                    ShadowEnvironment.addExternalDir("sdcard")};
        }
    }

    @Test
    @Config(shadows = WithSdCard.class)
    public void everySettingShowsItsStoredValueAndStoresAChange() throws Exception {
        // Values are written before openSettings so the screen reads them when it is created;
        // commit() writes synchronously, unlike apply().
        SharedPreferences.Editor stored = host.settings().edit();
        for (Object[] c : CHECKBOXES)
            stored.putBoolean((String) c[0], (Boolean) c[1]);
        // update_time_key holds seconds after midnight: 45900 = 12 × 3600 + 45 × 60, shown as
        // 12:45 below. auto_prune is seeded under "auto_prune", not under the preference key
        // "auto_prune_key", and UPDATE_MODE_TIME appears in LISTS as the shown value "2".
        stored.putInt("podcast_layout_id_key", 1).putInt("download_mode_key", 1)
                .putBoolean("auto_download_key", false).putInt("seektime_setting_key", 30)
                .putInt("update_mode_key", UserSettingsActivity.UPDATE_MODE_TIME)
                .putLong("update_time_key", 45900).putInt("auto_prune", 3).commit();
        openSettings();

        for (Object[] c : CHECKBOXES) {
            String key = (String) c[0];
            // The key is passed as the assertion message so that a failure names the setting.
            assertEquals(key, c[1], ((CheckBoxPreference) pref(key)).isChecked());
            click(key);
            // Each tap flips the stored value. Reading it back with the old value as the default
            // also catches a key that was never stored, since that would return c[1] instead of
            // !c[1].
            assertEquals(key, !(Boolean) c[1], host.settings().getBoolean(key, (Boolean) c[1]));
        }

        assertEquals("Updates are scheduled for 12:45.", pref("update_time_key").getSummary());
        click("update_time_key");
        // findView searches the dialog's view tree for its TimePicker, because the dialog has no
        // getter for it.
        TimePicker time = findView(latestDialog(), TimePicker.class);
        time.setHour(7);
        time.setMinute(30);
        pressPositive();
        // 7:30 is stored as 7 × 3600 + 30 × 60 = 27000 seconds, and the summary is refreshed to
        // match.
        assertEquals(27000, host.settings().getLong("update_time_key", 0));
        assertEquals("Updates are scheduled for 07:30.", pref("update_time_key").getSummary());

        // The summary is checked for " 3 " with spaces on both sides, so a 30 or a 13 in the text
        // would not pass.
        assertTrue(pref("auto_prune_key").getSummary().toString().contains(" 3 "));
        click("auto_prune_key");
        NumberPicker prune = findView(latestDialog(), NumberPicker.class);
        prune.setValue(5);
        pressPositive();
        // The picked number lands under "auto_prune", the same name that was seeded above.
        assertEquals(5, host.settings().getInt("auto_prune", 0));

        for (Object[] l : LISTS) {
            String key = (String) l[0];
            // ListPreference values are strings, e.g. the int 1 shows as "1" and a seek time of 30
            // as "30".
            assertEquals(key, l[1], ((ListPreference) pref(key)).getValue());
            click(key);
            // clickOnItem picks a row of the list dialog, and settling then lets the new value be
            // stored before it is read.
            shadowOf(latestDialog()).clickOnItem((Integer) l[2]);
            host.settle();
            // getAll() returns boxed values, so the type counts too: row 2 of
            // podcast_layout_id_key must store Integer 3, and row 0 of auto_download_key must
            // store Boolean true.
            assertEquals(key, l[3], host.settings().getAll().get(key));
        }
        // Changing the layout list also leaves the PodcastLayoutChanged flag set.
        assertTrue(host.settings().getBoolean("PodcastLayoutChanged", false));

        // The wizard row opens a configuration dialog without leaving Settings, and the dialog is
        // dismissed again right after the title check.
        click("launch_wizard_key");
        assertEquals("Metapod Configuration", shadowOf(latestDialog()).getTitle().toString());
        latestDialog().dismiss();

        // Dark theme starts off because that preference was never seeded.
        assertFalse(((TwoStatePreference) pref("theme_preference")).isChecked());
        click("theme_preference");
        assertTrue(host.settings().getBoolean("dark_theme_enabled", false));
        // Turning on the theme makes Settings start MainActivity again; started checks this and
        // builds the activity from the intent that was sent.
        MainActivity restarted = started(settings, MainActivity.class);
        // CLEAR_TOP recreates the launch activity only when it is not singleTop.
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, restarted.getPackageManager()
                .getActivityInfo(restarted.getComponentName(), 0).launchMode);
        // Resolving the theme attribute on the new activity shows which theme it got: the dark
        // theme maps storage_imageview to ic_storage_dark.
        TypedValue icon = new TypedValue();
        restarted.getTheme().resolveAttribute(R.attr.storage_imageview, icon, true);
        assertEquals(R.drawable.ic_storage_dark, icon.resourceId);
    }

    // ---- J17 ----

    @Test
    public void exportOpmlWritesEveryChannel() {
        // Channels are added after Settings opens, so the export reads the database at the moment
        // of the click.
        openSettings();
        addChannel("Orbit Notes", "http://feeds.example/orbit.xml");
        addChannel("Old Roads", "http://feeds.example/roads.xml");
        click("export_opml_key");

        // The exported name ends in one to four hex digits, e.g. metapod-subscriptions-3fa.opml,
        // and exactly one such file must be in the folder.
        File[] written = podcasts("Metapod").listFiles(
                (dir, name) -> name.matches("metapod-subscriptions-[0-9a-f]{1,4}\\.opml"));
        assertEquals(1, written.length);
        // The export is read back with the app's own OpmlReader; readOpml must succeed, and
        // urlList must hold both feed URLs.
        OpmlReader reader = new OpmlReader(host.app, written[0].getPath());
        assertTrue(reader.readOpml());
        assertTrue(reader.urlList.containsAll(
                Arrays.asList("http://feeds.example/orbit.xml", "http://feeds.example/roads.xml")));
    }

    // ---- J18 ----

    @Test
    public void importOpmlListsItsFeedsAndSubscribesTheChosenOnes() throws Exception {
        // The store server serves the three feeds and also the lookup page that the first outline
        // points at.
        String base = host.startStore().getBaseUrl();
        File opml = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "subs.opml");
        // A store page in place of a feed: its text is no XML, and the feeds after it still come in.
        StringBuilder body = new StringBuilder("<outline text=\"store page\" xmlUrl=\"" + base + "/lookup?id=1000001\"/>");
        for (String feed : new String[]{"orbit-notes", "old-roads", "tiny-cells"})
            body.append("<outline text=\"").append(feed).append("\" xmlUrl=\"").append(base)
                    .append("/feeds/").append(feed).append(".xml\"/>");
        // Wraps the outlines in a minimal OPML document, written as UTF-8 to the Downloads folder.
        FileUtils.writeStringToFile(opml, "<?xml version=\"1.0\"?><opml version=\"1.1\"><body>"
                + body + "</body></opml>", StandardCharsets.UTF_8);
        // A settings screen that the system destroyed, as on a rotation, takes no part.
        Robolectric.buildActivity(UserSettingsActivity.class).setup().destroy();
        openSettings();
        click("import_opml_key");
        // Answers the picker that the import row started with a content URI for subs.opml.
        pick(settings, opml);

        AlertDialog choose = latestDialog();
        // Four rows: the store page plus the three feeds.
        assertEquals(4, choose.getListView().getCount());
        choose.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();   // Select All
        // Row 3 is the fourth outline, tiny-cells, so only the store page, orbit-notes and
        // old-roads stay chosen.
        shadowOf(choose).clickOnItem(3);                                     // but not tiny-cells
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper after OK shows the ProgressDialog, which is then checked while
        // the import goes on.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // distinct() counts each dialog once, so exactly one ProgressDialog may have been shown in
        // this test.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).distinct().count());

        // The main thread is busy until the work is done, so the progress reaches it late.
        long end = System.currentTimeMillis() + 15000;
        // Polls the database and the image files every 50 ms rather than the UI, and fails after
        // 15 seconds.
        while (!subscribed(2)) {
            assertTrue("timed out waiting for the subscriptions", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        host.settle();
        // The last progress message uses the outline's text, old-roads, not the feed's title Old
        // Roads, and it names the last chosen feed.
        assertEquals("Downloading Podcast Image for old-roads", shadowOf(progress).getMessage());
        // Channels take their titles from the fetched feeds, in import order; tiny-cells is
        // missing because it was unticked.
        assertEquals(Arrays.asList("Orbit Notes", "Old Roads"), channelTitles());
        host.waitFor("the progress to close", () -> !progress.isShowing());
        // The store page's entry ends in the malformed-XML toast, while the other two imports
        // still finish.
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.malformed_xml_string)));
    }

    /** Whether that many channels have their two episodes and their artwork. */
    private static boolean subscribed(int channels) {
        // The count must match exactly, so extra channels, e.g. tiny-cells imported as well, also
        // return false.
        int[] ids = ChannelData.getChanIdList();
        if (ids.length != channels)
            return false;
        // Each channel needs two episode rows and its image file on disk; a channel row alone is
        // not enough.
        for (int id : ids)
            if (count("select count(*) from episode_info where chan_id = ?", id) != 2
                    || !new File(ChannelData.getChannelImagePath(id)).exists())
                return false;
        return true;
    }

    @Test
    public void aFailedOpmlImportIsReportedAsAnImport() throws IOException {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File broken = new File(downloads, "broken.opml");
        // Two bad files: one cut off in the middle of a tag, one well-formed but with an empty
        // body.
        FileUtils.writeStringToFile(broken, "<opml><body><outline", StandardCharsets.UTF_8);
        File empty = new File(downloads, "empty.opml");
        FileUtils.writeStringToFile(empty, "<opml><body></body></opml>", StandardCharsets.UTF_8);
        openSettings();
        click("import_opml_key");
        pick(settings, broken);
        // The failure toast names the picked content URI, hence the content: prefix before the
        // file name.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("OPML import from content:.*broken.opml failed\\."));
        click("import_opml_key");
        pick(settings, empty);
        // The empty file parses but holds no outlines, which gets the no-podcasts message.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("OPML import from .* failed - No podcasts detected\\."));
    }

    // ---- J19 ----

    @Test
    public void restoreReplacesTheLibraryWithThePickedBackup() throws IOException {
        // Settings is opened first so that main is set for the report menu and the restore row is
        // on screen.
        openSettings();
        addChannel("Saved", "http://feeds.example/saved.xml");
        // The report action writes Metapod/podcast.db, which holds only the "Saved" channel; its
        // chooser intent is taken off the queue and left unused.
        shadowOf(main).clickMenuItem(R.id.action_report);     // the app's copy of its database
        shadowOf(main).getNextStartedActivity();
        File backup = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "backup.db");
        // Moving the copy to Downloads leaves it as the only backup file.
        FileUtils.moveFile(podcasts("Metapod/podcast.db"), backup);
        // This channel is added after the copy, so it must be gone once the backup is restored.
        addChannel("Added later", "http://feeds.example/later.xml");

        click("restore_database_key");
        pick(settings, backup);
        // The positive button of the dialog that follows the pick confirms the restore.
        pressPositive();
        // Only the channel that was in the backup remains.
        assertEquals(Arrays.asList("Saved"), channelTitles());
    }

    @Test
    public void restoreFromAMissingBackupKeepsTheLibrary() {
        openSettings();
        addChannel("Kept", "http://feeds.example/kept.xml");

        click("restore_database_key");
        // gone.db is never created, so the picked URI points at a missing file.
        pick(settings, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "gone.db"));
        pressPositive();
        // After confirming, the library still holds only its own channel.
        assertEquals(Arrays.asList("Kept"), channelTitles());
    }

    // ---- J20 ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void importLocalFolderAddsAChannelOfTheTickedFilesAsDownloadedEpisodes() throws IOException {
        // Three audio files and one text file, each of 64 zero bytes, plus a subfolder and a cover
        // image.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Walks");
        for (String name : new String[]{"one.mp3", "two.mp3", "three.mp3", "notes.txt"})
            FileUtils.writeByteArrayToFile(new File(folder, name), new byte[64]);
        assertTrue(new File(folder, "Photos").mkdir());
        File cover = new File(folder, "cover.png");
        // The cover is the app's own PNG resource, copied so that there is a real image to decode.
        FileUtils.copyFile(new File("src/main/res/drawable/metapod.png"), cover);
        // The canonical form makes the paths built at the end match the ones the importer stores,
        // e.g. with symbolic links resolved.
        folder = folder.getCanonicalFile();
        openSettings();
        click("import_local");
        ImportLocalActivity importer = started(settings, ImportLocalActivity.class);
        importer.findViewById(R.id.import_local_select_folder_button).performClick();
        // The folder picker is answered with a content URI for the folder.
        pick(importer, folder);

        ListView files = (ListView) importer.findViewById(R.id.import_local_listview);
        // Only the three .mp3 files are listed; the text file, the subfolder and the PNG are left
        // out.
        assertEquals(3, files.getCount());
        for (int i = 0; i < files.getChildCount(); i++) {
            CheckBox box = (CheckBox) files.getChildAt(i).findViewById(R.id.episode_checkbox);
            // Rows start ticked, so clicking the box for two.mp3 unticks it, and only one.mp3 and
            // three.mp3 get imported.
            if (box.getText().toString().equals("two.mp3"))
                box.performClick();
        }
        EditText title = (EditText) importer.findViewById(R.id.podcast_title_text_field);
        // The title field defaults to the folder's name.
        assertEquals("Walks", title.getText().toString());
        title.setText("Morning walks");
        importer.findViewById(R.id.importImageButton).performClick();
        // The image picker is answered with cover.png, and its intent is kept so the picker can be
        // started again below.
        Intent imagePicker = pick(importer, cover);
        // Starting the picker again with that intent shows the folder as the picker lists it: the
        // parent entry, the subfolder and the image, with no audio or text files.
        assertEquals(Arrays.asList("..", "Photos", "cover.png"), pickerListing(imagePicker));
        importer.findViewById(R.id.import_local_create_button).performClick();

        // Waits for the toast the importer shows once the channel has been created.
        host.waitFor("the local channel", () -> "Local podcast channel created".equals(ShadowToast.getTextOfLatestToast()));
        // Index 0 is the only channel in the fresh library.
        int chan = ChannelData.getChanIdList()[0];
        assertEquals("Morning walks", ChannelData.getChannelTitle(chan));
        // The importer writes a small copy of the cover, cover_sm.png, into the podcast image
        // folder.
        assertTrue(new File(ChannelData.getPodcastImagePath(), "cover_sm.png").exists());
        assertTrue(new File(ChannelData.getChannelImagePath(chan)).exists());
        List<String> paths = new ArrayList<>();
        try (Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(
                "select _id, episode_path from episode_info where chan_id = ?", new String[]{String.valueOf(chan)})) {
            while (c.moveToNext()) {
                paths.add(c.getString(1));
                // Each imported episode is marked downloaded and its file is found, since the
                // episodes point at the files where they already are.
                assertEquals(EpisodeData.DOWNLOADED, EpisodeData.getDownloadStatus(c.getInt(0)));
                assertTrue(EpisodeData.episodeFileExists(host.app, c.getInt(0)) != EpisodeData.EPISODE_EXISTS_NONE);
            }
        }
        // Sorted because the query has no ORDER BY.
        paths.sort(null);
        assertEquals(Arrays.asList(new File(folder, "one.mp3").getPath(), new File(folder, "three.mp3").getPath()), paths);
    }

    /** The names the picker started with this intent shows. */
    private List<String> pickerListing(Intent intent) {
        // Starts the picker activity with the same intent the importer sent, then reads the text1
        // view of each row in its list.
        Activity picker = Robolectric.buildActivity(ImageFilePicketActivity.class, intent).setup().get();
        host.settle();
        ViewGroup list = (ViewGroup) picker.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        return names;
    }

    // ---- J21 ----

    @Test
    public void privacyPolicyAndHelpOpenTheirPagesInAWebView() {
        openSettings();
        click("privacy_policy_key");
        assertEquals("http://privacy.example/policy.html", loadedUrl(started(settings, PrivacyPolicyActivity.class)));
        click("help_key");
        assertEquals("http://docs.example/help/getting_started.html", loadedUrl(started(settings, HelpActivity.class)));
    }

    private static String loadedUrl(Activity page) {
        // The page's first content child is taken to be its WebView, and the shadow records the
        // last URL it was asked to load.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    @SuppressWarnings("unchecked")
    private static <V> V findView(Dialog dialog, Class<V> cls) {
        List<android.view.View> todo = new ArrayList<>();
        // Breadth-first from the decor view: remove(0) takes the oldest queued view, so the match
        // nearest the top of the tree is returned.
        todo.add(dialog.getWindow().getDecorView());
        while (!todo.isEmpty()) {
            android.view.View v = todo.remove(0);
            if (cls.isInstance(v))
                return (V) v;
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                    todo.add(((ViewGroup) v).getChildAt(i));
        }
        // If no view of that class is anywhere in the dialog, the test fails here.
        throw new AssertionError("no " + cls.getSimpleName());
    }
}
