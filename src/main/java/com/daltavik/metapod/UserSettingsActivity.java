/*
 * Builds the app's settings screen. onCreate inflates the preference XML, then handles each
 * preference the same way: it looks the preference up by key, loads its value from the private
 * "metapod_settings" store, sets the checked state, list value or summary, and attaches a listener
 * that writes any change back to that store. Import and export actions open a file picker for a
 * result, and onActivityResult routes the picked file by request code either to an OPML
 * subscription dialog or to a database-replacement warning. A local broadcast receiver is
 * registered in onCreate and unregistered in onDestroy; it starts subscription imports for OPML
 * lists that arrive as "import_opml" broadcasts. updateTimePreference formats the update-time
 * summary for both update modes, and two static helpers convert between seek times and list
 * positions.
 */
package com.daltavik.metapod;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/*
    Metapod User Settings Activity manages all user-defined preferences pertaining to functionality.
    It launches other activities for those preferences as required, such as the file picker.
 */
public class UserSettingsActivity extends PreferenceActivity
{
    private final static String TAG = "UserSettingsActivity";
    /**
     * Request codes passed to startActivityForResult. onActivityResult uses them to tell the OPML
     * picker (0) from the database picker (3), so the two values must stay distinct.
     */
    private final static int CODE_IMPORT_OPML = 0;
    private final static int CODE_IMPORT_PODCAST_DB = 3;
    /**
     * Update modes as stored under update_mode_key. Mode 1 reads its interval from
     * update_periodic_time_key, and mode 2 reads a time of day, held as seconds, from
     * update_time_key. These constants are public so other classes can compare stored modes
     * against them.
     */
    public final static int UPDATE_MODE_PERIODIC = 1;
    public final static int UPDATE_MODE_TIME = 2;

    /**
     * Bounds in seconds, 60 and 86400, for the update time. onCreate clamps the stored time to
     * them for display only. The periodic change listener also stores no less than the lower
     * bound.
     */
    private final long MIN_UPDATE_TIME = 60;  // 60 sec
    private final long MAX_UPDATE_TIME = 24*60*60;  // 24 hours
    /**
     * Holds the most recently parsed OPML file. The OK handler of the selection dialog reads
     * titleList and urlList from here when the user presses it, long after onActivityResult has
     * returned. That handler relies on the list indices matching the dialog rows.
     */
    private static OpmlReader opmlReader;

    // Subscribes to the podcasts received from an OPML import
    private final BroadcastReceiver mOpmlImportReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The two extras are parallel lists: the title at index i belongs to the URL at index
            // i. The titles extra must be present, because it is dereferenced for logging just
            // below.
            final ArrayList<String> importOpmlTitles = intent.getStringArrayListExtra("import_opml_titles");
            final ArrayList<String> importOpmlUrls = intent.getStringArrayListExtra("import_opml_urls");


            Log.v(TAG, importOpmlTitles.toString());
            // When the activity is finishing, no dialog is shown and no import task is started, so
            // the broadcast is effectively dropped.
            if (!isFinishing())
            {
                ProgressDialog importOpmlProgressDialog = new ProgressDialog(UserSettingsActivity.this);
                importOpmlProgressDialog.setTitle("Subscribing to Podcasts..");
                importOpmlProgressDialog.show();

                // executeOnExecutor with THREAD_POOL_EXECUTOR runs the import in parallel instead
                // of queueing it behind other AsyncTasks on the default serial executor. The
                // progress dialog is handed to the task together with both lists.
                new ImportSubscriptionsTask(
                        getApplicationContext(),
                        UserSettingsActivity.this,
                        importOpmlTitles,
                        importOpmlUrls,
                        importOpmlProgressDialog)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * Receives the file picked in either picker started from onCreate. The request code decides
     * whether the file is parsed as OPML for a subscription choice or offered as a database backup
     * to restore.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled or failed picker returns here, so neither branch below runs without a picked
        // result.
        if (resultCode != RESULT_OK) return;
        Log.e(TAG, "requestCode.2=" + requestCode);
        if (requestCode == CODE_IMPORT_OPML)
        {
            Log.i(TAG, "onActivityResult requestCode=" + requestCode);
            Uri importPath = data.getData();
            Log.i(TAG, "onActivityResult Uri=" + importPath.toString());




            // The picker's content Uri is turned into its file, whose path is passed on.
            opmlReader = new OpmlReader(getApplicationContext(),com.nononsenseapps.filepicker.Utils.getFileForUri(importPath).getPath());
            // readOpml reports failure as false, which leads to the generic failure toast in the
            // else branch. A successful read that found no podcasts is handled separately, with a
            // message naming the Uri.
            if (opmlReader.readOpml())
            {
                if (opmlReader.titleList.size() == 0)
                {
                    Toast.makeText(getApplicationContext(), "OPML import from " + importPath.toString() + " failed - No podcasts detected.", Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Logs every parsed pair, indexing urlList with the same i as titleList.
                    for (int i = 0; i < opmlReader.titleList.size(); ++i)
                    {
                        Log.i(TAG, "Title=" + opmlReader.titleList.get(i));
                        Log.i(TAG, "Url=" + opmlReader.urlList.get(i));
                    }

                    // The dialog rows are built from titleList in order, so row i corresponds to
                    // entry i of both titleList and urlList. The OK handler depends on this when
                    // it turns checked rows back into titles and URLs.
                    final CharSequence items [] = opmlReader.titleList.toArray(new CharSequence[opmlReader.titleList.size()]);

                    // All three buttons are created with null listeners and replaced in the show
                    // listener below. A View click listener set directly on an AlertDialog button
                    // overrides the automatic dismiss, which lets Select All toggle the rows
                    // without closing the dialog.
                    final AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.select_opml_podcasts)
                            .setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener()
                            {
                                // Check states are read from the ListView only when OK is pressed,
                                // so nothing is tracked per click.
                                public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked)
                                {

                                }
                            }).setPositiveButton("OK", null)
                            .setNegativeButton("Cancel", null)
                            .setNeutralButton("Select All",null)
                            .create();

                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface d) {

                            // getButton returns the buttons only after the dialog has been shown,
                            // which is why all the button wiring sits inside onShow.
                            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            okButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {

                                    ListView l = dialog.getListView();
                                    ArrayList<String> selected_title_list = new ArrayList<String>();
                                    ArrayList<String> selected_url_list = new ArrayList<String>();

                                    // Walks every row and collects the titles and URLs of the
                                    // checked ones, in row order. For example, with rows 0 and 2
                                    // checked out of three, the lists become [title0, title2] and
                                    // [url0, url2].
                                    for (int i=0;i<items.length;i++)
                                    {
                                        if (l.isItemChecked(i) == true)
                                        {
                                            selected_title_list.add(opmlReader.titleList.get(i));
                                            selected_url_list.add(opmlReader.urlList.get(i));
                                        }
                                    }
                                    // URLs are passed first and titles second. If nothing is
                                    // checked, both lists are empty and are still passed on.
                                    Utils.importFromOpml(getApplicationContext(),selected_url_list,selected_title_list);
                                    // The default dismiss was replaced by this click listener, so
                                    // the dialog has to be closed here explicitly.
                                    dialog.dismiss();
                                }



                            });

                            Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Cancel needs its own dismiss for the same reason as OK.
                                    dialog.dismiss();
                                }
                            });

                            // The button is final so that its own listener can read and change its
                            // label.
                            final Button selectAllButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                            selectAllButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The button toggles by reading its own label. Text containing
                                    // "Select All" checks every row and switches the label to
                                    // unselect_all; any other text unchecks every row and restores
                                    // select_all. The comparison is case-sensitive, so the
                                    // unselect_all text must not contain "Select All", or the
                                    // button could never uncheck the rows.
                                    if (selectAllButton.getText().toString().contains("Select All"))
                                    {
                                        ListView list = dialog.getListView();
                                        for (int i=0 ; i < list.getCount(); i++)
                                        {
                                            list.setItemChecked(i,true);
                                        }
                                        selectAllButton.setText(R.string.unselect_all);
                                    }
                                    else
                                    {
                                        ListView list = dialog.getListView();
                                        for (int i=0 ; i < list.getCount(); i++)
                                        {
                                            list.setItemChecked(i,false);
                                        }
                                        selectAllButton.setText(R.string.select_all);
                                    }
                                }
                            });
                        }
                    });
                    // Showing the dialog fires onShow, which installs the button listeners above.
                    dialog.show();
                }
            }
            else
                Toast.makeText(getApplicationContext(), "OPML import from " + importPath.toString() + " failed.", Toast.LENGTH_LONG).show();
        }
        else if (CODE_IMPORT_PODCAST_DB == requestCode)
        {
            Log.i(TAG, "Import database");
            Uri importPath = data.getData();
            Log.i(TAG, "onActivityResult Uri=" + importPath.toString());
            // The File is resolved now and captured for the OK handler. Nothing is replaced until
            // the user confirms the warning.
            final File backup = com.nononsenseapps.filepicker.Utils.getFileForUri(importPath);

            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage("Importing a podcast database will replace your current settings, episodes and channels. You will not be able to recover your current settings unless you first backed-up your database. Are you sure you want to proceed?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Hands the picked file to the DatabaseManager singleton. Per the
                            // warning text, this replaces the current settings, episodes and
                            // channels.
                            DatabaseManager.getInstance().importDatabase(backup);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        // Cancel does nothing beyond the dialog's default dismiss.
                        public void onClick(DialogInterface dialog, int id)
                        {
                        }
                    })
                    .create();
            dialog.show();

        }
        else
        {
            // A successful result with any other request code is only logged.
            Log.e(TAG, "requestCode =" + requestCode);
        }
    }

    /**
     * Each block below follows the same pattern. It finds a preference by key, reads the stored
     * value with a fallback default, pushes that value into the widget, and attaches a change
     * listener. The listener writes the new value back and returns true, so the widget accepts the
     * change.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // load settings
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // The private "metapod_settings" file is the store that every block reads. Every listener
        // reopens it by the same name.
        final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);

        // Registered here and unregistered in onDestroy, so "import_opml" broadcasts are handled
        // for as long as this activity lives.
        LocalBroadcastManager.getInstance(this).registerReceiver(mOpmlImportReceiver,
                new IntentFilter("import_opml"));

        // PODCAST OPML Export
        Preference opmlExportPreference = this.getPreferenceManager().findPreference("export_opml_key");
        if (opmlExportPreference != null)
        {
            // When the preference is clicked, it writes the current subscriptions to a new OPML
            // file under the public Podcasts directory.
            opmlExportPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Log.i(TAG, "UserSettingsActivity:export OPML button pressed");
                    boolean retval = true;

                    // If external storage is not writable, the handler returns false, leaving the
                    // click unhandled, and nothing is written.
                    if (!Utils.isExternalStorageWritable())
                    {
                        Toast.makeText(getApplicationContext(), R.string.external_storage_not_writable_string, Toast.LENGTH_LONG).show();
                        retval = false;
                    }
                    else
                    {
                        Date currentDate = new java.util.Date();
                        // The name uses the low 16 bits of the current time in milliseconds,
                        // written as unpadded lowercase hex. A time ending in 0x1a2b gives
                        // metapod-subscriptions-1a2b.opml, and one ending in 0x00ff gives "ff".
                        // The name therefore repeats every 65536 ms, and an existing file with the
                        // same name is deleted first.
                        File exportPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath(),"/Metapod/metapod-subscriptions-" + Long.toString(currentDate.getTime() & 0xFFFF,16) + ".opml");

                        if (exportPath.exists())
                        {
                            // A failed delete, a failed create or an IOException is only logged.
                            // The write is still attempted afterwards.
                            if (!exportPath.delete())
                            {
                                Log.e(TAG,"Could not delete file:" + exportPath.toString());
                            }
                        }
                        try
                        {
                            boolean created = exportPath.createNewFile();
                            if (!created)
                            {
                                Log.e(TAG,"createNewFile()failed : " + exportPath.toString());
                            }
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                        }

                        Uri uri = Uri.fromFile(exportPath);
                        Log.i(TAG, "onActivityResult Uri=" + exportPath.toString());
                        // OpmlWriter fills the file from the subscription database, and its
                        // boolean result chooses between the success and failure toasts.
                        OpmlWriter opmlWriter = new OpmlWriter(getApplicationContext(),exportPath);
                        if (opmlWriter.writeOpmlFromDatabase())
                        {
                            Toast.makeText(getApplicationContext(),"OPML export to " + uri.toString() + " was successful.",Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(),"OPML export to " + uri.toString() + " failed.",Toast.LENGTH_LONG).show();
                        }
                        // This additional toast appears after either outcome.
                        Toast.makeText(getApplicationContext(), R.string.select_export_path_string, Toast.LENGTH_LONG).show();
                    }
                    return retval;
                }
            });
        }
        else
        {
            Log.e(TAG, "UserSettingsActivity:Could not find export button");
        }

        // PODCAST DATABASE IMPORT
        Preference importDbPreference = this.getPreferenceManager().findPreference("restore_database_key");
        if (importDbPreference != null)
        {
            importDbPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Log.i(TAG, "UserSettingsActivity:importDbPreference button pressed");
                    // Opens the file picker for a result, and onActivityResult handles it under
                    // CODE_IMPORT_PODCAST_DB.
                    Intent i = new Intent(getApplicationContext(), FilePickerActivity.class);

                    // The picker allows a single file and no new directories.
                    i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                    i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
                    i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);

                    // Configure initial directory by specifying a String.
                    i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());

                    startActivityForResult(i, CODE_IMPORT_PODCAST_DB);
                    return true;
                }
            });
        }
        else
        {
            Log.e(TAG, "UserSettingsActivity:Could not find import button");
        }

        // PODCAST OPML IMPORT
        Preference importOpmlPreference = this.getPreferenceManager().findPreference("import_opml_key");
        if (importOpmlPreference != null)
        {
            importOpmlPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Log.i(TAG, "UserSettingsActivity:importOpmlPreference button pressed");
                    Intent i = new Intent(getApplicationContext(), FilePickerActivity.class);

                    // Same picker setup as the database import: a single file, no new folders,
                    // starting at the external storage root. The result comes back under
                    // CODE_IMPORT_OPML.
                    i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                    i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
                    i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);

                    // Configure initial directory by specifying a String.
                    i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());

                    startActivityForResult(i, CODE_IMPORT_OPML);
                    return true;
                }
            });
        }
        else
        {
            Log.e(TAG, "UserSettingsActivity:Could not find import_opml button");
        }

        // PODCAST LOCAL FILE IMPORT
        Preference importLocalPreference = this.getPreferenceManager().findPreference("import_local");
        if (importLocalPreference != null)
        {
            importLocalPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // Starts ImportLocalActivity without expecting a result.
                    Intent i = new Intent(getApplicationContext(), ImportLocalActivity.class);
                    startActivity(i);
                    return true;
                }
            });
        }
        else
        {
            Log.e(TAG, "UserSettingsActivity:Could not find import_opml button");
        }

        // HOME VIEW Layout Style
        ListPreference layoutListPreference = (ListPreference) this.getPreferenceManager().findPreference("podcast_layout_id_key");
        // A stored layout of 1, 2 or 3 maps to list index 0, 1 or 2. The fallback 2 selects the
        // grid entry, and any stored value other than 1 or 2 is treated as 3.
        final int layout_style = settings.getInt("podcast_layout_id_key",2);
        if (layout_style == 1)
        {
            layoutListPreference.setValueIndex(0);
            layoutListPreference.setSummary(R.string.layout_type_summary_list);
        }
        else if (layout_style == 2)
        {
            layoutListPreference.setValueIndex(1);
            layoutListPreference.setSummary(R.string.layout_type_summary_grid);
        }
        else
        {
            layoutListPreference.setValueIndex(2);
            layoutListPreference.setSummary(R.string.layout_type_summary_asymgrid);
        }

        if (layoutListPreference != null)
        {
            // On each click, the default value and summary are reset from the stored int, using
            // the same 1, 2, otherwise 3 mapping as the initial load.
            layoutListPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                public boolean onPreferenceClick(Preference preference) {

                    ListPreference layoutListPreference = (ListPreference) getPreferenceManager().findPreference("podcast_layout_id_key");
                    Log.v(TAG,"layoutListPreference: onPreferenceClick");
                    final int layout_style = settings.getInt("podcast_layout_id_key",2);

                    Log.i(TAG,"podcast_layout_id_key=" + layout_style);

                    if (layout_style == 1) {
                        layoutListPreference.setDefaultValue("1");
                        layoutListPreference.setSummary(R.string.layout_type_summary_list);
                    } else if (layout_style == 2) {
                        layoutListPreference.setDefaultValue("2");
                        layoutListPreference.setSummary(R.string.layout_type_summary_grid);
                    } else {
                        layoutListPreference.setDefaultValue("3");
                        layoutListPreference.setSummary(R.string.layout_type_summary_asymgrid);
                    }
                    return true;
                }

            });

            layoutListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    Preference layoutListPreference = getPreferenceManager().findPreference("podcast_layout_id_key");
                    // The list delivers its entry value as a string. "1" stores 1, "2" stores 2,
                    // and any other value stores 3.
                    if (newValue.toString().equals("1"))
                    {
                        layoutListPreference.setSummary(R.string.layout_type_summary_list);
                        editor.putInt("podcast_layout_id_key",1);
                    }
                    else if (newValue.toString().equals("2"))
                    {
                        layoutListPreference.setSummary(R.string.layout_type_summary_grid);
                        editor.putInt("podcast_layout_id_key",2);
                    }
                    else
                    {
                        layoutListPreference.setSummary(R.string.layout_type_summary_asymgrid);
                        editor.putInt("podcast_layout_id_key",3);
                    }

                    // The PodcastLayoutChanged flag is written in the same edit as the layout, so
                    // a single apply makes both visible together.
                    editor.putBoolean("PodcastLayoutChanged",true);
                    editor.apply();
                    Log.i(TAG, "UserSettingsActivity:download_mode OnPreferenceChangeListener newValue=" + newValue.toString());
                    return true;
                }
            });
        }
        else
        {
            Log.e(TAG, "UserSettingsActivity:could not find podcast layout id");
        }

        // PLAYER MEDIA CONTROLS
        CheckBoxPreference swap_mediacontrols_preference = (CheckBoxPreference) this.getPreferenceManager().findPreference("swap_media_control_buttons_key");
        if (swap_mediacontrols_preference != null)
        {

            // The fallback is true, so with nothing stored the controls show as swapped.
            if (settings.getBoolean("swap_media_control_buttons_key", true) == true)
            {
                swap_mediacontrols_preference.setChecked(true);
            }
            else
            {
                swap_mediacontrols_preference.setChecked(false);
            }

            swap_mediacontrols_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    Preference swap_mediacontrols_preference = getPreferenceManager().findPreference("swap_media_control_buttons_key");
                    // Checkbox values arrive as a Boolean and are compared through their string
                    // form. This is the form every checkbox listener below uses.
                    if (newValue.toString().equals("true"))
                    {
                        swap_mediacontrols_preference.setSummary("Prev/Next buttons functions as Rewind/Fast forward");
                        editor.putBoolean("swap_media_control_buttons_key", true);

                    } else {
                        swap_mediacontrols_preference.setSummary("Media control buttons are not swapped.");
                        editor.putBoolean("swap_media_control_buttons_key", false);

                    }
                    editor.apply();
                    Log.i(TAG, "UserSettingsActivity:swap_media_control_buttons_key OnPreferenceChangeListener newValue=" + newValue.toString());
                    return true;
                }
            });
        }
        else
        {
            Log.e(TAG,"UserSettingsActivity: Could not find swap_media_control_buttons_key setting");
        }

        // THEME
        SwitchPreference theme_preference = (SwitchPreference) this.getPreferenceManager().findPreference("theme_preference");
        if (theme_preference != null)
        {
            // The dark theme defaults to off when nothing is stored.
            final boolean isDarkSchemeEnabled = settings.getBoolean("dark_theme_enabled", false);
            theme_preference.setChecked(isDarkSchemeEnabled);

            theme_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    SwitchPreference theme_preference = (SwitchPreference) getPreferenceManager().findPreference("theme_preference");
                    if (newValue.toString().equals("true")) {
                        theme_preference.setSummary("Using dark theme");
                        editor.putBoolean("dark_theme_enabled", true);

                    } else {
                        theme_preference.setSummary("Using light theme");
                        editor.putBoolean("dark_theme_enabled", false);

                    }
                    // apply runs before the restart, so the relaunched activities read the new
                    // theme setting.
                    editor.apply();

                    // Restart app to apply new theme.
                    Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                    // With FLAG_ACTIVITY_CLEAR_TOP, if the launch activity is already in the task,
                    // the activities above it, including this one, are closed instead of a new
                    // copy being stacked on top.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    return true;
                }
            });
        }
        else
        {
            Log.e(TAG,"UserSettingsActivity: Could not find theme_switch_preference setting");
        }

        // ADD DOWNLOADED EPISODES TO PLAYLIST
        CheckBoxPreference add_downloads_to_playlist_preference = (CheckBoxPreference) this.getPreferenceManager().findPreference("add_downloaded_episodes_to_playlist");

        if (add_downloads_to_playlist_preference != null)
        {
            // Defaults to true, and is stored under its own key, separate from add_new_to_playlist
            // further down.
            if (settings.getBoolean("add_downloaded_episodes_to_playlist", true) == true)
            {
                add_downloads_to_playlist_preference.setChecked(true);
            }
            else
            {
                add_downloads_to_playlist_preference.setChecked(false);
            }

            add_downloads_to_playlist_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // contentEquals compares the full text, so only "true" enables the setting.
                    if (newValue.toString().contentEquals("true"))
                    {
                        editor.putBoolean("add_downloaded_episodes_to_playlist", true);

                    }
                    else
                    {
                        editor.putBoolean("add_downloaded_episodes_to_playlist", false);
                    }
                    editor.apply();
                    Log.i(TAG, "UserSettingsActivity:add_downloaded_episodes_to_playlist OnPreferenceChangeListener newValue=" + newValue.toString());
                    return true;
                }
            });
        }

        // Download/Stream Episodes setting
        ListPreference download_mode_preference = (ListPreference) this.getPreferenceManager().findPreference("download_mode_key");

        if (download_mode_preference != null)
        {
            // A stored 2 means download and is the fallback. Any other stored value shows stream
            // and sets the list value to "1".
            int download_mode = settings.getInt("download_mode_key", 2);
            Log.i(TAG,"download_mode=" + download_mode);

            if (download_mode == 2)
            {
                download_mode_preference.setSummary(R.string.download_episodes_string);
                download_mode_preference.setValue("2");
            }
            else
            {
                download_mode_preference.setSummary(R.string.stream_episodes_string);
                download_mode_preference.setValue("1");
            }

            download_mode_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    Preference download_mode_preference = getPreferenceManager().findPreference("download_mode_key");
                    // "2" stores download mode. Every other entry value stores 1, stream, and
                    // shows the matching toast.
                    if (newValue.toString().equals("2"))
                    {
                        download_mode_preference.setSummary("Download episodes");
                        Toast.makeText(getApplicationContext(), R.string.netmode_download_string, Toast.LENGTH_LONG).show();
                        editor.putInt("download_mode_key", 2);
                    }
                    else
                    {
                        download_mode_preference.setSummary("Stream episodes");
                        editor.putInt("download_mode_key", 1);
                        Toast.makeText(getApplicationContext(), R.string.netmode_stream_string, Toast.LENGTH_LONG).show();
                    }
                    editor.apply();
                    Log.i(TAG, "UserSettingsActivity:download_mode OnPreferenceChangeListener newValue=" + newValue.toString());
                    return true;
                }
            });
        }
        else
        {
            Log.e(TAG,"UserSettingsActivity: Could not find download mode setting");
        }

        // Auto Download Setting
        ListPreference auto_download_preference = (ListPreference) this.getPreferenceManager().findPreference("auto_download_key");

        if (auto_download_preference != null)
        {
            Log.v(TAG, "UserSettingsActivity:Auto-download OnPreferenceClickListener");
            // The value is stored as a boolean but shown as a two-entry list: true maps to value
            // "1" and false to "2". The listener maps "1" back to true and anything else to false.
            final boolean isAutoDlEnabled = settings.getBoolean("auto_download_key", true);
            Log.i(TAG,"isAutoDlEnabled:" + isAutoDlEnabled);

            if (isAutoDlEnabled)
            {
                auto_download_preference.setSummary(R.string.auto_download_enabled_string);
                auto_download_preference.setValue("1");
            }
            else
            {
                auto_download_preference.setSummary(R.string.auto_download_disabled_string);
                auto_download_preference.setValue("2");
            }

            auto_download_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    Preference auto_download_preference = getPreferenceManager().findPreference("auto_download_key");
                    if (newValue.toString().equals("1"))
                    {
                        auto_download_preference.setSummary(R.string.auto_download_enabled_string);
                        Toast.makeText(getApplicationContext(), R.string.autodownload_enabled_string, Toast.LENGTH_LONG).show();
                        editor.putBoolean("auto_download_key", true);
                    }
                    else
                    {
                        auto_download_preference.setSummary(R.string.auto_download_disabled_string);
                        editor.putBoolean("auto_download_key", false);
                        Toast.makeText(getApplicationContext(), R.string.autodownload_disabled_string, Toast.LENGTH_LONG).show();
                    }
                    editor.apply();
                    Log.i(TAG, "UserSettingsActivity:auto_download OnPreferenceChangeListener newValue=" + newValue.toString());
                    return true;
                }
            });
        }
        else
        {
            Log.e(TAG,"UserSettingsActivity: Could not find auto-download setting");
        }

        // Remove Download Item Prompt
        CheckBoxPreference prompt_on_remove_preference = (CheckBoxPreference) this.getPreferenceManager().findPreference("remove_download_item_prompt");

        if (prompt_on_remove_preference != null)
        {
            // The removal prompt defaults to on when nothing is stored.
            final boolean isPromptOnRemove = settings.getBoolean("remove_download_item_prompt", true);
            Log.i(TAG,"isPromptOnRemove:" + isPromptOnRemove);

            if (isPromptOnRemove)
            {
                prompt_on_remove_preference.setChecked(true);
            }
            else
            {
                prompt_on_remove_preference.setChecked(false);
            }

            prompt_on_remove_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    if (newValue.toString().contentEquals("true"))
                    {
                        editor.putBoolean("remove_download_item_prompt", true);
                    }
                    else
                    {
                        editor.putBoolean("remove_download_item_prompt", false);
                    }

                    editor.apply();
                    Log.i(TAG, "UserSettingsActivity:remove_download_item_prompt OnPreferenceChangeListener newValue=" + newValue.toString());
                    return true;
                }
            });
        }
        else
        {
            Log.e(TAG,"UserSettingsActivity: Could not find remove_download_item_prompt setting");
        }

        // Wi-Fi Only Setting
        CheckBoxPreference wifionly_download_preference = (CheckBoxPreference) this.getPreferenceManager().findPreference("wifi_only_downloads_setting_key");

        if (wifionly_download_preference != null)
        {
            // Wi-Fi-only downloads default to on when nothing is stored.
            boolean isWifiOnlyDlEnabled = settings.getBoolean("wifi_only_downloads_setting_key", true);
            Log.v(TAG, "isWifiOnlyDlEnabled=" + isWifiOnlyDlEnabled);

            if (isWifiOnlyDlEnabled)
            {
                wifionly_download_preference.setChecked(true);
            }
            else
            {
                wifionly_download_preference.setChecked(false);
            }

            wifionly_download_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    Preference wifionly_download_preference = getPreferenceManager().findPreference("wifi_only_downloads_setting_key");
                    if (newValue.toString().equals("true"))
                    {
                        wifionly_download_preference.setSummary(R.string.wifionly_download_enabled_string);
                        editor.putBoolean("wifi_only_downloads_setting_key", true);
                        Toast.makeText(getApplicationContext(), R.string.wifionly_download_enabled_string, Toast.LENGTH_LONG).show();
                    } else
                    {
                        wifionly_download_preference.setSummary(R.string.wifionly_downloads_disabled_string);
                        editor.putBoolean("wifi_only_downloads_setting_key", false);
                        Toast.makeText(getApplicationContext(), R.string.wifionly_downloads_disabled_string, Toast.LENGTH_LONG).show();
                    }
                    editor.apply();
                    // Sends the "update_advdl_controls" command after apply, so any reader of the
                    // store already sees the new value in memory.
                    Utils.sendDownloadFragmentCommand(getApplicationContext(),"update_advdl_controls");
                    Log.i(TAG, "UserSettingsActivity:wifi_only_downloads_setting_key OnPreferenceChangeListener newValue=" + newValue.toString());
                    return true;
                }
            });
        }
        else
        {
            Log.e(TAG,"UserSettingsActivity: Could not find wifi_only_downloads_setting_key setting");
        }

        // Charge only Setting
        CheckBoxPreference chargeonly_download_preference = (CheckBoxPreference) this.getPreferenceManager().findPreference("download_only_while_charging_key");

        if (chargeonly_download_preference != null)
        {
            // Charge-only downloads default to off. Only enabling shows a toast.
            boolean isChargeOnlyDlEnabled = settings.getBoolean("download_only_while_charging_key", false);
            Log.v(TAG, "isChargeOnlyDlEnabled=" + isChargeOnlyDlEnabled);

            if (isChargeOnlyDlEnabled)
            {
                chargeonly_download_preference.setChecked(true);
            }
            else
            {
                chargeonly_download_preference.setChecked(false);
            }

            chargeonly_download_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    Preference chargeonly_download_preference = getPreferenceManager().findPreference("download_only_while_charging_key");
                    if (newValue.toString().equals("true"))
                    {
                        chargeonly_download_preference.setSummary("Charge Only Episode Downloads is enabled");
                        editor.putBoolean("download_only_while_charging_key", true);
                        Toast.makeText(getApplicationContext(), "Podcasts will only download if device is charging.", Toast.LENGTH_LONG).show();
                    } else
                    {
                        chargeonly_download_preference.setSummary("Charge Only Episode Downloads is disabled");
                        editor.putBoolean("download_only_while_charging_key", false);
                    }
                    editor.apply();
                    Log.i(TAG, "UserSettingsActivity:download_only_while_charging_key OnPreferenceChangeListener newValue=" + newValue.toString());
                    return true;
                }
            });
        }
        else
        {
            Log.e(TAG,"UserSettingsActivity: Could not find download_only_while_charging_key setting");
        }

       //Update Service
      final CheckBoxPreference updateServiceEnabledCheckBoxPreference = (CheckBoxPreference) this.getPreferenceManager().findPreference("enable_service_setting_key");
        // All update-service values are read once here and only used to set the initial widget
        // states below. Each listener rereads the store itself.
        final ListPreference updateModeListPreference = (ListPreference) this.getPreferenceManager().findPreference("update_mode_key");
        final TimePreference updateTimePreference = (TimePreference) this.getPreferenceManager().findPreference("update_time_key");
        final CheckBoxPreference updateOnlyOnWifiCheckBoxPreference = (CheckBoxPreference) this.getPreferenceManager().findPreference("update_only_on_wifi_key");
        final CheckBoxPreference updateOnlyWhileChargingCheckBoxPreference = (CheckBoxPreference) this.getPreferenceManager().findPreference("update_only_while_charging_key");

        // The service defaults to enabled, and the mode defaults to periodic.
        final boolean updateServiceEnabled = settings.getBoolean("enable_service_setting_key", true);
        final int updateMode = settings.getInt("update_mode_key", UPDATE_MODE_PERIODIC);

        long updateTime;


        // The starting time comes from the key that matches the mode. Time mode uses
        // update_time_key (fallback 21600 s, 06:00); every other mode uses
        // update_periodic_time_key (fallback 3600 s, one hour), as updateTimePreference does.
        if (updateMode == UPDATE_MODE_TIME)
        {
            // The fallback 21600 s is 06:00 in time mode, and 3600 s is a one-hour interval in
            // periodic mode.
            updateTime = settings.getLong("update_time_key", 21600);
        }
        else
        {
            updateTime = settings.getLong("update_periodic_time_key", 3600);
        }

        // Both update restrictions default to off.
        final boolean isUpdateOnWifiOnlyEnabled = settings.getBoolean("update_only_on_wifi_key", false);
        final boolean isUpdateWhileChargingOnlyEnabled = settings.getBoolean("update_only_while_charging_key", false);

        if (updateServiceEnabledCheckBoxPreference != null)
        {

            if (updateServiceEnabled == true)
            {
                updateServiceEnabledCheckBoxPreference.setChecked(true);
            }
            else
            {
                updateServiceEnabledCheckBoxPreference.setChecked(false);
            }

            updateServiceEnabledCheckBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // matches takes a regular expression, but "true" contains no special
                    // characters, so this behaves as an exact whole-string comparison.
                    if (newValue.toString().matches("true"))
                    {
                        Log.i(TAG, "enable_service_setting_key true");
                        editor.putBoolean("enable_service_setting_key", true);
                        Toast.makeText(getApplicationContext(), R.string.update_service_enabled, Toast.LENGTH_LONG).show();

                    }
                    else
                    {
                        Log.i(TAG, "enable_service_setting_key false");
                        editor.putBoolean("enable_service_setting_key", false);
                        Toast.makeText(getApplicationContext(), R.string.update_service_disabled, Toast.LENGTH_LONG).show();

                    }
                    editor.apply();
                    return true;
                 }
            });
        }
        if (updateModeListPreference != null)
        {

            // A stored mode 2 selects list index 1, the time entry. Any other stored mode selects
            // index 0, periodic.
            if (updateMode == UPDATE_MODE_TIME)
            {
                updateModeListPreference.setSummary(getString(R.string.update_time_string));
                updateModeListPreference.setValueIndex(1);
            }
            else
            {
                updateModeListPreference.setSummary(getString(R.string.update_periodically_string));
                updateModeListPreference.setValueIndex(0);
            }

            updateModeListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                // These fields are looked up once, when the listener object is created in
                // onCreate.
                final ListPreference updateModeListPreference = (ListPreference) getPreferenceManager().findPreference("update_mode_key");
                final TimePreference updateTimePreference = (TimePreference) getPreferenceManager().findPreference("update_time_key");
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // Entry value "1" stores periodic mode, and any other value stores time mode.
                    if (newValue.toString().matches("1"))
                    {
                        editor.putInt("update_mode_key", UPDATE_MODE_PERIODIC);
                        updateModeListPreference.setSummary(getString(R.string.update_periodically_string));
                        Toast.makeText(getApplicationContext(), R.string.update_periodically_string, Toast.LENGTH_LONG).show();

                    }
                    else
                    {
                        editor.putInt("update_mode_key", UPDATE_MODE_TIME);
                        updateModeListPreference.setSummary(getString(R.string.update_time_string));
                        Toast.makeText(getApplicationContext(), R.string.update_time_string, Toast.LENGTH_LONG).show();

                    }
                    editor.apply();
                    // apply updates the in-memory preferences immediately, so
                    // updateTimePreference, given null, reads the new mode and redraws the time
                    // summary from the seconds stored for that mode.
                    updateTimePreference(updateTimePreference,null);
                    return true;
                }
            });
            // Draws the time summary from the stored values at startup. When the time preference
            // exists, the call further down overwrites it with the clamped value.
            updateTimePreference(updateTimePreference, null);
        }
        if (updateTimePreference != null)
        {
            // Clamped for display only; nothing is written back. A stored 30 shows as 60 seconds,
            // "every 01 minutes" in periodic mode, and 90000 shows as 86400, "24:00" in time mode.
            if (updateTime < MIN_UPDATE_TIME) {
                updateTime = MIN_UPDATE_TIME;
            }
            if (updateTime > MAX_UPDATE_TIME) {
                updateTime = MAX_UPDATE_TIME;
            }

            updateTimePreference(updateTimePreference, String.valueOf(updateTime));

            updateTimePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // newValue must be a decimal number of seconds; any other text throws
                    // NumberFormatException here.
                    final long seconds = Long.valueOf(newValue.toString());
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    Log.i(TAG, "onPreferenceChange.seconds = " + newValue.toString());
                    // The mode is read again from the store, so the seconds go to the key that
                    // belongs to the current mode.
                    int updateMode = settings.getInt("update_mode_key", UPDATE_MODE_PERIODIC);

                    if (updateMode == UPDATE_MODE_PERIODIC)
                    {
                        // Periodic intervals are stored no shorter than MIN_UPDATE_TIME; 30 s is
                        // stored as 60. newValue is then replaced by 60, so the summary matches
                        // what was stored. A time of day is stored exactly as given.
                        editor.putLong("update_periodic_time_key", Math.max(seconds, MIN_UPDATE_TIME));
                        if (seconds < MIN_UPDATE_TIME) {
                            newValue = MIN_UPDATE_TIME;
                            Toast.makeText(getApplicationContext(), "Update time is too short, setting to default minimum.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        editor.putLong("update_time_key", seconds);
                    }

                    editor.apply();
                    // newValue is non-null here, so the summary is built from it and not reread
                    // from the store.
                    updateTimePreference(preference,newValue);
                    return true;
                }
            });

        }
        if (updateOnlyOnWifiCheckBoxPreference != null) {

            // Updating only on Wi-Fi defaults to off.
            if (isUpdateOnWifiOnlyEnabled == true) {
                updateOnlyOnWifiCheckBoxPreference.setChecked(true);
            } else {
                updateOnlyOnWifiCheckBoxPreference.setChecked(false);
            }

            updateOnlyOnWifiCheckBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    if (newValue.toString().matches("true"))
                    {
                        Log.i(TAG, "update_only_on_wifi_key true");
                        editor.putBoolean("update_only_on_wifi_key", true);
                    }
                    else
                    {
                        Log.i(TAG, "update_only_on_wifi_key false");
                        editor.putBoolean("update_only_on_wifi_key", false);
                    }
                    editor.apply();
                    return true;
                }
            });
        }
        if (updateOnlyWhileChargingCheckBoxPreference != null)
        {

            // Updating only while charging defaults to off.
            if (isUpdateWhileChargingOnlyEnabled == true)
            {
                updateOnlyWhileChargingCheckBoxPreference.setChecked(true);
            }
            else
            {
                updateOnlyWhileChargingCheckBoxPreference.setChecked(false);
            }

            updateOnlyWhileChargingCheckBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();


                    if (newValue.toString().matches("true"))
                    {
                        Log.i(TAG, "update_only_while_charging_key true");
                        editor.putBoolean("update_only_while_charging_key", true);
                    }
                    else
                    {
                        Log.i(TAG, "update_only_while_charging_key false");
                        editor.putBoolean("update_only_while_charging_key", false);
                    }
                    editor.apply();
                    return true;
                }
            });
        }

        // Save downloaded episodes to Secondary Storage (if any detected)
        CheckBoxPreference saveOnSdPreference = (CheckBoxPreference) this.getPreferenceManager().findPreference("save_on_sd_key");
        // Saving to the SD card defaults to off.
        boolean saveOnSdCardSetting = settings.getBoolean("save_on_sd_key",false);

        // The preference is enabled only when Utils reports an available secondary card.
        if (Utils.isSDCardAVailable(getApplicationContext()))
        {
            saveOnSdPreference.setEnabled(true);
        }
        else
        {
            saveOnSdPreference.setEnabled(false);
        }
        if (saveOnSdPreference != null)
        {
            // The listener is attached only when the preference is enabled. A disabled preference
            // shows no checked state from the store and accepts no changes.
            if (saveOnSdPreference.isEnabled()) {
                if (saveOnSdCardSetting == true) {
                    saveOnSdPreference.setChecked(true);
                } else {
                    saveOnSdPreference.setChecked(false);
                }

                saveOnSdPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    final Preference saveOnSdPreference = getPreferenceManager().findPreference("save_on_sd_key");
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        if (newValue.toString().matches("true")) {
                            Log.i(TAG, "saveOnSdCardSetting Enabled");
                            editor.putBoolean("save_on_sd_key", true);

                        } else {
                            Log.i(TAG, "saveOnSdCardSetting disabled");
                            editor.putBoolean("save_on_sd_key", false);

                        }
                        editor.apply();
                        return true;
                    }
                });
            }
        }

        // Delete episodes when finished listening
        CheckBoxPreference deleteAfterListeningPreference= (CheckBoxPreference) this.getPreferenceManager().findPreference("delete_after_key");
        // Defaults to off. This block also sets the summary on load, which the other checkbox
        // blocks mostly do not.
        final boolean deleteAfterListening = settings.getBoolean("delete_after_key",false);

        if (deleteAfterListeningPreference != null)
        {

            if (deleteAfterListening == true)
            {
                deleteAfterListeningPreference.setChecked(true);
                deleteAfterListeningPreference.setSummary(R.string.delete_after_enabled_summary_string);
            }
            else
            {
                deleteAfterListeningPreference.setChecked(false);
                deleteAfterListeningPreference.setSummary(R.string.delete_after_disabled_summary_string);
            }

            deleteAfterListeningPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                final Preference deleteAfterListeningPreference = getPreferenceManager().findPreference("delete_after_key");

                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    if (newValue.toString().matches("true"))
                    {
                        Log.i(TAG, "deleteAfterListening Enabled");
                        editor.putBoolean("delete_after_key", true);
                        deleteAfterListeningPreference.setSummary(R.string.delete_after_enabled_summary_string);
                    }
                    else
                    {
                        Log.i(TAG, "deleteAfterListening disabled");
                        editor.putBoolean("delete_after_key", false);
                        deleteAfterListeningPreference.setSummary(R.string.delete_after_disabled_summary_string);
                    }
                    editor.apply();
                    // Refreshes the advanced controls through Utils after the value is applied.
                    Utils.updateAdvancedControls(getApplicationContext());
                    return true;
                }
            });
        }
        else
        {
            Log.e(TAG, "Could not find delete_after_key preference");
        }

        // Overwrite downloaded episode files when re-downloading.
        CheckBoxPreference overwrite_existing_files_preference = (CheckBoxPreference) this.getPreferenceManager().findPreference("overwrite_existing_files");
        // Overwriting existing files defaults to off.
        final boolean overwrite_existing_files = settings.getBoolean("overwrite_existing_files",false);

        if (overwrite_existing_files_preference != null)
        {
            if (overwrite_existing_files == true)
            {
                overwrite_existing_files_preference.setChecked(true);
            }
            else
            {
                overwrite_existing_files_preference.setChecked(false);
            }

            overwrite_existing_files_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    if (newValue.toString().matches("true"))
                    {
                        Log.i(TAG, "overwrite_existing_files Enabled");
                        editor.putBoolean("overwrite_existing_files", true);
                    }
                    else
                    {
                        Log.i(TAG, "overwrite_existing_files disabled");
                        editor.putBoolean("overwrite_existing_files", false);
                    }
                    editor.apply();
                    return true;
                }
            });
        }
        else
        {
            Log.e(TAG, "Could not find overwrite_existing_files preference");
        }

        // Auto-Prune Episodes
        NumberPickerPreference prunePreference = (NumberPickerPreference) this.getPreferenceManager().findPreference("auto_prune_key");
        // The count is stored under "auto_prune", not under the preference key "auto_prune_key",
        // and 0 means pruning is off. A stored 5 gives the summary auto_prune_summary1 + " 5 " +
        // auto_prune_summary2.
        int auto_prune_setting_value = settings.getInt("auto_prune",0);
        if (auto_prune_setting_value != 0)
        {
            prunePreference.setSummary(getString(R.string.auto_prune_summary1) + " " + auto_prune_setting_value + " " + getString(R.string.auto_prune_summary2));
        }
        else
        {
            prunePreference.setSummary(R.string.auto_prune_is_disabled);
        }

        prunePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            final NumberPickerPreference prunePreference = (NumberPickerPreference) getPreferenceManager().findPreference("auto_prune_key");
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                // newValue must parse as an int. Any non-zero value also starts Updater.updateAll
                // straight away, while switching to 0 only changes the summary.
                int changedTo = Integer.valueOf(newValue.toString());
                editor.putInt("auto_prune",changedTo);
                editor.apply();
                if (changedTo == 0)
                {
                    prunePreference.setSummary(getString(R.string.auto_prune_is_disabled));
                }
                else
                {
                    prunePreference.setSummary(getString(R.string.auto_prune_summary1) + " " + changedTo + " " + getString(R.string.auto_prune_summary2));

                    Updater.updateAll(getApplicationContext());
                }
                return true;
            }
        });

        // Add download episodes to playlist
        CheckBoxPreference addEpisodeToPlaylistOnDLPreference = (CheckBoxPreference) this.getPreferenceManager().findPreference("add_new_to_playlist");
        // Defaults to on. The summary is set only when the value changes, not on load.
        final boolean addToPlaylistOnDl = settings.getBoolean("add_new_to_playlist", true);


        if (addEpisodeToPlaylistOnDLPreference != null)
        {
            if (addToPlaylistOnDl == false)
            {
                addEpisodeToPlaylistOnDLPreference.setChecked(false);
            }
            else
            {
                addEpisodeToPlaylistOnDLPreference.setChecked(true);
            }

            Log.i(TAG, "UserSettingsActivity:add_new_to_playlist");
            addEpisodeToPlaylistOnDLPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                final Preference addEpisodeToPlaylistOnDLPreference = getPreferenceManager().findPreference("add_new_to_playlist");
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    if (newValue.toString().matches("true")) {
                        Log.i(TAG,"add_new_to_playlist true");
                        editor.putBoolean("add_new_to_playlist", true);
                        addEpisodeToPlaylistOnDLPreference.setSummary(R.string.addToPlaylistOnDl_Enabled);

                    } else {
                        Log.i(TAG,"add_new_to_playlist false");

                        editor.putBoolean("add_new_to_playlist", false);
                        addEpisodeToPlaylistOnDLPreference.setSummary(R.string.addToPlaylistOnDl_Disabled);

                    }
                    editor.apply();
                    return true;
                }
            });
        }
        else
        {
            Log.e(TAG, "Could not find add_new_to_playlist preference");
        }

            // CONTINUOUS PLAY
            CheckBoxPreference continuousPlayPreference= (CheckBoxPreference) this.getPreferenceManager().findPreference("continuous_play");
            // Continuous play defaults to off.
            final boolean continuousPlayEnabled = settings.getBoolean("continuous_play",false);

            if (continuousPlayPreference != null)
            {

                if (continuousPlayEnabled == false)
                {
                    continuousPlayPreference.setChecked(false);
                }
                else
                {
                    continuousPlayPreference.setChecked(true);
                }

                continuousPlayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        if (newValue.toString().matches("true"))
                        {
                            editor.putBoolean("continuous_play", true);

                        }
                        else
                        {
                            editor.putBoolean("continuous_play", false);
                        }


                        editor.apply();
                        // Like the delete-after setting, this refreshes the advanced controls once
                        // the value is applied.
                        Utils.updateAdvancedControls(getApplicationContext());
                        return true;
                    }
                });
            }
            else
            {
                Log.e(TAG, "Could not find continuous_play preference");
            }

        // AUTO-RESUME
        CheckBoxPreference promptToResumePreference= (CheckBoxPreference) this.getPreferenceManager().findPreference("prompt_to_resume");
        // The resume prompt defaults to on.
        final boolean promptToResumeEnabled = settings.getBoolean("prompt_to_resume",true);

        if (promptToResumePreference != null)
        {
            if (promptToResumeEnabled == false)
            {
                promptToResumePreference.setChecked(false);
            }
            else
            {
                promptToResumePreference.setChecked(true);
            }

            Log.i(TAG,"UserSettingsActivity:promptToResumePreference");
            promptToResumePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    if (newValue.toString().matches("true"))
                    {
                        Log.i(TAG, "prompt_to_resume <-- true");
                        editor.putBoolean("prompt_to_resume", true);

                    }
                    else
                    {
                        Log.i(TAG, "prompt_to_resume <-- false");
                        editor.putBoolean("prompt_to_resume", false);
                    }
                    editor.apply();
                    return true;
                }
            });
        }
        else
        {
             Log.e(TAG, "Could not find prompt_to_resume preference");
        }

        //PAUSE ON HEADPHONE REMOVAL
        CheckBoxPreference pauseOnHeadphoneRemovalPreference= (CheckBoxPreference) this.getPreferenceManager().findPreference("pause_on_headphone_removal");
        // Pausing on headphone removal defaults to on.
        final boolean pauseOnHeadphoneRemovalEnabled = settings.getBoolean("pause_on_headphone_removal",true);

        if (pauseOnHeadphoneRemovalPreference != null)
        {
            if (pauseOnHeadphoneRemovalEnabled == false)
            {
                pauseOnHeadphoneRemovalPreference.setChecked(false);
            }
            else
            {
                pauseOnHeadphoneRemovalPreference.setChecked(true);
            }

            Log.i(TAG,"UserSettingsActivity:pauseOnHeadphoneRemovalPreference");
            pauseOnHeadphoneRemovalPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    if (newValue.toString().matches("true"))
                    {
                        Log.i(TAG, "pause_on_headphone_removal <-- true");
                        editor.putBoolean("pause_on_headphone_removal", true);

                    }
                    else
                    {
                        Log.i(TAG, "pause_on_headphone_removal <-- false");
                        editor.putBoolean("pause_on_headphone_removal", false);
                    }
                    editor.apply();
                    return true;
                }
            });
        }
        else
        {
             Log.e(TAG, "Could not find pause_on_headphone_removal preference");
        }

        //PAUSE ON INTERRUPTION
        CheckBoxPreference pauseOnInterruptionPreference= (CheckBoxPreference) this.getPreferenceManager().findPreference("pause_on_interruption");
        // Pausing on interruption defaults to off.
        final boolean pauseOnInterruptionEnabled = settings.getBoolean("pause_on_interruption",false);

        if (pauseOnInterruptionPreference != null)
        {
            if (pauseOnInterruptionEnabled == false)
            {
                pauseOnInterruptionPreference.setChecked(false);
            }
            else
            {
                pauseOnInterruptionPreference.setChecked(true);
            }

            Log.i(TAG,"UserSettingsActivity:pauseOnInterruptionPreference");
            pauseOnInterruptionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();


                    if (newValue.toString().matches("true"))
                    {
                        Log.i(TAG, "pause_on_interruption <-- true");
                        editor.putBoolean("pause_on_interruption", true);

                    }
                    else
                    {
                        Log.i(TAG, "pause_on_interruption <-- false");
                        editor.putBoolean("pause_on_interruption", false);
                    }
                    editor.apply();
                    return true;
                }
            });
        }
        else
        {
            Log.e(TAG, "Could not find pause_on_interruption preference");
        }

        // FAST-FORWARD / REWIND SEEK TIME SETTING
        ListPreference seekTimePreference = (ListPreference) this.getPreferenceManager().findPreference("seektime_setting_key");
        // Stored as an int number of seconds, with 20 as the fallback. The list value is its
        // string form, so the stored number must equal one of the list's entry values to appear as
        // selected.
        int seekTime = settings.getInt("seektime_setting_key",20);
        if (seekTimePreference != null)
        {
            seekTimePreference.setValue(String.valueOf(seekTime));
            seekTimePreference.setSummary("Fast-forward and rewind will seek " + seekTime + " seconds");
            seekTimePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);

                // The click handler only rereads the stored value and logs. The change listener
                // below does the saving.
                public boolean onPreferenceClick(Preference preference) {

                    ListPreference seekTimePreference = (ListPreference) getPreferenceManager().findPreference("seektime_setting_key");
                    int seekTime = settings.getInt("seektime_setting_key",20);

                    Log.i(TAG,"onPreferenceClick for seektime setting");
                    return true;
                }
            });
            seekTimePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Integer.valueOf throws on a non-numeric value, so the list's entry values must
                // be plain counts of seconds.
                int newseektime = Integer.valueOf(newValue.toString());

                editor.putInt("seektime_setting_key", newseektime);
                editor.apply();
                // The summary is taken from the parsed number. Choosing "30", for example, gives
                // "Fast-forward and rewind will seek 30 seconds".
                preference.setSummary("Fast-forward and rewind will seek " + newseektime + " seconds");

                Log.d(TAG, "UserSettingsActivity:seektime_setting_key OnPreferenceChangeListener newValue=" + newValue.toString());
                return true;
            }
            });
        }
        else
        {
            Log.e(TAG,"UserSettingsActivity:could not find seektime_setting_key");
        }

        //VIEW PRIVACY POLICY
        Preference privacyPolicyPreference = this.getPreferenceManager().findPreference("privacy_policy_key");
        if (privacyPolicyPreference != null)
        {
            privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // Opens the privacy policy screen without expecting a result.
                    Intent i = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
                    startActivity(i);
                    return true;
                }
            });
        }
        else
        {
            Log.e(TAG, "UserSettingsActivity:Could not find privacy_policy_key button");
        }

        // LAUNCH CONFIGURATION WIZARD
        Preference launchConfigWizPreference = this.getPreferenceManager().findPreference("launch_wizard_key");
        if (launchConfigWizPreference != null)
        {
            launchConfigWizPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // Oobe shows its configuration dialog on top of this activity.
                    Oobe.showConfigurationDialog(UserSettingsActivity.this);
                    return true;
                }
            });
        }
        else
        {
            Log.e(TAG, "UserSettingsActivity:Could not find privacy_policy_key button");
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Balances the registration made in onCreate, so the receiver does not outlive the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOpmlImportReceiver);
    }

// On a 5,10,20,30,60 interval - gets the index key of a string entry
static int getSeekTimeValueIndex(String seekTimeValue)
{
    // Turns a seek time in text into its list position. "30" gives 3, and any unlisted text, such
    // as "15", falls back to index 2, the 20-second entry. A switch on a null String throws
    // NullPointerException, so the argument must not be null.
    int entryIndex = 0;
    switch (seekTimeValue)
    {
        case "5":
            entryIndex = 0;
            break;
        case "10":
            entryIndex = 1;
            break;
        case "20":
            entryIndex = 2;
            break;
        case "30":
            entryIndex = 3;
            break;
        case "60":
            entryIndex = 4;
            break;
        default:
            entryIndex = 2;     // set to 20 seconds as default
            break;
     }
    return entryIndex;
}

// On a 5,10,20,30,60 interval - gets seek index value from entry list number
static int getSeekTimeFromIndex(int index)
{
    // The inverse of getSeekTimeValueIndex: index 3 gives 30. Index 2 has no case of its own and,
    // like any out-of-range index such as 7, keeps the initial 20.
    int seekTime = 20;
    switch (index)
    {
        case 0:
            seekTime = 5;
            break;
        case 1:
            seekTime = 10;
            break;
        case 3:
            seekTime = 30;
            break;
        case 4:
            seekTime = 60;
            break;
        default:
            break;
    }
    return seekTime;
}
/**
 * Sets a preference's time and summary from a number of seconds: newValue when it is given,
 * otherwise the stored value for the current mode. The preference must be a TimePreference,
 * because it is cast before setTime is called.
 */
private void updateTimePreference(Preference preference, final Object newValue)
{
    final SharedPreferences settings = getApplicationContext().getSharedPreferences("metapod_settings", Context.MODE_PRIVATE);
    // These fallbacks, 21600 s for the time of day and 3600 s for the interval, match the ones
    // onCreate uses.
    long updateTime = settings.getLong("update_time_key", 21600);
    long updatePeriodicTime = settings.getLong("update_periodic_time_key", 3600);
    int updateMode = settings.getInt("update_mode_key", UPDATE_MODE_PERIODIC);

    long seconds;

    if (newValue == null)
    {
        if (updateMode == UPDATE_MODE_PERIODIC)
        {
            seconds = updatePeriodicTime;
        }
        else
        {
            seconds = updateTime;
        }
    }
    else
    {
        // newValue may be a String or a Long. Both are turned into text and parsed, so the Long 60
        // from the periodic listener becomes 60.
        seconds = Long.parseLong(newValue.toString());
    }

    // Leftover seconds are dropped. 5430 gives 1 hour and (5430 - 3600) / 60 = 30 minutes, losing
    // the last 30 seconds.
    long hours = seconds / 3600;
    long minutes = (seconds - 3600 * hours) / 60;
    String minstr = String.valueOf(minutes);

    // Both parts are padded to two digits, so 5 minutes reads "05". Hours of 100 or more keep all
    // their digits.
    if (minutes < 10) {
        minstr = "0" + minstr;
    }

    String hourstr = String.valueOf(hours);

    if (hours < 10) {
        hourstr = "0" + hourstr;
    }

    ((TimePreference) preference).setTime(seconds);

    // The wording follows the stored mode, not where the seconds came from. In periodic mode, 1800
    // gives "every 30 minutes" and 5400 gives "every 01 hours and 30 minutes". In time mode, 21600
    // gives "scheduled for 06:00".
    if (updateMode == UPDATE_MODE_PERIODIC) {
        if (hours == 0) {
            preference.setSummary("Updates will occur every " + minstr + " minutes.");
        } else {
            preference.setSummary("Updates will occur every " + hourstr + " hours and " + minstr + " minutes.");
        }
    } else {
        preference.setSummary("Updates are scheduled for " + hourstr + ":" + minstr + ".");
    }
}
}
