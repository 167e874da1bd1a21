/*
 * Startup screen that, on a first run, copies the phone book into the local chat database, sends
 * those contacts to the server to learn which belong to registered users, then pulls the user's
 * groups and opens the dashboard. If the database already holds any non-group contact, all of that
 * is skipped and the dashboard opens at once. The three steps run in a fixed order on one
 * background thread, because the upload reads the rows the phone-book sync just wrote. All three
 * use the database handle and the stored mobile number, and the sync also uses the country code,
 * both read in onCreate.
 */
package com.quarinia;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarinia.model.Contact;
import com.quarinia.util.ApiClient;
import com.quarinia.util.ChatDatabase;
import com.quarinia.util.DateTimeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends Activity {

    /**
     * Set up with LinkMovementMethod in onCreate so that links inside its text respond to taps.
     */
    TextView poweredByView;

    ChatDatabase contactDatabase;

    /**
     * Both are read from shared preferences in onCreate before any sync starts; the sync uses
     * countryCode to prefix local numbers and myMobileNo to skip the user's own number.
     */
    String myMobileNo, countryCode;

    /**
     * Shown in onCreate and set so that neither an outside touch nor back can cancel it.
     */
    ProgressDialog progressDialog;

    ApiClient apiClient = new ApiClient();

    /**
     * Normalized numbers already inserted during this sync, used to drop repeats across contacts;
     * lastIndexOf scans the whole list, so each check costs more as the phone book grows.
     */
    ArrayList<String> importedNumbers = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // Ends the whole process rather than just this screen, so back never returns to an earlier
        // activity.
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        poweredByView = (TextView) findViewById(R.id.tvPoweredBy);
        poweredByView.setMovementMethod(LinkMovementMethod.getInstance());

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Reading your contacts");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        contactDatabase = new ChatDatabase(this);

        //get my mobile no and country code from shared preference
        SharedPreferences sharedPreferences = getSharedPreferences("chattingApp", MODE_PRIVATE);
        // The default applies when no number has been stored; this value is also sent to the
        // server by fetchGroups.
        myMobileNo = sharedPreferences.getString("my_mobile_no", "0000000000");
        countryCode = sharedPreferences.getString("my_country_code", "");
        //don't fetch contacts from phone book, just skip if contacts are already fetched
        Cursor nonGroupContactCursor = contactDatabase.getContactsExcludingGroup();
        // A first row means at least one non-group contact is stored, which is taken to mean the
        // phone book was already imported.
        if(nonGroupContactCursor.moveToFirst()){
            nonGroupContactCursor.close();
            Intent i = new Intent(LoadingActivity.this, DashboardActivity.class);
            startActivity(i);
            finish();
            return;
        }
        nonGroupContactCursor.close();

        // Runtime permission checks exist only from Android 6 (API 23) on.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives later in onRequestPermissionsResult under code 100, which
                // starts the same sync chain.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 100);
            } else {
                //if permission already granted.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the main thread because content provider queries and network
                        // calls would block the UI; upload must follow sync, since it reads the
                        // rows sync inserts.
                        syncPhoneContacts();
                        uploadContacts();
                        fetchGroups();

                        Intent i = new Intent(LoadingActivity.this, DashboardActivity.class);
                        startActivity(i);
                        finish();
                    }
                }).start();
            }
        } else {
            //if device is below android 6, no need to ask permission.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Same chain as above; below Android 6 the permission is granted at install
                    // time.
                    syncPhoneContacts();
                    uploadContacts();
                    fetchGroups();

                    Intent i = new Intent(LoadingActivity.this, DashboardActivity.class);
                    startActivity(i);
                    finish();
                }
            }).start();
        }
    }

    /**
     * Walks every contact, queries the phone rows of each one that has a number, normalizes each
     * number and inserts it with status "4". Example: with countryCode "91", the number "98765
     * 43210" has no "+", becomes "9198765 43210", then "919876543210".
     */
    public final void syncPhoneContacts(){
        ContentResolver cr = getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        // Temporary contacts are cleared only when the phone book has entries; with an empty phone
        // book the database is left as it is.
        if (cur.getCount() > 0) {
            contactDatabase.deleteTemporaryContacts();
            while (cur.moveToNext()) {
                String id = cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));

                // HAS_PHONE_NUMBER comes back as a numeric string, so it is parsed before
                // comparing.
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        int phoneType = pCur.getInt(
                                pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        String phoneNo = pCur.getString(pCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // A number without "+" is treated as local and given the stored country
                        // code; a number with "+" already carries one.
                        if(!phoneNo.contains("+")){
                            phoneNo = countryCode+phoneNo;
                        }

                        // Removes the plus sign and all whitespace; other characters such as
                        // dashes or parentheses stay. Example: "+1 555 010 9999" becomes
                        // "15550109999".
                        phoneNo = phoneNo.replace("+","").replaceAll("\\s", "");
                        //skip numbers of at least 10 digits that are my own or already imported
                        if(phoneNo.length() >= 10 && (myMobileNo.equals(phoneNo) ||
                                importedNumbers.lastIndexOf(phoneNo)!=-1)) {
                            // Numbers shorter than 10 characters are never skipped, so they can be
                            // inserted more than once.
                            continue;
                        }

                        // Only these five phone types insert a row; other types fall through
                        // without one.
                        switch (phoneType) {
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                contactDatabase.insertContact(new Contact("",
                                        name, phoneNo, "HOME", null, null, "4"));
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                contactDatabase.insertContact(new Contact("",
                                        name, phoneNo, "WORK MOBILE", null, null, "4"));
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                contactDatabase.insertContact(new Contact("",
                                        name, phoneNo, "WORK", null, null, "4"));
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                contactDatabase.insertContact(new Contact("",
                                        name, phoneNo, "MOBILE", null, null, "4"));
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                contactDatabase.insertContact(new Contact("",
                                        name, phoneNo, "OTHER", null, null, "4"));
                                break;
                        }
                        // Recorded even when the switch inserted nothing, so a later contact with
                        // the same number is skipped too.
                        importedNumbers.add(phoneNo);
                    }
                    pCur.close();
                }
            }
            cur.close();
        }
    }

    /**
     * Sends every stored non-group contact to the server in one POST and writes each server
     * verdict back to its row by contact id.
     */
    public final void uploadContacts(){
        Cursor nonGroupContactCursor = contactDatabase.getContactsExcludingGroup();
        JSONArray jsonArray = new JSONArray();
        if(nonGroupContactCursor.moveToFirst()){
            do {
                String contactId = nonGroupContactCursor.getString(nonGroupContactCursor.getColumnIndex("id"));
                String mobileNo = nonGroupContactCursor.getString(nonGroupContactCursor.getColumnIndex("contact_mobile_no"));
                String groupContactStatus = nonGroupContactCursor.getString(nonGroupContactCursor.getColumnIndex("contact_group"));
                // Rows whose contact_group is "1" are left out; continue inside a do-while jumps
                // to the moveToNext condition, so the cursor still advances.
                if(groupContactStatus.equals("1")){
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("contact_id", contactId);
                    // The number is URL-encoded before it goes into the JSON, so the server
                    // receives the encoded form.
                    jsonObject.put("user_mobile_no", URLEncoder.encode(mobileNo, "UTF-8"));
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }while (nonGroupContactCursor.moveToNext());
        }

        // The request is sent even when no contact qualified, with "[]" as the contacts value.
        HashMap<String, String> nameValuePairs = new HashMap<>();
        nameValuePairs.put("action", "update_contact");
        nameValuePairs.put("contacts", jsonArray.toString());
        String response = ApiClient.post(DateTimeUtil.actsUrl, nameValuePairs);
        // A null or blank response leaves every contact at status "4".
        if(response == null || response.trim().length()<=0){
            return;
        }
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // A missing "r" or "data" key throws JSONException before the loop, so no contact is
            // updated.
            String resStatus = jsonResponse.getString("r");
            JSONArray contactsArray = jsonResponse.getJSONArray("data");
            for(int i=0; i<contactsArray.length();i++){
                JSONObject jsonObject = contactsArray.getJSONObject(i);
                String contactId = jsonObject.getString("contact_id");

                // Status "1" means the number belongs to a registered user; the row gets that
                // user's id, status, photo and type "2".
                if(jsonObject.getString("contact_status").equals("1")){
                    JSONObject contactUser = jsonObject.getJSONObject("user_details");
                    // The server's user_state is kept only when that user's user_conversation_with
                    // equals my number; otherwise the state is stored as "0".
                    if(contactUser.getString("user_conversation_with").equals(myMobileNo)){
                        contactDatabase.updateContactById(contactId, new Contact(contactUser.getString("user_id"), "",
                                "", "", contactUser.getString("user_status"),
                                contactUser.getString("user_profile_photo"), "2"),
                                contactUser.getString("user_state"));
                    }else {
                        contactDatabase.updateContactById(contactId, new Contact(contactUser.getString("user_id"), "",
                                "", "", contactUser.getString("user_status"),
                                contactUser.getString("user_profile_photo"), "2"),
                                "0");
                    }
                }else {
                    //contact doesn't exist with current user yet
                    contactDatabase.updateContactById(contactId, new Contact(null, "",
                            "", "OTHER", null, null, "4"), null);
                }
            }
        } catch (JSONException e) {
            // An exception mid-loop stops the loop, but updates already written to the database
            // stay.
            e.printStackTrace();
        }
    }

    /**
     * Fetches the user's groups with a GET that puts the stored number in the query string without
     * URL encoding, then updates or inserts each group.
     */
    public final void fetchGroups(){
        String response = ApiClient.get(DateTimeUtil.actsQueryUrl+"action=get_my_groups&my_mobile_no="+myMobileNo);
        if(response == null || response.trim().length()<=0){
            return;
        }
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // Only a response whose "r" is "1" is processed; any other value leaves the groups
            // untouched.
            if(jsonResponse.getString("r").equals("1")){
                JSONArray jsonArray = jsonResponse.getJSONArray("data");
                for(int i=0; i<jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // The group id serves as both the contact id and the mobile number field; an
                    // existing group is updated with its group_state, and a new one is inserted
                    // with type "1".
                    if(contactDatabase.hasContact(jsonObject.getString("group_id"))){
                        contactDatabase.updateContact(new Contact(jsonObject.getString("group_id"), jsonObject.getString("group_name"),
                                jsonObject.getString("group_id"), "GROUP", jsonObject.getString("group_status"),
                                jsonObject.getString("group_profile_photo"), "1"), jsonObject.getString("group_state"));
                    }else {
                        contactDatabase.insertGroup(new Contact(jsonObject.getString("group_id"), jsonObject.getString("group_name"),
                                jsonObject.getString("group_id"), "GROUP", jsonObject.getString("group_status"),
                                jsonObject.getString("group_profile_photo"), "1"));
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Handles the result of the READ_CONTACTS request made in onCreate; request codes other than
     * 100 are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 100:
                // An empty grantResults array comes back when the request is interrupted, and it
                // is treated the same as a denial.
                if(grantResults.length > 0){
                    boolean allGranted = true;
                    for(int i=0;i<grantResults.length;i++){
                        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                        }
                    }
                    // When granted, this starts the same sync chain as onCreate; otherwise a toast
                    // is shown and the activity closes without opening the dashboard.
                    if(allGranted){
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                syncPhoneContacts();
                                uploadContacts();
                                fetchGroups();

                                Intent i = new Intent(LoadingActivity.this, DashboardActivity.class);
                                startActivity(i);
                                finish();
                            }
                        }).start();
                    }else {
                        Toast.makeText(this, "Could not proceed, Permission denied!", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }else {
                    Toast.makeText(this, "Could not proceed, Permission denied!", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }
}
