/*
 * Robolectric tests of Main losing its network, simulated by setting the shadowed
 * ConnectivityManager's active network to null and later restoring the saved one. The first test
 * builds Main through its own controller, not Run.main, so it can pause and resume it; the second
 * clicks a video tile while offline.
 */
package com.melrania.goog.watchablesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melrania.goog.watchablesfree.ui.Main;
import com.melrania.goog.watchablesfree.ui.custom.FPPTileVideoSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Main's offline dialog. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

	@Test
	public void resumingOfflineShowsTheDialogAndRetryClosesItOnceOnline() throws Exception {
		Run.fresh();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		Run.until(() -> Run.galleryRows(main) > 0);
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved before going offline so the same network can be restored for the last retry.
		NetworkInfo online = cm.getActiveNetworkInfo();

		shadowOf(cm).setActiveNetworkInfo(null);
		// Pausing and resuming is what makes Main check the network again.
		controller.pause().resume();
		Run.idle(200);
		Dialog offline = ShadowDialog.getLatestDialog();
		assertTrue(offline.isShowing());
		assertTrue(offline.findViewById(R.id.offline_heading).isShown());

		offline.findViewById(R.id.offline_retry).performClick();
		Run.idle(200);
		Dialog again = ShadowDialog.getLatestDialog();
		// A retry while still offline shows a new dialog in place of the first.
		assertNotSame(offline, again);
		assertTrue(again.isShowing());

		shadowOf(cm).setActiveNetworkInfo(online);
		again.findViewById(R.id.offline_retry).performClick();
		Run.idle(200);
		assertFalse(again.isShowing());
	}

	@Test
	public void aVideoClickedOfflineShowsTheDialogInsteadOfTheVideo() throws Exception {
		Main main = Run.main();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Run.all(Run.galleryRowViews(main).get(0), FPPTileVideoSmall.class).get(0).findViewById(R.id.background).performClick();
		Run.idle(500);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.offline_retry).isShown());
		// The landing frame still holds the gallery, so no video was opened.
		assertEquals("GALLERY", main.getSupportFragmentManager().findFragmentById(R.id.landing).getTag());
	}
}
