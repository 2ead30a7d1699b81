/*
 * Builds its screen from R.xml.preferences; BookingsFragment reads the stored keys again each time
 * it builds its URL, so edits apply to the next request.
 */
package com.lanrilio.lagerapp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Writes the server's "hostname" and "port" and the "sleep" minutes to the default SharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
