package com.quarinia;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quarinia.model.ChatMessage;
import com.quarinia.model.Contact;
import com.quarinia.util.ChatDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    void open(Class<? extends Activity> c, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        try {
            Activity a = Robolectric.buildActivity(c, i).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("OK " + c.getSimpleName());
        } catch (Throwable t) {
            System.out.println("FAIL " + c.getSimpleName());
            t.printStackTrace(System.out);
        }
    }

    @Test
    public void all() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("chattingApp", 0).edit().putString("my_mobile_no", "919876543210").putString("user_id", "1").commit();
        ChatDatabase db = new ChatDatabase(ctx);
        db.insertContact(new Contact("2", "Bob", "919800000002", "Mobile", "hi", "", "2"));
        db.insertContact2(new Contact("5", "Team", "5", "GROUP", "st", "", "1"));
        String id = "" + db.insertConversation(new ChatMessage("", "7", "919876543210", "919800000002", "1", "hello", "", "1", "" + System.currentTimeMillis(), "1", "", "0", "", "0", "0"));
        open(SplashActivity.class);
        open(LoadingActivity.class);
        open(CheckMobileNoActivity.class);
        open(GetProfileDetailsActivity.class, "user_id", "1");
        open(DashboardActivity.class);
        open(ProfileActivity.class);
        open(ProfilePhotoActivity.class);
        open(SettingsActivity.class);
        open(ChatSettingsActivity.class);
        open(GeneralSettingsActivity.class);
        open(DataUsageActivity.class);
        open(ChatActivity.class, "target_mobile_no", "919800000002", "target_name", "Bob");
        open(GroupChatActivity.class, "target_mobile_no", "5", "target_name", "Team");
        open(ContactProfileActivity.class, "target_mobile_no", "919800000002");
        open(ChatMediaFullViewActivity.class, "id", id, "conversation_group", "single");
        open(GroupProfileActivity.class, "target_group_id", "5");
        open(GroupPhotoActivity.class, "group_id", "5");
        open(CreateGroupActivity.class);
        open(ContactsActivity.class, "action", "group");
        open(ChatInfoActivity.class, "id", id);
        open(AddGroupUsersActivity.class, "group_id", "5");
    }
}
