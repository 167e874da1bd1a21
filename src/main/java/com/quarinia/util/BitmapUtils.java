/*
 * Makes circular thumbnails. A filled circle is drawn first, and SRC_IN then keeps only the scaled
 * image's pixels that land inside it, so for size 96 the circle is centred at 48,48 with radius
 * 48.
 */
package com.quarinia.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public final class BitmapUtils {

	/** The image scaled to size x size and cut to a circle. */
	public static Bitmap getRoundedBitmap(Bitmap src, int size) {
		if (src == null)
			return null;
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(Bitmap.createScaledBitmap(src, size, size, true), 0, 0, paint);
		return output;
	}
}
