/*
 * Runs the screen for one group conversation. onCreate reads the group id, name and photo from the
 * launching Intent, fills the list from the local ChatDatabase through loadMessages, and wires up
 * the composer, emoji grid, attachment panel and multi-select actions. Outgoing text and media are
 * first inserted into the database and then added to the adapter, and media rows are also handed
 * to UploadFileService by their new id. While the screen is resumed, a background thread posts to
 * refreshHandler every 500 ms; the handler rereads every group row, copies status changes onto
 * shown messages, and appends and marks read any new incoming ones. The start, restart, resume,
 * pause, stop and destroy callbacks all mirror the user's state and conversation target into both
 * the "chattingApp" preferences and the database.
 */
package com.quarinia;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import com.quarinia.adapter.ChatAdapter;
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
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Implements Runnable so the activity itself is the body of the poll thread started in onResume.
 * run only posts empty messages to refreshHandler, so all list and database work driven by polling
 * happens on the thread whose Looper that Handler bound to when the activity was constructed, not
 * on the poll thread.
 */
public class GroupChatActivity extends AppCompatActivity implements Runnable {

	ListView chatList;
	EditText inputField; ImageView emoticonToggle, sendButton;
	ImageView backgroundView;
	
	/**
	 * Loop flag for run. The lifecycle callbacks write it on the main thread and the poll thread
	 * reads it, so it is volatile; without that, the poll thread might not see a cleared flag on
	 * its next check.
	 */
	volatile boolean active = true;
	
	/**
	 * Most recently started poll thread. run compares the current thread against this reference,
	 * so assigning a new thread here makes any older thread leave its loop even while active stays
	 * true.
	 */
	volatile Thread pollThread;
	
	ChatAdapter chatAdapter;
	/**
	 * Backing list handed to chatAdapter in onCreate. The code indexes this list and the adapter
	 * interchangeably: messages.get(position) in the click and scroll handlers, and
	 * messages.size() against chatAdapter.getItem(i) in refreshHandler. The two must therefore
	 * hold the same items in the same order.
	 */
	List<ChatMessage> messages;
	
	EmojiAdapter emojiAdapter;
	/**
	 * The grid is shown by emoticonToggle and hidden again by tapping the composer, by toggling a
	 * second time, or by Back.
	 */
	GridView emojiGrid; List<Integer> emojiList;
	
	ImageLoader imageLoader;
	
	/**
	 * Floating date header, visible only while the list is scrolling.
	 */
	TextView dateLabel;
	
	/**
	 * Local store for group conversation rows and for the user's current state. Every send,
	 * receipt, status reset and delete on this screen goes through it.
	 */
	ChatDatabase database;
	
	/**
	 * targetMobile holds the group's id. It is sent as "target_group_id" to GroupProfileActivity
	 * and matched against receiver_group_id when the chat is cleared. The three target fields come
	 * straight from Intent extras, so they are null if the caller left them out.
	 */
	String myMobile = "", targetMobile = "", targetName = "", targetPhoto = "";
	
	/**
	 * Attachment panel. action_upload toggles it, starting a picker hides it, and Back closes it
	 * before leaving the screen.
	 */
	LinearLayout attachmentLayout;
	TextView fileButton, videoButton, imageButton, audioButton, locationButton, contactButton;
	
	/**
	 * Maps a sender id to a display colour. loadMessages and refreshHandler fill it lazily, so
	 * each sender keeps one colour for the lifetime of this activity instance; a new instance
	 * draws fresh random colours.
	 */
	HashMap<String,Integer> senderColors = new HashMap<String,Integer>();
	
	/**
	 * Source of the sender colours. Each channel is drawn with nextInt(200), which gives a value
	 * from 0 to 199.
	 */
	Random random = new Random();
	
	/**
	 * The order of setup matters. The adapter is attached before any message is added, so every
	 * add reaches the list. loadMessages then runs before sendMedia, so a file passed in the
	 * Intent appears after the stored history.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		
		dateLabel = (TextView) findViewById(R.id.textViewChatDate);
		
		backgroundView = (ImageView) findViewById(R.id.ivBackground);
		emoticonToggle = (ImageView) findViewById(R.id.imageViewEmotions);
		inputField = (EditText) findViewById(R.id.editTextChat);
		sendButton = (ImageView) findViewById(R.id.imageViewSend);
		chatList = (ListView) findViewById(R.id.listViewChats);
		
		attachmentLayout = (LinearLayout) findViewById(R.id.llAttachment);
		fileButton = (TextView) findViewById(R.id.tvFile);
		videoButton = (TextView) findViewById(R.id.tvVideo);
		imageButton = (TextView) findViewById(R.id.tvImage);
		audioButton = (TextView) findViewById(R.id.tvAudio);
		locationButton = (TextView) findViewById(R.id.tvLocation);
		contactButton = (TextView) findViewById(R.id.tvContact);
		
		database = new ChatDatabase(this);
		
		// This is the same preferences file that the send, typing and lifecycle code write to.
		// Only the user's own number is read here, with a fixed fallback when none has been
		// stored.
		SharedPreferences preferences = getSharedPreferences("chattingApp", MODE_PRIVATE);
		
		myMobile = preferences.getString("my_mobile_no", "0000000000");
		
		targetMobile = getIntent().getStringExtra("target_mobile_no");
		targetName = getIntent().getStringExtra("target_name");
		targetPhoto = getIntent().getStringExtra("target_profile_photo");
		// A "conversation_text" extra pre-fills the composer. A "conversation_media" Uri, read
		// just below, is sent as soon as the history has loaded. Together they let another screen
		// hand content into this group.
		String conversationText = getIntent().getStringExtra("conversation_text");
		
		if(conversationText!=null) {
			inputField.setText(conversationText);
		}
		
		Uri mediaUri = (Uri) getIntent().getParcelableExtra("conversation_media");
		
		imageLoader = new ImageLoader(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    ImageView profilePhoto = (ImageView) findViewById(R.id.ivProfilePhoto);
	    TextView profileName = (TextView) findViewById(R.id.tvProfileName);
	    TextView profileStatus = (TextView) findViewById(R.id.tvProfileStatus);
	    profileName.setText(targetName);
	    profileStatus.setVisibility(View.VISIBLE);
	    profileStatus.setText("Tap to see group info");
	    // A stored photo name is appended to DateTimeUtil.imageUrl and loaded by ImageLoader, with
	    // the group avatar as the fallback resource. With no photo name, the bundled avatar is
	    // decoded and rounded locally at the same size of 64.
	    if(targetPhoto!=null&&targetPhoto.length()>0) {
	    	String photoUrl = DateTimeUtil.imageUrl+targetPhoto;
	    	
	    	imageLoader.displayImage(photoUrl, profilePhoto, R.drawable.avatar_group, 1, 64);
	    }
	    else {
	    	Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_group);
		    profilePhoto.setImageBitmap(BitmapUtils.getRoundedBitmap(defaultBitmap, 64));
	    }
		
		// Modal multi-choice lets a long press start the contextual action mode run by the
		// MultiChoiceModeListener below, while plain taps still reach the item click listener.
		chatList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		
		messages = new ArrayList<ChatMessage>();
		
		chatAdapter = new ChatAdapter(this, messages);
		chatList.setAdapter(chatAdapter);
		
		//// emaojis
		
		emojiGrid = (GridView) findViewById(R.id.gridViewEmotions);
		emojiList = new ArrayList<Integer>();
		emojiAdapter = new EmojiAdapter(this, emojiList);
		
		emojiGrid.setAdapter(emojiAdapter);

		// A custom background is restored only when external storage is mounted. The folder is
		// created if missing, and background.jpg, which onActivityResult writes for request code
		// 10, is decoded into backgroundView if present.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
    		File dir = new File(Environment.getExternalStorageDirectory(), "QuariNia//background");
    		if(dir.exists()==false){
    			dir.mkdir();
    		} 
    		
    		File backgroundFile = new File(dir.getAbsolutePath()+"/background.jpg");
    		if(backgroundFile.exists()) {
    			Bitmap bitmap = BitmapFactory.decodeFile(backgroundFile.getAbsolutePath());
    			backgroundView.setImageBitmap(bitmap);
    		}
        }
		
		// Fills the emoji grid with Unicode code points in display order. The grid click handler
		// turns each value back into text with Character.toChars, which rejects invalid code
		// points, so every value added here must be a valid one.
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
		emojiAdapter.add(0x1F646);
		emojiAdapter.add(0x1F645);
		emojiAdapter.add(0x1F481);
		emojiAdapter.add(0x1F64B);
		emojiAdapter.add(0x1F486);
		emojiAdapter.add(0x1F487);
		emojiAdapter.add(0x1F485);
		emojiAdapter.add(0x1F470);
		emojiAdapter.add(0x1F64E);
		emojiAdapter.add(0x1F64D);
		emojiAdapter.add(0x1F647);
		emojiAdapter.add(0x1F3A9);
		emojiAdapter.add(0x1F451);
		emojiAdapter.add(0x1F452);
		emojiAdapter.add(0x1F45F);
		emojiAdapter.add(0x1F45E);
		emojiAdapter.add(0x1F461);
		emojiAdapter.add(0x1F460);
		emojiAdapter.add(0x1F462);
		emojiAdapter.add(0x1F455);
		emojiAdapter.add(0x1F454);
		emojiAdapter.add(0x1F45A);
		emojiAdapter.add(0x1F457);
		emojiAdapter.add(0x1F3BD);
		emojiAdapter.add(0x1F456);
		emojiAdapter.add(0x1F458);
		emojiAdapter.add(0x1F459);
		emojiAdapter.add(0x1F4BC);
		emojiAdapter.add(0x1F45C);
		emojiAdapter.add(0x1F45D);
		emojiAdapter.add(0x1F45B);
		emojiAdapter.add(0x1F453);
		emojiAdapter.add(0x1F380);
		emojiAdapter.add(0x1F302);
		emojiAdapter.add(0x1F484);
		emojiAdapter.add(0x1F49B);
		emojiAdapter.add(0x1F499);
		emojiAdapter.add(0x1F49C);
		emojiAdapter.add(0x1F49A);
		emojiAdapter.add(0x2764);
		emojiAdapter.add(0x1F494);
		emojiAdapter.add(0x1F497);
		emojiAdapter.add(0x1F493);
		emojiAdapter.add(0x1F495);
		emojiAdapter.add(0x1F496);
		emojiAdapter.add(0x1F49E);
		emojiAdapter.add(0x1F498);
		emojiAdapter.add(0x1F48C);
		emojiAdapter.add(0x1F48B);
		emojiAdapter.add(0x1F48D);
		emojiAdapter.add(0x1F48E);
		emojiAdapter.add(0x1F464);
		emojiAdapter.add(0x1F465);
		emojiAdapter.add(0x1F4AC);
		emojiAdapter.add(0x1F463);
		emojiAdapter.add(0x1F4AD);
		emojiAdapter.add(0x1F436);
		emojiAdapter.add(0x1F43A);
		emojiAdapter.add(0x1F431);
		emojiAdapter.add(0x1F42D);
		emojiAdapter.add(0x1F439);
		emojiAdapter.add(0x1F430);
		emojiAdapter.add(0x1F438);
		emojiAdapter.add(0x1F42F);
		emojiAdapter.add(0x1F428);
		emojiAdapter.add(0x1F43B);
		emojiAdapter.add(0x1F437);
		emojiAdapter.add(0x1F43D);
		emojiAdapter.add(0x1F42E);
		emojiAdapter.add(0x1F417);
		emojiAdapter.add(0x1F435);
		emojiAdapter.add(0x1F412);
		emojiAdapter.add(0x1F434);
		emojiAdapter.add(0x1F411);
		emojiAdapter.add(0x1F418);
		emojiAdapter.add(0x1F43C);
		emojiAdapter.add(0x1F427);
		emojiAdapter.add(0x1F426);
		emojiAdapter.add(0x1F424);
		emojiAdapter.add(0x1F425);
		emojiAdapter.add(0x1F423);
		emojiAdapter.add(0x1F414);
		emojiAdapter.add(0x1F40D);
		emojiAdapter.add(0x1F422);
		emojiAdapter.add(0x1F41B);
		emojiAdapter.add(0x1F41D);
		emojiAdapter.add(0x1F41C);
		emojiAdapter.add(0x1F41E);
		emojiAdapter.add(0x1F40C);
		emojiAdapter.add(0x1F419);
		emojiAdapter.add(0x1F41A);
		emojiAdapter.add(0x1F420);
		emojiAdapter.add(0x1F41F);
		emojiAdapter.add(0x1F42C);
		emojiAdapter.add(0x1F433);
		emojiAdapter.add(0x1F40B);
		emojiAdapter.add(0x1F404);
		emojiAdapter.add(0x1F40F);
		emojiAdapter.add(0x1F400);
		emojiAdapter.add(0x1F403);
		emojiAdapter.add(0x1F405);
		emojiAdapter.add(0x1F407);
		emojiAdapter.add(0x1F409);
		emojiAdapter.add(0x1F40E);
		emojiAdapter.add(0x1F410);
		emojiAdapter.add(0x1F413);
		emojiAdapter.add(0x1F415);
		emojiAdapter.add(0x1F416);
		emojiAdapter.add(0x1F401);
		emojiAdapter.add(0x1F402);
		emojiAdapter.add(0x1F432);
		emojiAdapter.add(0x1F421);
		emojiAdapter.add(0x1F40A);
		emojiAdapter.add(0x1F42B);
		emojiAdapter.add(0x1F42A);
		emojiAdapter.add(0x1F406);
		emojiAdapter.add(0x1F408);
		emojiAdapter.add(0x1F429);
		emojiAdapter.add(0x1F43E);
		emojiAdapter.add(0x1F490);
		emojiAdapter.add(0x1F338);
		emojiAdapter.add(0x1F337);
		emojiAdapter.add(0x1F340);
		emojiAdapter.add(0x1F339);
		emojiAdapter.add(0x1F33B);
		emojiAdapter.add(0x1F33A);
		emojiAdapter.add(0x1F341);
		emojiAdapter.add(0x1F343);
		emojiAdapter.add(0x1F342);
		emojiAdapter.add(0x1F33F);
		emojiAdapter.add(0x1F33E);
		emojiAdapter.add(0x1F344);
		emojiAdapter.add(0x1F335);
		emojiAdapter.add(0x1F334);
		emojiAdapter.add(0x1F332);
		emojiAdapter.add(0x1F333);
		emojiAdapter.add(0x1F330);
		emojiAdapter.add(0x1F331);
		emojiAdapter.add(0x1F33C);
		emojiAdapter.add(0x1F310);
		emojiAdapter.add(0x1F31E);
		emojiAdapter.add(0x1F31D);
		emojiAdapter.add(0x1F31A);
		emojiAdapter.add(0x1F311);
		emojiAdapter.add(0x1F312);
		emojiAdapter.add(0x1F313);
		emojiAdapter.add(0x1F314);
		emojiAdapter.add(0x1F315);
		emojiAdapter.add(0x1F316);
		emojiAdapter.add(0x1F317);
		emojiAdapter.add(0x1F318);
		emojiAdapter.add(0x1F31C);
		emojiAdapter.add(0x1F31B);
		emojiAdapter.add(0x1F319);
		emojiAdapter.add(0x1F30D);
		emojiAdapter.add(0x1F30E);
		emojiAdapter.add(0x1F30F);
		emojiAdapter.add(0x1F30B);
		emojiAdapter.add(0x1F30C);
		emojiAdapter.add(0x1F320);
		emojiAdapter.add(0x2B50);
		emojiAdapter.add(0x2600);
		emojiAdapter.add(0x26C5);
		emojiAdapter.add(0x2601);
		emojiAdapter.add(0x26A1);
		emojiAdapter.add(0x2614);
		emojiAdapter.add(0x2744);
		emojiAdapter.add(0x26C4);
		emojiAdapter.add(0x1F300);
		emojiAdapter.add(0x1F301);
		emojiAdapter.add(0x1F308);
		emojiAdapter.add(0x1F30A);
		emojiAdapter.add(0x1F38D);
		emojiAdapter.add(0x1F49D);
		emojiAdapter.add(0x1F38E);
		emojiAdapter.add(0x1F392);
		emojiAdapter.add(0x1F393);
		emojiAdapter.add(0x1F38F);
		emojiAdapter.add(0x1F386);
		emojiAdapter.add(0x1F387);
		emojiAdapter.add(0x1F390);
		emojiAdapter.add(0x1F391);
		emojiAdapter.add(0x1F383);
		emojiAdapter.add(0x1F47B);
		emojiAdapter.add(0x1F385);
		emojiAdapter.add(0x1F384);
		emojiAdapter.add(0x1F381);
		emojiAdapter.add(0x1F38B);
		emojiAdapter.add(0x1F389);
		emojiAdapter.add(0x1F38A);
		emojiAdapter.add(0x1F388);
		emojiAdapter.add(0x1F38C);
		emojiAdapter.add(0x1F52E);
		emojiAdapter.add(0x1F3A5);
		emojiAdapter.add(0x1F4F7);
		emojiAdapter.add(0x1F4F9);
		emojiAdapter.add(0x1F4FC);
		emojiAdapter.add(0x1F4BF);
		emojiAdapter.add(0x1F4C0);
		emojiAdapter.add(0x1F4BD);
		emojiAdapter.add(0x1F4BE);
		emojiAdapter.add(0x1F4BB);
		emojiAdapter.add(0x1F4F1);
		emojiAdapter.add(0x260E);
		emojiAdapter.add(0x1F4DE);
		emojiAdapter.add(0x1F4DF);
		emojiAdapter.add(0x1F4E0);
		emojiAdapter.add(0x1F4E1);
		emojiAdapter.add(0x1F4FA);
		emojiAdapter.add(0x1F4FB);
		emojiAdapter.add(0x1F50A);
		emojiAdapter.add(0x1F509);
		emojiAdapter.add(0x1F508);
		emojiAdapter.add(0x1F507);
		emojiAdapter.add(0x1F514);
		emojiAdapter.add(0x1F515);
		emojiAdapter.add(0x1F4E2);
		emojiAdapter.add(0x1F4E3);
		emojiAdapter.add(0x23F3);
		emojiAdapter.add(0x231B);
		emojiAdapter.add(0x23F0);
		emojiAdapter.add(0x231A);
		emojiAdapter.add(0x1F513);
		emojiAdapter.add(0x1F512);
		emojiAdapter.add(0x1F50F);
		emojiAdapter.add(0x1F510);
		emojiAdapter.add(0x1F511);
		emojiAdapter.add(0x1F50E);
		emojiAdapter.add(0x1F4A1);
		emojiAdapter.add(0x1F526);
		emojiAdapter.add(0x1F506);
		emojiAdapter.add(0x1F505);
		emojiAdapter.add(0x1F50C);
		emojiAdapter.add(0x1F50B);
		emojiAdapter.add(0x1F50D);
		emojiAdapter.add(0x1F6C1);
		emojiAdapter.add(0x1F6C0);
		emojiAdapter.add(0x1F6BF);
		emojiAdapter.add(0x1F6BD);
		emojiAdapter.add(0x1F527);
		emojiAdapter.add(0x1F529);
		emojiAdapter.add(0x1F528);
		emojiAdapter.add(0x1F6AA);
		emojiAdapter.add(0x1F6AC);
		emojiAdapter.add(0x1F4A3);
		emojiAdapter.add(0x1F52B);
		emojiAdapter.add(0x1F52A);
		emojiAdapter.add(0x1F48A);
		emojiAdapter.add(0x1F489);
		emojiAdapter.add(0x1F4B0);
		emojiAdapter.add(0x1F4B4);
		emojiAdapter.add(0x1F4B5);
		emojiAdapter.add(0x1F4B7);
		emojiAdapter.add(0x1F4B6);
		emojiAdapter.add(0x1F4B3);
		emojiAdapter.add(0x1F4B8);
		emojiAdapter.add(0x1F4F2);
		emojiAdapter.add(0x1F4E7);
		emojiAdapter.add(0x1F4E5);
		emojiAdapter.add(0x1F4E4);
		emojiAdapter.add(0x2709);
		emojiAdapter.add(0x1F4E9);
		emojiAdapter.add(0x1F4E8);
		emojiAdapter.add(0x1F4EF);
		emojiAdapter.add(0x1F4EB);
		emojiAdapter.add(0x1F4EA);
		emojiAdapter.add(0x1F4EC);
		emojiAdapter.add(0x1F4ED);
		emojiAdapter.add(0x1F4EE);
		emojiAdapter.add(0x1F4E6);
		emojiAdapter.add(0x1F4DD);
		emojiAdapter.add(0x1F4C4);
		emojiAdapter.add(0x1F4C3);
		emojiAdapter.add(0x1F4D1);
		emojiAdapter.add(0x1F4CA);
		emojiAdapter.add(0x1F4C8);
		emojiAdapter.add(0x1F4C9);
		emojiAdapter.add(0x1F4DC);
		emojiAdapter.add(0x1F4CB);
		emojiAdapter.add(0x1F4C5);
		emojiAdapter.add(0x1F4C6);
		emojiAdapter.add(0x1F4C7);
		emojiAdapter.add(0x1F4C1);
		emojiAdapter.add(0x1F4C2);
		emojiAdapter.add(0x2702);
		emojiAdapter.add(0x1F4CC);
		emojiAdapter.add(0x1F4CE);
		emojiAdapter.add(0x2712);
		emojiAdapter.add(0x270F);
		emojiAdapter.add(0x1F4CF);
		emojiAdapter.add(0x1F4D0);
		emojiAdapter.add(0x1F4D5);
		emojiAdapter.add(0x1F4D7);
		emojiAdapter.add(0x1F4D8);
		emojiAdapter.add(0x1F4D9);
		emojiAdapter.add(0x1F4D3);
		emojiAdapter.add(0x1F4D4);
		emojiAdapter.add(0x1F4D2);
		emojiAdapter.add(0x1F4DA);
		emojiAdapter.add(0x1F4D6);
		emojiAdapter.add(0x1F516);
		emojiAdapter.add(0x1F4DB);
		emojiAdapter.add(0x1F52C);
		emojiAdapter.add(0x1F52D);
		emojiAdapter.add(0x1F4F0);
		emojiAdapter.add(0x1F3A8);
		emojiAdapter.add(0x1F3AC);
		emojiAdapter.add(0x1F3A4);
		emojiAdapter.add(0x1F3A7);
		emojiAdapter.add(0x1F3BC);
		emojiAdapter.add(0x1F3B5);
		emojiAdapter.add(0x1F3B6);
		emojiAdapter.add(0x1F3B9);
		emojiAdapter.add(0x1F3BB);
		emojiAdapter.add(0x1F3BA);
		emojiAdapter.add(0x1F3B7);
		emojiAdapter.add(0x1F3B8);
		emojiAdapter.add(0x1F47E);
		emojiAdapter.add(0x1F3AE);
		emojiAdapter.add(0x1F0CF);
		emojiAdapter.add(0x1F3B4);
		emojiAdapter.add(0x1F004);
		emojiAdapter.add(0x1F3B2);
		emojiAdapter.add(0x1F3AF);
		emojiAdapter.add(0x1F3C8);
		emojiAdapter.add(0x1F3C0);
		emojiAdapter.add(0x26BD);
		emojiAdapter.add(0x26BE);
		emojiAdapter.add(0x1F3BE);
		emojiAdapter.add(0x1F3B1);
		emojiAdapter.add(0x1F3C9);
		emojiAdapter.add(0x1F3B3);
		emojiAdapter.add(0x26F3);
		emojiAdapter.add(0x1F6B5);
		emojiAdapter.add(0x1F6B4);
		emojiAdapter.add(0x1F3C1);
		emojiAdapter.add(0x1F3C7);
		emojiAdapter.add(0x1F3C6);
		emojiAdapter.add(0x1F3BF);
		emojiAdapter.add(0x1F3C2);
		emojiAdapter.add(0x1F3CA);
		emojiAdapter.add(0x1F3C4);
		emojiAdapter.add(0x1F3A3);
		emojiAdapter.add(0x2615);
		emojiAdapter.add(0x1F375);
		emojiAdapter.add(0x1F376);
		emojiAdapter.add(0x1F37C);
		emojiAdapter.add(0x1F37A);
		emojiAdapter.add(0x1F37B);
		emojiAdapter.add(0x1F378);
		emojiAdapter.add(0x1F379);
		emojiAdapter.add(0x1F377);
		emojiAdapter.add(0x1F374);
		emojiAdapter.add(0x1F355);
		emojiAdapter.add(0x1F354);
		emojiAdapter.add(0x1F35F);
		emojiAdapter.add(0x1F357);
		emojiAdapter.add(0x1F356);
		emojiAdapter.add(0x1F35D);
		emojiAdapter.add(0x1F35B);
		emojiAdapter.add(0x1F364);
		emojiAdapter.add(0x1F371);
		emojiAdapter.add(0x1F363);
		emojiAdapter.add(0x1F365);
		emojiAdapter.add(0x1F359);
		emojiAdapter.add(0x1F358);
		emojiAdapter.add(0x1F35A);
		emojiAdapter.add(0x1F35C);
		emojiAdapter.add(0x1F372);
		emojiAdapter.add(0x1F362);
		emojiAdapter.add(0x1F361);
		emojiAdapter.add(0x1F373);
		emojiAdapter.add(0x1F35E);
		emojiAdapter.add(0x1F369);
		emojiAdapter.add(0x1F36E);
		emojiAdapter.add(0x1F366);
		emojiAdapter.add(0x1F368);
		emojiAdapter.add(0x1F367);
		emojiAdapter.add(0x1F382);
		emojiAdapter.add(0x1F370);
		emojiAdapter.add(0x1F36A);
		emojiAdapter.add(0x1F36B);
		emojiAdapter.add(0x1F36C);
		emojiAdapter.add(0x1F36D);
		emojiAdapter.add(0x1F36F);
		emojiAdapter.add(0x1F34E);
		emojiAdapter.add(0x1F34F);
		emojiAdapter.add(0x1F34A);
		emojiAdapter.add(0x1F34B);
		emojiAdapter.add(0x1F352);
		emojiAdapter.add(0x1F347);
		emojiAdapter.add(0x1F349);
		emojiAdapter.add(0x1F353);
		emojiAdapter.add(0x1F351);
		emojiAdapter.add(0x1F348);
		emojiAdapter.add(0x1F34C);
		emojiAdapter.add(0x1F350);
		emojiAdapter.add(0x1F34D);
		emojiAdapter.add(0x1F360);
		emojiAdapter.add(0x1F346);
		emojiAdapter.add(0x1F345);
		emojiAdapter.add(0x1F33D);
		emojiAdapter.add(0x1F3E0);
		emojiAdapter.add(0x1F3E1);
		emojiAdapter.add(0x1F3EB);
		emojiAdapter.add(0x1F3E2);
		emojiAdapter.add(0x1F3E3);
		emojiAdapter.add(0x1F3E5);
		emojiAdapter.add(0x1F3E6);
		emojiAdapter.add(0x1F3EA);
		emojiAdapter.add(0x1F3E9);
		emojiAdapter.add(0x1F3E8);
		emojiAdapter.add(0x1F492);
		emojiAdapter.add(0x26EA);
		emojiAdapter.add(0x1F3EC);
		emojiAdapter.add(0x1F3E4);
		emojiAdapter.add(0x1F307);
		emojiAdapter.add(0x1F306);
		emojiAdapter.add(0x1F3EF);
		emojiAdapter.add(0x1F3F0);
		emojiAdapter.add(0x26FA);
		emojiAdapter.add(0x1F3ED);
		emojiAdapter.add(0x1F5FC);
		emojiAdapter.add(0x1F5FE);
		emojiAdapter.add(0x1F5FB);
		emojiAdapter.add(0x1F304);
		emojiAdapter.add(0x1F305);
		emojiAdapter.add(0x1F303);
		emojiAdapter.add(0x1F5FD);
		emojiAdapter.add(0x1F309);
		emojiAdapter.add(0x1F3A0);
		emojiAdapter.add(0x1F3A1);
		emojiAdapter.add(0x26F2);
		emojiAdapter.add(0x1F3A2);
		emojiAdapter.add(0x1F6A2);
		emojiAdapter.add(0x26F5);
		emojiAdapter.add(0x1F6A4);
		emojiAdapter.add(0x1F6A3);
		emojiAdapter.add(0x2693);
		emojiAdapter.add(0x1F680);
		emojiAdapter.add(0x2708);
		emojiAdapter.add(0x1F4BA);
		emojiAdapter.add(0x1F681);
		emojiAdapter.add(0x1F682);
		emojiAdapter.add(0x1F68A);
		emojiAdapter.add(0x1F689);
		emojiAdapter.add(0x1F69E);
		emojiAdapter.add(0x1F686);
		emojiAdapter.add(0x1F684);
		emojiAdapter.add(0x1F685);
		emojiAdapter.add(0x1F688);
		emojiAdapter.add(0x1F687);
		emojiAdapter.add(0x1F69D);
		emojiAdapter.add(0x1F68B);
		emojiAdapter.add(0x1F683);
		emojiAdapter.add(0x1F68E);
		emojiAdapter.add(0x1F68C);
		emojiAdapter.add(0x1F68D);
		emojiAdapter.add(0x1F699);
		emojiAdapter.add(0x1F698);
		emojiAdapter.add(0x1F697);
		emojiAdapter.add(0x1F695);
		emojiAdapter.add(0x1F696);
		emojiAdapter.add(0x1F69B);
		emojiAdapter.add(0x1F69A);
		emojiAdapter.add(0x1F6A8);
		emojiAdapter.add(0x1F693);
		emojiAdapter.add(0x1F694);
		emojiAdapter.add(0x1F692);
		emojiAdapter.add(0x1F691);
		emojiAdapter.add(0x1F690);
		emojiAdapter.add(0x1F6B2);
		emojiAdapter.add(0x1F6A1);
		emojiAdapter.add(0x1F69F);
		emojiAdapter.add(0x1F6A0);
		emojiAdapter.add(0x1F69C);
		emojiAdapter.add(0x1F488);
		emojiAdapter.add(0x1F68F);
		emojiAdapter.add(0x1F3AB);
		emojiAdapter.add(0x1F6A6);
		emojiAdapter.add(0x1F6A5);
		emojiAdapter.add(0x26A0);
		emojiAdapter.add(0x1F6A7);
		emojiAdapter.add(0x1F530);
		emojiAdapter.add(0x26FD);
		emojiAdapter.add(0x1F3EE);
		emojiAdapter.add(0x1F3B0);
		emojiAdapter.add(0x2668);
		emojiAdapter.add(0x1F5FF);
		emojiAdapter.add(0x1F3AA);
		emojiAdapter.add(0x1F3AD);
		emojiAdapter.add(0x1F4CD);
		emojiAdapter.add(0x1F6A9);
		emojiAdapter.add(0x1F51F);
		emojiAdapter.add(0x1F522);
		emojiAdapter.add(0x1F523);
		emojiAdapter.add(0x2B06);
		emojiAdapter.add(0x2B07);
		emojiAdapter.add(0x2B05);
		emojiAdapter.add(0x27A1);
		emojiAdapter.add(0x1F520);
		emojiAdapter.add(0x1F521);
		emojiAdapter.add(0x1F524);
		emojiAdapter.add(0x2197);
		emojiAdapter.add(0x2196);
		emojiAdapter.add(0x2198);
		emojiAdapter.add(0x2199);
		emojiAdapter.add(0x2194);
		emojiAdapter.add(0x2195);
		emojiAdapter.add(0x1F504);
		emojiAdapter.add(0x25C0);
		emojiAdapter.add(0x25B6);
		emojiAdapter.add(0x1F53C);
		emojiAdapter.add(0x1F53D);
		emojiAdapter.add(0x21A9);
		emojiAdapter.add(0x21AA);
		emojiAdapter.add(0x2139);
		emojiAdapter.add(0x23EA);
		emojiAdapter.add(0x23E9);
		emojiAdapter.add(0x23EB);
		emojiAdapter.add(0x23EC);
		emojiAdapter.add(0x2935);
		emojiAdapter.add(0x2934);
		emojiAdapter.add(0x1F197);
		emojiAdapter.add(0x1F500);
		emojiAdapter.add(0x1F501);
		emojiAdapter.add(0x1F502);
		emojiAdapter.add(0x1F195);
		emojiAdapter.add(0x1F199);
		emojiAdapter.add(0x1F192);
		emojiAdapter.add(0x1F193);
		emojiAdapter.add(0x1F196);
		emojiAdapter.add(0x1F4F6);
		emojiAdapter.add(0x1F3A6);
		emojiAdapter.add(0x1F201);
		emojiAdapter.add(0x1F22F);
		emojiAdapter.add(0x1F233);
		emojiAdapter.add(0x1F235);
		emojiAdapter.add(0x1F234);
		emojiAdapter.add(0x1F232);
		emojiAdapter.add(0x1F250);
		emojiAdapter.add(0x1F239);
		emojiAdapter.add(0x1F23A);
		emojiAdapter.add(0x1F236);
		emojiAdapter.add(0x1F21A);
		emojiAdapter.add(0x1F6BB);
		emojiAdapter.add(0x1F6B9);
		emojiAdapter.add(0x1F6BA);
		emojiAdapter.add(0x1F6BC);
		emojiAdapter.add(0x1F6BE);
		emojiAdapter.add(0x1F6B0);
		emojiAdapter.add(0x1F6AE);
		emojiAdapter.add(0x1F17F);
		emojiAdapter.add(0x267F);
		emojiAdapter.add(0x1F6AD);
		emojiAdapter.add(0x1F237);
		emojiAdapter.add(0x1F238);
		emojiAdapter.add(0x1F202);
		emojiAdapter.add(0x24C2);
		emojiAdapter.add(0x1F6C2);
		emojiAdapter.add(0x1F6C4);
		emojiAdapter.add(0x1F6C5);
		emojiAdapter.add(0x1F6C3);
		emojiAdapter.add(0x1F251);
		emojiAdapter.add(0x3299);
		emojiAdapter.add(0x3297);
		emojiAdapter.add(0x1F191);
		emojiAdapter.add(0x1F198);
		emojiAdapter.add(0x1F194);
		emojiAdapter.add(0x1F6AB);
		emojiAdapter.add(0x1F51E);
		emojiAdapter.add(0x1F4F5);
		emojiAdapter.add(0x1F6AF);
		emojiAdapter.add(0x1F6B1);
		emojiAdapter.add(0x1F6B3);
		emojiAdapter.add(0x1F6B7);
		emojiAdapter.add(0x1F6B8);
		emojiAdapter.add(0x26D4);
		emojiAdapter.add(0x2733);
		emojiAdapter.add(0x2747);
		emojiAdapter.add(0x274E);
		emojiAdapter.add(0x2705);
		emojiAdapter.add(0x2734);
		emojiAdapter.add(0x1F49F);
		emojiAdapter.add(0x1F19A);
		emojiAdapter.add(0x1F4F3);
		emojiAdapter.add(0x1F4F4);
		emojiAdapter.add(0x1F170);
		emojiAdapter.add(0x1F171);
		emojiAdapter.add(0x1F18E);
		emojiAdapter.add(0x1F17E);
		emojiAdapter.add(0x1F4A0);
		emojiAdapter.add(0x27BF);
		emojiAdapter.add(0x267B);
		emojiAdapter.add(0x2648);
		emojiAdapter.add(0x2649);
		emojiAdapter.add(0x264A);
		emojiAdapter.add(0x264B);
		emojiAdapter.add(0x264C);
		emojiAdapter.add(0x264D);
		emojiAdapter.add(0x264E);
		emojiAdapter.add(0x264F);
		emojiAdapter.add(0x2650);
		emojiAdapter.add(0x2651);
		emojiAdapter.add(0x2652);
		emojiAdapter.add(0x2653);
		emojiAdapter.add(0x26CE);
		emojiAdapter.add(0x1F52F);
		emojiAdapter.add(0x1F3E7);
		emojiAdapter.add(0x1F4B9);
		emojiAdapter.add(0x1F4B2);
		emojiAdapter.add(0x1F4B1);
		emojiAdapter.add(0xA9);
		emojiAdapter.add(0xAE);
		emojiAdapter.add(0x2122);
		emojiAdapter.add(0x274C);
		emojiAdapter.add(0x203C);
		emojiAdapter.add(0x2049);
		emojiAdapter.add(0x2757);
		emojiAdapter.add(0x2753);
		emojiAdapter.add(0x2755);
		emojiAdapter.add(0x2754);
		emojiAdapter.add(0x2B55);
		emojiAdapter.add(0x1F51D);
		emojiAdapter.add(0x1F51A);
		emojiAdapter.add(0x1F519);
		emojiAdapter.add(0x1F51B);
		emojiAdapter.add(0x1F51C);
		emojiAdapter.add(0x1F503);
		emojiAdapter.add(0x1F55B);
		emojiAdapter.add(0x1F567);
		emojiAdapter.add(0x1F550);
		emojiAdapter.add(0x1F55C);
		emojiAdapter.add(0x1F551);
		emojiAdapter.add(0x1F55D);
		emojiAdapter.add(0x1F552);
		emojiAdapter.add(0x1F55E);
		emojiAdapter.add(0x1F553);
		emojiAdapter.add(0x1F55F);
		emojiAdapter.add(0x1F554);
		emojiAdapter.add(0x1F560);
		emojiAdapter.add(0x1F555);
		emojiAdapter.add(0x1F556);
		emojiAdapter.add(0x1F557);
		emojiAdapter.add(0x1F558);
		emojiAdapter.add(0x1F559);
		emojiAdapter.add(0x1F55A);
		emojiAdapter.add(0x1F561);
		emojiAdapter.add(0x1F562);
		emojiAdapter.add(0x1F563);
		emojiAdapter.add(0x1F564);
		emojiAdapter.add(0x1F565);
		emojiAdapter.add(0x1F566);
		emojiAdapter.add(0x2716);
		emojiAdapter.add(0x2795);
		emojiAdapter.add(0x2796);
		emojiAdapter.add(0x2797);
		emojiAdapter.add(0x2660);
		emojiAdapter.add(0x2665);
		emojiAdapter.add(0x2663);
		emojiAdapter.add(0x2666);
		emojiAdapter.add(0x1F4AE);
		emojiAdapter.add(0x1F4AF);
		emojiAdapter.add(0x2714);
		emojiAdapter.add(0x2611);
		emojiAdapter.add(0x1F518);
		emojiAdapter.add(0x1F517);
		emojiAdapter.add(0x27B0);
		emojiAdapter.add(0x3030);
		emojiAdapter.add(0x303D);
		emojiAdapter.add(0x1F531);
		emojiAdapter.add(0x25FC);
		emojiAdapter.add(0x25FB);
		emojiAdapter.add(0x25FE);
		emojiAdapter.add(0x25FD);
		emojiAdapter.add(0x25AA);
		emojiAdapter.add(0x25AB);
		emojiAdapter.add(0x1F53A);
		emojiAdapter.add(0x1F532);
		emojiAdapter.add(0x1F533);
		emojiAdapter.add(0x26AB);
		emojiAdapter.add(0x26AA);
		emojiAdapter.add(0x1F534);
		emojiAdapter.add(0x1F535);
		emojiAdapter.add(0x1F53B);
		emojiAdapter.add(0x2B1C);
		emojiAdapter.add(0x2B1B);
		emojiAdapter.add(0x1F536);
		emojiAdapter.add(0x1F537);
		emojiAdapter.add(0x1F538);
		emojiAdapter.add(0x1F539);

		
		// Tapping the toolbar opens the group profile with the same extra as the action_details
		// menu item.
		toolbar.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent groupProfileActivityIntent = new Intent(GroupChatActivity.this, GroupProfileActivity.class);
				groupProfileActivityIntent.putExtra("target_group_id", targetMobile);
				startActivity(groupProfileActivityIntent);
			}
		});
		
		// Sends only when the trimmed text is non-empty, so whitespace-only input is ignored; the
		// stored text is the untrimmed input. The row is inserted first so its database id can be
		// set on the message before it is shown. That id is what refreshHandler and the delete
		// action later match on.
		sendButton.setOnClickListener(new OnClickListener(){
			public void onClick(View view){
				if(inputField.getText().toString().trim().length()>0){
					ChatMessage chatMessage = new ChatMessage("", "", myMobile, targetMobile, "1", inputField.getText().toString(), "", "0", ""+System.currentTimeMillis(), "0", "", "0", "", "0", "0");
			        chatMessage.id = ""+database.insertGroupConversation(chatMessage);
			        chatAdapter.add(chatMessage);
			        // Clearing the field fires the TextWatcher, which writes state "2". The writes
			        // of state "1" below come after this call, so "1" is the value left in both
			        // preferences and database.
			        inputField.setText("");
			       
			        SharedPreferences sharedPreferences = getSharedPreferences("chattingApp", MODE_PRIVATE);
			        Editor editor = sharedPreferences.edit();
		        	editor.putString("my_current_state", "1");
		        	editor.putString("my_conversation_with", targetMobile);
		    		editor.commit();
		    		
		    		database.setMyCurrentState("1");
		    		database.setMyConversationWith(targetMobile);
				}
			}
		});
		
		// Each attachment button follows the same pattern. On API 23 and above, if either storage
		// permission is missing, it requests both with code 100 and returns without opening a
		// picker, so the user must tap again after granting. Otherwise it opens a chooser for the
		// matching MIME type and hides the panel. Request codes 101 to 104 select message types 2
		// to 5 in onActivityResult.
		fileButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(Build.VERSION.SDK_INT >= 23){
					if(ContextCompat.checkSelfPermission(GroupChatActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(GroupChatActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
						ActivityCompat.requestPermissions(GroupChatActivity.this,new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
					}
					else{
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		                intent.setType("*/*");
		                Intent chooser = Intent.createChooser(intent, "Select file");
		                startActivityForResult(chooser, 101);
		                attachmentLayout.setVisibility(View.GONE);
					}
				}
				else{
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	                intent.setType("*/*");
	                Intent chooser = Intent.createChooser(intent, "Select file");
	                startActivityForResult(chooser, 101);
	                attachmentLayout.setVisibility(View.GONE);
				}
			}
		});
		
		// Video picker, request code 102, stored as message type 3.
		videoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(Build.VERSION.SDK_INT >= 23){
					if(ContextCompat.checkSelfPermission(GroupChatActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(GroupChatActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
						ActivityCompat.requestPermissions(GroupChatActivity.this,new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
					}
					else{
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		                intent.setType("video/*");
		                Intent chooser = Intent.createChooser(intent, "Select video");
		                startActivityForResult(chooser, 102);
		                attachmentLayout.setVisibility(View.GONE);
					}
				}
				else{
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	                intent.setType("video/*");
	                Intent chooser = Intent.createChooser(intent, "Select video");
	                startActivityForResult(chooser, 102);
	                attachmentLayout.setVisibility(View.GONE);
				}
			}
		});
		
		// Image picker, request code 103, stored as message type 4.
		imageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(Build.VERSION.SDK_INT >= 23){
					if(ContextCompat.checkSelfPermission(GroupChatActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(GroupChatActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
						ActivityCompat.requestPermissions(GroupChatActivity.this,new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
					}
					else{
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		                intent.setType("image/*");
		                Intent chooser = Intent.createChooser(intent, "Select video");
		                startActivityForResult(chooser, 103);
		                attachmentLayout.setVisibility(View.GONE);
					}
				}
				else{
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	                intent.setType("image/*");
	                Intent chooser = Intent.createChooser(intent, "Select video");
	                startActivityForResult(chooser, 103);
	                attachmentLayout.setVisibility(View.GONE);
				}
			}
		});
		
		// Audio picker, request code 104, stored as message type 5.
		audioButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(Build.VERSION.SDK_INT >= 23){
					if(ContextCompat.checkSelfPermission(GroupChatActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(GroupChatActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
						ActivityCompat.requestPermissions(GroupChatActivity.this,new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
					}
					else{
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		                intent.setType("audio/*");
		                Intent chooser = Intent.createChooser(intent, "Select video");
		                startActivityForResult(chooser, 104);
		                attachmentLayout.setVisibility(View.GONE);
					}
				}
				else{
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	                intent.setType("audio/*");
	                Intent chooser = Intent.createChooser(intent, "Select video");
	                startActivityForResult(chooser, 104);
	                attachmentLayout.setVisibility(View.GONE);
				}
			}
		});
		
		// Tapping the composer hides the emoji grid, so the keyboard and the grid do not share the
		// screen.
		inputField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				inputField.setEnabled(true);
				emojiGrid.setVisibility(View.GONE);
			}
		});
		
		inputField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				inputField.setEnabled(true);
				emojiGrid.setVisibility(View.GONE);
			}
		});
		
		// Any change to the composer text, including programmatic ones such as the setText("")
		// calls after sending, writes state "2" with this group to preferences and database. This
		// happens on every keystroke.
		inputField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				SharedPreferences sharedPreferences = getSharedPreferences("chattingApp", MODE_PRIVATE);
		        Editor editor = sharedPreferences.edit();
	        	editor.putString("my_current_state", "2");
	        	editor.putString("my_conversation_with", targetMobile);
	    		editor.commit();
	    		
	    		database.setMyCurrentState("2");
	    		database.setMyConversationWith(targetMobile);
			}
		});
		
		// Toggles between keyboard and emoji grid. Opening the grid first hides the soft keyboard
		// for the focused view. Closing it re-enables the composer and asks the input method to
		// show itself again, if some view has focus.
		emoticonToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(emojiGrid.getVisibility()==View.GONE){
					View focusView = getCurrentFocus();
	                if (focusView != null) {
	                	((InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focusView.getWindowToken(), 0);
	                }
					emojiGrid.setVisibility(View.VISIBLE);
				}
				else{
					inputField.setEnabled(true);
					emojiGrid.setVisibility(View.GONE);
					
					View focusView = getCurrentFocus();
	                if (focusView != null) {
	                	((InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).showSoftInputFromInputMethod(focusView.getWindowToken(),InputMethodManager.SHOW_FORCED);
	                }
				}
			}
		});
		
		// Appends the tapped emoji at the end of the composer, not at the cursor.
		// Character.toChars gives one char for a code point below 0x10000 and a surrogate pair
		// above it. For example, 0x263A becomes a one-char string and 0x1F604 a two-char string.
		emojiGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int index, long id) {
					inputField.append(new String(Character.toChars(emojiAdapter.getItem(index))));
			}		
		});
		
		// Taps act only on media rows, those whose conversationType is not "1"; text rows do
		// nothing. A viewable file opens in ChatMediaFullViewActivity: for the user's own row when
		// mediaStatus is "2" or sentStatus is "1", and for others' rows when mediaStatus is "2".
		// Otherwise a mediaStatus of "0" starts UploadFileService for own rows or
		// DownloadFileService for others' rows, and a mediaStatus of "1" resets the row's statuses
		// to "0".
		chatList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ChatMessage message = messages.get(position);
				if(message.senderMobileNo.equals(myMobile) && (message.mediaStatus.equals("2") || message.sentStatus.equals("1")) && message.conversationType.equals("1")==false){
					Intent chatMediaFullViewActivity = new Intent(GroupChatActivity.this, ChatMediaFullViewActivity.class);
					chatMediaFullViewActivity.putExtra("id", message.id);
					chatMediaFullViewActivity.putExtra("conversation_group", "group");
	                startActivity(chatMediaFullViewActivity);
				}
				else if(message.senderMobileNo.equals(myMobile)==false && message.mediaStatus.equals("2") && message.conversationType.equals("1")==false){
					Intent chatMediaFullViewActivity = new Intent(GroupChatActivity.this, ChatMediaFullViewActivity.class);
					chatMediaFullViewActivity.putExtra("id", message.id);
					chatMediaFullViewActivity.putExtra("conversation_group", "group");
	                startActivity(chatMediaFullViewActivity);
				}
				else if(message.conversationType.equals("1")==false){
					if(message.senderMobileNo.equals(myMobile) && message.mediaStatus.equals("0")){
						Intent uploadFileService = new Intent(GroupChatActivity.this, UploadFileService.class);
						uploadFileService.putExtra("id", message.id);
						uploadFileService.putExtra("conversation_group", "group");
						startService(uploadFileService);
					}
					else if(message.senderMobileNo.equals(myMobile) && message.mediaStatus.equals("1")){
						// These resets change only the database row. The shown message picks up
						// the new mediaStatus on the next refreshHandler tick, which copies it
						// from the row onto the matching item.
						database.updateGroupConversationMediaStatus(message.id, "0");
						database.updateGroupConversationStatus(message.id, "0");
					}
					else if(message.senderMobileNo.equals(myMobile)==false && message.mediaStatus.equals("0")){
						Intent downloadFileService = new Intent(GroupChatActivity.this, DownloadFileService.class);
						downloadFileService.putExtra("id", message.id);
						downloadFileService.putExtra("conversation_group", "group");
		    		    startService(downloadFileService);
					}
					else if(message.senderMobileNo.equals(myMobile)==false && message.mediaStatus.equals("1")){
						database.updateGroupConversationMediaStatus(message.id, "0");
						database.updateGroupConversationStatus(message.id, "0");
					}
				}
			}
		});
		
		
		// The contextual actions read chatAdapter.selectedItems, a map from position to flag kept
		// up to date by onItemCheckedStateChanged, rather than the ListView's own checked
		// positions. Every action reaches mode.finish(), except a forward blocked on permissions.
		// Finishing the mode replaces that map in onDestroyActionMode.
		chatList.setMultiChoiceModeListener(new MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.info) {
                	Intent chatInfoActivity = new Intent(GroupChatActivity.this, ChatInfoActivity.class);
                	SparseBooleanArray selected = chatAdapter.selectedItems;
                    // Info is visible only when exactly one row is flagged, so this loop puts a
                    // single id. If more were flagged, each later id would overwrite the earlier
                    // one in the same extra.
                    for (int i = 0; i < selected.size(); i++) {
                        if (selected.valueAt(i)) {
                        	ChatMessage message = chatAdapter.getItem(selected.keyAt(i));
                        	chatInfoActivity.putExtra("id", message.id);
                        	chatInfoActivity.putExtra("conversation_group", "group");
                        }
                    }
                    startActivity(chatInfoActivity);
                } 
                else if (item.getItemId() == R.id.delete) {
                    // The selection is captured now because mode.finish() below runs before the
                    // user answers the dialog. onDestroyActionMode then swaps in a new empty map,
                    // and this local keeps the old selection for the Delete button.
                    SparseBooleanArray selected = chatAdapter.selectedItems;
                    
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GroupChatActivity.this);
					alertDialogBuilder.setMessage("Delete chat ?");
					
					alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int id) {
						}
					});
					
					alertDialogBuilder.setPositiveButton("Delete",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int id) {
							// Walks the keys from the highest position down, so removing one
							// message never shifts the positions still to be processed. For
							// example, with positions 2 and 5 selected, 5 is removed first and 2
							// still names the same item.
							for (int i = selected.size() - 1; i >= 0; i--) {
		                        if (selected.valueAt(i)) {
		                            ChatMessage message = chatAdapter.getItem(selected.keyAt(i));
		                            // Deletes by database id, then removes the same object from
		                            // the adapter, so the list and the table stay in agreement
		                            // without a reload.
		                            database.getWritableDatabase().delete(database.groupConversationsTable, "id=?", new String[]{String.valueOf(message.id)});
		                            chatAdapter.remove(message);
		                        }
		                    }
							Toast.makeText(GroupChatActivity.this, "Chat deleted", Toast.LENGTH_SHORT).show();
						}
					});
					
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
                } 
                else if (item.getItemId() == R.id.copy) {
                	ClipboardManager clipboard = (ClipboardManager)getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                	// Joins the text of the selected messages in ascending position order, one per
                	// line, and trims the result. Selecting "hi" at position 3 and "ok" at
                	// position 7 copies "hi\nok". Media rows add whatever their text field holds.
                	String text = "";
                    SparseBooleanArray selected = chatAdapter.selectedItems;
                    for (int i = 0; i < selected.size(); i++) {
                        if (selected.valueAt(i)) {
                        	ChatMessage message = chatAdapter.getItem(selected.keyAt(i));
                        	text = text + message.text + "\n";
                        }
                    }
                    ClipData clip = ClipData.newPlainText("copy", text.trim());
                    if(clip!=null){
                    	clipboard.setPrimaryClip(clip);
						Toast.makeText(GroupChatActivity.this, "Message copied", Toast.LENGTH_LONG).show();
                    }
                }
                else if (item.getItemId() == R.id.forward) {
                	// Forwarding passes the selected text and at most one file to
                	// ContactsActivity. The texts are joined as for copy, but uri is overwritten
                	// by each media message, so only the highest-positioned media file is
                	// attached. Files the user sent are looked up in the media folder, and
                	// received ones in its received subfolder, by their stored media file name.
                	if(Build.VERSION.SDK_INT >= 23){
						if(ContextCompat.checkSelfPermission(GroupChatActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(GroupChatActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
							ActivityCompat.requestPermissions(GroupChatActivity.this,new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
							// Returning here skips mode.finish(), so the selection stays open
							// while the permission dialog is shown.
							return false;
						}
						else{
							Intent intent = new Intent(GroupChatActivity.this, ContactsActivity.class);
							intent.setType("*/*");
		                	SparseBooleanArray selected = chatAdapter.selectedItems;
		                	String text = "";
		                	Uri uri = null;
		                    for (int i = 0; i < selected.size(); i++) {
		                        if (selected.valueAt(i)) {
		                        	ChatMessage message = chatAdapter.getItem(selected.keyAt(i));
		                        	text = text + message.text + "\n";
		                        	if(chatAdapter.getItem(selected.keyAt(i)).conversationType.equals("1")==false){
		                        		if(chatAdapter.getItem(selected.keyAt(i)).senderMobileNo.equals(myMobile)) {
		                        			File mediaFolder = new File(Environment.getExternalStorageDirectory(), "QuariNia//media");
		                        			// The Uri is parsed from a plain file path and carries
		                        			// no scheme.
		                        			uri = Uri.parse(mediaFolder.getAbsolutePath()+"/"+chatAdapter.getItem(selected.keyAt(i)).media);
		                        		}
		                        		else {
			                        		File mediaFolder = new File(Environment.getExternalStorageDirectory(), "QuariNia//media//received");
			                        		uri = Uri.parse(mediaFolder.getAbsolutePath()+"/"+chatAdapter.getItem(selected.keyAt(i)).media);
		                        		}
		                        	}
		                        }
		                    }
		                	
		                	intent.putExtra(android.content.Intent.EXTRA_TEXT, text.trim());
		                	intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		                    startActivity(intent);
						}
					}
					else{
						Intent intent = new Intent(GroupChatActivity.this, ContactsActivity.class);
						intent.setType("*/*");
	                	SparseBooleanArray selected = chatAdapter.selectedItems;
	                	String text = "";
	                	Uri uri = null;
	                    for (int i = 0; i < selected.size(); i++) {
	                        if (selected.valueAt(i)) {
	                        	ChatMessage message = chatAdapter.getItem(selected.keyAt(i));
	                        	text = text + message.text + "\n";
	                        	if(chatAdapter.getItem(selected.keyAt(i)).conversationType.equals("1")==false){
	                        		if(chatAdapter.getItem(selected.keyAt(i)).senderMobileNo.equals(myMobile)) {
	                        			File mediaFolder = new File(Environment.getExternalStorageDirectory(), "QuariNia//media");
	                        			uri = Uri.parse(mediaFolder.getAbsolutePath()+"/"+chatAdapter.getItem(selected.keyAt(i)).media);
	                        		}
	                        		else {
		                        		File mediaFolder = new File(Environment.getExternalStorageDirectory(), "QuariNia//media//received");
		                        		uri = Uri.parse(mediaFolder.getAbsolutePath()+"/"+chatAdapter.getItem(selected.keyAt(i)).media);
	                        		}
	                        	}
	                        }
	                    }
	                	
	                	intent.putExtra(android.content.Intent.EXTRA_TEXT, text.trim());
	                	intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
	                    startActivity(intent);
					}
                }
                mode.finish(); 
                return true;
            }
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.chat_list_menu, menu);
                return true;
            }
 
            @Override
            public void onDestroyActionMode(ActionMode mode) {
            	// The map is replaced rather than cleared, so a reference captured earlier, like
            	// the one held by the delete dialog, keeps its contents.
            	chatAdapter.selectedItems = new SparseBooleanArray();
            	chatAdapter.notifyDataSetChanged();
            }
 
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,long id, boolean checked) {
                // The title shows the ListView's own count of checked rows.
                mode.setTitle(""+chatList.getCheckedItemCount());
                
                SparseBooleanArray selected = chatAdapter.selectedItems;
            
                // Flips the adapter's flag for this position instead of reading the checked
                // argument, so each callback must be exactly one toggle. Deleting the key on
                // uncheck keeps selected.size() equal to the number of flagged rows.
                if (selected.get(position) == false) {
                	selected.put(position, true);
                } else {
                	selected.delete(position);
                }
                
                chatAdapter.notifyDataSetChanged();
                
                // Info is hidden whenever more than one row is checked. With a single row it is
                // shown only if every flagged row was sent by the user; with nothing flagged,
                // myMessage stays true.
                if(chatList.getCheckedItemCount()>1){
                	mode.getMenu().findItem(R.id.info).setVisible(false);
                }
                else{
                	boolean myMessage = true;
                	for (int i = 0; i < selected.size(); i++) {
                        if (selected.valueAt(i)) {
                        	ChatMessage message = chatAdapter.getItem(selected.keyAt(i));
                        	if(message.senderMobileNo.equals(myMobile)==false){
                        		myMessage = false;
                        		break;
                        	}
                        	else {
                        		myMessage = true;
                        	}
                        }
                    }
                	if(myMessage==false){
                		mode.getMenu().findItem(R.id.info).setVisible(false);
                	}
                	else {
                		mode.getMenu().findItem(R.id.info).setVisible(true);
                	}
                }
                
            }
 
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false reports that the menu was not changed here. The visibility of
				// Info is managed directly in onItemCheckedStateChanged.
				return false;
			}
        });
		
		// While the list scrolls, the date of the first visible message is shown in the floating
		// header, which is hidden again when scrolling stops; state 0 is idle. A first visible
		// position of 0 never updates the label.
		chatList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(firstVisibleItem>0&&firstVisibleItem<=totalItemCount){
                	ChatMessage chatMessage = messages.get(firstVisibleItem);
                
                	DateTimeUtil dateTimeUtil = new DateTimeUtil();
                	String conversationDate = dateTimeUtil.formatDate(chatMessage.sentOn);
                
                	String todayDate = dateTimeUtil.getTodayDate();
                	String yesterdayDate = dateTimeUtil.getYesterdayDate();
                
                	dateLabel.setVisibility(View.VISIBLE);
                	// Uses the same TODAY, YESTERDAY or formatted-date rule that loadMessages
                	// applies to each message's date label.
                	if(todayDate.equals(conversationDate)){
                		dateLabel.setText("TODAY");
                	}
                	else if(conversationDate.equals(yesterdayDate)){
                		dateLabel.setText("YESTERDAY");	
                	}
                	else {
                		dateLabel.setText(conversationDate);
                	}
                }
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState==0){
					dateLabel.setVisibility(View.GONE);
				}
			}
		});
		
		// Removes the notification with id 0 when the screen is created.
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
		notificationManager.cancel(0);
		
		loadMessages();
		
		// Sending after loadMessages puts the shared file at the end of the restored list.
		if(mediaUri!=null){
			sendMedia(mediaUri);
		}
		
	}
	
	/**
	 * Copies a shared file into the media folder under a new name: the current time in
	 * milliseconds plus the original suffix, so "trip.jpg" is saved as "<millis>.jpg". The suffix
	 * picks the type: image suffixes give "4", video "3", audio "5" and anything else "2". The
	 * video test runs first, so ".3gp", ".mp4" and ".ts" always become "3". If storage is not
	 * mounted, nothing happens.
	 */
	private void sendMedia(Uri mediaUri){
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
    		File dir = new File(Environment.getExternalStorageDirectory(), "QuariNia//media");
    		if(dir.exists()==false){
    			dir.mkdirs();
    		} 
    		try{
    			// A failure in resolving the path, opening the file or copying it is caught below
    			// and shown as "File not sent". No row is inserted in that case, because insertion
    			// comes after the copy.
    			String path = FilePathUtils.getPath(GroupChatActivity.this,mediaUri);
	        		
	        		//get file from path
	        		File uploadFile = new File(path);
	        		FileInputStream in = new FileInputStream(uploadFile);
	        		// The suffix keeps the dot, for example ".jpg"; a name with no dot has none.
	        		String suffix = FilePathUtils.getExtension(uploadFile.getName());
	        		String mediaFileName = System.currentTimeMillis()+suffix;
	        		StreamUtils.copy(in, new FileOutputStream(dir.getAbsolutePath()+"/"+mediaFileName));
	        		
	        		String messageType = "2";
	        		if(suffix.equals(".jpg") || suffix.equals(".gif") || suffix.equals(".png") || suffix.equals(".bmp") || suffix.equals(".webp")) {
	        			messageType = "4";
	    			}
	    			else if(suffix.equals(".3gp") || suffix.equals(".mp4") || suffix.equals(".ts") || suffix.equals(".webm") || suffix.equals(".mkv")){
	    	            messageType = "3";
	    			}
	    			else if(suffix.equals(".mp3") || suffix.equals(".3gp") || suffix.equals(".mp4") || suffix.equals(".m4a") || suffix.equals(".aac")
	    				 || suffix.equals(".ts") || suffix.equals(".flac") || suffix.equals(".ogg") || suffix.equals(".mka") || suffix.equals(".wav")
	    				 || suffix.equals(".mid") || suffix.equals(".xmf") || suffix.equals(".mxmf") || suffix.equals(".rtttl") || suffix.equals(".rtx")
	    				 || suffix.equals(".ota") || suffix.equals(".imy")){
	    				messageType = "5";
	    			}
	        		
		    		// Built like a text message, but carrying the media file name and the current
		    		// composer text as caption, and with "1" in the second-to-last slot where the
		    		// text path passes "0". The upload service is then given only the row id.
		    		ChatMessage chatMessage = new ChatMessage("", "", myMobile, targetMobile, messageType, inputField.getText().toString(), mediaFileName, "0", ""+System.currentTimeMillis(), "0", "", "0", "", "1", "0");
			        chatMessage.id = ""+database.insertGroupConversation(chatMessage);
			        chatAdapter.add(chatMessage);
			        
		    		Intent uploadFileService = new Intent(GroupChatActivity.this, UploadFileService.class);
					uploadFileService.putExtra("id", chatMessage.id);
					uploadFileService.putExtra("conversation_group", "group");
					startService(uploadFileService);
					
					// Clearing the composer fires the TextWatcher, which writes state "2" with
					// this group.
					inputField.setText("");
    		}
    		catch(Exception e){
    			Toast.makeText(GroupChatActivity.this, "File not sent", Toast.LENGTH_SHORT).show();
    		}
        }
    }
	
	/**
	 * Rebuilds the list from the database, reading rows from last to first, so the cursor's final
	 * row is added first: rows A, B, C become C, B, A. A date label goes only on the first message
	 * of each run of equal dates in that order, so dates D1, D1, D2 label the first and third
	 * messages. Incoming unread rows are marked sent, delivered and read as they load. Column 13
	 * is not read.
	 */
	private void loadMessages(){
		Cursor cursor = database.getGroupConversations(targetMobile);
		String previousDate = "";
   	 	DateTimeUtil dateTimeUtil = new DateTimeUtil();
   	 	String todayDate = DateTimeUtil.getTodayDate();
   	 	String yesterdayDate = dateTimeUtil.getYesterdayDate();
    		
        if(cursor.moveToLast()){
			do{
				String id = cursor.getString(0);
				String conversationId = cursor.getString(1);
				String senderMobile = cursor.getString(2);
				
				// The first sighting of a sender fixes its colour. For example, draws of 10, 150
				// and 199 give Color.rgb(10, 150, 199) for every later message from that sender.
				if(senderColors.containsKey(senderMobile)==false) {
					senderColors.put(senderMobile, Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
				}
				
				ChatMessage chatMessage = new ChatMessage(id, conversationId, cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getString(14), "0");
				chatMessage.senderColor = senderColors.get(senderMobile);
				String conversationDate = dateTimeUtil.formatDate(chatMessage.sentOn);
				if(previousDate.equals(conversationDate)==false){
					if(todayDate.equals(conversationDate)){
						chatMessage.dateLabel = "TODAY";
					}
					else if(conversationDate.equals(yesterdayDate)){
						chatMessage.dateLabel = "YESTERDAY";
					}
					else {
						chatMessage.dateLabel = conversationDate;
					}
					previousDate = conversationDate;
				}
		        chatAdapter.add(chatMessage);
		        
		        // Receipts are written after the message is added. The adapter holds the same
		        // object, so the shown message already carries the updated statuses.
		        if(chatMessage.senderMobileNo.equals(myMobile)==false && chatMessage.readStatus.equals("0")){
		        	chatMessage.sentStatus = "1";
					chatMessage.deliveryStatus = "1";
					chatMessage.readStatus = "1";
					chatMessage.readOn = ""+System.currentTimeMillis();
					
			        database.updateGroupConversationReceipt(id, chatMessage);
		        }
			}while(cursor.moveToPrevious());
		}
		cursor.close();
	}
	
	/**
	 * Handles both picker flows. The path is decided only by whether a result Intent is present;
	 * resultCode is not consulted. Request code 10 replaces the chat background. Every other code
	 * goes through the media path, where codes 101 to 104 pick types 2 to 5 and any other code
	 * falls back to type 2. A null Intent, for any request code, shows "File not selected".
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(intent!=null){
	        	if(requestCode==10){
	        		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	    	        	File dir = new File(Environment.getExternalStorageDirectory(), "QuariNia//background");
	    	        	if(dir.exists()==false){
	    	        		dir.mkdirs();
	    	        	}
	    	        	
	    	        	try{
		            	// The picked image is copied over background.jpg, the file onCreate
		            	// restores on later visits, and is then decoded for display at once.
		            	// Failures here are ignored without any message.
		            	String path = FilePathUtils.getPath(this,intent.getData());
	            		File file = new File(path);
	            		FileInputStream in = new FileInputStream(file);
	            		StreamUtils.copy(in, new FileOutputStream(dir.getAbsolutePath()+"/background.jpg"));
	            		
	            		File backgroundFile = new File(dir.getAbsolutePath()+"/background.jpg");
	                	if(backgroundFile.exists()) {
	                		Bitmap bitmap = BitmapFactory.decodeFile(backgroundFile.getAbsolutePath());
	                		backgroundView.setImageBitmap(bitmap);
	                	}
	                }
	                catch(Exception e){
	                }
	        	}
	        }
	        else{
	    		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	        		File dir = new File(Environment.getExternalStorageDirectory(), "QuariNia//media");
	        		if(dir.exists()==false){
	        			dir.mkdirs();
	        		} 
	        		try{
	        		String path = FilePathUtils.getPath(this,intent.getData());
	        		
	        		//get file from path
	        		File uploadFile = new File(path);
	        		FileInputStream in = new FileInputStream(uploadFile);
	        		// Same suffix rule as sendMedia.
	        		String suffix = FilePathUtils.getExtension(uploadFile.getName());
	        		// Uses the same naming and copy as sendMedia, but the type comes from the
	        		// button that started the picker rather than from the suffix. An image picked
	        		// through the file button is therefore stored as type 2.
	        		String mediaFileName = System.currentTimeMillis()+suffix;
	        		StreamUtils.copy(in, new FileOutputStream(dir.getAbsolutePath()+"/"+mediaFileName));
	        		
	        		int messageType = 2;
	        		if(requestCode==101){
	        			messageType = 2;
	        		}
	        		else if(requestCode==102){
	        			messageType = 3;
		    		}
	        		else if(requestCode==103){
	        			messageType = 4;
		    		}
	        		else if(requestCode==104){
	        			messageType = 5;
		    		}
	        		
			        ChatMessage chatMessage = new ChatMessage("", "", myMobile, targetMobile, ""+messageType, inputField.getText().toString(), mediaFileName, "0", ""+System.currentTimeMillis(), "0", "", "0", "", "1", "0");
			        chatMessage.id = ""+database.insertGroupConversation(chatMessage);
			        chatAdapter.add(chatMessage);
			        
		    		Intent uploadFileService = new Intent(GroupChatActivity.this, UploadFileService.class);
					uploadFileService.putExtra("id", chatMessage.id);
					uploadFileService.putExtra("conversation_group", "group");
					startService(uploadFileService);
					
					inputField.setText("");
					}
	    			catch(Exception e){
	    				Toast.makeText(GroupChatActivity.this, "File not sent", Toast.LENGTH_SHORT).show();
	    			}
	        	}
	        }
        }
        else{
        	Toast.makeText(GroupChatActivity.this, "File not selected", Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * Back closes the emoji grid first, then the attachment panel, and leaves the screen only when
	 * neither is showing.
	 */
	@Override
	public void onBackPressed() {
		if(emojiGrid.getVisibility()==View.VISIBLE) {
			emojiGrid.setVisibility(View.GONE);
		}
		else if(attachmentLayout.getVisibility()==View.VISIBLE) {
			attachmentLayout.setVisibility(View.GONE);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.group_chat, menu);
		return true;
	}
	
	/**
	 * Only action_upload consumes the event by returning true. The other items do their work and
	 * then return the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_upload) {
			if(attachmentLayout.getVisibility()==View.GONE){
				attachmentLayout.setVisibility(View.VISIBLE);
			}
			else{
				attachmentLayout.setVisibility(View.GONE);
			}
			return true;
		}
		else if (id == R.id.action_details) {
			Intent groupProfileActivityIntent = new Intent(GroupChatActivity.this, GroupProfileActivity.class);
			groupProfileActivityIntent.putExtra("target_group_id", targetMobile);
			startActivity(groupProfileActivityIntent);
		}
		else if(id == R.id.action_clear_chat){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GroupChatActivity.this);
			alertDialogBuilder.setMessage("Delete all chats ?");
			
			alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int id) {
				}
			});
			
			alertDialogBuilder.setPositiveButton("Delete",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int id) {
					// Deletes every stored row whose receiver_group_id is this group, then closes
					// the screen, so the in-memory list never needs updating.
					database.getWritableDatabase().delete(database.groupConversationsTable, "receiver_group_id=?", new String[]{targetMobile});
					Toast.makeText(GroupChatActivity.this, "Chats are deleted", Toast.LENGTH_SHORT).show();
					GroupChatActivity.this.finish();
				}
			});
			
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		else if(id == R.id.action_chat_background){
			// Starts a picker with request code 10 and no chooser; onActivityResult sends code 10
			// to the background path.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	        intent.setType("image/*");
	    	startActivityForResult(intent, 10);
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Clears presence in both stores (state "0", no target) and stops polling by clearing active.
	 * A poll thread that is mid-sleep posts once more when it wakes, then fails its loop check and
	 * exits.
	 */
	@Override
    public void onPause() {
		SharedPreferences sharedPreferences = getSharedPreferences("chattingApp", MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
    	editor.putString("target_mobile_no", "");
    	editor.putString("my_current_state", "0");
    	editor.putString("my_conversation_with", "");
		editor.commit();
		
		active = false;
		
		database.setTargetMobileNo("");
		database.setMyCurrentState("0");
		database.setMyConversationWith("");
		
        super.onPause();
    }
	
	/**
	 * Publishes state "1" with this group and starts a new poll thread on every resume. Paired
	 * with onPause, this means the screen polls only while it is in the foreground.
	 */
	@Override
    public void onResume() {
		active = true;
		SharedPreferences sharedPreferences = getSharedPreferences("chattingApp", MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
    	editor.putString("target_mobile_no", ""+targetMobile);
    	editor.putString("my_current_state", "1");
    	editor.putString("my_conversation_with", targetMobile);
		editor.commit();
		
		database.setTargetMobileNo(""+targetMobile);
		database.setMyCurrentState("1");
		database.setMyConversationWith(targetMobile);
		
		pollThread = new Thread(this);
		pollThread.start();
		
        super.onResume();
    }
	
	/**
	 * Repeats the presence clearing of onPause, so the state is "0" even if the activity is
	 * destroyed without a pause having cleared it first.
	 */
	@Override
	public void onDestroy(){
		SharedPreferences sharedPreferences = getSharedPreferences("chattingApp", MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
    	editor.putString("target_mobile_no", "");
    	editor.putString("my_current_state", "0");
    	editor.putString("my_conversation_with", "");
		editor.commit();
		
		active = false;
		
		database.setTargetMobileNo("");
		database.setMyCurrentState("0");
		database.setMyConversationWith("");
		
		super.onDestroy();
	}
	
	/**
	 * Like onStart, this writes state "1" and sets active, but starts no thread, so polling begins
	 * only in onResume.
	 */
	@Override
    protected void onRestart() {
		SharedPreferences sharedPreferences = getSharedPreferences("chattingApp", MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
    	editor.putString("target_mobile_no", ""+targetMobile);
    	editor.putString("my_current_state", "1");
    	editor.putString("my_conversation_with", targetMobile);
		editor.commit();
		
		database.setTargetMobileNo(""+targetMobile);
		database.setMyCurrentState("1");
		database.setMyConversationWith(targetMobile);
		
		active = true;
        super.onRestart();
    }
	
	/**
	 * onStart and onResume write the same presence values, so state "1" is in place from start
	 * through resume.
	 */
	@Override
    public void onStart() {
		SharedPreferences sharedPreferences = getSharedPreferences("chattingApp", MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
    	editor.putString("target_mobile_no", ""+targetMobile);
    	editor.putString("my_current_state", "1");
    	editor.putString("my_conversation_with", targetMobile);
		editor.commit();
		
		database.setTargetMobileNo(""+targetMobile);
		database.setMyCurrentState("1");
		database.setMyConversationWith(targetMobile);
		
		active = true;
        super.onStart();
    }
	
	/**
	 * Repeats onPause's clearing of presence and of active.
	 */
	@Override
    public void onStop() {
		SharedPreferences sharedPreferences = getSharedPreferences("chattingApp", MODE_PRIVATE);
        Editor editor = sharedPreferences.edit();
    	editor.putString("target_mobile_no", "");
    	editor.putString("my_current_state", "0");
    	editor.putString("my_conversation_with", "");
		editor.commit();
		
		active = false;
		
		database.setTargetMobileNo("");
		database.setMyCurrentState("0");
		database.setMyConversationWith("");
		
        super.onStop();
    }
	
	/**
	 * Runs each tick on the thread that constructed the activity, so adapter and view changes
	 * happen there rather than on the poll thread. It rereads every row of the group from last to
	 * first and scans the whole adapter for each row, so the work grows with rows times shown
	 * messages: 200 rows and 200 messages mean 40,000 id comparisons every 500 ms.
	 */
	Handler refreshHandler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            Cursor cursor = database.getGroupConversations(targetMobile);
			
            if(cursor.moveToLast()){
            	ChatMessage chatMessage;
    			do{
    				String id = cursor.getString(0);
    				String conversationId = cursor.getString(1);
    				String senderMobile = cursor.getString(2);
    				
    				if(senderColors.containsKey(senderMobile)==false) {
    					senderColors.put(senderMobile, Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
    				}
    				
    				chatMessage = new ChatMessage(id, conversationId, senderMobile, cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getString(14), "0");
    	            chatMessage.senderColor = senderColors.get(senderMobile);
    				
    	            // A matching own message takes the row's sent, delivery, read and media
    	            // statuses. A matching message from someone else takes only mediaStatus, which
    	            // is how upload and download progress reaches the list.
    	            for(int i=0;i<messages.size();i++){
        	            if(chatAdapter.getItem(i).senderMobileNo.equals(myMobile) && chatAdapter.getItem(i).id.equals(chatMessage.id)){
        	            	chatAdapter.getItem(i).sentStatus = chatMessage.sentStatus;
        	            	chatAdapter.getItem(i).deliveryStatus = chatMessage.deliveryStatus;
        	            	chatAdapter.getItem(i).readStatus = chatMessage.readStatus;
        	            	chatAdapter.getItem(i).mediaStatus = chatMessage.mediaStatus;
	        	            chatAdapter.notifyDataSetChanged();
        	            }
        	            else if(chatAdapter.getItem(i).senderMobileNo.equals(myMobile)==false && chatAdapter.getItem(i).id.equals(chatMessage.id)){
        	            	chatAdapter.getItem(i).mediaStatus = chatMessage.mediaStatus;
	        	            chatAdapter.notifyDataSetChanged();
        	            }
        	        }
    				
	            // A row from someone else that is still unread is new to this screen. It is
	            // appended at the end of the list without a date label and marked read in the
	            // database straight away, which is what stops the next tick from adding it again.
	            // Own rows are never added here; they enter the list through the send paths.
	            if(chatMessage.senderMobileNo.equals(myMobile)==false && chatMessage.readStatus.equals("0")){
	            	chatAdapter.add(chatMessage);
		    		
		        	chatMessage.sentStatus = "1";
					chatMessage.deliveryStatus = "1";
					chatMessage.readStatus = "1";
					chatMessage.readOn = ""+System.currentTimeMillis();
					
			        database.updateGroupConversationReceipt(id, chatMessage);
		        }
	        }while(cursor.moveToPrevious());
			}
            cursor.close();
        }
	};
	
	@Override
	public void run() {
		// Polls while active is true and this is the newest poll thread; onPause, onStop and
		// onDestroy clear the flag, and onResume starts a fresh thread each time, which ends an
		// older loop at its next check.
		while(active && Thread.currentThread() == pollThread){
			try{
				// The sleep comes before each post, so the first refresh arrives about 500 ms
				// after onResume.
				Thread.sleep(500);
			}
			catch(InterruptedException e){
				// An interrupt is only logged. The loop still posts once and then rechecks its
				// condition.
				e.printStackTrace();
			}
			refreshHandler.sendEmptyMessage(0);
		}
	}
	
}
