/*
 * Robolectric tests of the account path: which screen the first screens start given the stored
 * preferences, mobile number checks, profile completion, and the first load that imports the
 * address book. Each test drives real activities through the Phone helper. It then checks started
 * intents, preferences, the local database and, through ApiClient, the server's own records.
 */
package com.quarinia;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.TextView;

import com.quarinia.util.ApiClient;
import com.quarinia.util.ChatDatabase;
import com.quarinia.util.DateTimeUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.AddressBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-4: start, register the number, complete the profile, first load. */
public class AccountJobsTest extends PhoneTest {

    @Test
    public void startWithNothingStoredOpensTheMobileNumberScreen() {
        // The splash only starts the next screen; opening that intent shows the number screen with
        // +91 as the preset country code.
        Activity splash = com.quarinia.Phone.open(SplashActivity.class);
        Activity next = com.quarinia.Phone.open(com.quarinia.Phone.nextStarted(splash));
        assertTrue(next instanceof CheckMobileNoActivity);
        assertEquals("+91", ((TextView) next.findViewById(R.id.tvCountryCode)).getText().toString());
    }

    @Test
    public void startWithAnActivatedAccountOpensTheDashboardThroughLoading() {
        // A stored activation flag alone makes the number screen skip ahead to loading, which then
        // starts the dashboard.
        com.quarinia.Phone.prefs().edit().putBoolean("user_activated", true).commit();
        Activity check = com.quarinia.Phone.open(CheckMobileNoActivity.class);
        Activity loading = com.quarinia.Phone.open(com.quarinia.Phone.nextStarted(check));
        assertTrue(loading instanceof LoadingActivity);
        assertEquals(DashboardActivity.class.getName(),
                com.quarinia.Phone.nextStarted(loading).getComponent().getClassName());
    }

    @Test
    public void registeringTheNumberOpensTheProfileScreenWithTheServersUserId() throws Exception {
        Activity check = com.quarinia.Phone.open(CheckMobileNoActivity.class);
        ((EditText) check.findViewById(R.id.etMobileNo)).setText("9876543210");
        check.findViewById(R.id.btnProceed).performClick();
        Intent next = com.quarinia.Phone.nextStarted(check);
        assertEquals(GetProfileDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The user id is read back from the server for the same number with country code 91 in
        // front, so the extra passed on must be the server's own id.
        String userId = new JSONObject(ApiClient.get(DateTimeUtil.actsQueryUrl
                + "action=check_mobile&user_mobile_no=919876543210")).getString("user_id");
        assertEquals(userId, next.getStringExtra("user_id"));
        // The full number with its country code is kept both in preferences and in the local
        // database.
        assertEquals("919876543210", com.quarinia.Phone.prefs().getString("my_mobile_no", null));
        assertEquals("919876543210", new ChatDatabase(check).getMyMobileNo());
    }

    @Test
    public void registeringAShortNumberOrWithoutSimCountryIsRefused() {
        Activity check = com.quarinia.Phone.open(CheckMobileNoActivity.class);
        EditText number = check.findViewById(R.id.etMobileNo);
        number.setText("98765");
        check.findViewById(R.id.btnProceed).performClick();
        assertEquals("Enter Valid Mobile No", number.getError().toString());

        ((TextView) check.findViewById(R.id.tvCountryCode)).setText("");
        number.setText("9876543210");
        check.findViewById(R.id.btnProceed).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Country code not found"));
        assertNull(shadowOf(check).getNextStartedActivity());
    }

    @Test
    public void completingTheProfileActivatesTheAccountAndRestartsAtTheSplash() throws Exception {
        // Phone.activate goes through registration and the profile step and returns the stored
        // number; the server must then hold the entered name.
        String number = com.quarinia.Phone.activate("9876543210", "Asha");
        assertTrue(com.quarinia.Phone.prefs().getBoolean("user_activated", false));
        String userId = com.quarinia.Phone.prefs().getString("user_id", null);
        JSONObject profile = new JSONObject(ApiClient.get(DateTimeUtil.actsQueryUrl + "action=get_profile&user_id=" + userId));
        assertEquals("Asha", profile.getJSONObject("data").getString("user_name"));
        assertEquals("919876543210", number);
    }

    @Test
    public void completingTheProfileWithoutANameIsRefused() {
        Activity details = com.quarinia.Phone.open(GetProfileDetailsActivity.class, "user_id", "1");
        // Pressing proceed with the name left empty sets an error on the name field.
        details.findViewById(R.id.btnProceed).performClick();
        assertEquals("Enter name", ((EditText) details.findViewById(R.id.etProfileName)).getError().toString());
    }

    @Test
    public void firstLoadImportsTheAddressBookAndMarksRegisteredContacts() throws Exception {
        // Bob is registered on the server and Carl is not, and numbers written with spaces or +91
        // are stored as 91 plus ten digits. After the load the local group is 2 for Bob and 4 for
        // Carl, and the fax number is not imported at all.
        com.quarinia.Phone.otherUser("919800000002", "Bob");
        AddressBook.add("Bob", "98000 00002", Phone.TYPE_MOBILE);
        AddressBook.add("Carl", "+91 9800000003", Phone.TYPE_HOME);
        AddressBook.add("Fax", "9800000004", Phone.TYPE_FAX_WORK);
        com.quarinia.Phone.prefs().edit().putString("my_mobile_no", "919876543210").putString("my_country_code", "91").commit();

        Activity loading = com.quarinia.Phone.open(LoadingActivity.class);
        assertEquals(DashboardActivity.class.getName(), com.quarinia.Phone.nextStarted(loading).getComponent().getClassName());
        ChatDatabase db = new ChatDatabase(loading);
        assertEquals("2", group(db, "919800000002"));
        assertEquals("4", group(db, "919800000003"));
        assertEquals(null, group(db, "919800000004"));
    }

    @Test
    public void firstLoadWithoutContactsPermissionClosesTheScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        Activity loading = com.quarinia.Phone.open(LoadingActivity.class);
        // The screen asks for the contacts permission with request code 100; answering -1,
        // PERMISSION_DENIED, shows a toast and finishes the screen.
        assertEquals(100, shadowOf(loading).getLastRequestedPermission().requestCode);
        loading.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{-1});
        assertEquals("Could not proceed, Permission denied!", ShadowToast.getTextOfLatestToast());
        assertTrue(loading.isFinishing());
    }

    /**
     * Reads contact_group from the first row for the number, or returns null when the contact was
     * never stored.
     */
    static String group(ChatDatabase db, String mobileNo) {
        Cursor cursor = db.getContactByMobile(mobileNo);
        String group = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("contact_group")) : null;
        cursor.close();
        return group;
    }
}
