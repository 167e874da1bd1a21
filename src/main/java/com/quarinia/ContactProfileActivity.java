/*
 * Shows one contact's profile on the main thread inside onCreate. It looks up the contact row by
 * the mobile number passed in the "target_mobile_no" extra, then fills the toolbar, the text
 * fields and the photo. It then builds two strips from the local database. Shared media comes from
 * conversation rows where the contact is sender or receiver; each thumbnail opens a full-view
 * screen by row id. Shared groups come from membership rows; each group's name and photo are read
 * from the contact table, and its member list is joined into one line. Each cursor is closed after
 * its loop.
 */
package com.quarinia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quarinia.util.BitmapUtils;
import com.quarinia.util.ChatDatabase;
import com.quarinia.util.DateTimeUtil;
import com.quarinia.util.ImageLoader;
import com.quarinia.util.FilePathUtils;

import java.io.File;

public class ContactProfileActivity extends AppCompatActivity {
    /**
     * Opened in onCreate and used for every query below; the activity never closes it.
     */
    ChatDatabase dbHelper;

    String contactName;
    String contactStatus;
    String profilePhotoPath;
    /**
     * Key for every lookup here: the contact row, both sides of the conversation query, and the
     * group membership query.
     */
    String targetMobileNo;
    String contactType;
    ImageView profileImage;
    TextView nameText;
    TextView statusText;
    TextView mobileText;
    TextView typeText;
    LinearLayout sharedMediaLayout;
    LinearLayout sharedGroupsLayout;

    /**
     * Compared with each group member's number so that the user's own entry reads "You".
     */
    String myMobileNo;
    ImageLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dbHelper = new ChatDatabase(this);
        imageLoader = new ImageLoader(this);

        profileImage = findViewById(R.id.ivProfilePhoto);
        nameText = findViewById(R.id.tvProfileName);
        statusText = findViewById(R.id.tvProfileStatus);
        mobileText = findViewById(R.id.tvMobileNo);
        typeText = findViewById(R.id.tvType);
        sharedMediaLayout = findViewById(R.id.llSharedMedia);
        sharedGroupsLayout = findViewById(R.id.llSharedGroups);

        // "0000000000" is the fallback when the user's own number was never stored.
        SharedPreferences prefs = getSharedPreferences("chattingApp", MODE_PRIVATE);
        myMobileNo = prefs.getString("my_mobile_no", "0000000000");
        targetMobileNo = getIntent().getStringExtra("target_mobile_no");
        // If no row matches, the four contact fields stay null, so the title, subtitle and text
        // views get null text.
        Cursor userCursor = dbHelper.getContactByMobile(targetMobileNo);
        if (userCursor.moveToFirst()) {
            contactName = userCursor.getString(userCursor.getColumnIndex("contact_name"));
            contactStatus = userCursor.getString(userCursor.getColumnIndex("contact_status"));
            profilePhotoPath = userCursor.getString(userCursor.getColumnIndex("contact_profile_photo"));
            contactType = userCursor.getString(userCursor.getColumnIndex("contact_type"));
        }
        userCursor.close();

        getSupportActionBar().setTitle(contactName);
        getSupportActionBar().setSubtitle(contactStatus);

        nameText.setText(contactName);
        statusText.setText(contactStatus);
        mobileText.setText(targetMobileNo);
        typeText.setText(contactType);

        // A null or empty photo path shows the bundled large avatar; otherwise the remote URL is
        // baseUrl joined directly to the stored path.
        if (profilePhotoPath != null && profilePhotoPath.length() > 0)
            imageLoader.displayImage(DateTimeUtil.baseUrl + profilePhotoPath, profileImage, R.drawable.avatar_contact_large, 0, 200);
        else
            profileImage.setImageResource(R.drawable.avatar_contact_large);

        // display shared media
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select * from " + dbHelper.conversationsTable
                + " where (sender_mobile_no=? or receiver_mobile_no=?) AND conversation_type!=1",
                new String[]{targetMobileNo, targetMobileNo});
        // moveToLast followed by moveToPrevious walks the rows from last to first, so the strip
        // lists them in reverse query order. An empty result adds no views.
        if (cursor.moveToLast()) {
            do {
                // Final because the click listener below captures it.
                final String id = cursor.getString(cursor.getColumnIndex("id"));
                String msgSender = cursor.getString(cursor.getColumnIndex("sender_mobile_no"));
                String msgMediaFile = cursor.getString(cursor.getColumnIndex("conversation_media"));
                String messageType = cursor.getString(cursor.getColumnIndex("conversation_type"));
                String msgMediaStatus = cursor.getString(cursor.getColumnIndex("conversation_media_status"));

                final ImageView mediaImage = new ImageView(this);
                // LayoutParams sizes are in raw pixels, so each tile is 100 by 100 pixels on any
                // screen density.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, 100);
                params.setMargins(0, 10, 10, 15);
                mediaImage.setLayoutParams(params);
                // Media sent by the contact is looked up in the media/received folder, and
                // everything else directly in the media folder. If external storage is not
                // mounted, the tile gets no image but is still added and still clickable.
                if (msgSender.equals(targetMobileNo)) {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        File folder = new File(Environment.getExternalStorageDirectory(), "QuariNia//media");
                        // mkdir creates only one level, so the media folder has to exist before
                        // the received folder inside it can be made.
                        if (!folder.exists()) {
                            folder.mkdir();
                        }
                        File receivedFolder = new File(Environment.getExternalStorageDirectory(), "QuariNia//media//received");
                        if (!receivedFolder.exists()) {
                            receivedFolder.mkdir();
                        }
                        File mediaFile = new File(receivedFolder.getAbsolutePath() + "/" + msgMediaFile);
                        // Only status "2" reads the local file. Statuses "1" and "0" fetch from
                        // the server, and only for type "4". Any other status and type leaves the
                        // tile empty.
                        if (msgMediaStatus.equals("2")) {
                            if (mediaFile.exists()) {
                                // The extension is taken from the last dot, including the dot
                                // itself. A file name with no dot has no extension.
                                String extension = FilePathUtils.getExtension(mediaFile.getName());
                                // Type "4", or any file whose name ends in ".gif", is decoded in
                                // full and scaled to 200 by 200 without filtering. CENTER_CROP
                                // then fits it into the 100-pixel tile.
                                if (messageType.equals("4") || extension.equals(".gif")) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(mediaFile.getAbsolutePath());
                                    mediaImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    mediaImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 200, 200, false));
                                } else if (messageType.equals("3")) {
                                    try {
                                        // MINI_KIND asks for the smaller of the platform's video
                                        // thumbnail sizes.
                                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mediaFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                                        mediaImage.setImageBitmap(bitmap);
                                    } catch (Exception e) {
                                        // leave the preview empty when no thumbnail can be made
                                    }
                                } else if (messageType.equals("5")) {
                                    // Types other than "3", "4" and "5" fall through to the
                                    // document icon.
                                    mediaImage.setImageResource(R.drawable.attach_audio);
                                } else {
                                    mediaImage.setImageResource(R.drawable.attach_document);
                                }
                            }
                        } else if (msgMediaStatus.equals("1") && messageType.equals("4")) {
                            // Both statuses load the same URL, imageUrl + "media/" + the file
                            // name.
                            imageLoader.displayImage(DateTimeUtil.imageUrl + "media/" + msgMediaFile, mediaImage, 0, 0);
                        } else if (msgMediaStatus.equals("0") && messageType.equals("4")) {
                            imageLoader.displayImage(DateTimeUtil.imageUrl + "media/" + msgMediaFile, mediaImage, 0, 0);
                        }
                    }
                } else {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        File folder = new File(Environment.getExternalStorageDirectory(), "QuariNia//media");
                        if (!folder.exists()) {
                            folder.mkdir();
                        }
                        // Unlike the received branch, this branch has no status check; the tile
                        // shows only what already exists on disk.
                        File mediaFile = new File(folder.getAbsolutePath() + "/" + msgMediaFile);
                        if (mediaFile.exists()) {
                            String extension = FilePathUtils.getExtension(mediaFile.getName());
                            if (messageType.equals("4") || extension.equals(".gif")) {
                                Bitmap bitmap = BitmapFactory.decodeFile(mediaFile.getAbsolutePath());
                                mediaImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                mediaImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 200, 200, false));
                            } else if (messageType.equals("3")) {
                                try {
                                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mediaFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                                    mediaImage.setImageBitmap(bitmap);
                                } catch (Exception e) {
                                    // leave the preview empty when no thumbnail can be made
                                }
                            } else if (messageType.equals("5")) {
                                mediaImage.setImageResource(R.drawable.attach_audio);
                            } else {
                                mediaImage.setImageResource(R.drawable.attach_document);
                            }
                        }
                    }
                }

                // The full-view screen receives just the conversation row id and has to load
                // everything else itself.
                mediaImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ContactProfileActivity.this, ChatMediaFullViewActivity.class);
                        intent.putExtra("id", id);
                        startActivity(intent);
                    }
                });
                // The tile is added whether or not an image was set on it.
                sharedMediaLayout.addView(mediaImage);
            } while (cursor.moveToPrevious());
        }
        cursor.close();

        // display shared groups
        Cursor membershipCursor = dbHelper.getReadableDatabase().rawQuery("select * from " + dbHelper.groupContactsTable
                + " where contact_mobile_no=?", new String[]{targetMobileNo});
        // Each membership row gives one group id. The group's own details come from the contact
        // table, with the group id passed where a mobile number is normally expected.
        if (membershipCursor.moveToFirst()) {
            do {
                String groupId = membershipCursor.getString(membershipCursor.getColumnIndex("group_id"));
                Cursor groupCursor = dbHelper.getContactByMobile(groupId);
                // A group id with no matching contact row is skipped, and no view is added for it.
                if (groupCursor.moveToFirst()) {
                    final String groupName = groupCursor.getString(groupCursor.getColumnIndex("contact_name"));
                    final String groupMobileNo = groupCursor.getString(groupCursor.getColumnIndex("contact_mobile_no"));
                    final String groupPhoto = groupCursor.getString(groupCursor.getColumnIndex("contact_profile_photo"));
                    // Inflated with no parent, so layout attributes on the root of
                    // layout_group_users are not applied until the view is added to
                    // sharedGroupsLayout.
                    View groupView = getLayoutInflater().inflate(R.layout.layout_group_users, null);

                    ImageView participantPhoto = groupView.findViewById(R.id.ivUserProfilePhoto);
                    TextView participantName = groupView.findViewById(R.id.tvUserName);
                    TextView participantMobileNo = groupView.findViewById(R.id.tvUserMobileNo);
                    // Lists every member of this group, and each member is appended to the second
                    // text line.
                    Cursor participantCursor = dbHelper.getGroupContacts(groupId);
                    if (participantCursor.moveToFirst()) {
                        do {
                            String memberName = participantCursor.getString(participantCursor.getColumnIndex("contact_name"));
                            String memberMobileNo = participantCursor.getString(participantCursor.getColumnIndex("contact_mobile_no"));

                            // Each member is shown as "You" for the user's own number, as the
                            // saved name when the number is a stored contact, or else as the name
                            // on the member row. Every entry ends with a comma, so three members
                            // give text such as "You,A,B,".
                            participantMobileNo.append(myMobileNo.equals(memberMobileNo) ? "You," : dbHelper.hasContact(memberMobileNo) ? dbHelper.getContactName(memberMobileNo) + "," : memberName + ",");
                        } while (participantCursor.moveToNext());
                    }
                    participantCursor.close();

                    participantName.setText(groupName);
                    // As with the profile photo, a null or empty group photo shows the bundled avatar.
                    if (groupPhoto != null && groupPhoto.length() > 0) {
                        // Group photos are loaded from imageUrl, while the profile photo above
                        // uses baseUrl.
                        imageLoader.displayImage(DateTimeUtil.imageUrl + groupPhoto, participantPhoto, 1, 72);
                    } else {
                        // The fallback avatar is rounded to the same 72 passed to the loader
                        // above.
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_group);
                        participantPhoto.setImageBitmap(BitmapUtils.getRoundedBitmap(bitmap, 72));
                    }

                    groupView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The group's name, number and photo are passed as extras; the photo
                            // extra may be null or empty.
                            Intent intent = new Intent(ContactProfileActivity.this, GroupChatActivity.class);
                            intent.putExtra("target_name", groupName);
                            intent.putExtra("target_mobile_no", groupMobileNo);
                            intent.putExtra("target_profile_photo", groupPhoto);
                            startActivity(intent);
                        }
                    });
                    sharedGroupsLayout.addView(groupView);
                }
                // Closed on both paths, whether or not the group row was found.
                groupCursor.close();
            } while (membershipCursor.moveToNext());
        }
        membershipCursor.close();
    }
}
