/*
 * Tests the three services and the auto-update setting against apps installed in Robolectric's
 * package manager and backups in the backup folder. ApplistService stores the sorted app list,
 * broadcasts ACTION_APPS_LOADED and books a daily alarm; BackupUpdateService replaces older
 * backups when the setting allows it; BackupService copies user apps. Each service is run until it
 * stops itself before its results are checked.
 */
package com.braribex.appshare;

import static com.braribex.appshare.TestApps.ALPHA;
import static com.braribex.appshare.TestApps.BETA;
import static com.braribex.appshare.TestApps.GAMMA;
import static com.braribex.appshare.TestApps.apk;
import static com.braribex.appshare.TestApps.backup;
import static com.braribex.appshare.TestApps.install;
import static com.braribex.appshare.TestApps.runUntilStopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences hold "prefs_auto_update", which SettingsActivity edits and the
     * services read.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * getStorageDir creates the backup folder, so backup files can be copied into it.
     */
    private final File dir = new File(Utils.getStorageDir(app));

    /** Asserts the next alarm is booked for tomorrow at the given hour, on the minute. */
    private void assertAlarmTomorrowAt(int hour) {
        // The trigger time of the next scheduled alarm is read into a calendar and compared with
        // today plus one day.
        Calendar alarm = Calendar.getInstance();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarm.setTimeInMillis(shadowOf(alarmManager).getNextScheduledAlarm().triggerAtTime);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), alarm.get(Calendar.DAY_OF_YEAR));
        assertEquals(hour, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, alarm.get(Calendar.MINUTE));
    }

    @Test
    public void applistServiceStoresTheAppsAndUpdatesOlderBackups() throws Exception {
        // A label with a space and a slash shows how backup names are made: "Beta / App" at
        // version 2 becomes BetaApp-2-v2.0.apk.
        install("Beta / App", BETA, 2, 0, "com.example.beta-2");
        install("Alpha", ALPHA, 1, ApplicationInfo.FLAG_SYSTEM, "com.example.gamma-1");
        File old = backup("com.example.beta-1", "beta.apk");
        // Gamma's installed APK can't be read, so its backup stays.
        install("Gamma", GAMMA, 2, 0, "missing");
        File kept = backup("com.example.gamma-1", "gamma.apk");
        // The setting is turned on, so the refresh also replaces older backups.
        prefs.edit().putBoolean("prefs_auto_update", true).commit();

        runUntilStopped(Robolectric.buildService(ApplistService.class).create().get());

        ArrayList<String> titles = new ArrayList<>();
        for (AppInfo info : new DBManager(app).getApps())
            titles.add(info.mName);
        assertTrue(titles.contains("Alpha") && titles.contains("Beta / App"));
        ArrayList<String> sorted = new ArrayList<>(titles);
        Collections.sort(sorted);
        // The stored titles must already be in sorted order.
        assertEquals(sorted, titles);
        boolean loaded = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            loaded |= ApplistService.ACTION_APPS_LOADED.equals(intent.getAction());
        assertTrue(loaded);
        assertTrue(app.getSharedPreferences("app_save", Context.MODE_PRIVATE).contains("refresh"));
        // The refresh books its next alarm for 1:00 tomorrow.
        assertAlarmTomorrowAt(1);
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("apps_refresh"));
        assertFalse(old.exists());
        // Files.mismatch returns -1 when the two files are byte for byte equal, so the new backup
        // is an exact copy of the installed APK.
        assertEquals(-1, Files.mismatch(apk("com.example.beta-2").toPath(), new File(dir, "BetaApp-2-v2.0.apk").toPath()));
        // Gamma's backup stays because its installed APK cannot be read.
        assertTrue(kept.exists());
    }

    @Test
    public void backupServiceCopiesUserAppsWithoutACurrentBackup() throws Exception {
        install("Beta App", BETA, 2, 0, "com.example.beta-2");
        install("Gamma", GAMMA, 1, 0, "com.example.gamma-1");
        // Alpha is a system app, so it is never copied even though it has no current backup.
        install("Alpha", ALPHA, 1, ApplicationInfo.FLAG_SYSTEM, "com.example.beta-1");
        // Delta and Epsilon come from the gamma APK but under other package names, so the gamma
        // backup does not count for them.
        install("Beta App", "com.example.delta", 1, 0, "com.example.gamma-1");
        install("Tools/Misc", "com.example.epsilon", 1, 0, "com.example.gamma-1");
        File old = backup("com.example.beta-1", "beta.apk");
        // Gamma is installed at the same version as this backup, so it is not copied again.
        File same = backup("com.example.gamma-1", "gamma.apk");

        runUntilStopped(Robolectric.buildService(BackupService.class).create().get());

        assertFalse(old.exists());
        // BackupService names files label-package.apk, keeping spaces but dropping slashes, as the
        // Tools/Misc case below shows; ApplistService names them differently.
        assertEquals(-1, Files.mismatch(apk("com.example.beta-2").toPath(), new File(dir, "Beta App-com.example.beta.apk").toPath()));
        assertTrue(new File(dir, "Beta App-com.example.delta.apk").exists());
        assertTrue(new File(dir, "ToolsMisc-com.example.epsilon.apk").exists());
        assertTrue(same.exists());
        assertFalse(new File(dir, "Gamma-com.example.gamma.apk").exists());
        assertFalse(new File(dir, "Alpha-com.example.alpha.apk").exists());
    }

    @Test
    public void backupUpdateServiceReplacesOlderBackupsOnlyWhenAllowed() throws Exception {
        install("Beta / App", BETA, 2, 0, "com.example.beta-2");
        File old = backup("com.example.beta-1", "beta.apk");
        // Gamma's installed APK can't be read, so its backup stays.
        install("Gamma", GAMMA, 2, 0, "missing");
        File kept = backup("com.example.gamma-1", "gamma.apk");
        // With the setting off, the older backup stays, yet the service still records "lastupdate"
        // and books its alarm.
        prefs.edit().putBoolean("prefs_auto_update", false).commit();

        runUntilStopped(Robolectric.buildService(BackupUpdateService.class).create().get());
        assertTrue(old.exists());
        assertTrue(prefs.contains("lastupdate"));
        // BackupUpdateService's alarm is set for midnight tomorrow.
        assertAlarmTomorrowAt(0);

        // Unset, the setting defaults to on.
        prefs.edit().remove("prefs_auto_update").commit();
        runUntilStopped(Robolectric.buildService(BackupUpdateService.class).create().get());
        assertFalse(old.exists());
        assertTrue(new File(dir, "BetaApp-2-v2.0.apk").exists());
        // On the second run the old backup is replaced by BetaApp-2-v2.0.apk, while Gamma's
        // unreadable install leaves its backup in place.
        assertTrue(kept.exists());
    }

    @Test
    public void theSettingsCheckboxSwitchesAutoUpdate() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // The first list item is the auto-update checkbox; the first click turns it off from its
        // default of on, the second turns it back on.
        shadowOf(activity.getListView()).performItemClick(0);
        assertFalse(prefs.getBoolean("prefs_auto_update", true));
        shadowOf(activity.getListView()).performItemClick(0);
        assertTrue(prefs.getBoolean("prefs_auto_update", false));
    }
}
