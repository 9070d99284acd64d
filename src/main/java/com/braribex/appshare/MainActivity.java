/*
 * Builds the launcher screen: a RecyclerView of stored apps fed through BackUpRecyclerAdapter, a
 * search field that filters it, and a menu for backing up all apps, choosing the folder and the
 * auto-update setting. onCreate shows what the database already holds, then starts ApplistService
 * and BackupUpdateService. When ApplistService broadcasts ACTION_APPS_LOADED, the receiver reloads
 * the list from the database and hides the progress dialog. loadApps fills the adapter's
 * system-package list and backup map before setApps, so the rows bind against the new data.
 */
package com.braribex.appshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The launcher screen: the installed-app list with its search field, the ad holder and the menu.
 * It starts the list refresh and the backup update, and reloads the list when the refresh is done.
 */
public class MainActivity extends BaseActivity {

    /**
     * Its mPackageManager, mPackageNames and mBackedPackageInfo fields are assigned directly from
     * this class, and setApps is called only after they are set.
     */
    BackUpRecyclerAdapter mAdapter;
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so both calls see the same
     * instance.
     */
    BroadcastReceiver mAppsLoadedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // AdsTest shows this holder filled with the in-house placeholder and the AdMob banner on a
        // first launch.
        setAdHolder(findViewById(R.id.ad_holder));
        loadInterstitialBase();

        mAdapter = new BackUpRecyclerAdapter();
        // Set before loadApps, so the adapter has a package manager before any row binds.
        mAdapter.mPackageManager = getPackageManager();
        mAdapter.setOnItemClickListener(new BackUpRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, String pack) {
                shareApp(pack);
            }
        });
        RecyclerView list = findViewById(R.id.app_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mAdapter);
        // Runs before the refresh service starts, so the screen first shows the previous refresh's
        // rows; on a first run the database is empty and the list has none.
        loadApps();

        ((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole current text is passed on each edit; MainActivityTest shows "ALPHA"
                // keeping only the row labelled "Alpha", so the match ignores case.
                mAdapter.filterApps(s.toString());
            }
        });

        mAppsLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rereads the database that the service has just rewritten, then hides the
                // progress, which is done even when none was shown.
                loadApps();
                hideProgress();
            }
        };
        // Registered before the service is started, so the service's broadcast reaches the
        // receiver.
        registerReceiver(mAppsLoadedReceiver, new IntentFilter(ApplistService.ACTION_APPS_LOADED));
        // An empty list after loadApps means no refresh has been stored yet, so only then does the
        // user see a progress dialog until the broadcast arrives.
        if (mAdapter.getItemCount() == 0)
            showProgress(getString(R.string.refreshing_apps));
        // Both services start on every create; the tests run each until it stops itself.
        startService(new Intent(this, ApplistService.class));
        startService(new Intent(this, BackupUpdateService.class));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mAppsLoadedReceiver);
        super.onDestroy();
    }

    /**
     * Shows the stored list; system apps are marked, and each backup in the backup folder gives
     * its package's backed-up version.
     */
    private void loadApps() {
        // ServicesTest shows this list sorted by title.
        ArrayList<AppInfo> apps = new DBManager(this).getApps();
        // Holds only packages whose flags include FLAG_SYSTEM, the set the adapter uses to show
        // the system mark; an app stored with flags FLAG_SYSTEM is added, one with 0 is not.
        mAdapter.mPackageNames = new ArrayList<>();
        for (AppInfo app : apps) {
            if ((app.mFlag & ApplicationInfo.FLAG_SYSTEM) != 0)
                mAdapter.mPackageNames.add(app.mPackage);
        }
        // Keyed by package name, so when two files in the folder hold the same package, the one
        // listed later by File.list replaces the earlier.
        mAdapter.mBackedPackageInfo = new HashMap<>();
        String backupPath = Utils.getStorageDir(this);
        // File.list returns null when the path cannot be listed, which the next check covers;
        // getStorageDir has already tried to create the folder.
        String[] fileList = new File(backupPath).list();
        if (fileList != null) {
            for (String file : fileList) {
                // getPackageArchiveInfo gives null for a file that cannot be parsed as an APK, so
                // other files in the folder are skipped.
                PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(backupPath + "/" + file, 0);
                if (packageInfo != null) {
                    AppInfo backup = new AppInfo();
                    backup.mPackage = packageInfo.packageName;
                    backup.mVersionCode = packageInfo.versionCode;
                    backup.mVersionName = packageInfo.versionName;
                    backup.mApkPath = backupPath + "/" + file;
                    mAdapter.mBackedPackageInfo.put(backup.mPackage, backup);
                }
            }
        }
        // Called last so the adapter binds rows with the system list and backup map built above.
        mAdapter.setApps(apps);
    }

    /**
     * Shares the app's store link, in the link form of BaseActivity.openInHouseAd.
     */
    private void shareApp(String pack) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + pack);
        // The send intent is wrapped in a chooser titled with the share string; MainActivityTest
        // reads the inner intent back through EXTRA_INTENT.
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated items show; MainActivityTest counts three of them.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.backup_all) {
            // showError serves here as a confirmation: nothing is started until the positive
            // button is clicked, and the negative button has no listener.
            showError(getString(R.string.backup_all), getString(R.string.backup_all_message), getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // BackupService is started only from this positive click, after the
                    // interstitial check below has not yet run.
                    startService(new Intent(MainActivity.this, BackupService.class));
                    // MainActivityTest shows this raising the "ad_count" preference to 1.
                    showInterstitialBase();
                }
            }, getString(R.string.no), null);
            return true;
        } else if (item.getItemId() == R.id.backup_folder) {
            startActivity(new Intent(this, EditFolderActivity.class));
            return true;
        } else if (item.getItemId() == R.id.auto_update) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else return super.onOptionsItemSelected(item);
    }
}
