/*
 * Loads an app icon from an APK file on a background thread and sets it on an ImageView on the
 * main thread. The view's tag must be set to the same APK path before execute, since the result is
 * shown only while that tag still matches.
 */
package com.braribex.appshare;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class BackUpImageLoader extends AsyncTask<Void, Void, Drawable>
{
    ImageView imgView;
    String apkPath;
    PackageManager pm;

    public BackUpImageLoader(ImageView view, String apk, PackageManager packageManager)
    {
        imgView = view;
        apkPath = apk;
        pm = packageManager;
    }

    @Override
    protected Drawable doInBackground(Void... voids)
    {
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        Log.d("ABCD", "loading apk info : " + apkPath);
        Log.d("ABCD", "no image for : " + apkPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            if (null != packageInfo)
            {
                // Pointing both source paths at the archive lets getApplicationIcon read the icon
                // from the file itself, which also works for APKs that are not installed.
                packageInfo.applicationInfo.sourceDir = apkPath;
                packageInfo.applicationInfo.publicSourceDir = apkPath;
            }
        }
        if (null != packageInfo)
        {
            return pm.getApplicationIcon(packageInfo.applicationInfo);
        } else
        {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Drawable drawable)
    {
        // A recycled row may have been rebound to another APK, in which case this result is
        // dropped; a null icon still makes the view visible.
        if (imgView.getTag().equals(apkPath))
        {
            imgView.setVisibility(View.VISIBLE);
            if (null != drawable)
            {
                imgView.setImageDrawable(drawable);
            }
        }
        super.onPostExecute(drawable);
    }
}
