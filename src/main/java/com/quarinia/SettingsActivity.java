/*
 * Settings screen that shows the stored name, status and photo and sends taps to other screens.
 * Every tappable view uses the activity as its click listener, and onClick picks a destination by
 * comparing the clicked view with the fields. onRestart and onResume both reload the profile
 * summary from the "chattingApp" preferences. Changes saved by ProfileActivity or
 * ProfilePhotoActivity therefore appear on return.
 */
package com.quarinia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quarinia.util.BitmapUtils;
import com.quarinia.util.DateTimeUtil;
import com.quarinia.util.ImageLoader;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    TextView profileNameView, profileStatusView, generalSettingsView, chatSettingsView, dataUsageView, appLanguageView;
    ImageView profileImageView;
    ImageLoader imageLoader;
    LinearLayout profileLayout, rateLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setTitle("Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageLoader = new ImageLoader(this);
        profileLayout = (LinearLayout) findViewById(R.id.llProfile);
        rateLayout = (LinearLayout) findViewById(R.id.llRate);
        profileImageView = (ImageView) findViewById(R.id.ivProfilePhoto);
        profileNameView = (TextView) findViewById(R.id.tvProfileName);
        profileStatusView = (TextView) findViewById(R.id.tvProfileStatus);
        generalSettingsView = (TextView) findViewById(R.id.tvGeneral);
        chatSettingsView = (TextView) findViewById(R.id.tvChats);
        dataUsageView = (TextView) findViewById(R.id.tvDataUsage);
        appLanguageView = (TextView) findViewById(R.id.tvAppLanguage);

        // All seven views send their clicks to onClick below.
        profileLayout.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        profileImageView.setOnClickListener(this);
        generalSettingsView.setOnClickListener(this);
        chatSettingsView.setOnClickListener(this);
        dataUsageView.setOnClickListener(this);
        appLanguageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are compared by reference, so only these exact instances match. Any other view
        // falls to the last else and nothing starts.
        Intent intent = null;
        if (v == profileImageView) {
            intent = new Intent(SettingsActivity.this, ProfilePhotoActivity.class);
        } else if (v == profileLayout) {
            intent = new Intent(SettingsActivity.this, ProfileActivity.class);
        } else if (v == rateLayout) {
            // Opens the listing URI in whichever app handles ACTION_VIEW for it.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.quarinia"));
        } else if (v == generalSettingsView) {
            intent = new Intent(SettingsActivity.this, GeneralSettingsActivity.class);
        } else if (v == chatSettingsView) {
            intent = new Intent(SettingsActivity.this, ChatSettingsActivity.class);
        } else if (v == dataUsageView) {
            // Starts its screen directly and returns, skipping the shared startActivity call
            // below.
            startActivity(new Intent(SettingsActivity.this, DataUsageActivity.class));
            return;
        } else {
            return;
        }
        startActivity(intent);
    }

    @Override
    protected void onRestart() {
        SharedPreferences sp = getSharedPreferences("chattingApp", MODE_PRIVATE);
        profileNameView.setText(sp.getString("user_name", ""));
        profileStatusView.setText(sp.getString("user_status", ""));

        // An empty stored path shows the rounded bundled avatar. Otherwise the photo loads from
        // DateTimeUtil.baseUrl plus the stored path, such as profile_photo/12345.jpg written by
        // ProfilePhotoActivity.
        if (sp.getString("user_profile_photo", "").length() <= 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_contact_large);
            profileImageView.setImageBitmap(BitmapUtils.getRoundedBitmap(bitmap, 200));
        } else {
            imageLoader.displayImage(DateTimeUtil.baseUrl + sp.getString("user_profile_photo", ""), profileImageView, R.drawable.avatar_contact_large, 1, 200);
        }
        super.onRestart();
    }

    @Override
    public void onResume() {
        // Runs after onCreate at launch and after onRestart on every return, so the avatar
        // resource chosen here is the one shown last.
        SharedPreferences sp = getSharedPreferences("chattingApp", MODE_PRIVATE);
        profileNameView.setText(sp.getString("user_name", ""));
        profileStatusView.setText(sp.getString("user_status", ""));

        if (sp.getString("user_profile_photo", "").length() <= 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_contact);
            profileImageView.setImageBitmap(BitmapUtils.getRoundedBitmap(bitmap, 200));
        } else {
            imageLoader.displayImage(DateTimeUtil.baseUrl + sp.getString("user_profile_photo", ""), profileImageView, R.drawable.avatar_contact, 1, 200);
        }
        super.onResume();
    }
}
