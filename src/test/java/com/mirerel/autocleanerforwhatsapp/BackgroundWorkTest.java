/*
 * Robolectric tests of the background work. The settings screen and boot both reach TaskReceiver,
 * which leaves at most one alarm: AutoCleanService at the chosen interval, NotificationService
 * every half day, or nothing. The services are then started as an alarm would start them, and the
 * tests check which media files they delete, the size they report and whether they post
 * notification 17. Broadcasts run on the main looper and service work runs on each service's own
 * worker looper, so each step idles the right looper before asserting.
 */
package com.mirerel.autocleanerforwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.mirerel.autocleanerforwhatsapp.shared.AutoCleanService;
import com.mirerel.autocleanerforwhatsapp.shared.NotificationService;
import com.mirerel.autocleanerforwhatsapp.shared.TaskReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {

    /**
     * Milliseconds in a day, 86,400,000, the unit the alarm intervals are compared in.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * One megabyte as 1,048,576 bytes, used to build file sizes exactly at the thresholds.
     */
    private static final long MB = 1024 * 1024;

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void settingsScreenHoldsEveryKeyAndItsChangesReschedule() {
        Intent open = new Intent(app, PreferencesActivity.class);
        PreferenceActivity settings = Robolectric.buildActivity(PreferencesActivity.class, open).setup().get();
        for (String key : Arrays.asList("system_language", "language", "sort", "perform_clean",
                "clean_method", "interval", "media_type", "storage_limit", "media_type_storage",
                "notification")) {
            assertNotNull(key, settings.findPreference(key));
        }
        ((CheckBoxPreference) settings.findPreference("perform_clean")).setChecked(true);
        ((ListPreference) settings.findPreference("interval")).setValue("1");
        // The preference change reaches TaskReceiver as a broadcast queued on the main looper, so
        // the alarms are read only after idling it.
        idle();
        // A single entry shows that rescheduling replaced any earlier alarm rather than adding
        // one; interval "1" gives one day.
        assertEquals(Arrays.asList(AutoCleanService.class.getName() + " every " + DAY), alarms());

        ((CheckBoxPreference) settings.findPreference("perform_clean")).setChecked(false);
        idle();
        // With cleaning off and the notification default still on, only the storage warning
        // remains, at DAY / 2 = 43,200,000 ms.
        assertEquals(Arrays.asList(NotificationService.class.getName() + " every " + DAY / 2), alarms());

        ((CheckBoxPreference) settings.findPreference("notification")).setChecked(false);
        idle();
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void bootSchedulesCleanupAtItsIntervalAndSavesTheTrigger() {
        prefs.edit().putBoolean("perform_clean", true).putString("interval", "2").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Interval "2" maps to three days, 259,200,000 ms.
        assertEquals(Arrays.asList(AutoCleanService.class.getName() + " every " + 3 * DAY), alarms());
        // The first trigger time is stored under "trigger", the value scheduleCleanup reads back
        // as its starting point.
        assertEquals(alarmManager().getScheduledAlarms().get(0).triggerAtTime, prefs.getLong("trigger", 0));
    }

    @Test
    public void bootWithCleanupOffSchedulesOnlyTheWarningOrNothing() {
        // With no stored preferences, cleaning counts as off and the notification as on.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(Arrays.asList(NotificationService.class.getName() + " every " + DAY / 2), alarms());

        prefs.edit().putBoolean("notification", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void intervalTableAndStorageLimitModeUseTheirPeriods() {
        // Each row pairs an interval value with its expected period in days. An unknown value such
        // as "x" falls back to seven days.
        String[][] table = {{"1", "1"}, {"2", "3"}, {"3", "7"}, {"4", "30"}, {"x", "7"}};
        for (String[] row : table) {
            // Clearing first drops the saved trigger and any clean_method left by the previous
            // row.
            prefs.edit().clear().putString("interval", row[0]).commit();
            TaskReceiver.scheduleCleanup(app, false);
            assertEquals(row[0], Long.parseLong(row[1]) * DAY, alarmManager().getNextScheduledAlarm().interval);
        }
        // clean_method "2" schedules a daily run whatever the interval; "4" alone would give 30
        // days.
        prefs.edit().clear().putString("clean_method", "2").putString("interval", "4").commit();
        TaskReceiver.scheduleCleanup(app, false);
        assertEquals(DAY, alarmManager().getNextScheduledAlarm().interval);
    }

    @Test
    public void pastTriggerMovesForwardByWholeIntervals() {
        long now = System.currentTimeMillis();
        long past = now - 5 * DAY / 2;
        prefs.edit().putString("interval", "1").putLong("trigger", past).commit();
        TaskReceiver.scheduleCleanup(app, false);
        // past is now minus 2.5 days. Adding whole days gives now minus 1.5, then minus 0.5, then
        // plus 0.5 days, the first future time. So past + 3 * DAY is both stored and used as the
        // trigger.
        assertEquals(past + 3 * DAY, prefs.getLong("trigger", 0));
        assertEquals(past + 3 * DAY, alarmManager().getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void autoCleanDeletesTheChosenFoldersAndNotifies() throws Exception {
        File image = Media.file("WhatsApp Images/a.jpg", 1024);
        File sent = Media.file("WhatsApp Images/Sent/b.jpg", 512);
        File video = Media.file("WhatsApp Video/v.mp4", 100);
        // With these media_type values and clean_method "1", the images folder is emptied, its
        // Sent subfolder included, while the video folder is kept.
        prefs.edit().putStringSet("media_type", new HashSet<>(Arrays.asList("1", "10")))
                .putString("clean_method", "1").commit();
        ServiceController<AutoCleanService> service = Robolectric.buildService(AutoCleanService.class).create();
        Looper worker = worker(service.get());
        // Pausing the worker looper queues the cleanup, so the file can be seen still present
        // right after the start.
        shadowOf(worker).pause();
        service.startCommand(0, 1);
        // The start returns at once; the service's worker thread does the cleanup.
        assertTrue(image.exists());
        shadowOf(worker).idle();
        // The service stops itself once its queued work has run.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(image.exists());
        assertFalse(sent.exists());
        assertTrue(video.exists());
        Notification notification = notification();
        // 1024 + 512 = 1536 bytes, shown as 1.5 kB.
        assertEquals("1.5 kB of media cleaned",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void storageLimitModeCleansOnlyAboveTheLimitAndNotificationsCanBeOff() throws Exception {
        // Storage-limit mode with limit "1": a folder holding exactly MB bytes is not over it, so
        // nothing is deleted or announced.
        prefs.edit().putStringSet("media_type_storage", new HashSet<>(Arrays.asList("10")))
                .putString("clean_method", "2").putString("storage_limit", "1").commit();
        File atLimit = Media.file("WhatsApp Images/a.jpg", MB);
        start(AutoCleanService.class);
        assertTrue(atLimit.exists());
        assertNull(notification());

        // One more byte puts the total at MB + 1, above the limit, so both files go. With the
        // notification turned off, no notice is posted.
        File over = Media.file("WhatsApp Images/b.jpg", 1);
        prefs.edit().putBoolean("notification", false).commit();
        start(AutoCleanService.class);
        assertFalse(atLimit.exists());
        assertFalse(over.exists());
        assertNull(notification());
    }

    @Test
    public void storageWarningAbove50MegabytesOnly() throws Exception {
        // 40 MB of video plus 10 MB of voice notes in a month folder makes exactly 50 MB, which
        // does not warn; the service still stops itself.
        Media.file("WhatsApp Video/big.mp4", 40 * MB);
        Media.file("WhatsApp Voice Notes/201701/v.opus", 10 * MB);
        assertTrue(shadowOf(start(NotificationService.class)).isStoppedBySelf());
        assertNull(notification());

        // One more byte, even in a Sent folder, crosses the threshold, and the text still rounds
        // to 50 MB.
        Media.file("WhatsApp Images/Sent/s.jpg", 1);
        start(NotificationService.class);
        assertEquals("The media folders hold 50 MB: free up some space",
                notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Starts the service as its alarm does and waits for its worker thread to finish. */
    private static Service start(Class<? extends Service> type) {
        // create() and startCommand() run the service lifecycle, and idling its worker looper then
        // runs the queued work to the end.
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        service.startCommand(0, 1);
        shadowOf(worker(service.get())).idle();
        return service.get();
    }

    /** The looper of the service's worker thread. */
    private static Looper worker(Service service) {
        // Reads the private mServiceLooper field by reflection, so both services must keep their
        // worker looper in a field of that name.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Each scheduled alarm as "service every interval". */
    private List<String> alarms() {
        List<String> alarms = new ArrayList<>();
        // Each alarm's PendingIntent names the service it will start; the interval is in
        // milliseconds.
        for (ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            alarms.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    + " every " + alarm.interval);
        }
        return alarms;
    }

    private Notification notification() {
        // Both services are read under id 17, so null means neither posted anything.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(17);
    }
}
