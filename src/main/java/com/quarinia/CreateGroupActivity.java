/*
 * Shows the members chosen for a new group and sends the group to the server once a name is given.
 * onCreate turns each JSON string of the "contacts" extra into a row with photo, name and number,
 * and makes the name and status labels swap to edit fields when tapped. Text changes update
 * hasGroupName and rebuild the options menu, so the save item shows only while the name is
 * non-blank. Saving posts a create_group request on a worker thread and closes the screen when the
 * reply's r field is "1".
 */
package com.quarinia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quarinia.util.ApiClient;
import com.quarinia.util.BitmapUtils;
import com.quarinia.util.ChatDatabase;
import com.quarinia.util.ImageLoader;
import com.quarinia.util.DateTimeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupActivity extends AppCompatActivity {

    String myMobileNo, userId, userProfilePhoto, targetMobileNo, groupName, groupStatus;
    ArrayList<String> contacts;
    TextView groupNameView, groupStatusView;
    EditText groupNameInput, groupStatusInput;
    ApiClient apiClient = new ApiClient();
    LinearLayout membersLayout;
    /**
     * Starts false, so the save item stays hidden until a non-blank name is typed.
     */
    boolean hasGroupName;
    ChatDatabase database;
    ImageLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);

        membersLayout = (LinearLayout) findViewById(R.id.llGroupMembers);
        groupNameView = (TextView) findViewById(R.id.tvGroupName);
        groupStatusView = (TextView) findViewById(R.id.tvGroupStatus);
        groupNameInput = (EditText) findViewById(R.id.etGroupName);
        groupStatusInput = (EditText) findViewById(R.id.etGroupStatus);

        SharedPreferences pref = getSharedPreferences("chattingApp", Context.MODE_PRIVATE);
        userId = pref.getString("user_id", "0");
        myMobileNo = pref.getString("my_mobile_no", "0000000000");
        userProfilePhoto = pref.getString("user_profile_photo", "");

        Intent intent = getIntent();
        targetMobileNo = intent.getStringExtra("target_mobile_no");
        // JSON strings with user_name and user_mobile_no as built by ContactsActivity; null when
        // this screen is opened for a single tapped contact.
        contacts = intent.getStringArrayListExtra("contacts");

        imageLoader = new ImageLoader(this);
        database = new ChatDatabase(this);
        if (contacts != null) {
            // Iterates from the end, so rows appear reversed: a list of me, A, B is shown as B, A,
            // me.
            for (int i = contacts.size() - 1; i >= 0; i--) {
                // Build a row for each member
                ImageView profilePhoto = new ImageView(this);
                TextView memberName = new TextView(this);
                TextView memberMobileNo = new TextView(this);

                JSONObject contactJson;
                try {
                    // A string that fails to parse, or lacks either key, throws before addView, so
                    // only that member's row is left out.
                    contactJson = new JSONObject(contacts.get(i));
                    memberName.setText(contactJson.getString("user_name"));
                    memberName.setTextSize(16);
                    memberName.setTextColor(Color.BLACK);

                    memberMobileNo.setTextSize(14);
                    // The number shown is the value as sent, which ContactsActivity URL-encoded,
                    // so a "+" appears as "%2B".
                    memberMobileNo.setText(contactJson.getString("user_mobile_no"));

                    Bitmap bitmap;
                    // The saved number is compared with the JSON value, so a number that
                    // URL-encoding changes does not match and takes the database branch.
                    if (myMobileNo.equals(contactJson.getString("user_mobile_no"))) {
                        if (userProfilePhoto != null && userProfilePhoto.length() > 0) {
                            // The user's own photo comes from the saved profile photo name, or
                            // else from the rounded default avatar.
                            imageLoader.displayImage(DateTimeUtil.imageUrl + userProfilePhoto, profilePhoto, 1, 72);
                        } else {
                            bitmap = BitmapUtils.getRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.avatar_contact), 72);
                            profilePhoto.setImageBitmap(bitmap);
                        }
                    } else {
                        // The member's photo is looked up from the contact stored under that
                        // number. When there is no row, the ImageView is left empty and no default
                        // avatar is shown.
                        Cursor cursor = database.getContactByMobile(contactJson.getString("user_mobile_no"));
                        if (cursor.moveToFirst()) {
                            String photo = cursor.getString(cursor.getColumnIndex("contact_profile_photo"));
                            if (photo != null && photo.length() > 0) {
                                imageLoader.displayImage(DateTimeUtil.imageUrl + photo, profilePhoto, 1, 72);
                            } else {
                                bitmap = BitmapUtils.getRoundedBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.avatar_contact), 72);
                                profilePhoto.setImageBitmap(bitmap);
                            }
                        }
                    }

                    // Each row is a horizontal LinearLayout, the default orientation, holding the
                    // photo and a vertical name-and-number block.
                    LinearLayout mainLayout = new LinearLayout(this);
                    mainLayout.setGravity(Gravity.CENTER_VERTICAL);
                    mainLayout.setPadding(10, 5, 10, 5);
                    LinearLayout textLayout = new LinearLayout(this);
                    textLayout.setPadding(10, 2, 2, 2);
                    textLayout.setOrientation(LinearLayout.VERTICAL);
                    textLayout.addView(memberName);
                    textLayout.addView(memberMobileNo);

                    mainLayout.addView(profilePhoto);
                    mainLayout.addView(textLayout);
                    membersLayout.addView(mainLayout);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        groupNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a label swaps it for its edit field; nothing swaps it back.
                groupNameView.setVisibility(View.GONE);
                groupNameInput.setVisibility(View.VISIBLE);
            }
        });
        groupStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupStatusView.setVisibility(View.GONE);
                groupStatusInput.setVisibility(View.VISIBLE);
            }
        });

        groupNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit; invalidating the menu makes onCreateOptionsMenu run again
                // to show or hide save.
                groupName = groupNameInput.getText().toString();
                hasGroupName = groupName.trim().length() > 0;
                invalidateOptionsMenu();
            }
        });
        groupStatusInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Status edits recompute hasGroupName from the name field, not the status, so they
                // never change whether save shows.
                groupName = groupNameInput.getText().toString();
                hasGroupName = groupName.trim().length() > 0;
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the profile menu's save item, whose visibility follows hasGroupName on each
        // rebuild.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        MenuItem item = menu.findItem(R.id.action_save);
        if (hasGroupName) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
        return true;
    }

    // Save name and status and call the api to create the group
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //respond to menu item selection
        if (id == R.id.action_save) {
            groupName = groupNameInput.getText().toString();
            groupStatus = groupStatusInput.getText().toString();
            groupNameInput.setError(null);
            // The name is checked again on save, so a blank name shows an error on the field
            // instead of sending anything.
            if (groupName.trim().isEmpty()) {
                groupNameInput.setError("Enter name");
            } else {

                JSONArray contactsArray = new JSONArray();
                // Without a "contacts" extra, as when a single contact is tapped in the contacts screen,
                // no member is listed and the group holds only its creator.
                for (int i = 0; contacts != null && i < contacts.size(); i++) {
                    try {
                        // A string that fails to parse is skipped and the rest are still sent.
                        contactsArray.put(new JSONObject(contacts.get(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("action", "create_group");
                params.put("group_name", groupName);
                params.put("group_status", groupStatus);
                try {
                    // On an encoding error group_created_by is left out of the request.
                    params.put("group_created_by", URLEncoder.encode(myMobileNo, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                params.put("contacts", contactsArray.toString());

                // ApiClient.post runs on a worker thread; its answer is handled on the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        // The worker thread reads params, so it must not be changed after the
                        // thread starts.
                        final String result = ApiClient.post(DateTimeUtil.actsUrl, params);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // A null or empty reply shows "Try Again"; a reply that is not
                                // JSON, or has no r field, is only logged, with no toast.
                                if(result!=null && result.length()>0) {
                                    try {
                                        JSONObject jObject = new JSONObject(result);
                                        // Only an r of "1" closes the screen; any other value
                                        // keeps the form open for another try.
                                        if (jObject.getString("r").equals("1")) {
                                            Toast.makeText(CreateGroupActivity.this, "Group successfully created !", Toast.LENGTH_LONG).show();
                                            finish();
                                        } else {
                                            Toast.makeText(CreateGroupActivity.this, "Group not created !", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(CreateGroupActivity.this, "Try Again !", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }).start();
            }
            // The save item is consumed whether or not a request was sent.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
