/*
 * Shows four message statistics for the stored mobile number. Each is counted with SQL queries
 * over the one-to-one and group conversation tables and added to the list adapter as a label/value
 * Pair. All counting happens once in onCreate, so the figures do not change while the screen is
 * open.
 */
package com.quarinia;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.quarinia.adapter.DataUsageAdapter;
import com.quarinia.model.Pair;
import com.quarinia.util.ChatDatabase;

import java.util.ArrayList;

public class DataUsageActivity extends AppCompatActivity {
	ListView usageList;
	DataUsageAdapter usageAdapter;
	ArrayList<Pair> usageItems = new ArrayList<Pair>();
	ChatDatabase databaseHelper;
	String mobileNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_usage);
		getSupportActionBar().setTitle("Data Usage");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		databaseHelper = new ChatDatabase(this);
		usageList = (ListView) findViewById(R.id.lvDataUsage);
		usageAdapter = new DataUsageAdapter(this, usageItems);
		usageList.setAdapter(usageAdapter);
		SharedPreferences sPref = getSharedPreferences(
				"chattingApp", 0);
		mobileNumber = sPref.getString("my_mobile_no", "0000000000");
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		// Sent counts rows in either table whose sender is this number: 3 direct plus 2 group rows
		// gives "5 Messages". getCount steps through the whole result just to count its rows.
		int noOfMessages = db.rawQuery("select * from "
				+ databaseHelper.conversationsTable + " where sender_mobile_no=?",
				new String[] { mobileNumber }).getCount()
				+ db.rawQuery("select * from "
						+ databaseHelper.groupConversationsTable + " where sender_mobile_no=?",
						new String[] { mobileNumber }).getCount();
		usageAdapter.add(new Pair("Messages Sent", String
				.valueOf(noOfMessages) + " Messages"));
		// SQLiteOpenHelper hands back its already-open database, so these repeated calls reuse one
		// connection.
		db = databaseHelper.getReadableDatabase();
		// Received uses a different rule per table: direct rows name a receiver, while group rows
		// only name a sender, so every group message not sent by this number counts.
		noOfMessages = db.rawQuery("select * from "
				+ databaseHelper.conversationsTable + " where receiver_mobile_no=?",
				new String[] { mobileNumber }).getCount()
				+ db.rawQuery("select * from "
						+ databaseHelper.groupConversationsTable + " where sender_mobile_no!=?",
						new String[] { mobileNumber }).getCount();
		usageAdapter.add(new Pair("Messages Received", String
				.valueOf(noOfMessages) + " Messages"));
		db = databaseHelper.getReadableDatabase();
		// Media rows are those whose conversation_type is anything other than 1, filtered with the
		// same sender and receiver rules as the two counts above.
		noOfMessages = db.rawQuery("select * from "
				+ databaseHelper.conversationsTable
				+ " where sender_mobile_no=? and conversation_type!=1",
				new String[] { mobileNumber }).getCount()
				+ db.rawQuery("select * from "
						+ databaseHelper.groupConversationsTable
						+ " where sender_mobile_no=? and conversation_type!=1",
						new String[] { mobileNumber }).getCount();
		usageAdapter.add(new Pair("Media Files Sent", String
				.valueOf(noOfMessages) + " Files"));
		db = databaseHelper.getReadableDatabase();
		noOfMessages = db.rawQuery("select * from "
				+ databaseHelper.conversationsTable
				+ " where receiver_mobile_no=? and conversation_type!=1",
				new String[] { mobileNumber }).getCount()
				+ db.rawQuery("select * from "
						+ databaseHelper.groupConversationsTable
						+ " where sender_mobile_no!=? and conversation_type!=1",
						new String[] { mobileNumber }).getCount();
		usageAdapter.add(new Pair("Media Files Received", String
				.valueOf(noOfMessages) + " Files"));
	}

}
