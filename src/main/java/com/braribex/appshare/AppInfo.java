/*
 * Holds one app's label, package, APK path, version and size; sorting compares labels
 * case-sensitively, and the label starts empty rather than null.
 */
package com.braribex.appshare;

public class AppInfo implements Comparable<AppInfo>
{
    public String mName = "";
    public String mPackage;
    public String mApkPath;
    public int mVersionCode = 0;
    public String mVersionName;
    public int mFlag = -1;
    public long mSize = -1;
    @Override
    public int compareTo(AppInfo info)
    {
        return mName.compareTo(info.mName);
    }
}
