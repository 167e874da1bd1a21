/*
 * Shows the user's chat contacts in a list built from rows of the local ChatDatabase, and keeps
 * those rows in step with the phone's address book and the server. On creation the list is filled
 * from the database. If the database has no rows, phone contacts are imported and a full sync
 * starts on a background thread. The sync thread posts the stored numbers to the server, writes
 * back which of them are registered users, refreshes the user's groups, then messages uiHandler.
 * The handler rebuilds and re-sorts the list from the database. Tapping a row opens a group chat,
 * a one-to-one chat or an SMS invitation, chosen by the row's group code.
 */
package com.quarinia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.quarinia.adapter.ContactAdapter;
import com.quarinia.model.Contact;
import com.quarinia.util.ApiClient;
import com.quarinia.util.DateTimeUtil;
import com.quarinia.util.ChatDatabase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactsFragment
        extends Fragment implements Runnable {

    ApiClient apiClient = new ApiClient();
    /**
     * Numbers found here are skipped during phone import, as are numbers equal to myMobileNo. This
     * only applies once they are normalised to 10 or more digits.
     */
    ArrayList<String> knownNumbers = new ArrayList<>();
    ListView contactsListView;
    ContactAdapter contactAdapter;
    /**
     * Backing list handed to contactAdapter in onCreateView; sortContacts sorts this list in place
     * and then notifies the adapter.
     */
    ArrayList<Contact> contacts = new ArrayList<>();
    ContactAdapter secondaryAdapter;
    ArrayList<Contact> pendingContacts = new ArrayList<>();
    ChatDatabase contactDb;
    // 0: sync only contacts of group 2 or 3, 1: sync all stored contacts
    int syncMode = 0;
    /**
     * Both values are read from the "chattingApp" preferences in onCreateView, so
     * loadPhoneContacts and the sync thread need onCreateView to have run first.
     */
    String myCountryCode;
    String myMobileNo;
    /**
     * Created with no explicit Looper, so messages are handled on the thread that constructs the
     * fragment; run posts here so the list is rebuilt off the network thread.
     */
    Handler uiHandler = new Handler() {

        public final void handleMessage(Message message) {
            super.handleMessage(message);
            // The adapter is cleared and refilled from the database rather than patched, so rows
            // the sync rewrote appear with their new status and photo.
            contactAdapter.clear();
            Cursor cursor = contactDb.getContactsExcludingGroup();
            if (cursor.moveToFirst()) {
                do {
                    String contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
                    String contactName = cursor.getString(cursor.getColumnIndex("contact_name"));
                    String mobileNo = cursor.getString(cursor.getColumnIndex("contact_mobile_no"));
                    String type = cursor.getString(cursor.getColumnIndex("contact_type"));
                    String photo = cursor.getString(cursor.getColumnIndex("contact_profile_photo"));
                    String contactStatus = cursor.getString(cursor.getColumnIndex("contact_status"));
                    String contactGroup = cursor.getString(cursor.getColumnIndex("contact_group"));
                    Contact contact = new Contact
                            (contactId, contactName, mobileNo, type, contactStatus, photo, contactGroup);
                    contactAdapter.add(contact);
                }
                while (cursor.moveToNext());
            } else
                loadPhoneContacts(getActivity());
            cursor.close();
            // The toast appears only when notifyOnUpdate was set, and the flag is reset so it
            // shows once per setting.
            if (notifyOnUpdate) {
                notifyOnUpdate = false;
                Toast.makeText(getContext(), "Contacts updated", Toast.LENGTH_LONG).show();
            }
            sortContacts();
        }
    };
    /**
     * Read and cleared by uiHandler; the shown code never sets it to true.
     */
    boolean notifyOnUpdate = false;

    /**
     * Runs on the sync thread, since run calls it after the contact update; it does a blocking GET
     * for the user's groups.
     */
    private void loadGroups() {
        String data = ApiClient.get(DateTimeUtil.actsQueryUrl +
                "action=get_my_groups&my_mobile_no=" + myMobileNo);
        if (data != null && data.trim().length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // Any reply whose "r" is not "1" leaves the stored groups untouched.
                if (jsonObject.getString("r").equals("1")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject groupObject = jsonArray.getJSONObject(i);
                        // Each group is stored as a contact whose id and mobile number are both
                        // the group_id, with type "GROUP" and group code "1". An existing row is
                        // updated along with its group_state; a new row is inserted without a
                        // state.
                        if (this.contactDb.hasContact(groupObject.getString("group_id")))
                            this.contactDb.updateContact(new Contact(groupObject.getString("group_id"),
                                    groupObject.getString("group_name"),
                                    groupObject.getString("group_id"), "GROUP",
                                    groupObject.getString("group_status"),
                                    groupObject.getString("group_profile_photo"),
                                    "1"), groupObject.getString("group_state"));
                        else
                            this.contactDb.insertGroup(new Contact
                                    (groupObject.getString("group_id"),
                                    groupObject.getString("group_name"),
                                    groupObject.getString("group_id"),
                                    "GROUP", groupObject.getString("group_status"),
                                    groupObject.getString("group_profile_photo"), "1"));
                    }
                }
            } catch (JSONException jsonException) {
            }
        }
    }

    /**
     * Mode 1 makes run send every stored row, not only rows of group 2 or 3.
     */
    public final void startSync() {
        syncMode = 1;
        new Thread(this).start();
    }

    public final void sortContacts() {
        // sort by group first, then by name
        Collections.sort(contacts, new Comparator() {
            public final int compare(Object obj, Object obj1) {
                Contact contact = (Contact) obj;
                Contact contact1 = (Contact) obj1;
                // The key is the group code joined with the name, so rows order by group first.
                // For example, "2"+"Bob" = "2Bob" sorts before "4"+"Alice" = "4Alice", which puts
                // registered contacts ahead of invite-only ones.
                return (contact.group + contact.name).compareToIgnoreCase(contact1.group + contact1.name);
            }
        });
        contactAdapter.notifyDataSetChanged();
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View fragmentView = layoutInflater.inflate(R.layout.layout_chat_contacts, viewGroup, false);
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        contactsListView = (ListView) fragmentView.findViewById(R.id.lvContacts);
        contactAdapter = new ContactAdapter(getActivity(), contacts);
        secondaryAdapter = new ContactAdapter(getActivity(), pendingContacts);
        contactsListView.setAdapter(contactAdapter);
        contactDb = new ChatDatabase(getContext());
        // The defaults apply when the user's number or country code were never saved.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("chattingApp", Context.MODE_PRIVATE);
        myMobileNo = sharedPreferences.getString("my_mobile_no", "0000000000");
        myCountryCode = sharedPreferences.getString("my_country_code", "");
        Cursor contactCursor = contactDb.getContactsExcludingGroup();
        if (contactCursor.moveToFirst()) {
            do {
                String contactId = contactCursor.getString(contactCursor.getColumnIndex("contact_id"));
                String contactName = contactCursor.getString(contactCursor.getColumnIndex("contact_name"));
                String mobileNo = contactCursor.getString(contactCursor.getColumnIndex("contact_mobile_no"));
                String type = contactCursor.getString(contactCursor.getColumnIndex("contact_type"));
                String profile = contactCursor.getString(contactCursor.getColumnIndex("contact_profile_photo"));
                String contactStatus = contactCursor.getString(contactCursor.getColumnIndex("contact_status"));
                String group = contactCursor.getString(contactCursor.getColumnIndex("contact_group"));
                // The rows are added through the adapter to the contacts list it wraps, in
                // database order, then sorted below.
                contactAdapter.add(new Contact
                        (contactId, contactName, mobileNo, type, contactStatus,
                                profile, group));
            } while (contactCursor.moveToNext());
        } else {
            // First run with an empty table: phone contacts are imported synchronously on this
            // thread, then the full sync is started on another.
            loadPhoneContacts(getActivity());
            startSync();
        }
        contactCursor.close();
        sortContacts();
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
                // The item is read from the list view's adapter, so it reflects the current sorted
                // order.
                Contact contact = (Contact) contactsListView.getAdapter().getItem(position);
                String name = contact.name;
                String mobile = contact.mobileNo;
                String photo = contact.profilePhoto;
                String contactGroup = contact.group;
                // Group "4" marks phone numbers not known to be users; these open the SMS app with
                // an invitation text instead of a chat.
                if (contact.group.equals("4")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + contact.mobileNo));
                    intent.putExtra("sms_body", "Hey there, I'm using QuariNia.\n Why don't your join me?\n Download url=https://play.google.com/store/apps/details?id=com.quarinia");
                    startActivity(intent);
                } else if (contactGroup.equals("1")) {
                    Intent intent = new Intent(getActivity(), GroupChatActivity.class);
                    intent.putExtra("target_name", name);
                    intent.putExtra("target_mobile_no", mobile);
                    intent.putExtra("target_profile_photo", photo);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    intent.putExtra("target_name", name);
                    intent.putExtra("target_mobile_no", mobile);
                    intent.putExtra("target_profile_photo", photo);
                    startActivity(intent);
                }
            }
        });
        return fragmentView;
    }

    public final void loadPhoneContacts(Context context) {
        // All device contacts are queried with no projection or filter; reading them needs the
        // contacts permission.
        Cursor contactCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (contactCursor.getCount() > 0) {
            // Temporary rows are cleared only when the device has at least one contact, just
            // before re-import.
            contactDb.deleteTemporaryContacts();
            while (contactCursor.moveToNext()) {
                String contactId = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
                String displayName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // HAS_PHONE_NUMBER is stored as text here and parsed; contacts without a number
                // are skipped.
                int hasPhone = Integer.parseInt(contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                if (hasPhone > 0) {
                    Cursor phoneCursor = context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    while (phoneCursor.moveToNext()) {
                        int phoneType = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        String phoneValue = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Numbers without "+" get the user's country code prepended before
                        // normalising. For example, with code "91", "98765 43210" becomes "9198765
                        // 43210", then "919876543210".
                        if (!phoneValue.contains("+")) {
                            phoneValue = myCountryCode + phoneValue;
                        }
                        // The skip test requires 10 or more digits after removing "+" and
                        // whitespace. A short number such as "+44 20" gives "4420", length 4, so
                        // it is never skipped even if it matches.
                        if ((phoneValue = phoneValue.replace("+", "").replaceAll("\\s", "")).length() >= 10 &&
                                (myMobileNo.equals(phoneValue) || knownNumbers.lastIndexOf(phoneValue) != -1)) {
                            // Inside the phone loop, continue moves on to the next number; the
                            // same holds for each continue in the switch below.
                            continue;
                        }
                        // Only these five phone types are imported; any other type matches no case
                        // and is dropped.
                        switch (phoneType) {
                            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                // The in-memory list gets the row only when insertContact does not
                                // return -1, so a failed insert leaves both the list and the table
                                // without it. Each entry gets group "4", marking it as an invite
                                // target.
                                if (contactDb.insertContact(new Contact
                                        ("", displayName, phoneValue, "OTHER", null, null, "4")) != -1L)
                                    contacts.add(new Contact("", displayName, phoneValue, "OTHER", null, null, "4"));
                                continue;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                if (contactDb.insertContact(new Contact
                                        ("", displayName, phoneValue, "HOME", null, null, "4")) != -1L)
                                    contacts.add(new Contact("", displayName, phoneValue, "HOME", null, null, "4"));
                                continue;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                if (contactDb.insertContact(new Contact
                                        ("", displayName, phoneValue, "WORK MOBILE", null, null, "4")) != -1L)
                                    contacts.add(new Contact("", displayName, phoneValue, "WORK MOBILE", null, null, "4"));
                                continue;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                if (contactDb.insertContact(new Contact("", displayName, phoneValue, "MOBILE", null, null, "4")) != -1L)
                                    contacts.add(new Contact("", displayName, phoneValue, "MOBILE", null, null, "4"));
                                continue;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                if (contactDb.insertContact(new Contact("", displayName, phoneValue, "WORK", null, null, "4")) != -1L)
                                    contacts.add(new Contact("", displayName, phoneValue, "WORK", null, null, "4"));
                                continue;
                        }
                    }
                    phoneCursor.close();
                }
            }
            contactCursor.close();
        }
    }

    /**
     * Runs on the thread started by startSync and does blocking network calls, so it must not run
     * on the main thread.
     */
    @Override
    public final void run() {
        Cursor contactsCursor;
        // The database is created here as well, in case the thread runs before onCreateView has
        // set it.
        if (contactDb == null)
            contactDb = new ChatDatabase(getActivity());
        if (syncMode == 0) {
            ChatDatabase db = contactDb;
            contactsCursor = db.getReadableDatabase()
                    .rawQuery("select * from " + db.contactsTable + " where contact_group='2' or contact_group='3'", null);
        } else if (syncMode == 1)
            contactsCursor = contactDb.getContactsExcludingGroup();
        else
            contactsCursor = null;
        JSONArray contactsArray = new JSONArray();
        if (contactsCursor.moveToFirst())
            do {
                // The table's "id" column is sent as contact_id, and the server's echoed
                // contact_id is passed back to updateContactById to find the same row.
                String contactId = contactsCursor.getString(contactsCursor.getColumnIndex("id"));
                String mobileNo = contactsCursor.getString(contactsCursor.getColumnIndex("contact_mobile_no"));
                String contactGroup = contactsCursor.getString(contactsCursor.getColumnIndex("contact_group"));
                // Group rows are never sent, since their numbers are group ids rather than phone
                // numbers.
                if (!contactGroup.equals("1")) {
                    JSONObject contactObject = new JSONObject();
                    try {
                        contactObject.put("contact_id", contactId);
                        // Each number is URL-encoded inside the JSON before the array is itself
                        // posted as the "contacts" parameter.
                        contactObject.put("user_mobile_no", URLEncoder.encode(mobileNo, "UTF-8"));
                        contactsArray.put(contactObject);
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    } catch (UnsupportedEncodingException unsupportedEncodingException) {
                        unsupportedEncodingException.printStackTrace();
                    }
                }
            } while (contactsCursor.moveToNext());
        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("action", "update_contact");
        requestParams.put("contacts", contactsArray.toString());
        // Blocking POST with action "update_contact"; an empty or null reply skips both the group
        // refresh and the list rebuild.
        String response = ApiClient.post(DateTimeUtil.actsUrl, requestParams);
        if (response != null && response.trim().length() > 0) {
            try {
                JSONObject responseJson = new JSONObject(response);
                // A reply whose "r" is not "1" changes no row.
                JSONArray dataArray = responseJson.getString("r").equals("1") ? responseJson.getJSONArray("data") : new JSONArray();
                for (int i = 0; i < dataArray.length(); ++i) {
                    JSONObject contactObject = dataArray.getJSONObject(i);
                    String contactId = contactObject.getString("contact_id");
                    // A status of "1" marks the number as a registered user; the row is switched
                    // to group "2" with the user's id, status and photo.
                    if (contactObject.getString("contact_status").equals("1")) {
                        JSONObject userDetails = contactObject.getJSONObject("user_details");
                        // The user's state is copied only when that user is in conversation with
                        // this user; otherwise the state is stored as "0".
                        if (userDetails.getString("user_conversation_with").equals(myMobileNo))
                            contactDb.updateContactById(contactId, new Contact
                                    (userDetails.getString("user_id"), "", "", "",
                                            userDetails.getString("user_status"),
                                            userDetails.getString("user_profile_photo"),
                                            "2"), userDetails.getString("user_state"));
                        else {
                            contactDb.updateContactById(contactId, new Contact
                                    (userDetails.getString("user_id"), "", "", "",
                                            userDetails.getString("user_status"),
                                            userDetails.getString("user_profile_photo"),
                                            "2"), "0");
                        }
                    } else
                        contactDb.updateContactById(contactId, new Contact(null, "", "", "OTHER", null, null, "4"), null);
                }
            } catch (JSONException jsonException) {
                // A parse error keeps the rows already updated and still falls through to the
                // group refresh and list rebuild.
                jsonException.printStackTrace();
            }
            // Groups refresh after the contact updates, so the rebuild triggered next shows both.
            loadGroups();
            uiHandler.sendEmptyMessage(0);
        }
    }
}
