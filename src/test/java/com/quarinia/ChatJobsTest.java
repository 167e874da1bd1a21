/*
 * Robolectric tests of one-to-one chat between this phone, registered as Asha, and Bob, whose side
 * is played by direct server calls through Phone.sendAs, Phone.poll and ApiClient. Each test opens
 * real activities over the shared database db and starts the app's services through Phone when
 * polling is needed. Phone.waitFor waits for work done on other threads. The tests check message
 * rows, statuses, notifications, files under QuariNia on external storage, and the intents the
 * screens start.
 */
package com.quarinia;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.quarinia.model.ChatMessage;
import com.quarinia.model.Contact;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9-17: one-to-one chat. The other phone is the same server driven through the app's requests. */
public class ChatJobsTest extends PhoneTest {
    /**
     * Bob's full number with country code, the form used by the server and by local rows.
     */
    static final String BOB = "919800000002";
    /**
     * This phone's own number, as returned by Phone.activate in setUp.
     */
    String me;

    @Before
    public void setUp() throws Exception {
        me = Phone.activate("9876543210", "Asha");
        Phone.otherUser(BOB, "Bob");
        // Bob is stored as a local contact so the chat and profile screens can show his name and
        // the status Busy.
        db.insertContact(new Contact("2", "Bob", BOB, "MOBILE", "Busy", "", "2"));
    }

    ChatActivity openChat() {
        return (ChatActivity) Phone.open(ChatActivity.class, "target_mobile_no", BOB, "target_name", "Bob");
    }

    /**
     * Builds a fresh row view for the position and reads its status label, such as Wait, Sent,
     * Delivered or Read.
     */
    static String status(ChatActivity chat, int position) {
        View row = chat.messageAdapter.getView(position, null, chat.messageList);
        return ((TextView) row.findViewById(R.id.textViewChatStatus)).getText().toString();
    }

    /**
     * Finds the entry with the given conversation_id in one array of a poll answer, or returns
     * null if none matches.
     */
    static JSONObject entry(JSONObject poll, String key, String id) throws Exception {
        JSONArray data = poll.getJSONArray(key);
        for (int i = 0; i < data.length(); i++)
            if (data.getJSONObject(i).getString("conversation_id").equals(id))
                return data.getJSONObject(i);
        return null;
    }

    @Test
    public void sentTextGoesFromWaitToSentDeliveredAndRead() throws Exception {
        ChatActivity chat = openChat();
        chat.messageInput.setText("Hi there & you?");
        chat.sendButton.performClick();
        // Before any service runs, the message exists only locally and shows Wait.
        assertEquals("Wait", status(chat, 0));

        Phone.startMessageService();
        Phone.waitFor("Sent", () -> status(chat, 0).equals("Sent"));
        Cursor row = db.getConversationById(chat.messageAdapter.getItem(0).id);
        row.moveToFirst();
        // Column 1 holds the value that is matched against the server's conversation_id.
        String id = row.getString(1);
        // Bob's poll must carry the exact text, ampersand included, which shows that form encoding
        // kept it intact.
        JSONObject received = entry(Phone.poll(BOB, "1", me), "data", id);
        assertEquals("Hi there & you?", received.getString("conversation_text"));
        Phone.waitFor("Delivered", () -> status(chat, 0).equals("Delivered"));

        // Bob's read receipt is posted straight to the server with the current time, and the chat
        // row must then turn to Read.
        java.util.HashMap<String, String> read = new java.util.HashMap<>();
        read.put("action", "send_read_conversations");
        read.put("conversation_id", id);
        read.put("conversation_read_on", "" + System.currentTimeMillis());
        com.quarinia.util.ApiClient.post(com.quarinia.util.DateTimeUtil.actsUrl, read);
        Phone.waitFor("Read", () -> status(chat, 0).equals("Read"));
    }

    @Test
    public void receivedTextsAreStoredOnceNotifiedListedAndReadOnOpening() throws Exception {
        String first = Phone.sendAs(BOB, me, "Hello", false);
        Phone.sendAs(BOB, me, "Are you there?", false);
        Phone.startMessageService();
        // After the service starts, idling the main looper must take under 500 ms, so the
        // service's polling work cannot run on the main thread.
        Thread.sleep(200);
        long before = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the start holds the main thread", System.currentTimeMillis() - before < 500);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Phone.waitFor("the notification", () -> shadowOf(notifications).getNotification(0) != null);
        Notification notification = shadowOf(notifications).getNotification(0);
        // Two unread messages from Bob give one notification showing a count of 2 and, by default,
        // vibration.
        assertEquals("2 Unread Messages", shadowOf(notification).getContentText().toString());
        assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults & Notification.DEFAULT_VIBRATE);
        // Tapping the vibration switch in general settings makes the next notification, a new
        // object for the third message, come without DEFAULT_VIBRATE.
        Phone.open(GeneralSettingsActivity.class).findViewById(R.id.swVibration).performClick();
        Phone.sendAs(BOB, me, "Still there?", false);
        Phone.waitFor("the quiet notification", () -> shadowOf(notifications).getNotification(0) != notification);
        assertEquals(0, shadowOf(notifications).getNotification(0).defaults & Notification.DEFAULT_VIBRATE);
        Cursor rows = db.getRecentConversations(BOB);
        // Repeated polls must store each message once: three messages give three rows.
        assertEquals(3, rows.getCount());
        rows.close();

        DashboardActivity dashboard = (DashboardActivity) Phone.open(DashboardActivity.class);
        // The chats tab shows one line for Bob, with the last text and all three messages unread.
        Phone.waitFor("the chats tab", () -> dashboard.chatsFragment.adapter.getCount() == 1);
        assertEquals("Still there?", dashboard.chatsFragment.adapter.getItem(0).lastMessage);
        assertEquals(3, dashboard.chatsFragment.adapter.getItem(0).unreadCount);

        ChatActivity chat = openChat();
        Phone.waitFor("the messages", () -> chat.messageAdapter.getCount() == 3);
        // Opening the chat marks Bob's messages read, so Bob's later poll reports read status 1
        // for the first one.
        Phone.waitFor("the read receipt", () -> {
            try {
                JSONObject receipt = entry(Phone.poll(BOB, "0", ""), "data", first);
                return receipt != null && receipt.getString("conversation_read_status").equals("1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // Once the services are destroyed, polling must stop: a message sent afterwards is not
        // stored, and the count stays at 3.
        for (android.app.Service service : Phone.services)
            service.onDestroy();
        Thread.sleep(1500);
        Phone.sendAs(BOB, me, "Gone", false);
        Thread.sleep(1500);
        assertEquals(3, db.getRecentConversations(BOB).getCount());
    }

    /**
     * Media state of a local row as a number, parsed from the database's string.
     */
    int mediaStatus(String id) {
        return Integer.parseInt(db.getConversationMediaStatus(id));
    }

    @Test
    public void sentMediaIsCopiedUploadedAndCanBeCancelledAndRetried() throws Exception {
        // A picked picture becomes a type 4 message whose media is copied byte for byte into
        // QuariNia/media under the row's media name.
        File picked = Phone.picture("pick.png", Color.RED);
        ChatActivity chat = openChat();
        chat.attachImageView.performClick();
        Phone.pick(chat, picked);
        ChatMessage row = chat.messageAdapter.getItem(0);
        assertEquals("4", row.conversationType);
        File copy = new File(Environment.getExternalStorageDirectory(), "QuariNia/media/" + row.media);
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));

        // A new upload starts at media state 1; tapping the row sets it to 0 both in the database
        // and in the adapter.
        assertEquals("1", row.mediaStatus);
        shadowOf(chat.messageList).performItemClick(0);
        assertEquals(0, mediaStatus(row.id));
        // Takes the service start queued by that first tap off Robolectric's list of started
        // services.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Phone.waitFor("the row's state", () -> chat.messageAdapter.getItem(0).mediaStatus.equals("0"));

        // A second tap retries the upload. Once it ends with state 2, Bob's poll lists the same
        // media name and a size equal to the picked file's length.
        shadowOf(chat.messageList).performItemClick(0);
        Phone.startServices();
        Phone.waitFor("the upload", () -> mediaStatus(row.id) == 2);
        Cursor stored = db.getConversationById(row.id);
        stored.moveToFirst();
        JSONObject received = entry(Phone.poll(BOB, "0", ""), "data", stored.getString(1));
        assertEquals(row.media, received.getString("conversation_media"));
        assertEquals("" + picked.length(), received.getString("conversation_media_size"));

        // A file with no extension is still accepted and adds a second message.
        File bare = new File(Environment.getExternalStorageDirectory(), "memo");
        Files.write(bare.toPath(), new byte[]{1, 2});
        chat.attachFileView.performClick();
        Phone.pick(chat, bare);
        assertEquals(2, chat.messageAdapter.getCount());
    }

    @Test
    public void receivedMediaIsDownloadedShownAndOpensFullView() throws Exception {
        File sent = Phone.picture("bob.png", Color.BLUE);
        // Bob sends a picture as a type 4 message, which the app must store, download once
        // services run, and show as a thumbnail.
        Phone.sendFileAs(BOB, me, "4", sent, false);
        ChatActivity chat = openChat();
        Phone.startMessageService();
        Phone.waitFor("the message", () -> chat.messageAdapter.getCount() == 1);
        String id = chat.messageAdapter.getItem(0).id;
        // Each check starts the queued services again, until the row's media state is 2.
        Phone.waitFor("the download", () -> {
            Phone.startServices();
            return mediaStatus(id) == 2;
        });
        // The download lands under QuariNia/media/received with the sender's file name and the
        // same bytes.
        File received = new File(Environment.getExternalStorageDirectory(), "QuariNia/media/received/bob.png");
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received.toPath()));
        // The adapter item must first show state 2; only then is a freshly built row checked for a
        // visible image that has a drawable.
        Phone.waitFor("the thumbnail", () -> {
            if (!chat.messageAdapter.getItem(0).mediaStatus.equals("2"))
                return false;
            View rowView = chat.messageAdapter.getView(0, null, chat.messageList);
            return rowView.findViewById(R.id.imageViewChatImage).getVisibility() == View.VISIBLE
                    && ((ImageView) rowView.findViewById(R.id.imageViewChatImage)).getDrawable() != null;
        });

        shadowOf(chat.messageList).performItemClick(0);
        Activity full = Phone.open(Phone.nextStarted(chat));
        assertTrue(full instanceof ChatMediaFullViewActivity);
        assertEquals(View.VISIBLE, full.findViewById(R.id.ivConversationMedia).getVisibility());
        // Share starts an intent that wraps, as EXTRA_INTENT, another intent carrying the received
        // file's Uri as EXTRA_STREAM.
        full.onOptionsItemSelected(((Toolbar) full.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share));
        Intent share = Phone.nextStarted(full).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(received), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aDocumentOpensInItsViewer() throws Exception {
        File media = new File(Environment.getExternalStorageDirectory(), "QuariNia/media");
        media.mkdirs();
        Files.write(new File(media, "notes.pdf").toPath(), new byte[]{1, 2, 3});
        // A document row for notes.pdf is stored directly; the full view opens it at once with
        // ACTION_VIEW typed application/pdf.
        String id = "" + db.insertConversation(new ChatMessage("", "5", me, BOB, "2", "", "notes.pdf", "1",
                "" + System.currentTimeMillis(), "1", "", "0", "", "2", "3"));
        Activity full = Phone.open(ChatMediaFullViewActivity.class, "id", id);
        Intent view = Phone.nextStarted(full);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        Files.write(new File(media, "readme").toPath(), new byte[]{4});
        // A file named readme has no extension and still opens with ACTION_VIEW.
        String plain = "" + db.insertConversation(new ChatMessage("", "6", me, BOB, "2", "", "readme", "1",
                "" + System.currentTimeMillis(), "1", "", "0", "", "2", "1"));
        assertEquals(Intent.ACTION_VIEW, Phone.nextStarted(Phone.open(ChatMediaFullViewActivity.class, "id", plain)).getAction());
        // With external storage unmounted, the share item is refused and onOptionsItemSelected
        // returns false.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Activity empty = Phone.open(ChatMediaFullViewActivity.class, "id", plain);
        assertTrue(!empty.onOptionsItemSelected(((Toolbar) empty.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share)));
    }

    ChatActivity openChatWithHistory() {
        // Two stored messages, Asha's and then Bob's reply, with send, delivery and read times a
        // second apart ending now, so the list opens with two rows.
        long now = System.currentTimeMillis();
        db.insertConversation(new ChatMessage("", "21", me, BOB, "1", "Lunch at one?", "", "1", "" + (now - 5000),
                "1", "" + (now - 4000), "1", "" + (now - 3000), "0", "0"));
        db.insertConversation(new ChatMessage("", "22", BOB, me, "1", "Sure", "", "1", "" + (now - 2000),
                "1", "" + (now - 1000), "1", "" + now, "0", "0"));
        ChatActivity chat = openChat();
        Phone.waitFor("the history", () -> chat.messageAdapter.getCount() == 2);
        return chat;
    }

    @Test
    public void messageActionsDeleteCopyInfoAndForward() throws Exception {
        // Carl is the target at contact list position 1 for the forward and the share below.
        db.insertContact(new Contact("3", "Carl", "919800000003", "MOBILE", "", "", "2"));
        ChatActivity chat = openChatWithHistory();

        // Selecting both messages and copying joins their texts with a newline in one clip.
        Phone.longPressAndTap(chat.messageList, R.id.copy, 0, 1);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Lunch at one?\nSure", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Message copied", ShadowToast.getTextOfLatestToast());

        // Info on Asha's message opens a screen with its text and a formatted read time that
        // contains a colon.
        Phone.longPressAndTap(chat.messageList, R.id.info, 0);
        Activity info = Phone.open(Phone.nextStarted(chat));
        assertEquals("Lunch at one?", ((TextView) info.findViewById(R.id.tvText)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.tvReadOn)).getText().toString().contains(":"));

        // Forwarding Bob's reply to Carl stores it as a new message to Carl's number.
        Phone.longPressAndTap(chat.messageList, R.id.forward, 1);
        ContactsActivity contacts = (ContactsActivity) Phone.open(Phone.nextStarted(chat));
        Phone.longPressAndTap(contacts.contactList, R.id.action_send, 1);
        assertEquals("Message Forwarded", ShadowToast.getTextOfLatestToast());
        Cursor forwarded = db.getRecentConversations("919800000003");
        assertTrue(forwarded.moveToFirst());
        assertEquals("Sure", forwarded.getString(forwarded.getColumnIndex("conversation_text")));

        File shared = new File(Environment.getExternalStorageDirectory(), "scan");
        Files.write(shared.toPath(), new byte[]{7, 7});
        // A share from another app arrives as EXTRA_STREAM, and sending it to Carl adds a second
        // row for him.
        Intent share = new Intent(RuntimeEnvironment.getApplication(), ContactsActivity.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        ContactsActivity sharing = (ContactsActivity) Phone.open(share);
        Phone.longPressAndTap(sharing.contactList, R.id.action_send, 1);
        assertEquals("Message Forwarded", ShadowToast.getTextOfLatestToast());
        Cursor sharedRows = db.getRecentConversations("919800000003");
        assertEquals(2, sharedRows.getCount());

        // Deleting the first message needs the confirm dialog and leaves only Bob's reply.
        Phone.longPressAndTap(chat.messageList, R.id.delete, 0);
        Phone.confirm();
        assertEquals("Chat deleted", ShadowToast.getTextOfLatestToast());
        Cursor left = db.getRecentConversations(BOB);
        assertEquals(1, left.getCount());
    }

    @Test
    public void chatMenuAndEmoji() throws Exception {
        ChatActivity chat = openChatWithHistory();
        Menu menu = ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu();
        // Details opens the contact profile with Bob's number, and call starts a tel: intent with
        // the same number.
        chat.onOptionsItemSelected(menu.findItem(R.id.action_details));
        Intent profile = Phone.nextStarted(chat);
        assertEquals(ContactProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(BOB, profile.getStringExtra("target_mobile_no"));

        chat.onOptionsItemSelected(menu.findItem(R.id.action_call));
        assertEquals("tel:" + BOB, Phone.nextStarted(chat).getDataString());

        chat.onOptionsItemSelected(menu.findItem(R.id.action_upload));
        assertEquals(View.VISIBLE, chat.attachmentLayout.getVisibility());

        // The picked wallpaper is copied to QuariNia/background/background.jpg and shown behind
        // the chat; Phone.pick reports 10 for this pick.
        chat.onOptionsItemSelected(menu.findItem(R.id.action_chat_background));
        File wallpaper = Phone.picture("wall.png", Color.GREEN);
        assertEquals(10, Phone.pick(chat, wallpaper));
        File background = new File(Environment.getExternalStorageDirectory(), "QuariNia/background/background.jpg");
        assertArrayEquals(Files.readAllBytes(wallpaper.toPath()), Files.readAllBytes(background.toPath()));
        assertTrue(chat.backgroundView.getDrawable() != null);

        // The emoji toggle shows the grid, and tapping its first cell appends that code point, as
        // UTF-16 text, to the input.
        chat.emojiToggle.performClick();
        assertEquals(View.VISIBLE, chat.emojiGrid.getVisibility());
        chat.messageInput.setText("Hi ");
        shadowOf(chat.emojiGrid).performItemClick(0);
        assertEquals("Hi " + new String(Character.toChars(chat.emojiAdapter.getItem(0))), chat.messageInput.getText().toString());

        // Clearing the chat, after confirming, removes all of Bob's rows and closes the screen.
        chat.onOptionsItemSelected(menu.findItem(R.id.action_clear_chat));
        Phone.confirm();
        assertEquals(0, db.getRecentConversations(BOB).getCount());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void contactProfileShowsTheContactSharedMediaAndCommonGroups() throws Exception {
        // Two groups are created, Club without a profile photo, and each gets Bob as a member
        // through direct inserts into the group contacts table.
        db.insertGroup(new Contact("1", "Team", "1", "GROUP", "", "", "1"));
        db.insertGroup(new Contact("2", "Club", "2", "GROUP", "", null, "1"));
        android.content.ContentValues member = new android.content.ContentValues();
        member.put("group_id", "1");
        member.put("contact_name", "Bob");
        member.put("contact_mobile_no", BOB);
        db.getWritableDatabase().insert(db.groupContactsTable, null, member);
        member.put("group_id", "2");
        db.getWritableDatabase().insert(db.groupContactsTable, null, member);
        File media = new File(Environment.getExternalStorageDirectory(), "QuariNia/media/received");
        media.mkdirs();
        // One received picture from Bob, on disk under QuariNia/media/received, is the single
        // shared media item the profile must list.
        Files.copy(Phone.picture("bobpic.png", Color.BLUE).toPath(), new File(media, "bobpic.png").toPath());
        db.insertConversation(new ChatMessage("", "30", BOB, me, "4", "", "bobpic.png", "1", "" + System.currentTimeMillis(),
                "1", "", "1", "", "2", "100"));

        // The profile shows the local contact data, one shared media view and both common groups,
        // with Team first.
        Activity profile = Phone.open(ContactProfileActivity.class, "target_mobile_no", BOB);
        assertEquals("Bob", ((TextView) profile.findViewById(R.id.tvProfileName)).getText().toString());
        assertEquals("Busy", ((TextView) profile.findViewById(R.id.tvProfileStatus)).getText().toString());
        assertTrue(((TextView) profile.findViewById(R.id.tvMobileNo)).getText().toString().contains(BOB));
        assertTrue(((TextView) profile.findViewById(R.id.tvType)).getText().toString().contains("MOBILE"));
        assertEquals(1, ((LinearLayout) profile.findViewById(R.id.llSharedMedia)).getChildCount());
        LinearLayout groups = profile.findViewById(R.id.llSharedGroups);
        assertEquals(2, groups.getChildCount());
        assertEquals("Team", ((TextView) groups.getChildAt(0).findViewById(R.id.tvUserName)).getText().toString());
    }

    @Test
    public void theHeaderShowsTheOtherPhoneOnlineAndTyping() throws Exception {
        ChatActivity chat = openChat();
        Phone.startMessageService();
        // Bob polls with the value 2 aimed at this phone, and the header must show Typing...; with
        // 1 it must show Online.
        Phone.poll(BOB, "2", me);
        Phone.waitFor("Typing...", () -> chat.statusView.getText().toString().equals("Typing..."));
        Phone.poll(BOB, "1", me);
        Phone.waitFor("Online", () -> chat.statusView.getText().toString().equals("Online"));
        // Bob's own polls must in turn list this phone in data2 with user_state 1 while its chat
        // is open and the service runs.
        Phone.waitFor("this phone's presence", () -> {
            try {
                JSONArray users = Phone.poll(BOB, "1", me).getJSONArray("data2");
                for (int i = 0; i < users.length(); i++)
                    if (users.getJSONObject(i).getString("user_mobile_no").equals(me))
                        return users.getJSONObject(i).getString("user_state").equals("1");
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
