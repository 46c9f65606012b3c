/*
 * Robolectric tests of the start-up chain: each activity is built with setup, and the intent it
 * starts is read from its shadow and used to build the next one. Going offline means setting the
 * shadowed ConnectivityManager's active network to null. Retrying stays on Splash until the saved
 * network is restored.
 */
package com.melrania.goog.watchablesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.melrania.goog.watchablesfree.ui.Login;
import com.melrania.goog.watchablesfree.ui.Main;
import com.melrania.goog.watchablesfree.ui.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start, Splash to Login to Main, and Splash's offline dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The application's ConnectivityManager, whose shadow the tests switch between offline and the
	 * saved network.
	 */
	private static ConnectivityManager network() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Test
	public void onlineSplashOpensLoginWhichOpensMain() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Splash finishes once it has started Login, so its next started intent is read only after
		// that.
		Run.until(() -> splash.isFinishing());
		Intent login = shadowOf(splash).getNextStartedActivity();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());

		Login loginActivity = Robolectric.buildActivity(Login.class, login).setup().get();
		// Login starts Main and finishes during its setup, with no user input.
		assertEquals(Main.class.getName(), shadowOf(loginActivity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(loginActivity.isFinishing());
	}

	@Test
	public void offlineSplashShowsTheDialogWhoseRetryChecksAgain() {
		android.net.NetworkInfo online = network().getActiveNetworkInfo();
		shadowOf(network()).setActiveNetworkInfo(null);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Run.idle(500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// While offline, Splash starts nothing, even after a retry.
		assertNull(shadowOf(splash).getNextStartedActivity());

		dialog.findViewById(R.id.offline_retry).performClick();
		Run.idle(500);
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// With the saved network back, the newest dialog's retry lets Splash go on to Login.
		shadowOf(network()).setActiveNetworkInfo(online);
		ShadowDialog.getLatestDialog().findViewById(R.id.offline_retry).performClick();
		Run.until(() -> splash.isFinishing());
		assertEquals(Login.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backOnTheOfflineDialogClosesSplash() {
		shadowOf(network()).setActiveNetworkInfo(null);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Run.idle(500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the Back key's down event is sent, and that alone closes the dialog and finishes
		// Splash.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Run.until(() -> splash.isFinishing());
		assertFalse(dialog.isShowing());
	}
}
