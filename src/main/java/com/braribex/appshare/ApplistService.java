/*
 * Refreshes the stored list of installed apps as a foreground service and then stops itself.
 * onCreate posts the notification, schedules the next run for 01:00 the next day and starts a
 * LoadThread. The thread holds MUTEX for the whole load, so loads started by the receiver queue
 * behind each other. A load reads every installed package into AppInfo objects, saves them through
 * DBManager, broadcasts ACTION_APPS_LOADED and stamps the refresh time. If the auto-update
 * preference is on, it also replaces backed-up APKs whose installed version is newer. onDestroy
 * clears the package manager, which the thread checks before its guarded steps.
 */
package com.braribex.appshare;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ApplistService extends Service {
    /**
     * Broadcast sent once the fresh list is saved in the database, so receivers that read it see
     * the new data.
     */
    public static final String ACTION_APPS_LOADED = "free.applistService.APPS_LOADED";
    PackageManager mPackageManager;
    BroadcastReceiver mBroadcastReceiver;
    /**
     * Creation time of the service, used to log how long the first load waited before it started.
     */
    long start;
    public static final int LOADING = 1;
    public static final int READY = 2;
    /**
     * Installed apps by package name, filled by loadInstalledApps, which overwrites entries key by
     * key without clearing the map.
     */
    HashMap<String, ApplicationInfo> mInstalledApps = new HashMap<String, ApplicationInfo>();
    /**
     * Backups found by loadBackupList, one per file that parses as an APK; updateBackups rewrites
     * a holder's path after replacing its file.
     */
    ArrayList<AppNameHolder> mBackedAppNames = new ArrayList<AppNameHolder>();
    /**
     * Backup folder, set from Utils at the start of each backup update.
     */
    String mBackupPath = null;

    /**
     * Every LoadThread locks on this literal; string literals are interned, so all threads of the
     * process share one lock object and loads run one after another.
     */
    static final String MUTEX = "mutex";

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d("ApplistService", "onBind");
        // Returning null means clients cannot bind; the service works only when started.
        return null;
    }

    @Override
    public void onCreate()
    {
        Log.d("ApplistService", "onCreate");
        mPackageManager = getPackageManager();
        start = System.currentTimeMillis();

        // Each intent this receiver gets starts another load, which waits on MUTEX until any
        // running load has finished.
        mBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.d("ApplistService", intent.getAction());
                new LoadThread().start();
            }
        };

        // Runs in the foreground for the whole load; the notification uses channel apps_refresh,
        // which Android 8 and later need to exist first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("apps_refresh", getString(R.string.refreshing_apps), NotificationManager.IMPORTANCE_LOW));
        // Must follow the channel creation above; the notification stays up until the service
        // stops.
        startForeground(100, getNotification());
        // Each creation re-arms the alarm, which starts this service again at 01:00 the next day.
        setWakeUpAlarm();
        // Loading runs on its own thread so onCreate returns without waiting for the package
        // queries.
        new LoadThread().start();
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        Log.d("ApplistService", "onDestroy");
        // Cleared so a load still running after destroy skips the steps guarded by null checks on
        // this field.
        mPackageManager = null;
        super.onDestroy();
    }

    class LoadThread extends Thread
    {
        @Override
        public void run()
        {
            // Held across the whole load, including the database write and the backup update, so
            // two loads never interleave.
            synchronized (MUTEX)
            {
                Log.d("ApplistService", "started loading: " + (System.currentTimeMillis() - start));
                long st = System.currentTimeMillis();

                if(null != mPackageManager)
                {
                    List<ApplicationInfo> apps = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                    Log.d("ApplistService", "Loaded : " + (System.currentTimeMillis() - st) + " count: " + apps.size());
                    int size = apps.size();
                    ArrayList<AppInfo> list = new ArrayList<AppInfo>(size);
                    for (int i = 0; i < size; i++) {
                        AppInfo info = new AppInfo();
                        ApplicationInfo appInfo = apps.get(i);
                        try
                        {
                            // Checked again per package because onDestroy may clear the field
                            // while this loop runs.
                            if(null != mPackageManager)
                            {
                                // A package removed between the list query and this call throws
                                // NameNotFoundException; that app is then skipped and the loop
                                // goes on.
                                PackageInfo packageInfo = mPackageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_ACTIVITIES);
                                if (null != packageInfo) {
                                    info.mVersionCode = packageInfo.versionCode;
                                    info.mVersionName = packageInfo.versionName;
                                    // -1 marks the size as unknown; BackUpRecyclerAdapter replaces
                                    // -1 with the file length when it shows such an item.
                                    info.mSize = -1;
                                    info.mPackage = packageInfo.packageName;
                                    info.mName = packageInfo.applicationInfo.loadLabel(mPackageManager).toString();
                                    info.mApkPath = appInfo.sourceDir;
                                    info.mFlag = appInfo.flags;
                                    list.add(info);
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // The list is stored before the broadcast goes out, so a receiver reloading
                    // from the database gets this run's data.
                    DBManager dbManager = new DBManager(ApplistService.this);
                    dbManager.addApps(list);
                    Log.d("ApplistService", "Finished : " + (System.currentTimeMillis() - st));
                    sendBroadcast(new Intent(ACTION_APPS_LOADED));
                    // The refresh key in the app_save preferences holds the time of the last
                    // finished load in milliseconds since the epoch; commit writes it
                    // synchronously on this thread.
                    SharedPreferences pref = getSharedPreferences("app_save", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putLong("refresh", System.currentTimeMillis());
                    ed.commit();

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplistService.this);
                    // Backups are updated only when the prefs_auto_update setting is on, which it
                    // is not by default, and only while the service has not been destroyed.
                    if (null != mPackageManager && prefs.getBoolean("prefs_auto_update", false))
                    {
                        updateBackups();
                    }
                }
                // Stops the service after every load, including one that found the package manager
                // cleared; later runs come from the alarm or a new start.
                stopSelf();
            }
            super.run();
        }
    }

    /**
     * Builds the ongoing, silent notification shown while loading; from Android 8 it is posted on
     * the apps_refresh channel created in onCreate.
     */
    private Notification getNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.refreshing_apps))
                .setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)).setPriority(Notification.PRIORITY_HIGH)
                .setSound(null).setOngoing(true).setChannelId("apps_refresh").setColor(0xe15b55);


        return builder.build();
    }

    /**
     * Schedules a start of this service for 01:00 tomorrow; minutes are zeroed but seconds and
     * milliseconds keep their current values, so a call at 14:30:20 on day D fires at 01:00:20 on
     * D+1. Request code 1 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a
     * new alarm replaces the pending one.
     */
    private void setWakeUpAlarm()
    {
        PendingIntent pending = PendingIntent.getService(this, 1, new Intent(this, ApplistService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 1);
        cal.set(Calendar.MINUTE, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // From Android 4.4 set is inexact, so the system may deliver the start somewhat later.
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
        } else
        {
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
        }
    }

    /**
     * Handles each backed-up APK whose package is still installed with a higher versionCode. It
     * copies the installed APK into the backup folder under a new name, then deletes the old file.
     */
    private void updateBackups()
    {
        Log.d("ApplistService", "updating backup...");
        int updateCount = 0;
        // Re-read on every update so the loop works against the current backup folder.
        mBackupPath = Utils.getStorageDir(ApplistService.this);
        // Both collections must be loaded before the loop, which matches backups to installed apps
        // by package name.
        loadBackupList();
        loadInstalledApps();
        for (AppNameHolder holder : mBackedAppNames)
        {
            // Backups of packages that are not installed have no entry and are left untouched.
            ApplicationInfo applicationInfo = mInstalledApps.get(holder.mPackageName);
            if (null != applicationInfo)
            {
                PackageInfo packageInfo;
                try
                {
                    packageInfo = mPackageManager.getPackageInfo(holder.mPackageName, PackageManager.GET_CONFIGURATIONS);
                    // Only a strictly newer install replaces a backup: a backup with code 12 is
                    // replaced by an installed 13, while an equal code leaves it alone.
                    if (packageInfo.versionCode > holder.mVersionCode)
                    {
                        // Label without spaces, version code, then v and the version name. Label
                        // "My App", code 12 and name 1.2 give MyApp-12-v1.2.apk. Slashes are dropped so
                        // the file stays in the folder.
                        String fileName = (mPackageManager.getApplicationLabel(applicationInfo).toString().replace(" ", "") + "-" + packageInfo.versionCode + "-v" + packageInfo.versionName + ".apk").replace("/", "");
                        fileName = mBackupPath + "/" + fileName;
                        // The old file is deleted only after the copy succeeded.
                        if (copyFile(applicationInfo.sourceDir, fileName))
                        {
                            File f = new File(holder.mApkPath);
                            f.delete();
                            // Keeps the in-memory holder pointing at the new file; the list is
                            // rebuilt from the folder on the next update.
                            holder.mApkPath = fileName;
                            updateCount++;
                        }
                    }

                } catch (PackageManager.NameNotFoundException e)
                {
                    // The package vanished after the installed list was read; this backup is
                    // skipped.
                    e.printStackTrace();
                }
            }
        }
        Log.d("ApplistService", "backup apps updated : " + updateCount);
    }

    /**
     * Returns false when the copy failed; a partly written file is removed.
     */
    private boolean copyFile(String src, String dest)
    {
        File srcFile = new File(src);
        File destFile = new File(dest);
        try (FileInputStream fin = new FileInputStream(srcFile);
             FileOutputStream fout = new FileOutputStream(destFile))
        {
            // Copies in 1000-byte chunks; each write uses only the count the last read returned.
            byte[] buffer = new byte[1000];

            // The first chunk is read before the loop, whose body writes it before reading the
            // next.
            int size = fin.read(buffer, 0, 1000);
            do
            {
                fout.write(buffer, 0, size);
                size = fin.read(buffer, 0, 1000);
            } while (size > 0);
            return true;
        } catch (FileNotFoundException e)
        {
            // One of the files could not be opened, so no bytes were copied and nothing is
            // deleted.
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
            // A read or write failed mid-copy; the incomplete destination is removed so a later
            // scan does not treat it as a backup.
            destFile.delete();
        }
        return false;
    }

    /**
     * Rebuilds mBackedAppNames from the files in mBackupPath, parsing each as an APK to get its
     * package name and version code.
     */
    private void loadBackupList()
    {
        // Cleared first so repeated updates don't add the same files twice.
        mBackedAppNames.clear();
        // list returns null when the path is not a readable directory; then no backups are loaded.
        String[] fileList = new File(mBackupPath).list();
        PackageInfo packageInfo;
        if (null != fileList)
        {
            int count = fileList.length;
            for (int i = 0; i < count; i++)
            {
                // Files that don't parse as APKs give null and are only logged.
                packageInfo = mPackageManager.getPackageArchiveInfo(mBackupPath + "/" + fileList[i], PackageManager.GET_ACTIVITIES);
                if (null != packageInfo)
                {
                    // The label is left empty because updating uses only the package, path and
                    // version code.
                    mBackedAppNames.add(new AppNameHolder("", packageInfo.packageName, mBackupPath + "/" + fileList[i], packageInfo.versionCode));
                } else
                {
                    Log.d("ApplistService", "file: " + fileList[i]);
                }
            }
        }
        if (null != fileList)
        {
            Log.d("ApplistService", "Update Service : Backup count: " + fileList.length);
        } else
        {
            Log.d("ApplistService", "Update Service : Problem loading backup files");
        }
    }

    /**
     * Indexes every installed package by name so updateBackups can look up each backup with one
     * map access.
     */
    private void loadInstalledApps()
    {
        List<ApplicationInfo> applications = mPackageManager.getInstalledApplications(PackageManager.GET_ACTIVITIES);
        int size = applications.size();
        for (int i = 0; i < size; i++)
        {
            ApplicationInfo applicationInfo = applications.get(i);
            mInstalledApps.put(applicationInfo.packageName, applicationInfo);
        }
    }
}
