package com.braribex.appshare;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The auto-update setting, prefs_auto_update in the default preferences, which ApplistService and
 * BackupUpdateService read.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
