/*
 * Plugs FilteredFilePickerFragment into the file picker library's activity, which calls
 * getFragment to build the picker screen for its start path and mode.
 */
package com.daltavik.metapod;

import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;

import java.io.File;

/**
 * File picker that shows only image files and folders (FilteredFilePickerFragment).
 */
public class ImageFilePicketActivity extends AbstractFilePickerActivity<File> {

    @Override
    protected AbstractFilePickerFragment<File> getFragment(String startPath, int mode, boolean allowMultiple,
                                                           boolean allowCreateDir, boolean allowExistingFile,
                                                           boolean singleClick) {
        FilteredFilePickerFragment fragment = new FilteredFilePickerFragment();
        // Every picker option is passed through unchanged, so the options the activity was started
        // with still apply.
        fragment.setArgs(startPath, mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick);
        return fragment;
    }
}
