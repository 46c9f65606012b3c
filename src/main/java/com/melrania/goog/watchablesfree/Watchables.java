package com.melrania.goog.watchablesfree;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melrania.goog.watchablesfree.framework.receiver.UpdateReceiver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: saved settings, the feed server's address, the shared typeface, the network
 * check, the refresh alarm and the one background thread.
 */
public class Watchables extends Application {

	/** The catalogue is checked at most every 6 hours, so the alarm fires at that pace. */
	static final long UPDATE_INTERVAL = AlarmManager.INTERVAL_HOUR * 6;

	/** One thread, so background work runs one task at a time in submission order. */
	private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

	public static Typeface proximaNovaBold = null;

	@Override
	public void onCreate() {
		super.onCreate();
		Request.SERVER = getString(R.string.feed_server);
		proximaNovaBold = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Bold.otf");
		P.read(this);
	}

	/** Where the requests go. */
	public static class Request {
		/** Base URL of the feed server, ending in "/". */
		public static String SERVER = null;
	}

	/** Saved settings, kept in SharedPreferences under the field names. */
	public static class P {
		public static String APP_U_TOKEN = "";
		/** Time of the last catalogue check in milliseconds, 0 when none ran yet. */
		public static long DATA_CHECK_TIMESTAMP = 0;
		public static int DATA_CHECKSUM = 0;
		/** Timer limit in minutes, 0 means off. */
		public static int TIMERLIMIT = 20;
		/** Milliseconds left on the running timer. */
		public static int TIMERLIMIT_COUNTER = 20 * 60 * 1000;
		public static boolean APP_TIMER_FIRST = false;
		/** Position of the age row in the action bar's spinner, 1 is 3-12. */
		public static int APP_AGE_SELECTED = 1;
		public static int APP_MIN_AGE = 3;
		public static int APP_MAX_AGE = 12;

		private static SharedPreferences preferences(Context context) {
			return context.getSharedPreferences("watchables", Context.MODE_PRIVATE);
		}

		public static synchronized void read(Context context) {
			SharedPreferences sp = preferences(context);
			APP_U_TOKEN = sp.getString("APP_U_TOKEN", "");
			DATA_CHECK_TIMESTAMP = sp.getLong("DATA_CHECK_TIMESTAMP", 0);
			DATA_CHECKSUM = sp.getInt("DATA_CHECKSUM", 0);
			TIMERLIMIT = sp.getInt("TIMERLIMIT", 20);
			TIMERLIMIT_COUNTER = sp.getInt("TIMERLIMIT_COUNTER", TIMERLIMIT * 60 * 1000);
			APP_TIMER_FIRST = sp.getBoolean("APP_TIMER_FIRST", false);
			APP_AGE_SELECTED = sp.getInt("APP_AGE_SELECTED", 1);
			APP_MIN_AGE = sp.getInt("APP_MIN_AGE", 3);
			APP_MAX_AGE = sp.getInt("APP_MAX_AGE", 12);
		}

		public static synchronized void write(Context context) {
			preferences(context).edit()
			.putString("APP_U_TOKEN", APP_U_TOKEN)
			.putLong("DATA_CHECK_TIMESTAMP", DATA_CHECK_TIMESTAMP)
			.putInt("DATA_CHECKSUM", DATA_CHECKSUM)
			.putInt("TIMERLIMIT", TIMERLIMIT)
			.putInt("TIMERLIMIT_COUNTER", TIMERLIMIT_COUNTER)
			.putBoolean("APP_TIMER_FIRST", APP_TIMER_FIRST)
			.putInt("APP_AGE_SELECTED", APP_AGE_SELECTED)
			.putInt("APP_MIN_AGE", APP_MIN_AGE)
			.putInt("APP_MAX_AGE", APP_MAX_AGE)
			.commit();
		}
	}

	public static boolean isNetworkOK(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/**
	 * Sets the alarm that fires UpdateReceiver one interval from now. Each call replaces the
	 * pending alarm.
	 */
	public static void scheduleTasks(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0,
				new Intent(context, UpdateReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		am.set(AlarmManager.RTC, System.currentTimeMillis() + UPDATE_INTERVAL, pi);
	}

	public static void runOnBackground(Context context, Runnable task) {
		BACKGROUND.execute(task);
	}
}
