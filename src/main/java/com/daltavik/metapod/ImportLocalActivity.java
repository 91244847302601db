/*
 * Imports a folder of audio files on the device as a local podcast. The first layout opens a
 * directory picker, and onActivityResult then builds one Episode for each audio file found. It
 * swaps in a confirmation layout with an editable title, an optional cover image and a create
 * button that starts SubcribeLocalTask and finishes. Two request codes route picker results. The
 * image branch needs imgButton, which exists only after the confirmation layout has been shown, so
 * the folder must be picked first.
 */
package com.daltavik.metapod;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Activity to import existing media files on the device
 *
 */
public class ImportLocalActivity extends Activity {
    private final String TAG = "ImportLocalActivity";
    private final static int CODE_IMPORT_LOCAL = 1;
    private final static int CODE_IMAGE_SELECTED = 2;
    /**
     * Starts at the external storage root and becomes the chosen folder's path, which the image
     * picker then opens at.
     */
    private String mMediaPath = Environment.getExternalStorageDirectory().getPath();

    private ImportLocalAdapter dataAdapter;
    private ListView listView;
    private EditText titleEditText;
    /**
     * Stays null unless the user picks an image, and is passed to the task as it stands.
     */
    private Uri imgUri;
    private ImageButton imgButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Remove window title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Set Activity layout
        setContentView(R.layout.import_local_activity);

        setFinishOnTouchOutside(false);

        Button selectFolderButton = (Button) findViewById(R.id.import_local_select_folder_button);
        selectFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), FilePickerActivity.class);
                // Passing false limits the picker to a single selection.
                i.putExtra(
                        Intent.EXTRA_ALLOW_MULTIPLE,
                        false); // Allows user to select multiple files
                i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR,
                        false); // Allows user to create a new folder
                // MODE_DIR makes the picker return a folder rather than a file.
                i.putExtra(FilePickerActivity.EXTRA_MODE,
                        FilePickerActivity.MODE_DIR); // Sets if file or directory can be selected
                // Sets initial folder that starts with SD card
                i.putExtra(FilePickerActivity.EXTRA_START_PATH,
                        Environment.getExternalStorageDirectory().getPath());
                startActivityForResult(i, CODE_IMPORT_LOCAL);
            }
        });

        Button cancelImportButton = (Button) findViewById(R.id.cancel_local_import_button);
        cancelImportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        final Uri uri;
        // Cancelled or failed picker results are ignored, and the current layout stays as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (CODE_IMPORT_LOCAL == requestCode) {
                // Turns the picker's returned Uri into a file Uri, so getPath yields a filesystem
                // path for listing files.
                uri = Uri.fromFile(com.nononsenseapps.filepicker.Utils.getFileForUri(data.getData()));
                mMediaPath = uri.getPath();
                Log.i(TAG, "onActivityResult Local Media Uri=" + uri.toString());
                // Get the File path from the Uri
                String path = uri.toString();
                Log.d("Files", "Path: " + path);
                File[] fileArray = Utils.getFiles(uri.getPath());
                final ArrayList<String> fileNames = Utils.getFileNames(fileArray);
                final ArrayList<Episode> episodeList = new ArrayList<Episode>();

                if (fileNames != null) {
                    // Assumes fileNames.get(i) names fileArray[i], so both lists must keep the
                    // same order and length.
                    for (int i = 0; i < fileNames.size(); i++) {
                        if (Utils.isAudioFile(fileArray[i])) {
                            // The episode path joins folder and name, e.g. "/sdcard/Shows" + "/" +
                            // "ep1.mp3" gives "/sdcard/Shows/ep1.mp3".
                            Episode episode = new Episode(fileNames.get(i), uri.getPath() + "/" + fileNames.get(i), true);
                            episodeList.add(episode);
                        }
                    }
                }

                // With no audio files the picker layout stays up, so the user can choose another
                // folder.
                if (episodeList.size() == 0) {
                    Toast.makeText(this, "No audio files found in the folder specified.", Toast.LENGTH_SHORT).show();
                } else {


                    // Replacing the layout discards the earlier views, so the cancel button must
                    // be looked up again from the new layout and rebound.
                    setContentView(R.layout.import_local_confirm);
                    Button cancelImportButton = (Button) findViewById(R.id.cancel_local_import_button);
                    cancelImportButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();

                        }
                    });

                    Button createButton = (Button) findViewById(R.id.import_local_create_button);
                    createButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The title is read when the button is clicked, so the user's edits
                            // apply. The task gets the application context because the activity
                            // finishes right after starting it.
                            SubcribeLocalTask task = new SubcribeLocalTask(getApplicationContext(), uri, episodeList, titleEditText.getText().toString(), imgUri);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            finish();

                        }
                    });

                    imgButton = (ImageButton) findViewById(R.id.importImageButton);
                    imgButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getApplicationContext(), ImageFilePicketActivity.class);
                            i.putExtra(
                                    Intent.EXTRA_ALLOW_MULTIPLE,
                                    false); // Allows user to select multiple files
                            i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR,
                                    false); // Allows user to create a new folder
                            // This mode lets the image picker return files and folders alike.
                            i.putExtra(FilePickerActivity.EXTRA_MODE,
                                    FilePickerActivity.MODE_FILE_AND_DIR); // Sets if file or directory can be selected
                            // Sets initial folder to the selected media folder
                            i.putExtra(FilePickerActivity.EXTRA_START_PATH,
                                    mMediaPath);
                            startActivityForResult(i, CODE_IMAGE_SELECTED);
                        }
                    });

                    listView = (ListView) findViewById(R.id.import_local_listview);
                    dataAdapter = new ImportLocalAdapter(this, R.layout.episode_checkbox_item, episodeList);

                    // This code prevents the listview from being so long that it covers the title and
                    // submit button
                    if (dataAdapter.getCount() > 5) {
                        ViewGroup.LayoutParams lp = listView.getLayoutParams();
                        lp.height = 400;
                        listView.setLayoutParams(lp);
                    }

                    // Assign adapter to ListView
                    listView.setAdapter(dataAdapter);
                    titleEditText = (EditText) findViewById(R.id.podcast_title_text_field);
                    // Defaults the title to the folder name, e.g. "/sdcard/Shows/MyShow" gives
                    // "MyShow".
                    titleEditText.setText(uri.getLastPathSegment());

                }
            }
            else if (requestCode == CODE_IMAGE_SELECTED) {
                imgUri = Uri.fromFile(com.nononsenseapps.filepicker.Utils.getFileForUri(data.getData()));
                File f = new File(imgUri.getPath());
                // The preview is decoded at 150x150 only when the chosen file exists.
                if (f.exists()) {
                    imgButton.setImageBitmap(Utils.resizeBitmap(imgUri.getPath(), 150, 150));
                }
            }
            else {
                // Any other request code is only logged.
                Log.e(TAG, "Invalid onActivity Result");
            }
        }
    }

}
