/*
 * Builds the conversation list: one row for each contact or group that has a last message, with
 * the newest message first. onCreateView creates the adapter over items, reads the user's own
 * number and opens the database, then calls refresh. For each contact, refresh reads the last
 * message, folds its read, delivered and sent flags into one status digit, and adds a Conversation
 * to the adapter. Tapping a row opens the group or one-to-one chat screen and passes the row's
 * name, number and photo. refresh needs the fields set in onCreateView.
 */
package com.quarinia;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quarinia.adapter.ConversationAdapter;
import com.quarinia.model.Conversation;
import com.quarinia.util.ChatDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class ConversationContactsFragment extends Fragment
{
    /**
     * Created in onCreateView before the first refresh, and used for every lookup in refresh.
     */
    ChatDatabase dbHelper;
    /**
     * Own number from the "chattingApp" preferences, or the fallback passed there. refresh
     * compares each message's sender against it to decide whose message it is.
     */
    String myMobileNo;
    ListView listView;
    ArrayList<String> ids = new ArrayList<>();
    /**
     * The list given to the adapter and sorted in place by sortConversations; the click handler
     * reads it by row position.
     */
    ArrayList<Conversation> items = new ArrayList<>();
    ConversationAdapter adapter;


    private void sortConversations()
    {
        // Newest first; equal timestamps compare as 0.
        // sentOn is compared as text, so it orders by time only if the stored format sorts that
        // way.
        Collections.sort(items, new Comparator()
        {
            @Override
            public final int compare(Object obj, Object obj2)
            {
                Conversation conversation = (Conversation) obj;
                // obj2 is compared against obj, which reverses the order: with sentOn values "b"
                // and "a", the "b" row comes first.
                return ((Conversation) obj2).sentOn.compareToIgnoreCase(conversation.sentOn);
            }
        });
        // The sort reorders the list directly, so the view must be told its rows moved.
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing before onCreateView has created the adapter. Contacts with no conversation are left
     * out.
     */
    public final void refresh()
    {
        if (adapter != null)
        {
            // Empties the list first, so calling refresh again rebuilds the rows instead of adding
            // duplicates.
            adapter.clear();
            Cursor cursor = dbHelper.getVisibleContacts();
            if (cursor.moveToFirst())
            {
                do
                {
                    String id = cursor.getString(cursor.getColumnIndex("contact_id"));
                    String mobile = cursor.getString(cursor.getColumnIndex("contact_mobile_no"));
                    String name = cursor.getString(cursor.getColumnIndex("contact_name"));
                    String photo = cursor.getString(cursor.getColumnIndex("contact_profile_photo"));
                    String currentStatus = cursor.getString(cursor.getColumnIndex("contact_current_status"));
                    String type = cursor.getString(cursor.getColumnIndex("contact_group"));
                    // A missing status becomes "0", so the Integer.parseInt calls below never get
                    // null.
                    currentStatus = currentStatus == null ? "0" : currentStatus;
                    Cursor lastConversation;
                    // contact_group "1" marks a group. Groups look up their last message with the
                    // group query and others with the one-to-one query, both keyed by the
                    // contact_mobile_no value.
                    if (type.equals("1"))
                    {
                        lastConversation = dbHelper.getLastGroupConversation(mobile);
                    }
                    else
                    {
                        lastConversation = dbHelper.getLastConversation(mobile);
                    }

                    // When the lookup returns no row, the contact gets no list entry; its cursor
                    // is still closed below.
                    if (lastConversation.moveToFirst())
                    {
                        String convId = lastConversation.getString(lastConversation.getColumnIndex("id"));
                        String sender = lastConversation.getString(lastConversation.getColumnIndex("sender_mobile_no"));
                        // The recipient column differs by kind: a group message names the group
                        // id, a one-to-one message names the receiver's number.
                        String target = lastConversation.getString(lastConversation.getColumnIndex(type.equals("1") ? "receiver_group_id" : "receiver_mobile_no"));
                        String text_type = lastConversation.getString(lastConversation.getColumnIndex("conversation_type"));
                        String body = lastConversation.getString(lastConversation.getColumnIndex("conversation_text"));
                        String sent_on = lastConversation.getString(lastConversation.getColumnIndex("conversation_sent_on"));
                        String sent = lastConversation.getString(lastConversation.getColumnIndex("conversation_sent_status"));
                        String delivered = lastConversation.getString(lastConversation.getColumnIndex("conversation_delivery_status"));
                        String read = lastConversation.getString(lastConversation.getColumnIndex("conversation_read_status"));

                        String s;
                        // The furthest step wins: read "0", delivered "1", sent "1" gives "2";
                        // nothing set gives "0".
                        if (read.equals("1"))
                            s = "3";

                        else if (delivered.equals("1"))
                            s = "2";
                        else if (sent.equals("1"))
                            s = "1";
                        else
                            s = "0";

                        // Any conversation_type other than "1" is shown with a prefix, so a body
                        // "x.jpg" becomes " Media x.jpg".
                        if (!text_type.equals("1"))
                            body = " Media " + body;

                        if (type.equals("1"))
                        {
                            // The user's own group message keeps its status digit and has no
                            // unread count. A message from someone else shows the sender's name
                            // first and counts the unread group messages.
                            if (sender.equals(myMobileNo))
                                adapter.add(new Conversation(convId, name, mobile, sent_on, body, photo, s, type, Integer.parseInt(currentStatus)));
                            else
                            {
                                Cursor unreadCursor = dbHelper.getUnreadGroupConversations(target, myMobileNo);

                                adapter.add(new Conversation(convId, name, mobile, sent_on, dbHelper.getContactName(sender) + ": " + body, photo, null, type, unreadCursor.getCount(), Integer.parseInt(currentStatus)));
                                unreadCursor.close();
                            }

                        }
                        else
                        {
                            // For one-to-one rows, the number stored on the row is the receiver's
                            // when the user sent the message and the sender's otherwise. Either
                            // way it is the other party, and the click handler passes it on.
                            if (myMobileNo.equals(sender))
                                adapter.add(new Conversation(convId, name, target, sent_on, body, photo, s, type, Integer.parseInt(currentStatus)));
                            else
                            {
                                Cursor unreadCursor = dbHelper.getUnreadConversationsFrom(sender);
                                adapter.add(new Conversation(convId, name, sender, sent_on, body, photo, "", type, unreadCursor.getCount(), Integer.parseInt(currentStatus)));
                                unreadCursor.close();
                            }

                        }


                    }
                    // Closed once for each contact, whether or not it had a message.
                    lastConversation.close();
                } while (cursor.moveToNext());
                // Zero or one row needs no ordering.
                if (adapter.getCount() > 1)
                    sortConversations();


            }
            cursor.close();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // Inflated with no parent; the view is returned to the fragment framework, which attaches
        // it.
        View view = layoutInflater.inflate(R.layout.layout_conversation_contacts, null);
        listView = (ListView) view.findViewById(R.id.lvConversationContacts);
        adapter = new ConversationAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        // Read before refresh, because refresh compares senders with it.
        myMobileNo = getActivity().getSharedPreferences("chattingApp", Context.MODE_PRIVATE).getString("my_mobile_no", "0000000000");
        dbHelper = new ChatDatabase(getActivity());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long j)
            {
                // The position indexes items directly, which matches the rows because the adapter
                // was built over this same list.
                Conversation item = items.get(position);
                String name = item.name;
                String mobileNo = item.mobileNo;
                String photo = item.profilePhoto;

                Intent intent;
                // group "1" opens the group chat screen; any other value opens the one-to-one
                // chat.
                if (item.group.equals("1"))
                    intent = new Intent(getActivity(), GroupChatActivity.class);
                else
                    intent = new Intent(getActivity(), ChatActivity.class);

                intent.putExtra("target_name", name);
                intent.putExtra("target_mobile_no", mobileNo);
                intent.putExtra("target_profile_photo", photo);
                startActivity(intent);
            }
        });
        // Fills the list as soon as the view is built; refresh can be called again later to reload
        // it.
        refresh();
        return view;
    }

}
