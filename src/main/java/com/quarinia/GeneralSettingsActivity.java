package com.quarinia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quarinia.util.FilePathUtils;
import com.quarinia.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class GeneralSettingsActivity extends AppCompatActivity implements View.OnClickListener {
    LinearLayout chatBackgroundLayout;
    Switch newMessagesSwitch, vibrationSwitch, downloadFilesSwitch;
    TextView downloadLocationText;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code passed to startActivityForResult in onClick, and the two must
        // stay equal.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (data != null) {
                String state = Environment.getExternalStorageState();

                // has to be mounted to read or write
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    // The doubled slashes are kept as written; java.io.File normalizes them, so
                    // this resolves to QuariNia/background under the external storage root.
                    final File backgroundDir = new File(Environment.getExternalStorageDirectory(), "QuariNia//background");
                    if (!backgroundDir.exists()) {
                        // Create new directory
                        backgroundDir.mkdirs();
                    }
                    try {
                        //copy selected file
                        String sourcePath = FilePathUtils.getPath(this, data.getData());
                        File srcFile = null;
                        InputStream inStream = null;
                        OutputStream outStream = null;
                        srcFile = new File(sourcePath);

                        inStream = new FileInputStream(srcFile);
                        // Every pick overwrites the same background.jpg, so only the latest chosen
                        // image is kept.
                        outStream = new FileOutputStream(backgroundDir.getAbsolutePath() + "/" + "background" + ".jpg");
                        StreamUtils.copy(inStream, outStream);
                        Toast.makeText(GeneralSettingsActivity.this, "Background set", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            } else {
                Toast.makeText(this, "File not selected", Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    public void onClick(View v) {
        if (v == chatBackgroundLayout) {
            // Create the ACTION_GET_CONTENT Intent
            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickIntent.setType("image/*"); // file type
            startActivityForResult(pickIntent, 100);
        } else if (v == newMessagesSwitch) {
            if (newMessagesSwitch.isChecked()) {
                prefsEditor.putBoolean("new_messages", true);
            } else {
                prefsEditor.putBoolean("new_messages", false);
            }
            // commit() writes synchronously and is called on every toggle, so the stored value
            // follows the switch at once.
            prefsEditor.commit();
        } else if (v == vibrationSwitch) {
            if (vibrationSwitch.isChecked()) {
                prefsEditor.putBoolean("vibration", true);
            } else {
                prefsEditor.putBoolean("vibration", false);
            }
            prefsEditor.commit();
        } else if (v == downloadFilesSwitch) {
            if (downloadFilesSwitch.isChecked()) {
                prefsEditor.putBoolean("download_files", true);
            } else {
                prefsEditor.putBoolean("download_files", false);
            }
            prefsEditor.commit();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_settings);
        getDelegate().getSupportActionBar().setTitle("General Settings");
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        chatBackgroundLayout = (LinearLayout) findViewById(R.id.llChatBackground);
        newMessagesSwitch = (Switch) findViewById(R.id.swNewMessage);
        vibrationSwitch = (Switch) findViewById(R.id.swVibration);
        downloadLocationText = (TextView) findViewById(R.id.tvDownloadLocation);
        downloadFilesSwitch = (Switch) findViewById(R.id.swDownloadFiles);
        prefs = getSharedPreferences("chattingApp", MODE_PRIVATE);
        // One editor is kept for the life of the activity and reused by every switch handler.
        prefsEditor = prefs.edit();
        // Each key defaults to true, so a fresh install shows every switch on until the user turns
        // one off.
        if (prefs.getBoolean("new_messages", true)) {
            newMessagesSwitch.setChecked(true);
        } else {
            newMessagesSwitch.setChecked(false);
        }
        if (prefs.getBoolean("vibration", true)) {
            vibrationSwitch.setChecked(true);
        } else {
            vibrationSwitch.setChecked(false);
        }
        if (prefs.getBoolean("download_files", true)) {
            downloadFilesSwitch.setChecked(true);
        } else {
            downloadFilesSwitch.setChecked(false);
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Only the last folder level is created by mkdir(); if QuariNia/media does not exist
            // yet, creation fails and the path is still shown.
            File receivedDir = new File(Environment.getExternalStorageDirectory(), "QuariNia//media//received");
            if (!receivedDir.exists()) {
                // Create new directory
                receivedDir.mkdir();
            }
            // When storage is not mounted, the label keeps its layout text.
            downloadLocationText.setText("" + receivedDir.getAbsolutePath());
        }
        chatBackgroundLayout.setOnClickListener(this);
        newMessagesSwitch.setOnClickListener(this);
        vibrationSwitch.setOnClickListener(this);
        downloadFilesSwitch.setOnClickListener(this);
    }
}
