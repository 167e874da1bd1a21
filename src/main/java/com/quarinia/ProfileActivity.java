/*
 * Shows and edits the user's name and status, kept in the "chattingApp" shared preferences.
 * onResume reloads the id, name, status, phone number and photo from preferences into the labels
 * and into the hidden edit fields. It also runs after onCreate and after onRestart. Tapping a
 * label swaps it for its edit field. Text watchers compare each edit with its saved copy and show
 * or hide the Save menu item through invalidateOptionsMenu. Save posts the values from a worker
 * thread. On a "1" reply it writes them back to preferences and resets the saved copies.
 */
package com.quarinia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quarinia.util.ApiClient;
import com.quarinia.util.DateTimeUtil;
import com.quarinia.util.ImageLoader;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    EditText profileNameEdit, profileStatusEdit;
    ImageView profileImageView;
    TextView profileNameView, profileStatusView, mobileNoView;
    ApiClient apiClient;

    /**
     * userName and userStatus hold the current edit text. savedUserName and savedUserStatus hold
     * the values last read from or written to preferences. The unsaved-change check compares each
     * pair.
     */
    String userId, userName, savedUserName, userStatus, savedUserStatus;
    ImageLoader imageLoader;
    /**
     * Decides whether onCreateOptionsMenu shows Save. It is recomputed on every edit and cleared
     * after a successful save.
     */
    boolean hasUnsavedChanges;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        apiClient = new ApiClient();
        hasUnsavedChanges = false;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Turns on detection of every thread-policy check for the main thread, where onCreate
        // runs.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);

        profileImageView = (ImageView) findViewById(R.id.ivProfilePhoto);
        profileNameView = (TextView) findViewById(R.id.tvProfileName);
        profileStatusView = (TextView) findViewById(R.id.tvProfileStatus);
        mobileNoView = (TextView) findViewById(R.id.tvMobileNo);
        profileNameEdit = (EditText) findViewById(R.id.etProfileName);
        profileStatusEdit = (EditText) findViewById(R.id.etProfileStatus);

        // Default avatar until onResume loads the stored photo.
        profileImageView.setImageResource(R.drawable.avatar_contact_large);
        imageLoader = new ImageLoader(this);

        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, ProfilePhotoActivity.class);
                startActivity(intent);
            }
        });

        profileNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is hidden and its edit field shown; nothing in this class swaps them
                // back.
                profileNameView.setVisibility(View.GONE);
                profileNameEdit.setVisibility(View.VISIBLE);
            }
        });

        profileStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileStatusView.setVisibility(View.GONE);
                profileStatusEdit.setVisibility(View.VISIBLE);
            }
        });

        profileNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText in onResume also fires this watcher, but the saved copy is assigned
                // first, so the comparison gives false there. Example: with "Ann" saved, typing
                // "Anna" sets the flag true and Save appears; deleting the last "a" sets it false
                // again.
                userName = profileNameEdit.getText().toString();
                hasUnsavedChanges = !userName.equals(savedUserName);
                // Makes the framework call onCreateOptionsMenu again so Save's visibility follows
                // the new flag.
                invalidateOptionsMenu();
            }
        });

        profileStatusEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                userStatus = profileStatusEdit.getText().toString();
                hasUnsavedChanges = !userStatus.equals(savedUserStatus);
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        // The menu is rebuilt on each invalidateOptionsMenu, so Save is visible only while the
        // field edited last differs from its saved value.
        MenuItem saveItem = menu.findItem(R.id.action_save);
        if (hasUnsavedChanges) {
            saveItem.setVisible(true);
        } else {
            saveItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // Both fields are read again here rather than relying on the watchers' copies.
            userName = profileNameEdit.getText().toString();
            userStatus = profileStatusEdit.getText().toString();

            // The old error is cleared first, so a corrected name does not keep its message.
            profileNameEdit.setError(null);
            // A name of only spaces counts as empty. The status may be blank.
            if(userName.trim().isEmpty()) {
                profileNameEdit.setError("Enter name");
            } else {
                // The map is captured by the worker thread started below and is not changed after
                // that.
                HashMap<String, String> params = new HashMap<>();
                params.put("action", "update_profile");
                params.put("user_id", userId);
                params.put("user_name", userName);
                params.put("user_status", userStatus);

                // The request runs on a worker thread; its answer is handled on the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        // A null or empty reply counts as a failure and shows the retry toast.
                        final String resp = ApiClient.post(DateTimeUtil.actsUrl, params);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (resp != null && resp.length() > 0) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(resp);
                                        // If "r" is absent, getString throws JSONException, which
                                        // is only printed, so no toast appears.
                                        String r = jsonObject.getString("r");
                                        if (r.equals("1")) {
                                            Toast.makeText(ProfileActivity.this, "Profile successfully updated !", Toast.LENGTH_LONG).show();

                                            // Stores the new profile and the user_activated flag.
                                            // commit writes synchronously, here on the UI thread.
                                            SharedPreferences sp = getSharedPreferences("chattingApp", MODE_PRIVATE);
                                            SharedPreferences.Editor ed = sp.edit();
                                            ed.putBoolean("user_activated", true);
                                            ed.putString("user_id", userId);
                                            ed.putString("user_name", userName);
                                            ed.putString("user_status", userStatus);

                                            // The saved copies are updated before
                                            // invalidateOptionsMenu, so the rebuilt menu hides
                                            // Save because both pairs now match.
                                            savedUserName = userName;
                                            savedUserStatus = userStatus;
                                            getSupportActionBar().setTitle(userName);
                                            hasUnsavedChanges = false;
                                            invalidateOptionsMenu();
                                            ed.commit();
                                        } else {
                                            Toast.makeText(ProfileActivity.this, "Profile not updated !", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(ProfileActivity.this, "Try Again !", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }).start();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        // Android calls onRestart, then onStart, then onResume, so on a return this same reload
        // runs again in onResume, which sets the final values.
        SharedPreferences sp = getSharedPreferences("chattingApp", MODE_PRIVATE);
        // "0" is used when no id has been stored.
        userId = sp.getString("user_id", "0");
        userName = sp.getString("user_name", "");
        savedUserName = sp.getString("user_name", "");
        userStatus = sp.getString("user_status", "");
        savedUserStatus = sp.getString("user_status", "");
        getSupportActionBar().setTitle(userName);
        getSupportActionBar().setSubtitle(userStatus);
        profileNameView.setText(userName);
        profileStatusView.setText(userStatus);
        // Setting the edit fields fires the text watchers. The saved copies are already assigned
        // above, so the flag ends false.
        profileNameEdit.setText(userName);
        profileStatusEdit.setText(userStatus);
        mobileNoView.setText(sp.getString("my_mobile_no", "0000000000"));

        // An empty stored path means no uploaded photo, so the bundled avatar is shown. Otherwise
        // the relative path is appended to DateTimeUtil.baseUrl, and ImageLoader gets the avatar
        // as its fallback resource.
        if (sp.getString("user_profile_photo", "").length() <= 0) {
            profileImageView.setImageResource(R.drawable.avatar_contact_large);
        } else {
            imageLoader.displayImage(DateTimeUtil.baseUrl + sp.getString("user_profile_photo", ""), profileImageView, R.drawable.avatar_contact_large, 0, 200);
        }
        super.onRestart();
    }

    @Override
    public void onResume() {
        // Runs on every return to the foreground and after onCreate at launch. Any unsaved text
        // left in the edit fields is replaced by the stored values.
        SharedPreferences sp = getSharedPreferences("chattingApp", MODE_PRIVATE);
        userId = sp.getString("user_id", "0");
        userName = sp.getString("user_name", "");
        savedUserName = sp.getString("user_name", "");
        userStatus = sp.getString("user_status", "");
        savedUserStatus = sp.getString("user_status", "");
        getSupportActionBar().setTitle(userName);
        getSupportActionBar().setSubtitle(userStatus);
        profileNameView.setText(userName);
        profileStatusView.setText(userStatus);
        profileNameEdit.setText(userName);
        profileStatusEdit.setText(userStatus);
        mobileNoView.setText(sp.getString("my_mobile_no", "0000000000"));

        if (sp.getString("user_profile_photo", "").length() <= 0) {
            profileImageView.setImageResource(R.drawable.avatar_contact_large);
        } else {
            imageLoader.displayImage(DateTimeUtil.baseUrl + sp.getString("user_profile_photo", ""), profileImageView, R.drawable.avatar_contact_large, 0, 200);
        }
        super.onResume();
    }
}
