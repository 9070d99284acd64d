/*
 * Keeps a SQLite cache of installed-app records in the "apps" database. addApps replaces the
 * entire installed table with the given list, and getApps reads it back as AppInfo objects sorted
 * by title. Both methods hold the same static lock, so a getApps call never runs between addApps'
 * delete and its inserts.
 */
package com.braribex.appshare;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBManager extends SQLiteOpenHelper {

    public static final String TABLE_INSTALLED_APPS = "installed";
    public static final String DB_NAME = "apps";
    public static final String COLUMN_APK = "apk";
    public static final String COLUMN_PACKAGE = "package";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_VC = "vc";
    public static final String COLUMN_VN = "vn";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_SYS_APP = "sys_app";
    public static final int DB_VERSION = 1;

    public DBManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // package is the primary key, so each package can be stored once. size comes from
        // AppInfo.mSize, and sys_app comes from mFlag.
        sqLiteDatabase.execSQL("create table " + TABLE_INSTALLED_APPS + " (" + COLUMN_PACKAGE + " TEXT PRIMARY KEY," + COLUMN_TITLE + " TEXT," + COLUMN_APK + " TEXT," + COLUMN_VC + " INTEGER," + COLUMN_SYS_APP + " INTEGER," + COLUMN_VN + " TEXT," + COLUMN_SIZE + " LONG)");
    }

    /**
     * Empty at DB_VERSION 1, so no schema migration takes place.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Static, so the lock is shared by every DBManager instance.
     */
    private static final String MUTEX = "hi";

    public void addApps(ArrayList<AppInfo> infos) {
        synchronized (MUTEX) {
            SQLiteDatabase db = getWritableDatabase();
            // Every row is deleted first, so an empty list leaves the table empty.
            db.delete(TABLE_INSTALLED_APPS, "1 = 1", null);
            for (AppInfo info : infos) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_PACKAGE, info.mPackage);
                contentValues.put(COLUMN_SIZE, info.mSize);
                contentValues.put(COLUMN_APK, info.mApkPath);
                contentValues.put(COLUMN_TITLE, info.mName);
                contentValues.put(COLUMN_VC, info.mVersionCode);
                contentValues.put(COLUMN_VN, info.mVersionName);
                contentValues.put(COLUMN_SYS_APP, info.mFlag);
                // insert returns -1 instead of throwing on a constraint conflict, so a repeated
                // package is skipped.
                db.insert(TABLE_INSTALLED_APPS, null, contentValues);
            }

            // The next getWritableDatabase call reopens the database after this close.
            db.close();
        }

    }

    public ArrayList<AppInfo> getApps() {
        ArrayList<AppInfo> infos = new ArrayList<>();
        synchronized (MUTEX) {
            SQLiteDatabase db = getWritableDatabase();
            String sortOrder = COLUMN_TITLE + " ASC";
            Cursor cursor = db.query(TABLE_INSTALLED_APPS, null, null, null, null, null, sortOrder);
            // Column indexes are looked up once before the loop; a missing column throws
            // IllegalArgumentException.
            int iApk = cursor.getColumnIndexOrThrow(COLUMN_APK);
            int iPackage = cursor.getColumnIndexOrThrow(COLUMN_PACKAGE);
            int iSize = cursor.getColumnIndexOrThrow(COLUMN_SIZE);
            int iSys = cursor.getColumnIndexOrThrow(COLUMN_SYS_APP);
            int iTitle = cursor.getColumnIndexOrThrow(COLUMN_TITLE);
            int iVc = cursor.getColumnIndexOrThrow(COLUMN_VC);
            int iVn = cursor.getColumnIndexOrThrow(COLUMN_VN);
            // moveToFirst returns false on an empty table, which gives an empty list.
            if (cursor.moveToFirst()) {
                do {
                    AppInfo info = new AppInfo();
                    info.mApkPath = cursor.getString(iApk);
                    info.mPackage = cursor.getString(iPackage);
                    info.mName = cursor.getString(iTitle);
                    info.mSize = cursor.getLong(iSize);
                    info.mVersionCode = cursor.getInt(iVc);
                    info.mVersionName = cursor.getString(iVn);
                    info.mFlag = cursor.getInt(iSys);
                    infos.add(info);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return infos;
    }

}
