/*
 * Robolectric tests of the video screen at a fixed 900 by 540 landscape size, run against the stub
 * YouTube player, whose view reads "Playing <id>" or "Paused <id>", and against the stub feed
 * server. Each test first calls open(), which fills the main and video fields that screen(),
 * strip() and checked() read. strip() is the row of tiles for the category, and checked() is the
 * index of its activated tile.
 */
package com.melrania.goog.watchablesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrania.goog.watchablesfree.ui.Main;
import com.melrania.goog.watchablesfree.ui.custom.FPPTileVideoSmall;
import com.melrania.goog.watchablesfree.ui.fragment.VideoView;

import feedserver.FeedServer;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The video screen, on the start's screen, tapped as a finger taps it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w900dp-h540dp-land-mdpi")
public class VideoTest {

	private Main main;
	private VideoView video;

	/** Opens the first small video of the gallery and waits until it plays. */
	private String open() throws Exception {
		return open(null);
	}

	/** The same, with the background thread held until the player is ready. */
	private String open(CountDownLatch held) throws Exception {
		main = Run.main();
		FPPTileVideoSmall tile = Run.all(Run.galleryRowViews(main).get(0), FPPTileVideoSmall.class).get(0);
		String id = tile.getVideoId();
		if (held != null) {
			Watchables.runOnBackground(main, () -> {
				try {
					held.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			});
		}
		tile.findViewById(R.id.background).performClick();
		video = (VideoView) Run.showing(main, "VIDEO");
		if (held != null) {
			Run.idle(1000);
			held.countDown();
		}
		Run.until(() -> screen().equals("Playing " + id));
		return id;
	}

	@Test
	public void aPlayerReadyBeforeItsListStillPlaysTheChosenVideo() throws Exception {
		open(new CountDownLatch(1));
	}

	private String screen() {
		TextView player = Run.player(main);
		// Empty until the player view exists, so waits keep polling instead of failing on null.
		return player == null ? "" : player.getText().toString();
	}

	private ViewGroup strip() {
		// With the HListView stub, the list's only child is the LinearLayout holding one tile per
		// adapter row.
		return (ViewGroup) ((ViewGroup) video.getView().findViewById(R.id.category_videos_list)).getChildAt(0);
	}

	private int checked() {
		for (int i = 0; i < strip().getChildCount(); i++) {
			if (strip().getChildAt(i).isActivated()) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void theChosenVideoPlaysAndIsStoredAsRecentThenTheNextOneFollows() throws Exception {
		String id = open();
		String category = video.getArguments().getString("category");
		// One tile per video of the category, because the stub HListView shows every adapter row.
		assertEquals(Run.count("SELECT COUNT(*) FROM fingerprint_video WHERE category = ?", category), strip().getChildCount());
		TextView name = (TextView) strip().getChildAt(checked()).findViewById(R.id.name);
		assertEquals(id, name.getText().toString());

		Run.idle(31000);
		assertEquals(1, Run.count("SELECT COUNT(*) FROM fingerprint_video WHERE access > -1 AND id = ?", id));

		// The modulo wraps: with 5 tiles and tile 4 checked, the next is tile 0. The stub ends
		// each video at 90 s with onVideoEnded, and the test expects the app to play this one.
		int next = (checked() + 1) % strip().getChildCount();
		String nextId = ((TextView) strip().getChildAt(next).findViewById(R.id.name)).getText().toString();
		Run.until(() -> screen().equals("Playing " + nextId));
		assertEquals(next, checked());
	}

	@Test
	public void aTapOnTheStripLoadsThatVideoAndADoubleTapFlagsIt() throws Exception {
		open();
		int other = (checked() + 1) % strip().getChildCount();
		String otherId = ((TextView) strip().getChildAt(other).findViewById(R.id.name)).getText().toString();
		Run.tap(strip().getChildAt(other));
		Run.until(() -> screen().equals("Playing " + otherId));
		assertEquals(other, checked());

		// KEPT is static and keeps posts from earlier tests, so it is emptied to make index 0 this
		// double tap's log.
		FeedServer.KEPT.clear();
		Run.tap(strip().getChildAt(other));
		Run.tap(strip().getChildAt(other));
		Run.until(() -> !FeedServer.KEPT.isEmpty());
		// The first argument is the failure message, so a mismatch prints the kept "path body"
		// entry.
		assertTrue(FeedServer.KEPT.get(0), FeedServer.KEPT.get(0).startsWith("api/v2/videos/log [{"));
		assertTrue(FeedServer.KEPT.get(0), FeedServer.KEPT.get(0).contains("\"video_id\":\"" + otherId + "\""));
	}

	@Test
	public void playPauseFullScreenBackAndSeek() throws Exception {
		String id = open();
		View root = video.getView();
		// The stub's pause and play change its text at once, so no wait is needed before each
		// check.
		Run.tap(root.findViewById(R.id.youtube_player_control_pause));
		assertEquals("Paused " + id, screen());
		assertEquals(View.VISIBLE, root.findViewById(R.id.youtube_player_control_play).getVisibility());
		Run.tap(root.findViewById(R.id.youtube_player_control_play));
		assertEquals("Playing " + id, screen());
		assertEquals(View.VISIBLE, root.findViewById(R.id.youtube_player_control_pause).getVisibility());

		// Full screen ends with Back, or with the Exit-full button.
		for (int exit = 0; exit < 2; exit++) {
			Run.tap(root.findViewById(R.id.youtube_screen_control_full));
			Run.idle(200);
			assertEquals(View.GONE, root.findViewById(R.id.fpp_video_list).getVisibility());
			assertFalse(main.getSupportActionBar().isShowing());
			if (exit == 0) {
				Run.back(main);
			} else {
				Run.tap(root.findViewById(R.id.youtube_screen_control_partial));
			}
			Run.idle(200);
			assertEquals(View.VISIBLE, root.findViewById(R.id.fpp_video_list).getVisibility());
			assertTrue(main.getSupportActionBar().isShowing());
			assertEquals("VIDEO", main.getSupportFragmentManager().findFragmentById(R.id.landing).getTag());
		}

		SeekBar seek = (SeekBar) root.findViewById(R.id.seek_bar);
		assertEquals(video.getPlayer().getDurationMillis(), seek.getMax());
		seek.setProgress(60000);
		// setProgress from code does not call onStopTrackingTouch, so the listener is read from
		// SeekBar's private field and called as a lifting finger would.
		SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(seek, "mOnSeekBarChangeListener");
		listener.onStopTrackingTouch(seek);
		// At least, not equal: while playing, the stub's position keeps moving with the clock
		// after the seek.
		assertTrue(video.getPlayer().getCurrentTimeMillis() >= 60000);
	}

	@Test
	public void theFavouriteInTheStripIsStored() throws Exception {
		String id = open();
		strip().getChildAt(checked()).findViewById(R.id.favourite).performClick();
		Run.until(() -> Run.count("SELECT COUNT(*) FROM fingerprint_video WHERE is_favourite = 1 AND id = ?", id) == 1);
	}
}
