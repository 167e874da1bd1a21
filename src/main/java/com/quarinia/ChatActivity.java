/*
 * Shows and runs a one-to-one chat with a single contact, whose number arrives as the intent extra
 * target_mobile_no. On each resume a background thread loads up to 500 stored messages from
 * ChatDatabase into the list. It then polls every 500 ms for the contact's name and status and for
 * recent conversation rows, copying receipt and media state into the messages on screen and
 * marking new incoming messages as read. Text is sent by inserting a row and appending it to the
 * list; attachments are copied to QuariNia/media, inserted and handed to UploadFileService. The
 * lifecycle callbacks write the user's presence (target number, current state and conversation
 * partner) to the "chattingApp" SharedPreferences and to ChatDatabase, and toggle the running flag
 * that ends the poll loop.
 */
package com.quarinia;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarinia.adapter.ChatMessageAdapter;
import com.quarinia.adapter.EmojiAdapter;
import com.quarinia.model.ChatMessage;
import com.quarinia.util.BitmapUtils;
import com.quarinia.util.ChatDatabase;
import com.quarinia.util.DateTimeUtil;
import com.quarinia.util.FilePathUtils;
import com.quarinia.util.ImageLoader;
import com.quarinia.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements Runnable so that run() is the body of the poll thread started in onResume. All view
 * changes made from that thread are posted with runOnUiThread.
 */
public class ChatActivity extends AppCompatActivity implements Runnable{

	/**
	 * myMobileNo comes from preferences, with "0000000000" as the default. The three target fields
	 * come from intent extras and may be null if an extra is absent. contactStatus is written by
	 * the poll thread and read inside the UI runnables it posts.
	 */
	String myMobileNo="",targetMobileNo="",targetName="",targetPhoto="",contactStatus;
	ChatDatabase chatDatabase;
	EditText messageInput;
	ImageView sendButton,emojiToggle,backgroundView;
	TextView attachFileView,attachImageView,attachVideoView,attachAudioView,attachLocationView,attachContactView,contactNameView,statusView,dateHeader;
	LinearLayout attachmentLayout;
	ListView messageList;
	GridView emojiGrid;
	/**
	 * Backs the message list through ChatMessageAdapter. The click and scroll handlers read
	 * entries by list position with messages.get, while additions and removals go through the
	 * adapter.
	 */
	List<ChatMessage> messages;
	List<Integer> emojiCodes;
	/**
	 * Identifies the only poll thread that may keep looping. run() exits once
	 * Thread.currentThread() no longer equals this field, so assigning a new thread here retires
	 * any older one at its next check.
	 */
	volatile Thread pollThread;
	ChatMessageAdapter messageAdapter;
	/**
	 * Main-thread handler whose handleMessage repeats one poll step of run(): it refreshes the
	 * contact name and status, merges stored receipt and media states into the list, and appends
	 * and marks unread incoming messages.
	 */
	Handler handler=new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only the first row of the contact lookup is used. Status "1" shows Online, "2" shows
			// Typing..., and any other value clears the text.
			Cursor cursor=chatDatabase.getContactByMobile(targetMobileNo); 
			if(cursor.moveToFirst())
			{
				String name=cursor.getString(cursor.getColumnIndex("contact_name"));
				contactStatus=cursor.getString(cursor.getColumnIndex("contact_current_status"));
 				
 				contactNameView.setText(name);
 				if(contactStatus.equals("1"))
 				{
 					statusView.setText("Online");
 				}
 				else if(contactStatus.equals("2"))
 				{
 					statusView.setText("Typing...");
 				}
 				else
 				{
 					statusView.setText("");
 				}
			}
			
			// getRecentConversations rows are walked from the last row back to the first, using
			// moveToLast and then moveToPrevious.
			cursor=chatDatabase.getRecentConversations(targetMobileNo);
			if(cursor.moveToLast())
			{
				ChatMessage chatMessage;
				do {
					final String id=cursor.getString(0);
					String conversationId=cursor.getString(1);
					// The ChatMessage is built from columns 0 to 12 and column 14, with "0" as the
					// final argument; column 13 is not read.
					chatMessage=new ChatMessage(id,conversationId,cursor.getString(2),cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getString(7),cursor.getString(8),cursor.getString(9),cursor.getString(10),cursor.getString(11),cursor.getString(12),cursor.getString(14),"0");
					
					// own messages take the receipt states, received ones only the media state
					for(int i=0;i<messages.size();i++)
					{
						ChatMessage chatMsg=messageAdapter.getItem(i);
						if(chatMsg.senderMobileNo.equals(myMobileNo) && chatMsg.id.equals(chatMessage.id))
						{
							messageAdapter.getItem(i).sentStatus=chatMessage.sentStatus;
							messageAdapter.getItem(i).deliveryStatus=chatMessage.deliveryStatus;
							messageAdapter.getItem(i).readStatus=chatMessage.readStatus;
						}
						else if(chatMsg.senderMobileNo.equals(myMobileNo) || !chatMsg.id.equals(chatMessage.id))
						{
							continue;
						}
						// Only rows whose id matches reach this line, from either sender. An own
						// message falls through here after its receipt fields are copied, so it
						// also takes mediaStatus. All other rows were skipped by the continue
						// above.
						messageAdapter.getItem(i).mediaStatus=chatMessage.mediaStatus;
						messageAdapter.notifyDataSetChanged();
					}
					
					// A message from the contact that is still unread is appended to the list. It
					// is then given sent, delivered and read flags of "1" and a readOn of the
					// current time in milliseconds, and these fields are written back with
					// updateConversationReceipt.
					if(chatMessage.senderMobileNo.equals(targetMobileNo) && chatMessage.readStatus.equals("0"))
					{
						messageAdapter.add(chatMessage);
						
						chatMessage.sentStatus="1";
						
						chatMessage.deliveryStatus="1";
						
						
						chatMessage.readStatus="1";
						chatMessage.readOn=System.currentTimeMillis()+"";
						
						chatDatabase.updateConversationReceipt(id, chatMessage);
					}
				} while (cursor.moveToPrevious());
			}
		}
	};
	/**
	 * Set true in onStart, onRestart and onResume, and false in onPause, onStop and onDestroy. It
	 * is volatile because the poll thread reads it on every loop.
	 */
	volatile boolean running=true;
	int position=0;
	ImageLoader imageLoader;
	EmojiAdapter emojiAdapter;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflates R.menu.chat; the items are handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.chat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Details, call, clear chat and background fall through to super after the break. The
		// upload item returns true straight away once it has toggled the attachment panel.
		switch (item.getItemId()) {
		case R.id.action_details:
			{
				Intent intent=new Intent(ChatActivity.this, ContactProfileActivity.class);
				intent.putExtra("target_mobile_no", targetMobileNo);
				startActivity(intent);
			}
			break;
		case R.id.action_call:
			{
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				// ACTION_DIAL with a tel: URI opens the dialer with the contact's number filled
				// in, without placing the call.
				callIntent.setData(Uri.parse("tel:"+targetMobileNo));
				startActivity(callIntent);
			}
			break;
		case R.id.action_upload:
			// The same panel is hidden when an attachment picker starts and by onBackPressed.
			if(attachmentLayout.getVisibility()==View.GONE)
			{
				attachmentLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				attachmentLayout.setVisibility(View.GONE);
			}
			return true;
		case R.id.action_clear_chat:
			{
				
				// The Cancel button's listener is empty, so dismissing the dialog changes nothing.
				AlertDialog.Builder builder =new AlertDialog.Builder(this);
				builder.setMessage("Delete all chats ?");
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				
				builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes every stored row in which the contact is either the sender or
						// the receiver. The list is not cleared here because finish() closes the
						// screen straight afterwards.
						chatDatabase.getWritableDatabase().delete(chatDatabase.conversationsTable, "sender_mobile_no=? or receiver_mobile_no=?", new String[]{targetMobileNo, targetMobileNo});
						Toast.makeText(ChatActivity.this, "Chats are deleted", Toast.LENGTH_SHORT).show();
						finish();
					}
				});
				
				builder.show();
			}
		break;
		case R.id.action_chat_background:
			{
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  
				intent.setType("image/*");  
				// Request code 10 sends the result to the background-image branch of
				// onActivityResult, not the attachment branch.
				startActivityForResult(intent, 10);
			}
		break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back first closes the emoji grid, then the attachment panel, and only when both are
		// hidden does it run the default back action.
		if(emojiGrid.getVisibility()==View.VISIBLE)
		{
			emojiGrid.setVisibility(View.GONE);
		}
		else if(attachmentLayout.getVisibility()==View.VISIBLE)
		{
			attachmentLayout.setVisibility(View.GONE);
		}
		else
		{
			super.onBackPressed();
		}
	}


	@Override
	public void onPause() {
		// Clears presence when the screen leaves the foreground: the target and partner become
		// empty and the state becomes "0". The same values go to both SharedPreferences and
		// ChatDatabase so readers of either store agree. commit() writes synchronously before the
		// callback returns.
		SharedPreferences.Editor editor=getSharedPreferences("chattingApp",Context.MODE_PRIVATE).edit();
		editor.putString("target_mobile_no", "");
		editor.putString("my_current_state", "0");
		editor.putString("my_conversation_with", "");
		editor.commit();
		// Lets the poll loop in run() exit at its next check.
		running=false;
		chatDatabase.setTargetMobileNo("");
		chatDatabase.setMyCurrentState("0");
		chatDatabase.setMyConversationWith("");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Repeats the onPause reset. This covers the activity being destroyed, for example after
		// finish() in the clear-chat dialog.
		SharedPreferences.Editor editor=getSharedPreferences("chattingApp",Context.MODE_PRIVATE).edit();
		editor.putString("target_mobile_no", "");
		editor.putString("my_current_state", "0");
		editor.putString("my_conversation_with", "");
		editor.commit();
		chatDatabase.setTargetMobileNo("");
		chatDatabase.setMyCurrentState("0");
		chatDatabase.setMyConversationWith("");
		running=false;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		// Marks the user as active ("1") in a conversation with the contact again when a stopped
		// screen comes back. onStart and onResume follow and write the same values.
		SharedPreferences.Editor editor=getSharedPreferences("chattingApp",Context.MODE_PRIVATE).edit();
		// The string concatenation turns a null targetMobileNo into the text "null".
		// my_conversation_with on the next line receives the null itself.
		editor.putString("target_mobile_no", ""+targetMobileNo);
		editor.putString("my_current_state", "1");
		editor.putString("my_conversation_with", targetMobileNo);
		editor.commit();
		running=true;
		chatDatabase.setTargetMobileNo(""+targetMobileNo);
		chatDatabase.setMyCurrentState("1");
		chatDatabase.setMyConversationWith(targetMobileNo);
		super.onRestart();
	}

	@Override
	public void onResume() {
		// running must be true before the new thread starts, or its while condition fails at once.
		running=true;
		SharedPreferences.Editor editor=getSharedPreferences("chattingApp",Context.MODE_PRIVATE).edit();
		editor.putString("target_mobile_no", ""+targetMobileNo);
		editor.putString("my_current_state", "1");
		editor.putString("my_conversation_with", targetMobileNo);
		editor.commit();
		chatDatabase.setTargetMobileNo(""+targetMobileNo);
		chatDatabase.setMyCurrentState("1");
		chatDatabase.setMyConversationWith(targetMobileNo);
		// The field is assigned before start(), so the new thread passes the identity check in
		// run(). A thread left over from an earlier resume sees a different pollThread and stops.
		pollThread=new Thread(this);
		pollThread.start();
		
		super.onResume();
	}

	@Override
	public void onStart() {
		// Writes the same active presence as onResume. This covers the start of the screen and the
		// path from onRestart.
		SharedPreferences.Editor editor=getSharedPreferences("chattingApp",Context.MODE_PRIVATE).edit();
		editor.putString("target_mobile_no", ""+targetMobileNo);
		editor.putString("my_current_state", "1");
		editor.putString("my_conversation_with", targetMobileNo);
		editor.commit();
		chatDatabase.setTargetMobileNo(""+targetMobileNo);
		chatDatabase.setMyCurrentState("1");
		chatDatabase.setMyConversationWith(targetMobileNo);
		running=true;
		super.onStart();
	}

	@Override
	public void onStop() {
		SharedPreferences.Editor editor=getSharedPreferences("chattingApp",Context.MODE_PRIVATE).edit();
		editor.putString("target_mobile_no", "");
		editor.putString("my_current_state", "0");
		editor.putString("my_conversation_with", "");
		editor.commit();
		chatDatabase.setTargetMobileNo("");
		chatDatabase.setMyCurrentState("0");
		chatDatabase.setMyConversationWith("");
		running=false;
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView must run before any findViewById call below, or the lookups return null.
		setContentView(R.layout.activity_chat);
		dateHeader=(TextView) findViewById(R.id.textViewChatDate);
		
		backgroundView=(ImageView) findViewById(R.id.ivBackground);
		emojiToggle=(ImageView) findViewById(R.id.imageViewEmotions);
		messageInput=(EditText)findViewById(R.id.editTextChat);
		sendButton=(ImageView)findViewById(R.id.imageViewSend);
		messageList=(ListView)findViewById(R.id.listViewChats);
		attachmentLayout=(LinearLayout)findViewById(R.id.llAttachment);
		attachFileView=(TextView)findViewById(R.id.tvFile);
		attachVideoView=(TextView)findViewById(R.id.tvVideo);
		attachImageView=(TextView)findViewById(R.id.tvImage);
		attachAudioView=(TextView)findViewById(R.id.tvAudio);
		attachLocationView=(TextView)findViewById(R.id.tvLocation);
		attachContactView=(TextView)findViewById(R.id.tvContact);
		
		// Created before the intent extras are read and before onStart, because every lifecycle
		// callback and listener uses it.
		chatDatabase=new ChatDatabase(this);
		
		SharedPreferences preferences=getSharedPreferences("chattingApp",Context.MODE_PRIVATE);
		myMobileNo=preferences.getString("my_mobile_no", "0000000000");
		
		
		targetMobileNo=getIntent().getStringExtra("target_mobile_no");
		targetName=getIntent().getStringExtra("target_name");
		targetPhoto=getIntent().getStringExtra("target_profile_photo");
		// Optional text supplied by the launching intent is placed in the input box unsent. The
		// user still has to press send.
		String conversationtext=getIntent().getStringExtra("conversation_text");
		if(conversationtext!=null)
		{
			messageInput.setText(conversationtext);
		}
		// An optional attachment URI from the intent. It is sent through uploadMedia at the end of
		// onCreate, once the adapter and input box exist.
		Uri conversationmedia=(Uri) getIntent().getParcelableExtra("conversation_media");
		
		imageLoader=new ImageLoader(ChatActivity.this);
		
		Toolbar toolbar=(Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		final ImageView profilePhoto=(ImageView) findViewById(R.id.ivProfilePhoto);
		contactNameView=(TextView) findViewById(R.id.tvProfileName);
		statusView=(TextView) findViewById(R.id.tvProfileStatus);
		contactNameView.setText(targetName);
		// A photo name is only used when it has non-blank text. It is then loaded from
		// DateTimeUtil.imageUrl plus that name with avatar_contact as the placeholder. Otherwise
		// the bundled avatar is rounded with BitmapUtils using 64.
		if(targetPhoto!=null && targetPhoto.trim().length()>0)
		{
			imageLoader.displayImage(DateTimeUtil.imageUrl+targetPhoto, profilePhoto, R.drawable.avatar_contact, 1,64);
		}
		else
		{
			Bitmap image=BitmapFactory.decodeResource(getResources(), R.drawable.avatar_contact);
			Bitmap rounded=BitmapUtils.getRoundedBitmap(image, 64);
			profilePhoto.setImageBitmap(rounded);
		}
		
		// Multiple-modal mode starts an action mode on long press, handled by the
		// MultiChoiceModeListener registered below.
		messageList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);		
		messages=new ArrayList<ChatMessage>();
		messageAdapter=new ChatMessageAdapter(this, messages);
		messageList.setAdapter(messageAdapter);
		
		emojiGrid=(GridView) findViewById(R.id.gridViewEmotions);
		
		emojiCodes=new ArrayList<Integer>();
		emojiAdapter=new EmojiAdapter(this, emojiCodes);
		emojiGrid.setAdapter(emojiAdapter);
		
		// The chat background is read from QuariNia/background/background.jpg on external storage
		// when storage is mounted. java.io.File collapses the double slash in the path.
		// onActivityResult writes the same file for request code 10.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File directory=new File(Environment.getExternalStorageDirectory(),"QuariNia//background");
			if(!directory.exists())
			{
				// mkdir creates only the last path level, so it succeeds only if QuariNia already
				// exists. Its result is ignored, and the exists check below simply finds no file.
				directory.mkdir();
			}
			File outputFile=new File(directory.getAbsolutePath()+"/"+"background.jpg");
			
			if(outputFile.exists())
			{
				Bitmap bitmap=BitmapFactory.decodeFile(outputFile.getAbsolutePath());
				backgroundView.setImageBitmap(bitmap);
			}
			
		}
		
		// Each value is a Unicode code point, and the grid shows them in the order they are added
		// here. The item click handler turns a code point back into text with Character.toChars.
		emojiAdapter.add(0x1F604);
		emojiAdapter.add(0x1F603);
		emojiAdapter.add(0x1F600);
		emojiAdapter.add(0x1F60A);
		emojiAdapter.add(0x263A);
		emojiAdapter.add(0x1F609);
		emojiAdapter.add(0x1F60D);
		emojiAdapter.add(0x1F618);
		emojiAdapter.add(0x1F61A);
		emojiAdapter.add(0x1F617);
		emojiAdapter.add(0x1F619);
		emojiAdapter.add(0x1F61C);
		emojiAdapter.add(0x1F61D);
		emojiAdapter.add(0x1F61B);
		emojiAdapter.add(0x1F633);
		emojiAdapter.add(0x1F601);
		emojiAdapter.add(0x1F614);
		emojiAdapter.add(0x1F60C);
		emojiAdapter.add(0x1F612);
		emojiAdapter.add(0x1F61E);
		emojiAdapter.add(0x1F623);
		emojiAdapter.add(0x1F622);
		emojiAdapter.add(0x1F602);
		emojiAdapter.add(0x1F62D);
		emojiAdapter.add(0x1F62A);
		emojiAdapter.add(0x1F625);
		emojiAdapter.add(0x1F630);
		emojiAdapter.add(0x1F605);
		emojiAdapter.add(0x1F613);
		emojiAdapter.add(0x1F629);
		emojiAdapter.add(0x1F62B);
		emojiAdapter.add(0x1F628);
		emojiAdapter.add(0x1F631);
		emojiAdapter.add(0x1F620);
		emojiAdapter.add(0x1F621);
		emojiAdapter.add(0x1F624);
		emojiAdapter.add(0x1F616);
		emojiAdapter.add(0x1F606);
		emojiAdapter.add(0x1F60B);
		emojiAdapter.add(0x1F637);
		emojiAdapter.add(0x1F60E);
		emojiAdapter.add(0x1F634);
		emojiAdapter.add(0x1F635);
		emojiAdapter.add(0x1F632);
		emojiAdapter.add(0x1F61F);
		emojiAdapter.add(0x1F626);
		emojiAdapter.add(0x1F627);
		emojiAdapter.add(0x1F608);
		emojiAdapter.add(0x1F47F);
		emojiAdapter.add(0x1F62E);
		emojiAdapter.add(0x1F62C);
		emojiAdapter.add(0x1F610);
		emojiAdapter.add(0x1F615);
		emojiAdapter.add(0x1F62F);
		emojiAdapter.add(0x1F636);
		emojiAdapter.add(0x1F607);
		emojiAdapter.add(0x1F60F);
		emojiAdapter.add(0x1F611);
		emojiAdapter.add(0x1F472);
		emojiAdapter.add(0x1F473);
		emojiAdapter.add(0x1F46E);
		emojiAdapter.add(0x1F477);
		emojiAdapter.add(0x1F482);
		emojiAdapter.add(0x1F476);
		emojiAdapter.add(0x1F466);
		emojiAdapter.add(0x1F467);
		emojiAdapter.add(0x1F468);
		emojiAdapter.add(0x1F469);
		emojiAdapter.add(0x1F474);
		emojiAdapter.add(0x1F475);
		emojiAdapter.add(0x1F471);
		emojiAdapter.add(0x1F47C);
		emojiAdapter.add(0x1F478);
		emojiAdapter.add(0x1F63A);
		emojiAdapter.add(0x1F638);
		emojiAdapter.add(0x1F63B);
		emojiAdapter.add(0x1F63D);
		emojiAdapter.add(0x1F63C);
		emojiAdapter.add(0x1F640);
		emojiAdapter.add(0x1F63F);
		emojiAdapter.add(0x1F639);
		emojiAdapter.add(0x1F63E);
		emojiAdapter.add(0x1F479);
		emojiAdapter.add(0x1F47A);
		emojiAdapter.add(0x1F648);
		emojiAdapter.add(0x1F649);
		emojiAdapter.add(0x1F64A);
		emojiAdapter.add(0x1F480);
		emojiAdapter.add(0x1F47D);
		emojiAdapter.add(0x1F4A9);
		emojiAdapter.add(0x1F525);
		emojiAdapter.add(0x2728);
		emojiAdapter.add(0x1F31F);
		emojiAdapter.add(0x1F4AB);
		emojiAdapter.add(0x1F4A5);
		emojiAdapter.add(0x1F4A2);
		emojiAdapter.add(0x1F4A6);
		emojiAdapter.add(0x1F4A7);
		emojiAdapter.add(0x1F4A4);
		emojiAdapter.add(0x1F4A8);
		emojiAdapter.add(0x1F442);
		emojiAdapter.add(0x1F440);
		emojiAdapter.add(0x1F443);
		emojiAdapter.add(0x1F445);
		emojiAdapter.add(0x1F444);
		emojiAdapter.add(0x1F44D);
		emojiAdapter.add(0x1F44E);
		emojiAdapter.add(0x1F44C);
		emojiAdapter.add(0x1F44A);
		emojiAdapter.add(0x270A);
		emojiAdapter.add(0x270C);
		emojiAdapter.add(0x1F44B);
		emojiAdapter.add(0x270B);
		emojiAdapter.add(0x1F450);
		emojiAdapter.add(0x1F446);
		emojiAdapter.add(0x1F447);
		emojiAdapter.add(0x1F449);
		emojiAdapter.add(0x1F448);
		emojiAdapter.add(0x1F64C);
		emojiAdapter.add(0x1F64F);
		emojiAdapter.add(0x261D);
		emojiAdapter.add(0x1F44F);
		emojiAdapter.add(0x1F4AA);
		emojiAdapter.add(0x1F6B6);
		emojiAdapter.add(0x1F3C3);
		emojiAdapter.add(0x1F483);
		emojiAdapter.add(0x1F46B);
		emojiAdapter.add(0x1F46A);
		emojiAdapter.add(0x1F46C);
		emojiAdapter.add(0x1F46D);
		emojiAdapter.add(0x1F48F);
		emojiAdapter.add(0x1F491);
		emojiAdapter.add(0x1F46F);
		// From here the code points are written in decimal rather than hex. The adapter and the
		// click handler treat both forms the same way.
		emojiAdapter.add(128582);
		emojiAdapter.add(128581);
		emojiAdapter.add(128129);
		emojiAdapter.add(128587);
		emojiAdapter.add(128134);
		emojiAdapter.add(128135);
		emojiAdapter.add(128133);
		emojiAdapter.add(128112);
		emojiAdapter.add(128590);
		emojiAdapter.add(128589);
		emojiAdapter.add(128583);
		emojiAdapter.add(127913);
		emojiAdapter.add(128081);
		emojiAdapter.add(128082);
		emojiAdapter.add(128095);
		emojiAdapter.add(128094);
		emojiAdapter.add(128097);
		emojiAdapter.add(128096);
		emojiAdapter.add(128098);
		emojiAdapter.add(128085);
		emojiAdapter.add(128084);
		emojiAdapter.add(128090);
		emojiAdapter.add(128087);
		emojiAdapter.add(127933);
		emojiAdapter.add(128086);
		emojiAdapter.add(128088);
		emojiAdapter.add(128089);
		emojiAdapter.add(128188);
		emojiAdapter.add(128092);
		emojiAdapter.add(128093);
		emojiAdapter.add(128091);
		emojiAdapter.add(128083);
		emojiAdapter.add(127872);
		emojiAdapter.add(127746);
		emojiAdapter.add(128132);
		emojiAdapter.add(128155);
		emojiAdapter.add(128153);
		emojiAdapter.add(128156);
		emojiAdapter.add(128154);
		emojiAdapter.add(10084);
		emojiAdapter.add(128148);
		emojiAdapter.add(128151);
		emojiAdapter.add(128147);
		emojiAdapter.add(128149);
		emojiAdapter.add(128150);
		emojiAdapter.add(128158);
		emojiAdapter.add(128152);
		emojiAdapter.add(128140);
		emojiAdapter.add(128139);
		emojiAdapter.add(128141);
		emojiAdapter.add(128142);
		emojiAdapter.add(128100);
		emojiAdapter.add(128101);
		emojiAdapter.add(128172);
		emojiAdapter.add(128099);
		emojiAdapter.add(128173);
		emojiAdapter.add(128054);
		emojiAdapter.add(128058);
		emojiAdapter.add(128049);
		emojiAdapter.add(128045);
		emojiAdapter.add(128057);
		emojiAdapter.add(128048);
		emojiAdapter.add(128056);
		emojiAdapter.add(128047);
		emojiAdapter.add(128040);
		emojiAdapter.add(128059);
		emojiAdapter.add(128055);
		emojiAdapter.add(128061);
		emojiAdapter.add(128046);
		emojiAdapter.add(128023);
		emojiAdapter.add(128053);
		emojiAdapter.add(128018);
		emojiAdapter.add(128052);
		emojiAdapter.add(128017);
		emojiAdapter.add(128024);
		emojiAdapter.add(128060);
		emojiAdapter.add(128039);
		emojiAdapter.add(128038);
		emojiAdapter.add(128036);
		emojiAdapter.add(128037);
		emojiAdapter.add(128035);
		emojiAdapter.add(128020);
		emojiAdapter.add(128013);
		emojiAdapter.add(128034);
		emojiAdapter.add(128027);
		emojiAdapter.add(128029);
		emojiAdapter.add(128028);
		emojiAdapter.add(128030);
		emojiAdapter.add(128012);
		emojiAdapter.add(128025);
		emojiAdapter.add(128026);
		emojiAdapter.add(128032);
		emojiAdapter.add(128031);
		emojiAdapter.add(128044);
		emojiAdapter.add(128051);
		emojiAdapter.add(128011);
		emojiAdapter.add(128004);
		emojiAdapter.add(128015);
		emojiAdapter.add(128000);
		emojiAdapter.add(128003);
		emojiAdapter.add(128005);
		emojiAdapter.add(128007);
		emojiAdapter.add(128009);
		emojiAdapter.add(128014);
		emojiAdapter.add(128016);
		emojiAdapter.add(128019);
		emojiAdapter.add(128021);
		emojiAdapter.add(128022);
		emojiAdapter.add(128001);
		emojiAdapter.add(128002);
		emojiAdapter.add(128050);
		emojiAdapter.add(128033);
		emojiAdapter.add(128010);
		emojiAdapter.add(128043);
		emojiAdapter.add(128042);
		emojiAdapter.add(128006);
		emojiAdapter.add(128008);
		emojiAdapter.add(128041);
		emojiAdapter.add(128062);
		emojiAdapter.add(128144);
		emojiAdapter.add(127800);
		emojiAdapter.add(127799);
		emojiAdapter.add(127808);
		emojiAdapter.add(127801);
		emojiAdapter.add(127803);
		emojiAdapter.add(127802);
		emojiAdapter.add(127809);
		emojiAdapter.add(127811);
		emojiAdapter.add(127810);
		emojiAdapter.add(127807);
		emojiAdapter.add(127806);
		emojiAdapter.add(127812);
		emojiAdapter.add(127797);
		emojiAdapter.add(127796);
		emojiAdapter.add(127794);
		emojiAdapter.add(127795);
		emojiAdapter.add(127792);
		emojiAdapter.add(127793);
		emojiAdapter.add(127804);
		emojiAdapter.add(127760);
		emojiAdapter.add(127774);
		emojiAdapter.add(127773);
		emojiAdapter.add(127770);
		emojiAdapter.add(127761);
		emojiAdapter.add(127762);
		emojiAdapter.add(127763);
		emojiAdapter.add(127764);
		emojiAdapter.add(127765);
		emojiAdapter.add(127766);
		emojiAdapter.add(127767);
		emojiAdapter.add(127768);
		emojiAdapter.add(127772);
		emojiAdapter.add(127771);
		emojiAdapter.add(127769);
		emojiAdapter.add(127757);
		emojiAdapter.add(127758);
		emojiAdapter.add(127759);
		emojiAdapter.add(127755);
		emojiAdapter.add(127756);
		emojiAdapter.add(127776);
		emojiAdapter.add(11088);
		emojiAdapter.add(9728);
		emojiAdapter.add(9925);
		emojiAdapter.add(9729);
		emojiAdapter.add(9889);
		emojiAdapter.add(9748);
		emojiAdapter.add(10052);
		emojiAdapter.add(9924);
		emojiAdapter.add(127744);
		emojiAdapter.add(127745);
		emojiAdapter.add(127752);
		emojiAdapter.add(127754);
		emojiAdapter.add(127885);
		emojiAdapter.add(128157);
		emojiAdapter.add(127886);
		emojiAdapter.add(127890);
		emojiAdapter.add(127891);
		emojiAdapter.add(127887);
		emojiAdapter.add(127878);
		emojiAdapter.add(127879);
		emojiAdapter.add(127888);
		emojiAdapter.add(127889);
		emojiAdapter.add(127875);
		emojiAdapter.add(128123);
		emojiAdapter.add(127877);
		emojiAdapter.add(127876);
		emojiAdapter.add(127873);
		emojiAdapter.add(127883);
		emojiAdapter.add(127881);
		emojiAdapter.add(127882);
		emojiAdapter.add(127880);
		emojiAdapter.add(127884);
		emojiAdapter.add(128302);
		emojiAdapter.add(127909);
		emojiAdapter.add(128247);
		emojiAdapter.add(128249);
		emojiAdapter.add(128252);
		emojiAdapter.add(128191);
		emojiAdapter.add(128192);
		emojiAdapter.add(128189);
		emojiAdapter.add(128190);
		emojiAdapter.add(128187);
		emojiAdapter.add(128241);
		emojiAdapter.add(9742);
		emojiAdapter.add(128222);
		emojiAdapter.add(128223);
		emojiAdapter.add(128224);
		emojiAdapter.add(128225);
		emojiAdapter.add(128250);
		emojiAdapter.add(128251);
		emojiAdapter.add(128266);
		emojiAdapter.add(128265);
		emojiAdapter.add(128264);
		emojiAdapter.add(128263);
		emojiAdapter.add(128276);
		emojiAdapter.add(128277);
		emojiAdapter.add(128226);
		emojiAdapter.add(128227);
		emojiAdapter.add(9203);
		emojiAdapter.add(8987);
		emojiAdapter.add(9200);
		emojiAdapter.add(8986);
		emojiAdapter.add(128275);
		emojiAdapter.add(128274);
		emojiAdapter.add(128271);
		emojiAdapter.add(128272);
		emojiAdapter.add(128273);
		emojiAdapter.add(128270);
		emojiAdapter.add(128161);
		emojiAdapter.add(128294);
		emojiAdapter.add(128262);
		emojiAdapter.add(128261);
		emojiAdapter.add(128268);
		emojiAdapter.add(128267);
		emojiAdapter.add(128269);
		emojiAdapter.add(128705);
		emojiAdapter.add(128704);
		emojiAdapter.add(128703);
		emojiAdapter.add(128701);
		emojiAdapter.add(128295);
		emojiAdapter.add(128297);
		emojiAdapter.add(128296);
		emojiAdapter.add(128682);
		emojiAdapter.add(128684);
		emojiAdapter.add(128163);
		emojiAdapter.add(128299);
		emojiAdapter.add(128298);
		emojiAdapter.add(128138);
		emojiAdapter.add(128137);
		emojiAdapter.add(128176);
		emojiAdapter.add(128180);
		emojiAdapter.add(128181);
		emojiAdapter.add(128183);
		emojiAdapter.add(128182);
		emojiAdapter.add(128179);
		emojiAdapter.add(128184);
		emojiAdapter.add(128242);
		emojiAdapter.add(128231);
		emojiAdapter.add(128229);
		emojiAdapter.add(128228);
		emojiAdapter.add(9993);
		emojiAdapter.add(128233);
		emojiAdapter.add(128232);
		emojiAdapter.add(128239);
		emojiAdapter.add(128235);
		emojiAdapter.add(128234);
		emojiAdapter.add(128236);
		emojiAdapter.add(128237);
		emojiAdapter.add(128238);
		emojiAdapter.add(128230);
		emojiAdapter.add(128221);
		emojiAdapter.add(128196);
		emojiAdapter.add(128195);
		emojiAdapter.add(128209);
		emojiAdapter.add(128202);
		emojiAdapter.add(128200);
		emojiAdapter.add(128201);
		emojiAdapter.add(128220);
		emojiAdapter.add(128203);
		emojiAdapter.add(128197);
		emojiAdapter.add(128198);
		emojiAdapter.add(128199);
		emojiAdapter.add(128193);
		emojiAdapter.add(128194);
		emojiAdapter.add(9986);
		emojiAdapter.add(128204);
		emojiAdapter.add(128206);
		emojiAdapter.add(10002);
		emojiAdapter.add(9999);
		emojiAdapter.add(128207);
		emojiAdapter.add(128208);
		emojiAdapter.add(128213);
		emojiAdapter.add(128215);
		emojiAdapter.add(128216);
		emojiAdapter.add(128217);
		emojiAdapter.add(128211);
		emojiAdapter.add(128212);
		emojiAdapter.add(128210);
		emojiAdapter.add(128218);
		emojiAdapter.add(128214);
		emojiAdapter.add(128278);
		emojiAdapter.add(128219);
		emojiAdapter.add(128300);
		emojiAdapter.add(128301);
		emojiAdapter.add(128240);
		emojiAdapter.add(127912);
		emojiAdapter.add(127916);
		emojiAdapter.add(127908);
		emojiAdapter.add(127911);
		emojiAdapter.add(127932);
		emojiAdapter.add(127925);
		emojiAdapter.add(127926);
		emojiAdapter.add(127929);
		emojiAdapter.add(127931);
		emojiAdapter.add(127930);
		emojiAdapter.add(127927);
		emojiAdapter.add(127928);
		emojiAdapter.add(128126);
		emojiAdapter.add(127918);
		emojiAdapter.add(127183);
		emojiAdapter.add(127924);
		emojiAdapter.add(126980);
		emojiAdapter.add(127922);
		emojiAdapter.add(127919);
		emojiAdapter.add(127944);
		emojiAdapter.add(127936);
		emojiAdapter.add(9917);
		emojiAdapter.add(9918);
		emojiAdapter.add(127934);
		emojiAdapter.add(127921);
		emojiAdapter.add(127945);
		emojiAdapter.add(127923);
		emojiAdapter.add(9971);
		emojiAdapter.add(128693);
		emojiAdapter.add(128692);
		emojiAdapter.add(127937);
		emojiAdapter.add(127943);
		emojiAdapter.add(127942);
		emojiAdapter.add(127935);
		emojiAdapter.add(127938);
		emojiAdapter.add(127946);
		emojiAdapter.add(127940);
		emojiAdapter.add(127907);
		emojiAdapter.add(9749);
		emojiAdapter.add(127861);
		emojiAdapter.add(127862);
		emojiAdapter.add(127868);
		emojiAdapter.add(127866);
		emojiAdapter.add(127867);
		emojiAdapter.add(127864);
		emojiAdapter.add(127865);
		emojiAdapter.add(127863);
		emojiAdapter.add(127860);
		emojiAdapter.add(127829);
		emojiAdapter.add(127828);
		emojiAdapter.add(127839);
		emojiAdapter.add(127831);
		emojiAdapter.add(127830);
		emojiAdapter.add(127837);
		emojiAdapter.add(127835);
		emojiAdapter.add(127844);
		emojiAdapter.add(127857);
		emojiAdapter.add(127843);
		emojiAdapter.add(127845);
		emojiAdapter.add(127833);
		emojiAdapter.add(127832);
		emojiAdapter.add(127834);
		emojiAdapter.add(127836);
		emojiAdapter.add(127858);
		emojiAdapter.add(127842);
		emojiAdapter.add(127841);
		emojiAdapter.add(127859);
		emojiAdapter.add(127838);
		emojiAdapter.add(127849);
		emojiAdapter.add(127854);
		emojiAdapter.add(127846);
		emojiAdapter.add(127848);
		emojiAdapter.add(127847);
		emojiAdapter.add(127874);
		emojiAdapter.add(127856);
		emojiAdapter.add(127850);
		emojiAdapter.add(127851);
		emojiAdapter.add(127852);
		emojiAdapter.add(127853);
		emojiAdapter.add(127855);
		emojiAdapter.add(127822);
		emojiAdapter.add(127823);
		emojiAdapter.add(127818);
		emojiAdapter.add(127819);
		emojiAdapter.add(127826);
		emojiAdapter.add(127815);
		emojiAdapter.add(127817);
		emojiAdapter.add(127827);
		emojiAdapter.add(127825);
		emojiAdapter.add(127816);
		emojiAdapter.add(127820);
		emojiAdapter.add(127824);
		emojiAdapter.add(127821);
		emojiAdapter.add(127840);
		emojiAdapter.add(127814);
		emojiAdapter.add(127813);
		emojiAdapter.add(127805);
		emojiAdapter.add(127968);
		emojiAdapter.add(127969);
		emojiAdapter.add(127979);
		emojiAdapter.add(127970);
		emojiAdapter.add(127971);
		emojiAdapter.add(127973);
		emojiAdapter.add(127974);
		emojiAdapter.add(127978);
		emojiAdapter.add(127977);
		emojiAdapter.add(127976);
		emojiAdapter.add(128146);
		emojiAdapter.add(9962);
		emojiAdapter.add(127980);
		emojiAdapter.add(127972);
		emojiAdapter.add(127751);
		emojiAdapter.add(127750);
		emojiAdapter.add(127983);
		emojiAdapter.add(127984);
		emojiAdapter.add(9978);
		emojiAdapter.add(127981);
		emojiAdapter.add(128508);
		emojiAdapter.add(128510);
		emojiAdapter.add(128507);
		emojiAdapter.add(127748);
		emojiAdapter.add(127749);
		emojiAdapter.add(127747);
		emojiAdapter.add(128509);
		emojiAdapter.add(127753);
		emojiAdapter.add(127904);
		emojiAdapter.add(127905);
		emojiAdapter.add(9970);
		emojiAdapter.add(127906);
		emojiAdapter.add(128674);
		emojiAdapter.add(9973);
		emojiAdapter.add(128676);
		emojiAdapter.add(128675);
		emojiAdapter.add(9875);
		emojiAdapter.add(128640);
		emojiAdapter.add(9992);
		emojiAdapter.add(128186);
		emojiAdapter.add(128641);
		emojiAdapter.add(128642);
		emojiAdapter.add(128650);
		emojiAdapter.add(128649);
		emojiAdapter.add(128670);
		emojiAdapter.add(128646);
		emojiAdapter.add(128644);
		emojiAdapter.add(128645);
		emojiAdapter.add(128648);
		emojiAdapter.add(128647);
		emojiAdapter.add(128669);
		emojiAdapter.add(128651);
		emojiAdapter.add(128643);
		emojiAdapter.add(128654);
		emojiAdapter.add(128652);
		emojiAdapter.add(128653);
		emojiAdapter.add(128665);
		emojiAdapter.add(128664);
		emojiAdapter.add(128663);
		emojiAdapter.add(128661);
		emojiAdapter.add(128662);
		emojiAdapter.add(128667);
		emojiAdapter.add(128666);
		emojiAdapter.add(128680);
		emojiAdapter.add(128659);
		emojiAdapter.add(128660);
		emojiAdapter.add(128658);
		emojiAdapter.add(128657);
		emojiAdapter.add(128656);
		emojiAdapter.add(128690);
		emojiAdapter.add(128673);
		emojiAdapter.add(128671);
		emojiAdapter.add(128672);
		emojiAdapter.add(128668);
		emojiAdapter.add(128136);
		emojiAdapter.add(128655);
		emojiAdapter.add(127915);
		emojiAdapter.add(128678);
		emojiAdapter.add(128677);
		emojiAdapter.add(9888);
		emojiAdapter.add(128679);
		emojiAdapter.add(128304);
		emojiAdapter.add(9981);
		emojiAdapter.add(127982);
		emojiAdapter.add(127920);
		emojiAdapter.add(9832);
		emojiAdapter.add(128511);
		emojiAdapter.add(127914);
		emojiAdapter.add(127917);
		emojiAdapter.add(128205);
		emojiAdapter.add(128681);
		emojiAdapter.add(128287);
		emojiAdapter.add(128290);
		emojiAdapter.add(128291);
		emojiAdapter.add(11014);
		emojiAdapter.add(11015);
		emojiAdapter.add(11013);
		emojiAdapter.add(10145);
		emojiAdapter.add(128288);
		emojiAdapter.add(128289);
		emojiAdapter.add(128292);
		emojiAdapter.add(8599);
		emojiAdapter.add(8598);
		emojiAdapter.add(8600);
		emojiAdapter.add(8601);
		emojiAdapter.add(8596);
		emojiAdapter.add(8597);
		emojiAdapter.add(128260);
		emojiAdapter.add(9664);
		emojiAdapter.add(9654);
		emojiAdapter.add(128316);
		emojiAdapter.add(128317);
		emojiAdapter.add(8617);
		emojiAdapter.add(8618);
		emojiAdapter.add(8505);
		emojiAdapter.add(9194);
		emojiAdapter.add(9193);
		emojiAdapter.add(9195);
		emojiAdapter.add(9196);
		emojiAdapter.add(10549);
		emojiAdapter.add(10548);
		emojiAdapter.add(127383);
		emojiAdapter.add(128256);
		emojiAdapter.add(128257);
		emojiAdapter.add(128258);
		emojiAdapter.add(127381);
		emojiAdapter.add(127385);
		emojiAdapter.add(127378);
		emojiAdapter.add(127379);
		emojiAdapter.add(127382);
		emojiAdapter.add(128246);
		emojiAdapter.add(127910);
		emojiAdapter.add(127489);
		emojiAdapter.add(127535);
		emojiAdapter.add(127539);
		emojiAdapter.add(127541);
		emojiAdapter.add(127540);
		emojiAdapter.add(127538);
		emojiAdapter.add(127568);
		emojiAdapter.add(127545);
		emojiAdapter.add(127546);
		emojiAdapter.add(127542);
		emojiAdapter.add(127514);
		emojiAdapter.add(128699);
		emojiAdapter.add(128697);
		emojiAdapter.add(128698);
		emojiAdapter.add(128700);
		emojiAdapter.add(128702);
		emojiAdapter.add(128688);
		emojiAdapter.add(128686);
		emojiAdapter.add(127359);
		emojiAdapter.add(9855);
		emojiAdapter.add(128685);
		emojiAdapter.add(127543);
		emojiAdapter.add(127544);
		emojiAdapter.add(127490);
		emojiAdapter.add(9410);
		emojiAdapter.add(128706);
		emojiAdapter.add(128708);
		emojiAdapter.add(128709);
		emojiAdapter.add(128707);
		emojiAdapter.add(127569);
		emojiAdapter.add(12953);
		emojiAdapter.add(12951);
		emojiAdapter.add(127377);
		emojiAdapter.add(127384);
		emojiAdapter.add(127380);
		emojiAdapter.add(128683);
		emojiAdapter.add(128286);
		emojiAdapter.add(128245);
		emojiAdapter.add(128687);
		emojiAdapter.add(128689);
		emojiAdapter.add(128691);
		emojiAdapter.add(128695);
		emojiAdapter.add(128696);
		emojiAdapter.add(9940);
		emojiAdapter.add(10035);
		emojiAdapter.add(10055);
		emojiAdapter.add(10062);
		emojiAdapter.add(9989);
		emojiAdapter.add(10036);
		emojiAdapter.add(128159);
		emojiAdapter.add(127386);
		emojiAdapter.add(128243);
		emojiAdapter.add(128244);
		emojiAdapter.add(127344);
		emojiAdapter.add(127345);
		emojiAdapter.add(127374);
		emojiAdapter.add(127358);
		emojiAdapter.add(128160);
		emojiAdapter.add(10175);
		emojiAdapter.add(9851);
		emojiAdapter.add(9800);
		emojiAdapter.add(9801);
		emojiAdapter.add(9802);
		emojiAdapter.add(9803);
		emojiAdapter.add(9804);
		emojiAdapter.add(9805);
		emojiAdapter.add(9806);
		emojiAdapter.add(9807);
		emojiAdapter.add(9808);
		emojiAdapter.add(9809);
		emojiAdapter.add(9810);
		emojiAdapter.add(9811);
		emojiAdapter.add(9934);
		emojiAdapter.add(128303);
		emojiAdapter.add(127975);
		emojiAdapter.add(128185);
		emojiAdapter.add(128178);
		emojiAdapter.add(128177);
		emojiAdapter.add(169);
		emojiAdapter.add(174);
		emojiAdapter.add(8482);
		emojiAdapter.add(10060);
		emojiAdapter.add(8252);
		emojiAdapter.add(8265);
		emojiAdapter.add(10071);
		emojiAdapter.add(10067);
		emojiAdapter.add(10069);
		emojiAdapter.add(10068);
		emojiAdapter.add(11093);
		emojiAdapter.add(128285);
		emojiAdapter.add(128282);
		emojiAdapter.add(128281);
		emojiAdapter.add(128283);
		emojiAdapter.add(128284);
		emojiAdapter.add(128259);
		emojiAdapter.add(128347);
		emojiAdapter.add(128359);
		emojiAdapter.add(128336);
		emojiAdapter.add(128348);
		emojiAdapter.add(128337);
		emojiAdapter.add(128349);
		emojiAdapter.add(128338);
		emojiAdapter.add(128350);
		emojiAdapter.add(128339);
		emojiAdapter.add(128351);
		emojiAdapter.add(128340);
		emojiAdapter.add(128352);
		emojiAdapter.add(128341);
		emojiAdapter.add(128342);
		emojiAdapter.add(128343);
		emojiAdapter.add(128344);
		emojiAdapter.add(128345);
		emojiAdapter.add(128346);
		emojiAdapter.add(128353);
		emojiAdapter.add(128354);
		emojiAdapter.add(128355);
		emojiAdapter.add(128356);
		emojiAdapter.add(128357);
		emojiAdapter.add(128358);
		emojiAdapter.add(10006);
		emojiAdapter.add(10133);
		emojiAdapter.add(10134);
		emojiAdapter.add(10135);
		emojiAdapter.add(9824);
		emojiAdapter.add(9829);
		emojiAdapter.add(9827);
		emojiAdapter.add(9830);
		emojiAdapter.add(128174);
		emojiAdapter.add(128175);
		emojiAdapter.add(10004);
		emojiAdapter.add(9745);
		emojiAdapter.add(128280);
		emojiAdapter.add(128279);
		emojiAdapter.add(10160);
		emojiAdapter.add(12336);
		emojiAdapter.add(12349);
		emojiAdapter.add(128305);
		emojiAdapter.add(9724);
		emojiAdapter.add(9723);
		emojiAdapter.add(9726);
		emojiAdapter.add(9725);
		emojiAdapter.add(9642);
		emojiAdapter.add(9643);
		emojiAdapter.add(128314);
		emojiAdapter.add(128306);
		emojiAdapter.add(128307);
		emojiAdapter.add(9899);
		emojiAdapter.add(9898);
		emojiAdapter.add(128308);
		emojiAdapter.add(128309);
		emojiAdapter.add(128315);
		emojiAdapter.add(11036);
		emojiAdapter.add(11035);
		emojiAdapter.add(128310);
		emojiAdapter.add(128311);
		emojiAdapter.add(128312);
		emojiAdapter.add(128313);
		
		// Tapping the toolbar opens the same ContactProfileActivity as the details menu item.
		toolbar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ChatActivity.this, ContactProfileActivity.class);
				intent.putExtra("target_mobile_no", targetMobileNo);
				startActivity(intent);
			}
		});
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Input that is empty or only whitespace is not sent. Otherwise the untrimmed text
				// is stored.
				if(messageInput.getText().toString().trim().length()>0)
				{
					// Type "1" marks a text message; attachments use "2" to "5". The id and
					// conversation id start empty, and the current time in milliseconds is passed
					// as a string.
					ChatMessage chatMessage=new ChatMessage("", "", myMobileNo, targetMobileNo, "1", messageInput.getText().toString(), "", "0", ""+System.currentTimeMillis(), "0", "", "0", "", "0", "0");
					// The id is the value returned by insertConversation, turned into a string. It
					// must be set before the message is listed, because click, delete and the poll
					// merge all match messages by id.
					chatMessage.id=""+chatDatabase.insertConversation(chatMessage);
					messageAdapter.add(chatMessage);
					messageInput.setText("");
					
					// Clearing the input above fires the text watcher, which writes state "2"
					// (typing). These lines run afterwards and put the state back to "1", so the
					// order matters.
					SharedPreferences.Editor editor=getSharedPreferences("chattingApp",Context.MODE_PRIVATE).edit();
					editor.putString("my_current_state", "1");
					editor.putString("my_conversation_with", targetMobileNo);
					editor.commit();
					chatDatabase.setMyCurrentState("1");
					chatDatabase.setMyConversationWith(targetMobileNo);
					
				}
				
			}
		});
		
		
		attachFileView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// From API 23 the storage permissions are checked at run time. If either is
				// missing, both are requested with code 100 and the picker is not opened on this
				// tap. A later tap, after they are granted, opens it.
				if(Build.VERSION.SDK_INT>=23)
				{
					if(ContextCompat.checkSelfPermission(ChatActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED
							|| ContextCompat.checkSelfPermission(ChatActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
					{
						ActivityCompat.requestPermissions(ChatActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
						return;
					}
				}
				
				// Request codes 101 to 104 for file, video, image and audio become message types
				// "2" to "5" in onActivityResult.
				Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				Intent chooser=Intent.createChooser(intent, "Select file");
				startActivityForResult(chooser, 101);
				attachmentLayout.setVisibility(View.GONE);
				
			}
		});
		
		attachVideoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Build.VERSION.SDK_INT>=23)
				{
					if(ContextCompat.checkSelfPermission(ChatActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED
							|| ContextCompat.checkSelfPermission(ChatActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
					{
						ActivityCompat.requestPermissions(ChatActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
						return;
					}
				}
				
				Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("video/*");
				Intent chooser=Intent.createChooser(intent, "Select video");
				startActivityForResult(chooser, 102);
				attachmentLayout.setVisibility(View.GONE);
				
			}
		});
		
		attachImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Build.VERSION.SDK_INT>=23)
				{
					if(ContextCompat.checkSelfPermission(ChatActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED
							|| ContextCompat.checkSelfPermission(ChatActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
					{
						ActivityCompat.requestPermissions(ChatActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
						return;
					}
				}
				
				Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				Intent chooser=Intent.createChooser(intent, "Select image");
				startActivityForResult(chooser, 103);
				attachmentLayout.setVisibility(View.GONE);
				
			}
		});
		
		attachAudioView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(Build.VERSION.SDK_INT>=23)
				{
					if(ContextCompat.checkSelfPermission(ChatActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED
							|| ContextCompat.checkSelfPermission(ChatActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
					{
						ActivityCompat.requestPermissions(ChatActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
						return;
					}
				}
				
				Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("audio/*");
				Intent chooser=Intent.createChooser(intent, "Select audio");
				startActivityForResult(chooser, 104);
				attachmentLayout.setVisibility(View.GONE);
			}
		});
		
		
		messageInput.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Tapping the input hides the emoji grid so that the keyboard and the grid are not
				// shown together.
				messageInput.setEnabled(true);
				
				emojiGrid.setVisibility(View.GONE);
				
			}
		});
		
		messageInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
				
				// Every text change writes state "2" with the contact as partner, including
				// changes made by code such as setText("") after a send.
				SharedPreferences.Editor editor=getSharedPreferences("chattingApp",Context.MODE_PRIVATE).edit();
				editor.putString("my_current_state", "2");
				editor.putString("my_conversation_with", targetMobileNo);
				editor.commit();
				chatDatabase.setMyCurrentState("2");
				chatDatabase.setMyConversationWith(targetMobileNo);
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		emojiToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Opening the grid first hides the keyboard for the focused view. Closing it asks
				// for the keyboard again, forced.
				if(emojiGrid.getVisibility()==View.GONE)
				{
					View view=getCurrentFocus();
					if(view!=null)
					{
						InputMethodManager inputMethodManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
					emojiGrid.setVisibility(View.VISIBLE);
				}
				else
				{
					emojiGrid.setVisibility(View.GONE);
					View view=getCurrentFocus();
					if(view!=null)
					{
						InputMethodManager inputMethodManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInputFromInputMethod(view.getWindowToken(), InputMethodManager.SHOW_FORCED);
					}
				}
				
				
			}
		});
		
		emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Character.toChars gives two chars for code points above 0xFFFF and one char
				// otherwise. The result is appended to the end of the text, not inserted at the
				// cursor.
				int code=emojiAdapter.getItem(position);
				messageInput.append(new String(Character.toChars(code)));
				
			}
		});
		
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Text messages (type "1") ignore taps. A media message opens full view when it is
				// its own message with mediaStatus "2" or sentStatus "1", or a received message
				// with mediaStatus "2". Otherwise status "0" starts an upload (own) or a download
				// (received), and status "1" resets both media status and status to "0". For
				// example, an own image with mediaStatus "0" and sentStatus "0" starts
				// UploadFileService.
				ChatMessage chatMessage=messages.get(position);
				if(chatMessage.senderMobileNo.equals(myMobileNo) && (chatMessage.mediaStatus.equals("2") || chatMessage.sentStatus.equals("1")) && !chatMessage.conversationType.equals("1"))
				{
					Intent intent=new Intent(ChatActivity.this, ChatMediaFullViewActivity.class);
					intent.putExtra("id",chatMessage.id);
					startActivity(intent);
				}
				else if(!chatMessage.senderMobileNo.equals(myMobileNo) && chatMessage.mediaStatus.equals("2") && !chatMessage.conversationType.equals("1"))
				{
					Intent intent=new Intent(ChatActivity.this, ChatMediaFullViewActivity.class);
					intent.putExtra("id",chatMessage.id);
					startActivity(intent);
				}
				else if(!chatMessage.conversationType.equals("1"))
				{
					if(chatMessage.senderMobileNo.equals(myMobileNo) && chatMessage.mediaStatus.equals("0"))
					{
						Intent intent=new Intent(ChatActivity.this, UploadFileService.class);
						intent.putExtra("id", chatMessage.id);
						intent.putExtra("conversation_group", "single");
						startService(intent);
					}
					else if(chatMessage.senderMobileNo.equals(myMobileNo) && chatMessage.mediaStatus.equals("1"))
					{
						chatDatabase.updateConversationMediaStatus(chatMessage.id,"0");
						chatDatabase.updateConversationStatus(chatMessage.id,"0");
					}
					else if(!chatMessage.senderMobileNo.equals(myMobileNo) && chatMessage.mediaStatus.equals("0"))
					{
						Intent intent=new Intent(ChatActivity.this, DownloadFileService.class);
						intent.putExtra("id", chatMessage.id);
						intent.putExtra("conversation_group", "single");
						startService(intent);
					}
					else if(!chatMessage.senderMobileNo.equals(myMobileNo) && chatMessage.mediaStatus.equals("1"))
					{
						chatDatabase.updateConversationMediaStatus(chatMessage.id,"0");
						chatDatabase.updateConversationStatus(chatMessage.id,"0");
					}
				}
				
			}
		});
		
		messageList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			@Override
			public void onItemCheckedStateChanged(ActionMode mode,
					int position, long id, boolean checked) {
				
				// The action mode title shows the number of checked rows.
				mode.setTitle(""+messageList.getCheckedItemCount());
				
				// selectedItems is keyed by list position and toggled on each check change. It is
				// replaced with an empty array when the action mode ends.
				if(!messageAdapter.selectedItems.get(position))
				{
					messageAdapter.selectedItems.put(position, true);
				}
				else
				{
					messageAdapter.selectedItems.delete(position);
				}
				messageAdapter.notifyDataSetChanged();
				
				// Info shows only for a single selection that did not come from the contact. One
				// own message keeps Info visible; selecting a message the contact sent hides it.
				if(messageList.getCheckedItemCount()>1)
				{
					MenuItem item=mode.getMenu().findItem(R.id.info);
					item.setVisible(false);
				}
				else
				{
					MenuItem item=mode.getMenu().findItem(R.id.info);
					SparseBooleanArray selected=messageAdapter.selectedItems;
					boolean show=true;
					for(int i=0;i<selected.size();i++)
					{
						if(selected.valueAt(i))
						{
							ChatMessage chatMessage=messageAdapter.getItem(selected.keyAt(i));
							if(chatMessage.senderMobileNo.equals(targetMobileNo))
							{
								item.setVisible(false);
								show=false;
								break;
							}
						}
					}
					if(show)
					{
						item.setVisible(true);
					}
				}
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
				case R.id.delete:
				{
					// Keeps the selection array that exists now. mode.finish() runs right after
					// the dialog is shown, and onDestroyActionMode then puts a new, empty array in
					// its place. This local still refers to the old selection when Delete is
					// pressed.
					final SparseBooleanArray checkedItems=messageAdapter.selectedItems;
					AlertDialog.Builder builder=new AlertDialog.Builder(ChatActivity.this);
					builder.setMessage("Delete chat ?");
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// selectedItems keeps its keys in ascending position order, so walking
							// it backwards removes the highest positions first and the lower keys
							// still point at the items they were selected for. Removing 5 and then
							// 2 works; removing 2 first would shift the item at 5 to position 4.
							for(int i=checkedItems.size()-1;i>=0;i--)
							{
								if(checkedItems.valueAt(i))
								{
									ChatMessage chatMessage=messageAdapter.getItem(checkedItems.keyAt(i));
									// Each selected message is deleted from the database by id and
									// also removed from the adapter, so the list matches the
									// database without a reload.
									chatDatabase.getWritableDatabase().delete(chatDatabase.conversationsTable, "id=?", new String[]{String.valueOf(chatMessage.id)});
									Toast.makeText(ChatActivity.this, "Chat deleted", Toast.LENGTH_SHORT).show();
									messageAdapter.remove(chatMessage);
								}
							}
							Toast.makeText(ChatActivity.this, "Chat deleted", Toast.LENGTH_SHORT).show();
						}
					});
					builder.show();
				}
				break;
				case R.id.copy:
					{ 
						ClipboardManager clipboard=(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						// Selected texts are joined with newlines in ascending position order and
						// then trimmed, so selecting "hi" and "ok" copies "hi\nok". A media
						// message adds its text field the same way.
						String text="";
						SparseBooleanArray items=messageAdapter.selectedItems;
						for(int i=0;i<items.size();i++)
						{
							if(items.valueAt(i))
							{
								ChatMessage chatMessage=messageAdapter.getItem(items.keyAt(i));
								text=text+chatMessage.text+"\n";
							}
						}
						
						ClipData clip = ClipData.newPlainText("copy",text.trim());
						if(clip!=null)
						{
							clipboard.setPrimaryClip(clip);
							Toast.makeText(ChatActivity.this, "Message copied", Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.info:
				{
					// Each selected row overwrites the "id" extra, so the last selected id is
					// sent. Info is only visible for a single selection.
					Intent intent=new Intent(ChatActivity.this, ChatInfoActivity.class);
					SparseBooleanArray items=messageAdapter.selectedItems;
					for(int i=0;i<items.size();i++)
					{
						if(items.valueAt(i))
						{
							ChatMessage chatMessage=messageAdapter.getItem(items.keyAt(i));
							intent.putExtra("id", chatMessage.id);
						}
					}
					startActivity(intent);
				}
				break;
				case R.id.forward:
					{
						if(Build.VERSION.SDK_INT>=23)
						{
							if(ContextCompat.checkSelfPermission(ChatActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED
									|| ContextCompat.checkSelfPermission(ChatActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
							{
								ActivityCompat.requestPermissions(ChatActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
								// Returning false here skips mode.finish(), so the selection stays
								// open while the permission prompt is shown.
								return false;
							}
						}
						
						// The text is built as in copy. Each selected non-text message replaces
						// uri, so the last one in position order is forwarded. Own media is taken
						// from QuariNia/media and received media from QuariNia/media/received.
						Intent intent=new Intent(ChatActivity.this, ContactsActivity.class);
						intent.setType("*/*");
						String text="";
						Uri uri=null;
						SparseBooleanArray items=messageAdapter.selectedItems;
						for(int i=0;i<items.size();i++)
						{
							if(items.valueAt(i))
							{
								text=text+messageAdapter.getItem(items.keyAt(i)).text+"\n";
								if(!messageAdapter.getItem(items.keyAt(i)).conversationType.equals("1"))
								{
									if(messageAdapter.getItem(items.keyAt(i)).senderMobileNo.equals(myMobileNo))
									{
										File mediaFolder = new File(Environment.getExternalStorageDirectory(),"QuariNia//media");
										uri=Uri.parse(mediaFolder.getAbsolutePath()+"/"+messageAdapter.getItem(items.keyAt(i)).media);
									}
									else
									{
										File mediaFolder = new File(Environment.getExternalStorageDirectory(),"QuariNia//media//received");
										uri=Uri.parse(mediaFolder.getAbsolutePath()+"/"+messageAdapter.getItem(items.keyAt(i)).media);
									}
								}
							}
						}
						
						intent.putExtra(Intent.EXTRA_TEXT, text.trim());
						intent.putExtra(Intent.EXTRA_STREAM, uri);
						startActivity(intent);
					}
				// Forward falls through to this default and leaves by its break, so it reaches
				// mode.finish() like the other items.
				default:
					break;
				}
				// Ends the action mode after any handled item, which calls onDestroyActionMode and
				// resets the selection.
				mode.finish();
				return true;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater=getMenuInflater();
				inflater.inflate(R.menu.chat_list_menu, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// A new empty array clears every highlight; notifyDataSetChanged redraws the rows
				// without them.
				messageAdapter.selectedItems=new SparseBooleanArray();
				messageAdapter.notifyDataSetChanged();
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false means the menu built in onCreateActionMode is not updated here.
				return false;
			}
		});
		
		
		messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				// The floating date header is visible only while the list moves and is hidden once
				// scrolling stops.
				if(scrollState==SCROLL_STATE_IDLE)
				{
					dateHeader.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				// Nothing is shown while the first row is at the top (firstVisibleItem 0). The
				// label uses the same TODAY, YESTERDAY or date rule as run().
				if(firstVisibleItem>0 && firstVisibleItem<totalItemCount)
				{
					ChatMessage chatMessage=messages.get(firstVisibleItem);
					String date=new DateTimeUtil().formatDate(chatMessage.sentOn);
					String today=new DateTimeUtil().getTodayDate();
					String yesterday=new DateTimeUtil().getYesterdayDate();
					
					dateHeader.setVisibility(View.VISIBLE);
					if(today.equals(date))
					{
						dateHeader.setText("TODAY");
					}
					else if(date.equals(yesterday))
					{
						dateHeader.setText("YESTERDAY");
					}
					else
					{
						dateHeader.setText(date);
					}
					
					
				}
			}
		});
		
		
		
		NotificationManager notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the notification with id 0 when the chat opens.
		notificationManager.cancel(0);
		
		if(conversationmedia!=null)
		{
			uploadMedia(conversationmedia);
		}
		
		
	}

	/**
	 * Copies a shared file into QuariNia/media and sends it. Its type comes from the file
	 * extension, the input text becomes the caption and is then cleared, and nothing happens if
	 * external storage is not mounted. Any exception on the way shows "File not sent".
	 */
	private void uploadMedia(Uri uri)
	{
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			File directory=new File(Environment.getExternalStorageDirectory(),"QuariNia//media");
			if(!directory.exists())
				directory.mkdirs();
			try {
				
				// If the URI cannot be resolved to a path, new File(null) throws a
				// NullPointerException, which the catch turns into the toast.
				String path=FilePathUtils.getPath(ChatActivity.this, uri);
				
				File srcFile=new File(path);
				// The extension keeps its dot and is lowercased before the type checks. A name
				// without a dot has no extension.
				String ext=FilePathUtils.getExtension(srcFile.getName());
				ext=ext.toLowerCase();
				FileInputStream in=new FileInputStream(srcFile);
				
				// The stored copy is named by the current time in ms plus the extension, e.g.
				// 1234567890123.jpg, under QuariNia/media.
				String filename=System.currentTimeMillis()+ext;
				
				FileOutputStream out=new FileOutputStream(directory.getAbsolutePath()+"/"+filename);
				
				StreamUtils.copy(in, out);
				
				// 2 file, 3 video, 4 image, 5 audio
				String type="2";
				
				// The checks run in order, so .3gp, .mp4 and .ts, which are in both lists, become
				// video type "3". For example, .m4a gives "5", .png gives "4" and .pdf stays "2".
				if(ext.equals(".jpg") || ext.equals(".gif") || ext.equals(".png")
						|| ext.equals(".bmp") || ext.equals(".webp"))
				{
					type="4";
				}
				else if(ext.equals(".3gp") || ext.equals(".mp4") || ext.equals(".ts")
						|| ext.equals(".webm") || ext.equals(".mkv"))
				{
					type="3";
				}
				else if(ext.equals(".mp3") || ext.equals(".3gp") || ext.equals(".mp4")
						|| ext.equals(".m4a") || ext.equals(".aac") || ext.equals(".ts")
						|| ext.equals(".flac") || ext.equals(".ogg") || ext.equals(".mka")
						|| ext.equals(".wav") || ext.equals(".mid") || ext.equals(".xmf")
						|| ext.equals(".mxmf") || ext.equals(".rtttl") || ext.equals(".rtx")
						|| ext.equals(".ota") || ext.equals(".imy"))
				{
					type="5";
				}
				
				ChatMessage chatMessage=new ChatMessage("", "", myMobileNo, targetMobileNo, type, messageInput.getText().toString(), filename, "0",
						""+System.currentTimeMillis(),"0", "", "0", "", "1", "0");
				chatMessage.id=""+chatDatabase.insertConversation(chatMessage);
				
				messageAdapter.add(chatMessage);
				
				// The upload service is told which row to send by the inserted id and the group
				// "single".
				Intent intent=new Intent(ChatActivity.this, UploadFileService.class);
				intent.putExtra("id", chatMessage.id);
				intent.putExtra("conversation_group", "single");
				startService(intent);
				
				
				messageInput.setText("");
				
			} catch (Exception e) {
				Toast.makeText(ChatActivity.this, "File not sent", Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
 		super.onActivityResult(requestCode, resultCode, data);
		
		// When the intent data is null, "File not selected" is shown for any request, the
		// background picker included. resultCode is not checked.
		if(data!=null)
		{
			// The chosen image overwrites background.jpg and is shown at once. Any failure in this
			// branch is caught and ignored without a message.
			if(requestCode==10)
			{
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
				{
					File directory=new File(Environment.getExternalStorageDirectory(),"QuariNia//background");
					if(!directory.exists())
						directory.mkdirs();
					try {
						String path=FilePathUtils.getPath(ChatActivity.this, data.getData());
						
						File srcFile=new File(path);
						FileInputStream in=new FileInputStream(srcFile);
						
						FileOutputStream out=new FileOutputStream(directory.getAbsolutePath()+"/"+"background.jpg");
						
						StreamUtils.copy(in, out);
						
						File outputFile=new File(directory.getAbsolutePath()+"/"+"background.jpg");
						
						if(outputFile.exists())
						{
							Bitmap bitmap=BitmapFactory.decodeFile(outputFile.getAbsolutePath());
							backgroundView.setImageBitmap(bitmap);
						}
						
						
					} catch (Exception e) {}
					
				}
			}
			else
			{
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
				{
					File directory=new File(Environment.getExternalStorageDirectory(),"QuariNia//media");
					if(!directory.exists())
						directory.mkdirs();
					try {
						String path=FilePathUtils.getPath(ChatActivity.this, data.getData());
						
						File srcFile=new File(path);
						FileInputStream in=new FileInputStream(srcFile);
						
						// Unlike uploadMedia, the extension is kept as returned and not
						// lowercased. The name is the current time in milliseconds plus that
						// extension.
						String filename=System.currentTimeMillis()+FilePathUtils.getExtension(srcFile.getName());
						
						FileOutputStream out=new FileOutputStream(directory.getAbsolutePath()+"/"+filename);
						
						StreamUtils.copy(in, out);
						
						// Here the type follows the picker that was used, not the extension. For
						// example, a file chosen through the video picker (102) is type "3"
						// whatever its extension, and any other code, such as 101, stays "2".
						String type="2";
						
						if(requestCode==101)
						{
							type="2";
						}
						else if(requestCode==102)
						{
							type="3";
						}
						else if(requestCode==103)
						{
							type="4";
						}
						else if(requestCode==104)
						{
							type="5";
						}
						
						ChatMessage chatMessage=new ChatMessage("", "", myMobileNo, targetMobileNo, type, messageInput.getText().toString(), filename, "0",
								""+System.currentTimeMillis(), "0", "", "0", "", "1", "0");
						chatMessage.id=""+chatDatabase.insertConversation(chatMessage);
						
						messageAdapter.add(chatMessage);
						
						Intent intent=new Intent(ChatActivity.this, UploadFileService.class);
						intent.putExtra("id", chatMessage.id);
						intent.putExtra("conversation_group", "single");
						startService(intent);
						
						
						messageInput.setText("");
						
					} catch (Exception e) {
						Toast.makeText(ChatActivity.this, "File not sent", Toast.LENGTH_SHORT).show();
					}
					
				}
			}
		} 
		else
		{
			Toast.makeText(this, "File not selected", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void run() 
	{
		// Loads rows that the contact sent and that have read status 1, plus every row sent to the
		// contact, at most the 500 highest ids. Unread incoming rows are left out here; the poll
		// loop below appends them from getRecentConversations.
		Cursor cursor=chatDatabase.getReadableDatabase().rawQuery("select * from "+chatDatabase.conversationsTable+" where (sender_mobile_no=? and conversation_read_status=1) OR receiver_mobile_no=? order by id desc limit 500", new String[]{targetMobileNo, targetMobileNo});
		String todayDate=new DateTimeUtil().getTodayDate();
		String yesterdayDate=new DateTimeUtil().getYesterdayDate();
		String oldDate="";
		// Posts the clear before any add. Tasks posted with runOnUiThread from this thread run in
		// posting order, so rows from a previous load are removed first.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				messageAdapter.clear();
			}
		});
		// The query sorts ids in descending order, so walking from the last row back shows the
		// messages oldest first. With ids 1 to 600, the rows are 600 down to 101, 101 is added
		// first and 600 last.
		if(cursor.moveToLast())
		{
			do {
				final String id=cursor.getString(0);
				final ChatMessage chatMessage=new ChatMessage(id,cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getString(7),cursor.getString(8),cursor.getString(9),cursor.getString(10),cursor.getString(11),cursor.getString(12),cursor.getString(14),"0");
				
				// the first message of each day carries the date label
				String date=new DateTimeUtil().formatDate(chatMessage.sentOn);
				// oldDate starts empty, so the first message always gets a label. Later messages
				// get one only when the formatted date changes.
				if(!oldDate.equals(date))
				{
					if(date.equals(todayDate))
					{
						chatMessage.dateLabel="TODAY";
					}
					else if(date.equals(yesterdayDate))
					{
						chatMessage.dateLabel="YESTERDAY";
					}
					else
					{
						chatMessage.dateLabel=date;
					}
					oldDate=date;
				}
				
				// Each row is added by its own UI task, using the final chatMessage captured for
				// that row.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						messageAdapter.add(chatMessage);
					}
				});
				// A message from the contact that is still unread gets all receipt flags set to
				// "1" and a readOn time, and these are written back.
				if(chatMessage.senderMobileNo.equals(targetMobileNo) && chatMessage.readStatus.equals("0"))
				{
					
					
					chatMessage.sentStatus="1";
					
					chatMessage.deliveryStatus="1";
					
					
					chatMessage.readStatus="1";
					chatMessage.readOn=System.currentTimeMillis()+"";
					
					chatDatabase.updateConversationReceipt(id, chatMessage);
				}
				
			} while (cursor.moveToPrevious());
		}
		// The initial cursor is closed before polling begins; each poll step opens and closes its
		// own cursors.
		cursor.close();
		
		// poll contact state and new messages until the screen goes away
		while (running && Thread.currentThread() == pollThread)
		{
			try {
				// Polls every 500 ms. running is cleared in onPause, onStop and onDestroy, so the
				// loop ends at its next check after the screen leaves the foreground; onResume
				// starts a fresh thread, and an older thread ends at its next check.
				Thread.sleep(500);
			} catch (InterruptedException e) 
			{
				// An interrupt is only logged. The loop then goes on to its running and identity
				// checks.
				e.printStackTrace();
			}
			cursor=chatDatabase.getContactByMobile(targetMobileNo); 
			if(cursor.moveToFirst())
			{
				final String name=cursor.getString(cursor.getColumnIndex("contact_name"));
				contactStatus=cursor.getString(cursor.getColumnIndex("contact_current_status"));
				// A null status is treated as "0", so the UI runnable can call equals on it, and
				// the status line is hidden.
				if(contactStatus==null)
				{
					contactStatus="0";
				}
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						contactNameView.setText(name);
						if(contactStatus.equals("1"))
		 				{
							statusView.setText("Online");
							statusView.setVisibility(View.VISIBLE);
		 				}
		 				else if(contactStatus.equals("2"))
		 				{
		 					statusView.setText("Typing...");
		 					statusView.setVisibility(View.VISIBLE);
		 				}
		 				else
		 				{
		 					statusView.setText("");
		 					// Unlike the handler, the poll hides the status line entirely when the
		 					// contact is neither online nor typing.
		 					statusView.setVisibility(View.GONE);
		 				}
					}
				});
			}
			
			cursor.close();
			// The rows are walked from last to first, as in the initial load.
			cursor=chatDatabase.getRecentConversations(targetMobileNo);
			if(cursor.moveToLast())
			{
				ChatMessage chatMessage;
				do {
					final String id=cursor.getString(0);
					String conversationId=cursor.getString(1);
					chatMessage=new ChatMessage(id,conversationId,cursor.getString(2),cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getString(7),cursor.getString(8),cursor.getString(9),cursor.getString(10),cursor.getString(11),cursor.getString(12),cursor.getString(14),"0");
					
					// chatMessage is reassigned on each pass, so the anonymous Runnables need this
					// final copy to capture.
					final ChatMessage chatMsg=chatMessage;
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() 
						{
							// own messages take the receipt states, received ones only the media state
							for(int i=0;i<messages.size();i++)
							{
								ChatMessage ch=messageAdapter.getItem(i);
								if(ch.senderMobileNo.equals(myMobileNo) && ch.id.equals(chatMsg.id))
								{
									messageAdapter.getItem(i).sentStatus=chatMsg.sentStatus;
									messageAdapter.getItem(i).deliveryStatus=chatMsg.deliveryStatus;
									messageAdapter.getItem(i).readStatus=chatMsg.readStatus;
								}
								else if(ch.senderMobileNo.equals(myMobileNo) || !ch.id.equals(chatMsg.id))
								{
									continue;
								}
								messageAdapter.getItem(i).mediaStatus=chatMsg.mediaStatus;
								messageAdapter.notifyDataSetChanged();
							}
						}
					});
					
					if(chatMessage.senderMobileNo.equals(targetMobileNo) && chatMessage.readStatus.equals("0"))
					{
						// The add is posted to the UI thread, while the receipt fields below are
						// changed right away on this thread. Both act on the same object.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								messageAdapter.add(chatMsg);
							}
						});
						
						chatMessage.sentStatus="1";
						
						chatMessage.deliveryStatus="1";
						
						
						chatMessage.readStatus="1";
						chatMessage.readOn=System.currentTimeMillis()+"";
						
						chatDatabase.updateConversationReceipt(id, chatMessage);
					}
				} while (cursor.moveToPrevious());
			}
			// Closes this poll step's conversation cursor before the next sleep.
			cursor.close();
		}
	}

}
