/*
 * Draws launcher icons onto bitmaps of the platform icon size, and scales or crops wallpapers and
 * photos to a requested size. getIconSize reads the size once and caches it in a static field, and
 * createIconThumbnail uses that size for every icon. The wallpaper path decodes a stream and
 * shrinks the image only when it is larger than needed. The photo path crops src to the target's
 * aspect and can move the crop onto a face that findFace locates.
 */
package com.android.dxtop.launcher;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.FaceDetector;

import java.io.InputStream;

/**
 * Icon and bitmap scaling.
 */
final class Utilities {
	/**
	 * -1 marks the size as not read yet; the first getIconSize call replaces it with the value
	 * from the resources.
	 */
	private static int sIconSize = -1;

	/**
	 * The platform's launcher icon size in pixels.
	 */
	static int getIconSize() {
		if (sIconSize < 0) {
			sIconSize = (int) Resources.getSystem().getDimension(android.R.dimen.app_icon_size);
		}
		return sIconSize;
	}

	/**
	 * Returns the icon drawn on a square bitmap of icon size: scaled down to fit, or centered when
	 * smaller. An icon of exactly that size is returned as it is.
	 */
	static Drawable createIconThumbnail(Drawable icon) {
		final int size = getIconSize();
		int width = icon.getIntrinsicWidth();
		int height = icon.getIntrinsicHeight();
		if (width == size && height == size) {
			return icon;
		}
		// A drawable with no intrinsic size (zero or negative width or height) is drawn to fill
		// the whole square.
		if (width <= 0 || height <= 0) {
			width = size;
			height = size;
		}
		// The ratio is capped at 1, so small icons keep their size and are only centred. With size
		// 48, a 96x48 icon gives ratio 0.5 and is drawn 48x24 at left 0, top 12; a 32x32 icon
		// stays 32x32 at 8, 8.
		float ratio = Math.min(1f, Math.min((float) size / width, (float) size / height));
		width = (int) (width * ratio);
		height = (int) (height * ratio);
		final int left = (size - width) / 2;
		final int top = (size - height) / 2;

		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The icon's bounds are saved and restored after drawing, because setBounds changes the
		// drawable the caller still holds.
		Rect oldBounds = icon.copyBounds();
		icon.setBounds(left, top, left + width, top + height);
		icon.draw(canvas);
		icon.setBounds(oldBounds);
		return new IconBitmapDrawable(bitmap);
	}

	/**
	 * Decodes a wallpaper and scales it down, keeping its aspect, to the smallest size that still
	 * covers desiredWidth x desiredHeight. A smaller image is returned unscaled. The display size
	 * is not needed: the desired size already covers it.
	 */
	static Bitmap bitmapDownscaleSize(InputStream in, int desiredHeight, int desiredWidth,
			int displayHeight, int displayWidth) {
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		if (bitmap == null) {
			return null;
		}
		// The larger ratio wins so that both desired sides stay covered. A 2000x1000 image with
		// desired width 960 and height 800 gives max(0.48, 0.8) = 0.8 and is scaled to 1600x800.
		float scale = Math.max((float) desiredWidth / bitmap.getWidth(),
				(float) desiredHeight / bitmap.getHeight());
		if (scale >= 1f) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
		// createScaledBitmap can hand back its input, so the original is recycled only when a new
		// bitmap was made.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * A new width x height bitmap of the middle of src, scaled to fill it.
	 */
	static Bitmap createBitmapPhoto(Bitmap src, int width, int height) {
		return createBitmapPhoto(src, width, height, false);
	}

	/**
	 * As above; with faces, the crop is centred on the first face FaceDetector finds, as far as src reaches.
	 */
	static Bitmap createBitmapPhoto(Bitmap src, int width, int height, boolean faces) {
		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The larger ratio is used so that the source window w x h fills the target on both sides
		// and the excess is cut off. For a 400x300 src and a 100x100 target the scale is 1/3, the
		// window is about 300x300, and it starts near left 50, top 0.
		float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
		int w = (int) (width / scale);
		int h = (int) (height / scale);
		int left = (src.getWidth() - w) / 2;
		int top = (src.getHeight() - h) / 2;
		PointF face = faces ? findFace(src) : null;
		if (face != null) {
			// The window is centred on the face, then clamped to lie between 0 and the src edge
			// minus the window size.
			left = Math.max(0, Math.min(src.getWidth() - w, (int) face.x - w / 2));
			top = Math.max(0, Math.min(src.getHeight() - h, (int) face.y - h / 2));
		}
		new Canvas(photo).drawBitmap(src, new Rect(left, top, left + w, top + h),
				new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return photo;
	}

	/**
	 * The middle of the first face in src, or null. FaceDetector takes an RGB_565 bitmap of even width.
	 */
	private static PointF findFace(Bitmap src) {
		// & ~1 clears the lowest bit, so an odd width such as 401 becomes 400 and the last column
		// is left out.
		Bitmap rgb = Bitmap.createBitmap(src.getWidth() & ~1, src.getHeight(), Bitmap.Config.RGB_565);
		new Canvas(rgb).drawBitmap(src, 0, 0, null);
		FaceDetector.Face[] faces = new FaceDetector.Face[1];
		// The detector is asked for at most one face, which matches the one-slot array; a count of
		// 0 means no face was found.
		if (new FaceDetector(rgb.getWidth(), rgb.getHeight(), 1).findFaces(rgb, faces) == 0) {
			return null;
		}
		PointF middle = new PointF();
		faces[0].getMidPoint(middle);
		return middle;
	}
}
