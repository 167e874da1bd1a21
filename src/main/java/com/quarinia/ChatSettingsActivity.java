/*
 * Chat settings screen with four controls. A switch stores the "backup_chats" preference and shows
 * or hides the backup-time row. One row restores chats through ChatDatabase.restoreDatabase, and
 * another, after confirmation, deletes the backup file on external storage and empties both
 * conversation tables. All the views share one click handler that tells them apart by identity.
 */
package com.quarinia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quarinia.util.ChatDatabase;

import java.io.File;

public class ChatSettingsActivity extends AppCompatActivity implements View.OnClickListener {
    Switch backupSwitch;
    LinearLayout backupTimeLayout;
    LinearLayout restoreChatsLayout;
    LinearLayout deleteChatsLayout;
    SharedPreferences prefs;
    /**
     * One editor is reused for every change, and each change is written with commit.
     */
    SharedPreferences.Editor prefsEditor;
    ChatDatabase database;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_settings);

        getSupportActionBar().setTitle("Chat Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        database = new ChatDatabase(this);
        prefs = getSharedPreferences("chattingApp", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        backupSwitch = (Switch) findViewById(R.id.swBackupChats);
        backupTimeLayout = (LinearLayout) findViewById(R.id.llBackupTime);
        restoreChatsLayout = (LinearLayout) findViewById(R.id.llRestoreChats);
        deleteChatsLayout = (LinearLayout) findViewById(R.id.llDeleteChats);

        // Backup counts as on when the key has never been saved, so the time row is visible on the
        // first visit.
        boolean isBackup = prefs.getBoolean("backup_chats", true);
        if(isBackup){
            backupSwitch.setChecked(true);
            backupTimeLayout.setVisibility(View.VISIBLE);
        }else{
            backupSwitch.setChecked(false);
            backupTimeLayout.setVisibility(View.GONE);
        }

        backupSwitch.setOnClickListener(this);
        backupTimeLayout.setOnClickListener(this);
        restoreChatsLayout.setOnClickListener(this);
        deleteChatsLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The switch has already toggled when the click arrives, so isChecked gives the new state;
        // commit writes synchronously before returning.
        if(v == backupSwitch){
            if(backupSwitch.isChecked()){
                prefsEditor.putBoolean("backup_chats", true);
                backupTimeLayout.setVisibility(View.VISIBLE);
            }else{
                prefsEditor.putBoolean("backup_chats", false);
                backupTimeLayout.setVisibility(View.GONE);
            }
            prefsEditor.commit();
        }else if(v == backupTimeLayout){

        }else if(v == restoreChatsLayout){
            // Shows one of two toasts depending on the boolean that restoreDatabase returns;
            // nothing on this screen is refreshed.
            boolean isRestore = ChatDatabase.restoreDatabase();
            if(isRestore){
                Toast.makeText(this, "All chats are restored", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this, "No chats restored", Toast.LENGTH_SHORT).show();
            }

        }else if(v == deleteChatsLayout){
            AlertDialog.Builder builder = new AlertDialog.Builder(ChatSettingsActivity.this);
            builder.setMessage("Are you sure to delete all chats ?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The backup file is removed first; a null where clause then deletes every row
                    // of each conversation table.
                    SQLiteDatabase db = database.getWritableDatabase();

                    File sdCard = Environment.getExternalStorageDirectory();
                    File backupFile = new File(sdCard, "QuariNia/databases/quarinia_backup.db");
                    boolean androidDeleted = backupFile.delete();


                    db.delete(database.conversationsTable, null, null);
                    db.delete(database.groupConversationsTable, null, null);

                    // The toast follows only the backup file's deletion result; File.delete
                    // returns false when no backup exists, in which case the tables are still
                    // emptied but no message appears.
                    if(androidDeleted){
                        Toast.makeText(ChatSettingsActivity.this, "All chats are deleted", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // No does nothing beyond the dialog's own dismissal.
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();

        }
    }
}
