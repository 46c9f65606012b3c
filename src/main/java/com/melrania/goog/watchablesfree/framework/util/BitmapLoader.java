package com.melrania.goog.watchablesfree.framework.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melrania.goog.watchablesfree.framework.L;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

public final class BitmapLoader {

	/**
	 * Picks an inSampleSize from the screen's pixel size. Only one ratio is computed, chosen by
	 * which side is longer, and the other stays 1, so the larger of the two is the scale.
	 * Example: a 2000x1000 image on a 1080x1920 screen takes the else branch, heightRatio =
	 * round(1000/1920) = 1, so scale is 1.
	 */
	private static int getScale(Context context,int originalWidth, int originalHeight) {

		try {

			int optimalWidth  = context.getResources().getDisplayMetrics().widthPixels;
			int optimalHeight = context.getResources().getDisplayMetrics().heightPixels;

			int scale = 1;

			int widthRatio = 1;
			int heightRatio = 1;

			if (originalWidth > optimalWidth || originalHeight > optimalHeight) {
				if (originalWidth < originalHeight) {
					widthRatio  = Math.round((float) originalWidth  / (float) optimalWidth);
				}
				else {
					heightRatio = Math.round((float) originalHeight / (float) optimalHeight);
				}
				scale = heightRatio > widthRatio ? heightRatio : widthRatio;
			}
			return scale;
		}
		catch (Exception e) {
			L.fe(context,"Exception",e);
			return 1;
		}
	}

	/**
	 * Scales Bitmap images to the maximum dimensions of the screen width or height.
	 *
	 * @param context for logging
	 * @param drawableId image to scale
	 *
	 * @return BitmapFactory.Options with optimal inSampleSize
	 */
	private static BitmapFactory.Options getOptionsForAssets(Context context, int drawableId) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The bounds-only pass reads outWidth/outHeight without allocating pixels. The flag
			// must be cleared before returning, or the caller's real decode yields no bitmap.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(context.getResources(),drawableId,options);
			options.inSampleSize = getScale(context,options.outWidth,options.outHeight);
			options.inJustDecodeBounds = false;
			return options;
		}
		catch (Exception e) {
			// On failure the caller decodes with default options, at full size.
			L.fe(context,"Exception",e);
			return new BitmapFactory.Options();
		}
	}

	/**
	 * Scales Bitmap images to the maximum dimensions of the screen width or height.
	 *
	 * @param context for logging
	 * @param filePath file with image to scale
	 *
	 * @return BitmapFactory.Options with optimal inSampleSize
	 */
	private static BitmapFactory.Options getOptionsForFile(Context context, String filePath) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			options.inSampleSize = getScale(context,options.outWidth, options.outHeight);
			options.inJustDecodeBounds = false;
			return options;
		}
		catch (Exception e) {
			L.fe(context,"Exception",e);
			return new BitmapFactory.Options();
		}
	}

	/**
	 * Scales Bitmap images to the maximum dimensions of the screen width or height.
	 *
	 * @param context for logging
	 * @param _url image to scale
	 *
	 * @return BitmapFactory.Options with optimal inSampleSize
	 */
	private static BitmapFactory.Options getOptionsForUrl(Context context, String _url) {
		BitmapFactory.Options	options = new BitmapFactory.Options();
		// The flag is set before the try, so a failed fetch returns options that still only read
		// bounds. The caller's decode then returns null.
		options.inJustDecodeBounds = true;
		try {
			URL url = new URL(_url);
			// This opens its own connection, so a URL load downloads the image twice: once here
			// for bounds, once in loadBitmapFromUrl.
			InputStream in = url.openConnection().getInputStream();
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = getScale(context,options.outWidth,options.outHeight);
			options.inJustDecodeBounds = false;
			return options;
		}
		catch (Exception e) {
			L.fe(context,"Exception",e);
			return options;
		}
	}

	/**
	 * Loads a scaled Bitmap from a file
	 *
	 * @param context for logging
	 * @param filePath path to image on SDCard or internal storage to load
	 *
	 * @return scaled Bitmap or NULL in case of failure
	 */
	public static Bitmap loadBitmapFromFile (Context context, String filePath) {
		return BitmapFactory.decodeFile(filePath,getOptionsForFile(context,filePath));
	}

	/**
	 * Loads a scaled Bitmap from a resource
	 *
	 * @param context for logging
	 * @param drawableId resource id of the image to load
	 *
	 * @return scaled Bitmap or NULL in case of failure
	 */
	public static Bitmap loadBitmapFromAssets(Context context, int drawableId) {
		return BitmapFactory.decodeResource(context.getResources(), drawableId, getOptionsForAssets(context,drawableId));
	}

	/**
	 * Loads a scaled Bitmap from a URL
	 *
	 * @param context for logging
	 * @param _url path to image as URL to load
	 *
	 * @return scaled Bitmap or NULL in case of failure
	 */
	public static Bitmap loadBitmapFromUrl (Context context, String _url) {
		try {
			URL url = new URL(_url);
			InputStream in = url.openConnection().getInputStream();
			try {
				return BitmapFactory.decodeStream(in, null, getOptionsForUrl(context,_url));
			}
			finally {
				in.close();
			}
		}
		catch (Exception e) {
			// Bad URLs and network errors return null without logging.
			return null;
		}
	}

	/**
	 * Condition a Bitmap by scaling it either to a specified size or a maximum size
	 * according to the size of the display.
	 * 
	 * @param context for logging
	 * @param by bitmap as a byte array
	 * @param scale should the bitmap be scaled, pass factor or pass '1'
	 * 
	 * @return {@link Bitmap} or null
	 */
	public static Bitmap conditionBitmap(Context context, byte[] by, int scale) {
		Bitmap bitmap = null;
		InputStream is = null;
		BitmapFactory.Options options = null;

		try {
			is = new ByteArrayInputStream(by);
			options = new BitmapFactory.Options();
		}
		catch (Exception e) {
			L.fe(context,"Exception",e);
			return bitmap;
		}

		try {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			// The bounds pass consumes the stream, so a fresh stream over the same bytes is made
			// for the real decode.
			is.close();
		}
		catch (Exception e) {}
		
		try {
			// A scale of 1 means "fit to screen". Any other value is used as inSampleSize as
			// given.
			if (scale == 1) {
				options.inSampleSize = getScale(context,options.outWidth, options.outHeight);
			}
			else {
				options.inSampleSize = scale;
			}
			options.inJustDecodeBounds = false;
			is = new ByteArrayInputStream(by);
			bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (Exception e) {}

		return bitmap;
	}
}
