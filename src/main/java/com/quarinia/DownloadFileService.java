/*
 * Downloads one conversation's media file into the received-media folder on external storage,
 * choosing the row by the id extra and the table by whether conversation_group is "group".
 * onHandleIntent reads the file name and expected size, sets the media status to 1 and hands a
 * downloader job to a pool. Each downloader streams the file in 10 KB chunks and writes the
 * percent progress to the conversation status after each one. It stops early once the media status
 * no longer reads 1. A completed download sets media status 2, while an abort or failure resets
 * both fields to 0.
 */
package com.quarinia;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.quarinia.util.ChatDatabase;
import com.quarinia.util.DateTimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadFileService extends IntentService {
	ChatDatabase databaseHelper;
	ExecutorService downloadPool;

	public DownloadFileService() {
		super("DownloadFileService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		databaseHelper = new ChatDatabase(getApplicationContext());
		// The pool is created for each intent, which submits at most one job to it, and is shut down
		// once that job ends.
		downloadPool = Executors.newFixedThreadPool(5);
		long mediaSize = 0;
		final String id = intent.getStringExtra("id");
		final String type = intent
				.getStringExtra("conversation_group");
		// Any value other than "group", including a missing extra, selects the one-to-one table.
		if ("group".equals(type)) {

			Cursor conversation = databaseHelper.getGroupConversationById(id);
			// With no matching row no job is submitted and nothing in the database changes.
			if (conversation.moveToFirst()) {
				final String fileName = conversation
						.getString(conversation
								.getColumnIndex("conversation_media"));
				// The size is stored as text; a null or non-numeric value makes Long.parseLong
				// throw here, before any status is written.
				mediaSize = Long.parseLong(conversation
						.getString(conversation
								.getColumnIndex("conversation_media_size")));
				// Status 1 is written before the job starts, because the download loop continues
				// only while it reads 1.
				databaseHelper.updateGroupConversationMediaStatus(id, "1");
				downloadPool.submit(new GroupMediaDownloader(id,
						fileName, mediaSize));
			}

		} else {

			Cursor conversation = databaseHelper.getConversationById(id);
			if (conversation.moveToFirst()) {
				final String fileName = conversation
						.getString(conversation
								.getColumnIndex("conversation_media"));
				mediaSize = Long.parseLong(conversation
						.getString(conversation
								.getColumnIndex("conversation_media_size")));
				databaseHelper.updateConversationMediaStatus(id, "1");

				downloadPool.submit(new MediaDownloader(id,
						fileName, mediaSize));
			}

		}
		// shutdown refuses further tasks but neither cancels nor waits for the one already
		// submitted, so onHandleIntent returns while the download is still running.
		downloadPool.shutdown();
	}

	/**
	 * Builds the target file and rejects any name whose canonical path falls outside the
	 * directory: "a.jpg" resolves inside, while "../a.jpg" resolves to the parent and throws. The
	 * trailing separator stops a sibling folder such as received2 from passing the prefix test.
	 */
	private static File resolveMediaFile(File directory, String name)
			throws IOException {
		File file = new File(directory.getAbsolutePath() + "/" + name);
		String basePath = directory.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid media file name: " + name);
		}
		return file;
	}

	final class GroupMediaDownloader implements Runnable {
		String conversationId;
		long fileSize = 0;
		String fileName;

		public GroupMediaDownloader(String conversationId, String fileName,
				long fileSize) {
			this.conversationId = conversationId;
			this.fileName = fileName;
			this.fileSize = fileSize;
		}

		public void run() {
			// The whole job sits inside a catch for Throwable, so a bad URL, a connection error or
			// a rejected name resets both statuses to 0 instead of leaving the media status at 1.
			try {
				URL urlForDownload = new URL(DateTimeUtil.mediaUrl
						+ fileName);
				HttpURLConnection conn = (HttpURLConnection) urlForDownload
						.openConnection();
				conn.setInstanceFollowRedirects(true);
				InputStream is = null;
				is = conn.getInputStream();

				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {

					File receivedFolder = new File(Environment
							.getExternalStorageDirectory(),
							"QuariNia//media//received");
					if (!receivedFolder.exists()) {
						receivedFolder.mkdirs();
					}
					File mediaFile = resolveMediaFile(receivedFolder, fileName);
					OutputStream output = new FileOutputStream(mediaFile);
					byte data[] = new byte[10240];
					int count;
					long total = 0;
					float progressDownload = 0;
					try {
						while ((count = is.read(data, 0, data.length)) != -1) {
							total += count;
							output.write(data, 0, count);
							// Percent of the expected size, computed in long arithmetic before the
							// cast: 5120 of 20480 bytes gives 512000 / 20480 = 25, stored as
							// "25.0".
							progressDownload = (float) ((total * 100) / fileSize);
							// Stop when the download is no longer marked as running
							if (!databaseHelper.getGroupConversationMediaStatus(conversationId)
									.equals("1")) {
								databaseHelper.updateGroupConversationMediaStatus(conversationId, "0");
								databaseHelper.updateGroupConversationStatus(conversationId, "0");
								return;
							}
							databaseHelper
									.updateGroupConversationStatus(conversationId,
											String.valueOf(progressDownload));
						}
						// Reached only when the stream reports end of data; 2 marks the file
						// complete and the progress resets to 0.
						databaseHelper.updateGroupConversationMediaStatus(conversationId, "2");
						databaseHelper.updateGroupConversationStatus(conversationId, "0");

					} catch (Exception e) {
						databaseHelper.updateGroupConversationMediaStatus(conversationId, "0");
						databaseHelper.updateGroupConversationStatus(conversationId, "0");
					}
					output.close();
					is.close();
				}
				conn.disconnect();
				databaseHelper.updateGroupConversationStatus(conversationId, "0");
			} catch (Throwable t) {
				// Done Download with some error
				databaseHelper.updateGroupConversationMediaStatus(conversationId, "0");
				databaseHelper.updateGroupConversationStatus(conversationId, "0");
			}
		}
	}

	final class MediaDownloader implements Runnable {
		String conversationId;
		long fileSize = 0;
		String fileName;

		public MediaDownloader(String localConversationId, String fileName,
				long fileSize) {
			this.conversationId = localConversationId;
			this.fileName = fileName;
			this.fileSize = fileSize;
		}

		/**
		 * Same flow as GroupMediaDownloader, but it reads and writes the one-to-one conversation
		 * table.
		 */
		public void run() {
			try {
				URL urlForDownload = new URL(DateTimeUtil.mediaUrl
						+ fileName);
				HttpURLConnection conn = (HttpURLConnection) urlForDownload
						.openConnection();
				conn.setInstanceFollowRedirects(true);
				InputStream is = null;
				is = conn.getInputStream();
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {

					File receivedFolder = new File(Environment
							.getExternalStorageDirectory(),
							"QuariNia//media//received");
					if (!receivedFolder.exists()) {
						receivedFolder.mkdirs();
					}
					File mediaFile = resolveMediaFile(receivedFolder, fileName);
					OutputStream output = new FileOutputStream(mediaFile);
					byte data[] = new byte[10240];
					int count;
					long total = 0;
					double progressDownload = 0;
					try {
						while ((count = is.read(data, 0, data.length)) != -1) {
							total += count;
							output.write(data, 0, count);
							// Assigning the long quotient to a double gives the same whole-number
							// percent, e.g. "25.0".
							progressDownload = (total * 100) / fileSize;
							// Stop when the download is no longer marked as running
							if (!databaseHelper.getConversationMediaStatus(conversationId)
									.equals("1")) {
								databaseHelper.updateConversationMediaStatus(conversationId, "0");
								databaseHelper.updateConversationStatus(conversationId, "0");
								return;
							}
							databaseHelper
									.updateConversationStatus(conversationId,
											String.valueOf(progressDownload));
						}
						databaseHelper.updateConversationMediaStatus(conversationId, "2");
						databaseHelper.updateConversationStatus(conversationId, "0");
					} catch (Exception e) {
						databaseHelper.updateConversationMediaStatus(conversationId, "0");
						databaseHelper.updateConversationStatus(conversationId, "0");
					}
					output.close();
					is.close();
				}
				conn.disconnect();
				databaseHelper.updateConversationStatus(conversationId, "0");
			} catch (Throwable t) {
				databaseHelper.updateConversationMediaStatus(conversationId, "0");
				databaseHelper.updateConversationStatus(conversationId, "0");
			}
		}
	}
}
