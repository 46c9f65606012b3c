/*
 * Robolectric tests of the background refresh. The alarm set by Watchables.scheduleTasks targets
 * UpdateReceiver, which starts PersistentService with action "10". The service then stores the
 * feed and stops itself. Each test writes DATA_CHECK_TIMESTAMP and DATA_CHECKSUM into the
 * "watchables" preferences before starting the service, which chooses whether the service fetches.
 */
package com.melrania.goog.watchablesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.melrania.goog.watchablesfree.framework.receiver.UpdateReceiver;
import com.melrania.goog.watchablesfree.service.PersistentService;
import com.melrania.goog.watchablesfree.service.TransientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The background refresh. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	private Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs onCreate and then onStartCommand with flags 0 and startId 1, and returns the instance
	 * so the caller can wait on isStoppedBySelf.
	 */
	private PersistentService refresh() {
		Intent intent = new Intent(app, PersistentService.class).setAction("10");
		return Robolectric.buildService(PersistentService.class, intent).create().startCommand(0, 1).get();
	}

	@Test
	public void theAlarmReachesUpdateReceiverWhichStartsTheRefresh() throws Exception {
		Watchables.scheduleTasks(app);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// UPDATE_INTERVAL is 6 hours, so the trigger is about now + 21,600,000 ms; requiring more
		// than 18,000,000 ms allows for time passing between the call and the check.
		assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > 5 * 3600 * 1000L);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(UpdateReceiver.class.getName(), fired.getComponent().getClassName());

		// Sending the PendingIntent delivers the broadcast, and idling lets the receiver run
		// before the started service is read.
		alarm.operation.send();
		Run.idle(100);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(PersistentService.class.getName(), service.getComponent().getClassName());
		assertEquals("10", service.getAction());
	}

	@Test
	public void theRefreshStoresTheCatalogueAndStopsItself() throws Exception {
		Run.fresh();
		PersistentService service = refresh();
		// The service works off the test thread, so the test polls until the service stops itself
		// before it reads the database.
		Run.until(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(15, Run.count("SELECT COUNT(*) FROM fingerprint_video"));
		assertEquals(1, Run.count("SELECT COUNT(*) FROM fingerprint_pack"));
		// The default is 0, so a nonzero value shows the refresh saved a checksum.
		assertTrue(app.getSharedPreferences("watchables", Context.MODE_PRIVATE).getInt("DATA_CHECKSUM", 0) != 0);
	}

	@Test
	public void aRefreshWithinSixHoursStopsWithoutFetching() throws Exception {
		Run.fresh();
		// The check was one hour ago, inside the 6-hour window, so the refresh must stop without
		// fetching.
		app.getSharedPreferences("watchables", Context.MODE_PRIVATE).edit()
				.putLong("DATA_CHECK_TIMESTAMP", System.currentTimeMillis() - 3600 * 1000L).commit();
		PersistentService service = refresh();
		Run.until(() -> shadowOf(service).isStoppedBySelf());
		// No stored videos shows that nothing was downloaded.
		assertEquals(0, Run.count("SELECT COUNT(*) FROM fingerprint_video"));
		// A later start asks to be restarted after a kill, as the first does.
		assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(app, PersistentService.class).setAction("10"), 0, 2));
	}

	@Test
	public void aRefreshADayLaterFetchesAndDropsAVideoTheChangedFeedNoLongerLists() throws Exception {
		Run.fresh();
		android.content.ContentValues dropped = new android.content.ContentValues();
		dropped.put("id", "dropped-video");
		com.melrania.goog.watchablesfree.db.FingerprintDatabase.iOt(app, "fingerprint_video", "", dropped);
		// The check was 25 hours ago and the saved checksum is 1, which the feed does not match,
		// so the refresh fetches. The extra row must be deleted along with the old videos, and the
		// 15 feed videos stored again.
		app.getSharedPreferences("watchables", Context.MODE_PRIVATE).edit()
				.putLong("DATA_CHECK_TIMESTAMP", System.currentTimeMillis() - 25 * 3600 * 1000L).putInt("DATA_CHECKSUM", 1).commit();
		PersistentService service = refresh();
		Run.until(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(15, Run.count("SELECT COUNT(*) FROM fingerprint_video"));
		assertEquals(0, Run.count("SELECT COUNT(*) FROM fingerprint_video WHERE id = ?", "dropped-video"));
	}

	@Test
	public void aFailedRebuildLeavesTheSameGoodFeedToBeWrittenAgain() throws Exception {
		Run.fresh();
		PersistentService first = refresh();
		Run.until(() -> shadowOf(first).isStoppedBySelf());
		// Seven hours ago makes the check due again, while the checksum saved by the first run
		// stays.
		app.getSharedPreferences("watchables", Context.MODE_PRIVATE).edit()
				.putLong("DATA_CHECK_TIMESTAMP", System.currentTimeMillis() - 7 * 3600 * 1000L).commit();
		// This server answers with status 500; the assertion below shows the stored videos are
		// gone after the failed attempt.
		com.sun.net.httpserver.HttpServer maintenance = Run.serving(500, "{\"error\":\"maintenance\"}");
		PersistentService failed = refresh();
		Run.until(() -> shadowOf(failed).isStoppedBySelf());
		maintenance.stop(0);
		assertEquals(0, Run.count("SELECT COUNT(*) FROM fingerprint_video"));

		// With the address back on FeedServer, the unchanged feed must be stored whole again
		// rather than skipped as already stored.
		Watchables.Request.SERVER = "http://localhost:" + feedserver.FeedServer.PORT + "/";
		PersistentService again = refresh();
		Run.until(() -> shadowOf(again).isStoppedBySelf());
		assertEquals(15, Run.count("SELECT COUNT(*) FROM fingerprint_video"));
	}

	@Test
	public void theTransientServiceReloadsTheSettings() throws Exception {
		// TransientService with action "1" must make Watchables.P read the preferences again. The
		// test polls because that work runs off the test thread.
		app.getSharedPreferences("watchables", Context.MODE_PRIVATE).edit().putInt("TIMERLIMIT", 45).commit();
		Intent intent = new Intent(app, TransientService.class).setAction("1");
		Robolectric.buildIntentService(TransientService.class, intent).create().startCommand(0, 1);
		Run.until(() -> Watchables.P.TIMERLIMIT == 45);
	}
}
