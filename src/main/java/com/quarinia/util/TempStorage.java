/*
 * Picks and creates a scratch directory: QuariNia/.temp on external storage when it is mounted,
 * otherwise the app's cache directory.
 */
package com.quarinia.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class TempStorage {
	
	File tempDirectory;
	
	
	public TempStorage(Context ctx){
		tempDirectory = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? new File(Environment.getExternalStorageDirectory(), "QuariNia/.temp")
				: ctx.getCacheDir();

		if (!tempDirectory.exists()) {
			tempDirectory.mkdirs();
		}
	}

}
