/*
 * Tests MainActivity with apps installed in Robolectric's package manager and backups copied into
 * the backup folder. One test runs the refresh service and checks the rows, the search filter and
 * sharing a clicked row. One checks the menu, including that Back up all waits for confirmation.
 * One checks that an error dialog returns after the activity is recreated.
 */
package com.braribex.appshare;

import static com.braribex.appshare.TestApps.ALPHA;
import static com.braribex.appshare.TestApps.BETA;
import static com.braribex.appshare.TestApps.apk;
import static com.braribex.appshare.TestApps.backup;
import static com.braribex.appshare.TestApps.install;
import static com.braribex.appshare.TestApps.runUntilStopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The rows that the list shows, laid out; each as its label, version text and system mark. */
    private static List<String> rows(MainActivity activity) {
        // Idling the main looper runs posted work, so adapter changes reach the list before it is
        // laid out.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.app_list);
        list.measure(0, 0);
        // The list is laid out at 480 by 800 pixels so RecyclerView creates row views; only rows
        // that fit become children.
        list.layout(0, 0, 480, 800);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row reads as label, version text, and " | system" when the system mark is
            // visible.
            rows.add(((TextView) row.findViewById(R.id.app_name)).getText() + " | " + ((TextView) row.findViewById(R.id.version)).getText()
                    + (row.findViewById(R.id.system_app_indicator).getVisibility() == View.VISIBLE ? " | system" : ""));
        }
        return rows;
    }

    @Test
    public void showsTheRefreshedAppsFiltersThemAndSharesAClickedOne() throws Exception {
        // Beta is installed at version 2, and Alpha is a system app installed from the gamma APK.
        install("Beta App", BETA, 2, 0, "com.example.beta-2");
        install("Alpha", ALPHA, 1, ApplicationInfo.FLAG_SYSTEM, "com.example.gamma-1");
        // The backup holds Beta at version 1, which is why Beta's row below shows 1.0 (1) and not
        // the installed 2.0.
        backup("com.example.beta-1", "beta.apk");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The database is empty on this first launch, so the progress dialog is showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // ApplistService is the first service the activity starts.
        assertEquals(ApplistService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Running the service to its end sends the broadcast whose receiver reloads the rows and
        // hides the progress.
        runUntilStopped(Robolectric.buildService(ApplistService.class).create().get());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Alpha has no backup, so its row has no version part, only the size of its installed APK
        // and the system mark.
        String alpha = "Alpha | Size: " + apk("com.example.gamma-1").length() + " bytes | system";
        List<String> rows = rows(activity);
        assertTrue(rows.toString(), rows.contains(alpha));
        assertTrue(rows.toString(), rows.contains("Beta App | v: 1.0 (1) | Size: " + apk("com.example.beta-2").length() + " bytes"));

        ((EditText) activity.findViewById(R.id.search)).setText("ALPHA");
        // The upper-case query leaves only Alpha's row.
        assertEquals(List.of(alpha), rows(activity));

        RecyclerView list = activity.findViewById(R.id.app_list);
        // After filtering, the first child is Alpha's row, so the shared text holds Alpha's
        // package.
        list.getChildAt(0).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=" + ALPHA, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theMenuBacksUpAllAfterAskingAndOpensTheFolderAndSettingScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof AppShareApplication);
        shadowOf(Looper.getMainLooper()).idle();
        // The toolbar menu holds the three items that onOptionsItemSelected handles.
        assertEquals(3, ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().size());
        shadowOf(activity).clickMenuItem(R.id.backup_folder);
        assertEquals(EditFolderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.auto_update);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.backup_all);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        // Drains every started service, including the two onCreate starts, to show that
        // BackupService is not among them before confirming.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; )
            started.add(intent.getComponent().getClassName());
        assertFalse(started.contains(BackupService.class.getName()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackupService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(1, activity.getSharedPreferences("app_save", Context.MODE_PRIVATE).getInt("ad_count", 0));
    }

    @Test
    public void anErrorDialogIsRebuiltWhenTheScreenIsRecreated() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The dialog is shown before recreation and must still be showing after it.
        controller.get().showError("Message", null);
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
