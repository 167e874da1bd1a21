/*
 * Shows and edits one group's profile: its name, status and photo, its members, and the media
 * shared in it. It also lets the user delete the group or leave it. onCreate reads the stored
 * group row, fills the views, builds the media strip and member list from the local database, and
 * then starts the activity itself as a worker thread. That worker fetches group info from the
 * server, rewrites the local member rows and records the creator, then messages the handler, which
 * rebuilds the member list on the UI thread. Editing the name or status shows a save menu item,
 * which posts the change to the server on another thread.
 */
package com.quarinia;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quarinia.util.ApiClient;
import com.quarinia.util.BitmapUtils;
import com.quarinia.util.ChatDatabase;
import com.quarinia.util.DateTimeUtil;
import com.quarinia.util.ImageLoader;
import com.quarinia.util.FilePathUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener for the photo, add-users and delete/exit views. It also implements
 * Runnable, whose run() does network I/O, so onCreate hands it to a new Thread instead of calling
 * it directly.
 */
public class GroupProfileActivity extends AppCompatActivity implements OnClickListener, Runnable {

    /**
     * Taken from the "target_group_id" extra, and used as the key for every local query and server
     * request in this activity.
     */
    String groupId;
    String myMobileNo;
    String myProfilePhoto;

    ChatDatabase databaseHelper;
    ImageLoader imageLoader;
    ApiClient apiClient = new ApiClient();

    /**
     * groupName and groupStatus follow the current text of the edit fields. savedName and
     * savedStatus hold the last values loaded from the database or accepted by the server. The
     * watchers compare the two pairs to set hasChanges.
     */
    String groupName, groupStatus;
    String savedName, savedStatus;
    /**
     * Read by onCreateOptionsMenu to show or hide the save item, so every change to it is followed
     * by invalidateOptionsMenu to rebuild the menu.
     */
    boolean hasChanges = false;
    /**
     * createdBy is written by the sync thread in run() and read by loadMembers to choose between
     * the delete and exit buttons. It keeps its initial value until a sync succeeds.
     */
    String createdBy = "", createdOn = "", groupPhoto;

    ImageView groupPhotoView;
    TextView nameView, statusView, addUsersView;

    EditText nameEdit,statusEdit;
    LinearLayout membersLayout, mediaLayout;
    Button deleteButton, exitButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        //Setting layout
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_profile);

        // Toolbar
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //DB
        databaseHelper = new ChatDatabase(this);
        imageLoader = new ImageLoader(this);

        //Referencing resource
        groupPhotoView = findViewById(R.id.ivProfilePhoto);

        //Name & status
        nameView = findViewById(R.id.tvProfileName);
        statusView = findViewById(R.id.tvProfileStatus);
        addUsersView = findViewById(R.id.tvAddUsers);
        nameEdit = findViewById(R.id.etProfileName);
        statusEdit = findViewById(R.id.etProfileStatus);

        //Members & media
        membersLayout = findViewById(R.id.llGroupMembers);
        mediaLayout = findViewById(R.id.llSharedMedia);
        deleteButton = findViewById(R.id.btnDeleteGroup);
        exitButton = findViewById(R.id.btnExitGroup);

        //Setting payload value
        Intent intent = getIntent();
        groupId = intent.getStringExtra("target_group_id");

        //My mobile no & profile photo
        SharedPreferences sp = getSharedPreferences("chattingApp", MODE_PRIVATE);
        myMobileNo = sp.getString("my_mobile_no", "0000000000");
        myProfilePhoto = sp.getString("user_profile_photo","");

        //Get group info from local
        Cursor cursor = databaseHelper.getReadableDatabase()
                .rawQuery("select * from " + databaseHelper.contactsTable + " where contact_mobile_no=?",
                        new String[]{groupId});
        // Groups are stored in the contacts table with the group id in the contact_mobile_no
        // column. When no row matches, groupName, groupStatus and groupPhoto stay null, so the
        // title and text views below show nothing.
        if(cursor.moveToFirst()){
            groupName = cursor.getString(cursor.getColumnIndex("contact_name"));
            groupStatus = cursor.getString(cursor.getColumnIndex("contact_status"));

            // The saved pair starts equal to the displayed values, so hasChanges stays false until
            // the user types something different.
            savedName = cursor.getString(cursor.getColumnIndex("contact_name"));
            savedStatus = cursor.getString(cursor.getColumnIndex("contact_status"));
            groupPhoto = cursor.getString(cursor.getColumnIndex("contact_profile_photo"));
        }
        // Closing here is safe because every value needed later has already been copied into
        // fields.
        cursor.close();

        //Setting name & status
        getSupportActionBar().setTitle(groupName);
        getSupportActionBar().setSubtitle(groupStatus);

        nameView.setText(groupName);
        statusView.setText(groupStatus);

        nameEdit.setText(groupName);
        statusEdit.setText(groupStatus);

        //Setting group photo
        if (groupPhoto != null && groupPhoto.length() > 0) {
            imageLoader.displayImage("" + DateTimeUtil.baseUrl + groupPhoto, groupPhotoView,R.drawable.avatar_group_large, 0, 200);
        } else {
            groupPhotoView.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.avatar_group_large));
        }

        //Starting thread for get group contact & setting status delete & exit button
        Thread thread = new Thread(this);
        // The sync's results reach the views only through the handler. loadMembers below can
        // therefore run before createdBy is set, and the handler calls it again once the sync
        // finishes.
        thread.start();

        //Setting click events
        nameView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view){
                // Tapping the label swaps it for its edit field; nothing in this activity swaps it
                // back.
                nameView.setVisibility(View.GONE);
                nameEdit.setVisibility(View.VISIBLE);
            }
        });
        statusView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view){
                statusView.setVisibility(View.GONE);
                statusEdit.setVisibility(View.VISIBLE);
            }
        });
        // The watchers are attached after the initial setText calls, so filling the fields in
        // onCreate does not mark anything as changed.
        nameEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable editable){
                groupName = nameEdit.getText().toString();
                // hasChanges is recomputed from the name alone, so it follows whichever field was
                // edited last. For example, with savedName "Team", typing "Team A" shows the save
                // item, and deleting back to "Team" hides it again.
                hasChanges = !groupName.equals(savedName);
                // invalidateOptionsMenu makes the system call onCreateOptionsMenu again, which is
                // where hasChanges is read.
                invalidateOptionsMenu();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });
        statusEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable editable) {
                groupStatus = statusEdit.getText().toString();
                // The same comparison is made against savedStatus, and it overwrites whatever the
                // name watcher set.
                hasChanges = !groupStatus.equals(savedStatus);
                invalidateOptionsMenu();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });
        groupPhotoView.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        addUsersView.setOnClickListener(this);

        //Loading shared media & group contacts
        loadSharedMedia();
        loadMembers();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated afresh on every invalidation, and the save item is made visible
        // only while hasChanges is true.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_profile, menu);
        MenuItem submitItem = menu.findItem(R.id.action_save);
        if (hasChanges) {
            submitItem.setVisible(true);
        } else {
            submitItem.setVisible(false);
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_save) {
            // Both fields are read again rather than trusting the watcher copies, so the request
            // carries exactly what the fields hold at the moment of the tap.
            groupName = nameEdit.getText().toString();
            groupStatus = statusEdit.getText().toString();
            nameEdit.setError(null);

            // A blank or whitespace-only name puts an error on the field and sends no request. The
            // status has no such check and may be empty.
            if (groupName.trim().isEmpty()) {
                nameEdit.setError("Enter name");
            } else {
                //Request to server for update group profile
                HashMap<String, String> httpParam = new HashMap<String, String>();
                // These are the form fields posted to the actions endpoint. httpParam is never
                // reassigned, which lets the anonymous worker below capture it.
                httpParam.put("action", "update_group_profile");
                httpParam.put("group_id", groupId);
                httpParam.put("group_name", groupName);
                httpParam.put("group_status", groupStatus);
                // The request runs on a worker thread; its answer is handled on the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        final String response =  ApiClient.post(DateTimeUtil.actsUrl,httpParam);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // A null or empty response is treated as a failed request, and the
                                // user is asked to try again.
                                if(response !=null && response.length()>0){
                                    try{
                                        JSONObject jsonObject = new JSONObject(response);
                                        // Only an "r" value of "1" counts as success. getString
                                        // throws if "r" is absent; that lands in the catch below,
                                        // which shows no toast.
                                        String r=jsonObject.getString("r");
                                        Toast toast;
                                        if(r.equals("1")) {
                                            // On success the sent values become the new baseline,
                                            // so the watchers compare against them and the save
                                            // item stays hidden until the next edit.
                                            savedName = groupName;
                                            savedStatus = groupStatus;
                                            getSupportActionBar().setTitle(groupName);
                                            hasChanges = false;
                                            invalidateOptionsMenu();
                                            toast = Toast.makeText(GroupProfileActivity.this, "Profile successfully updated !", Toast.LENGTH_LONG);
                                        } else {
                                            toast = Toast.makeText(GroupProfileActivity.this, "Profile not updated !", Toast.LENGTH_LONG);
                                        }
                                        toast.show();
                                    }catch(JSONException e){
                                        e.printStackTrace();
                                    }
                                }else{
                                    Toast.makeText(GroupProfileActivity.this,"Try Again !",Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }).start();
            }
            // The save item is reported as handled whether or not a request was sent.
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    //Reloads the member list on the UI thread once the group info is synced
    Handler handler = new Handler(){
        // The no-argument Handler binds to the looper of the thread that builds the activity,
        // which is the UI thread. Messages sent from run() are therefore handled where views may
        // be touched.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The message's contents are ignored; any message rebuilds the list from the database.
            loadMembers();
        }
    };
    //Thread Override
    @Override
    public void run() {
        //get group contacts and save in db also show in layout
        String data = apiClient.get(DateTimeUtil.actsQueryUrl + "action=get_group_info&group_id="+groupId);
        // When the request returns null or blank text, nothing changes and no refresh message is
        // sent.
        if(data!=null && data.trim().length()>0){
            try{
                JSONObject jsonObject = new JSONObject(data);
                String r = jsonObject.getString("r");
                // The response carries the group record under "data" and the member array under
                // "data1". Any other "r" value leaves the local rows untouched, but the refresh
                // below is still sent.
                if(r.equals("1")) {
                    JSONObject contact = jsonObject.getJSONObject("data");
                    createdBy = contact.getString("group_created_by");
                    createdOn = contact.getString("group_created_on");
                    JSONArray jsonArray = jsonObject.getJSONArray("data1");
                    // Stored member rows for this group are cleared before the array is written
                    // back. The isGroupMember check keeps a number that appears twice in the array
                    // from getting two rows.
                    databaseHelper.deleteGroupContacts(groupId);
                    for(int i=0;i<jsonArray.length();i++) {
                        JSONObject user = jsonArray.getJSONObject(i);
                        String userName = user.getString("user_name");
                        String userMobileNo = user.getString("user_mobile_no");
                        user.getString("user_joint_on");
                        if(!databaseHelper.isGroupMember(groupId,userMobileNo)){
                            // Each new row links group_id to the member's name and number in
                            // groupContactsTable.
                            SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
                            ContentValues values = new ContentValues();
                            values.put("group_id", groupId);
                            values.put("contact_name", userName);
                            values.put("contact_mobile_no", userMobileNo);
                            writableDatabase.insert(databaseHelper.groupContactsTable, null, values);
                        }
                    }
                }
            }catch(JSONException e){
                // A parse error stops the loop part-way. The refresh message below is still sent,
                // so the list shows whatever rows were written before the error.
                e.printStackTrace();
            }
            // Notify the handler to refresh the members
            handler.sendEmptyMessage(0);
        }
    }
    @Override
    public void onClick(View view){
        if(view ==deleteButton || view ==exitButton){
            // Delete, or exit for a member, runs its request on a worker thread, then removes the
            // group here, starts the splash screen and finishes from there.
            final String request = view ==deleteButton
                    ? DateTimeUtil.actsQueryUrl + "action=delete_group&group_id="+groupId
                    : DateTimeUtil.actsQueryUrl + "action=remove_group_user&group_id="+groupId+"&user_mobile_no="+myMobileNo;
            // The result of apiClient.get is not read. The local group and member rows are removed
            // once the call returns, whatever it returned.
            Thread thread = new Thread(new Runnable(){
                @Override
                public void run() {
                    //Request for remove group or user
                    apiClient.get(request);
                    //Delete group from local db
                    databaseHelper.deleteGroup(groupId);
                    databaseHelper.deleteGroupContacts(groupId);
                    //Move user to splash page
                    Intent intent = new Intent(GroupProfileActivity.this,SplashActivity.class);
                    // NEW_TASK lets SplashActivity be started from this worker context. CLEAR_TOP
                    // closes any activities stacked above an existing SplashActivity instance in
                    // its task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            });
            thread.start();
        }else if(view==groupPhotoView){
            // The photo screen receives the id and the stored photo name; the name is null if no
            // group row was found in onCreate.
            Intent intent = new Intent(this,GroupPhotoActivity.class);
            intent.putExtra("group_id", groupId);
            intent.putExtra("group_profile_photo", groupPhoto);
            startActivity(intent);
        }else if(view==addUsersView){
            // ContactsActivity is opened in its "add_users" mode, with this group's id as the
            // target.
            Intent intent = new Intent(GroupProfileActivity.this, ContactsActivity.class);
            intent.putExtra("action", "add_users");
            intent.putExtra("group_id", groupId);
            startActivity(intent);
        }
    }
    /**
     * Adds one thumbnail per media message of this group to mediaLayout, preferring local files.
     * It never clears mediaLayout first, and onCreate is its only caller.
     */
    private void loadSharedMedia(){
        // from local database
        Cursor cursor = databaseHelper.getReadableDatabase()
                .rawQuery("select * from " + databaseHelper.groupConversationsTable + " where receiver_group_id=? AND conversation_type!=1",
                        new String[]{groupId});
        // The query drops rows of conversation type 1. Walking from moveToLast with moveToPrevious
        // visits the remaining rows in reverse query order, and an empty result adds nothing.
        if (cursor.moveToLast()){
            do{
                final String messageId = cursor.getString(cursor.getColumnIndex("id"));
                String senderMobileNo = cursor.getString(cursor.getColumnIndex("sender_mobile_no"));
                String messageMedia = cursor.getString(cursor.getColumnIndex("conversation_media"));
                String conversationType = cursor.getString(cursor.getColumnIndex("conversation_type"));
                String conversationMediaStatus = cursor.getString(cursor.getColumnIndex("conversation_media_status"));
                //Thumbnail
                File imageFile;
                ImageView imageView = new ImageView(this);
                // The size is 100 by 100 raw pixels, with margins of 10 on the top and right and
                // 15 on the bottom.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(100, 100);
                layoutParams.setMargins(0, 10, 10, 15);
                imageView.setLayoutParams(layoutParams);

                //Own media is read from the media folder, received media from its "received" subfolder
                if(senderMobileNo.equals(myMobileNo)){
                    //My media
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                        // When external storage is not mounted, the view gets no image but is
                        // still added to the strip and still opens the full view on tap.
                        File mediaFolder = new File(Environment.getExternalStorageDirectory(), "QuariNia//media");
                        if (!mediaFolder.exists()) {
                            mediaFolder.mkdir();
                        }
                        imageFile = new File(mediaFolder.getAbsolutePath() + "/" + messageMedia);
                        if (imageFile.exists()) {
                            final String extension = FilePathUtils.getExtension(imageFile.getName());
                            // Type "4", or any file with a ".gif" extension, is decoded in full
                            // and scaled to 200 by 200 without filtering, then center-cropped in
                            // the smaller view. Type "3" gets a MINI_KIND video frame, type "5"
                            // the audio icon, and anything else the document icon.
                            if (conversationType.equals("4")  || extension.equals(".gif")) {
                                Bitmap thumbnail = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imageView.setImageBitmap(Bitmap.createScaledBitmap(thumbnail, 200, 200, false));
                            } else if (conversationType.equals("3")) {
                                // The try keeps one unreadable video from aborting the loop over
                                // the remaining rows.
                                try {
                                    Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(imageFile.getAbsolutePath(),
                                            MediaStore.Images.Thumbnails.MINI_KIND);
                                    imageView.setImageBitmap(thumbnail);
                                } catch (Exception e) {
                                    // leave the view without a thumbnail
                                }
                            }else if (conversationType.equals("5")) {
                                imageView.setImageResource(R.drawable.attach_audio);
                            } else {
                                imageView.setImageResource(R.drawable.attach_document);
                            }
                        }
                    }
                }else{
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        File mediaFolder = new File(Environment.getExternalStorageDirectory(), "QuariNia//media");
                        if (!mediaFolder.exists()) {
                            mediaFolder.mkdir();
                        }
                        // The media folder is created before the received folder because mkdir
                        // makes a single directory and needs its parent to exist already.
                        File receivedFolder = new File(Environment.getExternalStorageDirectory(), "QuariNia//media//received");
                        if (!receivedFolder.exists()) {
                            receivedFolder.mkdir();
                        }
                        imageFile = new File(receivedFolder.getAbsolutePath() + "/" + messageMedia);
                        // For received media, the status column picks the source. With "2" the
                        // file in the received folder is used if it exists. With "1" or "0", type
                        // "4" images load from the server's media path and other types get icons.
                        // Any other status leaves the view empty.
                        if (conversationMediaStatus.equals("2")) {
                            if(imageFile.exists()) {
                                String extension = FilePathUtils.getExtension(imageFile.getName());
                                if (conversationType.equals("4")  || extension.equals(".gif")) {
                                    Bitmap thumbnail = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    imageView.setImageBitmap(Bitmap.createScaledBitmap(thumbnail, 200, 200, false));
                                } else if (conversationType.equals("3")) {
                                    try {
                                        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(imageFile.getAbsolutePath(),
                                                MediaStore.Images.Thumbnails.MINI_KIND);
                                        imageView.setImageBitmap(thumbnail);
                                    } catch (Exception e) {
                                        // leave the view without a thumbnail
                                    }
                                } else if (conversationType.equals("5")) {
                                    imageView.setImageResource(R.drawable.attach_audio);
                                } else {
                                    imageView.setImageResource(R.drawable.attach_document);
                                }
                            }
                        } else if(conversationMediaStatus.equals("1")) {
                            if (conversationType.equals("4")) {
                                imageLoader.displayImage(DateTimeUtil.imageUrl + "media/" + messageMedia, imageView,
                                        0, 0);
                            } else if (conversationType.equals("5")) {
                                imageView.setImageResource(R.drawable.attach_audio);
                            } else {
                                imageView.setImageResource(R.drawable.attach_document);
                            }
                        } else if(conversationMediaStatus.equals("0")) {
                            if (conversationType.equals("4")) {
                                imageLoader.displayImage(DateTimeUtil.imageUrl + "media/" + messageMedia, imageView,
                                        0, 0);
                            } else if (conversationType.equals("5")) {
                                imageView.setImageResource(R.drawable.attach_audio);
                            } else {
                                imageView.setImageResource(R.drawable.attach_document);
                            }
                        }
                    }
                }
                // messageId is a final per-row local, so each listener opens the full view for its
                // own message rather than the last one read.
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(GroupProfileActivity.this, ChatMediaFullViewActivity.class);
                        intent.putExtra("id", messageId);
                        intent.putExtra("conversation_group", "group");
                        startActivity(intent);
                    }
                });
                // Each row adds a view whether or not an image was set, so the strip has one entry
                // per queried message.
                mediaLayout.addView(imageView);
            }while(cursor.moveToPrevious());
        }
    }
    /**
     * Rebuilds the member list from the stored group contacts and picks the delete or exit button.
     * Its two callers, onCreate and the handler, both run it on the UI thread, which it needs
     * because it touches views.
     */
    public final void loadMembers(){
        // Clearing first keeps the second call, made after the sync, from duplicating rows.
        membersLayout.removeAllViews();
        // The delete button is shown only when this user's number matches the creator recorded by
        // the sync; in every other case the exit button is shown.
        if(createdBy.equals(myMobileNo)) {
            deleteButton.setVisibility(View.VISIBLE);
            exitButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.GONE);
            exitButton.setVisibility(View.VISIBLE);
        }
        Cursor cursor = databaseHelper.getGroupContacts(groupId);
        if (cursor.moveToFirst()){
            do{
                String name = cursor.getString(cursor.getColumnIndex("contact_name"));
                final String mobileNo = cursor.getString(cursor.getColumnIndex("contact_mobile_no"));
                // Each member row is inflated from its own layout with no parent, then filled and
                // appended at the end of the iteration.
                View view = getLayoutInflater().inflate(R.layout.layout_group_users, null);
                //Each user
                ImageView imageView = (ImageView) view.findViewById(R.id.ivUserProfilePhoto);
                final TextView nameView = (TextView) view.findViewById(R.id.tvUserName);
                TextView mobileNoView = (TextView) view.findViewById(R.id.tvUserMobileNo);
                nameView.setText(name);
                mobileNoView.setText(mobileNo);
                // The row for this user's own number takes its photo from preferences rather than
                // the contacts table.
                if(myMobileNo.equals(mobileNo)){
                    if (myProfilePhoto != null && myProfilePhoto.length()>0) {
                        imageLoader.displayImage(DateTimeUtil.imageUrl + myProfilePhoto, imageView, R.drawable.avatar_contact,1,72);
                    } else {
                        imageView.setImageBitmap(BitmapUtils.getRoundedBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.avatar_contact),72));
                    }
                    mobileNoView.setVisibility(View.GONE);
                    nameView.setText("You");
                    view.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v){
                            Intent intent = new Intent(GroupProfileActivity.this, ProfileActivity.class);
                            startActivity(intent);
                        }
                    });
                }else{
                    // Other members take their display name and photo from the contacts table. A
                    // number with no contact row keeps the name stored with the group and the
                    // layout's default image, and gets no tap action.
                    Cursor contactCursor = databaseHelper.getContactByMobile(mobileNo);
                    if (contactCursor.moveToFirst()) {
                        nameView.setText(String.valueOf(contactCursor.getString(contactCursor.getColumnIndex("contact_name"))));
                        String contactProfilePhoto = contactCursor.getString(contactCursor.getColumnIndex("contact_profile_photo"));
                        if (contactProfilePhoto != null && contactProfilePhoto.length()>0) {
                            imageLoader.displayImage(DateTimeUtil.imageUrl + contactProfilePhoto, imageView,R.drawable.avatar_contact,1, 72);
                        } else {
                            imageView.setImageBitmap(BitmapUtils.getRoundedBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.avatar_contact),72));
                        }
                        view.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(GroupProfileActivity.this,ContactProfileActivity.class);
                                intent.putExtra("target_mobile_no", mobileNo);
                                startActivity(intent);
                            }
                        });
                    }
                }
                membersLayout.addView(view);
            }while(cursor.moveToNext());
        }
    }
}
