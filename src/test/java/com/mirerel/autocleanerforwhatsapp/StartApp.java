/*
 * Launches the app's launcher activity under Robolectric and prints what its main screen shows,
 * for running by hand rather than as a check. start grants the read storage permission and may
 * copy a directory tree into the emulated storage, and only then calls launch, so the activity
 * starts on those files. launch starts the activity and waits in idleUntilTasksEnd until
 * background AsyncTask work and main-looper messages settle. Only after that are the row and total
 * texts printed.
 */
package com.mirerel.autocleanerforwhatsapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Starts the app as the phone does and prints the main screen. Not named like a test, so the suite
 * leaves it alone: run it with {@code mvn -q test -Dtest=StartApp -Dmedia=DIR}, where DIR is laid
 * out like the phone's storage root (it holds WhatsApp/Media/...).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user grants the storage permission when the app asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Without -Dmedia nothing is copied, and the activity starts on the emulated storage as it
        // stands.
        String media = System.getProperty("media");
        if (media != null) {
            copyTree(Paths.get(media), Environment.getExternalStorageDirectory().toPath());
        }
        Activity activity = launch(app);
        System.out.println(activity.getClass().getSimpleName() + " on "
                + Environment.getExternalStorageDirectory());
        // getChildCount counts only rows the RecyclerView has laid out, so rows of a long list
        // that lie off screen are not printed.
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.rvMenu);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println(text(row, R.id.menuName) + ": " + text(row, R.id.sizeInfos));
        }
        // The totals sit outside the list, so they are looked up from the window's root view.
        System.out.println(text(activity.getWindow().getDecorView(), R.id.totalFiles) + ", "
                + text(activity.getWindow().getDecorView(), R.id.totalSize) + " "
                + text(activity.getWindow().getDecorView(), R.id.unit));
    }

    /** Resolves the launcher activity from the manifest, starts it and lets its count finish. */
    static Activity launch(Application app) throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume and makes it visible, so its
        // views exist before idling.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        idleUntilTasksEnd();
        return activity;
    }

    /** Runs the main looper until the AsyncTasks started from it have delivered their results. */
    static void idleUntilTasksEnd() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        // Ends after three quiet checks in a row, about 30 ms, or after 1000 rounds, whichever
        // comes first; running out of rounds is not reported.
        for (int i = 0; i < 1000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            // A busy check resets the count, so a result posted just after a quiet check still
            // gets three more rounds.
            quiet = idle ? quiet + 1 : 0;
        }
    }

    private static String text(View parent, int id) {
        // An id missing from the parent gives a NullPointerException here.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            List<Path> paths = walk.collect(Collectors.toList());
            for (Path p : paths) {
                // Resolving the relative path as a string lets the source and target lie on
                // different file systems, where resolving the Path itself would throw.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    // A file already at the target makes Files.copy throw
                    // FileAlreadyExistsException.
                    Files.copy(p, target);
                }
            }
        }
    }
}
