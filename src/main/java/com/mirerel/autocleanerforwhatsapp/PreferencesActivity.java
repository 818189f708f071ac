/*
 * Inflates the settings screen from the preferences XML and listens to the default shared
 * preferences only between onResume and onPause. While it listens, an edit to a scheduling key
 * sends an explicit broadcast to TaskReceiver.
 */
package com.mirerel.autocleanerforwhatsapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.mirerel.autocleanerforwhatsapp.shared.TaskReceiver;

import java.util.Arrays;
import java.util.List;

/**
 * Settings screen holding every preference the app reads. A change to the cleaning or
 * notification settings is handed to TaskReceiver, which decides what to schedule, as on boot.
 */
public class PreferencesActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Only these keys can change the alarms. Edits to language, sort, storage-limit or media-type
     * keys send no broadcast.
     */
    private static final List<String> SCHEDULE_KEYS =
            Arrays.asList("perform_clean", "clean_method", "interval", "notification");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        // Unregistering here mirrors the registration in onResume, so a screen left in the
        // background never broadcasts.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (SCHEDULE_KEYS.contains(key)) {
            sendBroadcast(new Intent(this, TaskReceiver.class));
        }
    }
}
