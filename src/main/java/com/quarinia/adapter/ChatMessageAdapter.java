/*
 * Renders each chat message as a list row. getView inflates a row or reuses a recycled one,
 * compares the sender with the "my_mobile_no" preference to decide whether the message was sent or
 * received, and styles the bubble and status label to match. Text messages (type "1") show only
 * their body. Other types show an optional caption and a preview built from a file under
 * QuariNia/media on external storage, with upload or download controls driven by mediaStatus and
 * progress read from ChatDatabase. Received media that is not yet on disk is fetched through
 * ImageLoader.
 */
package com.quarinia.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.util.Linkify;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarinia.R;
import com.quarinia.model.ChatMessage;
import com.quarinia.util.ChatDatabase;
import com.quarinia.util.DateTimeUtil;
import com.quarinia.util.ImageLoader;
import com.quarinia.util.FilePathUtils;

import java.io.File;
import java.util.List;

/**
 * List adapter for chat
 *
 */
@SuppressWarnings("deprecation")
public final class ChatMessageAdapter extends ArrayAdapter<ChatMessage> {

    Context context;
    /**
     * Shared by all rows: each getView call reassigns it, either to a new holder or to the
     * recycled row's tag, before any use, so it only ever refers to the row being bound.
     */
    ChatViewHolder holder;
    /**
     * Private "chattingApp" preferences; getView reads "my_mobile_no" from them on every row to
     * tell sent messages from received ones.
     */
    SharedPreferences preferences;
    ImageLoader imageLoader;
    /**
     * Supplies upload and download progress per message id; getView queries it only for media rows
     * that are in progress.
     */
    ChatDatabase chatDatabase;
    /**
     * Position-to-flag map that starts empty; it is public, so code outside the adapter can read
     * and change it directly.
     */
    public SparseBooleanArray selectedItems;

    public ChatMessageAdapter(Context context, List<ChatMessage> objects) {
        // Passes 0 as the layout resource because ArrayAdapter only uses that resource in its own
        // getView, which this class overrides with its own inflation.
        super(context, 0, objects);
        this.context = context;
        preferences = context.getSharedPreferences("chattingApp", context.MODE_PRIVATE);
        imageLoader = new ImageLoader(context);
        chatDatabase = new ChatDatabase(context);
        selectedItems = new SparseBooleanArray();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage chatMessage = getItem(position);
        // A null convertView means the list has no row to recycle, so one is inflated and its
        // child views are cached in a holder stored as the tag. Recycled rows still carry the
        // previous message's state, which is why the code below sets visibility on each view it
        // uses.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Passing parent with false gives the row the parent's layout params without attaching
            // it; the ListView attaches the returned view itself.
            convertView = inflater.inflate(R.layout.chat_row_layout, parent, false);
            holder = new ChatViewHolder();
            // Set the views to the ChatViewHolder
            holder.chatBox = (LinearLayout) convertView.findViewById(R.id.linearLayoutChatBox);
            holder.chatBoxContainer = (LinearLayout) convertView.findViewById(R.id.linearLayoutChatBoxContainer);
            holder.dateText = (TextView) convertView.findViewById(R.id.textViewChatDate);
            holder.messageText = (TextView) convertView.findViewById(R.id.textViewChatText);
            holder.readMoreText = (TextView) convertView.findViewById(R.id.textViewReadMore);
            holder.messageImage = (ImageView) convertView.findViewById(R.id.imageViewChatImage);
            holder.timeText = (TextView) convertView.findViewById(R.id.textViewChatTime);
            holder.statusText = (TextView) convertView.findViewById(R.id.textViewChatStatus);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.ivChatStatus);
            holder.mediaTypeIcon = (ImageView) convertView.findViewById(R.id.ivChatMediaType);
            holder.crossIcon = (ImageView) convertView.findViewById(R.id.ivCross);
            holder.uploadText = (TextView) convertView.findViewById(R.id.tvUpload);
            holder.downloadText = (TextView) convertView.findViewById(R.id.tvDownload);
            holder.statusProgress = (ProgressBar) convertView.findViewById(R.id.pbStatus);
            convertView.setTag(holder);
        } else {
            holder = (ChatViewHolder) convertView.getTag();
        }

        // Check if the message is sent or received and styling the box accordingly

        if (chatMessage.senderMobileNo.equals(preferences.getString("my_mobile_no", "0000000000"))) {
            // Right aligned, for sent messages
            holder.chatBox.setGravity(Gravity.RIGHT);
            // Layout params are rebuilt on every call because a recycled row may carry the margins
            // of the opposite bubble side.
            holder.chatBoxContainer.setBackgroundResource(R.drawable.sent_background);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are raw pixels: 100 on the left and 5 on the right push a sent bubble toward
            // the right edge.
            params.setMargins(100, 0, 5, 0);
            holder.chatBoxContainer.setLayoutParams(params);
            holder.chatBoxContainer.setPadding(25, 10, 25, 10);
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusIcon.setVisibility(View.VISIBLE);

            // Statuses are checked from strongest to weakest, so the most advanced state wins. For
            // example, readStatus "0", deliveryStatus "1" and sentStatus "1" shows "Delivered",
            // and only all three unset falls through to "Wait".
            if (chatMessage.readStatus.equals("1")) {
                holder.statusText.setText("Read");
                holder.statusText.setTextColor(Color.BLUE);
                holder.statusIcon.setImageResource(R.drawable.read);
            } else if (chatMessage.deliveryStatus.equals("1")) {
                holder.statusText.setText("Delivered");
                holder.statusText.setTextColor(Color.BLUE);
                holder.statusIcon.setImageResource(R.drawable.delivered);
            } else if (chatMessage.sentStatus.equals("1")) {
                holder.statusText.setText("Sent");
                holder.statusText.setTextColor(Color.BLUE);
                holder.statusIcon.setImageResource(R.drawable.message_got_receipt_from_server);
            } else {
                holder.statusText.setText("Wait");
                holder.statusText.setTextColor(Color.GRAY);
                holder.statusIcon.setImageResource(R.drawable.emoji_recent);
            }
            holder.messageText.setTextColor(Color.WHITE);
        } else {
            // Left aligned, for received messages
            holder.chatBox.setGravity(Gravity.LEFT);
            holder.chatBoxContainer.setBackgroundResource(R.drawable.received_background);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The mirror of the sent layout: 5 pixels on the left and 100 on the right keep a
            // received bubble near the left edge.
            params.setMargins(5, 0, 100, 0);
            holder.chatBoxContainer.setLayoutParams(params);
            holder.chatBoxContainer.setPadding(25, 10, 25, 10);
            // Received rows carry no delivery state, so the status views are hidden. This also
            // keeps the download progress branch below from writing visible percentage text.
            holder.statusText.setVisibility(View.GONE);
            holder.statusIcon.setVisibility(View.GONE);
            holder.messageText.setTextColor(Color.DKGRAY);
        }
        // Type "1" is plain text, so every media control is hidden in case the recycled row last
        // showed a media message.
        if (chatMessage.conversationType.equals("1")) {
            // Only display the text body of the message
            holder.messageText.setText(chatMessage.text);
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageImage.setVisibility(View.GONE);
            holder.downloadText.setVisibility(View.GONE);
            holder.uploadText.setVisibility(View.GONE);
            holder.statusProgress.setVisibility(View.GONE);
            holder.crossIcon.setVisibility(View.GONE);
            holder.mediaTypeIcon.setVisibility(View.GONE);
        } else {
            // Display an image or audio or video or thumbnail or sent/received file here

            // Message text
            if (chatMessage.text.trim().length() > 0) {
                holder.messageText.setVisibility(View.VISIBLE);
                holder.messageText.setText(chatMessage.text);
            } else {
                holder.messageText.setVisibility(View.GONE);
            }
            holder.mediaTypeIcon.setVisibility(View.VISIBLE);


            holder.messageImage.setVisibility(View.VISIBLE);
            if (chatMessage.senderMobileNo.equals(preferences.getString("my_mobile_no", "0000000000"))) {
                // Download controls belong only to received media, so a sent row always hides
                // them.
                holder.downloadText.setVisibility(View.GONE);
                try {
                    // While the server has not yet acknowledged the message (sentStatus "0"),
                    // mediaStatus selects the upload control. "0" shows the upload prompt, "1"
                    // shows progress with a cancel cross, and "2" hides all three controls.
                    if (chatMessage.sentStatus.equals("0")) {
                        if (!chatMessage.mediaStatus.equals("0")) {
                            if (chatMessage.mediaStatus.equals("1")) {
                                holder.statusProgress.setVisibility(View.VISIBLE);
                                holder.crossIcon.setVisibility(View.VISIBLE);
                                holder.uploadText.setVisibility(View.GONE);
                                // Progress is read twice from the database by message id: once for
                                // the bar and once for the label. A stored value of 40 draws the
                                // bar at 40 and sets the text to "40%". Because this runs after
                                // the status chain above, the percentage replaces the "Wait"
                                // label.
                                holder.statusProgress.setProgress(chatDatabase.getConversationStatus(chatMessage.id));
                                holder.statusText.setText(chatDatabase.getConversationStatus(chatMessage.id) + "%");
                            } else if (chatMessage.mediaStatus.equals("2")) {
                                holder.uploadText.setVisibility(View.GONE);
                                holder.crossIcon.setVisibility(View.GONE);
                                holder.statusProgress.setVisibility(View.GONE);
                            }

                        } else {
                            holder.statusProgress.setVisibility(View.GONE);
                            holder.uploadText.setVisibility(View.VISIBLE);
                            holder.crossIcon.setVisibility(View.GONE);
                        }
                    } else if (chatMessage.sentStatus.equals("1")) {
                        holder.statusProgress.setVisibility(View.GONE);
                        holder.uploadText.setVisibility(View.GONE);
                        holder.crossIcon.setVisibility(View.GONE);
                    }
                    // Show the media file from the SD card if it exists

                    String state = Environment.getExternalStorageState();

                    // Local previews are only looked up when external storage is mounted and
                    // readable.
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        // java.io.File collapses the doubled slash, so this resolves to
                        // QuariNia/media under the external storage root.
                        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "QuariNia//media");

                        //create storage directories, if they don't exist
                        if (!mediaStorageDir.exists()) {
                            // mkdir creates only the last directory, so this fails silently if the
                            // QuariNia parent is missing; the catch below hides any later failure.
                            mediaStorageDir.mkdir();
                        }

                        // Sent media is expected directly in the media folder under its stored
                        // name; a media value of "a.jpg" resolves to .../QuariNia/media/a.jpg.
                        File file = new File(mediaStorageDir.getAbsolutePath() + "/" + chatMessage.media);

                        // When the local file is missing the image is cleared, so a recycled row does not
                        // keep the image it showed before.
                        if (file.exists()) {
                            String fileName = file.getName();
                            String extension = FilePathUtils.getExtension(fileName);
                            // Type "4" files and any file ending in ".gif" are decoded as bitmaps.
                            // Video ("3") gets a frame thumbnail, audio ("5") a fixed icon, and
                            // anything else a document icon.
                            if (chatMessage.conversationType.equals("4") || extension.equals(".gif")) {
                                /**
                                 * Show image file from sdcard
                                 */
                                Bitmap scaled, myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                holder.messageImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                // Every image is forced to 200x200 without keeping aspect ratio; an
                                // image that does not decode leaves the view empty.
                                scaled = myBitmap == null ? null : Bitmap.createScaledBitmap(myBitmap, 200, 200, false);
                                holder.messageImage.setImageBitmap(scaled);
                            } else if (chatMessage.conversationType.equals("3")) {
                                /**
                                 * Show video thumb
                                 */
                                String fileString = file.getAbsolutePath();
                                // ThumbnailUtils returns null when it cannot read a frame, which
                                // leaves the image view empty rather than throwing.
                                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(fileString, MediaStore.Video.Thumbnails.MINI_KIND);
                                holder.messageImage.setImageBitmap(thumb);
                            } else if (chatMessage.conversationType.equals("5")) {
                                /**
                                 * Show an audio thumb
                                 */
                                holder.messageImage.setImageResource(R.drawable.attach_audio);
                            } else {
                                /**
                                 * show icon for other media type
                                 */
                                holder.messageImage.setImageResource(R.drawable.attach_document);
                            }
                        } else {
                            holder.messageImage.setImageBitmap(null);
                        }
                    }
                } catch (Exception e) {
                    // Media display errors are ignored
                }
                //----------End sent image messages view----------
            } else {
                // Upload controls belong only to sent media, so a received row always hides them.
                holder.uploadText.setVisibility(View.GONE);
                //----------Show received item message------------
                try {
                    String state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        // The media folder is created before received because received sits inside
                        // it and mkdir makes a single level.
                        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "QuariNia//media");
                        //create storage directories, if they don't exist
                        if (!mediaStorageDir.exists()) {
                            mediaStorageDir.mkdir();
                        }
                        File receivedStorageDir = new File(Environment.getExternalStorageDirectory(), "QuariNia//media//received");
                        if (!receivedStorageDir.exists()) {
                            receivedStorageDir.mkdir();
                        }
                        // Received files live in the received subfolder, separate from sent media,
                        // under the same stored name.
                        File file = new File(receivedStorageDir.getAbsolutePath() + "/" + chatMessage.media);
                        // mediaStatus drives the received row. "2" means the file is on disk and
                        // previewed locally, "1" shows progress with a cancel cross, and "0" shows
                        // the download prompt; the last two show a remote or placeholder preview.
                        if (chatMessage.mediaStatus.equals("2")) {
                            // Downloaded
                            holder.statusProgress.setVisibility(View.GONE);
                            holder.downloadText.setVisibility(View.GONE);
                            holder.crossIcon.setVisibility(View.GONE);
                            if (file.exists()) {
                                String fileName = file.getName();
                                String extension = FilePathUtils.getExtension(fileName);
                                // The extension is lowercased here, so ".GIF" and ".gif" both take
                                // the bitmap path.
                                if (chatMessage.conversationType.equals("4") || extension.toLowerCase().equals(".gif")) {
                                    /**
                                     * Show image file from sdcard
                                     */
                                    Bitmap scaled, myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    holder.messageImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    scaled = myBitmap == null ? null : Bitmap.createScaledBitmap(myBitmap, 200, 200, false);
                                    holder.messageImage.setImageBitmap(scaled);
                                } else if (chatMessage.conversationType.equals("3")) {
                                    /**
                                     * Show video thumb
                                     */
                                    String fileString = file.getAbsolutePath();
                                    Bitmap thumb = ThumbnailUtils.createVideoThumbnail(fileString, MediaStore.Video.Thumbnails.MINI_KIND);
                                    holder.messageImage.setImageBitmap(thumb);
                                } else if (chatMessage.conversationType.equals("5")) {
                                    /**
                                     * Show an audio thumb
                                     */
                                    holder.messageImage.setImageResource(R.drawable.attach_audio);
                                } else {
                                    holder.messageImage.setImageResource(R.drawable.attach_document);
                                }
                            }
                        } else if (chatMessage.mediaStatus.equals("1")) {
                            // Downloading
                            holder.statusProgress.setVisibility(View.VISIBLE);
                            holder.crossIcon.setVisibility(View.VISIBLE);
                            holder.downloadText.setVisibility(View.GONE);
                            if (chatMessage.conversationType.equals("4")) {
                                // Image messages still downloading show a remote preview from the
                                // server's media path, with attach_gallery as the placeholder;
                                // other types use fixed icons.
                                imageLoader.displayImage(DateTimeUtil.imageUrl + "media/" + chatMessage.media, holder.messageImage, R.drawable.attach_gallery, 0, 0);
                            } else if (chatMessage.conversationType.equals("5")) {
                                holder.messageImage.setImageResource(R.drawable.attach_audio);
                            } else if (chatMessage.conversationType.equals("3")) {
                                holder.messageImage.setImageResource(R.drawable.attach_video);
                            } else {
                                holder.messageImage.setImageResource(R.drawable.attach_document);
                            }
                            // Only the bar is updated here; no percentage text is written because
                            // the status label is hidden for received rows.
                            holder.statusProgress.setProgress(chatDatabase.getConversationStatus(chatMessage.id));
                        } else if (chatMessage.mediaStatus.equals("0")) {
                            // Not downloaded
                            holder.statusProgress.setVisibility(View.GONE);
                            holder.crossIcon.setVisibility(View.GONE);
                            // With nothing downloaded yet, the download prompt is the row's only
                            // control, and the same remote or icon previews as the downloading
                            // state apply.
                            holder.downloadText.setVisibility(View.VISIBLE);
                            if (chatMessage.conversationType.equals("4")) {
                                imageLoader.displayImage(DateTimeUtil.imageUrl + "media/" + chatMessage.media, holder.messageImage, R.drawable.attach_gallery, 0, 0);
                            } else if (chatMessage.conversationType.equals("5")) {
                                holder.messageImage.setImageResource(R.drawable.attach_audio);
                            } else if (chatMessage.conversationType.equals("3")) {
                                holder.messageImage.setImageResource(R.drawable.attach_video);
                            } else {
                                holder.messageImage.setImageResource(R.drawable.attach_document);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Media display errors are ignored
                }
                //----------End received item message------------
            }
        }

        // Linkify scans the text the view holds now, so it must run after every setText above.
        // Linkify.ALL turns web URLs, email addresses and phone numbers into clickable links.
        Linkify.addLinks(holder.messageText, Linkify.ALL);

        // A non-empty dateLabel marks the first message of a date group and shows a header; null
        // or empty hides it so recycled rows lose old headers.
        if (chatMessage.dateLabel != null && !chatMessage.dateLabel.equals("")) {
            // Display message date/time groups
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText(chatMessage.dateLabel);
        } else {
            holder.dateText.setVisibility(View.GONE);
        }
        holder.timeText.setText(new DateTimeUtil().formatTime(chatMessage.sentOn));

        return convertView;
    }

    /**
     * Chat view holder for holding chat message views
     */
    final class ChatViewHolder {
        /**
         * Cached child views of one row, stored as the row's tag so findViewById runs only when a
         * row is first inflated.
         */
        LinearLayout chatBox, chatBoxContainer;
        TextView dateText, messageText, readMoreText, timeText, statusText, uploadText, downloadText;
        ImageView messageImage, statusIcon, mediaTypeIcon, crossIcon;
        ProgressBar statusProgress;
    }
}
