/*
 * Builds one shared background bitmap from an image file and sets it on a view, keeping the file
 * name, scale mode, bitmap, canvas and drawable as static state. setWallpaper rebuilds only when
 * the file, the mode or the target size changes. It reuses the bitmap and canvas when their size
 * still matches. applyBackground later puts the same drawable on other views.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

@SuppressWarnings("deprecation")
public class WallpaperBackground {
	private static String path = "";
	private static int scaleMode = 0;
	private static Bitmap bitmap;
	private static Canvas canvas;
	private static Drawable drawable;


	public static void applyBackground(View view) {
		applyDrawable(view, drawable);
	}


	/**
	 * Kept in its own method so the newer setBackground call is reached only on API 16 and later.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void setViewBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}


	public static boolean hasBitmap() {
		return bitmap != null;
	}


	public static boolean setWallpaper(Resources res, View backgroundMatrix, String filename, int scSize, int fw, int fh) {
		// Either the file or the mode changed; an empty name drops the bitmap and clears the view
		// background.
		if (scSize != scaleMode || !path.equals(filename)) {
			if (filename.isEmpty()) {
				scaleMode = scSize;
				path = "";
				if (bitmap != null) {
					applyDrawable(backgroundMatrix, null);
					bitmap.recycle();
					bitmap = null;
					canvas = null;
					drawable = null;
				}
				return true;
			}
			path = filename;
			scaleMode = scSize;
		} else if (bitmap == null || fw == bitmap.getWidth() && fh == bitmap.getHeight())
			return false;

		// Reached when the file or mode changed, or when only the target size differs from the
		// current bitmap; with no change the method has already returned false.
		final Bitmap src = BitmapFactory.decodeFile(filename);
		if (src == null) {
			Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888).eraseColor(KeyboardSettings.colorScheme == 1 ? 0xffC0C0C0 : 0xff505050);
			return true;
		}

		final int sw = src.getWidth(), sh = src.getHeight();
		Bitmap tmp;
		switch (scSize) {
			default:
				// The default mode tiles the source from the top-left corner; the bitmap and
				// canvas are reused when the bitmap is already fw by fh.
				if (bitmap == null || fw != bitmap.getWidth() || fh != bitmap.getHeight()) {
					if (bitmap != null) bitmap.recycle();
					bitmap = Bitmap.createBitmap(fw, fh, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(bitmap);
				}
				for (int y = 0; y < fh; y += sh)
					for (int x = 0; x < fw; x += sw)
						canvas.drawBitmap(src, x, y, null);
				break;

			case 1:
				int w, h;
				// Mode 1 scales the image to cover the whole area, keeping its aspect and rounding
				// up. For fw 1080, fh 600 and a 500 by 500 source, the scaled image is 1080 by
				// 1080 and its lower 480 rows are cut off.
				if (fw * sh >= sw * fh) {
					w = fw;
					h = (fw * sh + sw - 1) / sw;
				} else {
					h = fh;
					w = (fh * sw + sh - 1) / sh;
				}
				tmp = Bitmap.createScaledBitmap(src, w, h, true);

				if (bitmap == null || fw != bitmap.getWidth() || fh != bitmap.getHeight()) {
					if (bitmap != null) bitmap.recycle();
					bitmap = Bitmap.createBitmap(fw, fh, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(bitmap);
				}
				canvas.drawBitmap(tmp, 0, 0, null);
				tmp.recycle();
				break;

			case 2:
				if (bitmap != null) bitmap.recycle();
				// Mode 2 stretches the image to exactly fw by fh, ignoring its aspect.
				bitmap = Bitmap.createScaledBitmap(src, fw, fh, true);
				canvas = new Canvas(bitmap);
				break;
		}
		// The new drawable is stored for later applyBackground calls and set on the given view.
		drawable = new BitmapDrawable(res, bitmap);
		applyDrawable(backgroundMatrix, drawable);
		return true;
	}


	private static void applyDrawable(final View matrix, final Drawable bkgnd) {
		// A null view is ignored.
		if (matrix != null)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				setViewBackground(matrix, bkgnd);
			else
				matrix.setBackgroundDrawable(bkgnd);
	}
}
