/*
 * Checks EditFolderActivity against the "folder" key of the "app_save" preferences that
 * Utils.getStorageDir reads. The activity shows the stored or default name, saves a non-empty one
 * and finishes, refuses an empty one with a toast, and resets the field to the default. It is
 * relaunched between steps so each step reads what the previous one stored.
 */
package com.braribex.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditFolderActivityTest {

    private EditFolderActivity launch() {
        return Robolectric.buildActivity(EditFolderActivity.class).setup().get();
    }

    @Test
    public void savesTheFolderNameRefusesAnEmptyOneAndResets() {
        Context context = RuntimeEnvironment.getApplication();
        EditFolderActivity activity = launch();
        EditText field = activity.findViewById(R.id.folder_name);
        // With nothing stored, the field shows the default name App_Backup.
        assertEquals("App_Backup", field.getText().toString());

        field.setText("MyApks");
        activity.findViewById(R.id.save).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("MyApks", context.getSharedPreferences("app_save", Context.MODE_PRIVATE).getString("folder", null));
        // After the save, the backup folder path ends with the new name.
        assertTrue(Utils.getStorageDir(context).endsWith("/MyApks"));

        activity = launch();
        field = activity.findViewById(R.id.folder_name);
        assertEquals("MyApks", field.getText().toString());
        field.setText("");
        activity.findViewById(R.id.save).performClick();
        // An empty name only shows the folder_name_empty toast; the stored name stays as it was.
        assertEquals(context.getString(R.string.folder_name_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("MyApks", context.getSharedPreferences("app_save", Context.MODE_PRIVATE).getString("folder", null));

        activity = launch();
        field = activity.findViewById(R.id.folder_name);
        activity.findViewById(R.id.reset).performClick();
        // Reset sets only the field here; this test does not check the preferences afterwards.
        assertEquals("App_Backup", field.getText().toString());
    }
}
