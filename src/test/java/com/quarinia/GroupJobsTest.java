/*
 * Robolectric tests of group creation, group chat, group profile, deletion and group photo, run
 * against the chat server that Phone points the app at. In setUp, this phone is activated through
 * the app's own screens, three other users are registered on the server, and they are stored as
 * local contacts. groupFromBob creates a group on the server as Bob, with this phone as a member,
 * and then starts MessageService so that its polling brings the group into the database. The tests
 * check results on both sides: this phone's views, toasts and database, and the other users' view
 * through Phone.poll, which makes the same request that MessageService makes.
 */
package com.quarinia;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.quarinia.model.Contact;
import com.quarinia.util.ApiClient;
import com.quarinia.util.DateTimeUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18-21: create a group, group chat, group info, group photo. */
public class GroupJobsTest extends PhoneTest {
    /**
     * Full numbers that include the 91 country code, the form the server and database use.
     */
    static final String BOB = "919800000002", CARL = "919800000003", DAN = "919800000004";
    /**
     * This phone's full number, as activate reads it back from the preferences.
     */
    String me;

    @Before
    public void setUp() throws Exception {
        me = Phone.activate("9876543210", "Asha");
        Phone.otherUser(BOB, "Bob");
        Phone.otherUser(CARL, "Carl");
        Phone.otherUser(DAN, "Dan");
        db.insertContact(new Contact("2", "Bob", BOB, "MOBILE", "", "", "2"));
        db.insertContact(new Contact("3", "Carl", CARL, "MOBILE", "", "", "2"));
        db.insertContact(new Contact("4", "Dan", DAN, "MOBILE", "", "", "2"));
    }

    /** A group that Bob creates with this phone and Carl, as CreateGroupActivity posts it; its id, once synced. */
    String groupFromBob() throws Exception {
        // Members are listed creator first; this phone is included so the group shows up in its
        // own poll.
        String id = Phone.createGroupAs(BOB, "Team", BOB, me, CARL);
        Phone.startMessageService();
        // The group exists locally only after the service's poll has stored it under its server
        // id.
        Phone.waitFor("the group", () -> db.hasContact(id));
        return id;
    }

    @Test
    public void creatingAGroupNeedsTwoContactsAndANameThenItIsSynced() throws Exception {
        DashboardActivity dashboard = (DashboardActivity) Phone.open(DashboardActivity.class);
        dashboard.onOptionsItemSelected(((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_group));
        ContactsActivity contacts = (ContactsActivity) Phone.open(Phone.nextStarted(dashboard));
        // With only row 0 checked, the create action stops with a toast and opens nothing.
        Phone.longPressAndTap(contacts.contactList, R.id.action_create_group, 0);
        assertEquals("Select at least two contacts", ShadowToast.getTextOfLatestToast());
        // This time the action starts the create screen, which Phone.open builds from the recorded
        // intent.
        Phone.longPressAndTap(contacts.contactList, R.id.action_create_group, 1);
        Activity create = Phone.open(Phone.nextStarted(contacts));

        create.findViewById(R.id.tvGroupName).performClick();
        EditText name = create.findViewById(R.id.etGroupName);
        // Saving while the name is still empty sets an error on the field and sends nothing.
        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals("Enter name", name.getError().toString());
        name.setText("Team");
        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // The create request completes in the background, so the success toast is polled for.
        Phone.waitFor("the group", () -> "Group successfully created !".equals(ShadowToast.getTextOfLatestToast()));

        // startServices runs every service the app asked for since the last call, and their sync
        // brings the new group into the GROUPS tab.
        Phone.startServices();
        Phone.waitFor("the group in GROUPS", () -> dashboard.groupsFragment.adapter.getCount() == 1);
        assertEquals("Team", dashboard.groupsFragment.adapter.getItem(0).name);
        // The server's own record of the group is read back by its id, which the adapter row keeps
        // in mobileNo.
        JSONObject info = new JSONObject(ApiClient.get(DateTimeUtil.actsQueryUrl + "action=get_group_info&group_id="
                + dashboard.groupsFragment.adapter.getItem(0).mobileNo));
        assertEquals(3, info.getJSONArray("data1").length());

        dashboard.onOptionsItemSelected(((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_group));
        ContactsActivity again = (ContactsActivity) Phone.open(Phone.nextStarted(dashboard));
        // A plain tap on one contact, instead of a multi-choice selection, also leads to the
        // create screen.
        shadowOf(again.contactList).performItemClick(0);
        Activity solo = Phone.open(Phone.nextStarted(again));
        ((EditText) solo.findViewById(R.id.etGroupName)).setText("Solo");
        solo.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // For a one-person group, the test only requires that the screen finishes.
        Phone.waitFor("the group of one", solo::isFinishing);
    }

    @Test
    public void groupChatSendsAndReceivesTextAndMedia() throws Exception {
        String group = groupFromBob();
        GroupChatActivity chat = (GroupChatActivity) Phone.open(GroupChatActivity.class, "target_mobile_no", group,
                "target_name", "Team");
        // The spaces and the ampersand make the text depend on URL encoding; Carl's side decodes
        // it and must get the exact original back.
        chat.inputField.setText("Hi there & you?");
        chat.sendButton.performClick();
        // The reference is taken before the pause/resume cycle, so the check is that this
        // particular polling thread ends within 2 s afterwards.
        Thread poll = chat.pollThread;
        // The most recently opened controller is the one for this chat screen.
        org.robolectric.android.controller.ActivityController<?> controller = Phone.opened.get(Phone.opened.size() - 1);
        controller.pause().resume();
        poll.join(2000);
        assertTrue(!poll.isAlive());
        Phone.waitFor("Carl to get it", () -> {
            try {
                JSONArray data1 = Phone.poll(CARL, "0", "").getJSONArray("data1");
                return data1.length() == 1
                        && URLDecoder.decode(data1.getJSONObject(0).getString("conversation_text"), "UTF-8").equals("Hi there & you?");
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so JSON and decoding failures
                // are rethrown as assertion errors.
                throw new AssertionError(e);
            }
        });
        // Row 0, the sent message, must reach delivery status "1".
        Phone.waitFor("the delivery receipt", () -> chat.chatAdapter.getItem(0).deliveryStatus.equals("1"));

        Phone.sendAs(BOB, group, "Welcome", true);
        Phone.waitFor("Bob's message", () -> chat.chatAdapter.getCount() == 2);
        com.quarinia.model.ChatMessage fromBob = chat.chatAdapter.getItem(1);
        assertEquals("Welcome", fromBob.text);
        // Passing a null convertView inflates a new row, so the sender name's visibility and
        // colour come from this message alone.
        View row = chat.chatAdapter.getView(1, null, chat.chatList);
        TextView sender = row.findViewById(R.id.tvChatSenderName);
        assertEquals(View.VISIBLE, sender.getVisibility());
        assertEquals(fromBob.senderColor, sender.getCurrentTextColor());

        // A 40 by 30 yellow PNG written to the mounted storage, which the picker result then
        // points to.
        File picked = Phone.picture("group.png", Color.YELLOW);
        chat.imageButton.performClick();
        Phone.pick(chat, picked);
        // The upload runs in a service the app asked for, so it only starts when startServices
        // runs it.
        Phone.startServices();
        Phone.waitFor("the group upload", () -> {
            JSONArray data1;
            try {
                data1 = Phone.poll(CARL, "0", "").getJSONArray("data1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Carl must get exactly one message, with conversation_type "4", the same value passed
            // to sendFileAs for Bob's picture below.
            return data1.length() == 1 && data1.optJSONObject(0).optString("conversation_type").equals("4");
        });

        Phone.sendFileAs(BOB, group, "4", Phone.picture("fromBob.png", Color.CYAN), true);
        Phone.waitFor("the group download", () -> {
            // startServices is called on every pass because the app may ask for a download service
            // only after a later poll.
            Phone.startServices();
            // Done only when the file is saved and non-empty, the chat holds four rows (two texts,
            // two pictures) and the last row's mediaStatus is "2".
            return new File(android.os.Environment.getExternalStorageDirectory(), "QuariNia/media/received/fromBob.png").length() > 0
                    && chat.chatAdapter.getCount() == 4 && chat.chatAdapter.getItem(3).mediaStatus.equals("2");
        });
    }

    @Test
    public void groupInfoShowsMembersSavesTheProfileAddsParticipantsAndExits() throws Exception {
        String group = groupFromBob();
        GroupProfileActivity profile = (GroupProfileActivity) Phone.open(GroupProfileActivity.class, "target_group_id", group);
        LinearLayout members = profile.findViewById(R.id.llGroupMembers);
        // Members load asynchronously; three rows are expected for Bob, this phone and Carl.
        Phone.waitFor("the members", () -> members.getChildCount() == 3);
        // Bob created the group, and this member sees the exit button; the creator test below
        // waits for the delete button.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btnExitGroup).getVisibility());

        profile.findViewById(R.id.tvProfileName).performClick();
        ((EditText) profile.findViewById(R.id.etProfileName)).setText("Team B");
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        Phone.waitFor("the update", () -> "Profile successfully updated !".equals(ShadowToast.getTextOfLatestToast()));
        // The new name is checked from Bob's side, in the first entry of his poll's data3.
        assertEquals("Team B", Phone.poll(BOB, "0", "").getJSONArray("data3").getJSONObject(0).getString("group_name"));

        profile.findViewById(R.id.tvAddUsers).performClick();
        ContactsActivity contacts = (ContactsActivity) Phone.open(Phone.nextStarted(profile));
        // Only one of the three stored contacts is offered, since Bob and Carl are already
        // members.
        assertEquals(1, contacts.contactList.getCount());
        Phone.longPressAndTap(contacts.contactList, R.id.action_add_users, 0);
        Phone.open(Phone.nextStarted(contacts));
        Phone.waitFor("the answer", () -> "Users successfully added !".equals(ShadowToast.getTextOfLatestToast()));
        // Dan's poll now returns one group in data3.
        assertEquals(1, Phone.poll(DAN, "0", "").getJSONArray("data3").length());

        profile.findViewById(R.id.btnExitGroup).performClick();
        assertEquals(SplashActivity.class.getName(), Phone.nextStarted(profile).getComponent().getClassName());
        // After exiting, this phone's poll returns no groups, and the group is also gone from the
        // local database.
        assertEquals(0, Phone.poll(me, "0", "").getJSONArray("data3").length());
        assertTrue(!db.hasContact(group));
    }

    @Test
    public void theCreatorDeletesTheGroup() throws Exception {
        String group = Phone.createGroupAs(me, "Mine", me, BOB);
        // The group is also inserted locally, as a sync would store it, because only the server
        // copy exists at this point.
        db.insertGroup(new Contact(group, "Mine", group, "GROUP", "", "", "1"));

        GroupProfileActivity profile = (GroupProfileActivity) Phone.open(GroupProfileActivity.class, "target_group_id", group);
        // The delete button becomes visible only once the profile has loaded, so the test waits
        // for it.
        Phone.waitFor("the delete button", () -> profile.findViewById(R.id.btnDeleteGroup).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.btnDeleteGroup).performClick();
        // The started activity is consumed here, which also waits until the delete has gone
        // through, before the server is queried.
        Phone.nextStarted(profile);
        assertEquals("0", new JSONObject(ApiClient.get(DateTimeUtil.actsQueryUrl + "action=get_group_info&group_id=" + group)).getString("r"));
    }

    @Test
    public void groupPhotoIsUploadedOrAskedFor() throws Exception {
        String group = groupFromBob();
        Activity photo = Phone.open(GroupPhotoActivity.class, "group_id", group);
        // Pressing update before any photo has been picked only shows a hint.
        photo.findViewById(R.id.btnUpdatePhoto).performClick();
        assertEquals("Tap on photo to choose new photo", ShadowToast.getTextOfLatestToast());

        photo.findViewById(R.id.ivProfilePhoto).performClick();
        File gone = Phone.picture("gone.png", Color.MAGENTA);
        Phone.pick(photo, gone);
        // The picked file is deleted before update is pressed, so the copy fails and the "Photo
        // not copied" toast appears.
        gone.delete();
        photo.findViewById(R.id.btnUpdatePhoto).performClick();
        assertEquals("Photo not copied", ShadowToast.getTextOfLatestToast());

        photo.findViewById(R.id.ivProfilePhoto).performClick();
        Phone.pick(photo, Phone.picture("team.png", Color.MAGENTA));
        photo.findViewById(R.id.btnUpdatePhoto).performClick();
        Phone.waitFor("the screen to close", photo::isFinishing);
        // The stored path is read from Bob's poll, must start with profile_photo/ and can be
        // fetched relative to baseUrl.
        String stored = Phone.poll(BOB, "0", "").getJSONArray("data3").getJSONObject(0).getString("group_profile_photo");
        assertTrue(stored.startsWith("profile_photo/"));
        assertNotEquals(null, ApiClient.get(DateTimeUtil.baseUrl + stored));
    }
}
