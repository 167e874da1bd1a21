/*
 * Polls a chat server in the background, copies its answers into the local chat database, and
 * pushes queued outgoing text messages and read receipts back to it. A start command picks a poll
 * interval from the connection type and starts a thread that pauses for one second and then posts
 * to syncHandler. That handler launches an AsyncTask whose loop repeats a fetch pass, a send pass
 * and a receipt pass until the running flag drops or the connection is lost. New incoming messages
 * can start DownloadFileService for media and post to notificationHandler, which builds an
 * unread-messages notification from the database. The volatile running flag is the state that
 * onStartCommand, onDestroy, syncHandler and the loop share.
 */
package com.quarinia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;

import androidx.core.app.NotificationCompat;

import com.quarinia.model.ChatMessage;
import com.quarinia.model.Contact;
import com.quarinia.util.ApiClient;
import com.quarinia.util.ChatDatabase;
import com.quarinia.util.DateTimeUtil;
import com.quarinia.util.NetworkHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends Service implements Runnable
{
	/**
	 * Shared between the main thread and the background loop, so it is volatile: a write from
	 * onDestroy must reach the loop condition. It is set true before the thread starts, and
	 * cleared by onDestroy, by the loop when it exits, or by syncHandler when no mobile number is
	 * stored.
	 */
	volatile boolean running= false;
	/**
	 * A new Thread object is created on every start command, but only one created while running is
	 * false is ever started.
	 */
	Thread messageThread;
	ApiClient apiClient = new ApiClient();
	/**
	 * Milliseconds the loop sleeps before each pass. The loop reads it on every iteration, so a
	 * later start command changes the pace of a loop that is already running.
	 */
	int pollIntervalMs = 800;
	/**
	 * The loop condition calls isConnected on this helper. onStartCommand assigns it before the
	 * thread starts, so it is set by the time syncHandler launches the loop.
	 */
	NetworkHelper networkHelper;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means nothing can bind; the service is driven only through start
		// commands.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		// The policy is installed on the thread that calls onStartCommand, which is the main
		// thread, not on the polling threads.
		StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().detectAll().build();
		StrictMode.setThreadPolicy(policy);
		
		// detect connection type
		networkHelper = new NetworkHelper(getApplicationContext());
		// Example: when the helper reports "wifi" a pass begins every 300 ms; for any other type,
		// every 800 ms.
		pollIntervalMs = (NetworkHelper.getConnectionType().equals("wifi"))?300:800;		
		
		// A new sync pass starts only when this service runs none, so a repeated start command
		// adds no second polling loop.
		messageThread = new Thread(this,"MessageThread");
		if(!running) {
			running = true;
			messageThread.start();
		}		
		
		// START_STICKY asks the system to recreate the service after it is killed and call
		// onStartCommand again, possibly with a null intent; the intent is never read here.
		return START_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		// Sends a fresh start command when the app's task is removed. If the loop is still alive,
		// running is true and no second loop starts.
		startService(new Intent(MessageService.this, MessageService.class));
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void run()
	{
		// The thread waits one second and then only posts a message. The actual work runs in
		// syncHandler on the thread that created the handler, and the network loop runs in the
		// AsyncTask it starts.
		try {
			// Interruption is ignored, so the pause may end early, but the post below still
			// happens.
			Thread.sleep(1000);
		} catch(InterruptedException ie) {}
		syncHandler.sendEmptyMessage(0);
	}

	@Override
	public void onDestroy()
	{
		// Ends this service's polling loop; the next start command starts a new one.
		running = false;
		super.onDestroy();
	}
	
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds the
	 * service, so handleMessage runs on the main thread, not on MessageThread.
	 */
	Handler syncHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			SharedPreferences sp = getSharedPreferences("chattingApp", MODE_PRIVATE);
			String appUserMobileNo = sp.getString("my_mobile_no", "0000000000");
			
			// The stored preference number only gates the start; each pass reads the number again
			// from ChatDatabase. If the preference still holds the default value, running is
			// cleared so that a later start command can try again.
			if(!appUserMobileNo.equals("0000000000")) {		
				// THREAD_POOL_EXECUTOR keeps this long-running loop off AsyncTask's default serial
				// executor, where it would block every other AsyncTask in the process.
				new AsyncTask<Void, Void, Void>()
				{
					// Each iteration sleeps, then runs three passes in a fixed order: fetch and
					// store server data, send queued text messages, send read receipts. Each pass
					// sits in its own try that swallows any exception, so a failing pass does not
					// stop the next one, and each opens its own ChatDatabase.
					Void poll()
					{
						// The loop ends as soon as the device reports no connection or the service
						// is destroyed. It is not restarted here, so polling resumes only through another
						// start command.
						while(running && networkHelper.isConnected()) {
							
							try {
								// The sleep comes first, so the first request goes out
								// pollIntervalMs after the loop starts.
								Thread.sleep(pollIntervalMs);
							} catch(InterruptedException ie) {}
							
							try {
								SharedPreferences sp = getSharedPreferences("chattingApp", MODE_PRIVATE);
								ChatDatabase chatDb = new ChatDatabase(getApplicationContext());
								String appUserMobileNo = chatDb.getMyMobileNo();
								String appUserCurrentState = chatDb.getMyCurrentState();
								
								// Only the first row of the preferences table is read; with no
								// rows, conversationWith stays null.
								Cursor cursor = chatDb.getReadableDatabase().rawQuery("select * from "+chatDb.preferencesTable, null);
								String conversationWith = null;
								if(cursor.moveToFirst()) {
								   conversationWith = cursor.getString(cursor.getColumnIndex("my_conversation_with"));
								}								
								cursor.close();
															
								// A null conversationWith is sent as "".
								// appUserCurrentState is appended without encoding.
								String panelResponse = ApiClient.get(DateTimeUtil.actsQueryUrl+"action=get_my_conversations&my_mobile_no="+URLEncoder.encode(appUserMobileNo,"UTF-8")+"&my_current_state="+appUserCurrentState+"&user_conversation_with="+URLEncoder.encode(conversationWith==null?"":conversationWith,"UTF-8"));
								// An empty or whitespace-only body skips all processing for this
								// pass but still reaches chatDb.close.
								if(panelResponse!=null && panelResponse.trim().length()!=0) {									
									JSONObject json = new JSONObject(panelResponse);
									String r = json.getString("r");
									
									// Any r other than "1" leaves the database untouched for this
									// pass. The arrays data, data1, data2 and data3 are read only
									// inside this branch, and a missing key throws, which abandons
									// the rest of the fetch pass, notification included.
									if(r.equals("1")) {
										int newMessagesCount = 0;
										
										JSONArray messagesArray = json.getJSONArray("data");
										for(int i=0;i<messagesArray.length();i++)
										{
											JSONObject messageObject = messagesArray.getJSONObject(i);
											String msgConversationId = messageObject.getString("conversation_id");
											String msgSenderMobileNo = messageObject.getString("sender_mobile_no");
											String msgReceiverMobileNo = messageObject.getString("receiver_mobile_no");
											String msgType = messageObject.getString("conversation_type");
											String msgText = messageObject.getString("conversation_text");
											String msgMedia = messageObject.getString("conversation_media");
											String msgMediaSize = messageObject.getString("conversation_media_size");
											String msgSentOn = messageObject.getString("conversation_sent_on");
											String msgDeliveryStatus = messageObject.getString("conversation_delivery_status");
											String msgDeliveredOn = messageObject.getString("conversation_delivered_on");
											String msgReadStatus = messageObject.getString("conversation_read_status");
											String msgReadOn = messageObject.getString("conversation_read_on");
											
											// Rows that echo the user's own messages only update
											// receipt columns of the local row matched by the
											// server conversation_id. No row is inserted, so an id
											// with no local row changes nothing.
											if(msgSenderMobileNo.equals(appUserMobileNo)) {
												// conversation sent update
												ChatMessage conversation = new ChatMessage("",msgConversationId,"","","","","", "1","",msgDeliveryStatus,msgDeliveredOn,msgReadStatus,msgReadOn,"0","0");
												ContentValues sentValues = new ContentValues();
												sentValues.put("conversation_sent_status", conversation.sentStatus);
												sentValues.put("conversation_delivery_status", conversation.deliveryStatus);
												sentValues.put("conversation_delivered_on", conversation.deliveredOn);
												sentValues.put("conversation_read_status", conversation.readStatus);
												sentValues.put("conversation_read_on", conversation.readOn);
												chatDb.getWritableDatabase().update(chatDb.conversationsTable, sentValues, "conversation_id=?", new String[]{conversation.conversationId});
												
											} else {
												// conversation new receive
												// insert or update contact
												if(chatDb.hasContact(msgSenderMobileNo)) {
													// A known sender has contact_group set to "2",
													// current status to "0" and the photo cleared. An
													// unknown sender is inserted as a contact built from
													// the sender number alone.
													ContentValues contactValues = new ContentValues();
													contactValues.put("contact_group", "2");
													contactValues.put("contact_current_status", "0");
													contactValues.put("contact_profile_photo", "");
													chatDb.getWritableDatabase().update(chatDb.contactsTable, contactValues, "contact_mobile_no=?", new String[]{msgSenderMobileNo});
												} else {
													chatDb.insertContact(new Contact("", msgSenderMobileNo, msgSenderMobileNo, "OTHER",null,null,"3"));
												}
												
												// Private message text is stored as received,
												// whereas group text below is URL-decoded. The
												// device clock in milliseconds is stored as text in
												// one of the fields.
												ChatMessage chatMsg = new ChatMessage("",msgConversationId,msgSenderMobileNo,appUserMobileNo,msgType,msgText,msgMedia,"1",msgSentOn,"1",""+System.currentTimeMillis(),"0","","0",msgMediaSize);										
												long conversationRowId = chatDb.insertConversation(chatMsg);
												// manage auto file download
												if(sp.getBoolean("download_files", true) && !msgType.equals("1") && Long.parseLong(msgMediaSize)<1048576L) {
													Intent downloadIntent = new Intent(getApplicationContext(), DownloadFileService.class);
													// The download service gets the local row id
													// returned by insertConversation, not the server
													// conversation_id, tagged "single".
													downloadIntent.putExtra("id", String.valueOf(conversationRowId));
													downloadIntent.putExtra("conversation_group", "single");
													startService(downloadIntent);
												} else if(NetworkHelper.getConnectionType().equals("wifi") && !msgType.equals("1")) {
													Intent downloadIntent = new Intent(getApplicationContext(), DownloadFileService.class);
													downloadIntent.putExtra("id", String.valueOf(conversationRowId));
													downloadIntent.putExtra("conversation_group", "single");
													startService(downloadIntent);
												}
												// Only incoming messages count; updates to the
												// user's sent messages never trigger a notification.
												newMessagesCount++;
											}
										}
										
										// fetch group messages
										JSONArray groupMessagesArray = json.getJSONArray("data1");
										// Same structure as the private loop, but for group rows;
										// no contact row is created or updated for group senders.
										for(int i=0;i<groupMessagesArray.length();i++)
										{
											JSONObject messageObject = groupMessagesArray.getJSONObject(i);
											String msgConversationId = messageObject.getString("conversation_id");
											String msgSenderMobileNo = messageObject.getString("sender_mobile_no");
											String msgReceiverGroupId = messageObject.getString("receiver_group_id");
											String msgType = messageObject.getString("conversation_type");
											String msgText = messageObject.getString("conversation_text");
											String msgMedia = messageObject.getString("conversation_media");
											String msgMediaSize = messageObject.getString("conversation_media_size");
											String msgSentOn = messageObject.getString("conversation_sent_on");
											String msgDeliveryStatus = messageObject.getString("conversation_delivery_status");
											String msgReadStatus = messageObject.getString("conversation_read_status");
											
											if(msgSenderMobileNo.equals(appUserMobileNo)) {
												// group conversation sent update
												ChatMessage conversation = new ChatMessage("",msgConversationId,"","","","","", "1","",msgDeliveryStatus,"0",msgReadStatus,"0","0","0");
												ContentValues sentValues = new ContentValues();
												sentValues.put("conversation_sent_status", conversation.sentStatus);
												sentValues.put("conversation_delivery_status", conversation.deliveryStatus);
												sentValues.put("conversation_delivered_on", conversation.deliveredOn);
												sentValues.put("conversation_read_status", conversation.readStatus);
												sentValues.put("conversation_read_on", conversation.readOn);
												chatDb.getWritableDatabase().update(chatDb.groupConversationsTable, sentValues, "conversation_id=?", new String[]{conversation.conversationId});
											} else {
												// group conversation new receive
												ChatMessage chatMsg = new ChatMessage("",msgConversationId,msgSenderMobileNo,msgReceiverGroupId,msgType,URLDecoder.decode(msgText,"UTF-8"),msgMedia,"1",msgSentOn,"1",""+System.currentTimeMillis(),"0","","0",msgMediaSize);										
												long conversationRowId = chatDb.insertGroupConversation(chatMsg);
												// manage auto file download
												if(sp.getBoolean("download_files", true) && !msgType.equals("1") && Long.parseLong(msgMediaSize)<1048576L) {
													Intent downloadIntent = new Intent(getApplicationContext(), DownloadFileService.class);
													downloadIntent.putExtra("id", String.valueOf(conversationRowId));
													// The row id from insertGroupConversation travels
													// with the tag "group".
													downloadIntent.putExtra("conversation_group", "group");
													startService(downloadIntent);
												} else if(NetworkHelper.getConnectionType().equals("wifi") && !msgType.equals("1")) {
													Intent downloadIntent = new Intent(getApplicationContext(), DownloadFileService.class);
													downloadIntent.putExtra("id", String.valueOf(conversationRowId));
													downloadIntent.putExtra("conversation_group", "group");
													startService(downloadIntent);
												}
												newMessagesCount++;
											}
										}
										
										// fetch contacts statuses
										JSONArray statusesArray = json.getJSONArray("data2");
										// reset current status of contacts with status 1 or 2
										ContentValues resetValues = new ContentValues();
										// Resetting first means that any contact at state "1" or
										// "2" that is absent from data2 ends this pass at "0".
										// Listed contacts get their server state back in the loop
										// just below.
										resetValues.put("contact_current_status","0");
										chatDb.getWritableDatabase().update(chatDb.contactsTable, resetValues, "contact_current_status=? or contact_current_status=?", new String[] { "1", "2" });
										for(int i=0;i<statusesArray.length();i++)
										{
											// found status, update in database
											JSONObject statusObject = statusesArray.getJSONObject(i);
											String status_mobile_no = statusObject.getString("user_mobile_no");
											String status_profile_photo = statusObject.getString("user_profile_photo");
											String status_status = statusObject.getString("user_status");
											String status_state = statusObject.getString("user_state");
											
											// Status rows for numbers not stored as contacts are
											// ignored; no contact is inserted for them.
											if(chatDb.hasContact(status_mobile_no)) {
												ContentValues statusValues = new ContentValues();
												statusValues.put("contact_profile_photo", status_profile_photo);
												statusValues.put("contact_status", status_status);
												statusValues.put("contact_current_status", status_state);
												chatDb.getWritableDatabase().update(chatDb.contactsTable, statusValues, "contact_mobile_no=?", new String[] { status_mobile_no });
											}
										}
										
										// fetch groups
										JSONArray membersArray = json.getJSONArray("data3");
										for(int i=0;i<membersArray.length();i++)
										{
											JSONObject membersObject = membersArray.getJSONObject(i);
											String group_id = membersObject.getString("group_id");
											String group_name = membersObject.getString("group_name");
											String member_status = membersObject.getString("group_status");
											String member_photo = membersObject.getString("group_profile_photo");
											
											// Groups are stored in the contacts table, keyed by
											// group id. group_state is read only on the update
											// path, so a missing key throws only for groups that
											// already exist.
											if(chatDb.hasContact(group_id)) {
												chatDb.updateContact(new Contact(group_id,group_name,group_id,"GROUP",member_status,member_photo,"1"), membersObject.getString("group_state"));
											} else {
												chatDb.insertGroup(new Contact(group_id,group_name,group_id,"GROUP",member_status,member_photo,"1"));
											}
										}
										
										
										// if new messages then show notification
										if(newMessagesCount>0) {
											// One empty message per pass, however many messages
											// arrived. The notification is then rebuilt on the
											// main thread from the database.
											notificationHandler.sendEmptyMessage(0);
										}
									}
								}
								chatDb.close();
							} catch(Exception e) {}
							
							// break sendQueue leaves this whole labeled try block, and execution
							// continues with the read-receipt pass.
							sendQueue:
							try { 
								ChatDatabase chatDb = new ChatDatabase(getApplicationContext());						
								String appUserMobileNo = chatDb.getMyMobileNo();
								String appUserCurrentState = chatDb.getMyCurrentState();
								
								// send unsent messages to server; a failure here also skips the group messages
								Cursor unsentCursor = chatDb.getReadableDatabase().rawQuery("select * from "+chatDb.conversationsTable+" where (conversation_sent_status=0 AND conversation_type=1)", null);
								if(unsentCursor.moveToFirst())
								{
									do {					
										String conversationDbId = unsentCursor.getString(unsentCursor.getColumnIndex("id"));
										String receiverMobileNo = unsentCursor.getString(unsentCursor.getColumnIndex("receiver_mobile_no"));
										String conversationText = unsentCursor.getString(unsentCursor.getColumnIndex("conversation_text"));
										String conversationType = unsentCursor.getString(unsentCursor.getColumnIndex("conversation_type"));
										String conversationSentOn = unsentCursor.getString(unsentCursor.getColumnIndex("conversation_sent_on"));
										
										HashMap<String, String> params = new HashMap<String, String>();
										params.put("action", "send_conversation");
										params.put("my_current_state", appUserCurrentState);
										
										try {
											params.put("sender_mobile_no", URLEncoder.encode(appUserMobileNo, "UTF-8"));
											params.put("receiver_mobile_no", URLEncoder.encode(receiverMobileNo, "UTF-8"));
											params.put("conversation_text", URLEncoder.encode(conversationText, "UTF-8"));
										} catch(UnsupportedEncodingException uee) {}
										params.put("conversation_type", conversationType);
										params.put("conversation_sent_on", conversationSentOn);
										
										String panelResponse = ApiClient.post(DateTimeUtil.actsUrl, params);
										if(panelResponse!=null && panelResponse.length()>0)
										{
											try
											{
												JSONObject json = new JSONObject(panelResponse);
												String r = json.getString("r");
												
												if(r.equals("1")) {
													String conversationId = json.getString("conversation_id");
													
													// mark message sent
													ChatMessage conversation = new ChatMessage(conversationDbId,conversationId,"","","","","", "1","","","","","","0","0");
													// Recording the server conversation_id against the
													// local id lets later fetch passes match receipt
													// updates to this row.
													chatDb.updateConversationReceipt(conversationDbId, conversation);						
												} else {
													unsentCursor.close();
													break sendQueue;
												}
											}
											catch(JSONException je) { unsentCursor.close(); break sendQueue; }
										} else {
											unsentCursor.close();
											break sendQueue;
										}
									} while(unsentCursor.moveToNext());
								}
								unsentCursor.close();
								
								
								// send unsent group messages to server
								Cursor unsentGroupCursor = chatDb.getReadableDatabase().rawQuery("select * from "+chatDb.groupConversationsTable+" where (conversation_sent_status=0 AND conversation_type=1)", null);
								if(unsentGroupCursor.moveToFirst())
								{
									do {					
										String conversationDbId = unsentGroupCursor.getString(unsentGroupCursor.getColumnIndex("id"));
										String groupId = unsentGroupCursor.getString(unsentGroupCursor.getColumnIndex("receiver_group_id"));
										String conversationText = unsentGroupCursor.getString(unsentGroupCursor.getColumnIndex("conversation_text"));
										String conversationType = unsentGroupCursor.getString(unsentGroupCursor.getColumnIndex("conversation_type"));
										String conversationSentOn = unsentGroupCursor.getString(unsentGroupCursor.getColumnIndex("conversation_sent_on"));
										
										HashMap<String, String> params= new HashMap<String, String>();
										params.put("action", "send_group_conversation");
										params.put("my_current_state", appUserCurrentState);
										
										try {
											params.put("sender_mobile_no", URLEncoder.encode(appUserMobileNo, "UTF-8"));
											params.put("receiver_mobile_no", URLEncoder.encode(groupId, "UTF-8"));
											params.put("conversation_text", URLEncoder.encode(conversationText, "UTF-8"));
										} catch(UnsupportedEncodingException uee) {}
										params.put("conversation_type", conversationType);
										params.put("conversation_sent_on", conversationSentOn);
										
										String panelResponse = ApiClient.post(DateTimeUtil.actsUrl, params);
										if(panelResponse!=null && panelResponse.length()>0)
										{
											try
											{
												JSONObject json = new JSONObject(panelResponse);
												String r = json.getString("r");
												
												// Unlike the private loop, a rejection or bad
												// response does not stop this loop; every unsent
												// group row is tried once per pass.
												if(r.equals("1")) {
													String conversationId = json.getString("conversation_id");
													
													// mark group message sent
													ChatMessage conversation = new ChatMessage(conversationDbId,conversationId,"","","","","", "1","","","","","","0","0");
													chatDb.updateGroupConversationReceipt(conversationDbId, conversation);						
												}
											}
											catch(JSONException je) {}
										}
									} while(unsentGroupCursor.moveToNext());
								}
								unsentGroupCursor.close();
								chatDb.close();
							} catch(Exception e) {}
							
							
							// read receipt sending
							try {
								ChatDatabase chatDb = new ChatDatabase(getApplicationContext());
								String appUserMobileNo = chatDb.getMyMobileNo();
								String appUserCurrentState = chatDb.getMyCurrentState();
								
								try
								{
									// send read receipts to server
									Cursor readCursor = chatDb.getReadableDatabase().rawQuery("select * from "+chatDb.conversationsTable+" where receiver_mobile_no=? AND conversation_read_status=1 AND conversation_status=0 order by id asc limit 10", new String[]{String.valueOf(appUserMobileNo)});
									if(readCursor.moveToFirst())
									{
										do {					
											String conversationDbId = readCursor.getString(readCursor.getColumnIndex("id"));
											String conversationId = readCursor.getString(readCursor.getColumnIndex("conversation_id"));
											String readOn = readCursor.getString(readCursor.getColumnIndex("conversation_read_on"));
											
											HashMap<String, String> params= new HashMap<String, String>();
											params.put("action", "send_read_conversations");
											params.put("my_current_state", appUserCurrentState);
											params.put("conversation_id", conversationId);
											params.put("conversation_read_on", readOn);
											
											String panelResponse = ApiClient.post(DateTimeUtil.actsUrl, params);
											if(panelResponse!=null && panelResponse.length()>0)
											{
												try
												{
													JSONObject json = new JSONObject(panelResponse);
													String r = json.getString("r");
													
													if(r.equals("1")) {
														// update receipt status
														ContentValues values = new ContentValues();
														values.put("conversation_status", "1");
														chatDb.getWritableDatabase().update(chatDb.conversationsTable, values, "id=?", new String[]{conversationDbId}); 
														
													} else {
														// Stops at the first rejection; the remaining
														// receipts keep status 0 and are retried on the next
														// iteration.
														break;
													}
												}
												catch(JSONException je) { break; }
											} else {
												break;
											}
										} while(readCursor.moveToNext());
									}									
									readCursor.close();
								} catch(Exception e) {}								
								chatDb.close();
							} catch(Exception e) {}	
						}
						// A later start command may start polling again.
						running = false;
						return null;
					}
					
					@Override
					protected Void doInBackground(Void... params)
					{
						return poll();
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				running = false;
			}
		}
	};
	
	/**
	 * Also bound to the main thread's Looper. It rebuilds the notification from the database
	 * rather than from the data just fetched.
	 */
	Handler notificationHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			// build notification content
			ChatDatabase db = new ChatDatabase(getApplicationContext());
			SharedPreferences sp = getSharedPreferences("chattingApp", MODE_PRIVATE);
			
			String appUserMobileNo = db.getMyMobileNo();
			// get target mobile no
			Cursor cursor = db.getReadableDatabase().rawQuery("select * from "+db.preferencesTable, null);
			String targetMobileNo = null;
			if(cursor.moveToFirst()) {
			  // Unread messages from this stored number are left out of the count and text. With
			  // no row, the value stays null, equals(null) is false, and nothing is excluded.
			  targetMobileNo = cursor.getString(cursor.getColumnIndex("target_mobile_no"));
			}
			
			String otherContactMessage = "";
			String otherContactName = "";
			String otherContactPhoto = "";
			int totalUnreadMsgsCount = 0;
			String singleContactMobileNo = "";
			int differentContactsCount = 0;
			boolean new_messages = sp.getBoolean("new_messages", true);
			
			// Takes the newest 7 unread messages by id. moveToLast and moveToPrevious then walk
			// them oldest first, so the text lines come out in arrival order: ids 10 to 16 are
			// visited 10 first.
			Cursor unreadCursor = db.getReadableDatabase().rawQuery("select * from "+db.conversationsTable+" where receiver_mobile_no=? AND conversation_read_status=0 order by id desc limit 7", new String[]{String.valueOf(appUserMobileNo)});
			if(unreadCursor.moveToLast())
			{
				do {
					String otherContactMobileNo = unreadCursor.getString(unreadCursor.getColumnIndex("sender_mobile_no"));
					
					if(!otherContactMobileNo.equals(targetMobileNo)) {
						// get contact info
						Cursor contactCursor = db.getContactByMobile(otherContactMobileNo);
						// Name and photo are overwritten for each message, so after the loop they
						// belong to the newest listed sender.
						if(contactCursor.moveToFirst()) {
							otherContactName = contactCursor.getString(contactCursor.getColumnIndex("contact_name"));
							otherContactPhoto = contactCursor.getString(contactCursor.getColumnIndex("contact_profile_photo"));
						}
						
						// This counts messages whose sender differs from the first sender, not
						// distinct senders: senders A, B, B give 2. It is only ever compared with
						// zero.
						if(totalUnreadMsgsCount==0) { singleContactMobileNo = otherContactMobileNo; }
						else {
							if(!singleContactMobileNo.equals(otherContactMobileNo)) {
								differentContactsCount++;
							}
						}
						
						totalUnreadMsgsCount++;
						
						String text = unreadCursor.getString(unreadCursor.getColumnIndex("conversation_text"));
						String otherContactConversationType = unreadCursor.getString(unreadCursor.getColumnIndex("conversation_type"));
						if(otherContactConversationType.equals("1")) {				
							// When the name is blank, the bare singleContactMobileNo is appended
							// with no newline.
							otherContactMessage += ((otherContactName.trim().length()>0)?(otherContactName+" : "+text+"\n"):singleContactMobileNo);
						} else {
							otherContactMessage += ((otherContactName.trim().length()>0)?(otherContactName+" : Media,"+text+"\n"):singleContactMobileNo);
						}
					}
				} while (unreadCursor.moveToPrevious());
			}
			
			if(totalUnreadMsgsCount>0) {
				// build notification
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
				notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
				
				// Example: 1 gives "1 Unread Message" and 3 gives "3 Unread Messages". The query
				// limit caps the count at 7.
				notificationBuilder.setContentText(totalUnreadMsgsCount + ((totalUnreadMsgsCount==1)?" Unread Message":" Unread Messages"));
				notificationBuilder.setContentTitle("QuariNia");
				notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(otherContactMessage));
				notificationBuilder.setAutoCancel(true);		
				
				Intent notificationIntent = null;
				// With more than one sender, the dashboard opens with no extras; with one sender,
				// it gets that sender's number, name and photo.
				if(differentContactsCount>0) {
					notificationIntent = new Intent(getApplicationContext(), DashboardActivity.class);
				} else {
					notificationIntent = new Intent(getApplicationContext(), DashboardActivity.class);
					notificationIntent.putExtra("target_mobile_no", singleContactMobileNo);
					notificationIntent.putExtra("target_name", otherContactName);
					notificationIntent.putExtra("target_profile_photo", otherContactPhoto);
				}
				
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
				// its extras each time.
				notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				
				// With the vibration preference off, only the DEFAULT_VIBRATE bit is cleared, so
				// the default sound and lights remain.
				notificationBuilder.setDefaults(sp.getBoolean("vibration", true) ? Notification.DEFAULT_ALL : Notification.DEFAULT_ALL & ~Notification.DEFAULT_VIBRATE);
				
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// show notification		
				if(new_messages && sp.getBoolean("new_messages", true)) {
					// Fixed id 0 makes each notification replace the previous one instead of
					// stacking.
					notificationManager.notify(0, notificationBuilder.build());
				}
			}
		}
	};

}
