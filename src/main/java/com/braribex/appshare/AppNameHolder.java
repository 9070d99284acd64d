/*
 * Pairs an APK with its label, package, path and version code so backups can be matched to
 * installed packages by package name.
 */
package com.braribex.appshare;

public class AppNameHolder implements Comparable<AppNameHolder>
{
    String mAppName,mPackageName, mApkPath;
    int mVersionCode;
    long mSize = -1;
    String mVersionName;
    public AppNameHolder(String appName, String packageName)
    {
        mAppName = appName;
        mPackageName = packageName;
    }
    public AppNameHolder(String appName, String packageName, String apkPath)
    {
        mAppName = appName;
        mPackageName = packageName;
        mApkPath = apkPath;
    }
    public AppNameHolder(String appName, String packageName, String apkPath, int versionCode)
    {
        mAppName = appName;
        mPackageName = packageName;
        mApkPath = apkPath;
        mVersionCode = versionCode;
    }
    /**
     * Orders by label ignoring case; holders built by ApplistService all carry an empty label, so
     * they compare as equal.
     */
    @Override
    public int compareTo(AppNameHolder holder)
    {
        return mAppName.compareToIgnoreCase(holder.mAppName);
    }
}
