/*
 * Tests the navigation drawer's category rows and their icons, the More help row, and the About
 * and Terms entries of the action bar's age spinner. category reads the name TextView of a drawer
 * row.
 */
package com.melrania.goog.watchablesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrania.goog.watchablesfree.db.FingerprintDatabase;
import com.melrania.goog.watchablesfree.ui.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The drawer, the About and Terms dialogs, and the help screen. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	private static TextView category(Main main, int position) {
		return (TextView) Run.drawerRow(main, position).findViewById(R.id.category_name);
	}

	@Test
	public void theDrawerListsTheCategoriesAndStoresTheirDownloadedIcons() throws Exception {
		Main main = Run.main();
		ListView drawer = ReflectionHelpers.getField(main, "drawerList");
		// Five rows: the headers at 0, the three feed categories at 1 to 3, and More help last.
		assertEquals(5, drawer.getAdapter().getCount());
		for (int i = 1; i <= 3; i++) {
			assertEquals(new String[] {"Animals", "Music", "Science"}[i - 1], category(main, i).getText().toString());
		}
		// The three category images of type 320 must end up with downloaded bytes.
		Run.until(() -> Run.count("SELECT COUNT(*) FROM fingerprint_category_image WHERE type = 320 AND image IS NOT NULL") == 3);
		// Index 0 of the compound drawables is the left one, where the icon is shown.
		assertNotNull(category(main, 2).getCompoundDrawables()[0]);

		category(main, 2).performClick();
		TextView title = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.category_name);
		Run.showing(main, "CATEGORY");
		assertEquals("Music", title.getText().toString());
	}

	@Test
	public void aCategoryWithoutAnImageRowStillShowsWithTheBundledIcon() throws Exception {
		Run.fresh();
		ContentValues cv = new ContentValues();
		// A category stored straight into the table with no image row.
		cv.put("id", "Puppets".hashCode());
		cv.put("name", "Puppets");
		cv.put("color", "#795548");
		cv.put("ordering", 0);
		FingerprintDatabase.iOt(RuntimeEnvironment.getApplication(), "fingerprint_category", "", cv);
		// A check time of now makes Main skip the download, so the drawer shows only this stored
		// category.
		RuntimeEnvironment.getApplication().getSharedPreferences("watchables", Context.MODE_PRIVATE).edit()
				.putLong("DATA_CHECK_TIMESTAMP", System.currentTimeMillis()).commit();
		Main main = Run.mainShowing();
		assertEquals("Puppets", category(main, 1).getText().toString());
		// Without an image row the row must still show an icon.
		assertNotNull(category(main, 1).getCompoundDrawables()[0]);
	}

	@Test
	public void moreHelpOpensTheHelpScreen() throws Exception {
		Main main = Run.main();
		ListView drawer = ReflectionHelpers.getField(main, "drawerList");
		// More help sits on the drawer's last row.
		Run.drawerRow(main, drawer.getAdapter().getCount() - 1).findViewById(R.id.more_help).performClick();
		View help = Run.showing(main, "HELP").getView();
		assertEquals("file:///android_asset/help.html", shadowOf(Run.all(help, WebView.class).get(0)).getLastLoadedUrl());
		TextView title = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.category_name);
		assertEquals(main.getString(R.string.navigation_drawer_more_help), title.getText().toString());
		Run.back(main);
		Run.showing(main, "GALLERY");
	}

	@Test
	public void aboutAndTermsOpenTheirPagesAndClose() throws Exception {
		Main main = Run.main();
		Spinner settings = (Spinner) main.getSupportActionBar().getCustomView().findViewById(R.id.choose_age);
		// Indexed by spinner position; only positions 8 and 9 are used, for About and Terms.
		String[] pages = {null, null, null, null, null, null, null, null, "about", "terms"};
		for (int position = 8; position <= 9; position++) {
			View row = settings.getAdapter().getDropDownView(position, null, new FrameLayout(main));
			// A touch down on the drop-down row opens the dialog.
			row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			WebView body = (WebView) dialog.findViewById(R.id.body);
			assertEquals("file:///android_asset/" + pages[position] + ".html", shadowOf(body).getLastLoadedUrl());
			// The close button must dismiss the dialog.
			dialog.findViewById(R.id.dialog_close).performClick();
			assertFalse(dialog.isShowing());
		}
	}
}
