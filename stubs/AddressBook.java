/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It answers the two queries the app makes: ContactsContract.Contacts.CONTENT_URI
 * (_id, display_name, has_phone_number) and Phone.CONTENT_URI with "contact_id = ?" (data1 number,
 * data2 type), from rows added with add(name, number, type). Register it with
 * Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class AddressBook extends ContentProvider {

    private static final List<String[]> rows = new ArrayList<>();

    /** Adds a person with one number of the given Phone.TYPE_* type. */
    public static synchronized void add(String name, String number, int type) {
        rows.add(new String[]{"" + (rows.size() + 1), name, number, "" + type});
    }

    public static synchronized void clear() {
        rows.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        synchronized (AddressBook.class) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                for (String[] row : rows)
                    cursor.addRow(new Object[]{row[0], row[1], row[2].isEmpty() ? "0" : "1"});
                return cursor;
            }
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE});
                for (String[] row : rows)
                    if (!row[2].isEmpty() && (selectionArgs == null || row[0].equals(selectionArgs[0])))
                        cursor.addRow(new Object[]{row[0], row[2], row[3]});
                return cursor;
            }
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
