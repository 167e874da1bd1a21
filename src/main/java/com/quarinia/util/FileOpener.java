/*
 * Hands a local file to another app with an ACTION_VIEW intent typed from the file's extension; a
 * missing file throws before any intent is built.
 */
package com.quarinia.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class FileOpener {

	/** Opens the file in the app that views its type. */
	public static void openFile(Context context, File file) throws IOException {
		if (!file.exists())
			throw new FileNotFoundException(file.getAbsolutePath());
		String name = file.getName();
		String type = MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
