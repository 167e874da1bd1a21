/*
 * Copies phone numbers from the device address book into the local contact table each time this
 * broadcast arrives. Nothing happens until the user's own number has been stored in preferences. A
 * new thread then clears temporary contacts, normalizes each number with the stored country code,
 * and inserts one row per accepted number, labelled by its phone type.
 */
package com.quarinia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.quarinia.model.Contact;
import com.quarinia.util.ChatDatabase;

import java.util.ArrayList;

public class ContactReceiver extends BroadcastReceiver {
    String myMobileNo;
    String countryCode;
    ChatDatabase dbHelper;
    SharedPreferences prefs;
    /**
     * Checked before each insert to skip numbers already taken.
     */
    ArrayList<String> importedNumbers = new ArrayList<>();

    @Override
    public void onReceive(final Context context, Intent intent) {
        prefs = context.getSharedPreferences("chattingApp", Context.MODE_PRIVATE);
        dbHelper = new ChatDatabase(context);
        myMobileNo = prefs.getString("my_mobile_no", "0000000000");
        countryCode = prefs.getString("my_country_code", "");

        // The stored default means the user's own number is unknown, so there is nothing to
        // compare against and no import runs.
        if (myMobileNo.equals("0000000000")) {
            return;
        }
        // The address-book queries and inserts run on a separate thread, so onReceive returns
        // without waiting for them.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String contactMobileNo = "", contactName = "";
                Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                // Temporary contacts are deleted only when the address book has at least one
                // entry; an empty book leaves the existing rows in place.
                if (cursor.getCount() > 0) {
                    dbHelper.deleteTemporaryContacts();
                    while (cursor.moveToNext()) {
                        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        // HAS_PHONE_NUMBER is read as text and parsed; contacts without a number
                        // skip the phone query.
                        if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            Cursor phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{contactId},
                                    null);
                            while (phoneCursor.moveToNext()) {
                                int phoneType = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                contactMobileNo = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // A number without "+" gets the country code prefixed. Then "+"
                                // and all whitespace are removed, while dashes and brackets stay.
                                // With code "91", "98765 43210" becomes "919876543210", and so
                                // does "+91 98765 43210".
                                contactMobileNo = !contactMobileNo.contains("+") ? countryCode + contactMobileNo : contactMobileNo;
                                contactMobileNo = contactMobileNo.replace("+", "");
                                contactMobileNo = contactMobileNo.replaceAll("\\s", "");
                                // Numbers shorter than 10 characters are never skipped. Longer
                                // ones are skipped when they equal the user's own number or
                                // already appear in importedNumbers.
                                if (contactMobileNo.length() >= 10 && (myMobileNo.equals(contactMobileNo) || importedNumbers.lastIndexOf(contactMobileNo) != -1))
                                    continue;
                                // Only these five phone types are inserted. Numbers of any other
                                // type are dropped without a row.
                                switch (phoneType) {
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                        dbHelper.insertContact(new Contact("", contactName, contactMobileNo, "HOME", null, null, "4"));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                        dbHelper.insertContact(new Contact("", contactName, contactMobileNo, "MOBILE", null, null, "4"));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                        dbHelper.insertContact(new Contact("", contactName, contactMobileNo, "WORK", null, null, "4"));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                        dbHelper.insertContact(new Contact("", contactName, contactMobileNo, "OTHER", null, null, "4"));
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                        dbHelper.insertContact(new Contact("", contactName, contactMobileNo, "WORK MOBILE", null, null, "4"));
                                        break;
                                }
                            }
                            phoneCursor.close();
                        }
                    }
                }
                cursor.close();
            }
        });
        if (!myMobileNo.equals("0000000000"))
            thread.start();
    }
}
