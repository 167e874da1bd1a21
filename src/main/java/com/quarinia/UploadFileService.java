/*
 * Uploads a stored message's media file as a multipart POST to DateTimeUtil.actsUrl, for either a
 * one-to-one or a group message. onHandleIntent reads the message row by its "id" extra, sets its
 * media status to "1", finds the file under QuariNia/media on external storage and creates an
 * UploadTask or GroupUploadTask, each of which runs on a new thread. The task calls the matching
 * upload method. That method streams the file and writes a percentage into the database after each
 * chunk, and it stops early once the stored media status is no longer "1". On a server reply with
 * r "1" it stores the returned conversation id. The task then sets the media status to "2" on
 * success or "0" otherwise.
 */
package com.quarinia;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;

import androidx.core.app.NotificationCompat;

import com.quarinia.model.ChatMessage;
import com.quarinia.util.ChatDatabase;
import com.quarinia.util.DateTimeUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileService extends IntentService
{

    /**
     * Set in onHandleIntent before any task is created; both task classes and the upload methods
     * read it through the service instance.
     */
    ChatDatabase database;
    ExecutorService queue;
    public UploadFileService()
    {
        // IntentService uses this name for its worker thread.
        super("UploadFileService");
    }


    /**
     * Returns true only when the server answers 200 with a JSON body whose "r" is "1". It returns
     * false when the path is not a regular file, when the stored media status changes during the
     * upload, on any other reply and on any exception.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean uploadConversationFile(String id, String sender_mobile_no, String receiver_mobile_no, String conversation_type, String conversation_text, String url, String conversation_sent_on)
    {

        int serverResponseCode = 0;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        // Every part opens with "--*****" and CRLF. The body ends with CRLF, "--*****--" and CRLF,
        // which is the string last.
        String lineEnd = "\r\n", twoHyphens = "--", boundary = "*****";

        String params;
        File fileToUpload = new File(url);
        // Returns before any connection is opened, so no progress or receipt is written.
        if (!fileToUpload.isFile())
            return false;

        try
        {
            FileInputStream fis = new FileInputStream(fileToUpload);
            URL connectURL = new URL(DateTimeUtil.actsUrl);

            conn = (HttpURLConnection) connectURL.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            String lineEndTwice = lineEnd + lineEnd;
            String last = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
            // Each field part is a boundary line, a Content-Disposition header, a blank line, then
            // the value and CRLF. Numbers and text are URL-encoded as UTF-8, while the type, sent
            // time and size are written as they are.
            params = twoHyphens + boundary + lineEnd +
                    "Content-Disposition: form-data; name=action" + lineEndTwice + "send_conversation_file" + lineEnd;
            params += twoHyphens + boundary + lineEnd +
                    "Content-Disposition: form-data; name=sender_mobile_no" + lineEndTwice + URLEncoder.encode(sender_mobile_no, "utf-8") + lineEnd;
            params += twoHyphens + boundary + lineEnd +
                    "Content-Disposition: form-data; name=receiver_mobile_no" + lineEndTwice + URLEncoder.encode(receiver_mobile_no, "utf-8") + lineEnd;
            params += twoHyphens + boundary + lineEnd +
                    "Content-Disposition: form-data; name=conversation_type" + lineEndTwice + conversation_type + lineEnd;
            params += twoHyphens + boundary + lineEnd +
                    "Content-Disposition: form-data; name=conversation_text" + lineEndTwice + URLEncoder.encode(conversation_text, "utf-8") + lineEnd;
            params += twoHyphens + boundary + lineEnd +
                    "Content-Disposition: form-data; name=conversation_sent_on" + lineEndTwice + conversation_sent_on + lineEnd;
            params += twoHyphens + boundary + lineEnd +
                    "Content-Disposition: form-data; name=conversation_media_size" + lineEndTwice + fileToUpload.length() + lineEnd;
            // The file part ends with its header and blank line. The raw file bytes follow
            // directly, and last begins with the CRLF that closes this part.
            params += twoHyphens + boundary + lineEnd +
                    "Content-Disposition: form-data; name=uploaded_file;filename=" + url + lineEndTwice;

            // The stated length must equal the bytes actually written: params, then the file, then
            // last. params is written as the same getBytes() that is counted here, so any text in it,
            // the local path included, keeps the two counts equal.
            conn.setFixedLengthStreamingMode(
                    fileToUpload.length() +
                            params.getBytes().length +
                            (last.getBytes().length)
            );

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            // The local path is also sent as a request header.
            conn.setRequestProperty("uploaded_file", url);

            // getOutputStream opens the connection, so the method and every header must be set
            // before this line.
            dos = new DataOutputStream(conn.getOutputStream());

            dos.write(params.getBytes());

            int bytesAvailable = fis.available();
            long totalSize = fileToUpload.length();
            // The buffer holds up to 10 KiB: a 4000-byte file gets a 4000-byte buffer, and a
            // 50000-byte file gets 10240 bytes and is sent in five chunks.
            int maxBufferSize = 10 * 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
            long total = 0;

            int nRead;

            // The same id is used to show, update and cancel the progress notification, so each
            // call replaces the previous one.
            int notificationId = 2;

            int max = 100;
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getApplicationContext());
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setContentTitle("QuariNia File Upload");

            NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Shown once before the first chunk, with no progress bar yet.
            mNotifyManager.notify(notificationId, mBuilder.build());


            InputStream inputStream = new BufferedInputStream(fis);
            while ((nRead = inputStream.read(buffer)) != -1)
            {
                dos.write(buffer, 0, nRead);
                dos.flush();
                total += nRead;

                // 100 * total / totalSize is whole-number division done before the float cast:
                // 3000 of 7000 bytes gives 300000 / 7000 = 42, stored as 42.0.
                float percentage = (float) (100 * total / totalSize);
                // the upload stops once the media status is no longer "1"
                if (!database.getConversationMediaStatus(id).equals("1"))
                {
                    // The notification is removed before returning false; the calling task then
                    // sets the media status to "0".
                    mNotifyManager.cancel(notificationId);
                    return false;
                }


                // Sets the progress indicator completion percentage
                mBuilder.setProgress(max, (int) percentage, false);

                // Issues the notification
                mNotifyManager.notify(notificationId, mBuilder.build());

                // Progress is stored as the float's text, for example "42.0".
                database.updateConversationStatus(id, String.valueOf(percentage));

            }

            // Cancelled once every file byte is written, before the response is awaited.
            mNotifyManager.cancel(notificationId);

            // Closes the multipart body. It must be written for the bytes sent to reach the fixed
            // length declared earlier.
            dos.writeBytes(last);

            // Finishes the request and blocks until the server's status line arrives.
            serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage();

            // Any status other than 200 skips to closing the streams and returns false.
            if (serverResponseCode == 200)
            {
                StringBuilder sb = null;
                try
                {
                    sb = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String line;
                    // The body is rebuilt line by line, each line followed by "\n", before it is
                    // parsed as one JSON object.
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line + "\n");
                    }
                    String response = sb.toString();
                    if (response != null && response.length() > 0)
                    {
                        JSONObject jsonObject = new JSONObject(response);
                        // getString throws JSONException when "r" is missing, and likewise for
                        // "conversation_id" below; the inner catch then leads to false.
                        String message = jsonObject.getString("r");

                        if (message.equals("1"))
                        {
                            //data saved successfully
                            String conversation_id = jsonObject.getString("conversation_id");

                            // Only the local id, the server's conversation id and the fixed "1",
                            // "2" and "0" are filled in; every other field is an empty string.
                            ChatMessage chatConversationModel = new ChatMessage(id, conversation_id, "", "", "", "", "", "1", "", "", "", "", "", "2", "0");
                            // The local row is matched by its own id and updated with the server's
                            // values.
                            database.updateConversationReceipt(id, chatConversationModel);
                            mNotifyManager.cancel(notificationId);
                            return true;
                        }
                    }
                }
                catch (JSONException je)
                {
                    mNotifyManager.cancel(notificationId);
                    je.printStackTrace();
                }

            }


            // Reached only when no return happened earlier, that is, after a non-200 status or an
            // r other than "1".
            fis.close();
            dos.flush();
            dos.close();
        }
        catch (MalformedURLException ex)
        {
            ex.printStackTrace();
        }

        catch (Exception ex)
        {
            ex.printStackTrace();
            ex.getMessage();

        }
        return false;
    }


    /**
     * Uses the same multipart protocol as uploadConversationFile, but with the action
     * "send_group_conversation_file" and the group status and receipt methods. It shows no
     * progress notification.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean uploadGroupConversationFile(String id, String sender_mobile_no, String receiver_group_id, String conversation_type, String conversation_text, String url, String conversation_sent_on)
    {

        int serverResponseCode = 0;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        String lineEnd = "\r\n", twoHyphens = "--", boundary = "*****";

        String params;
        File fileToUpload = new File(url);
        if (!fileToUpload.isFile())
            return false;

        try
        {
            FileInputStream fis = new FileInputStream(fileToUpload);
            URL connectURL = new URL(DateTimeUtil.actsUrl);

            conn = (HttpURLConnection) connectURL.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            String lineEndTwice = lineEnd + lineEnd;
            String last = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
            params = twoHyphens + boundary + lineEnd +
                    "Content-Disposition: form-data; name=action" + lineEndTwice + "send_group_conversation_file" + lineEnd;
            params += twoHyphens + boundary + lineEnd +
                    "Content-Disposition: form-data; name=sender_mobile_no" + lineEndTwice + URLEncoder.encode(sender_mobile_no, "utf-8") + lineEnd;
            // The group id is sent under the field name receiver_mobile_no.
            params += twoHyphens + boundary + lineEnd +
                    "Content-Disposition: form-data; name=receiver_mobile_no" + lineEndTwice + URLEncoder.encode(receiver_group_id, "utf-8") + lineEnd;
            params += twoHyphens + boundary + lineEnd +
                    "Content-Disposition: form-data; name=conversation_type" + lineEndTwice + conversation_type + lineEnd;
            params += twoHyphens + boundary + lineEnd +
                    "Content-Disposition: form-data; name=conversation_text" + lineEndTwice + URLEncoder.encode(conversation_text, "utf-8") + lineEnd;
            params += twoHyphens + boundary + lineEnd +
                    "Content-Disposition: form-data; name=conversation_sent_on" + lineEndTwice + conversation_sent_on + lineEnd;
            params += twoHyphens + boundary + lineEnd +
                    "Content-Disposition: form-data; name=conversation_media_size" + lineEndTwice + fileToUpload.length() + lineEnd;
            params += twoHyphens + boundary + lineEnd +
                    "Content-Disposition: form-data; name=uploaded_file;filename=" + url + lineEndTwice;

            // As in the one-to-one upload, the declared length is the file size plus the params
            // and last bytes exactly as written.
            conn.setFixedLengthStreamingMode(
                    fileToUpload.length() +
                            params.getBytes().length +
                            (last.getBytes().length)
            );

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            conn.setRequestProperty("uploaded_file", url);

            dos = new DataOutputStream(conn.getOutputStream());

            dos.write(params.getBytes());

            long total = 0;
            int bytesAvailable = fis.available();
            long totalSize = fileToUpload.length();
            int maxBufferSize = 10 * 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            // The buffer is sized the same way as in the one-to-one upload, up to 10 KiB.
            byte[] buffer = new byte[bufferSize];


            int nRead;
            InputStream inputStream = new BufferedInputStream(fis);
            while ((nRead = inputStream.read(buffer)) != -1)
            {

                dos.write(buffer, 0, nRead);
                dos.flush();
                total += nRead;
                // Whole-number percentage, as in the one-to-one upload: 5000 of 20000 bytes gives
                // 25.0.
                float percentage = (float) (100 * total / totalSize);
                // the upload stops once the media status is no longer "1"
                if (!database.getGroupConversationMediaStatus(id).equals("1"))
                {
                    // Returns without writing last or reading a reply; the group task then sets
                    // the status to "0".
                    return false;
                }
                // Written after every chunk, so readers of the group row see progress as it
                // happens.
                database.updateGroupConversationStatus(id, String.valueOf(percentage));


            }

            dos.writeBytes(last);

            serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage();


            // Any status other than 200 skips to closing the streams and returns false.
            if (serverResponseCode == 200)
            {
                StringBuilder sb = null;
                try
                {
                    sb = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line + "\n");
                    }
                    String response = sb.toString();
                    if (response != null && response.length() > 0)
                    {
                        JSONObject jsonObject = new JSONObject(response);
                        // The reply must be a JSON object with "r"; a missing key throws
                        // JSONException and ends in false.
                        String message = jsonObject.getString("r");

                        if (message.equals("1"))
                        {
                            //data saved successfully
                            String conversation_id = jsonObject.getString("conversation_id");


                            // The same receipt shape as in the one-to-one upload, applied to the
                            // group row.
                            ChatMessage chatConversationModel = new ChatMessage(id, conversation_id, "", "", "", "", "", "1", "", "", "", "", "", "2", "0");
                            database.updateGroupConversationReceipt(id, chatConversationModel);
                            return true;
                        }
                    }
                }
                catch (JSONException je)
                {
                    je.printStackTrace();
                }

            }


            // Reached only when no return happened inside the reply handling.
            fis.close();
            dos.flush();
            dos.close();
        }
        catch (MalformedURLException ex)
        {
            ex.printStackTrace();
        }

        catch (Exception ex)
        {
            ex.printStackTrace();
            ex.getMessage();

        }
        return false;
    }


    /**
     * Runs on the IntentService worker thread. It returns as soon as the task thread is started,
     * and the upload continues on that thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Replaced on every intent; tasks started earlier read whichever instance the field holds
        // when they use it.
        database = new ChatDatabase(getApplicationContext());
        queue = Executors.newFixedThreadPool(5);
        // Sets a thread policy on this worker thread that detects every check StrictMode offers.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);

        // Only the exact value "group" selects the group path; any other value, null included,
        // takes the one-to-one path.
        String id = intent.getStringExtra("id");
        String type = intent.getStringExtra("conversation_group");
        if ("group".equals(type))
        {
            Cursor cursor = database.getGroupConversationById(id);
            // The status is set to "1" before the file is checked. A missing file sets it back to "0".
            database.updateGroupConversationMediaStatus(id, "1");

            // If the id matches no row, no upload is attempted.
            if (cursor.moveToFirst())
            {
                // Each column is read by name, so a query that lacks one makes getColumnIndex
                // return -1 and the read throws into the catch below.
                String sender_mobile_no = cursor.getString(cursor.getColumnIndex("sender_mobile_no"));
                String receiver_mobile_no = cursor.getString(cursor.getColumnIndex("receiver_group_id"));
                String conversation_text = cursor.getString(cursor.getColumnIndex("conversation_text"));
                String conversation_type = cursor.getString(cursor.getColumnIndex("conversation_type"));
                String conversation_sent_on = cursor.getString(cursor.getColumnIndex("conversation_sent_on"));
                String conversation_media = cursor.getString(cursor.getColumnIndex("conversation_media"));

                try
                {
                    // The file is looked for only while external storage is mounted.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    {
                        // The "//" in the path is collapsed by File, so this resolves to
                        // QuariNia/media under external storage.
                        File file = new File(Environment.getExternalStorageDirectory(), "QuariNia//media");

                        // mkdir creates only the last folder, so it fails when QuariNia itself is
                        // missing, and the file check below then finds nothing.
                        if (!file.exists())
                        {
                            file.mkdir();
                        }
                        // conversation_media is a file name relative to the media folder.
                        file = new File(file.getAbsolutePath() + "/" + conversation_media);

                        if (file.exists())
                        {
                            // the task starts its own thread
                            new GroupUploadTask(id, sender_mobile_no, receiver_mobile_no, conversation_type, conversation_text, conversation_media, file.getAbsolutePath(), conversation_sent_on);
                        }
                        else
                        {
                            // A missing file returns the status to "0", the same value a failed
                            // upload leaves.
                            database.updateGroupConversationMediaStatus(id, "0");
                        }


                    }
                }
                catch (Exception e)
                {
                    // the upload is not started
                }


            }
        }

        else
        {
            // Mirrors the group path, using the one-to-one lookup and status methods.
            Cursor cursor = database.getConversationById(id);
            // Set to "1" before the file check, as in the group path; the upload loop stops once
            // the value changes.
            database.updateConversationMediaStatus(id, "1");

            if (cursor.moveToFirst())
            {
                String sender_mobile_no = cursor.getString(cursor.getColumnIndex("sender_mobile_no"));
                String receiver_mobile_no = cursor.getString(cursor.getColumnIndex("receiver_mobile_no"));
                String conversation_text = cursor.getString(cursor.getColumnIndex("conversation_text"));
                String conversation_type = cursor.getString(cursor.getColumnIndex("conversation_type"));
                String conversation_sent_on = cursor.getString(cursor.getColumnIndex("conversation_sent_on"));
                String conversation_media = cursor.getString(cursor.getColumnIndex("conversation_media"));

                try
                {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                    {
                        File file = new File(Environment.getExternalStorageDirectory(), "QuariNia//media");

                        // As in the group path, mkdir creates only the last folder level.
                        if (!file.exists())
                        {
                            boolean f = file.mkdir();
                        }
                        // The media folder path joined with the stored file name gives the file to
                        // upload.
                        file = new File(file.getAbsolutePath() + "/" + conversation_media);

                        if (file.exists())
                        {
                            // the task starts its own thread
                            new UploadTask(id, sender_mobile_no, receiver_mobile_no, conversation_type, conversation_text, conversation_media, file.getAbsolutePath(), conversation_sent_on);
                        }
                        else
                        {
                            // No file means no upload, and the status returns to "0".
                            database.updateConversationMediaStatus(id, "0");
                        }


                    }
                }
                catch (Exception e)
                {
                    // the upload is not started
                }


            }
        }


    }


    /**
     * Carries one message's fields to a new thread and runs the one-to-one upload there. Creating
     * the object is enough, because the constructor starts the thread.
     */
    final class UploadTask implements Runnable
    {
        String id, sender_mobile_no, receiver_mobile_no, conversation_type, conversation_text, conversation_media, conversation_sent_on, filePath;

        public UploadTask(String id, String sender_mobile_no, String receiver_mobile_no, String conversation_type, String conversation_text, String conversation_media, String filePath, String conversation_sent_on)
        {
            this.id = id;
            this.sender_mobile_no = sender_mobile_no;
            this.receiver_mobile_no = receiver_mobile_no;
            this.conversation_type = conversation_type;
            this.conversation_text = conversation_text;
            this.conversation_media = conversation_media;
            this.conversation_sent_on = conversation_sent_on;
            this.filePath = filePath;
            // Started last, so run sees every field already assigned.
            new Thread(this).start();
        }

        @Override
        public final void run()
        {
            // The upload's true or false becomes the final media status, "2" or "0".
            if (uploadConversationFile(id, sender_mobile_no, receiver_mobile_no, conversation_type, conversation_text, filePath, conversation_sent_on))
            {
                database.updateConversationMediaStatus(id, "2");
            }
            else
                database.updateConversationMediaStatus(id, "0");
        }
    }


    /**
     * The group counterpart of UploadTask: its constructor starts a thread that runs the group
     * upload and records the result.
     */
    final class GroupUploadTask implements Runnable
    {
        String id, sender_mobile_no, receiver_group_id, conversation_type, conversation_text, conversation_media, conversation_sent_on, filePath;

        public GroupUploadTask(String id, String sender_mobile_no, String receiver_group_id, String conversation_type, String conversation_text, String conversation_media, String filePath, String conversation_sent_on)
        {
            this.id = id;
            this.sender_mobile_no = sender_mobile_no;
            this.receiver_group_id = receiver_group_id;
            this.conversation_type = conversation_type;
            this.conversation_text = conversation_text;
            this.conversation_media = conversation_media;
            this.conversation_sent_on = conversation_sent_on;
            this.filePath = filePath;
            // Started after every field is assigned, so run reads complete values.
            new Thread(this).start();
        }

        @Override
        public final void run()
        {
            // Success stores "2" and any failure stores "0" in the group row's media status.
            if (uploadGroupConversationFile(id, sender_mobile_no, receiver_group_id, conversation_type, conversation_text, filePath, conversation_sent_on))
            {
                database.updateGroupConversationMediaStatus(id, "2");
            }
            else
                database.updateGroupConversationMediaStatus(id, "0");
        }
    }

}
