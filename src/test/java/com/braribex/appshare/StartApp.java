/*
 * Launches MainActivity with the launcher intent, then takes each service it started, builds it
 * with that intent, gives it one start command and runs it until it stops itself. The list
 * therefore has the refreshed rows before the screen is laid out at 480 by 800 pixels. Each row is
 * printed with its package name, and the drawn screen is saved as a PNG.
 */
package com.braribex.appshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start, not part of the test suite (see README): Robolectric, the app's host here,
 * launches the launcher screen as Android would and runs the services that it started until they
 * stop; then this prints the rows that the list shows and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent started;
        // getNextStartedService returns null once every service the activity started has been
        // taken.
        while ((started = shadowOf(activity).getNextStartedService()) != null) {
            // The class comes from the intent's component name; the cast is unchecked since
            // Class.forName returns Class<?>.
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            // startCommand(0, 1) passes no flags and start id 1, as the system would for a first
            // start.
            TestApps.runUntilStopped(Robolectric.buildService(service, started).create().startCommand(0, 1).get());
        }

        View screen = activity.getWindow().getDecorView();
        // Exact measure specs size the whole window to the bitmap, so every view is laid out
        // before drawing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        RecyclerView list = activity.findViewById(R.id.app_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Unlike MainActivityTest's rows, this also prints the package name of each row.
            System.out.println(text(row, R.id.app_name) + " | " + text(row, R.id.package_name) + " | " + text(row, R.id.version)
                    + (row.findViewById(R.id.system_app_indicator).getVisibility() == View.VISIBLE ? " | system" : ""));
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode set on the class makes the drawing produce real pixels.
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist; PNG is lossless, so the
        // quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
    }

    /**
     * Reads one TextView of a row by id as a plain string.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
