/*
 * Creates a file of the given size under WhatsApp/Media in the emulated external storage, making
 * any missing parent folders first.
 */
package com.mirerel.autocleanerforwhatsapp;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Lays out files under the emulated external storage's WhatsApp/Media folder. */
final class Media {

    static File file(String path, long size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/" + path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Sets the length without writing content, so a file that already exists is also cut
            // or grown to the size.
            out.setLength(size);
        }
        return file;
    }
}
