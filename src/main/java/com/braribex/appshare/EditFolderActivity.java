/*
 * Edits the backup folder name, stored as "folder" in the shared "app_save" preferences with
 * App_Backup as the default. The field starts with the stored value. Reset puts only the default
 * text back into the field, and Save writes the field and then closes the screen.
 */
package com.braribex.appshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class EditFolderActivity extends AppCompatActivity {

    EditText mFolderName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_folder);
        init();
    }

    private void init() {
        SharedPreferences sharedPreferences = getSharedPreferences("app_save", Context.MODE_PRIVATE);
        String text = sharedPreferences.getString("folder", "App_Backup");

        mFolderName = findViewById(R.id.folder_name);

        if (text != null) {
            mFolderName.setText(text);
            // Places the cursor after the text so that typing appends to it.
            mFolderName.setSelection(text.length());
        } else {
            mFolderName.setText("App_Backup");
            mFolderName.setSelection("App_Backup".length());
        }

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
    }

    /**
     * Only the field changes; nothing is stored until save runs.
     */
    private void reset() {
        mFolderName.setText("App_Backup");
    }

    private void save() {

        String folder = mFolderName.getText().toString();

        // An empty name is rejected with a toast, and the stored value is left as it was.
        if (TextUtils.isEmpty(folder)) {
            Toast.makeText(this, R.string.folder_name_empty, Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences sharedPreferences = getSharedPreferences("app_save", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("folder", folder).commit();
        }
        // Runs on both paths, so the screen closes even when the empty name was not saved.
        finish();
    }
}
