/*
 * Lists stored contacts so the user can pick chat or group targets, and acts on the choice
 * according to the "action" extra: none for a plain chat or share, "group" to start a group, or
 * "add_users" to add to an existing group. onCreate reads the user's number and name from shared
 * preferences, filters and sorts the database rows into the adapter, then sets a tap handler for
 * one contact and a multi-choice action mode for several. The adapter's selectedItems array is
 * toggled while the action mode is open and replaced when it closes. All three action-mode items
 * read their selection from that array.
 */
package com.quarinia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quarinia.adapter.ContactAdapter;
import com.quarinia.model.ChatMessage;
import com.quarinia.model.Contact;
import com.quarinia.util.ChatDatabase;
import com.quarinia.util.FilePathUtils;
import com.quarinia.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends AppCompatActivity {

    /**
     * The fields hold preferences and intent extras read once in onCreate; the anonymous listeners
     * below read them later, after onCreate has returned.
     */
    ListView contactList;
    ArrayList<String> contactNames = new ArrayList<String>();
    /**
     * This list is given to the adapter, and the tap handler indexes it with the ListView
     * position, so its order must stay the same as the order the adapter shows.
     */
    ArrayList<Contact> contacts = new ArrayList<Contact>();
    ContactAdapter contactAdapter;
    ChatDatabase database;
    /**
     * The empty defaults are replaced in onCreate by getStringExtra, which gives null for a
     * missing extra, so action is null-checked before each comparison.
     */
    String myMobileNo, userName, action = "", conversationText = "", groupId = "";
    /**
     * Media shared in through EXTRA_STREAM; when it is set, sending copies the file and queues
     * uploads instead of inserting plain text messages.
     */
    Uri mediaUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        contactList = (ListView) findViewById(R.id.lvContacts);
        // Multiple-modal choice makes a long press start the action mode handled by the
        // MultiChoiceModeListener set further down.
        contactList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        contactAdapter = new ContactAdapter(this, contacts);
        contactList.setAdapter(contactAdapter);
        database = new ChatDatabase(this);

        // This is the same preferences file that CreateGroupActivity reads for the user's number.
        SharedPreferences pref = getSharedPreferences("chattingApp", Context.MODE_PRIVATE);
        myMobileNo = pref.getString("my_mobile_no", "0000000000");
        userName = pref.getString("user_name", "");

        Intent intent = getIntent();
        action = intent.getStringExtra("action");
        groupId = intent.getStringExtra("group_id");
        conversationText = intent.getStringExtra(Intent.EXTRA_TEXT);
        mediaUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        // Each row is filtered again below by its contact_group value and by the current action.
        Cursor cursor = database.getContactsExcludingGroup();
        if (cursor.moveToFirst()) {
            do {
                // Loop until end of list
                String contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
                String contactName = cursor.getString(cursor.getColumnIndex("contact_name"));
                String mobileNo = cursor.getString(cursor.getColumnIndex("contact_mobile_no"));
                String type = cursor.getString(cursor.getColumnIndex("contact_type"));
                String photo = cursor.getString(cursor.getColumnIndex("contact_profile_photo"));
                String status = cursor.getString(cursor.getColumnIndex("contact_status"));
                String group = cursor.getString(cursor.getColumnIndex("contact_group"));

                // Each row falls into exactly one branch and only the last one adds it. For
                // add_users the membership test runs only when group_id was passed; without it
                // every row except group 4 is listed. With group_id set, a group-0 contact who is
                // already a member is skipped and one who is not is added.
                if (group.equals("4")) {
                    // not listed
                } else if (action != null && action.equals("group") && group.equals("1")) {
                    // groups can't be added to a new group
                } else if (action != null && action.equals("add_users") && groupId != null && (group.equals("1") || database.isGroupMember(groupId, mobileNo))) {
                    // groups and existing members can't be added again
                } else {
                    contactAdapter.add(new Contact(contactId, contactName, mobileNo, type, status, photo, group));
                }
            } while (cursor.moveToNext());
        }

        // Sorts on group followed by name, ignoring case: group "0" with "bob" gives "0bob" and
        // group "1" with "Alice" gives "1Alice", so bob comes first, and with one-character groups
        // every lower group sorts before a higher one.
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact a, Contact b) {
                return (a.group + a.name).compareToIgnoreCase(b.group + b.name);
            }
        });
        // The sort reorders the list behind the adapter without telling it, so the adapter must be
        // asked to redraw.
        contactAdapter.notifyDataSetChanged();


        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Position i indexes contacts directly, which relies on the adapter showing that
                // list in the same order.
                Contact contact = contacts.get(i);
                String targetName = contact.name;
                String targetMobileNo = contact.mobileNo;
                String photo = contact.profilePhoto;

                // A group-4 contact opens the device's messaging app with a prefilled invite
                // instead of a chat, and the early return skips finish, so this screen stays open.
                if (contact.group.equals("4")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("smsto:"));
                    intent.setType("vnd.android-dir/mms-sms");
                    intent.putExtra("address", contact.mobileNo);
                    intent.putExtra("sms_body", "Hey there, I'm using QuariNia.\n Why don't your join me?\n Download url=http://download.example/QuariNia/app/QuariNia.apk");
                    startActivity(intent);
                    return;
                }

                Intent intent;
                // The group modes open the create-group screen with the tapped contact, and the plain
                // chat mode opens the chat.
                if (action != null && action.equals("group")) {
                    intent = new Intent(ContactsActivity.this, CreateGroupActivity.class);
                    intent.putExtra("target_name", targetName);
                    intent.putExtra("target_mobile_no", targetMobileNo);
                    intent.putExtra("target_profile_photo", photo);
                } else if (action != null && action.equals("add_users")) {
                    // Same extras as the group branch, plus the group_id that came in with the
                    // incoming intent.
                    intent = new Intent(ContactsActivity.this, CreateGroupActivity.class);
                    intent.putExtra("group_id", groupId);
                    intent.putExtra("target_name", targetName);
                    intent.putExtra("target_mobile_no", targetMobileNo);
                    intent.putExtra("target_profile_photo", photo);
                } else {
                    intent = new Intent(ContactsActivity.this, ChatActivity.class);
                    intent.putExtra("target_name", targetName);
                    intent.putExtra("target_mobile_no", targetMobileNo);
                    intent.putExtra("target_profile_photo", photo);
                    // Text and media that came in through the share extras are passed on to the
                    // chat; either may be null.
                    intent.putExtra("conversation_text", conversationText);
                    intent.putExtra("conversation_media", mediaUri);
                }
                startActivity(intent);
                // finish removes this picker from the back stack, so Back from the next screen
                // does not return here.
                finish();
            }
        });


        contactList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title shows how many items are checked, counted by the ListView itself and
                // not by selectedItems.
                mode.setTitle("" + contactList.getCheckedItemCount());
                ContactAdapter adapter = contactAdapter;
                // The toggle ignores the checked flag: a position not in selectedItems is put as
                // true and one already there is deleted, so the array holds only true entries
                // until it is replaced.
                if (!adapter.selectedItems.get(position)) {
                    adapter.selectedItems.put(position, true);
                } else {
                    adapter.selectedItems.delete(position);
                }
                // Redraws the rows after the selection has changed.
                adapter.notifyDataSetChanged();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
                getMenuInflater().inflate(R.menu.menu_contacts, menu);
                // Visible
                menu.findItem((action != null && action.equals("group")) ? R.id.action_create_group : ((action != null && action.equals("add_users")) ? R.id.action_add_users : R.id.action_send)).setVisible(true);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {
                // False tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Intent intent;
                SparseBooleanArray selectedItems;
                ArrayList<String> contactJsonArray;
                switch (item.getItemId()) {
                    case R.id.action_create_group:
                        // Select two or more contacts to create group;
                        selectedItems = contactAdapter.selectedItems;
                        intent = new Intent(ContactsActivity.this, CreateGroupActivity.class);
                        contactJsonArray = new ArrayList<String>();
                        // Declared inside this case but in the switch's shared scope, so the
                        // add_users case below reuses it; it is assigned there before each use.
                        JSONObject contactJsonObject;
                        try {
                            // Save my name & mobile no. first
                            contactJsonObject = new JSONObject();
                            contactJsonObject.put("user_name", userName);
                            // URL-encoding turns a leading "+" into "%2B", so "+15550100" is
                            // stored as "%2B15550100" while plain digits pass unchanged. UTF-8 is
                            // always present in Java, but the checked exception must still be
                            // caught.
                            contactJsonObject.put("user_mobile_no", URLEncoder.encode(myMobileNo, "UTF-8"));
                            contactJsonArray.add(contactJsonObject.toString());

                            // Only true entries are read, and keyAt gives the list position of
                            // each selected contact.
                            for (int i = 0; i < selectedItems.size(); i++) {
                                if (selectedItems.valueAt(i) == true) {
                                    Contact contact = contactAdapter.getItem(selectedItems.keyAt(i));
                                    contactJsonObject = new JSONObject();
                                    contactJsonObject.put("user_name", contact.name);
                                    contactJsonObject.put("user_mobile_no", URLEncoder.encode(contact.mobileNo, "UTF-8"));
                                    contactJsonArray.add(contactJsonObject.toString());
                                }
                            }

                            // The list also holds the current user
                            if (contactJsonArray.size() < 3) {
                                // With one contact checked the list has 2 entries, so this toast
                                // shows, and returning false skips mode.finish, leaving the
                                // selection open to be extended.
                                Toast.makeText(ContactsActivity.this, "Select at least two contacts", Toast.LENGTH_LONG).show();
                                return false;
                            }
                        } catch (JSONException e) {
                            // On either error the stack trace is printed and the create-group
                            // screen still opens with the entries added so far.
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Each entry is a JSON object string; CreateGroupActivity parses them back
                        // one by one.
                        intent.putStringArrayListExtra("contacts", contactJsonArray);
                        startActivity(intent);
                        finish();
                        break;
                    case R.id.action_send:
                        // Send message to multiple contacts
                        selectedItems = contactAdapter.selectedItems;

                        // With media, the file is copied once and each recipient gets its own
                        // message plus an upload request; without media, only text rows are
                        // inserted.
                        if (mediaUri != null) {
                            // Null text becomes empty, so the media messages carry an empty
                            // caption rather than null.
                            conversationText = (conversationText == null) ? "" : conversationText;
                            // When storage is not mounted, nothing is copied or inserted for the
                            // media.
                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                // The double slash resolves to the same path as a single slash,
                                // <external>/QuariNia/media. mkdirs also creates the QuariNia folder.
                                File mediaFolder = new File(Environment.getExternalStorageDirectory(), "QuariNia//media");
                                if (!mediaFolder.exists()) mediaFolder.mkdirs();
                                try {
                                    // getPath may return null; new File(null) throws a
                                    // NullPointerException, which the empty catch swallows, so the
                                    // URI string is tried as a path instead.
                                    String path = FilePathUtils.getPath(ContactsActivity.this, mediaUri);
                                    File sourceFile = null;
                                    try {
                                        sourceFile = new File(path);
                                    } catch (Exception e) {
                                    }
                                    if (sourceFile == null) {
                                        sourceFile = new File(mediaUri.toString());
                                    }
                                    // A missing or unreadable file throws here and lands in the
                                    // outer catch before anything is copied or written to the
                                    // database.
                                    FileInputStream fis = new FileInputStream(sourceFile);
                                    String sourceFileName = sourceFile.getName();
                                    // This keeps the extension with its dot, such as ".jpg". A name
                                    // with no dot has no extension.
                                    sourceFileName = FilePathUtils.getExtension(sourceFileName);

                                    // Millisecond time plus extension: a time of 12345 and ".png"
                                    // give "12345.png".
                                    String fileName = System.currentTimeMillis() + sourceFileName;
                                    // Type 2 is kept for any other or missing extension. Matches
                                    // are case-sensitive, so ".JPG" stays 2. Extensions in both
                                    // the video and audio lists, such as ".mp4", pass the video
                                    // test first and get 3.
                                    String messageType = "2";
                                    if (sourceFileName.equals(".jpg") || sourceFileName.equals(".gif") || sourceFileName.equals(".png") || sourceFileName.equals(".bmp") || sourceFileName.equals(".webp")) {
                                        messageType = "4";
                                    } else if (sourceFileName.equals(".3gp") || sourceFileName.equals(".mp4") || sourceFileName.equals(".ts") || sourceFileName.equals(".webm") || sourceFileName.equals(".mkv")) {
                                        messageType = "3";
                                    } else if (sourceFileName.equals(".mp3") || sourceFileName.equals(".3gp") || sourceFileName.equals(".mp4") || sourceFileName.equals(".m4a") || sourceFileName.equals(".aac") || sourceFileName.equals(".ts")
                                            || sourceFileName.equals(".flac") || sourceFileName.equals(".ogg") || sourceFileName.equals(".mka") || sourceFileName.equals(".wav") || sourceFileName.equals(".mid") || sourceFileName.equals(".xmf")
                                            || sourceFileName.equals(".mxmf") || sourceFileName.equals(".rtttl") || sourceFileName.equals(".rtx") || sourceFileName.equals(".ota") || sourceFileName.equals(".imy")) {
                                        messageType = "5";
                                    }

                                    // The copy runs once, before the loop, so every recipient's
                                    // message names this same fileName.
                                    StreamUtils.copy(fis, new FileOutputStream(mediaFolder.getAbsolutePath() + "/" + fileName));
                                    for (int i = 0; i < selectedItems.size(); i++) {
                                        if (selectedItems.valueAt(i) == true) {
                                            Contact contact = contactAdapter.getItem(selectedItems.keyAt(i));
                                            // Group-1 targets go through insertGroupConversation
                                            // and the rest through insertConversation;
                                            // conversation_group tells the upload service which of
                                            // the two it is.
                                            if (contact.group.equals("1")) {
                                                ChatMessage theChat = new ChatMessage("", "", myMobileNo, contact.mobileNo, messageType, conversationText, fileName, "0",
                                                        "" + System.currentTimeMillis(), "0", "", "0", "", "1", "0");
                                                // The id returned by the insert is what the upload
                                                // service is given to find the message.
                                                theChat.id = "" + database.insertGroupConversation(theChat);

                                                Intent uploadIntent = new Intent(ContactsActivity.this, UploadFileService.class);
                                                uploadIntent.putExtra("conversation_group", "group");
                                                uploadIntent.putExtra("id", theChat.id);
                                                startService(uploadIntent);
                                            } else {
                                                ChatMessage theChat = new ChatMessage("", "", myMobileNo, contact.mobileNo, messageType, conversationText, fileName, "0",
                                                        "" + System.currentTimeMillis(), "0", "", "0", "", "1", "0");
                                                theChat.id = "" + database.insertConversation(theChat);

                                                // Start upload file service
                                                Intent uploadIntent = new Intent(ContactsActivity.this, UploadFileService.class);
                                                uploadIntent.putExtra("conversation_group", "single");
                                                uploadIntent.putExtra("id", theChat.id);
                                                startService(uploadIntent);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // break leaves the switch, so the "Message Forwarded" toast
                                    // and finish are skipped while mode.finish still runs;
                                    // messages inserted before the failure stay in the database.
                                    Toast.makeText(ContactsActivity.this, "Message not forwarded", Toast.LENGTH_SHORT).show();
                                    break;
                                }
                            }
                        } else {
                            ChatMessage theChat;
                            for (int i = 0; i < selectedItems.size(); i++) {
                                if (selectedItems.valueAt(i) == true) {
                                    Contact contact = contactAdapter.getItem(selectedItems.keyAt(i));
                                    // Text-only messages use type 1 and an empty file name, and no
                                    // upload service is started for them.
                                    theChat = new ChatMessage("", "", myMobileNo, contact.mobileNo, "1", conversationText, "", "0",
                                            "" + System.currentTimeMillis(), "0", "", "0", "", "0", "0");
                                    if (contact.group.equals("1")) {
                                        database.insertGroupConversation(theChat);
                                    } else {
                                        database.insertConversation(theChat);
                                    }
                                }
                            }
                        }
                        // This toast appears and the screen closes even when external storage was not mounted.
                        Toast.makeText(ContactsActivity.this, "Message Forwarded", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    case R.id.action_add_users:
                        // Unlike create_group, no entry for the current user is added and there is
                        // no minimum count.
                        selectedItems = contactAdapter.selectedItems;
                        intent = new Intent(ContactsActivity.this, AddGroupUsersActivity.class);
                        contactJsonArray = new ArrayList<String>();
                        try {
                            for (int i = 0; i < selectedItems.size(); i++) {
                                if (selectedItems.valueAt(i) == true) {
                                    Contact contact = contactAdapter.getItem(selectedItems.keyAt(i));
                                    contactJsonObject = new JSONObject();
                                    contactJsonObject.put("user_name", contact.name);
                                    contactJsonObject.put("user_mobile_no", URLEncoder.encode(contact.mobileNo, "UTF-8"));
                                    contactJsonArray.add(contactJsonObject.toString());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // group_id from the incoming intent goes along with the list of chosen
                        // users.
                        intent.putExtra("group_id", groupId);
                        intent.putStringArrayListExtra("contacts", contactJsonArray);
                        startActivity(intent);
                        finish();
                        break;
                    default:
                        break;
                }
                // Reached after every case except the early return in create_group; ending the
                // mode triggers onDestroyActionMode.
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                ContactAdapter adapter = contactAdapter;
                // Replacing the array drops every selection, so the next action mode starts with
                // nothing marked.
                adapter.selectedItems = new SparseBooleanArray();
                adapter.notifyDataSetChanged();
            }
        });
    }
}
