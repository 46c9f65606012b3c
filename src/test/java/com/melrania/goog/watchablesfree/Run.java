package com.melrania.goog.watchablesfree;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melrania.goog.watchablesfree.db.FingerprintDatabase;
import com.melrania.goog.watchablesfree.db.helper.FingerprintDatabaseHelper;
import com.melrania.goog.watchablesfree.ui.Main;

import feedserver.FeedServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app as the device would: the main looper with its clock, and the app's threads. */
final class Run {

	/** Runs the main looper, its clock moving by a tenth of a second a turn, until the condition holds. */
	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not reached");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(10);
		}
	}

	/** Lets the clock and the threads run for a while. */
	static void idle(long millis) {
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(10);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A finger's tap on the middle of the view, sent through the window that shows it. */
	static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		touch(view, t, t, MotionEvent.ACTION_DOWN, 0);
		touch(view, t, t + 50, MotionEvent.ACTION_UP, 0);
		idle(100);
	}

	/** A finger drags from the middle of the view up by dy pixels, slowly, and lifts. */
	static void drag(View view, int dy) {
		long t = SystemClock.uptimeMillis();
		touch(view, t, t, MotionEvent.ACTION_DOWN, 0);
		for (int step = 1; step <= 10; step++) {
			touch(view, t, t + step * 50, MotionEvent.ACTION_MOVE, dy * step / 10f);
		}
		touch(view, t, t + 1500, MotionEvent.ACTION_UP, dy);
		idle(300);
	}

	/** One touch event at the middle of the view, moved up by dy, sent through its window. */
	private static void touch(View view, long down, long at, int action, float dy) {
		int[] where = new int[2];
		view.getLocationInWindow(where);
		float x = where[0] + view.getWidth() / 2f, y = where[1] + view.getHeight() / 2f - dy;
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
	}

	/** The Back key pressed and released, through the activity's window. */
	static void back(Activity activity) {
		View window = activity.getWindow().getDecorView();
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** A fresh database for this test's application, and the feed server up. */
	static void fresh() throws Exception {
		// The helper is a singleton: it is made again at once for this test's application, so
		// late work of an earlier test writes here and not to the earlier database.
		ReflectionHelpers.setStaticField(FingerprintDatabaseHelper.class, "instance", null);
		FingerprintDatabaseHelper.getDatabaseHelper(RuntimeEnvironment.getApplication());
		// The image loader is one per process too; Main sets it up again for this application.
		if (com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited()) {
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
		}
		Watchables.Request.SERVER = "http://localhost:" + FeedServer.PORT + "/";
		FeedServer.start();
	}

	/** A feed server on a free port, set as the app's server, that answers each request with this status and body. */
	static com.sun.net.httpserver.HttpServer serving(int status, String body) throws Exception {
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		Watchables.Request.SERVER = "http://localhost:" + server.getAddress().getPort() + "/";
		return server;
	}

	/** Main started as Login starts it, with its gallery drawn. */
	static Main main() throws Exception {
		fresh();
		Main main = mainShowing();
		until(() -> galleryRows(main) > 0);
		return main;
	}

	/** The last Main started, to leave it and come back to it. */
	static org.robolectric.android.controller.ActivityController<Main> controller;

	/** Main started on a database and settings as they are, until its gallery or empty state shows. */
	static Main mainShowing() {
		controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		until(() -> galleryRows(main) > 0 || shown(main, R.id.gallery_empty));
		return main;
	}

	static boolean shown(android.app.Activity activity, int id) {
		View view = activity.findViewById(id);
		return view != null && view.isShown();
	}

	static int galleryRows(Main main) {
		ListView gallery = (ListView) main.findViewById(R.id.gallery);
		return gallery == null || gallery.getVisibility() != View.VISIBLE ? 0 : gallery.getAdapter().getCount() - 1;
	}

	/** The row views the gallery's adapter makes, as the list asks for them. */
	static List<View> galleryRowViews(Main main) {
		ListView gallery = (ListView) main.findViewById(R.id.gallery);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < gallery.getAdapter().getCount() - 1; i++) {
			rows.add(gallery.getAdapter().getView(i, null, gallery));
		}
		return rows;
	}

	/** The first video tile of a kind showing this video, from the gallery's rows. */
	static <T extends com.melrania.goog.watchablesfree.ui.custom.FPPTileVideo> T tile(Main main, Class<T> type, String video) {
		for (View row : galleryRowViews(main)) {
			for (T tile : all(row, type)) {
				if (tile.findViewById(R.id.background).getVisibility() == View.VISIBLE && tile.getVideoId().equals(video)) {
					return tile;
				}
			}
		}
		throw new AssertionError("no tile of " + video);
	}

	/** A row of the drawer's list as the list makes it: 0 is the header, the last the footer. */
	static View drawerRow(Main main, int position) {
		ListView drawer = ReflectionHelpers.getField(main, "drawerList");
		return drawer.getAdapter().getView(position, null, drawer);
	}

	/** The fragment in the landing frame once it is the one with this tag and has drawn. */
	static android.support.v4.app.Fragment showing(Main main, String tag) {
		until(() -> {
			android.support.v4.app.Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.landing);
			return shown != null && tag.equals(shown.getTag()) && shown.getView() != null;
		});
		return main.getSupportFragmentManager().findFragmentById(R.id.landing);
	}

	/** The player stand-in's text ("Playing id" or "Paused id"), null before its view exists. */
	static android.widget.TextView player(Main main) {
		View view = main.getSupportFragmentManager().findFragmentByTag("YOUTUBE").getView();
		return view == null ? null : all(view, android.widget.TextView.class).get(0);
	}

	/**
	 * A finger scrolls the list down half its height at a time; after each move every row in
	 * sight shows, in its shown video tiles, just the videos of its own item.
	 */
	static void scrollShowingEachRowsOwnVideos(ListView list, java.util.function.Function<Object, List<com.melrania.goog.watchablesfree.model.FPPVideo>> videos) {
		for (int drag = 0; drag < 8; drag++) {
			drag(list, list.getHeight() / 2);
			for (int i = 0; i < list.getChildCount() && list.getFirstVisiblePosition() + i < list.getAdapter().getCount() - 1; i++) {
				java.util.Set<String> own = new java.util.HashSet<String>(), shown = new java.util.HashSet<String>();
				for (com.melrania.goog.watchablesfree.model.FPPVideo video : videos.apply(list.getAdapter().getItem(list.getFirstVisiblePosition() + i))) {
					own.add(video.getId());
				}
				for (com.melrania.goog.watchablesfree.ui.custom.FPPTileVideo tile : all(list.getChildAt(i), com.melrania.goog.watchablesfree.ui.custom.FPPTileVideo.class)) {
					if (tile.findViewById(R.id.background).getVisibility() == View.VISIBLE) {
						shown.add(tile.getVideoId());
					}
				}
				org.junit.Assert.assertEquals(own, shown);
			}
		}
	}

	/** Stores small videos named prefix-0, prefix-1, ... in the category, after the feed's own. */
	static void storeVideos(String prefix, int count, String category) {
		for (int i = 0; i < count; i++) {
			android.content.ContentValues video = new android.content.ContentValues();
			video.put("id", prefix + "-" + i);
			video.put("category", category);
			video.put("type", 160);
			video.put("ordering", 10 + i);
			video.put("category_ordering", 10 + i);
			FingerprintDatabase.iOt(RuntimeEnvironment.getApplication(), "fingerprint_video", "", video);
		}
	}

	static int count(String sql, String... args) {
		Cursor c = FingerprintDatabase.getR(RuntimeEnvironment.getApplication()).rawQry(sql, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Every view of a type under the root, in layout order. */
	static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> out = new ArrayList<T>();
		collect(root, type, out);
		return out;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
		if (type.isInstance(view)) {
			out.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, out);
			}
		}
	}
}
