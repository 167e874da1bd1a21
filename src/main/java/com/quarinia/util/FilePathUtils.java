package com.quarinia.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class FilePathUtils {

	/** The path of a picked file: its own, the provider's _data, or a copy in the cache folder. */
	public static String getPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		if (uri.getScheme() == null || "file".equals(uri.getScheme()))
			return uri.getPath();
		if (!"content".equals(uri.getScheme()))
			return null;
		String name = uri.getLastPathSegment();
		try {
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int data = cursor.getColumnIndex("_data");
						if (data >= 0 && cursor.getString(data) != null)
							return cursor.getString(data);
						int displayName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						if (displayName >= 0 && cursor.getString(displayName) != null)
							name = cursor.getString(displayName);
					}
				} finally {
					cursor.close();
				}
			}
			InputStream in = context.getContentResolver().openInputStream(uri);
			if (in == null)
				return null;
			File copy = new File(context.getCacheDir(), new File(name == null ? "picked" : name).getName());
			StreamUtils.copy(in, new FileOutputStream(copy));
			return copy.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}

	/** The name's extension from its last dot, dot included; "" for a name with no dot. */
	public static String getExtension(String name) {
		return name.lastIndexOf(".") < 0 ? "" : name.substring(name.lastIndexOf("."));
	}
}
