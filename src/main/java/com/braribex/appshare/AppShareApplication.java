package com.braribex.appshare;

import android.app.Application;

import androidx.multidex.MultiDex;

public class AppShareApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Makes classes in secondary dex files loadable on platforms without built-in multidex
        // support.
        MultiDex.install(this);
    }
}
