/*
 * Tests the catalogue update that Main runs when it starts: a full store, the 6-hour skip, the
 * skip for an unchanged checksum, recovery after a bad or failed feed, workers without a Context,
 * and the toast for a failed request. saved writes the check time and checksum that decide which
 * of these paths runs.
 */
package com.melrania.goog.watchablesfree;

import static com.melrania.goog.watchablesfree.Run.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melrania.goog.watchablesfree.model.FPPCategory;
import com.melrania.goog.watchablesfree.model.FPPSize;
import com.melrania.goog.watchablesfree.model.FPPVideo;
import com.melrania.goog.watchablesfree.ui.Main;
import com.sun.net.httpserver.HttpServer;

import feedserver.FeedServer;

import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The catalogue update at Main's start, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	private static final long HOUR = 3600 * 1000L;

	/**
	 * Stores now minus checkedAgo, so saved(5 * HOUR, 0) means the last check was five hours ago.
	 */
	private static void saved(long checkedAgo, int checksum) {
		RuntimeEnvironment.getApplication().getSharedPreferences("watchables", Context.MODE_PRIVATE).edit()
				.putLong("DATA_CHECK_TIMESTAMP", System.currentTimeMillis() - checkedAgo)
				.putInt("DATA_CHECKSUM", checksum).commit();
	}

	/** The stub feed server set again: the next start stores its whole catalogue and shows the gallery. */
	private static void theNextStartWithTheGoodFeedStoresItWhole() {
		// Request.SERVER is static, so a test that pointed it at another server has to set it
		// back. The next start must then store all 15 videos and show gallery rows.
		Watchables.Request.SERVER = "http://localhost:" + FeedServer.PORT + "/";
		Main main = Run.mainShowing();
		Run.until(() -> Run.galleryRows(main) > 0);
		assertEquals(15, count("SELECT COUNT(*) FROM fingerprint_video"));
	}

	@Test
	public void mainStartStoresTheWholeCatalogue() throws Exception {
		Run.main();
		// Packs start unpurchased and pack images start without bytes, as FPPPackWorker's
		// insert-only values set them.
		assertEquals(1, count("SELECT COUNT(*) FROM fingerprint_pack WHERE id = 1 AND purchased = 0"));
		assertEquals(1, count("SELECT COUNT(*) FROM fingerprint_pack_video WHERE pack = 1 AND video = 'guitar-strum'"));
		assertEquals(1, count("SELECT COUNT(*) FROM fingerprint_pack_image WHERE pack = 1 AND image IS NULL"));
		assertEquals(3, count("SELECT COUNT(*) FROM fingerprint_category"));
		assertEquals(12, count("SELECT COUNT(*) FROM fingerprint_category_image"));
		assertEquals(15, count("SELECT COUNT(*) FROM fingerprint_video"));
		assertEquals(1, count("SELECT COUNT(*) FROM fingerprint_video WHERE in_pack = 1"));
		assertEquals(15, count("SELECT COUNT(*) FROM fingerprint_video_image"));
		assertTrue(System.currentTimeMillis() - Watchables.P.DATA_CHECK_TIMESTAMP < HOUR);
	}

	@Test
	public void aCheckWithinSixHoursDownloadsNothing() throws Exception {
		Run.fresh();
		// Five hours is inside the 6-hour interval, so the start downloads nothing and the gallery
		// shows its empty panel.
		saved(5 * HOUR, 0);
		Main main = Run.mainShowing();
		assertTrue(Run.shown(main, R.id.gallery_empty));
		assertEquals(0, count("SELECT COUNT(*) FROM fingerprint_video"));
	}

	@Test
	public void anUnchangedChecksumStoresNothingButTheCheckTime() throws Exception {
		Run.fresh();
		String feed;
		try (Scanner in = new Scanner(new URL(Watchables.Request.SERVER + "api/v2/videos").openStream(), "UTF-8")) {
			feed = in.useDelimiter("\\A").next();
		}
		// The saved checksum is the hashCode of the feed as JSONObject serialises it. With that
		// value the 7-hour-old check stores no videos and only renews the check time.
		saved(7 * HOUR, new JSONObject(feed).toString().hashCode());
		Run.mainShowing();
		assertEquals(0, count("SELECT COUNT(*) FROM fingerprint_video"));
		assertTrue(System.currentTimeMillis() - Watchables.P.DATA_CHECK_TIMESTAMP < HOUR);
	}

	@Test
	public void aFeedThatFailsPartWayIsFetchedAgainAtTheNextStart() throws Exception {
		Run.fresh();
		// This feed has only empty pack and category arrays; after it the good feed must still be
		// stored whole.
		HttpServer broken = Run.serving(200, "{\"pack\":[],\"category\":[]}");
		Run.mainShowing();
		broken.stop(0);

		theNextStartWithTheGoodFeedStoresItWhole();
	}

	@Test
	public void aFailedRebuildLeavesTheSameGoodFeedToBeWrittenAgain() throws Exception {
		Run.main();
		// Keeps the checksum of the good feed but makes the check due again.
		saved(7 * HOUR, Watchables.P.DATA_CHECKSUM);
		HttpServer maintenance = Run.serving(500, "{\"error\":\"maintenance\"}");
		Run.mainShowing();
		maintenance.stop(0);
		// The failed rebuild has already removed the stored videos.
		assertEquals(0, count("SELECT COUNT(*) FROM fingerprint_video"));

		theNextStartWithTheGoodFeedStoresItWhole();
	}

	@Test
	public void aWorkerWhoseContextIsGoneEndsQuietly() throws Exception {
		// With a null Context, run must return without throwing.
		new FPPCategory().new FPPCategoryWorker(null, new JSONObject("{\"name\":\"Animals\"}"), 0).run();
		new FPPVideo().new FPPVideoWorker(null, new JSONObject("{\"id\":\"lion-cubs\"}"), FPPSize.Size.BIG).run();
	}

	@Test
	public void aFailedRequestShowsTheToastAndStillShowsTheGallery() throws Exception {
		Run.fresh();
		// Nothing should be listening on port 1, so the request fails. The toast shows
		// update_failed, and the gallery still appears with its empty panel.
		Watchables.Request.SERVER = "http://localhost:1/";
		Main main = Run.mainShowing();
		assertEquals(main.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(Run.shown(main, R.id.gallery_empty));
	}
}
