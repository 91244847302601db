/*
 * Drives the app's first-start flow in Robolectric: each test launches MainActivity through its
 * AppHost, reads the newest AlertDialog, and clicks its buttons, with host.settle() running the
 * pending work after every press. The wizard test flips checkboxes on four pages and then reads
 * the stored booleans back from host.settings(). The skip test closes the wizard and reopens the
 * tutorial from the Help menu. The permission test denies the permission before launch and then
 * feeds results straight into onRequestPermissionsResult. The last test builds a version-1
 * database file before launch and checks the upgraded tables.
 */
package com.daltavik.metapod;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the first start's wizard, the tutorial, the Help menu item and a refused permission. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own AppHost,
     * and tearDown stops it.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Robolectric keeps the most recently created dialog even after it is dismissed; the skip test
     * relies on this to show that no newer dialog appeared.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A dialog whose layout has an R.id.alertTitle view gives that view's text; any other dialog
     * gives the title recorded by its shadow.
     */
    private static String title(AlertDialog dialog) {
        TextView custom = (TextView) dialog.findViewById(R.id.alertTitle);
        return custom != null ? custom.getText().toString() : shadowOf(dialog).getTitle().toString();
    }

    /** Presses a wizard page's own button (its layout's button1 or button2). */
    private void press(int buttonId) {
        latest().findViewById(buttonId).performClick();
        host.settle();
    }

    /**
     * The which argument is one of DialogInterface's BUTTON_POSITIVE, BUTTON_NEGATIVE or
     * BUTTON_NEUTRAL, matching the standard buttons that getButton returns.
     */
    private void pressDialogButton(int which) {
        latest().getButton(which).performClick();
        host.settle();
    }

    /** Checks a wizard page's title, flips its checkboxes and presses its OK. */
    private void wizardPage(String name, int... checkBoxes) {
        assertEquals(name, title(latest()));
        // Each id is clicked exactly once, so each listed box ends in the opposite state from the
        // one the page showed.
        for (int id : checkBoxes)
            latest().findViewById(id).performClick();
        press(R.id.button1);
    }

    /** Walks the tutorial's six pages with Next, each showing its own picture. */
    private void walkTutorial() {
        // The two arrays run in parallel by index. Two pages share the title "Now Playing", so
        // only the picture check tells them apart.
        String[] pages = {"Navigation", "Subscribing", "Now Playing", "Now Playing", "App Menu",
                "Media Controls"};
        int[] pictures = {R.drawable.tutorial_navigation, R.drawable.tutorial_subscribe,
                R.drawable.tutorial_playing, R.drawable.tutorial_playing_menu,
                R.drawable.tutorial_app_menu, R.drawable.tutorial_media_controls};
        for (int i = 0; i < pages.length; i++) {
            final AlertDialog dialog = latest();
            assertEquals(pages[i], title(dialog));
            ImageView image = (ImageView) dialog.findViewById(R.id.image);
            // The picture can be set after the page shows, so the loop waits for a drawable before
            // it compares anything.
            host.waitFor("the picture of " + pages[i], () -> image.getDrawable() != null);
            Bitmap picture = BitmapFactory.decodeResource(host.app.getResources(), pictures[i]);
            // Only the top-left pixel of the decoded resource is compared with the bitmap the page
            // shows.
            assertEquals(picture.getPixel(0, 0),
                    ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
            press(R.id.button1);
        }
    }

    @Test
    public void firstStartRunsTheWizardStoresItsChoicesAndOffersTheTutorial() {
        // On a fresh host the first dialog is the configuration one; its neutral button leads into
        // the wizard pages.
        host.launch();
        assertEquals("Metapod Configuration", title(latest()));
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);

        wizardPage("Network Settings", R.id.wifi_only_downloads, R.id.download_while_charging);
        wizardPage("Playback Settings", R.id.continuous_play_checkbox, R.id.prompt_to_resume, R.id.add_new_episodes);
        wizardPage("File Settings", R.id.delete_after);
        wizardPage("Update Settings", R.id.enable_service, R.id.wifi_updates, R.id.charge_updates);

        // flipped and expected are parallel arrays. The default given to getBoolean is the
        // opposite of the expected value, so a key that was never written fails the check. For
        // example, "continuous_play" is expected true and read with a default of false.
        String[] flipped = {"wifi_only_downloads_setting_key", "download_only_while_charging_key",
                "continuous_play", "prompt_to_resume", "add_new_to_playlist", "delete_after_key",
                "enable_service_setting_key", "update_only_on_wifi_key", "update_only_while_charging_key"};
        boolean[] expected = {false, true, true, false, false, true, false, true, true};
        for (int i = 0; i < flipped.length; i++)
            assertEquals(flipped[i], expected[i], host.settings().getBoolean(flipped[i], !expected[i]));

        // After the last wizard page, the Done dialog appears and oobe_run is already stored,
        // before the tutorial is offered.
        assertEquals("Configuration Done", title(latest()));
        assertTrue(host.settings().getBoolean("oobe_run", false));
        // Six Next presses walk every tutorial page and leave a dialog titled "Metapod Tutorial"
        // as the latest.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        walkTutorial();
        assertEquals("Metapod Tutorial", title(latest()));
    }

    @Test
    public void skipEndsTheWizardAndHelpShowsTheTutorialUntilQuit() {
        MainActivity activity = host.launch();
        AlertDialog configuration = latest();
        // The negative button skips the wizard. It still stores oobe_run, closes the dialog and
        // opens no other one.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.settings().getBoolean("oobe_run", false));
        assertFalse(configuration.isShowing());
        assertSame(configuration, latest());

        // The Help item reopens the tutorial at its first page, and the page's button2 closes it.
        shadowOf(activity).clickMenuItem(R.id.action_help);
        host.settle();
        AlertDialog help = latest();
        assertEquals("Navigation", title(help));
        press(R.id.button2);
        assertFalse(help.isShowing());
    }

    @Test
    public void withoutThePermissionTheWelcomeAsksForItAndARefusalShowsTheDenyDialog() {
        // The permission is denied before launch, so the app opens with the Welcome dialog instead
        // of the configuration dialog.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = host.launch();
        assertEquals("Welcome to Metapod", title(latest()));
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Permission Request", title(latest()));
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);

        // The request the activity made is read back from its shadow. No system prompt appears, so
        // each answer is delivered by hand.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(Oobe.METAPOD_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial shows the denial dialog. A later grant with the same request code goes on to
        // the configuration dialog.
        assertEquals("Metapod Permission Denial", title(latest()));

        activity.onRequestPermissionsResult(Oobe.METAPOD_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Metapod Configuration", title(latest()));
    }

    @Test
    public void startUpgradesAVersionOneDatabaseToTheCurrentTables() {
        // These six tables are dropped and the version is set to 1, so the stored file looks like
        // a version-1 database to the next open.
        String[] later = {"episode_playback_state", "auth_table", "channel_settings2",
                "download_data", "channel_sort", "channel_filter"};
        SQLiteDatabase old = new PodcastDatabaseHelper(host.app).getWritableDatabase();
        for (String table : later)
            old.execSQL("DROP TABLE " + table);
        old.setVersion(1);
        old.close();

        // firstRunDone() keeps the wizard out of the way, so launch only opens and upgrades the
        // database.
        host.firstRunDone().launch();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // rawQuery fails on a missing table or column. Each query's cursor is closed at once, so a
        // query that returns is the check that the table exists.
        assertEquals(7, db.getVersion());
        for (String table : later)
            db.rawQuery("SELECT * FROM " + table, null).close();
        // The prune column shows that channel_settings2 was created with its current columns.
        db.rawQuery("SELECT prune FROM channel_settings2", null).close();
    }
}
