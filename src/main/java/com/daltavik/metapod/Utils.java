package com.daltavik.metapod;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared across the app: local broadcasts, file and text handling, images and
 * device state.
 */
class Utils {

    private static final String TAG = "Utils";

    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList(
            "mp3", "m4a", "m4b", "aac", "ogg", "oga", "opus", "wav", "flac", "wma", "amr", "mka");

    /** RSS pubDate forms, tried in order; "yy" also takes a four-digit year as written. */
    private static final String[] DATE_FORMATS = {
            "EEE, d MMM yy HH:mm:ss zzz",
            "EEE, d MMM yy HH:mm zzz",
            "d MMM yy HH:mm:ss zzz",
            "d MMM yy HH:mm zzz",
            "EEE, d MMM yy HH:mm:ss",
            "d MMM yy HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "EEE, d MMM yy",
            "d MMM yy",
            "yyyy-MM-dd"
    };

    // ---- Local broadcasts ----

    private static void sendCommand(Context context, String action, String command) {
        Intent intent = new Intent(action);
        intent.putExtra("command", command);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** The podcast store's address, from the "store_url" setting. */
    public static String getStoreUrl(Context context) {
        return context.getSharedPreferences("metapod_settings", Context.MODE_PRIVATE)
                .getString("store_url", "https://itunes.apple.com");
    }

    public static void sendUpdatePodcastMessage(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update-podcast-list"));
    }

    public static void sendUpdatePlaylistMessage(Context context) {
        sendCommand(context, "custom-event-name", "update_playlist");
    }

    public static void sendUpdateDownloadListMessage(Context context) {
        sendCommand(context, "custom-event-name", "update_download_list");
    }

    public static void sendDownloadCompleteMessage(int ep_id, Context context) {
        sendCommand(context, "custom-event-name", "set_download_complete=" + ep_id);
    }

    public static void sendDownloadFragmentCommand(Context context, String command) {
        sendCommand(context, "custom-event-name", command);
    }

    public static void sendUpdateEpisodeListMessage(Context context) {
        sendCommand(context, "episode-fragment-controls", "update_episode_list");
    }

    public static void broadcastError(Context context, int error) {
        Intent intent = new Intent("error-data");
        intent.putExtra("error", error);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendSleepTimerExpired(Context context) {
        Intent intent = new Intent("ui-events");
        intent.putExtra("event", 1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void updatePlayingTab(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_playing_tab"));
    }

    public static void updatePlaybackSpeed(Context context, float speed) {
        Intent intent = new Intent("playback-speed");
        intent.putExtra("speed", speed);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void updateAdvancedControls(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("advctrl_update_settings"));
    }

    public static void importFromOpml(Context context, ArrayList<String> urls, ArrayList<String> titles) {
        Intent intent = new Intent("import_opml");
        intent.putStringArrayListExtra("import_opml_urls", urls);
        intent.putStringArrayListExtra("import_opml_titles", titles);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // ---- Files and text ----

    /**
     * Reads the stream as UTF-8 and joins its lines with no separators. On IOException, whatever
     * was read so far is returned.
     */
    public static String getStringFromInputStream(InputStream is) {

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        try {

            try {

                br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

            } finally {
                if (br != null) {
                    br.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        String return_string = null;

        try {
            byte[] bytes = sb.toString().getBytes("UTF-8");
            return_string = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }


        return return_string;
    }

    /** The whole stream as UTF-8 text, line breaks kept; null on a read error. */
    public static String getStringFromXmlInputStream(InputStream is) {
        try (InputStream in = is) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "getStringFromXmlInputStream: " + e.toString());
            return null;
        }
    }

    /** The file's text as UTF-8; null when it cannot be read. */
    public static String getStringFromFile(String path) {
        try {
            return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "getStringFromFile: " + e.toString());
            return null;
        }
    }

    /** Copies src over dst, making dst's folders as needed. */
    public static void copy(File src, File dst) throws IOException {
        FileUtils.copyFile(src, dst);
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /** Makes the folder if needed and puts a .nomedia file in it so media scanners skip it. */
    public static void createNoMedia(String dir) {
        try {
            FileUtils.touch(new File(dir, ".nomedia"));
        } catch (IOException e) {
            Log.e(TAG, "createNoMedia: " + e.toString());
        }
    }

    /** The entries of the folder; null when it is not a readable folder. */
    public static File[] getFiles(String dir) {
        return new File(dir).listFiles();
    }

    /** The names of files, index for index; null for null. */
    public static ArrayList<String> getFileNames(File[] files) {
        if (files == null) {
            return null;
        }
        ArrayList<String> names = new ArrayList<String>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }

    public static boolean isAudioFile(File file) {
        String ext = getExtension(file);
        return file.isFile() && ext != null && AUDIO_EXTENSIONS.contains(ext.toLowerCase(Locale.US));
    }

    /** The file name's extension without the dot; null when it has none. */
    public static String getExtension(File file) {
        String ext = FilenameUtils.getExtension(file.getName());
        return ext.isEmpty() ? null : ext;
    }

    /** The path's extension without the dot; "" when it has none (such as "no path"). */
    public static String suffixOf(String path) {
        return FilenameUtils.getExtension(path);
    }

    /**
     * The download location of an episode:
     * root/Metapod/downloads/channel title (letters and digits only)/file name of its URL.
     * Root is the public Podcasts folder, or the second external files folder for the SD card.
     * Null on failure.
     */
    public static String makeFilePath(Context context, boolean onSd, int ep_id) {
        String root;
        if (onSd) {
            File[] dirs = context.getExternalFilesDirs(Environment.DIRECTORY_PODCASTS);
            if (dirs.length < 2 || dirs[1] == null) {
                return null;
            }
            root = dirs[1].toString();
        } else {
            root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
        }
        String channel = EpisodeData.getEpisodeChannelTitle(ep_id);
        String url = EpisodeData.getEpisodeUrl(ep_id);
        if (channel == null || url == null) {
            return null;
        }
        String fileName = fixEpisodePath(url.substring(url.lastIndexOf("/") + 1));
        return root + "/Metapod/downloads/" + channel.replaceAll("[^a-zA-Z0-9]", "") + "/" + fileName;
    }

    /** Drops a query or fragment and replaces every character unsafe in a file name with '_'. */
    public static String fixEpisodePath(String fileName) {
        int end = fileName.length();
        int query = fileName.indexOf('?');
        int fragment = fileName.indexOf('#');
        if (query >= 0) end = query;
        if (fragment >= 0 && fragment < end) end = fragment;
        return fileName.substring(0, end).replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /** Trims the entered feed address and gives it an http scheme when it has none. */
    public static String fixUrl(String url) {
        String fixed = url.trim().replaceFirst("(?i)^(feed|itpc|pcast|podcast)://", "http://");
        if (!fixed.matches("(?i)^https?://.*")) {
            fixed = "http://" + fixed;
        }
        return fixed;
    }

    /** MD5 of the text's UTF-8 bytes as 32 lower-case hex digits. */
    public static String getMD5EncryptedString(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "MD5 not available");
            return null;
        }
    }

    /** Parses an RSS pubDate; null when no known form matches. */
    public static Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        String text = date.trim();
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    public static int[] convertIntegers(ArrayList<Integer> integers) {
        int[] ret = new int[integers.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = integers.get(i);
        }
        return ret;
    }

    /** Seconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String timeString(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Logs the caller's stack. */
    public static void printBackTrace() {
        Log.e(TAG, Log.getStackTraceString(new Throwable("Back trace")));
    }

    // ---- Images ----

    /** Decodes the image file scaled to width x height; null when it cannot be decoded. */
    public static Bitmap resizeBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            Log.e(TAG, "resizeBitmap: cannot decode " + path);
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Writes the bitmap as PNG for a .png path, otherwise as JPEG. False on failure. */
    public static boolean writeBitMapToFile(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        Bitmap.CompressFormat format = "png".equalsIgnoreCase(suffixOf(path))
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "writeBitMapToFile: " + e.toString());
            return false;
        }
    }

    /**
     * Saves the channel image in the podcast image folder with 100x100 "_sm" and 250x250 "_med"
     * copies, and stores its path for the channel. Returns false on a non-200 reply, a bad file
     * name, a directory failure or an exception.
     */
    public static boolean downloadImage(Context context, int chan_id, String urlString) {
        String output_file_string = null;
        String small_output_file_string;
        String medium_output_file_string;
        boolean status = true;
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        URL url1;
        int totalBytesReceived = 0;
        long elapsedTime = 0;

        try {

            url1 = new URL(urlString);
            Log.i(TAG, "Download image:" + url1.toString());
            connection = (HttpURLConnection) url1.openConnection();
            connection.connect();

            // Redirects are followed by hand, because HttpURLConnection does not follow redirects
            // that switch between http and https. At most 5 are followed.
            int max_redirects = 5;

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            while ((connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) && (max_redirects != 0)) {
                URL next = new URL(connection.getHeaderField("Location"));
                Log.i(TAG, "Redirecting to " + next.toString());
                connection.disconnect();
                connection = (HttpURLConnection) next.openConnection();
                connection.connect();
                max_redirects--;
            }

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            // must check for filename in content disposition. This prevents us from ending up with filenames like 2da17c82f5385.
            String fileName;
            String disposition = connection.getHeaderField("Content-Disposition");
            int index = -1;
            if (disposition != null) {
                index = disposition.indexOf("filename=");
            }
            if (index > 0) {
                fileName = disposition.split("filename=")[1];
                fileName = fileName.replace("filename=", "").replace("\"", "").trim();
            } else {
                // extract the name of the image from the download URL
                fileName = urlString.substring(urlString.lastIndexOf("/") + 1, urlString.length());
            }
            // keep only the last path component so the image lands in the podcast image folder
            fileName = new File(fileName).getName();
            if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                Log.e(TAG, "Invalid image file name");
                return false;
            }
            input = connection.getInputStream();
            String podcast_img_path = ChannelData.getPodcastImagePath();
            output_file_string = podcast_img_path + fileName;
            String ext = Utils.suffixOf(output_file_string);
            small_output_file_string = output_file_string.replace("." + ext, "_sm." + ext);
            medium_output_file_string = output_file_string.replace("." + ext, "_med." + ext);

            // create the podcast image directory if it doesn't already exist
            File imageDirectory = new File(podcast_img_path);
            if (!imageDirectory.exists()) {
                if (!imageDirectory.mkdirs()) {
                    Log.e(TAG, "Could not create image directories");
                    return false;   // error
                }
                Log.i(TAG, "mkdirs for image directories successful)");
                // don't scan podcast image folder else image thumbnails will show up under Google Play music
                Utils.createNoMedia(podcast_img_path);
            } else {
                Log.v(TAG, "Podcast image directory exists");
            }
            try {
                output = new FileOutputStream(output_file_string);
            } catch (Exception e) {
                Log.e(TAG, "FileOutputStream threw an exception");
                e.printStackTrace();
            }

            byte data[] = new byte[4096];
            int total = 0;
            long startTime = System.currentTimeMillis();
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                try {
                    assert (output != null);
                    output.write(data, 0, count);
                } catch (Exception e) {
                    Log.i(TAG, e.toString());
                }
            }

            totalBytesReceived = total;
            elapsedTime = System.currentTimeMillis() - startTime;
            Bitmap resized = Utils.resizeBitmap(output_file_string, 100, 100);
            if (!Utils.writeBitMapToFile(resized, small_output_file_string)) {
                Log.e(TAG, "writeButMapToFile failed to do what it was told");
                Log.e(TAG, "output_file_string=" + output_file_string);
            }
            resized = Utils.resizeBitmap(output_file_string, 250, 250);
            if (!Utils.writeBitMapToFile(resized, medium_output_file_string)) {
                Log.e(TAG, "writeButMapToFile failed to do what it was told");
                Log.e(TAG, "output_file_string=" + output_file_string);
            }
            // add file to android's media store
            MediaScannerConnection.scanFile(context, new String[]{output_file_string}, null, null);


        } // end try
        catch (Exception e) {
            Log.e(TAG, e.toString());
            status = false;
        }

        // close the files
        try {
            if (output != null)
                output.close();
            if (input != null)
                input.close();
        } catch (IOException e2) {
        }

        // close the connection
        if (connection != null) {
            connection.disconnect();
        }

        // Set as soon as the file name is accepted, so this branch also runs when a later step
        // failed.
        if (output_file_string != null) {
            Log.i(TAG, "Image download complete");
            if (ChannelData.setChannelImagePath(chan_id, output_file_string) == -1)
                Log.e(TAG, "setChannelImagePath failed");
            if (!Statistics.addDataUsage(totalBytesReceived, elapsedTime, System.currentTimeMillis(), Statistics.STATS_IMAGE_DOWNLOAD))
                Log.e(TAG, "addDataUsage failed");
        } else {
            Log.e(TAG, "Image object is null");
        }

        return status;
    }

    // ---- Logs ----

    /**
     * Writes the app's log (logcat -d) to Podcasts/Metapod/logcat.txt, next to the database copy
     * that the bug report attaches, and returns that file.
     */
    public static File saveLogcatToFile(Context context) {
        File logFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "Metapod/logcat.txt");
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
            FileUtils.copyInputStreamToFile(process.getInputStream(), logFile);
        } catch (IOException e) {
            Log.e(TAG, "saveLogcatToFile: " + e.toString());
            try {
                // Without logcat the report still gets the file, saying why it holds no log.
                FileUtils.writeStringToFile(logFile, "logcat could not be run: " + e + "\n", StandardCharsets.UTF_8);
            } catch (IOException e2) {
                Log.e(TAG, "saveLogcatToFile: " + e2.toString());
            }
        }
        return logFile;
    }

    // ---- Device state ----

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when a second external volume (the SD card) has a files folder for the app. */
    public static boolean isSDCardAVailable(Context context) {
        File[] dirs = context.getExternalFilesDirs(Environment.DIRECTORY_PODCASTS);
        return dirs.length > 1 && dirs[1] != null;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isDeviceCharging(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return false;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
