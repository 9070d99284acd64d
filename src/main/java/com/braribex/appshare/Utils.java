package com.braribex.appshare;

import android.content.Context;

import java.io.File;

public class Utils
{
    public static void Log(String message)
    {
        android.util.Log.d("AppShare", message);
    }

    /**
     * The backup folder, named under "folder" in the "app_save" preferences (EditFolderActivity
     * edits it), inside the app's external files directory. It is created when missing.
     */
    public static String getStorageDir(Context context)
    {
        String folder = context.getSharedPreferences("app_save", Context.MODE_PRIVATE).getString("folder", "App_Backup");
        File dir = new File(context.getExternalFilesDir(null), folder);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
