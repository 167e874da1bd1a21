/*
 * Binds chat messages into reusable rows of a chat list. Each row is styled by whether its sender
 * number matches the number stored under my_mobile_no in the chattingApp preferences. getView
 * inflates or recycles a row and caches its child views in a ChatRowHolder kept as the view tag.
 * It then sets the bubble side and delivery status, then the text body or media preview, then the
 * sender name, date label and time. Media state comes from string codes on each message
 * (conversationType, sentStatus, mediaStatus) and from files under the external media folder,
 * while progress values and contact names are read from ChatDatabase for every row.
 */
package com.quarinia.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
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
 * This adapter class use for showing chating details in ListViews
 * 
 */
public final class ChatAdapter extends ArrayAdapter<ChatMessage> {

	/**
	 * Holder of the row being bound; getView reassigns it at the start of every call, so its value
	 * only means something during that call.
	 */
	ChatRowHolder holder;
	/**
	 * Private chattingApp preferences, read for my_mobile_no on every row to tell sent messages
	 * from received ones.
	 */
	SharedPreferences preferences;
	ImageLoader imageLoader;
	/**
	 * Source of per-message progress values and of contact names; each bind opens a contact cursor
	 * and closes it before returning.
	 */
	ChatDatabase chatDatabase;
	Context context;
	/**
	 * Per-position flags this class only creates; nothing in this adapter reads or writes them
	 * after construction, so callers own their meaning.
	 */
	public SparseBooleanArray selectedItems;

	public ChatAdapter(Context context, List<ChatMessage> chatItems) {
		// Resource id 0 is passed because getView inflates chat_row_layout itself and never relies
		// on ArrayAdapter's default row creation.
		super(context, 0, chatItems);
		this.context = context;
		preferences = context.getSharedPreferences("chattingApp",
				Context.MODE_PRIVATE);
		imageLoader = new ImageLoader(context);
		chatDatabase = new ChatDatabase(context);
		selectedItems = new SparseBooleanArray();
	}

	/**
	 * Binds one message in a fixed order: view lookup, sender-side styling, body or media, links,
	 * sender name, date and time. Rows are recycled, so branches set visibility and images
	 * explicitly to drop settings left over from the row's previous message.
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage rowItem = getItem(position);
		// Only a freshly inflated row pays for the findViewById lookups; a recycled row gets its
		// holder back from the tag set below.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.chat_row_layout, parent, false);
			holder = new ChatRowHolder();
			holder.chatBox = (LinearLayout) convertView
					.findViewById(R.id.linearLayoutChatBox);
			holder.chatBoxContainer = (LinearLayout) convertView
					.findViewById(R.id.linearLayoutChatBoxContainer);

			holder.senderName = (TextView) convertView
					.findViewById(R.id.tvChatSenderName);
			holder.dateText = (TextView) convertView
					.findViewById(R.id.textViewChatDate);
			holder.messageText = (TextView) convertView
					.findViewById(R.id.textViewChatText);
			holder.mediaImage = (ImageView) convertView
					.findViewById(R.id.imageViewChatImage);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.textViewChatTime);
			holder.statusText = (TextView) convertView
					.findViewById(R.id.textViewChatStatus);
			holder.statusIcon = (ImageView) convertView
					.findViewById(R.id.ivChatStatus);
			holder.crossIcon = (ImageView) convertView
					.findViewById(R.id.ivCross);
			holder.mediaTypeIcon = (ImageView) convertView
					.findViewById(R.id.ivChatMediaType);
			holder.uploadText = (TextView) convertView
					.findViewById(R.id.tvUpload);
			holder.downloadText = (TextView) convertView
					.findViewById(R.id.tvDownload);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.pbStatus);

			convertView.setTag(holder);
		} else {
			holder = (ChatRowHolder) convertView.getTag();
		}

		// Numbers are compared as exact strings; if my_mobile_no was never stored, the fallback
		// 0000000000 makes every message count as received unless a sender has exactly that
		// number.
		if (rowItem.senderMobileNo.equals(preferences.getString("my_mobile_no",
				"0000000000"))) {/* Message sent by me */
			holder.chatBox.setGravity(Gravity.RIGHT);
			holder.chatBoxContainer.setBackgroundResource(R.drawable.sent_background);
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Sent bubbles get a 100 px left margin and received ones a 100 px right margin, which
			// keeps the two sides offset; setMargins takes raw pixels, not dp.
			linearParams.setMargins(100, 0, 5, 0);
			holder.chatBoxContainer.setLayoutParams(linearParams);
			holder.chatBoxContainer.setPadding(25, 10, 25, 10);
			holder.statusText.setVisibility(View.VISIBLE);
			holder.statusIcon.setVisibility(View.VISIBLE);

			holder.senderName.setVisibility(View.GONE);
			// Checks run from strongest to weakest status: a message with read, delivered and sent
			// all set to 1 shows Read, and only when none is 1 does it fall back to a gray Wait.
			if (rowItem.readStatus.equals("1")) {
				// 1 for read
				holder.statusText.setText("Read");
				holder.statusText.setTextColor(Color.BLUE);
				holder.statusIcon.setImageResource(R.drawable.read);
			} else if (rowItem.deliveryStatus.equals("1")) {
				// 1 for delivered
				holder.statusText.setText("Delivered");
				holder.statusText.setTextColor(Color.BLUE);
				holder.statusIcon.setImageResource(R.drawable.delivered);
			} else if (rowItem.sentStatus.equals("1")) {
				// 1 for sent
				holder.statusText.setText("Sent");
				holder.statusText.setTextColor(Color.BLUE);
				holder.statusIcon
						.setImageResource(R.drawable.message_got_receipt_from_server);
			} else {
				holder.statusText.setText("Wait");
				holder.statusText.setTextColor(Color.GRAY);
				holder.statusIcon.setImageResource(R.drawable.emoji_recent);
			}
			holder.messageText.setTextColor(Color.WHITE);

		} else {
			holder.chatBox.setGravity(Gravity.LEFT);
			holder.chatBoxContainer.setBackgroundResource(R.drawable.received_background);
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			linearParams.setMargins(5, 0, 100, 0);
			holder.chatBoxContainer.setLayoutParams(linearParams);
			holder.chatBoxContainer.setPadding(25, 10, 25, 10);

			holder.statusText.setVisibility(View.GONE);
			holder.statusIcon.setVisibility(View.GONE);
			holder.messageText.setTextColor(Color.DKGRAY);
			// senderColor goes straight to setTextColor, so it must hold an ARGB color int rather
			// than a resource id.
			holder.senderName.setTextColor(rowItem.senderColor);
			holder.senderName.setVisibility(View.VISIBLE);
		}

		/*
		 * Message content: plain text or media
		 */
		if (rowItem.conversationType.equals("1")) {
			/* Its a TEXT message.. - INVISIBLE all graphic views */

			holder.messageText.setText(rowItem.text);
			holder.messageText.setVisibility(View.VISIBLE);
			holder.mediaImage.setVisibility(View.GONE);
			holder.downloadText.setVisibility(View.GONE);
			holder.uploadText.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);
			holder.crossIcon.setVisibility(View.GONE);
			holder.mediaTypeIcon.setVisibility(View.GONE);
		} else {
			/* Its a media message... - hence set all graphic view VISIBLE */

			if (rowItem.text.trim().length() > 0) {
				holder.messageText.setVisibility(View.VISIBLE);
				holder.messageText.setText(rowItem.text);
			} else {
				holder.messageText.setVisibility(View.GONE);
			}
			holder.mediaTypeIcon.setVisibility(View.VISIBLE);
			holder.mediaImage.setVisibility(View.VISIBLE);

			if (rowItem.senderMobileNo.equals(preferences.getString(
					"my_mobile_no", "0000000000"))) {

				/*
				 * (I have sent this media) Show progress and cross button
				 */
				holder.downloadText.setVisibility(View.GONE);
				// Any exception while choosing controls or reading the media file is swallowed,
				// leaving the row with whatever was set before the throw.
				try {
					// Controls depend on sentStatus first, then mediaStatus: 0 and 0 shows the
					// upload prompt, 0 and 1 shows bar and cross, 0 and 2 or sentStatus 1 hides
					// all three.
					if (rowItem.sentStatus.equals("0")) {
						if (rowItem.mediaStatus.equals("0")) {
							/*
							 * If upload status == 0 show only upload button No
							 * progress bar
							 */
							holder.progressBar.setVisibility(View.GONE);
							holder.uploadText.setVisibility(View.VISIBLE);
							holder.crossIcon.setVisibility(View.GONE);
						} else if (rowItem.mediaStatus.equals("1")) {
							/*
							 * If upload status == 1 show progress in progress
							 * bar No upload button
							 */
							holder.progressBar.setVisibility(View.VISIBLE);
							holder.crossIcon.setVisibility(View.VISIBLE);
							holder.uploadText.setVisibility(View.GONE);

							// The same stored value drives the bar and the status text, so a value
							// of 40 gives a bar at 40 and the text 40%, replacing the Wait label
							// set earlier.
							holder.progressBar.setProgress(chatDatabase
									.getGroupConversationStatus(rowItem.id));
							holder.statusText.setText(chatDatabase
									.getGroupConversationStatus(rowItem.id) + "%");
						} else if (rowItem.mediaStatus.equals("2")) {
							/*
							 * If upload status == 2 hide progress bar, cross
							 * and upload button
							 */
							holder.uploadText.setVisibility(View.GONE);
							holder.crossIcon.setVisibility(View.GONE);
							holder.progressBar.setVisibility(View.GONE);
						}
					} else if (rowItem.sentStatus.equals("1")) {
						/* If sent.. hide upload controls */

						holder.progressBar.setVisibility(View.GONE);
						holder.uploadText.setVisibility(View.GONE);
						holder.crossIcon.setVisibility(View.GONE);
					}

					// When external storage is not mounted, no preview is set at all.
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {

						File dir = new File(
								Environment.getExternalStorageDirectory(),
								"QuariNia//media");
						// mkdir creates only the last folder, so this relies on the parent QuariNia
						// folder already existing.
						if (!dir.exists())
							dir.mkdir();
						// Sent media is looked up by the name in rowItem.media directly inside the
						// media folder.
						File mediaFile = new File(dir.getAbsolutePath() + "/"
								+ rowItem.media);
						if (!mediaFile.exists()) {
							// Nothing to show until the file exists locally, so a recycled row is cleared
							holder.mediaImage.setImageBitmap(null);
						} else {
							// The extension is compared with the dot included, so a file ending in
							// .GIF or .gif is decoded as an image even when conversationType is
							// not 4.
							String extension = FilePathUtils.getExtension(mediaFile.getName());
							Bitmap bmThumbnail;
							// File will exist on setting folder
							if (rowItem.conversationType.equals("4")
									|| extension.toLowerCase().equals(".gif")) {
								// if its image on display by bitmap
								bmThumbnail = BitmapFactory.decodeFile(mediaFile
										.getAbsolutePath());
								holder.mediaImage
										.setScaleType(ImageView.ScaleType.CENTER_CROP);
								// Images are forced to 200 x 200 without keeping aspect ratio; an image that
								// does not decode leaves the view empty.
								if (bmThumbnail != null)
									bmThumbnail = Bitmap.createScaledBitmap(
											bmThumbnail, 200, 200, false);
								holder.mediaImage.setImageBitmap(bmThumbnail);
							} else if (rowItem.conversationType.equals("3")) {
								// Display video thumbnail
								bmThumbnail = ThumbnailUtils
										.createVideoThumbnail(
												mediaFile.getAbsolutePath(),
												MediaStore.Video.Thumbnails.MINI_KIND);
								// createVideoThumbnail returns null for a video it cannot read,
								// which clears the view.
								holder.mediaImage.setImageBitmap(bmThumbnail);
							} else if (rowItem.conversationType.equals("5")) {
								// Display music icon
								holder.mediaImage
										.setImageResource(R.drawable.attach_audio);
							} else {
								// Display document icon
								holder.mediaImage
										.setImageResource(R.drawable.attach_document);
							}

						}
					}
				} catch (Exception e) {
				}
			} else {
				/*
				 * (Some one this is from someone else) Show download button
				 */
				holder.uploadText.setVisibility(View.GONE);
				// Same swallowed-exception handling as the sent branch: a failure leaves the row
				// partly updated.
				try {
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {

						File dir = new File(
								Environment.getExternalStorageDirectory(),
								"QuariNia//media");
						if (!dir.exists())
							dir.mkdir();
						// Received media lives in a received subfolder; the media folder is
						// created first so this mkdir has its parent.
						File receivedDir = new File(
								Environment.getExternalStorageDirectory(),
								"QuariNia//media//" + "received");
						if (!receivedDir.exists())
							receivedDir.mkdir();
						File mediaFile = new File(receivedDir.getAbsolutePath() + "/"
								+ rowItem.media);

						// Download codes: 2 shows the local file if present, 1 shows bar and cross
						// while downloading, 0 shows the download prompt.
						if (rowItem.mediaStatus.equals("2")) {
							/*
							 * If file is downloded.. show from media.. hence
							 * download button disappear
							 */
							holder.progressBar.setVisibility(View.GONE);
							holder.downloadText.setVisibility(View.GONE);
							holder.crossIcon.setVisibility(View.GONE);
							if (!mediaFile.exists()) {

							} else {
								holder.downloadText.setVisibility(View.GONE);
								holder.crossIcon.setVisibility(View.GONE);
								String extension = FilePathUtils.getExtension(mediaFile.getName());
								Bitmap bmThumbnail;
								// File will exist on setting folder
								if (rowItem.conversationType.equals("4")
										|| extension.toLowerCase().equals(
												".gif")) {
									// if its image on display by bitmap
									bmThumbnail = BitmapFactory.decodeFile(mediaFile
											.getAbsolutePath());
									holder.mediaImage
											.setScaleType(ImageView.ScaleType.CENTER_CROP);
									bmThumbnail = Bitmap.createScaledBitmap(
											bmThumbnail, 200, 200, false);
									holder.mediaImage
											.setImageBitmap(bmThumbnail);
								} else if (rowItem.conversationType.equals("3")) {
									// Display video thumbnail
									bmThumbnail = ThumbnailUtils
											.createVideoThumbnail(
													mediaFile.getAbsolutePath(),
													MediaStore.Video.Thumbnails.MINI_KIND);
									holder.mediaImage
											.setImageBitmap(bmThumbnail);
								} else if (rowItem.conversationType.equals("5")) {
									// Display music icon
									holder.mediaImage
											.setImageResource(R.drawable.attach_audio);
								} else {
									// Display document icon
									holder.mediaImage
											.setImageResource(R.drawable.attach_document);
								}

							}
						} else if (rowItem.mediaStatus.equals("1")) {
							holder.progressBar.setVisibility(View.VISIBLE);
							holder.crossIcon.setVisibility(View.VISIBLE);
							holder.downloadText.setVisibility(View.GONE);
							if (rowItem.conversationType.equals("4")) {
								// Image messages that are not yet local are loaded from the server
								// address built from DateTimeUtil.baseUrl, media/ and the file
								// name, with attach_gallery shown meanwhile.
								imageLoader.displayImage(
										DateTimeUtil.baseUrl + "media/"
												+ rowItem.media,
										holder.mediaImage,
										R.drawable.attach_gallery, 0, 0);
							} else if (rowItem.conversationType.equals("5")) {
								// Display music icon
								holder.mediaImage
										.setImageResource(R.drawable.attach_audio);
							} else if (rowItem.conversationType.equals("3")) {
								// Display video icon
								holder.mediaImage
										.setImageResource(R.drawable.attach_video);
							} else {
								holder.mediaImage
										.setImageResource(R.drawable.attach_document);
							}
							// Only the bar is updated here; statusText was already hidden for
							// received rows.
							holder.progressBar.setProgress(chatDatabase
									.getGroupConversationStatus(rowItem.id));
						} else if (rowItem.mediaStatus.equals("0")) {
							/*
							 * If download status == 0.. hence show download
							 * button with no progress bar
							 */
							holder.progressBar.setVisibility(View.GONE);
							holder.crossIcon.setVisibility(View.GONE);
							holder.downloadText.setVisibility(View.VISIBLE);
							if (rowItem.conversationType.equals("4")) {
								imageLoader.displayImage(DateTimeUtil.baseUrl + "media/"
										+ rowItem.media, holder.mediaImage,
										R.drawable.attach_gallery, 0, 0);
							} else if (rowItem.conversationType.equals("5")) {
								// Display music icon
								holder.mediaImage
										.setImageResource(R.drawable.attach_audio);
							} else if (rowItem.conversationType.equals("3")) {
								// Display video icon
								holder.mediaImage
										.setImageResource(R.drawable.attach_video);
							} else {
								holder.mediaImage
										.setImageResource(R.drawable.attach_document);
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
		// Runs on every row, even when the text view is hidden, turning web addresses, emails,
		// phone numbers and map addresses in the text into links.
		Linkify.addLinks(holder.messageText, Linkify.ALL);

		// The contact name is preferred over the raw number.
		Cursor cursor = chatDatabase.getContactByMobile(rowItem.senderMobileNo);
		// The first matching contact row supplies the name, and the cursor is closed on both
		// paths.
		if (cursor.moveToFirst()) {
			holder.senderName.setText(cursor.getString(cursor
					.getColumnIndex("contact_name")));
		} else {
			holder.senderName.setText(rowItem.senderMobileNo);
		}
		cursor.close();
		// A null or empty dateLabel hides the date header, so only rows given a label show one.
		if (rowItem.dateLabel == null || rowItem.dateLabel.equals("")) {
			holder.dateText.setVisibility(View.GONE);
		} else {
			holder.dateText.setVisibility(View.VISIBLE);
			holder.dateText.setText(rowItem.dateLabel);
		}
		// sentOn is formatted by a new DateTimeUtil on every bind.
		holder.timeText.setText(new DateTimeUtil().formatTime(rowItem.sentOn));

		return convertView;
	}

	/**
	 * Child views of one row, kept as the row's tag so recycled rows skip lookups.
	 */
	final class ChatRowHolder {
		LinearLayout chatBox, chatBoxContainer;
		ImageView mediaImage, statusIcon, crossIcon, mediaTypeIcon;
		TextView senderName, dateText, messageText, timeText, statusText,
				uploadText, downloadText;

		ProgressBar progressBar;
	}
}
