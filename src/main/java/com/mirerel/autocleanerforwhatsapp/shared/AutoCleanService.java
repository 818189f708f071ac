/*
 * Reads the cleanup settings, maps each selected category id to a WhatsApp media folder under
 * external storage, deletes the matching files on a helper thread and reports the bytes freed in a
 * notification. onHandleIntent picks the mode from clean_method. Mode "1" cleans the media_type
 * ids right away. Any other value first sums the media_type_storage folders with calculateSize and
 * cleans only above the storage_limit size. CleanThread deletes through deleteRecursive and
 * accumulates bytesFreed, which onHandleIntent reads after join. Every path handed to
 * deleteRecursive is then passed to the media scanner.
 */
package com.mirerel.autocleanerforwhatsapp.shared;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.mirerel.autocleanerforwhatsapp.MainActivity;
import com.mirerel.autocleanerforwhatsapp.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Started service that deletes WhatsApp media for the category ids stored in preferences. It
 * cleans either on every run or only when the selected folders exceed the storage limit. The work
 * runs on the IntentService's worker thread, which stops the service once the last start is done.
 */
public class AutoCleanService extends IntentService {
    /**
     * Runs one cleanup pass over the given ids. bytesFreed is written only by this thread and read
     * after join, and join makes its final value visible to the caller without extra locking.
     */
    private class CleanThread extends Thread {
        ArrayList<Integer> categories;
        long bytesFreed = 0;

        CleanThread(ArrayList<Integer> categories) {
            this.categories = categories;
        }

        public void run() {
            //Do the auto cleanup based on the selected media type checkboxes (Auto Cleanup)
            for (int i = 0; i < this.categories.size(); i++) {
                // Each id maps to at most one folder; an id outside the listed values leaves paths
                // empty, so nothing is touched for it.
                int category = this.categories.get(i);
                ArrayList<String> paths = new ArrayList<>();
                File dir;
                // The "All" ids point at the parent folder. The filter below drops the dot-less
                // Sent subfolder, so id 10 clears WhatsApp Images but leaves WhatsApp Images/Sent
                // for id 1.
                if (category == 1) { //Images Sent
                    paths.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Images/Sent");
                } else if (category == 10) { //Images All
                    paths.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Images");
                } else if (category == 2) { //Video Sent
                    paths.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Video/Sent");
                } else if (category == 20) { //Videos All
                    paths.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Video");
                } else if (category == 3) { //Audio Sent
                    paths.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Audio/Sent");
                } else if (category == 30) { //Audio All
                    paths.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Audio");
                } else if (category == 4) { //Voice Notes
                    paths.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Voice Notes");
                } else if (category == 5) { //GIFs Sent
                    paths.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Animated Gifs/Sent");
                } else if (category == 50) { //GIFs All
                    paths.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Animated Gifs");
                }
                for (int j = 0; j < paths.size(); j++) {
                    dir = new File(paths.get(j));
                    File[] files;
                    FileFilter filter = new FileFilter() {
                        // Keeps entries whose text after the last dot is in this list, compared
                        // case-sensitively: photo.jpg passes, while photo.JPG and a folder named
                        // Sent do not.
                        private final List<String> extensions = Arrays.asList("jpeg", "jpg", "png", "bmp", "gif", "3gp", "mp4", "mkv", "aac", "m4a", "amr", "mp3", "opus", "3gp", "doc", "docx", "txt", "ppt", "xls", "xlsx", "pdf", "pptx");

                        @Override
                        public boolean accept(File file) {
                            String filePath = file.getPath();
                            // With no dot, lastIndexOf gives -1 and substring(0) returns the whole
                            // absolute path, which can't equal a listed extension.
                            String ext = filePath.substring(filePath.lastIndexOf(".") + 1);
                            return extensions.contains(ext);
                        }
                    };
                    // Voice Notes is listed without the filter so that its subfolders, which the
                    // filter would drop, are reached.
                    if (category == 4) {
                        files = dir.listFiles();
                    } else {
                        files = dir.listFiles(filter);
                    }
                    // listFiles returns null for a missing or unreadable folder, and that folder
                    // is then skipped.
                    if (files != null && files.length > 0) {
                        //Iterate over the Voice Notes subfolders
                        for (File file : files) {
                            if (category == 4) {
                                if (file.isDirectory() && !file.isHidden()) {
                                    // For voice notes only visible subfolders add to bytesFreed,
                                    // measured with calculateSize; every listed entry is still
                                    // deleted below.
                                    this.bytesFreed += calculateSize(file);
                                }
                            } else {
                                // The length is read before the delete, because File.length()
                                // returns 0 once the file is gone.
                                this.bytesFreed += file.length();
                            }
                            deleteRecursive(file);
                        }
                    }
                }
            }
        }
        public long getBytesFreed() {
            return this.bytesFreed;
        }
    }

    public AutoCleanService() {
        // The name labels the IntentService worker thread.
        super("AutoCleanService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        //Return null since we are starting a service (and not binding)
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        //
        String cleanMethod = sharedPref.getString("clean_method", "1");
        // Defaults to true and gates only the notification, not the cleanup.
        boolean showNotif = sharedPref.getBoolean("notification", true);
        //
        //Perform the cleanup that does the actual removal of the files
        if (cleanMethod.equals("1")) {
            // A string set of category ids such as "1" or "20". A missing set leaves categoryArray
            // empty, so no thread is started.
            Set<String> mediaTypes = sharedPref.getStringSet("media_type", null);
            ArrayList<Integer> categoryArray = new ArrayList<>();
            if (mediaTypes != null) {
                for (String m : mediaTypes) {
                    categoryArray.add(Integer.parseInt(m));
                }
            }
            //
            if (categoryArray.size() > 0) {
                try {
                    // The worker thread blocks on join until the pass ends, so later queued
                    // intents wait for all deletions to finish.
                    CleanThread cleanThread = new CleanThread(categoryArray);
                    cleanThread.start();
                    cleanThread.join();
                    //Show a notification if the user has requested so and a file was cleaned up
                    long bytesFreed = cleanThread.getBytesFreed();
                    // Nothing is shown when no bytes were counted, for example when every folder
                    // was empty or missing.
                    if (bytesFreed > 0 && showNotif) {
                        //Display a notification to let the user know that WhatsApp media files have been removed
                        showNotification(bytesFreed);
                    }
                } catch (Exception ex) {
                    // Failures from the pass or from the notification are only logged; the service
                    // then finishes normally.
                    Log.v("kml_error", ex.getMessage() );
                }
            }
        } else {
            // storage_limit holds megabytes as a string; the default 100 becomes 100 * 1024 * 1024
            // = 104,857,600 bytes.
            long storageLimit = Long.parseLong(sharedPref.getString("storage_limit", "100"));
            storageLimit = storageLimit * 1024 * 1024;
            //
            Set<String> mediaTypes = sharedPref.getStringSet("media_type_storage", null);
            //
            long totalSize = 0;
            // The ids are collected for CleanThread while the same loop adds each folder's size to
            // totalSize.
            ArrayList<Integer> categoryArray = new ArrayList<>();
            if (mediaTypes != null) {
                for (String m : mediaTypes) {
                    categoryArray.add(Integer.parseInt(m));
                    //
                    if (m.equals("1")) { //Images Sent
                        // calculateSize does not enter the dot-less Sent subfolder, so "10" does
                        // not count the files in Sent.
                        totalSize = totalSize + calculateSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Images/Sent"));
                    } else if (m.equals("10")) { //Images All
                        totalSize = totalSize + calculateSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Images"));
                    } else if (m.equals("2")) { //Video Sent
                        totalSize = totalSize + calculateSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Video/Sent"));
                    } else if (m.equals("20")) { //Videos All
                        totalSize = totalSize + calculateSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Video"));
                    } else if (m.equals("3")) { //Audio Sent
                        totalSize = totalSize + calculateSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Audio/Sent"));
                    } else if (m.equals("30")) { //Audio All
                        totalSize = totalSize + calculateSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Audio"));
                    } else if (m.equals("4")) { //Voice Notes
                        // Voice notes are summed per visible subfolder, the same way CleanThread
                        // counts them.
                        File voiceNotesFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Voice Notes");
                        File[] files = voiceNotesFolder.listFiles();
                        if (files != null && files.length > 0) {
                            for (File file : files) {
                                if (file.isDirectory() && !file.isHidden()) {
                                    totalSize += calculateSize(file);
                                }
                            }
                        }
                    } else if (m.equals("5")) { //GIFs Sent
                        totalSize = totalSize + calculateSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Animated Gifs/Sent"));
                    } else if (m.equals("50")) { //GIFs All
                        totalSize = totalSize + calculateSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Animated Gifs"));
                    }
                    //
                }
            }
            //Perform cleanup only if the required categories are selected (Storage Limit)
            if ((categoryArray.size() > 0) && (totalSize > storageLimit)) {
                try {
                    CleanThread cleanThread = new CleanThread(categoryArray);
                    cleanThread.start();
                    cleanThread.join();
                    //Show a notification if the user has requested so and a file was cleaned up
                    long bytesFreed = cleanThread.getBytesFreed();
                    if (bytesFreed > 0 && showNotif) {
                        //Display a notification to let the user know that WhatsApp media files have been removed
                        showNotification(bytesFreed);
                    }
                } catch (Exception ex) {
                    Log.v("kml_error", ex.getMessage() );
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posts with id 17, the same id NotificationService uses, so each new notice replaces any
     * earlier one from either service.
     */
    private void showNotification(long bytesFreed) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(FileUtils.formatSize(bytesFreed) + " " + getString(R.string.notif_clean));
        //Create the PendingIntent that opens the app if the user taps the Notification
        Intent i = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Puts the parent activities declared for MainActivity beneath it, so Back from the opened
        // screen walks up through them.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(i);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it on
        // each post.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        //Show the Notification
        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(17, builder.build());
    }

    /**
     * Children go first because File.delete removes only an empty directory. Each path, whether
     * deleted or not, is then handed to the media scanner so that media listings drop it.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        try {
            // File.delete signals failure by returning false, which is ignored here; the catch
            // sees only runtime exceptions such as SecurityException.
            fileOrDirectory.delete();
        } catch (Exception ex) {
            Log.v("kml_error", ex.getMessage() );
        } finally {
            //Run Media Scanner on deleted media file
            MediaScannerConnection.scanFile(this, new String[]{fileOrDirectory.toString()},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.v("kml_ExternalStorage", "Scanned " + path + ":");
                            Log.v("kml_ExternalStorage", "-> uri=" + uri);
                        }
                    });
        }
    }

    /**
     * Sums the files that pass the extension filter and recurses only into filtered entries that
     * aren't files; a missing folder gives 0.
     */
    private long calculateSize(File directory) {
        long length = 0;
        //
        FileFilter filter = new FileFilter() {
            private final List<String> extensions = Arrays.asList("jpeg", "jpg", "png", "bmp", "gif", "3gp", "mp4", "mkv", "aac", "m4a", "amr", "mp3", "opus", "3gp", "doc", "docx", "txt", "ppt", "xls", "xlsx", "pdf", "pptx");

            @Override
            public boolean accept(File file) {
                String filePath = file.getPath();
                String ext = filePath.substring(filePath.lastIndexOf(".") + 1);
                return extensions.contains(ext);
            }
        };
        //
        File[] files = directory.listFiles(filter);
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isFile()) {
                    length += file.length();
                } else {
                    length += calculateSize(file);
                }
            }
        }
        //
        return length;
    }
}
