/*
 * Checks the rules that the app's jobs depend on, each test running on the phone that PhoneTest
 * prepares and against its ChatDatabase. Some tests call the database directly. Others set up rows
 * on the server through ApiClient and Phone helpers, start the message or file services, and use
 * waitFor until the local rows change. The rest open screens and click their views. BOB and CARL
 * are the two other users throughout. The time test changes the default zone and restores it
 * before it ends.
 */
package com.quarinia;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.EditText;

import com.quarinia.model.ChatMessage;
import com.quarinia.model.Contact;
import com.quarinia.util.ApiClient;
import com.quarinia.util.DateTimeUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.TimeZone;

import stubs.AddressBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends PhoneTest {
    static final String BOB = "919800000002", CARL = "919800000003";

    /**
     * Builds a text row from a conversation id, sender, receiver and read flag, with every other
     * argument fixed; the text is "t" plus the id, so id "3" gives "t3".
     */
    static ChatMessage message(String conversationId, String from, String to, String read) {
        return new ChatMessage("", conversationId, from, to, "1", "t" + conversationId, "", "1", "1", "1", "", read, "", "0", "0");
    }

    @Test
    public void databaseQueriesAndReceiptUpdates() {
        String me = "919876543210";
        // Four rows: Bob to me unread, Bob to me read, me to Bob unread, and Carl to me unread.
        db.insertConversation(message("1", BOB, me, "0"));
        db.insertConversation(message("2", BOB, me, "1"));
        long mine = db.insertConversation(message("3", me, BOB, "0"));
        db.insertConversation(message("4", CARL, me, "0"));
        // Only the first row counts: the second is read, the third is sent by me and the fourth
        // comes from Carl, so the query filters on both sender and read flag.
        Cursor unread = db.getUnreadConversationsFrom(BOB);
        assertEquals(1, unread.getCount());
        // Recent conversations cover both directions with Bob, so rows one to three count and
        // Carl's does not.
        assertEquals(3, db.getRecentConversations(BOB).getCount());

        // The receipt has a blank sender and receiver; BOB is still the receiver when read back,
        // so the update writes only the receipt fields, here read status 1 and read time 600.
        ChatMessage receipt = new ChatMessage("" + mine, "3", "", "", "", "", "", "1", "", "1", "500", "1", "600", "0", "0");
        db.updateConversationReceipt("" + mine, receipt);
        Cursor row = db.getConversationById("" + mine);
        row.moveToFirst();
        assertEquals("1", row.getString(row.getColumnIndex("conversation_read_status")));
        assertEquals("600", row.getString(row.getColumnIndex("conversation_read_on")));
        assertEquals(BOB, row.getString(row.getColumnIndex("receiver_mobile_no")));

        db.insertContact(new Contact("", "Bob", BOB, "MOBILE", null, null, "2"));
        db.insertContact(new Contact("", "Temp", CARL, "HOME", null, null, "4"));
        db.insertGroup(new Contact("7", "Team", "7", "GROUP", "", "", "1"));
        // A second insert for BOB returns -1 even under another name and type, so the first entry
        // stays.
        assertEquals(-1, db.insertContact(new Contact("", "Bob again", BOB, "HOME", null, null, "4")));
        // Bob and the HOME entry for CARL are the two people; the group row is counted only by
        // getGroups.
        assertEquals(2, db.getContactsExcludingGroup().getCount());
        assertEquals(1, db.getGroups().getCount());
        // Only the entry inserted with the trailing "4" is removed, and Bob's entry with "2"
        // stays.
        db.deleteTemporaryContacts();
        assertFalse(db.hasContact(CARL));
        assertTrue(db.hasContact(BOB));
        assertEquals("Bob", db.getContactName(BOB));
        // With no contact left for CARL, the name lookup falls back to the number itself.
        assertEquals(CARL, db.getContactName(CARL));

        long groupRow = db.insertGroupConversation(message("5", BOB, "7", "0"));
        // The status is stored as the text "40.0" and read back as the integer 40.
        db.updateGroupConversationStatus("" + groupRow, "40.0");
        assertEquals(40, db.getGroupConversationStatus("" + groupRow));
        // Bob's unread message to group 7 counts as unread for me.
        assertEquals(1, db.getUnreadGroupConversations("7", me).getCount());
    }

    @Test
    public void messageServiceAppliesReceiptsPresenceAndGroups() throws Exception {
        String me = com.quarinia.Phone.activate("9876543210", "Asha");
        com.quarinia.Phone.otherUser(BOB, "Bob");
        com.quarinia.Phone.otherUser(CARL, "Carl");
        db.insertContact(new Contact("", "Bob", BOB, "MOBILE", null, null, "2"));
        db.insertContact(new Contact("", "Carl", CARL, "MOBILE", null, null, "2"));
        // Every contact row gets status "2" through a null where clause, so the final checks show
        // which rows the service rewrote.
        android.content.ContentValues typing = new android.content.ContentValues();
        typing.put("contact_current_status", "2");
        db.getWritableDatabase().update(db.contactsTable, typing, null, null);
        com.quarinia.Phone.poll(BOB, "1", me);

        // A real message to Bob is sent through the server so that its issued id can be matched by
        // the server's receipts.
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "send_conversation");
        params.put("sender_mobile_no", me);
        params.put("receiver_mobile_no", BOB);
        params.put("conversation_text", "x");
        params.put("conversation_sent_on", "1");
        String id = new JSONObject(ApiClient.post(DateTimeUtil.actsUrl, params)).getString("conversation_id");
        db.insertConversation(new ChatMessage("", id, me, BOB, "1", "x", "", "1", "1", "0", "", "0", "", "0", "0"));
        // A second local row has the id "other", which the server never issued, so no receipt can
        // reach it.
        db.insertConversation(new ChatMessage("", "other", me, BOB, "1", "y", "", "1", "1", "0", "", "0", "", "0", "0"));
        com.quarinia.Phone.poll(BOB, "1", me);

        // A group made by Bob is stored locally as "Old" and renamed only on the server, so the
        // local name changes only if the service applies group updates.
        String group = com.quarinia.Phone.createGroupAs(BOB, "Old", BOB, me);
        db.insertGroup(new Contact(group, "Old", group, "GROUP", "", "", "1"));
        params = new HashMap<>();
        params.put("action", "update_group_profile");
        params.put("group_id", group);
        params.put("group_name", "New");
        ApiClient.post(DateTimeUtil.actsUrl, params);

        com.quarinia.Phone.startMessageService();
        // The new group name marks a finished pass of the service before its other effects are
        // checked.
        com.quarinia.Phone.waitFor("a pass", () -> "New".equals(db.getContactName(group)));
        Cursor receipt = db.getRecentConversations(BOB);
        // The cursor ends with the row for the issued id, now delivered, and starts with the
        // "other" row, which keeps 0.
        receipt.moveToLast();
        assertEquals("1", receipt.getString(receipt.getColumnIndex("conversation_delivery_status")));
        receipt.moveToFirst();
        assertEquals("0", receipt.getString(receipt.getColumnIndex("conversation_delivery_status")));
        // Bob, polled with "1", ends at 1, while Carl, never polled, goes from the 2 set above to
        // 0.
        assertEquals("1", state(BOB));
        assertEquals("0", state(CARL));
        // The rename changes the existing group row instead of adding a second one.
        assertEquals(1, db.getGroups().getCount());
    }

    /**
     * Reads contact_current_status from the first row for the number, so the contact must exist.
     */
    String state(String number) {
        Cursor cursor = db.getContactByMobile(number);
        cursor.moveToFirst();
        return cursor.getString(cursor.getColumnIndex("contact_current_status"));
    }

    @Test
    public void receivedMediaIsDownloadedOnlyWhenSmallAndAllowed() throws Exception {
        String me = com.quarinia.Phone.activate("9876543210", "Asha");
        com.quarinia.Phone.otherUser(BOB, "Bob");
        File small = com.quarinia.Phone.picture("small.png", 0xff00ff00);
        File big = new File(small.getParentFile(), "big.bin");
        // The larger file is 1048576 zero bytes, one mebibyte.
        java.nio.file.Files.write(big.toPath(), new byte[1048576]);
        com.quarinia.Phone.sendFileAs(BOB, me, "2", big, false);
        // Downloads are switched off before the service starts, so both incoming files are handled
        // with downloads off.
        com.quarinia.Phone.prefs().edit().putBoolean("download_files", false).commit();
        com.quarinia.Phone.sendFileAs(BOB, me, "4", small, false);
        com.quarinia.Phone.startMessageService();
        com.quarinia.Phone.waitFor("both messages", () -> db.getRecentConversations(BOB).getCount() == 2);
        // The sleep and the always-true wait give the running pass time to finish after the rows
        // appear, so any download it started would show before the check.
        Thread.sleep(300);
        com.quarinia.Phone.waitFor("the pass", () -> true);
        // No service was started for either file.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // With downloads on, a third file, the small one, arrives. Each check starts pending
        // services, and the wait ends once three rows exist and the newest has media status 2.
        com.quarinia.Phone.prefs().edit().putBoolean("download_files", true).commit();
        com.quarinia.Phone.sendFileAs(BOB, me, "4", small, false);
        com.quarinia.Phone.waitFor("the download", () -> {
            com.quarinia.Phone.startServices();
            Cursor newest = db.getRecentConversations(BOB);
            newest.moveToFirst();
            boolean done = newest.getCount() == 3 && newest.getString(newest.getColumnIndex("conversation_media_status")).equals("2");
            newest.close();
            return done;
        });
        // The received copy must be as long as the sent picture.
        assertEquals(small.length(), new File(android.os.Environment.getExternalStorageDirectory(), "QuariNia/media/received/small.png").length());
    }

    @Test
    public void mediaStatusFailsToZeroAndDownloadProgressIsKeptInTheStatusColumn() throws Exception {
        String me = com.quarinia.Phone.activate("9876543210", "Asha");
        // The sent-file rows below name files in this media folder.
        File media = new File(android.os.Environment.getExternalStorageDirectory(), "QuariNia/media");
        media.mkdirs();
        java.nio.file.Files.write(new File(media, "a.txt").toPath(), new byte[]{1, 2, 3});
        // The receiver 919800000009 is never registered with otherUser, and gone.txt is never
        // written, so both uploads end with media status 0.
        long up = db.insertConversation(new ChatMessage("", "", me, "919800000009", "2", "", "a.txt", "0", "1", "0", "", "0", "", "1", "0"));
        long gone = db.insertConversation(new ChatMessage("", "", me, "919800000009", "2", "", "gone.txt", "0", "1", "0", "", "0", "", "1", "0"));
        // Each upload gets its row id and the single-chat flag.
        for (long row : new long[]{up, gone})
            RuntimeEnvironment.getApplication().startService(new android.content.Intent(RuntimeEnvironment.getApplication(), UploadFileService.class)
                    .putExtra("id", "" + row).putExtra("conversation_group", "single"));
        com.quarinia.Phone.startServices();
        com.quarinia.Phone.waitFor("the refused and the missing upload",
                () -> db.getConversationMediaStatus("" + up).equals("0") && db.getConversationMediaStatus("" + gone).equals("0"));

        com.quarinia.Phone.otherUser(BOB, "Bob");
        // A file name with non-ASCII letters still uploads to status 2 when sent to a registered
        // receiver.
        java.nio.file.Files.write(new File(media, "notes.\u00e9t\u00e9").toPath(), new byte[]{4, 5});
        long named = db.insertConversation(new ChatMessage("", "", me, BOB, "2", "", "notes.\u00e9t\u00e9", "0", "1", "0", "", "0", "", "1", "0"));
        RuntimeEnvironment.getApplication().startService(new android.content.Intent(RuntimeEnvironment.getApplication(), UploadFileService.class)
                .putExtra("id", "" + named).putExtra("conversation_group", "single"));
        com.quarinia.Phone.startServices();
        com.quarinia.Phone.waitFor("the upload of a non-ASCII name", () -> db.getConversationMediaStatus("" + named).equals("2"));
        File sent = new File(media, "b.bin");
        java.nio.file.Files.write(sent.toPath(), new byte[30000]);
        // Bob's server copy of a 30000-byte file; the local row reuses its id so that the download
        // can find it.
        String id = com.quarinia.Phone.sendFileAs(BOB, me, "2", sent, false);
        long down = db.insertConversation(new ChatMessage("", id, BOB, me, "2", "", "b.bin", "1", "1", "1", "", "0", "", "0", "30000"));
        // A partial progress of 55.0 is stored first. After the download the status column is back
        // to 0 and the media status is 2.
        db.updateConversationStatus("" + down, "55.0");
        android.content.Intent download = new android.content.Intent(RuntimeEnvironment.getApplication(), DownloadFileService.class);
        download.putExtra("id", "" + down);
        RuntimeEnvironment.getApplication().startService(download);
        com.quarinia.Phone.startServices();
        com.quarinia.Phone.waitFor("the download", () -> db.getConversationMediaStatus("" + down).equals("2"));
        assertEquals(0, db.getConversationStatus("" + down));
        // The download lands in received/ with all 30000 bytes.
        assertEquals(30000, new File(media, "received/b.bin").length());
    }

    @Test
    public void aNumberTheServerRefusesShowsItsReason() {
        // The dashed number is refused, the server's reason is shown as a toast, and no next
        // screen opens.
        Activity check = com.quarinia.Phone.open(CheckMobileNoActivity.class);
        ((EditText) check.findViewById(R.id.etMobileNo)).setText("98765-4321");
        check.findViewById(R.id.btnProceed).performClick();
        com.quarinia.Phone.waitFor("the answer", () -> "Enter a valid mobile number".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(check).getNextStartedActivity());
    }

    @Test
    public void contactsScreenShowsOneActionPerModeAndLeavesMembersOut() {
        db.insertContact(new Contact("", "Bob", BOB, "MOBILE", null, null, "2"));
        db.insertContact(new Contact("", "Carl", CARL, "MOBILE", null, null, "2"));
        db.insertContact(new Contact("", "Inv", "919800000007", "HOME", null, null, "4"));
        db.insertGroup(new Contact("7", "Team", "7", "GROUP", "", "", "1"));
        android.content.ContentValues member = new android.content.ContentValues();
        member.put("group_id", "7");
        member.put("contact_mobile_no", CARL);
        // Carl becomes a member of group 7 through a direct insert into the member table.
        db.getWritableDatabase().insert(db.groupContactsTable, null, member);

        // The three modes are creating a group, adding users to group 7, and plain sending; each
        // index pairs with one menu item and an expected row count.
        String[][] modes = {{"group", null}, {"add_users", "7"}, {null, null}};
        int[] shown = {R.id.action_create_group, R.id.action_add_users, R.id.action_send};
        // Adding users shows one row, leaving out the group member Carl; the other two modes show
        // two rows.
        int[] rows = {2, 1, 2};
        for (int i = 0; i < modes.length; i++) {
            android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), ContactsActivity.class);
            intent.putExtra("action", modes[i][0]).putExtra("group_id", modes[i][1]);
            ContactsActivity contacts = (ContactsActivity) com.quarinia.Phone.open(intent);
            assertEquals(rows[i], contacts.contactList.getCount());
            // Checking the first row opens the selection action mode, which is read through the
            // list's private field.
            contacts.contactList.setItemChecked(0, true);
            ActionMode mode = ReflectionHelpers.getField(contacts.contactList, "mChoiceActionMode");
            Menu menu = mode.getMenu();
            // Only the menu item for the current mode is visible.
            for (int id : shown)
                assertEquals(id == shown[i], menu.findItem(id).isVisible());
        }
    }

    @Test
    public void theDashboardImportNormalisesNumbersAndKeepsFiveTypes() {
        // With own number and country code set, a local number gains 91 in front, so "9800000006"
        // is stored as 919800000006.
        com.quarinia.Phone.prefs().edit().putString("my_mobile_no", "919876543210").putString("my_country_code", "91").commit();
        // The own number, written with a space, normalises to 919876543210 and is not imported.
        AddressBook.add("Me", "98765 43210", Phone.TYPE_MOBILE);
        // "+1 555 0100" becomes 15550100: the plus sign and spaces are dropped and no 91 is added.
        AddressBook.add("Abroad", "+1 555 0100", Phone.TYPE_WORK_MOBILE);
        AddressBook.add("Other", "9800000006", Phone.TYPE_OTHER);
        // The pager entry is not kept.
        AddressBook.add("Pager", "9800000008", Phone.TYPE_PAGER);
        DashboardActivity dashboard = (DashboardActivity) com.quarinia.Phone.open(DashboardActivity.class);
        assertFalse(db.hasContact("919876543210"));
        assertEquals("4", AccountJobsTest.group(db, "15550100"));
        assertEquals("4", AccountJobsTest.group(db, "919800000006"));
        assertFalse(db.hasContact("919800000008"));
        // The two imported numbers are the adapter's rows.
        assertEquals(2, dashboard.contactsFragment.contactAdapter.getCount());
    }

    @Test
    public void timesAreShownAtUtcPlusFiveThirtyInTwelveHours() {
        // Times are shown at UTC+5:30 on a twelve-hour clock: 0 gives 05:30 AM, and 12 hours gives
        // 17:30, shown as 05:30 PM.
        assertEquals("05:30 AM", DateTimeUtil.formatTime("0"));
        assertEquals("05:30 PM", DateTimeUtil.formatTime("" + 12 * 3600000L));
        // 18:59 UTC plus 5:30 passes midnight to 00:29, shown as 12:29 AM; 6:30 UTC gives noon,
        // 12:00 PM.
        assertEquals("12:29 AM", DateTimeUtil.formatTime("" + (19 * 3600000L - 60000)));
        assertEquals("12:00 PM", DateTimeUtil.formatTime("" + (6 * 3600000L + 1800000)));
        // formatDate follows the default zone, so the zone is pinned to UTC here and restored in
        // finally, keeping later tests on the original zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("January 1, 1970", new DateTimeUtil().formatDate("0"));
            assertEquals("March 4, 2021", new DateTimeUtil().formatDate("1614816000000"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
