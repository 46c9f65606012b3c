/*
 * Writes messages to Android's log under one tag. No method reads its Context argument. The Map
 * overload also sends the event to Flurry before it logs the event.
 */
package com.melrania.goog.watchablesfree.framework;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Logging. The Context may be null everywhere. The Map form also sends an analytics event.
 */
public final class L {

	/**
	 * The one tag used for every line, so filtering logcat by it shows all of this app's output.
	 */
	private static final String TAG = "Watchables";

	public static void fi(Context context, String level, String message) {
		Log.i(TAG, level + " : " + message);
	}

	public static void fi(Context context, String event, Map<String, String> parameters) {
		// Flurry gets the event first; the log line then prints the parameters through
		// Map.toString.
		FlurryAgent.logEvent(event, parameters);
		Log.i(TAG, event + " : " + parameters);
	}

	public static void fe(Context context, String level, Throwable error) {
		Log.e(TAG, level, error);
	}

	public static void fe(Context context, String level, String message) {
		Log.e(TAG, level + " : " + message);
	}

	public static void fwtf(Context context, String message) {
		// Logs at warning level.
		Log.w(TAG, message);
	}
}
