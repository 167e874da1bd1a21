/*
 * First-run mobile number check. An already activated user is sent straight to LoadingActivity;
 * otherwise the calling code is picked from the network country and the user types a number.
 * Proceed stores the combined number in shared preferences and the preferences table, then
 * MobileCheckTask queries the server with action=check_mobile. On a "1" reply the returned user
 * details are saved in both places and GetProfileDetailsActivity opens with the user_id. Any other
 * reply shows the server's reason, and an empty or unparsable reply asks the user to try again.
 */
package com.quarinia;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quarinia.util.ApiClient;
import com.quarinia.util.ChatDatabase;
import com.quarinia.util.DateTimeUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckMobileNoActivity extends AppCompatActivity implements View.OnClickListener {

    TextView countryCodeView;
    EditText mobileNoInput;
    Button proceedButton;
    ApiClient apiClient = new ApiClient();
    ChatDatabase database;
    AsyncTask<String, Void, String> checkTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_mobile_no);

        countryCodeView = (TextView) findViewById(R.id.tvCountryCode);
        mobileNoInput = (EditText) findViewById(R.id.etMobileNo);
        proceedButton = (Button) findViewById(R.id.btnProceed);

        database = new ChatDatabase(this);


        SharedPreferences preferences = getSharedPreferences("chattingApp", Context.MODE_PRIVATE);
        // The activation flag defaults to false, so only a stored true skips this screen; finish
        // plus return keeps the rest of setup from running.
        boolean isUserActivated = preferences.getBoolean("user_activated", false);
        if(isUserActivated){
            Intent intent = new Intent(CheckMobileNoActivity.this, LoadingActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        //Get Country code from sim
        TelephonyManager telephonyManager  = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        String countryCodeISO = telephonyManager.getNetworkCountryIso();
        telephonyManager.getNetworkOperator();
        telephonyManager.getNetworkOperatorName();
        telephonyManager.getNetworkType();
        // Each array entry is a JSON object with "country" and "country_code"; the first whose
        // country matches the network ISO code, ignoring case, sets the calling code. Unparsable
        // entries are skipped, and with no match the view keeps its layout text.
        List<String> countryCodes = Arrays.asList(getResources().getStringArray(R.array.country_codes));
        for(int i = 0; i < countryCodes.size(); i++){
            try {
                JSONObject countryCode = new JSONObject(countryCodes.get(i));
                String callingCode = countryCode.getString("country_code");

                if(countryCodeISO.equalsIgnoreCase(countryCode.getString("country"))){
                    countryCodeView.setText(callingCode);
                    break;
                }

            } catch (JSONException e) {
            }
        }

        proceedButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v == proceedButton){
            String mobileNo = mobileNoInput.getText().toString();
            // The "+" is stripped, so "+44" with "7700900123" is stored as "447700900123".
            String countryCode = countryCodeView.getText().toString().replace("+", "");


            // An empty code blocks progress, and a number with fewer than 10 characters after
            // trimming is flagged on the input field.
            if(countryCode.length() <= 0){
                Toast.makeText(CheckMobileNoActivity.this, "Country code not found, please enter valid SIM", Toast.LENGTH_LONG).show();
            }else if(mobileNo.trim().length() < 10){
                mobileNoInput.setError("Enter Valid Mobile No");
            }else{
                SharedPreferences.Editor prefsEditor = getSharedPreferences("chattingApp", MODE_PRIVATE).edit();
                prefsEditor.putString("my_mobile_no", countryCode + mobileNo);
                prefsEditor.putString("my_country_code", countryCode);
                prefsEditor.commit();

                // Update the stored details row, or create it if the table is empty
                String fullMobileNo = countryCode + mobileNo;
                // The table is kept to a single row: if any row exists, every row is updated
                // through the null where clause; otherwise one row is inserted.
                Cursor preferencesRow = database.getReadableDatabase().rawQuery("select * from " + database.preferencesTable, null);
                boolean hasRow = preferencesRow.moveToFirst();
                preferencesRow.close();
                if (hasRow) {
                    SQLiteDatabase db = database.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("my_mobile_no", fullMobileNo);
                    values.put("my_country_code", countryCode);
                    db.update(database.preferencesTable, values, null, null);
                } else {
                    SQLiteDatabase db = database.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("my_mobile_no", fullMobileNo);
                    values.put("my_country_code", countryCode);
                    db.insert(database.preferencesTable, null, values);
                }

                try {
                    // The number is URL-encoded; every Java platform must support UTF-8, so the
                    // catch is not expected to run.
                    String url = DateTimeUtil.actsQueryUrl + "action=check_mobile&user_mobile_no=" + URLEncoder.encode(countryCode + mobileNo, "UTF-8");

                    // A new task is made per click because an AsyncTask instance can execute only
                    // once.
                    checkTask = new MobileCheckTask();
                    checkTask.execute(url);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Inner, non-static task, so its callbacks can use the activity's context, database and
     * preferences.
     */
    final class MobileCheckTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request; the user cannot dismiss the dialog, so it
            // stays until onPostExecute.
            progressDialog = new ProgressDialog(CheckMobileNoActivity.this);
            progressDialog.setMessage("Validating");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // Runs on a worker thread; params[0] is the URL passed to execute.
            return ApiClient.get(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Back on the UI thread, the dialog is dismissed first, whatever the reply holds.
            progressDialog.dismiss();

            if (result != null && result.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // An "r" equal to "1" means success, with user_id at the top level and profile
                    // fields under "data"; any missing key raises JSONException and leads to the
                    // try-again message.
                    String response = jsonObject.getString("r");

                    if(response.equals("1")){
                        String userId = jsonObject.getString("user_id");
                        JSONObject data = jsonObject.getJSONObject("data");
                        String userName = data.getString("user_name");
                        String userMobileNo = data.getString("user_mobile_no");
                        String userProfilePhoto = data.getString("user_profile_photo");
                        String userStatus = data.getString("user_status");

                        Intent intent = new Intent(CheckMobileNoActivity.this, GetProfileDetailsActivity.class);
                        intent.putExtra("user_id", userId);

                        SharedPreferences preferences = getSharedPreferences("chattingApp", MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = preferences.edit();
                        prefsEditor.putString("user_id", userId);
                        prefsEditor.putString("user_name", userName);
                        prefsEditor.putString("user_profile_photo", userProfilePhoto);
                        prefsEditor.putString("user_status", userStatus);
                        // The server's number goes under "user_mobile_no", separate from the
                        // "my_mobile_no" key written on click.
                        prefsEditor.putString("user_mobile_no", userMobileNo);
                        prefsEditor.commit();

                        // The same single-row rule as on click applies; the server's number
                        // overwrites my_mobile_no in the table.
                        Cursor preferencesRow = database.getReadableDatabase().rawQuery("select * from " + database.preferencesTable, null);
                        boolean hasRow = preferencesRow.moveToFirst();
                        preferencesRow.close();
                        if (hasRow) {
                            SQLiteDatabase db = database.getWritableDatabase();
                            ContentValues values = new ContentValues();
                            values.put("user_id", userId);
                            values.put("my_mobile_no", userMobileNo);
                            db.update(database.preferencesTable, values, null, null);
                        } else {
                            SQLiteDatabase db = database.getWritableDatabase();
                            ContentValues values = new ContentValues();
                            values.put("user_id", userId);
                            values.put("my_mobile_no", userMobileNo);
                            db.insert(database.preferencesTable, null, values);
                        }

                        // Opens profile setup without finishing this activity, so Back returns
                        // here.
                        startActivity(intent);

                    }else{
                        // Any other "r" value must carry a "reason", which is shown as is.
                        String reason = jsonObject.getString("reason");
                        Toast.makeText(CheckMobileNoActivity.this, reason, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(CheckMobileNoActivity.this, "Try again !", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(CheckMobileNoActivity.this, "Try again !", Toast.LENGTH_LONG).show();
            }
        }
    }


}
