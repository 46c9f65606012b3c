/*
 * Robolectric tests that start Main through the Run helpers, wait for gallery rows, then inspect
 * both the adapter's items and the row views the adapter makes; each item is an FPPGalleryLayout
 * of big, medium and small videos. Every loop leaves out the adapter's last item, the footer, as
 * Run.galleryRows does. They cover paging on scroll, the age spinner's filter and layout, a
 * favourite stored in the database, a rebound tile keeping its new picture, and the locked video's
 * free-watch dialog.
 */
package com.melrania.goog.watchablesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrania.goog.watchablesfree.model.FPPCategory;
import com.melrania.goog.watchablesfree.model.FPPGalleryLayout;
import com.melrania.goog.watchablesfree.model.FPPImage;
import com.melrania.goog.watchablesfree.model.FPPSize;
import com.melrania.goog.watchablesfree.model.FPPVideo;
import com.melrania.goog.watchablesfree.ui.Main;
import com.melrania.goog.watchablesfree.ui.custom.FPPTileCategory;
import com.melrania.goog.watchablesfree.ui.custom.FPPTileVideo;
import com.melrania.goog.watchablesfree.ui.custom.FPPTileVideoBig;
import com.melrania.goog.watchablesfree.ui.custom.FPPTileVideoMedium;
import com.melrania.goog.watchablesfree.ui.custom.FPPTileVideoSmall;
import com.melrania.goog.watchablesfree.ui.fragment.VideoView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The gallery's pages, the age filter, favourites and locked videos. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Gathers the videos of every row in row order: big and medium lists whole, small slots only
	 * when not null. The loop stops one short of the adapter's count to leave out the footer.
	 */
	private static List<FPPVideo> videos(Main main) {
		ListView gallery = (ListView) main.findViewById(R.id.gallery);
		List<FPPVideo> videos = new ArrayList<FPPVideo>();
		for (int i = 0; i < gallery.getAdapter().getCount() - 1; i++) {
			FPPGalleryLayout row = (FPPGalleryLayout) gallery.getAdapter().getItem(i);
			videos.addAll(row.getBig());
			videos.addAll(row.getMedium());
			for (FPPVideo small : row.getSmall()) {
				if (small != null) {
					videos.add(small);
				}
			}
		}
		return videos;
	}

	/**
	 * Ids of the non-null small videos, with duplicates kept, so a test can compare the list's
	 * size with its set's size to catch a video shown twice.
	 */
	private static List<String> smallIds(Main main) {
		ListView gallery = (ListView) main.findViewById(R.id.gallery);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < gallery.getAdapter().getCount() - 1; i++) {
			for (FPPVideo small : ((FPPGalleryLayout) gallery.getAdapter().getItem(i)).getSmall()) {
				if (small != null) {
					ids.add(small.getId());
				}
			}
		}
		return ids;
	}

	@Test
	public void scrollingReachesEveryPageOnceAndTheShortLastRowHidesItsMissingTiles() throws Exception {
		Main main = Run.main();
		Run.idle(1000);
		assertEquals(2, Run.galleryRows(main));
		assertEquals(8, new HashSet<String>(smallIds(main)).size());
		assertEquals(8, smallIds(main).size());

		// 9 small videos at 4 a row: the second page is one row holding the ninth.
		ListView gallery = (ListView) main.findViewById(R.id.gallery);
		// A negative dy moves the finger down. The upward drags after it, a third of the height
		// each, stop at ten, so a page that never comes fails the assertion below instead of
		// looping.
		Run.drag(gallery, -gallery.getHeight());
		for (int i = 0; i < 10 && Run.galleryRows(main) < 3; i++) {
			Run.drag(gallery, gallery.getHeight() / 3);
		}
		assertEquals(3, Run.galleryRows(main));
		assertEquals(9, new HashSet<String>(smallIds(main)).size());
		assertEquals(9, smallIds(main).size());
		// Row 2 is the second page's one row; 9 small videos less the first page's 8 leaves one
		// tile showing its background.
		List<FPPTileVideoSmall> last = Run.all(Run.galleryRowViews(main).get(2), FPPTileVideoSmall.class);
		int shown = 0;
		for (FPPTileVideoSmall tile : last) {
			shown += tile.findViewById(R.id.background).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(1, shown);

		// With every row in, the last row in sight and the footer not, no page is asked for.
		float skip = ReflectionHelpers.getStaticField(com.melrania.goog.watchablesfree.ui.fragment.GalleryView.class, "skipSmall");
		Run.drag(gallery, gallery.getHeight());
		Run.drag(gallery, -gallery.getHeight() / 5);
		Run.idle(2000);
		assertEquals(skip, (float) ReflectionHelpers.getStaticField(com.melrania.goog.watchablesfree.ui.fragment.GalleryView.class, "skipSmall"), 0);
		assertEquals(3, Run.galleryRows(main));
	}

	@Test
	public void rowsScrolledIntoViewShowTheirOwnVideos() throws Exception {
		// A finger's scroll puts the screen in touch mode, where the list keeps no selection.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		Run.main();
		// Forty extra small videos go into the database. mainShowing then starts a second Main on
		// it without a reset, which gives many rows to scroll.
		Run.storeVideos("small", 40, null);
		Main again = Run.mainShowing();
		// Maps each adapter item to all the videos of its row, for comparison with the ids in that
		// row's visible tiles.
		Run.scrollShowingEachRowsOwnVideos((ListView) again.findViewById(R.id.gallery), item -> {
			FPPGalleryLayout row = (FPPGalleryLayout) item;
			List<FPPVideo> videos = new ArrayList<FPPVideo>(row.getBig());
			videos.addAll(row.getMedium());
			videos.addAll(row.getSmall());
			return videos;
		});
	}

	/** The label's whole text fits its width, and its laid-out height shows uncut. */
	private static void showsWhole(TextView label) {
		String text = label.getText().toString();
		// The paint's measured text width must fit in the measured width less the total left and
		// right padding.
		assertTrue(text, label.getPaint().measureText(text) <= label.getMeasuredWidth() - label.getTotalPaddingLeft() - label.getTotalPaddingRight());
		Rect shown = new Rect();
		// A height of 0 means not yet laid out and passes. Otherwise the visible rectangle must be
		// the view's full height, so no parent cuts it.
		assertTrue(text, label.getHeight() == 0 || label.getGlobalVisibleRect(shown) && shown.height() == label.getHeight());
	}

	@Test
	@Config(qualifiers = "w900dp-h540dp-land-mdpi")
	public void choosingAgesThreeToSixLeavesOutTheVideosForSevenToTwelve() throws Exception {
		Main main = Run.main();
		Object before = main.getSupportFragmentManager().findFragmentByTag("GALLERY");
		Spinner ages = (Spinner) main.getSupportActionBar().getCustomView().findViewById(R.id.choose_age);
		showsWhole((TextView) ages.getSelectedView().findViewById(R.id.navigation_actionbar_settings_label));
		// The dropdown is as wide as the spinner (setDropDownWidth(MATCH_PARENT)); each row fits it.
		FrameLayout dropdown = new FrameLayout(main);
		for (int position = 0; position < ages.getAdapter().getCount(); position++) {
			View row = ages.getAdapter().getDropDownView(position, null, dropdown);
			// Each dropdown row is measured at exactly the spinner's width with free height, as
			// the full-width dropdown lays it out.
			row.measure(View.MeasureSpec.makeMeasureSpec(ages.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			showsWhole((TextView) row.findViewById(R.id.navigation_actionbar_settings_label));
		}

		View row = ages.getAdapter().getDropDownView(2, null, dropdown);
		// Position 2 is the entry the assertions below show to set ages 3 to 6. A bare ACTION_DOWN
		// at its corner goes to the row itself, not through the popup.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Choosing replaces the gallery fragment, so the wait compares fragment identity with the
		// one held before, then waits for rows.
		Run.until(() -> main.getSupportFragmentManager().findFragmentByTag("GALLERY") != before && Run.galleryRows(main) > 0);
		// The chosen age stays marked when the dropdown's list sets its row unselected.
		View chosen = ages.getAdapter().getDropDownView(2, null, dropdown);
		chosen.setSelected(false);
		assertTrue(chosen.findViewById(R.id.navigation_actionbar_settings_label).isSelected());
		assertEquals(3, Watchables.P.APP_MIN_AGE);
		assertEquals(6, Watchables.P.APP_MAX_AGE);
		for (FPPVideo video : videos(main)) {
			assertTrue(video.getId(), video.getMinAge() <= 6);
		}
		assertEquals(new HashSet<String>(java.util.Arrays.asList("abc-song", "counting-ducks", "farm-friends", "rain-song", "owl-night", "bubble-lab")),
				new HashSet<String>(smallIds(main)));
	}

	@Test
	public void aFavouriteTickedOnATileIsStored() throws Exception {
		Main main = Run.main();
		String id = smallIds(main).get(0);
		FPPTileVideoSmall tile = Run.tile(main, FPPTileVideoSmall.class, id);
		tile.findViewById(R.id.favourite).performClick();
		// Polls until exactly that video's row is marked favourite; Run.until fails after 20
		// seconds.
		Run.until(() -> Run.count("SELECT COUNT(*) FROM fingerprint_video WHERE is_favourite = 1 AND id = ?", id) == 1);
	}

	/** A video of one small image: its bytes, or null to fetch them from the url. */
	private static FPPVideo video(String id, String url, byte[] bytes) {
		FPPVideo video = new FPPVideo();
		video.setId(id);
		video.setType(FPPSize.Size.SMALL);
		video.setIsFavourite(false);
		video.setIsFeatured(false);
		video.setInPack(false);
		video.setIsPurchased(false);
		FPPImage image = new FPPImage();
		image.setUrl(url);
		image.setImage(bytes);
		video.getImages().add(image);
		return video;
	}

	/**
	 * Compared by identity to tell whether the tile's picture changed.
	 */
	private static Object shown(View tile) {
		return ((ImageView) tile.findViewById(R.id.background)).getDrawable();
	}

	@Test
	public void aTileBoundToAnotherVideoBeforeItsImageArrivesKeepsTheNewPicture() throws Exception {
		Main main = Run.main();
		byte[] own = main.getAssets().open("stub/img_video_small.png").readAllBytes();
		// The trailing question mark lets each tile kind add its class name as a query, so the
		// first video has a distinct url per tile.
		String url = Watchables.Request.SERVER + "images/owl-night.png?";
		for (FPPTileVideo tile : new FPPTileVideo[] {new FPPTileVideoBig(main), new FPPTileVideoMedium(main), new FPPTileVideoSmall(main)}) {
			FPPVideo first = video("first", url + tile.getClass().getSimpleName(), null), second = video("second", url, own);
			// The first video, without bytes, starts a fetch. Binding the second at once leaves
			// that fetch to finish on a tile now showing the second.
			tile.initilize(first, null);
			tile.initilize(second, null);
			Object picture = shown(tile);
			// Waits until the first fetch fills its image or the second's bytes change. After
			// that, both the second's bytes and the tile's drawable must be as they were.
			Run.until(() -> first.getImages().get(0).getImage() != null || second.getImages().get(0).getImage() != own);
			assertSame(own, second.getImages().get(0).getImage());
			assertSame(picture, shown(tile));
		}

		FPPTileCategory tile = new FPPTileCategory(main);
		FPPCategory first = new FPPCategory(), second = new FPPCategory();
		first.setName("First");
		first.setBigImages(video("first", url + "category", null).getImages());
		second.setName("Second");
		second.setBigImages(video("second", url, own).getImages());
		tile.initilize(first, null);
		tile.initilize(second, null);
		Object picture = shown(tile);
		Run.until(() -> first.getBigImages().get(0).getImage() != null || second.getBigImages().get(0).getImage() != own);
		assertSame(own, second.getBigImages().get(0).getImage());
		assertSame(picture, shown(tile));
	}

	@Test
	public void aLockedPackVideoOffersToBeWatchedFree() throws Exception {
		Main main = Run.main();
		// guitar-strum's medium tile shows the lock and hides the favourite box, while
		// drum-circle's shows no lock.
		FPPTileVideoMedium tile = Run.tile(main, FPPTileVideoMedium.class, "guitar-strum");
		assertEquals(View.VISIBLE, tile.findViewById(R.id.locked).getVisibility());
		assertEquals(View.GONE, tile.findViewById(R.id.favourite).getVisibility());
		assertEquals(View.GONE, Run.tile(main, FPPTileVideoMedium.class, "drum-circle").findViewById(R.id.locked).getVisibility());
		// As a user would, the tile's image has arrived (and been stored) before the click.
		Run.until(() -> Run.count("SELECT COUNT(*) FROM fingerprint_video_image WHERE url LIKE '%guitar-strum%' AND image IS NOT NULL") == 1);
		Run.idle(200);

		tile.findViewById(R.id.background).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ImageView image = (ImageView) dialog.findViewById(R.id.free_image);
		Run.until(() -> image.getDrawable() != null);

		dialog.findViewById(R.id.free_watch).performClick();
		// Watching free dismisses the dialog and shows the VIDEO fragment with the video id as its
		// argument.
		Run.until(() -> main.getSupportFragmentManager().findFragmentByTag("VIDEO") != null);
		assertFalse(dialog.isShowing());
		VideoView video = (VideoView) main.getSupportFragmentManager().findFragmentByTag("VIDEO");
		assertEquals("guitar-strum", video.getArguments().getString("video"));
	}
}
