/*
 * Lets the user choose a new profile picture, copy it into a folder on external storage and upload
 * it. Tapping the photo or the change icon checks storage permissions and opens an image chooser.
 * onActivityResult turns the chosen content into a file path and previews it rounded. The update
 * button copies that file under a time-based name, and uploadProfilePhoto then posts it as
 * multipart form data from a worker thread. When the reply's "r" is "1", the new relative path is
 * stored under user_profile_photo and the activity finishes.
 */
package com.quarinia;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarinia.util.BitmapUtils;
import com.quarinia.util.DateTimeUtil;
import com.quarinia.util.FilePathUtils;
import com.quarinia.util.ImageLoader;
import com.quarinia.util.StreamUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePhotoActivity extends AppCompatActivity {
    /**
     * selectedPhotoPath is set by onActivityResult and gates the update button. photoFileName and
     * photoFilePath describe the copy made in the update handler, and uploadProfilePhoto reads
     * both.
     */
    String userId, selectedPhotoPath, photoFileName, photoFilePath;
    ImageView profileImageView, photoEditorView, changePhotoView;
    ProgressBar progressBar;
    Button updateButton;
    ImageLoader imageLoader;
    Bitmap selectedBitmap;
    private DragRectView dragRectView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_photo);

        getSupportActionBar().setTitle("Profile Photo");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);

        progressBar = (ProgressBar) findViewById(R.id.pb);
        profileImageView = (ImageView) findViewById(R.id.ivProfilePhoto);
        photoEditorView = (ImageView) findViewById(R.id.ivProfilePhotoEditor);
        changePhotoView = (ImageView) findViewById(R.id.ivChangePhoto);

        updateButton = (Button) findViewById(R.id.btnUpdatePhoto);
        dragRectView = (DragRectView) findViewById(R.id.dragRect);

        imageLoader = new ImageLoader(this);
        SharedPreferences sp = getSharedPreferences("chattingApp", MODE_PRIVATE);
        userId = sp.getString("user_id", "0000000000");

        if (sp.getString("user_profile_photo", "").length() <= 0) {
            // With no stored photo, the bundled avatar is decoded and passed through
            // BitmapUtils.getRoundedBitmap for the preview.
            profileImageView.setImageBitmap(BitmapUtils.getRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.avatar_contact_large), 200));
        } else {
            imageLoader.displayImage(DateTimeUtil.baseUrl + sp.getString("user_profile_photo", ""), profileImageView, R.drawable.avatar_contact_large, 1, 200);
        }

        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permissions apply only from API 23; below that the chooser opens at
                // once. If either storage permission is missing, both are requested with code 100
                // and this tap ends without opening the chooser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(ProfilePhotoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(ProfilePhotoActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ProfilePhotoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,}, 100);
                        return;
                    }
                }

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // The chooser's result comes back through onActivityResult.
                startActivityForResult(Intent.createChooser(intent, "Select file"), 100);
            }
        });

        // Same flow as tapping the current photo.
        changePhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(ProfilePhotoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(ProfilePhotoActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ProfilePhotoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,}, 100);
                        return;
                    }
                }

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select file"), 100);
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No image has been chosen yet, so the user is prompted instead of starting an
                // upload.
                if (selectedPhotoPath == null) {
                    Toast.makeText(ProfilePhotoActivity.this, "Tap on photo to choose new photo", Toast.LENGTH_LONG).show();
                } else {
                    // The copy runs only when external storage is mounted. Otherwise photoFilePath
                    // keeps its earlier value, which is null on a first attempt, and
                    // uploadProfilePhoto then returns false.
                    String state = Environment.getExternalStorageState();
                    if (state.equals(Environment.MEDIA_MOUNTED)) {
                        // The double slash still gives a profile folder nested inside QuariNia,
                        // and mkdirs creates both levels.
                        File profileDir = new File(Environment.getExternalStorageDirectory(), "QuariNia" + "//" + "profile");
                        if (!profileDir.exists()) {
                            profileDir.mkdirs();
                        }

                        // Any exception while opening, copying or decoding shows a toast and
                        // returns before the upload starts.
                        try {
                            FileInputStream profilePhotoSource = new FileInputStream(selectedPhotoPath);
                            // The copy is named by the current time in milliseconds; for example,
                            // 12345 gives 12345.jpg. Each update therefore gets its own file, and
                            // that name is what later goes into preferences.
                            photoFileName = System.currentTimeMillis() + ".jpg";
                            FileOutputStream outputStream = new FileOutputStream(profileDir.getAbsolutePath() + "/" + photoFileName);
                            StreamUtils.copy(profilePhotoSource, outputStream);
                            profileImageView.setImageBitmap(BitmapUtils.getRoundedBitmap(BitmapFactory.decodeFile(profileDir.getAbsolutePath() + "/" + photoFileName), 200));
                            photoFilePath = profileDir.getPath() + "/" + photoFileName;
                        } catch (Exception e) {
                            Toast.makeText(ProfilePhotoActivity.this, "Photo not copied", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // The click listener already runs on the UI thread, so this runnable runs
                    // immediately.
                    ProfilePhotoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    });

                    // The network upload must run off the main thread. finish is called from the
                    // worker only when the upload returns true; otherwise the screen stays open.
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (uploadProfilePhoto(photoFilePath, userId)) {
                                ProfilePhotoActivity.this.finish();
                            }
                        }
                    });
                    th.start();

                    ProfilePhotoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends one multipart POST to DateTimeUtil.actsUrl with three parts:
     * action=upload_profile_photo, user_id and the file bytes. It returns true only when the
     * server answers HTTP 200 with JSON whose "r" is "1". A null path, a path that is not a
     * regular file, any other reply or any exception gives false. It performs network I/O, so it
     * must be called off the main thread.
     */
    public final boolean uploadProfilePhoto(String selectedPhotoPath, String userId) {
        HttpURLConnection connection;
        DataOutputStream outputStream;
        String pathToOurFile = selectedPhotoPath;
        String urlServer = DateTimeUtil.actsUrl;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        // Upper bound for each read: 1024 × 1024 bytes.
        int maxBufferSize = 1048576;

        // Guards against the caller's path being null or not naming a regular file.
        if (pathToOurFile == null) {
            return false;
        }
        File photoFile = new File(pathToOurFile);
        if (!photoFile.isFile()) {
            return false;
        }

        try {
            FileInputStream fileInputStream = new FileInputStream(photoFile);

            URL url = new URL(urlServer);
            connection = (HttpURLConnection) url.openConnection();

            // Allow Inputs & Outputs
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // Enable POST method
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The same boundary declared here is written before each part and, followed by "--",
            // after the last one.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            connection.setRequestProperty("profile_photo", pathToOurFile);

            outputStream = new DataOutputStream(connection.getOutputStream());

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=action" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes("upload_profile_photo");
            outputStream.writeBytes(lineEnd);

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=user_id" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(userId);
            outputStream.writeBytes(lineEnd);

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // The filename attribute carries the full local path, not only the file name.
            outputStream.writeBytes("Content-Disposition: form-data; name=profile_photo;filename=" + pathToOurFile + lineEnd);
            outputStream.writeBytes(lineEnd);

            // create a buffer of maximum size
            bytesAvailable = fileInputStream.available();

            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];

            // read file and write it into form...
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesRead);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            // send multipart form data necessary after file data...
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // getResponseCode completes the request and waits for the server's status.
            int responseCode = connection.getResponseCode();
            connection.getResponseMessage();

            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                String resp = sb.toString();
                if (resp != null && resp.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(resp);
                        String r = jsonObject.getString("r");
                        if (r.equals("1")) {
                            // Stores a path relative to DateTimeUtil.baseUrl. It is built from the
                            // photoFileName field, not from the path argument, so the field must
                            // name the copy being uploaded.
                            SharedPreferences sp = getSharedPreferences("chattingApp", MODE_PRIVATE);
                            SharedPreferences.Editor ed = sp.edit();
                            ed.putString("user_profile_photo", "profile_photo/" + photoFileName);
                            ed.commit();
                            return true;
                        }
                    } catch (JSONException e) {

                    }
                }
            }

            fileInputStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (Exception ex) {
        }
        // Connection, I/O and other exceptions above are swallowed and end here with false.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every request code is handled the same way. A null Intent, as when the chooser is
        // cancelled, only shows a toast.
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // FilePathUtils.getPath turns the content URI into a file path, which the update
            // handler later opens with FileInputStream.
            selectedPhotoPath = FilePathUtils.getPath(this, data.getData());
            selectedBitmap = BitmapFactory.decodeFile(selectedPhotoPath);
            Bitmap bitmap = BitmapFactory.decodeFile(selectedPhotoPath);
            // This is only a preview; nothing is copied or uploaded until the update button is
            // pressed.
            profileImageView.setImageBitmap(BitmapUtils.getRoundedBitmap(bitmap, 200));
        } else {
            Toast.makeText(this, "File not selected", Toast.LENGTH_SHORT).show();
        }
    }
}
