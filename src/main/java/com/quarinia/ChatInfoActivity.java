/*
 * Looks up one stored message by the id extra and fills the info layout from the first row found.
 * It uses the group lookup when the extra conversation_group is exactly group, and the one-to-one
 * lookup otherwise, which includes a missing extra.
 */
package com.quarinia;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quarinia.util.ChatDatabase;
import com.quarinia.util.DateTimeUtil;

/**
 * Message info: the text (or media name) of the message with extra "id", and when it was sent,
 * delivered and read.
 */
public class ChatInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_info);
        getSupportActionBar().setTitle("Message Info");

        ChatDatabase database = new ChatDatabase(this);
        String id = getIntent().getStringExtra("id");
        Cursor cursor = "group".equals(getIntent().getStringExtra("conversation_group"))
                ? database.getGroupConversationById(id) : database.getConversationById(id);
        // With no matching row the views keep their layout text, and the cursor is still closed
        // below.
        if (cursor.moveToFirst()) {
            String text = cursor.getString(cursor.getColumnIndex("conversation_text"));
            ((TextView) findViewById(R.id.tvText)).setText(text == null || text.isEmpty()
                    ? cursor.getString(cursor.getColumnIndex("conversation_media")) : text);
            showTime(R.id.tvSentOn, cursor.getString(cursor.getColumnIndex("conversation_sent_on")));
            showTime(R.id.tvDeliveredOn, cursor.getString(cursor.getColumnIndex("conversation_delivered_on")));
            showTime(R.id.tvReadOn, cursor.getString(cursor.getColumnIndex("conversation_read_on")));
        }
        cursor.close();
    }

    /**
     * A time of null, empty or the string 0 means that step has not happened and shows -; any
     * other value goes to DateTimeUtil for its date text and time text, joined by a space.
     */
    private void showTime(int viewId, String time) {
        ((TextView) findViewById(viewId)).setText(time == null || time.isEmpty() || time.equals("0") ? "-"
                : new DateTimeUtil().formatDate(time) + " " + DateTimeUtil.formatTime(time));
    }
}
