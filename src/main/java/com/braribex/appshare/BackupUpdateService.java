/*
 * Updates existing APK backups to the currently installed version, once a day around midnight. On
 * creation the service schedules a single TimerTask five seconds later. If the "prefs_auto_update"
 * preference is on (the default), the task calls updateBackups, which loads the backup list and
 * the installed apps and replaces each outdated archive. The task then sets an alarm that restarts
 * this service at the next midnight, records the time in "lastupdate", stops the service and
 * cancels the timer.
 */
package com.braribex.appshare;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BackupUpdateService extends Service {


    String mBackupPath = null;
    PackageManager mPackageManager;
    /**
     * Keyed by package name, so lookups from backups are direct. System apps are included here.
     */
    HashMap<String, ApplicationInfo> mInstalledApps = new HashMap<>();
    ArrayList<AppNameHolder> mBackedAppNames = new ArrayList<>();
    /**
     * The timer runs the task on its own thread, not the main thread.
     */
    Timer mTimer = new Timer();

    @Override
    public void onCreate() {
        mBackupPath = Utils.getStorageDir(this);
        mPackageManager = getPackageManager();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                //update only if allowed
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BackupUpdateService.this);

                if (prefs.getBoolean("prefs_auto_update", true)) {
                    updateBackups();
                } else {
                    Log.d("AppShare", "update disabled");
                }

                // Rescheduling happens even when updating is disabled, so the daily check keeps
                // running.
                scheduleBackup();

                prefs.edit().putLong("lastupdate", System.currentTimeMillis()).commit();

                //When done, make sure the service stops itself:
                stopSelf();
                // Ends the timer's thread once its only task is done.
                mTimer.cancel();

            }
        };


        //run once after 5 secs
        mTimer.schedule(timerTask, 5000);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets a one-shot wake-up alarm that starts this service on the next day at 00:00. Seconds and
     * milliseconds are kept from now, so a call at 14:37:22 fires at 00:00:22.
     */
    private void scheduleBackup() {
        //scheduling backup update
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                new Intent(this, BackupUpdateService.class), PendingIntent.FLAG_CANCEL_CURRENT);

        // Cancelling with an equal PendingIntent drops any earlier alarm, so only one restart is
        // pending.
        alarmManager.cancel(pendingIntent);

        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);

    }

    /**
     * Only backups whose package is still installed and now has a higher versionCode are
     * refreshed. Backups of uninstalled apps, or at the same or a higher version, are left alone.
     */
    private void updateBackups() {

        loadBackupList();
        loadInstalledApps();

        int nUpdated = 0;

        for (AppNameHolder appNameHolder : mBackedAppNames) {
            ApplicationInfo appInfo = mInstalledApps.get(appNameHolder.mPackageName);
            if (null != appInfo) {

                try {
                    PackageInfo packageInfo = mPackageManager
                            .getPackageInfo(appNameHolder.mPackageName,
                                    PackageManager.GET_CONFIGURATIONS);


                    //if installed version is new, then update backup
                    if (packageInfo.versionCode > appNameHolder.mVersionCode) {
                        String appName = mPackageManager.getApplicationLabel(appInfo).toString().replace(" ", "");
                        // For label "My App", versionCode 12 and versionName "1.2", this gives
                        // "MyApp-12-v1.2.apk". Slashes are dropped so the file stays in the folder.
                        String apkPath = mBackupPath + "/" + (appName + "-" + packageInfo.versionCode + "-v" + packageInfo.versionName + ".apk").replace("/", "");
                        // The old file is deleted only after the copy succeeded, so a failed copy
                        // keeps it.
                        if (copyFile(appInfo.sourceDir, apkPath)) {
                            //delete
                            new File(appNameHolder.mApkPath).delete();

                            // Keeps the in-memory holder pointing at the new file.
                            appNameHolder.mApkPath = apkPath;
                            ++nUpdated;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Thrown if the package disappears after loading. That backup is skipped.
                    e.printStackTrace();
                }

            }
        }

        Log.d("AppShare", "backup apps updated : " + nUpdated);

    }

    /**
     * Returns false when the copy failed; a partly written file is removed.
     */
    private boolean copyFile(String srcPath, String dstPath) {
        File srcFile = new File(srcPath);
        File dstFile = new File(dstPath);

        int BUFFER_SIZE = 1000;
        try (FileInputStream fileInputStream = new FileInputStream(srcFile);
             FileOutputStream fos = new FileOutputStream(dstFile)) {
            byte bufferArray[] = new byte[BUFFER_SIZE];

            int numberOfReadBytes = fileInputStream.read(bufferArray, 0, BUFFER_SIZE);
            do {
                fos.write(bufferArray, 0, numberOfReadBytes);
                numberOfReadBytes = fileInputStream.read(bufferArray, 0, BUFFER_SIZE);
            } while (numberOfReadBytes > 0);
            return true;
        } catch (FileNotFoundException e) {
            // With the source opened first, this means either the source is missing or the
            // destination could not be created. In both cases there is no destination file to
            // remove.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            dstFile.delete();
        }
        return false;
    }


    /**
     * Rebuilds mBackedAppNames from the folder. Labels are left empty because only the package,
     * version and path are used during updates.
     */
    private void loadBackupList() {

        mBackedAppNames.clear();
        File backupDir = new File(mBackupPath);
        String fileList[] = backupDir.list();
        if (fileList != null) {
            for (String fileName : fileList) {
                PackageInfo backupInfo = mPackageManager.getPackageArchiveInfo(mBackupPath + "/" + fileName, PackageManager.GET_ACTIVITIES);

                if (backupInfo != null) {
                    mBackedAppNames.add(new AppNameHolder("", backupInfo.packageName,
                            mBackupPath + "/" + fileName, backupInfo.versionCode));

                } else {
                    Log.d("AppShare", "file: " + fileName);
                }
            }
        }


        if (fileList != null)
            Log.d("AppShare", "Update Service : " + "Backup count: " + fileList.length);
        else
            Log.d("AppShare", "Update Service : " + "Problem loading backup files");
    }

    private void loadInstalledApps() {

        List<ApplicationInfo> apps = mPackageManager
                .getInstalledApplications(PackageManager.GET_ACTIVITIES);

        int count = apps.size();
        for (int i = 0; i < count; ++i) {
            ApplicationInfo applicationInfo = apps.get(i);
            // A repeated package name replaces the earlier entry.
            mInstalledApps.put(applicationInfo.packageName, applicationInfo);

        }
    }
}
