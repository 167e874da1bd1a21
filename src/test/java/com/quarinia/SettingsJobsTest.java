/*
 * Drives the profile, settings, chat settings, general settings and data usage screens and the two
 * nightly receivers, each test starting from the account that setUp activates. Screens are opened
 * through Phone and clicked, and the results are checked in stored preferences, in the server's
 * get_profile answer, in the database, or in files under external storage. The backup, delete-all
 * and restore tests share one fixed backup path under external storage.
 */
package com.quarinia;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.quarinia.model.ChatMessage;
import com.quarinia.model.Pair;
import com.quarinia.util.ApiClient;
import com.quarinia.util.ChatDatabase;
import com.quarinia.util.DateTimeUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.AddressBook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 22-28: own profile and photo, settings, chat and general settings, data usage, nightly work. */
public class SettingsJobsTest extends PhoneTest {
    /**
     * Own number returned by activate, used as a sender in the inserted rows.
     */
    String me;

    @Before
    public void setUp() throws Exception {
        me = Phone.activate("9876543210", "Asha");
    }

    @Test
    public void editingTheOwnProfileSendsItAndKeepsIt() throws Exception {
        Activity profile = Phone.open(ProfileActivity.class);
        profile.findViewById(R.id.tvProfileName).performClick();
        EditText name = profile.findViewById(R.id.etProfileName);
        name.setText("");
        // Saving with an empty name sets the field error and sends nothing.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals("Enter name", name.getError().toString());

        name.setText("Asha K");
        profile.findViewById(R.id.tvProfileStatus).performClick();
        ((EditText) profile.findViewById(R.id.etProfileStatus)).setText("At work");
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // After the success toast, both the stored user name and the server's copy of name and
        // status are checked.
        Phone.waitFor("the update", () -> "Profile successfully updated !".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Asha K", Phone.prefs().getString("user_name", null));
        JSONObject data = new JSONObject(ApiClient.get(DateTimeUtil.actsQueryUrl + "action=get_profile&user_id="
                + Phone.prefs().getString("user_id", null))).getJSONObject("data");
        assertEquals("Asha K", data.getString("user_name"));
        assertEquals("At work", data.getString("user_status"));
    }

    @Test
    public void ownProfilePhotoIsUploaded() throws Exception {
        Activity photo = Phone.open(ProfilePhotoActivity.class);
        photo.findViewById(R.id.ivProfilePhoto).performClick();
        // Clicking the photo asks for a picture, and pick answers with a red image file.
        Phone.pick(photo, Phone.picture("me.png", Color.RED));
        photo.findViewById(R.id.btnUpdatePhoto).performClick();
        Phone.waitFor("the screen to close", photo::isFinishing);
        String stored = Phone.prefs().getString("user_profile_photo", "");
        // The stored path starts with profile_photo/ and must equal the server's profile photo.
        assertTrue(stored.startsWith("profile_photo/"));
        JSONObject data = new JSONObject(ApiClient.get(DateTimeUtil.actsQueryUrl + "action=get_profile&user_id="
                + Phone.prefs().getString("user_id", null))).getJSONObject("data");
        assertEquals(stored, data.getString("user_profile_photo"));
    }

    @Test
    public void settingsRowsOpenTheirScreensAndRateOpensTheStore() {
        Activity settings = Phone.open(SettingsActivity.class);
        // Rows and screens pair by index; the last row opens a web address instead of a screen.
        int[] rows = {R.id.llProfile, R.id.ivProfilePhoto, R.id.tvGeneral, R.id.tvChats, R.id.tvDataUsage, R.id.llRate};
        Class<?>[] screens = {ProfileActivity.class, ProfilePhotoActivity.class, GeneralSettingsActivity.class,
                ChatSettingsActivity.class, DataUsageActivity.class, null};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            Intent next = Phone.nextStarted(settings);
            if (screens[i] != null)
                assertEquals(screens[i].getName(), next.getComponent().getClassName());
            else
                assertEquals("https://play.google.com/store/apps/details?id=com.quarinia", next.getDataString());
        }
    }

    @Test
    public void chatSettingsStoreTheBackupSwitchRestoreAndDeleteAll() {
        db.insertConversation(new ChatMessage("", "1", me, "919800000002", "1", "kept", "", "1", "1", "1", "", "0", "", "0", "0"));
        // Running the backup receiver directly writes a non-empty backup file while backup_chats
        // is unset.
        new BackupReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        File backup = new File(Environment.getExternalStorageDirectory(), "QuariNia/databases/quarinia_backup.db");
        assertTrue(backup.length() > 0);

        Activity settings = Phone.open(ChatSettingsActivity.class);
        Switch backupSwitch = settings.findViewById(R.id.swBackupChats);
        // One click turns backup off; the default of true in getBoolean shows that false was
        // stored.
        backupSwitch.performClick();
        assertFalse(Phone.prefs().getBoolean("backup_chats", true));

        settings.findViewById(R.id.llDeleteChats).performClick();
        // Delete-all waits for confirmation, then clears the conversations and removes the backup
        // file.
        Phone.confirm();
        assertEquals(0, db.getRecentConversations("919800000002").getCount());
        assertFalse(backup.exists());
    }

    @Test
    public void restoreBringsBackTheBackedUpChats() throws Exception {
        db.insertConversation(new ChatMessage("", "1", me, "919800000002", "1", "kept", "", "1", "1", "1", "", "0", "", "0", "0"));
        new BackupReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        // The rows are deleted and the database closed before the restore, and a new ChatDatabase
        // reads the restored rows.
        db.getWritableDatabase().delete(db.conversationsTable, null, null);
        db.close();
        Activity settings = Phone.open(ChatSettingsActivity.class);
        settings.findViewById(R.id.llRestoreChats).performClick();
        assertEquals("All chats are restored", ShadowToast.getTextOfLatestToast());
        Cursor restored = new ChatDatabase(settings).getRecentConversations("919800000002");
        assertEquals(1, restored.getCount());
    }

    @Test
    public void generalSettingsStoreTheSwitchesAndCopyTheBackground() throws Exception {
        Activity general = Phone.open(GeneralSettingsActivity.class);
        // One click on each switch stores false under its key.
        for (int id : new int[]{R.id.swNewMessage, R.id.swVibration, R.id.swDownloadFiles})
            general.findViewById(id).performClick();
        assertFalse(Phone.prefs().getBoolean("new_messages", true));
        assertFalse(Phone.prefs().getBoolean("vibration", true));
        assertFalse(Phone.prefs().getBoolean("download_files", true));

        general.findViewById(R.id.llChatBackground).performClick();
        File picked = Phone.picture("bg.png", Color.GRAY);
        Phone.pick(general, picked);
        // The picked image is copied byte for byte to the fixed background path.
        File background = new File(Environment.getExternalStorageDirectory(), "QuariNia/background/background.jpg");
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(background.toPath()));
    }

    @Test
    public void dataUsageCountsMessagesAndMedia() {
        String bob = "919800000002";
        // Each direction has two rows and one of them carries a file. Mine are a text and a
        // picture to Bob; Bob's are a text and an .mp3 in group 1. So both message counts are 2
        // and both file counts are 1.
        db.insertConversation(new ChatMessage("", "1", me, bob, "1", "a", "", "1", "1", "1", "", "0", "", "0", "0"));
        db.insertConversation(new ChatMessage("", "2", me, bob, "4", "", "p.png", "1", "1", "1", "", "0", "", "2", "9"));
        db.insertConversation(new ChatMessage("", "3", bob, me, "1", "b", "", "1", "1", "1", "", "0", "", "0", "0"));
        db.insertGroupConversation(new ChatMessage("", "4", bob, "1", "5", "", "s.mp3", "1", "1", "1", "", "0", "", "2", "9"));
        ListView list = Phone.open(DataUsageActivity.class).findViewById(R.id.lvDataUsage);
        String[] expected = {"2 Messages", "2 Messages", "1 Files", "1 Files"};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], ((Pair) list.getAdapter().getItem(i)).value);
    }

    @Test
    public void nightlyAlarmsBackUpWhenOnAndReimportTheAddressBook() throws Exception {
        File backup = new File(Environment.getExternalStorageDirectory(), "QuariNia/databases/quarinia_backup.db");
        // With backup_chats false, the receiver writes no file.
        Phone.prefs().edit().putBoolean("backup_chats", false).commit();
        new BackupReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        assertFalse(backup.exists());

        // The contact receiver imports a TYPE_WORK entry as 919800000005, with the value "4".
        AddressBook.add("Eve", "98000 00005", android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        new ContactReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        Phone.waitFor("the import", () -> db.hasContact("919800000005"));
        assertEquals("4", AccountJobsTest.group(db, "919800000005"));
    }
}
