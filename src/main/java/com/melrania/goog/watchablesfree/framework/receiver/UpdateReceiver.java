/*
 * On each broadcast it receives, logs the current time in full date-time format and asks
 * PersistentService to start with action string "10", leaving all further work to that service.
 */
package com.melrania.goog.watchablesfree.framework.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrania.goog.watchablesfree.framework.L;
import com.melrania.goog.watchablesfree.framework.date.FingerprintDate;
import com.melrania.goog.watchablesfree.service.PersistentService;

import org.joda.time.format.DateTimeFormat;

public class UpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		L.fwtf(context, "Received UpdateReceiver @ : " + (new FingerprintDate()).now.toString(DateTimeFormat.fullDateTime()));
		Intent serviceIntent = new Intent(context,PersistentService.class);
		// The action is the decimal text of 10, so the service must compare against the string
		// "10", not an int.
		serviceIntent.setAction(String.valueOf(10));
		context.startService(serviceIntent);
	}
}
