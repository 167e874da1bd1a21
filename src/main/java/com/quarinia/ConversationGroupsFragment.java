/*
 * Lists the rows returned by getGroups in case-insensitive name order and opens the group chat
 * screen when a row whose group flag is "1" is tapped. onCreateView does all the work once per
 * view: it inflates the layout, binds a ContactAdapter over groups, fills it from the cursor,
 * sorts it and installs the click listener.
 */
package com.quarinia;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.quarinia.adapter.ContactAdapter;
import com.quarinia.model.Contact;
import com.quarinia.util.ChatDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class ConversationGroupsFragment extends Fragment
{
    ChatDatabase dbHelper;

    ContactAdapter adapter;
    ListView listView;
    ArrayList<Contact> groups = new ArrayList<>();


    /**
     * Orders by name, ignoring case, from A to Z: "beta" comes before "Gamma". The adapter is
     * notified because the list is reordered in place.
     */
    public final void sortGroups()
    {
        Collections.sort(groups, new Comparator()
        {
            @Override
            public final int compare(Object obj, Object obj2)
            {
                return ((Contact) obj).name.compareToIgnoreCase(((Contact) obj2).name);
            }
        });
        adapter.notifyDataSetChanged();
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        View view = layoutInflater.inflate(R.layout.layout_conversation_groups, viewGroup, false);
        // Sets a thread policy on the calling thread that detects every check StrictMode offers.
        // With no penalty chosen, the builder falls back to logging.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);
        listView = (ListView) view.findViewById(R.id.lvConversationGroups);
        adapter = new ContactAdapter(getActivity(), groups);
        listView.setAdapter(adapter);
        // The adapter uses getActivity() while the database uses getContext() as its context.
        dbHelper = new ChatDatabase(getContext());
        Cursor cursor = dbHelper.getGroups();
        if (cursor.moveToFirst())
        {
            do
            {
                String id = cursor.getString(cursor.getColumnIndex("contact_id"));
                String name = cursor.getString(cursor.getColumnIndex("contact_name"));
                String mobile = cursor.getString(cursor.getColumnIndex("contact_mobile_no"));
                String type = cursor.getString(cursor.getColumnIndex("contact_type"));
                String photo = cursor.getString(cursor.getColumnIndex("contact_profile_photo"));
                String status = cursor.getString(cursor.getColumnIndex("contact_status"));
                String group = cursor.getString(cursor.getColumnIndex("contact_group"));
                // The arguments follow the constructor's order (type, status, photo), not the
                // order in which the columns are read.
                adapter.add(new Contact(id, name, mobile, type, status, photo, group));
            } while (cursor.moveToNext());
            // Sorting is skipped for zero or one row.
            if (adapter.getCount() > 1)
                sortGroups();
        }
        cursor.close();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long j)
            {
                // The position indexes groups, the same list the adapter shows.
                Contact contact = groups.get(position);
                String name = contact.name;
                String mobileNo = contact.mobileNo;

                String photo = contact.profilePhoto;
                // A tap on a row whose group flag is not "1" does nothing.
                if (contact.group.equals("1"))
                {
                    Intent intent = new Intent(getActivity(), GroupChatActivity.class);
                    intent.putExtra("target_name", name);
                    intent.putExtra("target_mobile_no", mobileNo);
                    intent.putExtra("target_profile_photo", photo);
                    startActivity(intent);
                }
            }
        });
        return view;
    }

}
