package com.daltavik.metapod;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

/**
 * Decodes image files down-sampled to fit a maximum size.
 */
public class BitmapFileLoader {

    /**
     * Returns the image at the file uri, decoded with the smallest power-of-two sample size that
     * fits it within maxWidth x maxHeight; null if the file is missing or cannot be decoded.
     */
    public static Bitmap loadFromUri(Uri uri, int maxWidth, int maxHeight) {
        String path = uri.getPath();
        if (path == null || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
