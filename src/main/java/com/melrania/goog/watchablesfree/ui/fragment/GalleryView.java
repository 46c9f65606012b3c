/*
 * Shows an endless list of tile rows built from the local video and category tables, and loads
 * more rows as the user nears the end. onCreateView sets up the list, adapter and footer, then
 * sends HOME, or the code from the arguments, to the static handler. HOME counts the matching
 * small videos to size the list and resets paging. POPULATE_ON_SCROLL runs GalleryViewRunnable in
 * the background, which packs one page of small videos, plus cycled big, medium and category
 * items, into FPPGalleryLayout rows that are added on the UI thread. The scroll listener requests
 * later pages, gated by the static doPopulate flag and totalVideos.
 */
package com.melrania.goog.watchablesfree.ui.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melrania.goog.watchablesfree.R;
import com.melrania.goog.watchablesfree.Watchables;
import com.melrania.goog.watchablesfree.db.FingerprintDatabase;
import com.melrania.goog.watchablesfree.framework.L;
import com.melrania.goog.watchablesfree.model.FPPCategory;
import com.melrania.goog.watchablesfree.model.FPPGalleryLayout;
import com.melrania.goog.watchablesfree.model.FPPImage;
import com.melrania.goog.watchablesfree.model.FPPSize;
import com.melrania.goog.watchablesfree.model.FPPVideo;
import com.melrania.goog.watchablesfree.ui.custom.FPPTileCategory;
import com.melrania.goog.watchablesfree.ui.custom.FPPTileVideoBig;
import com.melrania.goog.watchablesfree.ui.custom.FPPTileVideoMedium;
import com.melrania.goog.watchablesfree.ui.custom.FPPTileVideoSmall;
import com.melrania.goog.watchablesfree.ui.fragment.callback.CategoryLink;
import com.melrania.goog.watchablesfree.ui.fragment.callback.VideoLink;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * The host activity must implement GalleryViewLink; tile callbacks and the column-mode question
 * are forwarded to it through gvl.
 */
public class GalleryView extends SherlockFragment implements VideoLink,
		CategoryLink {

	/**
	 * Static so the scroll listener and the background jobs can reach it through the class; each
	 * onCreateView replaces it with a handler bound to the newest fragment.
	 */
	private static GalleryViewHandler HANDLER = null;

	private RelativeLayout root = null;

	int totalRow = 0;
	ListView gallery = null;
	GalleryAdapter galleryAdapter = null;
	/**
	 * This is the same list the adapter wraps, so rows added here appear after
	 * notifyDataSetChanged; onDestroyView nulls it.
	 */
	ArrayList<FPPGalleryLayout> galleryVideos = null;
	/**
	 * The spinner is shown until a page finishes; the empty text replaces it when a finished page
	 * leaves the list with no rows.
	 */
	ProgressBar gallery_wait = null;
	TextView gallery_empty = null;

	SherlockFragmentActivity activity = null;

	/**
	 * Codes used as the handler's msg.what; any other code that reaches the handler matches no
	 * case and does nothing.
	 */
	public static class Do {
		public static final int HOME = 20;
		public static final int POPULATE_ON_SCROLL = 30;
	}

	/**
	 * Paging state shared by the fragment, the scroll listener and the handler's background jobs;
	 * because it is static, every GalleryView instance sees the same values.
	 */
	static int countOfMinimumVideos = 0;
	/**
	 * Holds the number of list rows the matching small videos fill, not a video count: HOME
	 * divides the count by the small tiles per row.
	 */
	static int totalVideos = 0;
	/**
	 * Counts the rows added to the adapter so far, and its current value becomes each new row's
	 * id.
	 */
	static int totalDrawnVideos = 0;
	/**
	 * The scroll listener clears it when it requests a page, and the page job sets it again when
	 * it ends, so one scroll cannot queue several pages.
	 */
	static boolean doPopulate = true;
	/**
	 * Offset and size, in small videos, of the next page; both are passed to the query as LIMIT
	 * skip,limit after being cast to int.
	 */
	static float skipSmall = 0;
	static float limitSmall = 0;

	/**
	 * Host activity cast in onAttach; it stays null if that cast fails.
	 */
	private GalleryViewLink gvl = null;

	/**
	 * Contract the host activity fulfils: it receives tile events, says whether the five-column
	 * layout is in use, and is told when a page has been drawn.
	 */
	public interface GalleryViewLink {
		public void onVideoUnlock(String id);

		public void onVideoUnlockAllow(FPPVideo video);

		public void onVideoClicked(String id, String category);

		public void onCategoryClicked(String name, String color);

		/**
		 * The adapter and the row builder both read this; true means 13 tile slots and 4 small
		 * videos per row, false means 8 slots and 2 small videos.
		 */
		public boolean using5Columns();

		/**
		 * Called on the UI thread after each page job has updated the list and its visibility.
		 */
		public void finishedDrawingGallery();
	}

	/**
	 * An int stored under "reference" in the bundle makes onCreateView send that code to the
	 * handler instead of HOME.
	 */
	public static GalleryView newInstance(Bundle b) {
		GalleryView gallery = new GalleryView();
		gallery.setArguments(b);
		return gallery;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A failed cast is only logged, so the fragment still attaches with gvl null; the cast
		// that follows requires a SherlockFragmentActivity.
		try {
			gvl = (GalleryViewLink) activity;
		} catch (ClassCastException e) {
			L.fe(
					activity,
					"Exception",
					new ClassCastException(activity.toString() + " must implement " + GalleryViewLink.class.getName()));
		}
		this.activity = (SherlockFragmentActivity) activity;
		L.fi(this.activity, "Verbose",
				"onAttach : " + GalleryView.class.getName());
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A new handler is made each time the view is created, and it starts with empty big,
		// medium and category caches, so a recreated view reloads them from the database.
		HANDLER = new GalleryViewHandler(this);

		root = (RelativeLayout) inflater.inflate(R.layout.fragment_gallery,
				container, false);
		gallery = (ListView) root.findViewById(R.id.gallery);
		gallery.setVerticalScrollBarEnabled(false);
		gallery.setHorizontalScrollBarEnabled(false);
		gallery.setSmoothScrollbarEnabled(false);

		// Requests the next page when the user reaches the last data row.
		gallery.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// When the list has no items, not even the footer, the counters go back to zero.
				if (totalItemCount < 1) {
					GalleryView.totalVideos = 0;
					GalleryView.totalDrawnVideos = 0;
				} else {
					// The ListView counts the footer in totalItemCount, so this holds while the
					// adapter has fewer rows than totalVideos. doPopulate stays false from the
					// send below until the page is built, so one scroll cannot queue several
					// pages.
					if ((totalItemCount < (GalleryView.totalVideos + 1)) && GalleryView.doPopulate) {
						// Fires when the visible window ends just before the footer: with 4 rows
						// plus the footer (5 items), a first visible item of 2 and 2 visible items
						// give 4 == 5 - 1.
						if ((firstVisibleItem + visibleItemCount) == (totalItemCount - 1)) {
							GalleryView.doPopulate = false;
							// The offset moves forward before the message is sent, so the page job
							// asks for the next limitSmall small videos, for example LIMIT 8,8
							// after the first page.
							GalleryView.skipSmall += GalleryView.limitSmall;
							GalleryView.HANDLER.sendEmptyMessage(GalleryView.Do.POPULATE_ON_SCROLL);
						}
					}
				}
			}
		});

		// The footer always counts as one extra item, which is why the scroll tests compare
		// against totalItemCount - 1 and totalVideos + 1.
		View listViewFooter = inflater.inflate(R.layout.list_view_footer, null);
		gallery.addFooterView(listViewFooter);

		galleryVideos = new ArrayList<FPPGalleryLayout>();
		// The adapter gets galleryVideos itself, not a copy, so the handler's additions reach the
		// list.
		galleryAdapter = new GalleryAdapter(galleryVideos);

		gallery.setAdapter(galleryAdapter);

		gallery_wait = (ProgressBar) root.findViewById(R.id.gallery_wait);
		gallery_wait.setVisibility(View.VISIBLE);

		gallery_empty = (TextView) root.findViewById(R.id.gallery_empty);
		gallery_empty.setTypeface(Watchables.proximaNovaBold);
		gallery_empty.setVisibility(View.GONE);

		// Touches that reach the root stop here instead of passing to views drawn beneath this
		// fragment.
		root.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consume every touch on the root
				return true;
			}
		});

		// Logs the screen load through L.fi, with a parameter map that names the event string.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("loadScreen",
				getResources().getString(R.string.event_category_selected));
		L.fi(activity,
				getResources().getString(R.string.event_category_selected),
				parameters);

		// With no reference code the gallery starts with HOME; a reference code is sent as it is,
		// and only HOME or POPULATE_ON_SCROLL do anything in the handler.
		Bundle b = getArguments();
		if (b != null && b.containsKey("reference")) {
			GalleryView.HANDLER.sendEmptyMessage(b.getInt("reference"));
		} else {
			GalleryView.HANDLER.sendEmptyMessage(GalleryView.Do.HOME);
			L.fi(activity, "Warning", "GalleryView onCreate");
		}

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Watchables.P supplies the APP_MIN_AGE and APP_MAX_AGE that every query in the handler
		// filters on.
		Watchables.P.read(activity);
		L.fi(activity, "Warning", "GalleryView onResume");
		// While totalVideos stays zero the scroll listener requests no page, because
		// totalItemCount < 0 + 1 only holds on its reset branch.
		totalVideos = 0;
		totalDrawnVideos = 0;
	}

	@Override
	public void onPause() {
		super.onPause();
		Watchables.P.write(activity);
		L.fi(activity, "Warning", "GalleryView onPause");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		L.fi(activity, "Warning", "GalleryView onDestroyView");
		try {
			// gallery is a ListView, so unbindDrawables clears only its background callback and
			// does not walk or remove its rows.
			unbindDrawables(gallery);
		} catch (Exception ex) {
		}
		// Dropping these references lets the rows and their data be collected; System.gc only
		// requests a collection.
		gallery = null;
		galleryVideos = null;
		System.gc();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		L.fi(activity, "Warning", "GalleryView onDestroy");
	}

	/**
	 * Detaches the background drawable of each view in the tree, then empties every plain
	 * ViewGroup; AdapterView subclasses are skipped because they reject removeAllViews. Any
	 * exception silently ends the walk.
	 */
	private void unbindDrawables(View view) {
		try {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
				// Children are unbound before removeAllViews, while they can still be reached
				// through getChildAt.
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Shows each FPPGalleryLayout as one row of fixed tile slots, and hides any slot the row has
	 * no item for.
	 */
	class GalleryAdapter extends BaseAdapter {

		LayoutInflater inflater = null;
		ArrayList<FPPGalleryLayout> galleryList = null;

		/**
		 * Uses the activity's inflater, so the adapter must be built after onAttach has set
		 * activity.
		 */
		GalleryAdapter(ArrayList<FPPGalleryLayout> glist) {
			inflater = activity.getLayoutInflater();
			galleryList = glist;
		}

		@Override
		public int getCount() {
			return galleryList.size();
		}

		@Override
		public Object getItem(int pos) {
			return galleryList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The id is the totalDrawnVideos value the row builder stored when it made the row.
			return galleryList.get(pos).getId();
		}

		// Even and odd rows have their own layouts, so the list recycles a row only into a row
		// of the same layout.
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Rows 0 and 2 get type 0 (the rtl layout) and row 1 gets type 1 (the ltr layout).
		 */
		@Override
		public int getItemViewType(int pos) {
			return pos % 2;
		}

		/**
		 * Picks the layout from the row's parity and the column mode, reuses the recycled row when
		 * its holder already has the views this branch needs, then fills each slot from the row's
		 * big, medium, small and category lists.
		 */
		@Override
		public View getView(int pos, View view, ViewGroup parent) {

			View row = view;

			try {
				// ngr is the holder tagged on the recycled row, or a new GalleryRow when there is
				// none.
				GalleryRow ngr = (GalleryRow) (row == null ? null : row.getTag());
				// A row with no tag gets a fresh holder, and its null tile fields force a new row
				// to be inflated below.
				if (ngr == null)
					ngr = new GalleryRow();

				FPPGalleryLayout fppl;

				// Even rows use gallery_fpp_layout_rtl.
				if (pos % 2 == 0) {
					// Five-column mode has 13 slots and takes up to 2 big, 4 small, 3 medium and 4
					// category items, the same caps GalleryViewRunnable uses when it builds rows.
					if (using5Columns()) {
						// A recycled even row is reused only if its holder already found
						// gallery_rtl_pos_one; otherwise a new row is inflated.
						if (row == null || ngr.gallery_rtl_pos_one == null) {
							// If inflating with the parent throws, the error is logged and the
							// layout is inflated again with no parent.
							try {
								row = inflater.inflate(R.layout.gallery_fpp_layout_rtl, parent, false);
							} catch (Exception ex) {
								L.fe(activity, "Exception", ex);
								if (pos % 2 == 0) {
									row = inflater.inflate(R.layout.gallery_fpp_layout_rtl, null);
								} else {
									row = inflater.inflate(R.layout.gallery_fpp_layout_ltr, null);
								}
							}
							try {

								ngr.gallery_rtl_pos_one = (FPPTileVideoBig) row.findViewById(R.id.gallery_rtl_pos_one);
								ngr.gallery_rtl_pos_two = (FPPTileVideoSmall) row.findViewById(R.id.gallery_rtl_pos_two);
								ngr.gallery_rtl_pos_three = (FPPTileVideoSmall) row.findViewById(R.id.gallery_rtl_pos_three);
								ngr.gallery_rtl_pos_four = (FPPTileVideoMedium) row.findViewById(R.id.gallery_rtl_pos_four);
								ngr.gallery_rtl_pos_five = (FPPTileCategory) row.findViewById(R.id.gallery_rtl_pos_five);
								ngr.gallery_rtl_pos_six = (FPPTileCategory) row.findViewById(R.id.gallery_rtl_pos_six);
								ngr.gallery_rtl_pos_seven = (FPPTileVideoMedium) row.findViewById(R.id.gallery_rtl_pos_seven);
								ngr.gallery_rtl_pos_eight = (FPPTileVideoSmall) row.findViewById(R.id.gallery_rtl_pos_eight);
								ngr.gallery_rtl_pos_nine = (FPPTileVideoSmall) row.findViewById(R.id.gallery_rtl_pos_nine);
								ngr.gallery_rtl_pos_ten = (FPPTileCategory) row.findViewById(R.id.gallery_rtl_pos_ten);
								ngr.gallery_rtl_pos_eleven = (FPPTileCategory) row.findViewById(R.id.gallery_rtl_pos_eleven);
								ngr.gallery_rtl_pos_twelve = (FPPTileVideoBig) row.findViewById(R.id.gallery_rtl_pos_twelve);
								ngr.gallery_rtl_pos_thirteen = (FPPTileVideoMedium) row.findViewById(R.id.gallery_rtl_pos_thirteen);

								// The tag keeps the holder with the row, so later recycling skips
								// the findViewById lookups.
								row.setTag(ngr);

							} catch (Exception ex) {
								L.fe(activity, "Exception", ex);
							}
						}

						// Each slot shows the list item at its fixed index, or hides its children
						// when the list is shorter; with 3 small videos, slots two, three and
						// eight are filled and nine is hidden.
						fppl = galleryList.get(pos);

						if (fppl.getBig().size() > 0) {
							ngr.gallery_rtl_pos_one.initilize(fppl.getBig().get(0), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_one.hideChildren();
						}

						if (fppl.getSmall().size() > 0) {
							ngr.gallery_rtl_pos_two.initilize(fppl.getSmall().get(0), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_two.hideChildren();
						}

						if (fppl.getSmall().size() > 1) {
							ngr.gallery_rtl_pos_three.initilize(fppl.getSmall().get(1), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_three.hideChildren();
						}

						if (fppl.getMedium().size() > 0) {
							ngr.gallery_rtl_pos_four.initilize(fppl.getMedium().get(0), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_four.hideChildren();
						}

						if (fppl.getCategories().size() > 0) {
							ngr.gallery_rtl_pos_five.initilize(fppl.getCategories().get(0), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_five.hideChildren();
						}

						if (fppl.getCategories().size() > 1) {
							ngr.gallery_rtl_pos_six.initilize(fppl.getCategories().get(1), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_six.hideChildren();
						}

						if (fppl.getMedium().size() > 1) {
							ngr.gallery_rtl_pos_seven.initilize(fppl.getMedium().get(1), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_seven.hideChildren();
						}

						if (fppl.getSmall().size() > 2) {
							ngr.gallery_rtl_pos_eight.initilize(fppl.getSmall().get(2), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_eight.hideChildren();
						}

						if (fppl.getSmall().size() > 3) {
							ngr.gallery_rtl_pos_nine.initilize(fppl.getSmall().get(3), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_nine.hideChildren();
						}

						if (fppl.getCategories().size() > 2) {
							ngr.gallery_rtl_pos_ten.initilize(fppl.getCategories().get(2), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_ten.hideChildren();
						}

						if (fppl.getCategories().size() > 3) {
							ngr.gallery_rtl_pos_eleven.initilize(fppl.getCategories().get(3), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_eleven.hideChildren();
						}

						if (fppl.getBig().size() > 1) {
							ngr.gallery_rtl_pos_twelve.initilize(fppl.getBig().get(1), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_twelve.hideChildren();
						}

						if (fppl.getMedium().size() > 2) {
							ngr.gallery_rtl_pos_thirteen.initilize(fppl.getMedium().get(2), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_thirteen.hideChildren();
						}
					} else {
						if (row == null || ngr.gallery_rtl_pos_one == null) {
							try {
								row = inflater.inflate(R.layout.gallery_fpp_layout_rtl, parent, false);
							} catch (Exception ex) {
								L.fe(activity, "Exception", ex);
								if (pos % 2 == 0) {
									row = inflater.inflate(R.layout.gallery_fpp_layout_rtl, null);
								} else {
									row = inflater.inflate(R.layout.gallery_fpp_layout_ltr, null);
								}
							}
							try {

								ngr.gallery_rtl_pos_one = (FPPTileVideoBig) row.findViewById(R.id.gallery_rtl_pos_one);
								ngr.gallery_rtl_pos_two = (FPPTileVideoSmall) row.findViewById(R.id.gallery_rtl_pos_two);
								ngr.gallery_rtl_pos_three = (FPPTileVideoSmall) row.findViewById(R.id.gallery_rtl_pos_three);
								ngr.gallery_rtl_pos_four = (FPPTileVideoMedium) row.findViewById(R.id.gallery_rtl_pos_four);
								ngr.gallery_rtl_pos_ten = (FPPTileCategory) row.findViewById(R.id.gallery_rtl_pos_ten);
								ngr.gallery_rtl_pos_eleven = (FPPTileCategory) row.findViewById(R.id.gallery_rtl_pos_eleven);
								ngr.gallery_rtl_pos_twelve = (FPPTileVideoBig) row.findViewById(R.id.gallery_rtl_pos_twelve);
								ngr.gallery_rtl_pos_thirteen = (FPPTileVideoMedium) row.findViewById(R.id.gallery_rtl_pos_thirteen);

								row.setTag(ngr);

							} catch (Exception ex) {
								L.fe(activity, "Exception", ex);
							}
						}

						fppl = galleryList.get(pos);

						if (fppl.getBig().size() > 0) {
							ngr.gallery_rtl_pos_one.initilize(fppl.getBig().get(0), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_one.hideChildren();
						}

						if (fppl.getSmall().size() > 0) {
							ngr.gallery_rtl_pos_two.initilize(fppl.getSmall().get(0), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_two.hideChildren();
						}

						if (fppl.getSmall().size() > 1) {
							ngr.gallery_rtl_pos_three.initilize(fppl.getSmall().get(1), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_three.hideChildren();
						}

						if (fppl.getMedium().size() > 0) {
							ngr.gallery_rtl_pos_four.initilize(fppl.getMedium().get(0), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_four.hideChildren();
						}

						// Here the first category goes to slot eleven and the second to slot ten,
						// the reverse of the five-column order.
						if (fppl.getCategories().size() > 0) {
							ngr.gallery_rtl_pos_eleven.initilize(fppl.getCategories().get(0), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_eleven.hideChildren();
						}

						if (fppl.getCategories().size() > 1) {
							ngr.gallery_rtl_pos_ten.initilize(fppl.getCategories().get(1), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_ten.hideChildren();
						}

						if (fppl.getBig().size() > 1) {
							ngr.gallery_rtl_pos_twelve.initilize(fppl.getBig().get(1), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_twelve.hideChildren();
						}

						if (fppl.getMedium().size() > 1) {
							ngr.gallery_rtl_pos_thirteen.initilize(fppl.getMedium().get(1), GalleryView.this);
						} else {
							ngr.gallery_rtl_pos_thirteen.hideChildren();
						}
					}
				} else {
					// In a five-column odd row, categories fill slots one, two, nine and ten;
					// medium videos fill three, seven and thirteen; small videos fill four, five,
					// eleven and twelve; big videos fill six and eight.
					if (using5Columns()) {
						// The reuse test checks gallery_ltr_pos_one, which only this branch looks
						// up.
						if (row == null || ngr.gallery_ltr_pos_one == null) {
							try {
								row = inflater.inflate(R.layout.gallery_fpp_layout_ltr, parent, false);
							} catch (Exception ex) {
								L.fe(activity, "Exception", ex);
								if (pos % 2 == 0) {
									row = inflater.inflate(R.layout.gallery_fpp_layout_rtl, null);
								} else {
									row = inflater.inflate(R.layout.gallery_fpp_layout_ltr, null);
								}
							}
							try {

								ngr.gallery_ltr_pos_one = (FPPTileCategory) row.findViewById(R.id.gallery_ltr_pos_one);
								ngr.gallery_ltr_pos_two = (FPPTileCategory) row.findViewById(R.id.gallery_ltr_pos_two);
								ngr.gallery_ltr_pos_three = (FPPTileVideoMedium) row.findViewById(R.id.gallery_ltr_pos_three);
								ngr.gallery_ltr_pos_four = (FPPTileVideoSmall) row.findViewById(R.id.gallery_ltr_pos_four);
								ngr.gallery_ltr_pos_five = (FPPTileVideoSmall) row.findViewById(R.id.gallery_ltr_pos_five);
								ngr.gallery_ltr_pos_six = (FPPTileVideoBig) row.findViewById(R.id.gallery_ltr_pos_six);
								ngr.gallery_ltr_pos_seven = (FPPTileVideoMedium) row.findViewById(R.id.gallery_ltr_pos_seven);
								ngr.gallery_ltr_pos_eight = (FPPTileVideoBig) row.findViewById(R.id.gallery_ltr_pos_eight);
								ngr.gallery_ltr_pos_nine = (FPPTileCategory) row.findViewById(R.id.gallery_ltr_pos_nine);
								ngr.gallery_ltr_pos_ten = (FPPTileCategory) row.findViewById(R.id.gallery_ltr_pos_ten);
								ngr.gallery_ltr_pos_eleven = (FPPTileVideoSmall) row.findViewById(R.id.gallery_ltr_pos_eleven);
								ngr.gallery_ltr_pos_twelve = (FPPTileVideoSmall) row.findViewById(R.id.gallery_ltr_pos_twelve);
								ngr.gallery_ltr_pos_thirteen = (FPPTileVideoMedium) row.findViewById(R.id.gallery_ltr_pos_thirteen);

								row.setTag(ngr);

							} catch (Exception ex) {
								L.fe(activity, "Exception", ex);
							}
						}

						fppl = galleryList.get(pos);

						if (fppl.getCategories().size() > 0) {
							ngr.gallery_ltr_pos_one.initilize(fppl.getCategories().get(0), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_one.hideChildren();
						}

						if (fppl.getCategories().size() > 1) {
							ngr.gallery_ltr_pos_two.initilize(fppl.getCategories().get(1), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_two.hideChildren();
						}

						if (fppl.getMedium().size() > 0) {
							ngr.gallery_ltr_pos_three.initilize(fppl.getMedium().get(0), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_three.hideChildren();
						}

						if (fppl.getSmall().size() > 0) {
							ngr.gallery_ltr_pos_four.initilize(fppl.getSmall().get(0), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_four.hideChildren();
						}

						if (fppl.getSmall().size() > 1) {
							ngr.gallery_ltr_pos_five.initilize(fppl.getSmall().get(1), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_five.hideChildren();
						}

						if (fppl.getBig().size() > 0) {
							ngr.gallery_ltr_pos_six.initilize(fppl.getBig().get(0), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_six.hideChildren();
						}

						if (fppl.getMedium().size() > 1) {
							ngr.gallery_ltr_pos_seven.initilize(fppl.getMedium().get(1), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_seven.hideChildren();
						}

						if (fppl.getBig().size() > 1) {
							ngr.gallery_ltr_pos_eight.initilize(fppl.getBig().get(1), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_eight.hideChildren();
						}

						if (fppl.getCategories().size() > 2) {
							ngr.gallery_ltr_pos_nine.initilize(fppl.getCategories().get(2), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_nine.hideChildren();
						}

						if (fppl.getCategories().size() > 3) {
							ngr.gallery_ltr_pos_ten.initilize(fppl.getCategories().get(3), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_ten.hideChildren();
						}

						if (fppl.getSmall().size() > 2) {
							ngr.gallery_ltr_pos_eleven.initilize(fppl.getSmall().get(2), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_eleven.hideChildren();
						}

						if (fppl.getSmall().size() > 3) {
							ngr.gallery_ltr_pos_twelve.initilize(fppl.getSmall().get(3), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_twelve.hideChildren();
						}

						if (fppl.getMedium().size() > 2) {
							ngr.gallery_ltr_pos_thirteen.initilize(fppl.getMedium().get(2), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_thirteen.hideChildren();
						}
					} else {
						// This branch never looks up gallery_ltr_pos_one, so its reuse test checks
						// gallery_ltr_pos_three; a test on pos_one would inflate a new row every
						// time.
						if (row == null || ngr.gallery_ltr_pos_three == null) {
							try {
								row = inflater.inflate(R.layout.gallery_fpp_layout_ltr, parent, false);
							} catch (Exception ex) {
								L.fe(activity, "Exception", ex);
								if (pos % 2 == 0) {
									row = inflater.inflate(R.layout.gallery_fpp_layout_rtl, null);
								} else {
									row = inflater.inflate(R.layout.gallery_fpp_layout_ltr, null);
								}
							}
							try {

								ngr.gallery_ltr_pos_three = (FPPTileVideoMedium) row.findViewById(R.id.gallery_ltr_pos_three);
								ngr.gallery_ltr_pos_four = (FPPTileVideoSmall) row.findViewById(R.id.gallery_ltr_pos_four);
								ngr.gallery_ltr_pos_five = (FPPTileVideoSmall) row.findViewById(R.id.gallery_ltr_pos_five);
								ngr.gallery_ltr_pos_six = (FPPTileVideoBig) row.findViewById(R.id.gallery_ltr_pos_six);
								ngr.gallery_ltr_pos_seven = (FPPTileVideoMedium) row.findViewById(R.id.gallery_ltr_pos_seven);
								ngr.gallery_ltr_pos_eight = (FPPTileVideoBig) row.findViewById(R.id.gallery_ltr_pos_eight);
								ngr.gallery_ltr_pos_nine = (FPPTileCategory) row.findViewById(R.id.gallery_ltr_pos_nine);
								ngr.gallery_ltr_pos_ten = (FPPTileCategory) row.findViewById(R.id.gallery_ltr_pos_ten);

								row.setTag(ngr);

							} catch (Exception ex) {
								L.fe(activity, "Exception", ex);
							}
						}

						fppl = galleryList.get(pos);

						if (fppl.getMedium().size() > 0) {
							ngr.gallery_ltr_pos_three.initilize(fppl.getMedium().get(0), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_three.hideChildren();
						}

						if (fppl.getSmall().size() > 0) {
							ngr.gallery_ltr_pos_four.initilize(fppl.getSmall().get(0), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_four.hideChildren();
						}

						if (fppl.getSmall().size() > 1) {
							ngr.gallery_ltr_pos_five.initilize(fppl.getSmall().get(1), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_five.hideChildren();
						}

						if (fppl.getBig().size() > 0) {
							ngr.gallery_ltr_pos_six.initilize(fppl.getBig().get(0), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_six.hideChildren();
						}

						if (fppl.getMedium().size() > 1) {
							ngr.gallery_ltr_pos_seven.initilize(fppl.getMedium().get(1), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_seven.hideChildren();
						}

						if (fppl.getBig().size() > 1) {
							ngr.gallery_ltr_pos_eight.initilize(fppl.getBig().get(1), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_eight.hideChildren();
						}

						// The first category goes to slot ten and the second to slot nine.
						if (fppl.getCategories().size() > 0) {
							ngr.gallery_ltr_pos_ten.initilize(fppl.getCategories().get(0), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_ten.hideChildren();
						}

						if (fppl.getCategories().size() > 1) {
							ngr.gallery_ltr_pos_nine.initilize(fppl.getCategories().get(1), GalleryView.this);
						} else {
							ngr.gallery_ltr_pos_nine.hideChildren();
						}
					}
				}

			} catch (Exception ex) {

				// Any failure while binding returns a newly inflated, untagged row of the right
				// parity with no content, so the list still gets a view.
				L.fe(activity, "Exception", ex);

				if (pos % 2 == 0) {
					row = inflater.inflate(R.layout.gallery_fpp_layout_rtl, null);
				} else {
					row = inflater.inflate(R.layout.gallery_fpp_layout_ltr, null);
				}
			}

			return row;
		}

		/**
		 * View holder with fields for both row layouts; only the fields the inflating branch
		 * looked up are set, and the others stay null, which the reuse tests rely on.
		 */
		private class GalleryRow {
			FPPTileVideoBig gallery_rtl_pos_one;
			FPPTileVideoSmall gallery_rtl_pos_two;
			FPPTileVideoSmall gallery_rtl_pos_three;
			FPPTileVideoMedium gallery_rtl_pos_four;
			FPPTileCategory gallery_rtl_pos_five;
			FPPTileCategory gallery_rtl_pos_six;
			FPPTileVideoMedium gallery_rtl_pos_seven;
			FPPTileVideoSmall gallery_rtl_pos_eight;
			FPPTileVideoSmall gallery_rtl_pos_nine;
			FPPTileCategory gallery_rtl_pos_ten;
			FPPTileCategory gallery_rtl_pos_eleven;
			FPPTileVideoBig gallery_rtl_pos_twelve;
			FPPTileVideoMedium gallery_rtl_pos_thirteen;
			FPPTileCategory gallery_ltr_pos_one;
			FPPTileCategory gallery_ltr_pos_two;
			FPPTileVideoMedium gallery_ltr_pos_three;
			FPPTileVideoSmall gallery_ltr_pos_four;
			FPPTileVideoSmall gallery_ltr_pos_five;
			FPPTileVideoBig gallery_ltr_pos_six;
			FPPTileVideoMedium gallery_ltr_pos_seven;
			FPPTileVideoBig gallery_ltr_pos_eight;
			FPPTileCategory gallery_ltr_pos_nine;
			FPPTileCategory gallery_ltr_pos_ten;
			FPPTileVideoSmall gallery_ltr_pos_eleven;
			FPPTileVideoSmall gallery_ltr_pos_twelve;
			FPPTileVideoMedium gallery_ltr_pos_thirteen;
		}
	}

	/**
	 * Every tile's initilize receives GalleryView.this; these methods pass each event to the host
	 * unchanged.
	 */
	@Override
	public void onVideoUnlock(String id) {
		gvl.onVideoUnlock(id);
	}

	@Override
	public void onVideoUnlockAllow(FPPVideo video) {
		gvl.onVideoUnlockAllow(video);
	}

	@Override
	public void onVideoClicked(String id, String category) {
		gvl.onVideoClicked(id, category);
	}

	@Override
	public void onCategoryClicked(String name, String color) {
		gvl.onCategoryClicked(name, color);
	}

	/**
	 * Asked on every getView call, once per page job and once per HOME count.
	 */
	public boolean using5Columns() {
		return gvl.using5Columns();
	}

	public void finishedDrawing() {
		gvl.finishedDrawingGallery();
	}

	/**
	 * Built in onCreateView, so it handles messages on the UI thread; it holds the fragment only
	 * weakly and keeps the big, medium and category items across pages.
	 */
	public static class GalleryViewHandler extends Handler {

		private final WeakReference<GalleryView> parent;

		/**
		 * These queues are consumed while rows are built, and the copy lists keep the full sets so
		 * an emptied queue can be refilled; small is reloaded every page and has no copy.
		 */
		private Queue<FPPVideo> big;
		private Queue<FPPVideo> medium;
		private Queue<FPPVideo> small;
		private Queue<FPPCategory> category;

		private ArrayList<FPPVideo> bigCopy;
		private ArrayList<FPPVideo> mediumCopy;
		private ArrayList<FPPCategory> categoryCopy;

		GalleryViewHandler(GalleryView parent) {
			this.parent = new WeakReference<GalleryView>(parent);
		}

		@Override
		public void handleMessage(Message msg) {

			final GalleryView target = parent.get();

			try {
				switch (msg.what) {

				// Shows the spinner, counts the matching small videos in the background, and
				// queues the first page.
				case Do.HOME:

					target.gallery.setVisibility(View.GONE);
					target.gallery_wait.setVisibility(View.VISIBLE);
					target.gallery_empty.setVisibility(View.GONE);

					Watchables.runOnBackground(target.activity, new Runnable() {
						public void run() {
							final FingerprintDatabase _db = FingerprintDatabase.getR(target.activity);
							StringBuilder sb = new StringBuilder();
							sb.append("SELECT COUNT(*) FROM ");
							sb.append("fingerprint_video");
							sb.append(" WHERE ");
							// For the 3 to 12 range no age filter is added; otherwise a video
							// matches if its min_age..max_age range contains APP_MIN_AGE or
							// APP_MAX_AGE. With an app range of 5 to 7, a 4 to 6 video matches (it
							// holds 5), a 6 to 9 video matches (it holds 7), and a 6 to 6 video
							// does not, although it lies inside 5 to 7.
							if (Watchables.P.APP_MIN_AGE == 3 && Watchables.P.APP_MAX_AGE == 12) {
								sb.append("type").append(" = ").append(FPPSize.of(FPPSize.Size.SMALL));
							} else {
								sb.append("type").append(" = ").append(FPPSize.of(FPPSize.Size.SMALL));
								sb.append(" AND ");
								sb.append(" (( ");
								sb.append("min_age").append(" <= ").append(Watchables.P.APP_MIN_AGE);
								sb.append(" AND ");
								sb.append(Watchables.P.APP_MIN_AGE).append(" <= ").append("max_age");
								sb.append(" ) ");
								sb.append(" OR ");
								sb.append(" ( ");
								sb.append("min_age").append(" <= ").append(Watchables.P.APP_MAX_AGE);
								sb.append(" AND ");
								sb.append(Watchables.P.APP_MAX_AGE).append(" <= ").append("max_age");
								sb.append(" )) ");
							}
							Cursor cr = _db.rawQry(sb.toString(), null);
							// If the cursor is null or empty, totalVideos keeps its previous
							// value.
							if (cr != null && cr.moveToFirst()) {
								totalVideos = cr.getInt(0);
							}
							if (cr != null && !cr.isClosed()) {
								cr.close();
							}
							// Converts videos to rows: 30 small videos give ceil(30 / 4.0) = 8
							// rows in five-column mode and ceil(30 / 2.0) = 15 otherwise, matching
							// the small tiles per row.
							if (target.using5Columns()) {
								totalVideos = (int) Math.ceil(totalVideos / 4.0);
							} else {
								totalVideos = (int) Math.ceil(totalVideos / 2.0);
							}
							// Each page asks for 8 small videos starting at offset 0, which makes
							// 2 rows in five-column mode and 4 rows otherwise.
							countOfMinimumVideos = 8;
							skipSmall = 0;
							limitSmall = countOfMinimumVideos;
						}
					});
					// Queued right after the count job is handed to Watchables.runOnBackground;
					// the page job reads skipSmall and limitSmall, which that count job sets.
					GalleryView.HANDLER.sendEmptyMessage(Do.POPULATE_ON_SCROLL);
					break;

				// Builds the next page in the background, and executeLater runs at the end of that
				// job.
				case Do.POPULATE_ON_SCROLL:
					Runnable executeLater = new Runnable() {
						@Override
						public void run() {
							// Reopens paging for the scroll listener, which cleared doPopulate
							// when it sent the request.
							doPopulate = true;
							// Posted after the job's per-row posts, so when it runs all rows of
							// this page are already in galleryVideos; a list that is still empty
							// means nothing matched, and the empty text replaces the spinner.
							target.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (target.galleryVideos.size() > 0) {
											target.gallery.setVisibility(View.VISIBLE);
											target.gallery_wait.setVisibility(View.GONE);
											target.gallery_empty.setVisibility(View.GONE);
										} else {
											target.gallery.setVisibility(View.GONE);
											target.gallery_wait.setVisibility(View.GONE);
											target.gallery_empty.setVisibility(View.VISIBLE);
										}
										target.galleryAdapter.notifyDataSetChanged();
										// Tells the host that this page is drawn.
										target.finishedDrawing();
										L.fi(target.activity, "", "totalDrawnVideos : " + GalleryView.totalDrawnVideos);
									} catch (Exception ex) {
									}
								}
							});
						}
					};
					Watchables.runOnBackground(target.activity,
							new GalleryViewRunnable(target, executeLater));
					break;
				}
			} catch (Exception ex) {
				L.fe(target.activity, "Exception", ex);
			}
		}

		/**
		 * Background job that turns one page of small videos into rows; the tile caps are fixed
		 * from the column mode when the job is created.
		 */
		class GalleryViewRunnable implements Runnable {

			GalleryView target = null;
			Runnable executeLater = null;

			int MAX_VIDEO_SMALL_TILES;
			int MAX_VIDEO_MEDIUM_TILES;
			int MAX_VIDEO_BIG_TILES;
			int MAX_CATEGORY_TILES;

			public GalleryViewRunnable(GalleryView target, Runnable executeLater) {
				this.target = target;
				this.executeLater = executeLater;
				// Five columns take 4 small, 3 medium, 2 big and 4 category items per row (13
				// slots); otherwise each kind takes 2 (8 slots).
				if (target.using5Columns()) {
					MAX_VIDEO_SMALL_TILES = 4;
					MAX_VIDEO_MEDIUM_TILES = 3;
					MAX_VIDEO_BIG_TILES = 2;
					MAX_CATEGORY_TILES = 4;
				} else {
					MAX_VIDEO_SMALL_TILES = 2;
					MAX_VIDEO_MEDIUM_TILES = 2;
					MAX_VIDEO_BIG_TILES = 2;
					MAX_CATEGORY_TILES = 2;
				}
			}

			@Override
			public void run() {

				final GalleryView target = parent.get();

				// The big, medium and category lists are queried only on this handler's first
				// page; later pages reuse the cached queues.
				if (big == null) {
					big = populateVideos(FPPSize.Size.BIG);
					bigCopy = new ArrayList<FPPVideo>(big);
				}

				if (medium == null) {
					medium = populateVideos(FPPSize.Size.MEDIUM);
					mediumCopy = new ArrayList<FPPVideo>(medium);
				}

				if (category == null) {
					category = populateCategories();
					categoryCopy = new ArrayList<FPPCategory>(category);
				}

				// Small videos are the paged set, and each page queries LIMIT
				// skipSmall,limitSmall.
				small = populateVideos(FPPSize.Size.SMALL);

				// Rows for this page: 8 small videos at 4 per row give 2 rows; 5 give 2 rows, the
				// second holding one small video; none gives 0 rows, and only executeLater runs.
				int noOfRows = (int) Math.ceil(small.size() / (double) MAX_VIDEO_SMALL_TILES);

				FPPGalleryLayout rowLayout = null;

				while (noOfRows > 0) {

					rowLayout = new FPPGalleryLayout();
					// The row id is the number of rows already added on the UI thread when this
					// row is built.
					rowLayout.setId(totalDrawnVideos);

					// Big, medium and category queues are refilled from their copies when exhausted
					while (rowLayout.getBig().size() < MAX_VIDEO_BIG_TILES) {
						// With 3 big videos, row 1 takes b1 and b2, and row 2 takes b3, refills
						// the queue, then takes b1 again; so big, medium and category tiles repeat
						// across rows, while small videos do not.
						if (big.isEmpty()) {
							big = copyVListToQ(bigCopy);
						}
						rowLayout.getBig().add(big.poll());
					}
					while (rowLayout.getMedium().size() < MAX_VIDEO_MEDIUM_TILES) {
						if (medium.isEmpty()) {
							medium = copyVListToQ(mediumCopy);
						}
						rowLayout.getMedium().add(medium.poll());
					}
					// Small tiles are never refilled, so the last row of a page may hold fewer,
					// and the adapter hides the unused slots.
					while (rowLayout.getSmall().size() < MAX_VIDEO_SMALL_TILES) {
						if (small.isEmpty()) {
							break;
						}
						rowLayout.getSmall().add(small.poll());
					}
					while (rowLayout.getCategories().size() < MAX_CATEGORY_TILES) {
						if (category.isEmpty()) {
							category = copyCListToQ(categoryCopy);
						}
						rowLayout.getCategories().add(category.poll());
					}

					if (rowLayout != null && rowLayout.getBig() != null && rowLayout.getMedium() != null && rowLayout.getSmall() != null && rowLayout.getCategories() != null) {
						final FPPGalleryLayout row = rowLayout;
						// Rows are added and counted on the UI thread because a ListView's adapter
						// data may only change there; these posts run in the order they were made.
						target.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									target.galleryVideos.add(row);
									target.galleryAdapter.notifyDataSetChanged();
									totalDrawnVideos++;
								} catch (Exception ex) {
								}
							}
						});
						// noOfRows counts down only when a row has been posted.
						noOfRows--;
					}
				}

				// Runs on this background thread after every row of the page has been posted.
				executeLater.run();
			}

			/**
			 * Builds a fresh queue over the full list so the consumed queue can start again from
			 * the first item; the list itself is left unchanged.
			 */
			private Queue<FPPVideo> copyVListToQ(ArrayList<FPPVideo> from) {
				Queue<FPPVideo> q = new ArrayDeque<FPPVideo>();
				for (FPPVideo v : from) {
					q.add(v);
				}
				return q;
			}

			private Queue<FPPCategory> copyCListToQ(ArrayList<FPPCategory> from) {
				Queue<FPPCategory> q = new ArrayDeque<FPPCategory>();
				for (FPPCategory v : from) {
					q.add(v);
				}
				return q;
			}

			/**
			 * Loads every category in ordering order, each with at most one big image read from
			 * fingerprint_category_image by the hash of the category name; returns an empty queue
			 * when there are no rows.
			 */
			private Queue<FPPCategory> populateCategories() {

				Queue<FPPCategory> categories = new ArrayDeque<FPPCategory>();

				final FingerprintDatabase _db = FingerprintDatabase.getR(target.activity);
				StringBuilder sb = new StringBuilder();
				sb.append("SELECT * FROM ");
				sb.append("fingerprint_category");
				sb.append(" ORDER BY ");
				sb.append("ordering");

				Cursor cr = _db.rawQry(sb.toString(), null);

				if (cr != null && cr.getCount() > 0 && cr.moveToFirst()) {

					int i = 0;

					do {
						FPPCategory fppc = new FPPCategory();
						fppc.setName(cr.getString(cr.getColumnIndexOrThrow("name")));
						// The id is the name's hashCode, the same value the image query below
						// matches in the category column.
						fppc.setId(fppc.getName().hashCode());
						fppc.setColor(cr.getString(cr.getColumnIndexOrThrow("color")));
						// The order is the position in the result: 0, 1, 2 and so on.
						fppc.setOrder(i++);

						fppc.setMediumImages(null);
						fppc.setSmallImages(null);
						fppc.setIconImages(null);

						ArrayList<FPPImage> categoryImages = new ArrayList<FPPImage>();
						StringBuilder sb_category = new StringBuilder();
						sb_category.append("SELECT * FROM ");
						sb_category.append("fingerprint_category_image");
						sb_category.append(" WHERE ");
						sb_category.append("category").append(" = ").append(fppc.getName().hashCode());
						sb_category.append(" AND ");
						sb_category.append("type").append(" = ").append(FPPSize.of(FPPSize.Size.BIG));
						sb_category.append(" ORDER BY ");
						sb_category.append("ordering");
						// LIMIT 1 keeps only the first big image by ordering.
						sb_category.append(" LIMIT 1");

						Cursor category_cr = _db.rawQry(sb_category.toString(), null);
						if (category_cr != null && category_cr.getCount() > 0 && category_cr.moveToFirst()) {
							FPPImage categoryImage = new FPPImage();
							categoryImage.setId(category_cr.getInt(category_cr.getColumnIndexOrThrow("id")));
							categoryImage.setUrl(category_cr.getString(category_cr.getColumnIndexOrThrow("url")));
							categoryImage.setImage(null);
							categoryImages.add(categoryImage);
						}
						if (category_cr != null && !category_cr.isClosed()) {
							category_cr.close();
						}

						// A category with no big image gets an empty list, not null.
						fppc.setBigImages(categoryImages);

						categories.offer(fppc);
					} while (cr.moveToNext());
				}
				if (cr != null && !cr.isClosed()) {
					cr.close();
				}

				return categories;
			}

			/**
			 * Loads the videos of one size that pass the age filter, each with its image rows;
			 * only SMALL is paged. Any exception is logged, and the videos read so far are
			 * returned.
			 */
			private Queue<FPPVideo> populateVideos(FPPSize.Size type) {

				final FingerprintDatabase _db;

				Queue<FPPVideo> videos = new ArrayDeque<FPPVideo>();

				try {
					_db = FingerprintDatabase.getR(target.activity);

					StringBuilder sb = new StringBuilder();
					sb.append("SELECT * FROM ");
					sb.append("fingerprint_video");
					sb.append(" WHERE ");
					if (Watchables.P.APP_MIN_AGE == 3 && Watchables.P.APP_MAX_AGE == 12) {
						sb.append("type").append(" = ").append(FPPSize.of(type));
					} else {
						sb.append("type").append(" = ").append(FPPSize.of(type));
						sb.append(" AND ");
						sb.append(" (( ");
						sb.append("min_age").append(" <= ").append(Watchables.P.APP_MIN_AGE);
						sb.append(" AND ");
						sb.append(Watchables.P.APP_MIN_AGE).append(" <= ").append("max_age");
						sb.append(" ) ");
						sb.append(" OR ");
						sb.append(" ( ");
						sb.append("min_age").append(" <= ").append(Watchables.P.APP_MAX_AGE);
						sb.append(" AND ");
						sb.append(Watchables.P.APP_MAX_AGE).append(" <= ").append("max_age");
						sb.append(" )) ");
					}

					switch (type) {
					case SMALL:
						// Offset, then count: after two scroll requests, skipSmall is 16 and
						// limitSmall is 8, giving LIMIT 16,8.
						sb.append(" LIMIT ").append((int) skipSmall).append(",").append((int) limitSmall);
						break;
					default:
						break;
					}

					Cursor cr = _db.rawQry(sb.toString(), null);

					if (cr != null && cr.getCount() > 0 && cr.moveToFirst()) {
						do {
							FPPVideo video = new FPPVideo();
							video.setId(cr.getString(cr.getColumnIndexOrThrow("id")));
							video.setCategory(cr.getString(cr.getColumnIndexOrThrow("category")));
							video.setSource(cr.getString(cr.getColumnIndexOrThrow("source")));
							video.setType(FPPSize.to(cr.getInt(cr.getColumnIndexOrThrow("type"))));
							// Integer flag columns become booleans, with any value above zero
							// meaning true.
							video.setIsShowcased(cr.getInt(cr.getColumnIndexOrThrow("is_showcased")) > 0);
							video.setIsFeatured(cr.getInt(cr.getColumnIndexOrThrow("is_featured")) > 0);
							video.setIsFavourite(cr.getInt(cr.getColumnIndexOrThrow("is_favourite")) > 0);
							video.setInPack(cr.getInt(cr.getColumnIndexOrThrow("in_pack")) > 0);
							video.setOrder(cr.getInt(cr.getColumnIndexOrThrow("ordering")));
							video.setCategoryOrder(cr.getInt(cr.getColumnIndexOrThrow("category_ordering")));
							video.setAccess(cr.getLong(cr.getColumnIndexOrThrow("access")));
							video.setIsPurchased(cr.getInt(cr.getColumnIndexOrThrow("is_purchased")) > 0);
							video.setMinAge(cr.getInt(cr.getColumnIndexOrThrow("min_age")));
							video.setMaxAge(cr.getInt(cr.getColumnIndexOrThrow("max_age")));

							// Images are appended to the list the new FPPVideo already holds,
							// which is then set back on the video.
							ArrayList<FPPImage> videoImages = video.getImages();

							try {
								final StringBuilder sb_video_images = new StringBuilder();
								sb_video_images.append("SELECT * FROM ");
								sb_video_images.append("fingerprint_video_image");
								sb_video_images.append(" WHERE ");
								// Image rows link to a video by the hashCode of its string id.
								sb_video_images.append("video").append(" = ").append(video.getId().hashCode());
								sb_video_images.append(" AND ");
								// Takes the images whose type code is at least the requested
								// size's code.
								sb_video_images.append("type").append(" >= ").append(FPPSize.of(type));
								sb_video_images.append(" ORDER BY ");
								sb_video_images.append("ordering");

								Cursor video_images_cr = _db.rawQry(sb_video_images.toString(), null);

								if (video_images_cr != null && video_images_cr.getCount() > 0 && video_images_cr.moveToFirst()) {
									do {
										FPPImage videoImage = new FPPImage();
										videoImage.setId(video_images_cr.getInt(video_images_cr.getColumnIndexOrThrow("id")));
										videoImage.setOf(video_images_cr.getInt(video_images_cr.getColumnIndexOrThrow("video")));
										videoImage.setOrder(video_images_cr.getInt(video_images_cr.getColumnIndexOrThrow("ordering")));
										videoImage.setSize(FPPSize.to(video_images_cr.getInt(video_images_cr.getColumnIndexOrThrow("type"))));
										videoImage.setImage(null);
										videoImage.setUrl(video_images_cr.getString(video_images_cr.getColumnIndexOrThrow("url")));
										videoImages.add(videoImage);
									} while (video_images_cr.moveToNext());
								}
								if (video_images_cr != null && !video_images_cr.isClosed()) {
									video_images_cr.close();
								}
							} catch (Exception ex) {
								// An image failure is logged, and the video is still queued with
								// the images read so far.
								L.fe(target.activity, "Exception", ex);
							}

							video.setImages(videoImages);
							videos.offer(video);
						} while (cr.moveToNext());
					}

					if (cr != null && !cr.isClosed()) {
						cr.close();
					}
				} catch (Exception ex) {
					L.fe(target.activity, "Exception", ex);
				}

				return videos;
			}
		}
	}
}
