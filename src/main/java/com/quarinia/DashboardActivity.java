/*
 * Shows the main three-page screen (groups, chats, contacts) when a mobile number is stored, and
 * sends the user to SplashActivity when none is. onCreate builds the pager, restarts
 * MessageService, schedules two daily broadcast alarms, forwards an incoming chat target to
 * ChatActivity and asks for storage and contacts permissions. While the activity is resumed, a
 * background thread posts a message every 500 ms to loadDataHandler. On the main thread, that
 * handler refreshes the chats fragment and reloads the group list from the database. The lifecycle
 * callbacks flip the running flag, and together with refreshThread it decides when that loop ends.
 */
package com.quarinia;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quarinia.model.Contact;
import com.quarinia.util.ChatDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * run() is the body of the polling thread started in onResume, so the activity itself serves as
 * that thread's Runnable.
 */
public class DashboardActivity extends AppCompatActivity implements Runnable {
	private TabsAdapter pagerAdapter;
	private ViewPager viewPager;
	TabLayout tabLayout;
	/**
	 * Cleared in onPause, onStop and onDestroy, and set again in onStart, onRestart and onResume;
	 * volatile so the polling thread sees each change without locking.
	 */
	volatile boolean running = true;
	/**
	 * Saved by onCreateOptionsMenu so onSearchRequested can find the search item; null until the
	 * menu has been built.
	 */
	Menu menu;
	ConversationGroupsFragment groupsFragment;
	ConversationContactsFragment chatsFragment;
	ContactsFragment contactsFragment;
	int pendingTab = 0;
	String myMobileNo;
	/**
	 * Reference to the newest polling thread; a thread whose reference no longer matches leaves
	 * its loop, so after a resume only one thread keeps posting.
	 */
	volatile Thread refreshThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sPref = getSharedPreferences(
				"chattingApp", 0);
		// The second argument is the fallback, so a device that never saved a number gets exactly
		// the value tested on the next line.
		myMobileNo = sPref.getString("my_mobile_no", "0000000000");

		// Without a stored number the dashboard is never built: the splash screen starts and this
		// activity finishes, leaving the fragment fields below unset.
		if (myMobileNo == null || myMobileNo.equals("0000000000")) {
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		} else {
			setContentView(R.layout.activity_dashboard);
			Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(myToolbar);

			viewPager = (ViewPager) findViewById(R.id.container);
			// A limit of 2 with three pages keeps every fragment attached whichever tab is shown,
			// so the handlers and the search listener can reach each fragment's adapters.
			viewPager.setOffscreenPageLimit(2);
			tabLayout = (TabLayout) findViewById(R.id.header);
			tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
			groupsFragment = new ConversationGroupsFragment();
			chatsFragment = new ConversationContactsFragment();
			contactsFragment = new ContactsFragment();
			// These tabs chiefly supply the page count; setupWithViewPager below rebuilds the tab
			// strip from the adapter's page titles.
			tabLayout.addTab(tabLayout.newTab().setText("Groups"));
			tabLayout.addTab(tabLayout.newTab().setText("Chats"));
			tabLayout.addTab(tabLayout.newTab().setText("Contacts"));
			pagerAdapter = new TabsAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
			// Insertion order fixes the page index (0 groups, 1 chats, 2 contacts), which
			// getPageTitle and the index-2 test in the search listener both rely on.
			pagerAdapter.addFragment(groupsFragment);
			pagerAdapter.addFragment(chatsFragment);
			pagerAdapter.addFragment(contactsFragment);
			viewPager.setAdapter(pagerAdapter);
			tabLayout.setupWithViewPager(viewPager);

			Intent messageServiceIntent = new Intent(this, MessageService.class);
			stopService(messageServiceIntent);
			startService(messageServiceIntent);

			// Opens on the Chats page, index 1.
			viewPager.setCurrentItem(1);

			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Removes the notification that was posted with id 0, if it is still showing.
			manager.cancel(0);
			// For Backup
			Intent intentBackup = new Intent(this, BackupReceiver.class);
			// The sync alarm also uses request code 0, but its intent names a different receiver,
			// so the two PendingIntents stay separate. Calling setRepeating again with the same
			// PendingIntent replaces the earlier alarm, so each launch does not add another one.
			PendingIntent sender = PendingIntent.getBroadcast(this, 0,
					intentBackup, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// Calendar is lenient by default, so hour 24 rolls over to 00 of the next day: run at
			// 15:10, the first backup fires at 00:30 the following day. Seconds and milliseconds
			// keep their current values.
			calendar.set(Calendar.HOUR_OF_DAY, 24);
			calendar.set(Calendar.MINUTE, 30);
			// The repeat interval is given in milliseconds: once a day.
			am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
					sender);

			// For contact sync
			Intent intentSync = new Intent(this, ContactReceiver.class);
			PendingIntent senderSync = PendingIntent.getBroadcast(this, 0,
					intentSync, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager amSync = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Calendar calendarSync = Calendar.getInstance();
			calendarSync.setTimeInMillis(System.currentTimeMillis());
			// 23:59 on the current day; if that time has already passed, the first trigger lies in
			// the past, so the alarm fires at once and then daily.
			calendarSync.set(Calendar.HOUR_OF_DAY, 23);
			calendarSync.set(Calendar.MINUTE, 59);
			amSync.setRepeating(AlarmManager.RTC_WAKEUP, calendarSync
					.getTimeInMillis(), AlarmManager.INTERVAL_DAY, senderSync);

			// Both target_mobile_no and target_name must be present to open a chat; the photo is
			// passed on even when it is null. ChatActivity starts on top of the dashboard, so
			// backing out of the chat returns here.
			Intent intent = getIntent();

			if (intent != null) {
				String targetMobileNo = intent
						.getStringExtra("target_mobile_no");
				String targetName = intent.getStringExtra("target_name");
				String targetProfilePhoto = intent.getStringExtra("target_profile_photo");

				if (targetMobileNo != null && targetName != null) {
					Intent startIndividualChatActivity = new Intent(this,
							ChatActivity.class);
					startIndividualChatActivity
							.putExtra("target_mobile_no", targetMobileNo);
					startIndividualChatActivity
							.putExtra("target_name", targetName);
					startIndividualChatActivity.putExtra(
							"target_profile_photo",
							targetProfilePhoto);
					startActivity(startIndividualChatActivity);
				}

			}

			// Runtime permission checks apply from Android 6.0 (M) on. If any one of the three is
			// missing, all three are requested together under code 100, the code that
			// onRequestPermissionsResult handles.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat
								.checkSelfPermission(
										this,
										Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat
								.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat
							.requestPermissions(
									this,
									new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE,
											Manifest.permission.READ_EXTERNAL_STORAGE,
											Manifest.permission.READ_CONTACTS }, 100);
				}
			}

		}

	}

	/**
	 * Inflates the dashboard menu and wires the search item's SearchView to filter the contacts
	 * page as the text changes; returning true shows the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;

		getMenuInflater().inflate(R.menu.menu_dashboard, menu);
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		// HONEYCOMB is API 11; on older versions the search item is removed from the menu instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			final SearchView searchView = (SearchView) menu
					.findItem(R.id.action_search).getActionView();
			// Links the view to this activity's searchable configuration;
			// setIconifiedByDefault(false) shows the text field rather than just an icon.
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(false);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					// Submitting closes the field and collapses the action view; returning false
					// leaves the SearchView's default submit handling in place.
					if (!searchView.isIconified()) {
						searchView.setIconified(true);
					}
					searchItem.collapseActionView();
					return false;
				}

				@Override
				public boolean onQueryTextChange(String query) {
					// Only the Contacts page (index 2) is filtered; typing on the other pages
					// changes nothing.
					if (viewPager.getCurrentItem() == 2) {
						ContactsFragment contacts = contactsFragment;
						// Case-insensitive substring match, rebuilt from the full contactAdapter
						// on each keystroke: the query "AN" keeps "Dana" and "Anil". An empty
						// query matches every name because contains("") is true, so clearing the
						// box lists all contacts again, still through secondaryAdapter.
						String lowerQuery = query.toLowerCase();
						contacts.secondaryAdapter.clear();
						for (int i = 0; i < contacts.contactAdapter.getCount(); i++) {
							Contact contact = contacts.contactAdapter.getItem(i);
							if (contact.name.toLowerCase().contains(lowerQuery)) {
								contacts.secondaryAdapter.add(contact);
							}
						}
						// The list view switches to the filtered adapter, while contactAdapter
						// keeps the full list for the next query.
						contacts.contactsListView.setAdapter(contacts.secondaryAdapter);
					}
					return false;
				}
			});

		} else {
			menu.removeItem(R.id.action_search);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}

	/**
	 * Each handled item returns true; the share item, after starting its send intent, falls
	 * through to the superclass along with any unhandled item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.action_refresh) {
			// The flag is set before startSync, so it is already in place when that sync begins.
			contactsFragment.notifyOnUpdate = true;
			contactsFragment.startSync();
			return true;
		}
		if (id == R.id.action_group) {
			Intent startNewGroupActivity = new Intent(this,
					ContactsActivity.class);
			startNewGroupActivity.putExtra("action", "group");
			startActivity(startNewGroupActivity);
			return true;
		}
		if (id == R.id.action_profile) {
			Intent startEditProfileActivity = new Intent(this,
					ProfileActivity.class);
			startActivity(startEditProfileActivity);
			return true;
		}
		if (id == R.id.action_settings) {
			Intent startSettings = new Intent(this, SettingsActivity.class);
			startActivity(startSettings);
			return true;
		}
		if (id == R.id.action_share) {
			// A plain-text ACTION_SEND lets the user pass the invite through any app that accepts
			// text.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/*");
			intent.putExtra(Intent.EXTRA_TEXT,
					"Hey there, I'm using QuariNia.\n"
							+ " Why don't you join me?\n"
							+ " Download url=https://play.google.com/store/apps/details?id=com.quarinia");
			startActivity(intent);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		running = false;
		super.onPause();
	}

	/**
	 * Only request code 100 is handled. A denied entry, or an empty result array when the request
	 * is interrupted, shows the same reminder toast.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 100: {
			if (grantResults.length > 0) {
				boolean allPermissionGranted = true;
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						allPermissionGranted = false;
					}
				}
				if (!allPermissionGranted) {
					Toast
							.makeText(
									this,
									"You need to grant all permissions, so the application can work properly",
									Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast
						.makeText(
								this,
								"You need to grant all permissions, so the application can work properly",
								Toast.LENGTH_SHORT).show();
			}
		}
			break;
		}
	}

	@Override
	protected void onRestart() {
		running = true;
		super.onRestart();
	}

	@Override
	public void onResume() {
		// The flag is set before the thread starts, so the new thread does not exit on its first
		// check.
		running = true;
		// Each resume starts a new polling thread. The previous thread ends after its next 500 ms
		// wake, once it is no longer the newest thread or sees running as false.
		refreshThread = new Thread(this);
		refreshThread.start();
		super.onResume();
	}

	/**
	 * Toggles the search action view from the search key: an expanded view collapses and a
	 * collapsed one expands. Relies on the menu saved in onCreateOptionsMenu; expand and collapse
	 * on MenuItem need API 14.
	 */
	@Override
	public boolean onSearchRequested() {
		if (Build.VERSION.SDK_INT >= 14) {
			MenuItem searchItem = this.menu.findItem(R.id.action_search);
			if (searchItem.isActionViewExpanded()) {
				searchItem.collapseActionView();
			} else {
				searchItem.expandActionView();
			}
		}
		return super.onSearchRequested();
	}

	@Override
	public void onStart() {
		running = true;
		super.onStart();
	}

	@Override
	public void onStop() {
		running = false;
		super.onStop();
	}

	@Override
	public void run() {
		// A stop takes effect within about one sleep period.
		while (running && Thread.currentThread() == refreshThread) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Only an empty message is sent from here; the UI work runs in loadDataHandler, which
			// was created on the main thread. An interrupted sleep is logged and still sends.
			loadDataHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Serves fragments from a list in the order they were added; getCount follows that list's
	 * size, while pageCount is only stored.
	 */
	final public class TabsAdapter extends FragmentPagerAdapter {
		List<Fragment> fragments = new ArrayList<>();
		int pageCount;

		public TabsAdapter(FragmentManager fm, int pageCount) {
			super(fm);
			this.pageCount = pageCount;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are tied to positions, so they stay right only while fragments are added in
			// the order groups, chats, contacts; any other position gets null.
			switch (position) {
				case 0:
					return "GROUPS";

				case 1:
					return "CHATS";

				case 2:
					return "CONTACTS";
			}

			return null;
		}

		public void addFragment(Fragment fragment) {
			fragments.add(fragment);
		}
	}

	/**
	 * Handles each 500 ms tick from run(). Nothing happens until onCreate has set chatsFragment.
	 */
	Handler loadDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (chatsFragment != null) {
				chatsFragment.refresh();
				// Reload the group list from the database
				ConversationGroupsFragment groups = groupsFragment;
				// The adapter is null until the groups fragment has built it. The list is cleared
				// and refilled from getGroups on every tick, so rows removed from the database
				// disappear on the next refresh.
				if (groups.adapter != null) {
					groups.adapter.clear();
					Cursor cursor = groups.dbHelper.getGroups();
					// An empty cursor leaves the adapter empty; the cursor is closed either way.
					if (cursor.moveToFirst()) {
						do {
							String contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
							String contactName = cursor.getString(cursor.getColumnIndex("contact_name"));
							String contactMobileNo = cursor.getString(cursor.getColumnIndex("contact_mobile_no"));
							String contactType = cursor.getString(cursor.getColumnIndex("contact_type"));
							String contactProfilePhoto = cursor.getString(cursor.getColumnIndex("contact_profile_photo"));
							String contactStatus = cursor.getString(cursor.getColumnIndex("contact_status"));
							String contactGroup = cursor.getString(cursor.getColumnIndex("contact_group"));
							groups.adapter.add(new Contact(contactId, contactName, contactMobileNo,
									contactType, contactStatus, contactProfilePhoto, contactGroup));
						} while (cursor.moveToNext());
					}
					cursor.close();
					// Sorting is skipped for zero or one group, where the order cannot change.
					if (groups.adapter.getCount() > 1) {
						groups.sortGroups();
					}
				}
			}
		}
	};

	/**
	 * Runs ContactsFragment itself as the Runnable of a new thread. syncMode is written before
	 * start(), and Thread.start guarantees the new thread sees that write.
	 */
	Handler syncContactsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (contactsFragment != null) {
				ContactsFragment contacts = contactsFragment;
				contacts.syncMode = 0;
				new Thread(contacts).start();
			}
		}
	};
	/**
	 * Passes the request on to the fragment's own uiHandler rather than touching the fragment's
	 * views from here.
	 */
	Handler refreshContactsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (contactsFragment != null) {
				contactsFragment.uiHandler.sendEmptyMessage(0);
			}
		}
	};
	/**
	 * A ChatDatabase is built with the application context, not the activity, before the static
	 * backup runs; the instance is not kept.
	 */
	Handler dbCleanupHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			new ChatDatabase(getApplicationContext());
			ChatDatabase.backupDatabase();
		}
	};
}
