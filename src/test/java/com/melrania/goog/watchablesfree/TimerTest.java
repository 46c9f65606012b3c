/*
 * Robolectric tests of the viewing timer, driven through the settings spinner, timer dialog and
 * hub button a user touches. setTimer opens the timer dialog from row 6 of the action bar's
 * settings spinner and moves its seek bar, and timerRow reads the time left, or "Timer OFF", from
 * row 5. Whether a countdown runs is read from TIMER_REFRESH messages on Main's static HANDLER,
 * and the time left in milliseconds from Watchables.P.TIMERLIMIT_COUNTER.
 */
package com.melrania.goog.watchablesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrania.goog.watchablesfree.ui.Main;
import com.melrania.goog.watchablesfree.ui.custom.FPPTileVideoSmall;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The viewing timer, and the hub pausing it. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

	/**
	 * The what-code looked for on Main's HANDLER: a queued message with it means the countdown
	 * refreshes again, and none means it has stopped.
	 */
	private static final int TIMER_REFRESH = 90;

	/**
	 * Leaves the dialog open and unconfirmed; the caller clicks R.id.timer_set to save the value.
	 */
	private static Dialog setTimer(Main main, int minutes) {
		Spinner settings = (Spinner) main.getSupportActionBar().getCustomView().findViewById(R.id.choose_age);
		// Builds row 6 as the open spinner would and clicks it; the dialog that click opens is
		// then taken as the latest dialog.
		settings.getAdapter().getDropDownView(6, null, new FrameLayout(main)).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.timer_set_bar)).setProgress(minutes);
		return dialog;
	}

	private static String timerRow(Main main) {
		Spinner settings = (Spinner) main.getSupportActionBar().getCustomView().findViewById(R.id.choose_age);
		View row = settings.getAdapter().getDropDownView(5, null, new FrameLayout(main));
		return ((TextView) row.findViewById(R.id.navigation_actionbar_settings_label)).getText().toString();
	}

	/** The hub button the SDK shows, as the user finds it on screen. */
	private static Button hub(Main main) {
		Button hub = null;
		// The last visible match wins. With none, null comes back and the caller's performClick
		// throws, as when the Fingerprint stub's button is still GONE.
		for (Button button : Run.all(main.getWindow().getDecorView(), Button.class)) {
			if (button.getText().toString().equals("Hub") && button.isShown()) {
				hub = button;
			}
		}
		return hub;
	}

	private static Handler handler() {
		return ReflectionHelpers.getStaticField(Main.class, "HANDLER");
	}

	/** The user leaves the app and comes back to it. */
	private static void leaveAndReturn() {
		// Follows Android's lifecycle order for leaving and coming back. The 5 seconds pass while
		// the activity is stopped, so a countdown left running would show there.
		Run.controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Run.controller.restart().start().resume();
		Run.idle(500);
	}

	@Test
	public void aOneMinuteTimerCountsDownAndThenThanks() throws Exception {
		Main main = Run.main();
		Dialog dialog = setTimer(main, 1);
		assertEquals("1 minute", ((TextView) dialog.findViewById(R.id.timer_set_value)).getText().toString());
		dialog.findViewById(R.id.timer_set).performClick();
		assertFalse(dialog.isShowing());
		// 20 is only the fallback for a missing key, so reading 1 proves that the confirm stored
		// the limit.
		assertEquals(1, main.getSharedPreferences("watchables", android.content.Context.MODE_PRIVATE).getInt("TIMERLIMIT", 20));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("00:00:58", timerRow(main));

		Run.all(Run.galleryRowViews(main).get(0), FPPTileVideoSmall.class).get(0).findViewById(R.id.background).performClick();
		Run.showing(main, "VIDEO");
		TextView player = Run.player(main);
		Run.until(() -> player.getText().toString().startsWith("Playing"));
		// With 58 s left, 60 s more runs the limit out. The player must then be paused and the
		// expired message shown with THRESHOLD replaced by "1 minute".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(player.getText().toString().startsWith("Paused"));
		Dialog thanks = ShadowDialog.getLatestDialog();
		assertTrue(thanks.isShowing());
		assertEquals(main.getString(R.string.timer_expired_message).replace("THRESHOLD", "1 minute"),
				((TextView) thanks.findViewById(R.id.message_description)).getText().toString());
		leaveAndReturn();
		assertTrue(thanks.isShowing());
	}

	@Test
	public void zeroSwitchesTheTimerOffAndItStaysOffAfterARestartAndTheHub() throws Exception {
		Main main = Run.main();
		Run.idle(3000);
		Dialog dialog = setTimer(main, 0);
		assertEquals("Timer OFF", ((TextView) dialog.findViewById(R.id.timer_set_value)).getText().toString());
		dialog.findViewById(R.id.timer_set).performClick();
		// 25 minutes of clock time with the timer off. No refresh may be queued, and the latest
		// dialog, the closed timer dialog, must not have been replaced by an open expired one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(25));
		assertEquals("Timer OFF", timerRow(main));
		assertFalse(handler().hasMessages(TIMER_REFRESH));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Main again = Run.mainShowing();
		assertEquals("Timer OFF", timerRow(again));
		hub(again).performClick();
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(25));
		assertEquals("Timer OFF", timerRow(again));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theHubAndLeavingTheAppPauseTheCountdownAndReturningResumesIt() throws Exception {
		Main main = Run.main();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(handler().hasMessages(TIMER_REFRESH));
		hub(main).performClick();
		Dialog open = ShadowDialog.getLatestDialog();
		assertTrue(open.isShowing());
		assertFalse(handler().hasMessages(TIMER_REFRESH));
		int left = Watchables.P.TIMERLIMIT_COUNTER;

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		open.dismiss();
		// Dialog dismissal reaches its listener through a posted message, so the looper runs
		// before checking that closing the hub requeued the refresh.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(handler().hasMessages(TIMER_REFRESH));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Exactly one 1000 ms tick since the hub closed, so the 30 s it stood open did not count.
		assertEquals(left - 1000, Watchables.P.TIMERLIMIT_COUNTER);

		// Leaving the app stops the countdown too, and coming back goes on from where it stopped.
		left = Watchables.P.TIMERLIMIT_COUNTER;
		leaveAndReturn();
		assertEquals(left, Watchables.P.TIMERLIMIT_COUNTER);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(left - 2000, Watchables.P.TIMERLIMIT_COUNTER);
	}
}
