package com.quarinia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarinia.util.ChatDatabase;

/**
 * Copies the chat database to QuariNia/databases on the nightly alarm, when chat backup is on.
 */
public class BackupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context.getSharedPreferences("chattingApp", Context.MODE_PRIVATE).getBoolean("backup_chats", true)) {
            new ChatDatabase(context);
            ChatDatabase.backupDatabase();
        }
    }
}
