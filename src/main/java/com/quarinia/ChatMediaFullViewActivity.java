/*
 * Shows one chat message's attachment full screen. It looks the message up by the "id" extra in
 * either the group or the one-to-one conversation table. The file comes from the sent-media folder
 * when the sender matches the stored own number, and from its received subfolder otherwise. The
 * message type and file extension decide the display: a pannable, pinch-zoomable bitmap, a video
 * thumbnail, an audio or document icon that hands the file to FileOpener, or a GIF view. onCreate
 * fills mediaFile, imageWidth and imageHeight, which the share menu and the initial fit matrix
 * then read, while onTouch edits imageMatrix and savedMatrix across the events of one gesture.
 */
package com.quarinia;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.Toolbar;

import com.quarinia.util.ChatDatabase;
import com.quarinia.util.DateTimeUtil;
import com.quarinia.util.FileOpener;
import com.quarinia.util.FilePathUtils;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own touch listener for the image view, so gesture state can live in fields shared
 * between successive onTouch calls.
 */
public class ChatMediaFullViewActivity extends AppCompatActivity implements View.OnTouchListener {
    LinearLayout detailsLayout;
    ImageView mediaImageView;
    ImageView secondaryImageView;
    GifMovieView gifView;
    TextView senderNameView;
    TextView sentOnView;
    /**
     * Null when no message row is found, storage is not mounted, or the stored name resolves
     * outside the media folder; the share action checks it before use.
     */
    File mediaFile;

    ChatDatabase database;
    SharedPreferences prefs;
    String messageId;

    //Touch Actions
    Matrix imageMatrix = new Matrix();
    /**
     * Snapshot of imageMatrix taken when a gesture or a second finger starts; each move rebuilds
     * imageMatrix from it, so transforms are relative to the gesture start instead of piling up
     * per event.
     */
    Matrix savedMatrix = new Matrix();
    /**
     * 0 means no gesture, otherwise DRAG or ZOOM; it is reset to 0 whenever any finger lifts.
     */
    int touchMode = 0;
    /**
     * Position of the first finger at ACTION_DOWN, the origin for drag offsets.
     */
    PointF startPoint = new PointF();
    /**
     * Centre between pointer indices 0 and 1 when zoom begins; scaling pivots here.
     */
    PointF midPoint = new PointF();
    /**
     * Pointer spacing when zoom began, used as the divisor of each move's scale ratio.
     */
    float oldDistance = 1.0f;
    /**
     * Size used for the initial fit; the 200 defaults stay when no bitmap was decoded, as for
     * video, audio, GIF or documents.
     */
    float imageWidth = 200F;
    float imageHeight = 200F;
    //Constants
    static final int DRAG = 1;
    static final int ZOOM = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_media_full_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        detailsLayout = (LinearLayout) findViewById(R.id.llDetails);
        senderNameView = (TextView) findViewById(R.id.tvSenderName);
        sentOnView = (TextView) findViewById(R.id.tvSentOn);
        mediaImageView = (ImageView) findViewById(R.id.ivConversationMedia);
        secondaryImageView = (ImageView) findViewById(R.id.ivConversationMedia1);
        gifView = (GifMovieView) findViewById(R.id.gifMovieView);

        messageId = getIntent().getStringExtra("id");
        String conversationGroup = getIntent().getStringExtra("conversation_group");

        database = new ChatDatabase(this);
        prefs = getSharedPreferences("chattingApp", MODE_PRIVATE);

        Cursor conversations = null;
        // A "conversation_group" extra equal to "group" switches the lookup to the group table;
        // any other value, or no extra, uses the one-to-one table.
        if(conversationGroup != null && conversationGroup.equals("group")){
            conversations = database.getGroupConversationById(messageId);
        }else{
            conversations = database.getConversationById(messageId);
        }

        //Check permission for read/write external storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // If either storage permission is missing, the request is sent and the activity closes
            // at once without waiting for the answer, so the attachment appears only when opened
            // again after granting. The cursor is closed here because the return skips the close
            // at the end of onCreate.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 100);

                conversations.close();
                this.finish();
                return;
            }
        }


        // An unknown id leaves the cursor empty, so this whole block is skipped and the views keep
        // their layout defaults.
        if (conversations.moveToFirst()) {
            String conversationMedia = conversations.getString(conversations.getColumnIndex("conversation_media"));
            String conversationType = conversations.getString(conversations.getColumnIndex("conversation_type"));
            String senderMobileNumber = conversations.getString(conversations.getColumnIndex("sender_mobile_no"));
            String conversationSentOn = conversations.getString(conversations.getColumnIndex("conversation_sent_on"));

            DateTimeUtil dateTimeUtil = new DateTimeUtil();
            // The formatted date is replaced with "Yesterday" or "Today" when it equals the
            // matching DateTimeUtil string; otherwise the date itself is kept, giving for example
            // "Today On " followed by formatTime's output.
            String sentDate = dateTimeUtil.formatDate(conversationSentOn);
            if(dateTimeUtil.getYesterdayDate().equals(sentDate)){
                sentDate = "Yesterday";
            }else if(DateTimeUtil.getTodayDate().equals(sentDate)){
                sentDate = "Today";
            }
            sentOnView.setText(new StringBuilder().append(sentDate).append(" On ").append(DateTimeUtil.formatTime(conversationSentOn)).toString());


            // Messages from the stored own number are labelled "You" and looked up in the
            // sent-media folder; the default value is compared only when no number has been
            // stored.
            if(senderMobileNumber.equals(prefs.getString("my_mobile_no", "0000000000"))) {
                senderNameView.setText("You");

                // Nothing is displayed unless external storage is mounted; mediaFile then stays
                // null.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                    File sdCard = Environment.getExternalStorageDirectory();
                    // mkdir creates only the last folder level, and its result is not checked; the
                    // exists test below decides whether anything is displayed.
                    File directory = new File(sdCard, "QuariNia//media");
                    if (!directory.exists()) {
                        directory.mkdir();
                    }

                    // resolveMediaFile gives null when the stored name points outside this folder,
                    // so a null result and a missing file both fall through with no view shown.
                    mediaFile = resolveMediaFile(directory, conversationMedia);
                    if (mediaFile != null && mediaFile.exists()) {
                        String fileType = FilePathUtils.getExtension(mediaFile.getName());
                        // The message type is checked before the extension, so a GIF stored as
                        // type "4" is decoded as a still bitmap; only other types reach the ".gif"
                        // branch.
                        if (conversationType.equals("4")) {
                            Bitmap imageBitmap = BitmapFactory.decodeFile(mediaFile.getAbsolutePath());
                            mediaImageView.setVisibility(View.VISIBLE);
                            mediaImageView.setImageBitmap(imageBitmap);

                            // The real bitmap size replaces the 200 defaults so the fit matrix at
                            // the end of onCreate matches the decoded image.
                            imageWidth = imageBitmap.getWidth();
                            imageHeight = imageBitmap.getHeight();

                        } else if (conversationType.equals("3")) { //Video
                            // Video shows its thumbnail centred without scaling and is handed to
                            // FileOpener straight away; tapping the thumbnail opens it again, and
                            // an IOException is only printed.
                            secondaryImageView.setVisibility(View.VISIBLE);
                            secondaryImageView.setScaleType(ImageView.ScaleType.CENTER);
                            secondaryImageView.setImageBitmap(ThumbnailUtils.createVideoThumbnail(mediaFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND));
                            try {
                                FileOpener.openFile(ChatMediaFullViewActivity.this, mediaFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            secondaryImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        FileOpener.openFile(ChatMediaFullViewActivity.this, mediaFile);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        } else if (conversationType.equals("5")) { //Audio
                            // Audio shows a fixed icon and, like video, opens immediately and
                            // again on each tap.
                            secondaryImageView.setVisibility(View.VISIBLE);
                            secondaryImageView.setImageResource(R.drawable.attach_audio);
                            secondaryImageView.setScaleType(ImageView.ScaleType.CENTER);
                            secondaryImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        FileOpener.openFile(ChatMediaFullViewActivity.this, mediaFile);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            try {
                                FileOpener.openFile(ChatMediaFullViewActivity.this, mediaFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (fileType.equals(".gif")) {
                            // Reached only for types other than "3", "4" and "5"; the extension is
                            // compared including its leading dot.
                            gifView.setVisibility(View.VISIBLE);
                            gifView.setGif(mediaFile.getAbsolutePath());
                        }
                        else { //Other Document Attachments
                            // Any remaining file gets the document icon and is opened immediately
                            // and again on each tap.
                            secondaryImageView.setVisibility(View.VISIBLE);
                            secondaryImageView.setImageResource(R.drawable.attach_document);
                            secondaryImageView.setScaleType(ImageView.ScaleType.CENTER);
                            secondaryImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        FileOpener.openFile(ChatMediaFullViewActivity.this, mediaFile);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            try {
                                FileOpener.openFile(ChatMediaFullViewActivity.this, mediaFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }else{
                // For other senders the name comes from the contacts table, falling back to the
                // raw number when no contact matches; that cursor is closed right after.
                Cursor contact = database.getContactByMobile(senderMobileNumber);
                if (contact.moveToFirst()) {
                    senderNameView.setText(contact.getString(contact.getColumnIndex("contact_name")));
                }else{
                    senderNameView.setText(senderMobileNumber);
                }
                contact.close();

                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                    File sdCard = Environment.getExternalStorageDirectory();
                    // Received files sit in a received subfolder of the media folder; the branches
                    // below mirror the own-message ones.
                    File directory = new File(sdCard, "QuariNia//media//received");
                    if (!directory.exists()) {
                        directory.mkdir();
                    }

                    mediaFile = resolveMediaFile(directory, conversationMedia);
                    if (mediaFile != null && mediaFile.exists()) {
                        String fileType = FilePathUtils.getExtension(mediaFile.getName());
                        if (conversationType.equals("4")) {
                            Bitmap imageBitmap = BitmapFactory.decodeFile(mediaFile.getAbsolutePath());
                            mediaImageView.setVisibility(View.VISIBLE);
                            mediaImageView.setImageBitmap(imageBitmap);

                            imageWidth = imageBitmap.getWidth();
                            imageHeight = imageBitmap.getHeight();

                        } else if (conversationType.equals("3")) { //Video
                            secondaryImageView.setVisibility(View.VISIBLE);
                            secondaryImageView.setScaleType(ImageView.ScaleType.CENTER);
                            secondaryImageView.setImageBitmap(ThumbnailUtils.createVideoThumbnail(mediaFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND));
                            secondaryImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        FileOpener.openFile(ChatMediaFullViewActivity.this, mediaFile);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            try {
                                FileOpener.openFile(ChatMediaFullViewActivity.this, mediaFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } else if (conversationType.equals("5")) { //Audio
                            secondaryImageView.setVisibility(View.VISIBLE);
                            secondaryImageView.setImageResource(R.drawable.attach_audio);
                            secondaryImageView.setScaleType(ImageView.ScaleType.CENTER);
                            secondaryImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        FileOpener.openFile(ChatMediaFullViewActivity.this, mediaFile);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            try {
                                FileOpener.openFile(ChatMediaFullViewActivity.this, mediaFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (fileType.equals(".gif")) {
                            gifView.setVisibility(View.VISIBLE);
                            gifView.setGif(mediaFile.getAbsolutePath());
                        }
                        else { //Other Document Attachments
                            secondaryImageView.setVisibility(View.VISIBLE);
                            secondaryImageView.setImageResource(R.drawable.attach_document);
                            secondaryImageView.setScaleType(ImageView.ScaleType.CENTER);
                            secondaryImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        FileOpener.openFile(ChatMediaFullViewActivity.this, mediaFile);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            try {
                                FileOpener.openFile(ChatMediaFullViewActivity.this, mediaFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }


        }
        // Closed here on every path except the early permission return, which closes it itself.
        conversations.close();

        DisplayMetrics displayMetrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The fit target is the full screen width and the screen height less 150 pixels.
        float viewWidth = displayMetrics.widthPixels;
        float viewHeight = displayMetrics.heightPixels - 150;
        RectF imageRect = new RectF(0, 0, imageWidth, imageHeight);
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // CENTER takes the smaller of the two ratios and centres the result: a 200x200 image on a
        // 1080x1920 screen gives a 1080x1770 target and scale min(5.4, 8.85) = 5.4, so the image
        // becomes 1080x1080, shifted down (1770 - 1080) / 2 = 345 px.
        imageMatrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);

        // The same matrix object is later changed by onTouch and applied again after every event.
        mediaImageView.setImageMatrix(imageMatrix);
        mediaImageView.setOnTouchListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat_media, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Sharing runs only once onCreate has set mediaFile; the file Uri is sent with a wildcard
        // type through a chooser, and every other item goes to the superclass.
        if(id == R.id.action_share && mediaFile != null){
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mediaFile));
            startActivity(Intent.createChooser(intent, "Send via"));
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The cast relies on this listener being attached only to an ImageView, here
        // mediaImageView.
        ImageView imageView = (ImageView) view;
        String motionEventTypes[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" , "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
        StringBuilder stringBuilder = new StringBuilder();

        int action = motionEvent.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        stringBuilder.append("event ACTION_" ).append(motionEventTypes[actionCode]);
        if ( actionCode == MotionEvent.ACTION_POINTER_DOWN || actionCode == MotionEvent.ACTION_POINTER_UP) {
            stringBuilder.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            stringBuilder.append(")" );
        }
        stringBuilder.append("[" );
        for (int i = 0; i < motionEvent.getPointerCount(); i++) {
            stringBuilder.append("#" ).append(i);
            stringBuilder.append("(pid " ).append(motionEvent.getPointerId(i));
            stringBuilder.append(")=" ).append((int) motionEvent.getX(i));
            stringBuilder.append("," ).append((int) motionEvent.getY(i));
            if (i + 1 < motionEvent.getPointerCount())
                stringBuilder.append(";" );
        }
        stringBuilder.append("]" );

        // Masking the action lets pointer-down and pointer-up land on the same case whatever the
        // finger's index.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Starting a drag snapshots the matrix and the touch origin; MOVE events translate
                // relative to these.
                savedMatrix.set(imageMatrix);
                startPoint.set(motionEvent.getX(), motionEvent.getY());
                touchMode = DRAG;

                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG) {
                    // Resetting to the snapshot before translating makes the offset the total
                    // since ACTION_DOWN: a finger moved from (100,100) to (160,130) shifts the
                    // image 60 right and 30 down from its start, however many MOVE events arrived.
                    imageMatrix.set(savedMatrix);
                    imageMatrix.postTranslate(motionEvent.getX() - startPoint.x, motionEvent.getY() - startPoint.y);

                } else if (touchMode == ZOOM) {
                    // The scale is the ratio of current to starting spacing about the saved
                    // midpoint: a spacing of 50 at the start and 100 now doubles the image, and 25
                    // halves it. Spacings of 10 px or less are ignored.
                    float newDistance = calculateSpacing(motionEvent);
                    if (newDistance > 10f) {
                        imageMatrix.set(savedMatrix);
                        float scaleSize = newDistance / oldDistance;
                        imageMatrix.postScale(scaleSize, scaleSize, midPoint.x, midPoint.y);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture, so moving the remaining finger does nothing
                // until a fresh ACTION_DOWN.
                touchMode = 0;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts zoom only when the fingers are more than 10 px apart,
                // which also keeps oldDistance well above zero for the division during MOVE.
                oldDistance = calculateSpacing(motionEvent);
                if (oldDistance > 10f) {
                    savedMatrix.set(imageMatrix);
                    midPoint.set(
                            (motionEvent.getX(0) + motionEvent.getX(1)) / 2,
                            (motionEvent.getY(0) + motionEvent.getY(1)) / 2);
                    touchMode = ZOOM;
                }
                break;
        }

        // Returning true consumes the event, so the later MOVE and UP events of the gesture keep
        // arriving here.
        imageView.setImageMatrix(imageMatrix);
        return true;
    }


    /**
     * Joins the stored name onto the folder and accepts it only if its canonical path lies inside
     * the folder. The trailing separator in basePath stops a sibling such as "media2" from
     * matching "media". A name like "../x.jpg" resolves outside and yields null, as does an
     * IOException during canonicalisation.
     */
    private static File resolveMediaFile(File directory, String mediaName) {
        File file = new File(directory.getAbsolutePath() + "/" + mediaName);
        try {
            String basePath = directory.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(basePath)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Euclidean distance between pointer indices 0 and 1, so at least two pointers must be down;
     * for example, (100,100) and (130,140) are 50 apart.
     */
    private static float calculateSpacing(MotionEvent motionEvent) {
        float x = motionEvent.getX(0) - motionEvent.getX(1);
        float y = motionEvent.getY(0) - motionEvent.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
