/*
 * Static helpers for media files. They move or delete a file and tell the media scanner, look up a
 * MIME type from a name, format a byte count for display, and check or request storage read
 * permission.
 */
package com.mirerel.autocleanerforwhatsapp.shared;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

public final class FileUtils {
    /**
     * Move source to the destination.
     * Destination needs to be a directory.
     * The file will be overwritten.
     * @return whether the source file was deleted
     * @throws IOException
     */
    public static boolean moveFile(File source, File destination, final Context context) throws IOException {
        // Only the delete result is returned; the copy in destination stays even when the source
        // can't be deleted.
        boolean deleteSuccess = false;
        //
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        //
        File out = new File(destination, source.getName());
        //
        try {
            outputChannel = new FileOutputStream(out).getChannel();
            inputChannel = new FileInputStream(source).getChannel();
            // One transfer may copy fewer bytes than asked, so it repeats until the whole file is
            // copied.
            long copied = 0;
            while (copied < inputChannel.size()) {
                copied += inputChannel.transferTo(copied, inputChannel.size() - copied, outputChannel);
            }
            // The input is closed before the source is deleted; the second close in finally has no
            // effect on a closed channel.
            inputChannel.close();
            // Reached only after a full copy. An IOException skips the delete and the scan, closes
            // both channels and propagates, leaving the source in place.
            deleteSuccess = source.delete();
            //
            //Run Media Scanner on the moved file
            MediaScannerConnection.scanFile(context, new String[]{out.toString()},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.v("kml_ExternalStorage", "Scanned " + path + ":");
                            Log.v("kml_ExternalStorage", "-> uri=" + uri);
                        }
                    });
        } finally {
            if (inputChannel != null) {
                inputChannel.close();
            }
            if (outputChannel != null) {
                outputChannel.close();
            }
        }
        //
        return deleteSuccess;
    }

    public static boolean deleteFile(File source, final Context context) {
        try {
            // The scan in finally runs before this result is returned; false is also returned when
            // delete throws.
            return source.delete();
        } catch (Exception ex) {
            Log.v("kml_error", ex.getMessage() );
        } finally {
            MediaScannerConnection.scanFile(context, new String[]{source.toString()},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.v("kml_ExternalStorage", "Scanned " + path + ":");
                            Log.v("kml_ExternalStorage", "-> uri=" + uri);
                        }
                    });
        }
        return false;
    }

    // getMimeType() method to get mime type for content intent (to view media files)
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            // An extension MimeTypeMap doesn't know gives null, which is passed on to the caller.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static String formatSize(long size) {
        if (size <= 0) return "0";
        //
        String[] units = {"B", "kB", "MB", "GB", "TB"};
        // Counts whole 1024 steps: 5,000,000 gives log1024 ≈ 2.22, so 2, and 5,000,000 / 1,048,576
        // prints as "4.77 MB"; 1536 gives 1 and "1.5 kB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024.0));
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.##");
        return decimalFormat.format(size / Math.pow(1024.0, digitGroups)) + " " + units[digitGroups];
    }

    public static boolean checkStoragePermission(Activity activity) {
        boolean retval = true;
        // Runtime permission checks exist only from API 23; below that the permission is granted
        // at install and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("kml_permission","Permission is granted 1");
            } else {
                Log.v("kml_permission","Permission is revoked");
                //request permission from user
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                retval = false;
            }
        } else {
            Log.v("kml_permission","Permission is granted 2");
        }
        return retval;
    }
}
