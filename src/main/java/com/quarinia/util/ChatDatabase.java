/*
 * Stores chat data in a local SQLite file through Android's SQLiteOpenHelper: a preferences table
 * about the device user, tables for one-to-one and group messages, a contacts table that also
 * holds groups, and a group-membership table. Each method opens the helper's readable or writable
 * database on demand. It then either returns a Cursor for the caller to read and close, or returns
 * the row id or changed-row count from insert and update. Groups are contacts rows with
 * contact_group 1, and deleteGroup matches them by contact_mobile_no. The static backup and
 * restore methods copy the raw database file to and from external storage and need no instance.
 */
package com.quarinia.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.quarinia.model.ChatMessage;
import com.quarinia.model.Contact;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class ChatDatabase extends SQLiteOpenHelper {

	/**
	 * Every statement in this class builds its SQL from these names, so they must match the tables
	 * already present in the database file.
	 */
	public String contactsTable = "tblContacts";
	public String groupContactsTable = "tblGroupContacts";
	public String conversationsTable = "tbl_conversations";
	public String groupConversationsTable = "tbl_group_conversations";
	public String preferencesTable = "tblPreferences";

	public ChatDatabase(Context ctx) {
		// Opens QuariNia.db at schema version 2; raising this number makes the framework call
		// onUpgrade on an existing file when the database is next opened.
		super(ctx, "QuariNia.db", null, 2);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {

		
		// Every CREATE uses if not exists, so onUpgrade can rerun onCreate without touching tables
		// that already exist or their rows.
		String CREATE_PREFERENCES_TABLE = "CREATE TABLE if not exists "
				+ preferencesTable
				+ " (user_id varchar,my_mobile_no varchar,my_country_code varchar,my_current_state varchar,my_conversation_with varchar,target_mobile_no varchar)";

		// The table is read and written as a single row: the getters read only the first row and
		// the setters update every row, and no method here inserts that row.
		db.execSQL(CREATE_PREFERENCES_TABLE);
		
		// The id column autoincrements, so ordering by id desc returns the most recently inserted
		// messages first, which the recent and last-message queries rely on.
		String CREATE_CONVERSATIONS_TABLE = "CREATE TABLE if not exists "
				+ conversationsTable
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT,conversation_id varchar,sender_mobile_no varchar,receiver_mobile_no varchar,"
				+ "conversation_type integer,conversation_text text,conversation_media varchar,conversation_sent_status integer,conversation_sent_on varchar,"
				+ "conversation_delivery_status integer,conversation_delivered_on varchar,conversation_read_status integer,conversation_read_on integer,"
				+ "conversation_status integer,conversation_media_status integer,conversation_media_size varchar)";

		db.execSQL(CREATE_CONVERSATIONS_TABLE);

		// Has the same columns as the one-to-one table, except that receiver_group_id takes the
		// place of receiver_mobile_no.
		String CREATE_GROUP_CONVERSATIONS_TABLE = "CREATE TABLE if not exists "
				+ groupConversationsTable
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT,conversation_id varchar,sender_mobile_no varchar,receiver_group_id varchar,"
				+ "conversation_type integer,conversation_text text,conversation_media varchar,conversation_sent_status integer,conversation_sent_on varchar,"
				+ "conversation_delivery_status integer,conversation_delivered_on varchar,conversation_read_status integer,conversation_read_on integer,"
				+ "conversation_status integer,conversation_media_status integer,conversation_media_size varchar)";

		db.execSQL(CREATE_GROUP_CONVERSATIONS_TABLE);

		// contact_mobile_no is unique, so inserting a second row with the same number fails;
		// contact_group is varchar and so has text affinity in comparisons and sorting.
		String CREATE_CONTACTS_TABLE = "CREATE TABLE if not exists "
				+ contactsTable
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT,contact_id varchar,contact_name varchar,contact_mobile_no varchar unique,"
				+ "contact_type varchar,contact_profile_photo varchar,contact_status varchar,contact_current_status varchar,contact_group varchar)";

		db.execSQL(CREATE_CONTACTS_TABLE);

		String CREATE_GROUP_CONTACTS_TABLE = "CREATE TABLE if not exists "
				+ groupContactsTable
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT,group_id varchar,contact_name varchar,contact_mobile_no varchar)";

		db.execSQL(CREATE_GROUP_CONTACTS_TABLE);		

	}

	//upgrades the database whenever version no is changed.
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Only the contacts table is dropped and rebuilt; the other tables keep their rows and
		// their existing schema, because onCreate skips tables that exist.
		db.execSQL("DROP TABLE IF EXISTS " + contactsTable);

		onCreate(db);
	}

	/**
	 * Copies the database file byte for byte from the app data directory to
	 * QuariNia/databases/quarinia_backup.db on external storage, replacing any earlier backup;
	 * errors are only printed and the method returns normally.
	 */
	public static void backupDatabase() {

		File sd = Environment.getExternalStorageDirectory();
		File data = Environment.getDataDirectory();
		
		// mkdirs also creates the parent QuariNia folder when it is missing; java.io.File
		// collapses the doubled slash into one separator.
		File direct = new File(Environment.getExternalStorageDirectory(),
				"QuariNia//databases");
		
		if (!direct.exists())
			direct.mkdirs();

		FileChannel source = null;
		FileChannel destination = null;
		String currentDBPath = "/data/com.quarinia/databases/QuariNia.db";
		String backupDBPath = "QuariNia/databases/quarinia_backup.db";
		File currentDB = new File(data, currentDBPath);
		File backupDB = new File(sd, backupDBPath);
		try {
			source = new FileInputStream(currentDB).getChannel();
			destination = new FileOutputStream(backupDB).getChannel();
			// Copies source.size() bytes to destination position 0; the output stream was opened
			// without append, so the previous backup is truncated before the copy.
			destination.transferFrom(source, 0, source.size());
			source.close();
			destination.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the live database file with the backup and returns true only when both streams
	 * opened and the copy finished; a missing backup raises FileNotFoundException and yields
	 * false.
	 */
	public static boolean restoreDatabase() {
		File sd = Environment.getExternalStorageDirectory();
		File data = Environment.getDataDirectory();

		File direct = new File(Environment.getExternalStorageDirectory(),
				"QuariNia//databases");
		if (!direct.exists())
			direct.mkdir();

		FileChannel source = null;
		FileChannel destination = null;
		String currentDBPath = "/data/com.quarinia/databases/QuariNia.db";
		String backupDBPath = "QuariNia/databases/quarinia_backup.db";
		File currentDB = new File(data, currentDBPath);
		File backupDB = new File(sd, backupDBPath);
		try {
			// Source and destination are swapped relative to backupDatabase, so the copy runs from
			// external storage into the data directory.
			source = new FileInputStream(backupDB).getChannel();
			destination = new FileOutputStream(currentDB).getChannel();
			destination.transferFrom(source, 0, source.size());
			source.close();
			destination.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	// Getting conversations
	public final Cursor getRecentConversations(String contactNumber) {

		SQLiteDatabase db = getReadableDatabase();

		// Matches messages sent by or to the number and returns at most the newest 500 by id,
		// newest first; the caller owns the returned Cursor.
		return db.rawQuery("select * from " + conversationsTable
				+ " where sender_mobile_no=? OR receiver_mobile_no=? order by id desc limit 500", new String[] {
				contactNumber, contactNumber });

	}

	/**
	 * Uses the same filter as getRecentConversations but returns only the single newest row; an
	 * empty Cursor means there are no messages with that number.
	 */
	public final Cursor getLastConversation(String contact) {
		return getReadableDatabase().rawQuery(
				"select * from " + conversationsTable
						+ " where sender_mobile_no=? or receiver_mobile_no=? order by id desc limit 1",
				new String[] { String.valueOf(contact), String.valueOf(contact) });
	}

	// Inserting a conversation message.
	public final long insertConversation(ChatMessage chatMessage) {

		// Returns the new row id, or -1 if the insert fails; both status columns start at "0" and
		// change only through the update…Status methods.
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("conversation_id", chatMessage.conversationId);
		cv.put("sender_mobile_no", chatMessage.senderMobileNo);
		cv.put("receiver_mobile_no", chatMessage.receiver);
		cv.put("conversation_type", chatMessage.conversationType);		
		cv.put("conversation_text", chatMessage.text);
		cv.put("conversation_media", chatMessage.media);
		cv.put("conversation_media_size", chatMessage.mediaSize);
		cv.put("conversation_sent_status", chatMessage.sentStatus);
		cv.put("conversation_sent_on", chatMessage.sentOn);
		cv.put("conversation_delivery_status", chatMessage.deliveryStatus);
		cv.put("conversation_delivered_on", chatMessage.deliveredOn);
		cv.put("conversation_read_status", chatMessage.readStatus);
		cv.put("conversation_read_on", chatMessage.readOn);
		cv.put("conversation_status", "0");
		cv.put("conversation_media_status", "0");

		return db.insert(conversationsTable, null, cv);
	}

	// Update a conversation's delivery and read receipt
	public final long updateConversationReceipt(String conversation_db_id,
			ChatMessage chatMessage) {

		// Matches the local autoincrement id, not conversation_id, and rewrites conversation_id as
		// well; sender, text and media columns are left as stored. Returns the number of rows
		// changed, 0 for an unknown id.
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("conversation_id", chatMessage.conversationId);
		cv.put("conversation_sent_status", chatMessage.sentStatus);
		cv.put("conversation_delivery_status", chatMessage.deliveryStatus);
		cv.put("conversation_delivered_on", chatMessage.deliveredOn);
		cv.put("conversation_read_status", chatMessage.readStatus);
		cv.put("conversation_read_on", chatMessage.readOn);

		return db.update(conversationsTable, cv, "id=?",
				new String[] { conversation_db_id });
	}

	// gets the unread conversations with given sender_mobile_no
	public final Cursor getUnreadConversationsFrom(String contactNo) {

		SQLiteDatabase db = getReadableDatabase();

		// A row counts as unread only when conversation_read_status is exactly 0, and only rows
		// sent by the number are included, not rows sent to it.
		return db
				.rawQuery(
						"select * from "
								+ conversationsTable
								+ " where (conversation_read_status=0 AND sender_mobile_no=?)",
						new String[] { String.valueOf(contactNo) });
	}

	public final Cursor getConversationById(String conversation_id) {

		SQLiteDatabase db = getReadableDatabase();

		// Matches the autoincrement id column, whatever the parameter is called.
		return db.rawQuery("select * from " + conversationsTable
				+ " where id=?", new String[] { String.valueOf(conversation_id) });
	}

	// get group conversations
	public final Cursor getGroupConversations(String group_id) {

		SQLiteDatabase db = getReadableDatabase();

		// Returns at most the 100 newest messages for the group, newest first.
		return db.rawQuery("select * from " + groupConversationsTable
				+ " where receiver_group_id=? order by id desc limit 100",
				new String[] { String.valueOf(group_id) });

	}

	public final Cursor getGroupConversationById(String conversation_id) {

		SQLiteDatabase db = getReadableDatabase();

		return db.rawQuery("select * from " + groupConversationsTable
				+ " where id=?", new String[] { String.valueOf(conversation_id) });
	}

	public final Cursor getLastGroupConversation(String group_id) {
		return getReadableDatabase().rawQuery(
				"select * from " + groupConversationsTable
						+ " where receiver_group_id=? order by id desc limit 1",
				new String[] { String.valueOf(group_id) });
	}

	/**
	 * Mirrors insertConversation, storing chatMessage.receiver as the group id and returning the
	 * new row id or -1.
	 */
	public final long insertGroupConversation(ChatMessage chatMessage) {

		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("conversation_id", chatMessage.conversationId);
		cv.put("sender_mobile_no", chatMessage.senderMobileNo);
		cv.put("receiver_group_id", chatMessage.receiver);
		cv.put("conversation_type", chatMessage.conversationType);
		cv.put("conversation_text", chatMessage.text);
		cv.put("conversation_media", chatMessage.media);
		cv.put("conversation_media_size", chatMessage.mediaSize);
		cv.put("conversation_sent_status", chatMessage.sentStatus);
		cv.put("conversation_sent_on", chatMessage.sentOn);
		cv.put("conversation_delivery_status", chatMessage.deliveryStatus);
		cv.put("conversation_delivered_on", chatMessage.deliveredOn);
		cv.put("conversation_read_status", chatMessage.readStatus);
		cv.put("conversation_read_on", chatMessage.readOn);
		cv.put("conversation_status", "0");
		cv.put("conversation_media_status", "0");

		return db.insert(groupConversationsTable, null, cv);
	}

	// Update a group conversation's delivery and read receipt
	public final long updateGroupConversationReceipt(String conversation_db_id,
			ChatMessage chatMessage) {

		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("conversation_id", chatMessage.conversationId);
		cv.put("conversation_sent_status", chatMessage.sentStatus);
		cv.put("conversation_delivery_status", chatMessage.deliveryStatus);
		cv.put("conversation_delivered_on", chatMessage.deliveredOn);
		cv.put("conversation_read_status", chatMessage.readStatus);
		cv.put("conversation_read_on", chatMessage.readOn);

		return db.update(groupConversationsTable, cv, "id=?",
				new String[] { conversation_db_id });
	}

	public final Cursor getUnreadGroupConversations(String group_id, String mobile_no) {
		// Skips messages whose sender equals mobile_no, so messages from that number never count
		// as unread in the group.
		return getReadableDatabase().rawQuery(
				"select * from " + groupConversationsTable
						+ " where (conversation_read_status=0 AND receiver_group_id=? AND sender_mobile_no!=?)",
				new String[] { String.valueOf(group_id), String.valueOf(mobile_no) });
	}

	public final long updateConversationMediaStatus(String conversation_id,
			String status) {

		// Keyed by the local id; returns the number of rows changed, 0 when no row has that id.
		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("conversation_media_status", status);

		return db.update(conversationsTable, cv, "id=?",
				new String[] { conversation_id });
	}

	public final String getConversationMediaStatus(String conversation_db_id) {
		Cursor cr = getReadableDatabase().rawQuery(
				"select conversation_media_status from " + conversationsTable + " where id=?",
				new String[] { String.valueOf(conversation_db_id) });

		// With no matching row it returns "0", the value every insert starts with, so a missing
		// message reads the same as a fresh one.
		if (cr.moveToFirst()) {
			return cr.getString(cr.getColumnIndex("conversation_media_status"));
		}

		return "0";
	}

	public final long updateGroupConversationMediaStatus(String conversation_id,
			String status) {

		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("conversation_media_status", status);

		return db.update(groupConversationsTable, cv, "id=?",
				new String[] { conversation_id });
	}

	public final String getGroupConversationMediaStatus(String conversation_db_id) {
		Cursor cr = getReadableDatabase().rawQuery(
				"select conversation_media_status from " + groupConversationsTable
						+ " where id=?", new String[] { String.valueOf(conversation_db_id) });

		if (cr.moveToFirst()) {
			return cr
					.getString(cr.getColumnIndex("conversation_media_status"));
		}

		return "0";
	}

	public final long updateConversationStatus(String conversation_id,
			String status) {

		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("conversation_status", status);

		return db.update(conversationsTable, cv, "id=?",
				new String[] { conversation_id });
	}

	public final long updateGroupConversationStatus(String conversation_id,
			String status) {

		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("conversation_status", status);

		return db.update(groupConversationsTable, cv, "id=?",
				new String[] { conversation_id });
	}

	/**
	 * Reads the varchar status through getInt; a missing row yields 0, the starting status of
	 * every inserted message.
	 */
	public final int getConversationStatus(String conversation_id) {
		Cursor cr = getWritableDatabase().rawQuery(
				"select conversation_status from " + conversationsTable
						+ " where id=?", new String[] { conversation_id });

		// Like the media-status getters, it reads only the first row, which the id lookup limits
		// to one.
		if (cr.moveToFirst()) {
			return cr.getInt(cr.getColumnIndex("conversation_status"));
		}

		return 0;
	}

	public final int getGroupConversationStatus(String conversation_id) {
		Cursor cr = getWritableDatabase().rawQuery(
				"select conversation_status from " + groupConversationsTable
						+ " where id=?", new String[] { conversation_id });

		if (cr.moveToFirst()) {
			return cr.getInt(cr.getColumnIndex("conversation_status"));
		}

		return 0;
	}

	// Get contacts outside group 1, ordered by group.
		public final Cursor getContactsExcludingGroup() {

			SQLiteDatabase db = getReadableDatabase();
			// contact_group!=1 leaves groups out; rows are sorted by contact_group compared as
			// text, since the column is varchar.
			Cursor crContactsList = db.rawQuery("select * from " + contactsTable
					+ " where contact_group!=1 order by contact_group asc", null);

			return crContactsList;
		}

	// Deletes contacts in groups 3 and 4
	public final void deleteTemporaryContacts() {

		SQLiteDatabase db = getWritableDatabase();

		// Removes contacts in groups 3 and 4 and discards the count of deleted rows.
		db.delete(contactsTable, "contact_group=4 or contact_group=3", null);
	}

	// Get self details
	public final String getMyMobileNo() {

		SQLiteDatabase db = getReadableDatabase();
		// Reads the first preferences row; returns null when that table has no row.
		Cursor crMe = db.rawQuery("select * from " + preferencesTable, null);

		if (crMe.moveToFirst()) {
			return crMe.getString(crMe.getColumnIndex("my_mobile_no"));
		}

		return null;
	}

	// Get the groups (contact_group 1), ordered by name
	public final Cursor getGroups() {

		SQLiteDatabase db = getReadableDatabase();
		// Groups are the contacts rows with contact_group 1, listed by name.
		Cursor crGroups = db.rawQuery("select * from " + contactsTable
				+ " where contact_group=1 order by contact_name asc", null);

		return crGroups;
	}

	// Get contact details by mobile no
	public final Cursor getContactByMobile(String mobile_no) {

		SQLiteDatabase db = getReadableDatabase();
		Cursor crContact = db.rawQuery("select * from " + contactsTable + " where contact_mobile_no=?",
				new String[] { String.valueOf(mobile_no) });

		return crContact;
	}

	public final boolean hasContact(String mobile_no) {

		SQLiteDatabase db = getReadableDatabase();
		Cursor crContact = db.rawQuery("select * from " + contactsTable + " where contact_mobile_no=?",
				new String[] { String.valueOf(mobile_no) });

		// Returns true as soon as one row matches; the unique constraint on contact_mobile_no
		// allows at most one.
		if (crContact.moveToFirst()) {
			return true;
		}

		return false;
	}	
	
	// Get contact name by mobile no, or the number itself if unknown
	public final String getContactName(String mobile_no) {

		SQLiteDatabase db = getReadableDatabase();
		Cursor crContact = db.rawQuery("select * from " + contactsTable + " where contact_mobile_no=?",
				new String[] { String.valueOf(mobile_no) });

		if (crContact.moveToFirst()) {
			return crContact
					.getString(crContact.getColumnIndex("contact_name"));
		}

		// An unknown number falls back to the number itself, so the caller can show it in place of
		// a name.
		return mobile_no;

	}

	// Get self vitals
	public final String getMyCurrentState() {

		Cursor crMe = getReadableDatabase().rawQuery("select * from " + preferencesTable,
				null);

		// Returns null when there is no preferences row.
		if (crMe.moveToFirst()) {
			return crMe.getString(crMe.getColumnIndex("my_current_state"));
		}

		return null;
	}

	// Set self details
	public final void setMyConversationWith(String conversationWith) {

		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put("my_conversation_with", conversationWith);

		 // A null where clause updates every preferences row; if the table is empty nothing is
		 // stored, because update never inserts.
		 db.update(preferencesTable, cv, null, null);
	}

	// Set self vitals
	public final void setMyCurrentState(String current_state) {

		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put("my_current_state", current_state);

		 db.update(preferencesTable, cv, null, null);
	}

	/**
	 * Writes to every preferences row in the same way as the other setters, and stores nothing
	 * when the table is empty.
	 */
	public final void setTargetMobileNo(String targetMobileNo) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("target_mobile_no", targetMobileNo);
		db.update(preferencesTable, cv, null, null);
	}
	
	/**
	 * Matches by mobile number and rewrites name, photo, status, group and current status, keeping
	 * contact_type and the number. Returns rows changed, 0 for an unknown number.
	 */
	public final long updateContact(Contact contact, String curr_status) {

		ContentValues cv = new ContentValues();
		cv.put("contact_id", contact.contactId);
		cv.put("contact_name", contact.name);
		cv.put("contact_profile_photo", contact.profilePhoto);
		cv.put("contact_status", contact.status);
		cv.put("contact_group", contact.group);
		cv.put("contact_current_status", curr_status);

		return getWritableDatabase().update(contactsTable, cv, "contact_mobile_no=?",
				new String[] { contact.mobileNo });
	}

	/**
	 * Same as updateContact but keyed by the local id; it leaves contact_name and contact_type
	 * unchanged.
	 */
	public final long updateContactById(String id, Contact c, String curr_status) {

		ContentValues cv = new ContentValues();
		cv.put("contact_id", c.contactId);
		cv.put("contact_profile_photo", c.profilePhoto);
		cv.put("contact_status", c.status);
		cv.put("contact_group", c.group);
		cv.put("contact_current_status", curr_status);

		return getWritableDatabase().update(contactsTable, cv, "id=?", new String[] { id });
	}

	/**
	 * New rows start with contact_current_status "0" and no contact_id; a duplicate mobile number
	 * makes insert return -1 instead of throwing.
	 */
	public final long insertContact(Contact c) {

		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("contact_name", c.name);
		cv.put("contact_mobile_no", c.mobileNo);
		cv.put("contact_type", c.type);
		cv.put("contact_profile_photo", c.profilePhoto);
		cv.put("contact_status", c.status);
		cv.put("contact_group", c.group);
		cv.put("contact_current_status", "0");

		return db.insert(contactsTable, null, cv);
	}

	/**
	 * Writes exactly the same columns as insertContact; the row is listed as a group by getGroups
	 * only when c.group is 1.
	 */
	public final long insertGroup(Contact c) {

		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("contact_name", c.name);
		cv.put("contact_mobile_no", c.mobileNo);
		cv.put("contact_type", c.type);
		cv.put("contact_profile_photo", c.profilePhoto);
		cv.put("contact_status", c.status);
		cv.put("contact_group", c.group);
		cv.put("contact_current_status", "0");

		return db.insert(contactsTable, null, cv);
	}

	public final Cursor getVisibleContacts() {
		SQLiteDatabase db = getReadableDatabase();
		// Returns groups plus contacts in groups 2 and 3 in no set order; the literal 1 takes the
		// column's text affinity, so it compares equal to a stored '1', like the quoted '2' and
		// '3'.
		Cursor crContactsList = db.rawQuery("select * from " + contactsTable
				+ " where contact_group=1 or contact_group="+"'2'"+" or contact_group="+"'3'", null);
	
		return crContactsList;
	}
	
	/**
	 * Returns true when the membership table has at least one row pairing that group id with that
	 * number.
	 */
	public final boolean isGroupMember(String group_db_id, String mobile_no) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.rawQuery("select * from " + groupContactsTable
				+ " where group_id=? AND contact_mobile_no=?",
				new String[] { String.valueOf(group_db_id), String.valueOf(mobile_no) });

		if (cr.moveToFirst()) {
			return true;
		} else {
			return false;
		}
	}

	public final Cursor getGroupContacts(String group_db_id) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = db.rawQuery("select * from " + groupContactsTable
				+ " where group_id=?", new String[] { String.valueOf(group_db_id) });
		return cr;
	}

	public final boolean deleteGroup(String group_id) {

		SQLiteDatabase db = getWritableDatabase();
		// The contact_group=1 condition keeps an ordinary contact with the same number from being
		// deleted. The method returns true whatever was removed, and membership rows stay until
		// deleteGroupContacts runs.
		db.delete(contactsTable, "contact_mobile_no=? and contact_group=1",
				new String[] { group_id });
		return true;
	}

	public final boolean deleteGroupContacts(String group_db_id) {

		SQLiteDatabase db = getWritableDatabase();
		// Removes every membership row for the group; the result is true whatever the count.
		db.delete(groupContactsTable, "group_id=?", new String[] { group_db_id });
		return true;
	}

}
