package com.quarinia;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarinia.util.ApiClient;
import com.quarinia.util.DateTimeUtil;
import com.quarinia.util.ImageLoader;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProfileDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    EditText nameField;
    Button proceedButton;
    ImageView profilePhotoView;
    String userId, userStatus, profilePhotoUrl, userName;
    ApiClient apiClient = new ApiClient();
    ImageLoader imageLoader;
    //Network task
    AsyncTask<String, Void, String> fetchProfileTask, updateProfileTask;
    @Override
    public void onClick(View v) {
        if (v == proceedButton) {
            userName = nameField.getText().toString();
            nameField.setError(null);
            if (userName.trim().length() > 0) {
                updateProfileTask = new UpdateProfileTask();
                // userName is read by the task's background thread from the field set just above,
                // so it must be assigned before execute().
                updateProfileTask.execute();
            } else {
                nameField.setError("Enter name");
            }
        } else if (v == profilePhotoView) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(GetProfileDetailsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(GetProfileDetailsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // After asking for permission the tap is dropped, and the user must tap again
                    // once access is granted.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                    return;
                }
            }
            Intent intent = new Intent(GetProfileDetailsActivity.this, ProfilePhotoActivity.class);
            startActivity(intent);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_profile_details);
        nameField = (EditText) findViewById(R.id.etProfileName);
        profilePhotoView = (ImageView) findViewById(R.id.ivProfilePhoto);
        proceedButton = (Button) findViewById(R.id.btnProceed);
        imageLoader = new ImageLoader(GetProfileDetailsActivity.this);
        userId = getIntent().getStringExtra("user_id");
        // userId comes straight from the intent extra; when it is absent, the text null goes into
        // the query.
        String apiUrl = DateTimeUtil.actsQueryUrl + "action=get_profile&user_id=" + userId;
        fetchProfileTask = new FetchProfileTask();
        fetchProfileTask.execute(apiUrl);
        proceedButton.setOnClickListener(this);
        profilePhotoView.setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(GetProfileDetailsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(GetProfileDetailsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // This return is the last statement, so it skips nothing; the listeners and the
                // fetch have already started above.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
                return;
            }
        }
    }

    /**
     * Sends the edited name with the status fetched earlier; userStatus stays null if the fetch
     * has not finished or failed.
     */
    final class UpdateProfileTask extends AsyncTask {
        ProgressDialog progressDialog;
        @Override
        protected final Object doInBackground(Object[] objects) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("action", "update_profile");
            params.put("user_id", userId);
            params.put("user_name", userName);
            params.put("user_status", userStatus);
            return ApiClient.post(DateTimeUtil.actsUrl, params);
        }
        @Override
        protected final void onPostExecute(Object o) {
            // The result is cast to String, so doInBackground must return a String or null.
            super.onPostExecute(o);
            progressDialog.dismiss();
            String response = (String) o;
            Intent intent;
            // Both branches store the same account data and restart at SplashActivity with the
            // task cleared; "r" equal to "1" only adds the success toast.
            if (response != null && response.length() > 0) {
                try {
                    JSONObject mainObj = new JSONObject(response);
                    // A reply without "r" throws JSONException, which is only printed, and the
                    // user stays on this screen with no message.
                    if (mainObj.getString("r").equals("1")) {
                        Toast.makeText(GetProfileDetailsActivity.this, "Account successfully created !", Toast.LENGTH_LONG).show();
                        intent = new Intent(GetProfileDetailsActivity.this, SplashActivity.class);
                        SharedPreferences.Editor editor = getSharedPreferences("chattingApp", MODE_PRIVATE).edit();
                        editor.putBoolean("user_activated", true);
                        editor.putString("user_id", userId);
                        editor.putString("user_name", userName);
                        editor.putString("user_status", userStatus);
                        editor.commit();
                        // Clearing the task removes this screen and earlier signup screens from
                        // the back stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        intent = new Intent(GetProfileDetailsActivity.this, SplashActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        SharedPreferences.Editor editor = getSharedPreferences("chattingApp", MODE_PRIVATE).edit();
                        editor.putBoolean("user_activated", true);
                        editor.putString("user_id", userId);
                        editor.putString("user_name", userName);
                        editor.putString("user_status", userStatus);
                        editor.commit();
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(GetProfileDetailsActivity.this, "Try Again !", Toast.LENGTH_LONG).show();
            }
        }
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(GetProfileDetailsActivity.this);
            progressDialog.setMessage("Checking Account");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * Loads the current profile on open; its name and status fill the fields later sent by
     * UpdateProfileTask.
     */
    final class FetchProfileTask extends AsyncTask {
        ProgressDialog progressDialog;
        @Override
        protected final Object doInBackground(Object[] params) {
            // params is the array of URLs passed to execute(); only the first is used.
            return ApiClient.get(((String[]) params)[0]);
        }
        @Override
        protected final void onPostExecute(Object o) {
            super.onPostExecute(o);
            progressDialog.dismiss();
            String response = (String) o;
            if (response != null && response.length() > 0) {
                try {
                    JSONObject mainObj = new JSONObject(response);
                    // When "r" is not "1", the fields are left empty and no message is shown.
                    if (mainObj.getString("r").equals("1")) {
                        JSONObject dataObj = mainObj.getJSONObject("data");
                        userName = dataObj.getString("user_name");
                        userStatus = dataObj.getString("user_status");
                        profilePhotoUrl = dataObj.getString("user_profile_photo");
                        nameField.setText(userName);
                        // The server sends a relative photo path, which is joined to baseUrl.
                        String imageUrl = DateTimeUtil.baseUrl + profilePhotoUrl;
                        imageLoader.displayImage(imageUrl, profilePhotoView, 1, 200);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(GetProfileDetailsActivity.this, "Try Again !", Toast.LENGTH_LONG).show();
            }
        }
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(GetProfileDetailsActivity.this);
            progressDialog.setMessage("Getting profile");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }
}
