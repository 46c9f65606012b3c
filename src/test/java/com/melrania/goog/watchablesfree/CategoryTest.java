/*
 * Tests the category screen opened from a gallery tile or from the drawer's Featured, Favourite
 * and Recent headers, and Back from video to category to gallery and then out. shownIds collects
 * the video ids of the list rows, and categoryTile finds a gallery tile by the name it shows.
 */
package com.melrania.goog.watchablesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrania.goog.watchablesfree.model.FPPCategoryLayout;
import com.melrania.goog.watchablesfree.model.FPPVideo;
import com.melrania.goog.watchablesfree.ui.Main;
import com.melrania.goog.watchablesfree.ui.custom.FPPTileCategory;
import com.melrania.goog.watchablesfree.ui.custom.FPPTileVideoSmall;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The category screen, Featured, Favourite and Recent, and Back. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

	private static List<String> shownIds(Main main) {
		View root = Run.showing(main, "CATEGORY").getView();
		// The wait view is hidden once the rows are loaded, so the list is read only after that.
		Run.until(() -> !root.findViewById(R.id.category_wait).isShown());
		ListView list = (ListView) root.findViewById(R.id.category);
		List<String> ids = new ArrayList<String>();
		// Stops one short of the adapter's count, so only the rows before the last item are read
		// as FPPCategoryLayout.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			for (FPPVideo video : ((FPPCategoryLayout) list.getAdapter().getItem(i)).getVideos()) {
				ids.add(video.getId());
			}
		}
		return ids;
	}

	private static void openHeader(Main main, int id) {
		// Drawer row 0 holds the Featured, Favourite and Recent headers, and the id picks which
		// one is clicked.
		Run.drawerRow(main, 0).findViewById(id).performClick();
	}

	private static FPPTileCategory categoryTile(Main main, String name) {
		for (View row : Run.galleryRowViews(main)) {
			for (FPPTileCategory tile : Run.all(row, FPPTileCategory.class)) {
				if (((TextView) tile.findViewById(R.id.display_name)).getText().toString().equals(name)) {
					return tile;
				}
			}
		}
		// Fails the test when no gallery tile shows the name.
		throw new AssertionError("no tile of " + name);
	}

	@Test
	public void aCategoryTileOpensItsVideos() throws Exception {
		Main main = Run.main();
		categoryTile(main, "Music").findViewById(R.id.background).performClick();
		// Music's five feed videos, in the order the list shows them.
		assertEquals(java.util.Arrays.asList("drum-circle", "abc-song", "piano-scales", "rain-song", "guitar-strum"), shownIds(main));
		TextView title = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.category_name);
		assertEquals("Music", title.getText().toString());
	}

	@Test
	public void rowsScrolledIntoViewShowTheirOwnVideos() throws Exception {
		// A finger's scroll puts the screen in touch mode, where the list keeps no selection.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		Main main = Run.main();
		// Adds 99 Music videos to the 5 from the feed, so the list should hold 104.
		Run.storeVideos("music", 99, "Music");
		categoryTile(main, "Music").findViewById(R.id.background).performClick();
		assertEquals(104, shownIds(main).size());
		// Each row scrolled into view must show the videos of its own layout.
		Run.scrollShowingEachRowsOwnVideos((ListView) main.findViewById(R.id.category), row -> ((FPPCategoryLayout) row).getVideos());
	}

	@Test
	public void featuredListsTheFeaturedVideos() throws Exception {
		Main main = Run.main();
		openHeader(main, R.id.category_featured);
		// Ordered by each video's place in its own category, so the order between categories is open.
		assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("lion-cubs", "drum-circle", "moon-phases")),
				new java.util.HashSet<String>(shownIds(main)));
	}

	@Test
	public void favouriteShowsItsEmptyPanelUntilAVideoIsTicked() throws Exception {
		Main main = Run.main();
		openHeader(main, R.id.category_favourite);
		// Favourite starts with no videos and shows its empty panel.
		assertTrue(shownIds(main).isEmpty());
		assertTrue(Run.shown(main, R.id.category_favourite_empty));

		Run.back(main);
		Run.showing(main, "GALLERY");
		Run.until(() -> Run.galleryRows(main) > 0);
		// Ticking the first small tile's favourite must store is_favourite = 1, and Favourite must
		// then list exactly that video.
		FPPTileVideoSmall tile = Run.all(Run.galleryRowViews(main).get(0), FPPTileVideoSmall.class).get(0);
		String id = tile.getVideoId();
		tile.findViewById(R.id.favourite).performClick();
		Run.until(() -> Run.count("SELECT COUNT(*) FROM fingerprint_video WHERE is_favourite = 1") == 1);
		openHeader(main, R.id.category_favourite);
		assertEquals(java.util.Arrays.asList(id), shownIds(main));
	}

	@Test
	public void recentShowsItsEmptyPanelBeforeAnythingIsWatched() throws Exception {
		Main main = Run.main();
		openHeader(main, R.id.category_recent);
		assertTrue(shownIds(main).isEmpty());
		assertTrue(Run.shown(main, R.id.category_recent_empty));
		// Recent shows its own empty panel and not Favourite's.
		assertTrue(!Run.shown(main, R.id.category_favourite_empty));
	}

	@Test
	public void backGoesFromVideoToCategoryToGalleryAndThenCloses() throws Exception {
		Main main = Run.main();
		categoryTile(main, "Animals").findViewById(R.id.background).performClick();
		shownIds(main);
		// Builds the first row's view from the adapter so that its first tile can be clicked.
		View row = ((ListView) main.findViewById(R.id.category)).getAdapter().getView(0, null, (ListView) main.findViewById(R.id.category));
		Run.all(row, FPPTileVideoSmall.class).get(0).findViewById(R.id.background).performClick();
		Run.showing(main, "VIDEO");

		Run.back(main);
		assertTrue(shownIds(main).contains("lion-cubs"));
		Run.back(main);
		Run.showing(main, "GALLERY");
		Run.back(main);
		// Back on the gallery finishes the activity.
		assertTrue(main.isFinishing());
	}
}
