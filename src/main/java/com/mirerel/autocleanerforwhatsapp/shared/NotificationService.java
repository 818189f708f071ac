/*
 * Sums the sizes of the WhatsApp image, video, audio, voice-note and GIF folders under external
 * storage and posts a notice with that total when it passes the limit. onHandleIntent walks five
 * fixed category ids and calls calculateSize on each main folder and its Sent subfolder.
 * showNotification then formats the total with FileUtils.formatSize.
 */
package com.mirerel.autocleanerforwhatsapp.shared;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.mirerel.autocleanerforwhatsapp.MainActivity;
import com.mirerel.autocleanerforwhatsapp.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Started service that only measures the WhatsApp media folders and notifies when they hold more
 * than 50 MB. It never deletes anything. The work runs on the IntentService's worker thread, which
 * stops the service once the last start is done.
 */
public class NotificationService extends IntentService {

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        //Return null since we are starting a service (and not binding)
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // With notifications off, the folders are still measured but nothing is posted.
        boolean showNotif = sharedPref.getBoolean("notification", true);
        //Display a Notification if the media folders go beyond 50 MB
        long storageLimit = 50;
        //
        storageLimit = storageLimit * 1024 * 1024;
        //
        long totalSize = 0;
        //
        ArrayList<String> categoryArray = new ArrayList<>();
        // The ids are fixed here rather than read from preferences, so every run measures all five
        // media types.
        categoryArray.add("1");
        categoryArray.add("2");
        categoryArray.add("3");
        categoryArray.add("4");
        categoryArray.add("5");
        //
        ArrayList<Integer> categoryIds = new ArrayList<>();
        for (String m : categoryArray) {
            categoryIds.add(Integer.parseInt(m));
            //
            if (m.equals("1")) { //Images Received
                // The main folder and Sent are measured separately because calculateSize does not
                // enter the dot-less Sent subfolder; adding both gives the whole category.
                totalSize = totalSize + calculateSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Images"));
                totalSize = totalSize + calculateSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Images/Sent"));
            } else if (m.equals("2")) { //Video Received
                totalSize = totalSize + calculateSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Video"));
                totalSize = totalSize + calculateSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Video/Sent"));
            } else if (m.equals("3")) { //Audio Received
                totalSize = totalSize + calculateSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Audio"));
                totalSize = totalSize + calculateSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Audio/Sent"));
            } else if (m.equals("4")) { //Voice Notes
                // Voice-note files sit in subfolders that the extension filter would drop, so the
                // folder is listed unfiltered and each visible subfolder is measured on its own.
                File voiceNotesFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Voice Notes");
                File[] files = voiceNotesFolder.listFiles();
                // A missing folder makes listFiles return null and adds nothing.
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isDirectory() && !file.isHidden()) {
                            totalSize += calculateSize(file);
                        }
                    }
                }
            } else if (m.equals("5")) { //GIFs
                totalSize = totalSize + calculateSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Animated Gifs"));
                totalSize = totalSize + calculateSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Animated Gifs/Sent"));
            }
        }
        if (totalSize > storageLimit && showNotif) {
            //Display a notification to let the user know that WhatsApp media files have CROSSED the threshold LIMIT
            showNotification(totalSize);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
    Display a Notification when the WhatsApp media folders go beyond the limit
    */
    private void showNotification(long totalSize) {
        // Create builder for the notification
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(getString(R.string.notif_freeup, FileUtils.formatSize(totalSize)));
        //Create the PendingIntent that opens the app if the user taps the Notification
        Intent i = new Intent(this, MainActivity.class);
        //
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Puts the parent activities declared for MainActivity beneath it, so Back from the opened
        // screen walks up through them.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(i);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and updates it in place.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        //Show the Notification
        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 17 is shared with AutoCleanService, so this notice and a cleanup notice replace each
        // other.
        mNotificationManager.notify(17, builder.build());
    }

    /**
     * Sums the lengths of files whose text after the last dot is in the list, matched
     * case-sensitively, and recurses into filtered entries that aren't files. A missing folder
     * gives 0. Example: a.jpg of 2,000 bytes, b.JPG and a Sent subfolder give 2,000.
     */
    private long calculateSize(File directory) {
        long length = 0;
        FileFilter filter = new FileFilter() {
            private final List<String> extensions = Arrays.asList("jpeg", "jpg", "png", "bmp", "gif", "3gp", "mp4", "mkv", "aac", "m4a", "amr", "mp3", "opus", "3gp", "doc", "docx", "txt", "ppt", "xls", "xlsx", "pdf", "pptx");

            @Override
            public boolean accept(File file) {
                String filePath = file.getPath();
                // Without a dot, lastIndexOf is -1 and the whole absolute path is compared, which
                // can't match these short names.
                String ext = filePath.substring(filePath.lastIndexOf(".") + 1);
                //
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
        return length;
    }
}
