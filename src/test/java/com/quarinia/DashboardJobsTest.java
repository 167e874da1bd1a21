/*
 * Robolectric tests that drive DashboardActivity on a phone already marked as activated, using a
 * database seeded in setUp with two contacts, one group and one conversation. Each test opens the
 * dashboard with Phone.open, which builds and sets up the activity and idles the main looper. It
 * then checks either the views and adapters directly or, for work that finishes in the background,
 * polls with Phone.waitFor. Started activities are read with Phone.nextStarted, which also waits
 * until one exists.
 */
package com.quarinia;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quarinia.model.ChatMessage;
import com.quarinia.model.Contact;
import com.quarinia.model.Conversation;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.AddressBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5-8: the dashboard, contact search, contact refresh, invite and share. */
public class DashboardJobsTest extends PhoneTest {

    @Before
    public void setUp() throws Exception {
        // commit writes the preferences synchronously, so they are stored before any test opens an
        // activity.
        Phone.prefs().edit().putBoolean("user_activated", true).putString("my_mobile_no", "919876543210")
                .putString("my_country_code", "91").commit();
        // Bob is stored with group "2" and Carl with group "4" and an empty id; the refresh and
        // invite tests depend on that difference.
        db.insertContact(new Contact("2", "Bob", "919800000002", "MOBILE", "Busy", "", "2"));
        db.insertContact(new Contact("", "Carl", "919800000003", "HOME", null, null, "4"));
        db.insertGroup(new Contact("1", "Team", "1", "GROUP", "Plans", "", "1"));
        // The chats tab is expected to show this one conversation from Bob's number, with "See
        // you" as its last message and one unread.
        db.insertConversation(new ChatMessage("", "9", "919800000002", "919876543210", "1", "See you", "", "1",
                "" + System.currentTimeMillis(), "1", "", "0", "", "0", "0"));
    }

    @Test
    public void dashboardShowsTheTabsFromTheDatabaseAndStartsTheService() {
        DashboardActivity dashboard = (DashboardActivity) Phone.open(DashboardActivity.class);
        TabLayout tabs = dashboard.findViewById(R.id.header);
        // The three tab titles are joined with spaces so their order is checked in a single
        // comparison.
        assertEquals("GROUPS CHATS CONTACTS", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText()
                + " " + tabs.getTabAt(2).getText());
        // The pager opens on index 1, the middle CHATS tab, not the first tab.
        assertEquals(1, ((ViewPager) dashboard.findViewById(R.id.container)).getCurrentItem());
        // getNextStartedService only reads the recorded start request; the service itself is never
        // created here because Phone.startServices is not called.
        assertEquals(MessageService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) dashboard.getSystemService(Context.ALARM_SERVICE);
        // Exactly two repeating alarms are expected, and the loop checks that each repeats once a
        // day.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // The lists load asynchronously, so waitFor idles the main looper every 25 ms for up to 20
        // s until both adapters hold one row.
        Phone.waitFor("the lists", () -> dashboard.chatsFragment.adapter.getCount() == 1
                && dashboard.groupsFragment.adapter.getCount() == 1);
        Conversation chat = dashboard.chatsFragment.adapter.getItem(0);
        assertEquals("See you", chat.lastMessage);
        assertEquals(1, chat.unreadCount);
        assertEquals("Team", dashboard.groupsFragment.adapter.getItem(0).name);
        // Two rows on the contacts tab, one for each insertContact call in setUp.
        assertEquals(2, dashboard.contactsFragment.contactAdapter.getCount());

        // A group inserted after the dashboard is open must reach the groups tab without reopening
        // the screen.
        db.insertGroup(new Contact("4", "Trip", "4", "GROUP", "", "", "1"));
        Phone.waitFor("the refresh", () -> dashboard.groupsFragment.adapter.getCount() == 2);
    }

    @Test
    public void notificationExtrasOpenThatChat() {
        // Extras are given as key/value pairs, which Phone.open puts on the intent two at a time.
        Activity dashboard = Phone.open(DashboardActivity.class, "target_mobile_no", "919800000002", "target_name", "Bob");
        Intent chat = Phone.nextStarted(dashboard);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("919800000002", chat.getStringExtra("target_mobile_no"));
    }

    @Test
    public void searchOnTheContactsTabShowsOnlyMatchingNames() {
        DashboardActivity dashboard = (DashboardActivity) Phone.open(DashboardActivity.class);
        ((ViewPager) dashboard.findViewById(R.id.container)).setCurrentItem(2);
        MenuItem search = ((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        ((SearchView) search.getActionView()).setQuery("car", false);
        ListView list = dashboard.contactsFragment.contactsListView;
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Carl", ((Contact) list.getAdapter().getItem(0)).name);
    }

    @Test
    public void refreshSyncsTheContactsAndSaysSo() throws Exception {
        // Carl is registered on the server under his full number but is in the address book under
        // the ten-digit local number; with country code 91 in the preferences, both refer to the
        // same person.
        Phone.otherUser("919800000003", "Carl");
        AddressBook.add("Carl", "9800000003", ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
        DashboardActivity dashboard = (DashboardActivity) Phone.open(DashboardActivity.class);
        dashboard.onOptionsItemSelected(((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_refresh));
        Phone.waitFor("the toast", () -> "Contacts updated".equals(ShadowToast.getTextOfLatestToast()));
        // Carl's stored group goes from the "4" set in setUp to "2" once the refresh has run.
        assertEquals("2", AccountJobsTest.group(db, "919800000003"));
        boolean listed = false;
        // The OR accumulates over every row, so the test passes if any row has Carl's full number
        // with group "2", whatever its position.
        for (int i = 0; i < dashboard.contactsFragment.contactAdapter.getCount(); i++)
            listed |= dashboard.contactsFragment.contactAdapter.getItem(i).mobileNo.equals("919800000003")
                    && dashboard.contactsFragment.contactAdapter.getItem(i).group.equals("2");
        assertTrue(listed);
    }

    @Test
    public void tappingAnUnregisteredContactInvitesAndShareSendsTheText() {
        DashboardActivity dashboard = (DashboardActivity) Phone.open(DashboardActivity.class);
        ListView list = dashboard.contactsFragment.contactsListView;
        // Carl's row is looked up by name because the test makes no assumption about list order.
        int carl = 0;
        while (!((Contact) list.getAdapter().getItem(carl)).name.equals("Carl"))
            carl++;
        // Tapping Carl, stored with group "4", starts an SMS invite to his number instead of a
        // chat.
        shadowOf(list).performItemClick(carl);
        Intent sms = Phone.nextStarted(dashboard);
        assertEquals("sms:919800000003", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("QuariNia"));

        dashboard.onOptionsItemSelected(((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share));
        Intent share = Phone.nextStarted(dashboard);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hey there, I'm using QuariNia."));
    }
}
