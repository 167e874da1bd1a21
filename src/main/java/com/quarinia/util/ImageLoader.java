/*
 * displayImage first serves from a shared in-memory cache keyed by URL, round flag and size. On a
 * miss, a three-thread pool fetches the file from disk or the network, shapes it, caches it and
 * posts it back to the main thread. The static waiting map records the latest key asked of each
 * view, and the posted step sets the bitmap only if that key still matches.
 */
package com.quarinia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows server images in ImageViews: fetched off the main thread, kept in memory and as files in
 * TempStorage's folder. A view that has been given another URL since (a recycled row) is left alone.
 */
public final class ImageLoader {

	/**
	 * The cache is weighed in bytes, up to an eighth of the heap's maximum, so a 96x96 ARGB bitmap
	 * counts 36864.
	 */
	private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private static final Map<ImageView, String> waiting = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private final File folder;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		folder = new TempStorage(context).tempDirectory;
	}

	public void displayImage(String url, ImageView view, int placeholderResId, int round, int size) {
		view.setImageResource(placeholderResId);
		displayImage(url, view, round, size);
	}

	public void displayImage(final String url, final ImageView view, final int round, final int size) {
		// A URL u with round 1 and size 96 gives u|1|96, so each shape of one image is cached
		// separately.
		final String key = url + "|" + round + "|" + size;
		waiting.put(view, key);
		Bitmap cached = memory.get(key);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = shape(fetch(url), round, size);
				if (bitmap == null)
					return;
				memory.put(key, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (key.equals(waiting.get(view)))
							view.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private Bitmap fetch(String url) {
		// The file name is the URL's hash in hex plus the URL's length, so one URL always maps to
		// one file, and the network is used only while that file does not exist.
		File file = new File(folder, Integer.toHexString(url.hashCode()) + "_" + url.length());
		try {
			if (!file.exists()) {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				// The download goes to a .part file that is renamed only after a full copy, so a
				// transfer that throws never leaves a file that passes the exists check.
				File part = new File(folder, file.getName() + ".part");
				StreamUtils.copy(connection.getInputStream(), new FileOutputStream(part));
				part.renameTo(file);
			}
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		} catch (Exception e) {
			return null;
		}
	}

	private static Bitmap shape(Bitmap bitmap, int round, int size) {
		if (bitmap == null)
			return null;
		// Round 1 gives a size-by-size circle; otherwise a positive size scales the image to a
		// square, and 0 or less keeps the decoded image as it is.
		if (round == 1)
			return BitmapUtils.getRoundedBitmap(bitmap, size);
		return size > 0 ? Bitmap.createScaledBitmap(bitmap, size, size, true) : bitmap;
	}
}
