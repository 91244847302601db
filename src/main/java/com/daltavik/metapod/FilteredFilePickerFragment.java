package com.daltavik.metapod;

import com.nononsenseapps.filepicker.FilePickerFragment;

import java.io.File;

/**
 * This class filters the displayed files and directories in the file picker
 * so that the user is only presented with the option to navigate or select
 * image files (jpg, png, gif, bmp) and directories.
 */
public class FilteredFilePickerFragment extends FilePickerFragment {
    @Override
    protected boolean isItemVisible(final File file) {
        // Directories always keep the base class result.
        boolean ret = super.isItemVisible(file);
        // Only filter in the picker modes where files can be selected
        if (ret && !isDir(file) && (mode == MODE_FILE || mode == MODE_FILE_AND_DIR)) {
            String ext = Utils.getExtension(file);
            String EXTENSION= ".jpg.png.gif.bmp";
            // A file without an extension is hidden. The extension is compared in lower case.
            ret = ext != null && EXTENSION.contains(ext.toLowerCase());
        }
        return ret;
    }
}
