package com.quarinia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quarinia.util.ApiClient;
import com.quarinia.util.DateTimeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.AddressBook;
import stubs.ChatServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, shared by StartApp and the tests: the chat-server stand-in and the app pointed
 * at it (system property quarinia.server, else one started in-process), and a device with what a
 * phone has: SIM country, mounted storage, the app's permissions and an address book.
 */
final class Phone {
    static String server;
    static final List<Service> services = new ArrayList<>();
    static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** Starts the stand-ins and gives the device what a phone has. */
    static void setUp(String simCountry) throws Exception {
        server = System.getProperty("quarinia.server");
        if (server == null)
            server = "http://127.0.0.1:" + ChatServer.start(0, null);
        DateTimeUtil.actsUrl = server + "/QuariNiaApp/acts.php";
        DateTimeUtil.actsQueryUrl = DateTimeUtil.actsUrl + "?";
        DateTimeUtil.mediaUrl = server + "/QuariNiaApp/media/";
        DateTimeUtil.baseUrl = server + "/QuariNiaApp/";
        DateTimeUtil.imageUrl = server + "/QuariNiaApp/images.php?width=64&hight=64&image=";

        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(simCountry);
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("storage"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A phone keeps the app's files in <data directory>/data/<package>, where the app's backup
        // looks for its database.
        Path dataDir = Environment.getDataDirectory().toPath().resolve("data").resolve(app.getPackageName());
        Files.createDirectories(dataDir.getParent());
        Files.deleteIfExists(dataDir);
        Files.createSymbolicLink(dataDir, app.getDatabasePath("QuariNia.db").getParentFile().getParentFile().toPath());
        AddressBook.clear();
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    /** Ends the services' polling (the network goes away) and stops the in-process server. */
    static void tearDown() throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ActivityController<? extends Activity> controller : opened)
            try {
                controller.pause();
            } catch (RuntimeException alreadyPaused) {
            }
        opened.clear();
        Thread.sleep(services.isEmpty() ? 0 : 1500);
        services.clear();
        if (System.getProperty("quarinia.server") == null)
            ChatServer.stop();
    }

    /** Runs the main looper until the condition holds (background work goes on meanwhile). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Builds the activity an intent names and brings it to the front, as Android would. */
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            opened.add(controller);
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Activity open(Class<? extends Activity> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        return open(intent);
    }

    /** The next activity that the app started from this one, once it has started one. */
    static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        waitFor("an activity started from " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts every service that the app asked for since the last call, as Android would. */
    static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                ComponentName component = intent.getComponent();
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                Service service = Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1).get();
                services.add(service);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Registers this phone's number and name through the app's own two screens; the full number. */
    static String activate(String mobileNo, String name) {
        Activity check = open(CheckMobileNoActivity.class);
        ((EditText) check.findViewById(R.id.etMobileNo)).setText(mobileNo);
        check.findViewById(R.id.btnProceed).performClick();
        Activity details = open(nextStarted(check));
        ((EditText) details.findViewById(R.id.etProfileName)).setText(name);
        details.findViewById(R.id.btnProceed).performClick();
        nextStarted(details);
        return prefs().getString("my_mobile_no", null);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("chattingApp", Context.MODE_PRIVATE);
    }

    /** Another phone: a user registered on the same server through the app's own requests. */
    static String otherUser(String fullMobileNo, String name) throws JSONException {
        String userId = new JSONObject(ApiClient.get(DateTimeUtil.actsQueryUrl
                + "action=check_mobile&user_mobile_no=" + fullMobileNo)).getString("user_id");
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "update_profile");
        params.put("user_id", userId);
        params.put("user_name", name);
        ApiClient.post(DateTimeUtil.actsUrl, params);
        return userId;
    }

    /** A group created as CreateGroupActivity posts it (creator first among the members); its id. */
    static String createGroupAs(String creator, String name, String... members) throws Exception {
        JSONArray contacts = new JSONArray();
        for (String number : members)
            contacts.put(new JSONObject().put("user_name", "").put("user_mobile_no", URLEncoder.encode(number, "UTF-8")));
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "create_group");
        params.put("group_name", name);
        params.put("group_status", "");
        params.put("group_created_by", URLEncoder.encode(creator, "UTF-8"));
        params.put("contacts", contacts.toString());
        return new JSONObject(ApiClient.post(DateTimeUtil.actsUrl, params)).getString("group_id");
    }

    /** One poll of another phone, as MessageService makes it. */
    static JSONObject poll(String mobileNo, String state, String with) throws JSONException {
        return new JSONObject(ApiClient.get(DateTimeUtil.actsQueryUrl + "action=get_my_conversations&my_mobile_no="
                + mobileNo + "&my_current_state=" + state + "&user_conversation_with=" + with));
    }

    /** A text message from another phone, posted as MessageService posts it; the server's id. */
    static String sendAs(String from, String to, String text, boolean group) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", group ? "send_group_conversation" : "send_conversation");
        params.put("sender_mobile_no", URLEncoder.encode(from, "UTF-8"));
        params.put("receiver_mobile_no", URLEncoder.encode(to, "UTF-8"));
        params.put("conversation_text", URLEncoder.encode(text, "UTF-8"));
        params.put("conversation_type", "1");
        params.put("conversation_sent_on", "" + System.currentTimeMillis());
        return new JSONObject(ApiClient.post(DateTimeUtil.actsUrl, params)).getString("conversation_id");
    }

    /** A media message from another phone, in UploadFileService's multipart; the server's id. */
    static String sendFileAs(String from, String to, String type, File file, boolean group) throws Exception {
        String action = group ? "send_group_conversation_file" : "send_conversation_file";
        StringBuilder head = new StringBuilder();
        String[][] parts = {{"action", action}, {"sender_mobile_no", from}, {"receiver_mobile_no", to},
                {"conversation_type", type}, {"conversation_text", ""}, {"conversation_sent_on", "" + System.currentTimeMillis()},
                {"conversation_media_size", "" + file.length()}};
        for (String[] part : parts)
            head.append("--*****\r\nContent-Disposition: form-data; name=").append(part[0]).append("\r\n\r\n").append(part[1]).append("\r\n");
        head.append("--*****\r\nContent-Disposition: form-data; name=uploaded_file;filename=").append(file.getAbsolutePath()).append("\r\n\r\n");
        HttpURLConnection connection = (HttpURLConnection) new URL(DateTimeUtil.actsUrl).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
        OutputStream out = connection.getOutputStream();
        out.write(head.toString().getBytes("UTF-8"));
        out.write(Files.readAllBytes(file.toPath()));
        out.write("\r\n--*****--\r\n".getBytes("UTF-8"));
        out.close();
        String answer = new String(connection.getInputStream().readAllBytes(), "UTF-8");
        return new JSONObject(answer).getString("conversation_id");
    }

    /** A small PNG in the phone's storage, as a picker would hand it over. */
    static File picture(String name, int color) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Answers the picker that the activity opened last with the file; the picker's request code. */
    static int pick(Activity activity, File file) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return picker.requestCode;
    }

    /** Starts MessageService as the dashboard does. */
    static void startMessageService() {
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, MessageService.class));
        startServices();
    }

    /** Checks the rows of a multi-choice list and taps an item of its contextual bar. */
    static void longPressAndTap(ListView list, int itemId, int... rows) {
        for (int row : rows)
            list.setItemChecked(row, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        ActionMode.Callback callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the dialog on screen with its positive button. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity's visible texts, one screen a line. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName() + ":");
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0)
                out.append(" [").append(text.getText()).append(']');
            else if (text.getHint() != null)
                out.append(" [").append(text.getHint()).append("…]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }
}
