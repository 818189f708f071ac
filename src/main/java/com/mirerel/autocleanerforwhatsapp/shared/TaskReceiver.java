package com.mirerel.autocleanerforwhatsapp.shared;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * On each broadcast, schedules the auto-cleanup alarm when perform_clean is on. Otherwise it
 * resets alarms so only the notification alarm can remain.
 */
public class TaskReceiver extends BroadcastReceiver {
    /**
     * These statics hold only the last PendingIntent and AlarmManager built. Every method
     * reassigns them before use.
     */
    private static PendingIntent pendingIntent;
    private static AlarmManager alarmManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean performAutoCleanup = sharedPref.getBoolean("perform_clean", false);

        //Check if the auto cleanup has been enabled
        if (performAutoCleanup) {
            scheduleCleanup( context, false);
        } else { //Check whether notification service should be rescheduled
            rescheduleAlarms(context);
        }

    }

    /**
     * Sets a repeating RTC_WAKEUP alarm for AutoCleanService and saves the next trigger time, so
     * later calls keep the same phase.
     */
    public static void scheduleCleanup (Context context, boolean fromBoot) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        //
        String cleanMethod = sharedPref.getString("clean_method", "1");
        //3 => WEEK
        String intervalStr = sharedPref.getString("interval", "3");
        long currTime = System.currentTimeMillis();
        long trigger = sharedPref.getLong("trigger", currTime);
        // Storage-limit mode (clean_method not "1") always uses one day.
        long interval = AlarmManager.INTERVAL_DAY;
        //
        //Schedule the service to run once the required time interval has passed
        pendingIntent = PendingIntent.getService(context, 0, new Intent(context, AutoCleanService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //
        if (cleanMethod.equals("1")) {
            switch (intervalStr) {
                case "1":
                    //one day
                    break;
                case "2":
                    //three days
                    interval = 259200000; //ALT: 3*24*60*60*1000;
                    break;
                case "3":
                    //one week => WEEKLY
                    interval = 604800000; //ALT: 7*24*60*60*1000;
                    break;
                case "4":
                    //30 days
                    interval = 2592000000L;
                    break;
                default: //WEEKLY
                    interval = 604800000; //ALT: 7*24*60*60*1000;
            }
        }

        // A past trigger advances by whole intervals to the first time at or after now, keeping
        // the phase. E.g. 2.5 days ago with a 1-day interval becomes 0.5 days ahead. Every branch
        // keeps interval above zero, so the loop ends.
        if (trigger < currTime) {
            while (trigger < currTime) {
                trigger += interval;
            }
        } else if (trigger == currTime) {
            trigger += interval;
        } else {
            // A future trigger is kept, except after boot, where it restarts one interval from
            // now.
            if (fromBoot) {
                //Restart the schedule one interval from now
                trigger = currTime + interval;
            }
        }
        
        //Schedule Alarm
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, trigger, interval, pendingIntent);

        //Update the SharedPreferences
        SharedPreferences.Editor editor = sharedPref.edit();
        //
        editor.putLong("trigger", trigger);
        editor.apply();
    }

    /**
     * Cancels both alarms, then schedules NotificationService every 12 hours only when
     * notifications are on and auto-cleanup is off.
     */
    public static void rescheduleAlarms (Context context) {
        //Check whether notification service is enabled or not
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        //
        boolean showNotif = sharedPref.getBoolean("notification", true);
        boolean performAutoCleanup = sharedPref.getBoolean("perform_clean", false);
        //
        pendingIntent = PendingIntent.getService(context, 0, new Intent(context, AutoCleanService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //Cancel the PendingIntent of Auto-cleanup alarm, if any
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        //
        //Cancel the PendingIntent of Notification service, if any
        pendingIntent = PendingIntent.getService(context, 0, new Intent(context, NotificationService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        //
        if (showNotif && !performAutoCleanup) { //Notification service is enabled
            //Start or restart the PendingIntent for Notification Service (if Auto-cleanup is not enabled)
            long currTime = System.currentTimeMillis();
            long trigger = sharedPref.getLong("triggerNotif", currTime);
            //
            pendingIntent = PendingIntent.getService(context, 0, new Intent(context, NotificationService.class), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            //
            long interval = AlarmManager.INTERVAL_HALF_DAY;
            //
            if (trigger < currTime) {
                while (trigger < currTime) {
                    trigger += interval;
                }
            } else if (trigger == currTime) {
                trigger += interval;
            } else {
                // Unlike scheduleCleanup, a future trigger is always moved to now plus 12 hours.
                trigger = currTime + interval; //shift the start date one interval ahead
            }
            //Schedule Alarm
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, trigger, interval, pendingIntent);
            //
            //Update the SharedPreferences
            SharedPreferences.Editor editor = sharedPref.edit();
            //
            editor.putLong("triggerNotif", trigger);
            editor.apply();
        }
    }
}
