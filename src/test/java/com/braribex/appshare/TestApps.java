package com.braribex.appshare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test helper: installs apps in Robolectric's package manager and puts backups in the backup
 * folder, from the test APKs that build/resources.sh makes (named package-versionCode); runs a
 * started service until it stops.
 */
final class TestApps {
    static final String ALPHA = "com.example.alpha";
    static final String BETA = "com.example.beta";
    static final String GAMMA = "com.example.gamma";

    static File apk(String name) {
        return new File("target/test-apks/" + name + ".apk").getAbsoluteFile();
    }

    static void install(String label, String packageName, int versionCode, int flags, String apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionCode + ".0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = apk(apk).getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static File backup(String apk, String fileName) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(Utils.getStorageDir(context), fileName);
        Files.copy(apk(apk).toPath(), file.toPath());
        return file;
    }

    /** Runs the main looper until the service, started as the system does, stops itself. */
    static void runUntilStopped(Service service) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!shadowOf(service).isStoppedBySelf()) {
            assertTrue(service.getClass().getSimpleName() + " did not stop", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
