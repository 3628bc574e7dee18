/*
 * Turns picked-image Uris into file paths or bitmaps, and writes bitmaps as PNG files into two
 * folders under the external storage root. Every method reports failure by returning null instead
 * of throwing, apart from errors raised by the platform calls themselves.
 */
package com.dormefen.videoclip.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

	/**
	 * Folder of cropped avatar pictures, under the app's external folder.
	 */
	private static final String CAMERA_DIR = "/videoClip/camera";

	/**
	 * Folder of cover frames, under the app's external folder.
	 */
	private static final String COVER_DIR = "/videoClip/cover";

	/**
	 * The file path behind a picked image: the path of a file Uri, or the MediaStore DATA column of
	 * a content Uri. Null when the Uri is null or has no such row.
	 */
	public static String getFilePathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A file Uri already holds the path, so no query is needed.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		String[] projection = {MediaStore.Images.Media.DATA};
		// Content Uris are resolved through their provider's DATA column; the query returns null
		// when no provider answers.
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				// Throws IllegalArgumentException when the provider has no DATA column.
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			return null;
		} finally {
			// The cursor is closed on every path, including the return above.
			cursor.close();
		}
	}

	/**
	 * The file path behind the image Uri an Intent carries as its data.
	 */
	public static String getPathFromIntent(Context context, Intent intent) {
		// intent must be non-null; a null getData() gives null through getFilePathFromUri.
		return getFilePathFromUri(context, intent.getData());
	}

	/**
	 * Saves a cropped picture as a PNG under videoClip/camera; the path, or null on failure.
	 */
	public static String saveBitmapToCamera(Bitmap bitmap) {
		return savePng(bitmap, CAMERA_DIR);
	}

	/**
	 * Saves a cover frame as a PNG under videoClip/cover; the path, or null for a null bitmap or on
	 * failure.
	 */
	public static String saveBitmap(Bitmap bitmap) {
		return savePng(bitmap, COVER_DIR);
	}

	private static String savePng(Bitmap bitmap, String dirName) {
		if (bitmap == null) {
			return null;
		}
		// Built from the external storage root plus dirName, for example the root followed by
		// /videoClip/cover.
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + dirName);
		// An existing folder is used as is; a folder that cannot be created makes the save return
		// null.
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		// Named by the current time in milliseconds, for example 1500000000000.png.
		File file = new File(dir, System.currentTimeMillis() + ".png");
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect. A false return means
			// nothing usable was written.
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				return null;
			}
			out.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			return null;
		} finally {
			if (out != null) {
				try {
					// Closed on every path, after success as well as failure.
					out.close();
				} catch (IOException e) {
					// the data was already flushed or the save already failed
				}
			}
		}
	}

	public static Uri fileToUri(String path) {
		return Uri.fromFile(new File(path));
	}

	/**
	 * Decodes the image the Uri points to; null when it cannot be opened or decoded.
	 */
	public static Bitmap loadBitmapFromUri(ContentResolver resolver, Uri uri) {
		InputStream in = null;
		try {
			in = resolver.openInputStream(uri);
			if (in == null) {
				return null;
			}
			// decodeStream returns null when the data is not a decodable image.
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing was written, so nothing is lost
				}
			}
		}
	}
}
