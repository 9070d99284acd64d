package com.braribex.appshare;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

public class AppShareApplication extends Application
{
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Makes classes in secondary dex files loadable on platforms without built-in multidex
        // support, before any of them is used.
        MultiDex.install(this);
    }
}
