/*
 * Runs one background request as soon as the screen is created, with no layout of its own. The
 * worker parses each picked contact string back into JSON and sends them all, with the group id,
 * to the server as one array. The result step runs back on the main thread, shows a toast for the
 * outcome and closes the screen whatever happened.
 */
package com.quarinia;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.quarinia.util.ApiClient;
import com.quarinia.util.DateTimeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adds the contacts picked in ContactsActivity (extra "contacts", one JSON object text each) to the
 * group of extra "group_id", then closes.
 */
public class AddGroupUsersActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The network call must stay off the main thread, so onCreate only starts the task and
        // onPostExecute does the rest.
        new AddUsersTask().execute();
    }

    final class AddUsersTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            JSONArray contacts = new JSONArray();
            ArrayList<String> items = getIntent().getStringArrayListExtra("contacts");
            try {
                for (String item : items)
                    contacts.put(new JSONObject(item));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", "add_users");
            params.put("group_id", getIntent().getStringExtra("group_id"));
            params.put("contacts", contacts.toString());
            return ApiClient.post(DateTimeUtil.actsUrl, params);
        }

        @Override
        protected void onPostExecute(String response) {
            // ApiClient returns null for a failed request, so a null body and an empty body both
            // mean no usable answer came back.
            if (response == null || response.length() == 0) {
                Toast.makeText(AddGroupUsersActivity.this, "Try Again !", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // Only a JSON body whose r field is the string 1 counts as success; a missing
                    // r or an unparsable body throws and is reported as not added.
                    if (new JSONObject(response).getString("r").equals("1"))
                        Toast.makeText(AddGroupUsersActivity.this, "Users successfully added !", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(AddGroupUsersActivity.this, "Users not added !", Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    Toast.makeText(AddGroupUsersActivity.this, "Users not added !", Toast.LENGTH_SHORT).show();
                }
            }
            finish();
        }
    }
}
