/*
 * Backs up the APK of every installed non-system app into the storage folder that Utils gives,
 * unless a backup of the same or a newer version is already there. The service starts a BackupTask
 * as soon as it is created, and the task runs loadBackupList, loadInstalledApps and createBackup
 * in that order on a background thread. These methods pass data through the shared fields:
 * mBackedAppNames holds the archives found in the folder, and mInstalledApps holds the apps to
 * consider. The service stops itself once the task has finished.
 */
package com.braribex.appshare;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackupService extends Service {

    public static final int COMMAND_UPDATE_BACKUPS = 2;
    public static final int COMMAND_BACKUP_ALL = 1;
    public static final String TAG = "BackupService";
    PackageManager mPackageManager;
    String mBackupFolder = "";
    /**
     * The backup folder. It is set at the start of the background task and read by every later
     * step.
     */
    String mBackupPath;
    /**
     * Only non-system apps are added here, and only by loadInstalledApps.
     */
    List<ApplicationInfo> mInstalledApps = new ArrayList<>();
    /**
     * Package name, version code and file path of each archive already in the backup folder,
     * sorted after loading.
     */
    ArrayList<AppNameHolder> mBackedAppNames = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {

        super.onCreate();

        mPackageManager = getPackageManager();
        // All package queries and file copies run on the AsyncTask's background thread, off the
        // main thread.
        new BackupTask().execute();
    }

    class BackupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            // This must come first, because loadBackupList and createBackup both build their paths
            // from mBackupPath.
            mBackupPath = Utils.getStorageDir(BackupService.this);

            loadBackupList();
            loadInstalledApps();
            createBackup();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The service ends itself only after doInBackground has returned, so the whole backup
            // pass has run by then.
            stopSelf();
        }
    }

    class updatebackupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }
    }


    /**
     * Rebuilds mBackedAppNames from the folder's contents by parsing each file as a package
     * archive. Files that do not parse are logged and skipped.
     */
    private void loadBackupList() {

        mBackedAppNames.clear();
        File backupDir = new File(mBackupPath);
        // list() returns null when the folder is missing or unreadable. The list then stays empty,
        // and createBackup treats every app as having no backup.
        String fileList[] = backupDir.list();
        if (fileList != null) {
            for (String fileName : fileList) {
                PackageInfo backupInfo = mPackageManager.getPackageArchiveInfo(mBackupPath + "/" + fileName, PackageManager.GET_ACTIVITIES);

                if (backupInfo != null) {
                    mBackedAppNames.add(new AppNameHolder(backupInfo.applicationInfo.loadLabel(mPackageManager).toString(), backupInfo.packageName,
                            mBackupPath + "/" + fileName, backupInfo.versionCode));

                } else {
                    Log.d("MAIM", "file: " + fileName);
                }
            }
            // Sorting uses AppNameHolder's natural ordering. It runs only when the folder could be
            // listed.
            Collections.sort(mBackedAppNames);
        }

        Log.d(TAG, "Backed up apps: " + mBackedAppNames.size());
    }

    private void loadInstalledApps() {

        List<ApplicationInfo> apps = mPackageManager
                .getInstalledApplications(PackageManager.GET_ACTIVITIES);

        int count = apps.size();
        for (int i = 0; i < count; ++i) {
            ApplicationInfo applicationInfo = apps.get(i);
            // Apps with FLAG_SYSTEM set are skipped, so only user-installed apps are backed up.
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                mInstalledApps.add(applicationInfo);
            }

        }
    }

    /**
     * For each installed app, compares its versionCode with every backup of the same package and
     * decides whether to copy its APK. For example, with installed 5: a backup at 7 counts as
     * newer and blocks the copy, and a backup at 5 counts as the same and blocks it too. A backup
     * at 3 is deleted, and the copy proceeds. The counters and name lists only feed the summary
     * logs at the end.
     */
    private void createBackup() {


        int appCount = mInstalledApps.size();
        String newerList = "";
        String sameList = "";
        String processed = "";


        int newerCount = 0;
        int processedCount = 0;
        int backedUpCount = 0;
        int sameCount = 0;

        for (int i = 0; i < appCount; ++i) {

            ApplicationInfo applicationInfo = mInstalledApps.get(i);


            String packageName = applicationInfo.packageName;
            try {
                PackageInfo packageInfo = mPackageManager
                        .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

                boolean doBackup = true;
                int installedAppVersion = packageInfo.versionCode;

                int size = mBackedAppNames.size();
                // Every backup is checked, not just the first match. With backups at 3 and 7 and
                // installed 5, the file for 3 is deleted, but the one for 7 still prevents a new
                // copy.
                for (int j = 0; j < size; ++j) {

                    AppNameHolder appNameHolder = mBackedAppNames.get(j);

                    if (TextUtils.equals(applicationInfo.packageName, appNameHolder.mPackageName)) {

                        //if backup is newer, do not backup
                        if (installedAppVersion < appNameHolder.mVersionCode) {

                            newerList = newerList + appNameHolder.mAppName + "\n";
                            ++newerCount;
                            doBackup = false;
                        } else if (installedAppVersion == appNameHolder.mVersionCode) { //if same version, do not process
                            sameList = sameList + appNameHolder.mAppName + "\n";
                            ++sameCount;
                            doBackup = false;
                        } else if (appNameHolder.mVersionCode < installedAppVersion) { //if installed is newer, then delete and create
                            //delete & create new backup
                            File oldApk = new File(appNameHolder.mApkPath);
                            // Here doBackup stays true, so the deleted older archive is replaced
                            // by a fresh copy below.
                            oldApk.delete();
                            processed = processed + appNameHolder.mAppName + "\n";
                            ++processedCount;
                        }
                    }

                }

                // Also true when the package has no backup at all.
                if (doBackup) {
                    //create backup
                    File src = new File(applicationInfo.sourceDir);
                    // The destination name is the app label without slashes, then the package, so
                    // it stays in the folder and two apps with the same label keep their own files.
                    boolean bRet = copyFile(applicationInfo.sourceDir,
                            mBackupPath + "/" + packageInfo.applicationInfo.loadLabel(mPackageManager).toString().replace("/", "") + "-" + packageName + ".apk");
                    Log.d(TAG, "from - " + applicationInfo.sourceDir + " to - " + mBackupPath + "/" + src.getName() + " - " + bRet);

                    ++backedUpCount;
                }

            } catch (PackageManager.NameNotFoundException e) {
                // If the app was uninstalled after it was listed, it is skipped and the loop goes
                // on.
                e.printStackTrace();
            }
        }

        Log.d(TAG, "Installed apps: " + appCount);
        Log.d(TAG, "Existing backup count: " + mBackedAppNames.size());
        Log.d(TAG, "New version in backup : " + newerCount);
        Log.d(TAG, "Old version in backup : " + processedCount);
        Log.d(TAG, "Same version in backup : " + sameCount);
        Log.d(TAG, "Total apps backed up: " + backedUpCount);
    }

    /**
     * Copies fromPath to toPath in chunks of 1000 bytes. It returns false if either file cannot be
     * opened or a read or write fails, and true otherwise. An empty source gives an empty
     * destination and true.
     */
    private boolean copyFile(String fromPath, String toPath) {
        File fDest = new File(toPath);

        FileOutputStream fos = null;
        try {
            // The destination is opened first. If this fails, nothing has been opened yet, so
            // returning is enough.
            fos = new FileOutputStream(fDest);
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
            return false;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(fromPath));
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
            // The destination stream is already open here and must be closed before returning.
            try {
                fos.close();
            } catch (IOException ignored) {
            }
            return false;
        }

        int BUFSIZE = 1000;
        byte[] b = new byte[BUFSIZE];

        int bytesRead = 0;
        // Both streams are closed on every path out of the copy.
        try (FileOutputStream out = fos; FileInputStream in = fis) {
            // For a 2500-byte source, reads return 1000, 1000, 500 and then -1. Each positive
            // count is written, and the loop ends at -1.
            bytesRead = fis.read(b, 0, BUFSIZE);


            if ((bytesRead) > 0) {
                fos.write(b, 0, bytesRead);
                do {
                    bytesRead = fis.read(b, 0, BUFSIZE);
                    if (bytesRead > 0) {
                        fos.write(b, 0, bytesRead);
                    }
                } while (bytesRead > 0); //file has been read
            }
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private void createBackUp(String backUpName, String sourceApkName) {


        File apkFile = new File(sourceApkName);

        backUpName = backUpName.replace(" ", "");
        File backUpFile = new File(mBackupPath + "/" + backUpName);

        int BUFFER_SIZE = 1000;
        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(apkFile);
            byte bufferArray[] = new byte[BUFFER_SIZE];
            FileOutputStream fos = new FileOutputStream(backUpFile);

            int numberOfReadBytes = fileInputStream.read(bufferArray, 0, BUFFER_SIZE);
            do {
                fos.write(bufferArray, 0, numberOfReadBytes);
                numberOfReadBytes = fileInputStream.read(bufferArray, 0, BUFFER_SIZE);
            } while (numberOfReadBytes > 0);

            fos.close();
            fileInputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
