/*
 * Shows the videos of one category as a scrolling list of tiled rows, read from the local
 * fingerprint_video table by a runnable handed to Watchables.runOnBackground. Creating the view
 * sends a Do.CATEGORY message to a handler that holds the fragment weakly. The handler shows a
 * spinner, asks the host to restyle its action bar, and starts the loader. The loader queries
 * videos and their images, cuts them into rows of 13 or 8, posts each row to the UI thread, then
 * posts a final step that chooses between the list and one of four empty panels and tells the host
 * drawing is done. The adapter alternates two tile layouts by row parity, and the host activity,
 * which implements CategoryViewLink, receives every tile callback and decides the column mode.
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
import com.melrania.goog.watchablesfree.model.FPPCategoryLayout;
import com.melrania.goog.watchablesfree.model.FPPImage;
import com.melrania.goog.watchablesfree.model.FPPSize;
import com.melrania.goog.watchablesfree.model.FPPVideo;
import com.melrania.goog.watchablesfree.ui.custom.FPPTileVideoBig;
import com.melrania.goog.watchablesfree.ui.custom.FPPTileVideoMedium;
import com.melrania.goog.watchablesfree.ui.custom.FPPTileVideoSmall;
import com.melrania.goog.watchablesfree.ui.fragment.callback.VideoLink;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * Fragment for one category. Its host must be a SherlockFragmentActivity, and tile events reach
 * the host only through the VideoLink methods below, which forward to cvl.
 */
public class CategoryView extends SherlockFragment implements VideoLink {
	/**
	 * Shared by every instance. Each onCreateView replaces it, so getHandler returns the handler
	 * of the most recently created view, not necessarily this one's.
	 */
	private static CategoryViewHandler HANDLER = null;
	
	RelativeLayout root = null;
	ListView category = null;
	CategoryAdapter categoryAdapter = null;
	/**
	 * Rows built by the loader. The adapter holds this same list object, so rows appear by adding
	 * to it on the UI thread and then notifying the adapter.
	 */
	ArrayList<FPPCategoryLayout> categoryVideos = null;
	ProgressBar category_wait = null;
	TextView category_empty = null;
	
	SherlockFragmentActivity activity = null;
	/**
	 * Category key from the arguments. FAVOURITE, FEATURED and RECENT, in any case, select special
	 * queries and empty panels. Null selects every video, and any other value is matched against
	 * the category column.
	 */
	String _categoryName = null;
	/**
	 * Read from the "color" argument and used only to tint the host's action bar; it may be null.
	 */
	private String _categoryColor = null;
	
	/**
	 * The host activity, set in onAttach. Every tile callback, the column mode and the action bar
	 * change go through it.
	 */
	CategoryViewLink cvl = null;
	
	/**
	 * Expects a bundle with "category" and optionally "color". Without "category" the fragment
	 * lists all videos.
	 */
	public static CategoryView newInstance(Bundle b) {
		CategoryView cv = new CategoryView();
		cv.setArguments(b);
		
		return cv;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// A host that does not implement CategoryViewLink is logged through L rather than
		// rejected, and cvl then stays null.
		try {
            cvl = (CategoryViewLink) activity;
        }
		catch (ClassCastException e) {
	         L.fe(activity, "Exception", new ClassCastException(activity.toString() + " must implement " + CategoryViewLink.class.getName()));
	    }
		
		// This cast has no guard, so a host that is not a SherlockFragmentActivity throws here.
		this.activity = (SherlockFragmentActivity) activity;
		L.fi(this.activity, "Verbose", "onAttach : " + CategoryView.class.getName());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Binds a new shared handler weakly to this instance before the load message at the end of
		// this method is sent.
		HANDLER = new CategoryViewHandler(this);
		
		root = (RelativeLayout) inflater.inflate(R.layout.fragment_category, container, false);
		
		category = (ListView) root.findViewById(R.id.category);
		category.setVerticalScrollBarEnabled(false);
		category.setHorizontalScrollBarEnabled(false);
		category.setSmoothScrollbarEnabled(false);
		// Pauses image loading while the list scrolls and while it flings, and resumes it when the
		// list settles.
		category.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		// Added before setAdapter, because older platform versions reject a footer that is added
		// after an adapter has been set.
		category.addFooterView(inflater.inflate(R.layout.list_view_footer, null));
		
		categoryVideos = new ArrayList<FPPCategoryLayout>();
		// The adapter reads the activity field in its constructor, so it can only be built after
		// onAttach has run.
		categoryAdapter = new CategoryAdapter(categoryVideos);
		category.setAdapter(categoryAdapter);
		
		category_wait = (ProgressBar) root.findViewById(R.id.category_wait);
		// The spinner stays up until the loader's completion step hides it.
		category_wait.setVisibility(View.VISIBLE);
		
		category_empty = (TextView) root.findViewById(R.id.category_empty);
		category_empty.setTypeface(Watchables.proximaNovaBold);
		// The generic empty text starts hidden. Only the completion step shows it, for an empty
		// ordinary category.
		category_empty.setVisibility(View.GONE);
		((TextView) root.findViewById(R.id.category_favourite_empty_heading)).setTypeface(Watchables.proximaNovaBold);
		((TextView) root.findViewById(R.id.category_favourite_empty_body)).setTypeface(Watchables.proximaNovaBold);
		((TextView) root.findViewById(R.id.category_recent_empty_heading)).setTypeface(Watchables.proximaNovaBold);
		((TextView) root.findViewById(R.id.category_recent_empty_body)).setTypeface(Watchables.proximaNovaBold);
		((TextView) root.findViewById(R.id.category_featured_empty_heading)).setTypeface(Watchables.proximaNovaBold);
		((TextView) root.findViewById(R.id.category_featured_empty_body)).setTypeface(Watchables.proximaNovaBold);
		
		// Consumes every touch on the root, so touches do not pass through to views lying beneath
		// the fragment.
		root.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            return true;
	        }
	    });
		
		// Records the category-selected event through L, with the same event name stored under the
		// loadScreen key.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("loadScreen", getResources().getString(R.string.event_category_selected));
		L.fi(activity, getResources().getString(R.string.event_category_selected), parameters);
		
		Bundle b = getArguments();
		// Both branches start the same load. In the else branch _categoryName stays null, so the
		// query has no WHERE clause and every video is listed.
		if (b != null && b.containsKey("category")) {
			_categoryName = b.getString("category");
			_categoryColor = b.getString("color");
			HANDLER.sendEmptyMessage(Do.CATEGORY);
		}
		else {
			HANDLER.sendEmptyMessage(Do.CATEGORY);
			L.fi(activity, "Warning", "CategoryView onCreate");
		}
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads Watchables.P for this activity and rebinds every visible row, so the tiles
		// redraw when the fragment returns to the foreground.
		Watchables.P.read(activity);
		L.fi(activity, "Warning", "CategoryView onResume");
		categoryAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Writes Watchables.P back while the fragment pauses; onResume reads it again.
		Watchables.P.write(activity);
		L.fi(activity, "Warning", "CategoryView onPause");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		L.fi(activity, "Warning", "CategoryView onDestroyView");
		
		try {
			// Any failure while unbinding is ignored, so teardown continues past it.
			unbindDrawables(category);
		}
		catch (Exception e) {
		}
		
		// Row posts from a load that is still running find these fields null when they arrive
		// after this point. Each such post wraps its work in a try block that absorbs the
		// exception.
		category = null;
		categoryVideos = null;
		
		// Asks the runtime for a collection after the list and its rows have been dropped.
		System.gc();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		L.fi(activity, "Warning", "CategoryView onDestroy");
	}
	
	/**
	 * Walks the view tree. It clears each background drawable's callback so the drawable stops
	 * pointing back at its view, then detaches the children. AdapterView subclasses such as the
	 * ListView are not recursed into, because they do not support removeAllViews; only their own
	 * background is cleared. Any exception ends the walk silently.
	 */
	private void unbindDrawables(View view) {
		try {
			if (view.getBackground() != null) { view.getBackground().setCallback(null); }
			if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { unbindDrawables(((ViewGroup) view).getChildAt(i)); }
				((ViewGroup) view).removeAllViews();
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Forwarded unchanged to the host, as are the next two callbacks; tiles receive this fragment
	 * as their link.
	 */
	@Override
	public void onVideoUnlock(String id) {
		cvl.onVideoUnlock(id);
	}
	
	@Override
	public void onVideoUnlockAllow(FPPVideo video) {
		cvl.onVideoUnlockAllow(video);
	}
	
	@Override
	public void onVideoClicked(String id, String categoryName) {
		cvl.onVideoClicked(id, categoryName);
	}
	
	/**
	 * Asked by the loader runnable and by the adapter on each getView. The host's answer picks 13
	 * or 8 videos per row and the matching tile set, so it should not change during a load.
	 */
	public boolean using5Columns() {
		return cvl.using5Columns();
	}
	
	public CategoryViewHandler getHandler() {
        return HANDLER;
    }
	
	/**
	 * Called once per load, after the final visibility update and adapter refresh have run on the
	 * UI thread.
	 */
	public void finishedDrawing() {
		cvl.finishedDrawingCategory();
	}
	
	/**
	 * Static, with only a weak reference to the fragment, so a queued message does not keep a
	 * destroyed fragment alive.
	 */
	public static class CategoryViewHandler extends Handler {
		private final WeakReference<CategoryView> parent;
		
		CategoryViewHandler(CategoryView parent) {
			this.parent = new WeakReference<CategoryView>(parent);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final CategoryView target = this.parent.get();
			
			try {
				switch(msg.what) {
					// Resets the screen to the loading state: list hidden, spinner shown and
					// generic empty text hidden.
					case Do.CATEGORY : {
						target.category.setVisibility(View.GONE);
						target.category_wait.setVisibility(View.VISIBLE);
						target.category_empty.setVisibility(View.GONE);
				
						// Asks the host for hideAge, changeColor and showHub, with hideBack,
						// moveBack and hideNavigation false. The bar is tinted with the category
						// color and titled with the category name.
						target.cvl.changeActionBar(false, false, true, false, true, target._categoryColor, target._categoryName, true);
						
						// The completion runnable is run by the loader only after it has posted
						// every row. runOnUiThread posts run in order, so the row additions are
						// already applied when the completion step checks categoryVideos.size().
						Watchables.runOnBackground(target.activity, new CategoryViewRunnable(target, new Runnable() { 
							@Override
							public void run() {
								target.activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											// A non-empty list shows the rows and hides the
											// spinner and all four empty panels.
											if (target.categoryVideos.size() > 0) {
												target.category.setVisibility(View.VISIBLE);
												target.category_wait.setVisibility(View.GONE);
												target.category_empty.setVisibility(View.GONE);
												
												target.root.findViewById(R.id.category_favourite_empty).setVisibility(View.GONE);
												target.root.findViewById(R.id.category_recent_empty).setVisibility(View.GONE);
												target.root.findViewById(R.id.category_featured_empty).setVisibility(View.GONE);
											}
											else {
												// With no rows the spinner goes and exactly one
												// empty panel shows, chosen by category name. Null
												// and ordinary names fall to the generic
												// category_empty text, because the equalsIgnoreCase
												// checks are called on the constants.
												target.category.setVisibility(View.GONE);
												target.category_wait.setVisibility(View.GONE);
												if ("FAVOURITE".equalsIgnoreCase(target._categoryName)) {
													target.root.findViewById(R.id.category_favourite_empty).setVisibility(View.VISIBLE);
													target.root.findViewById(R.id.category_recent_empty).setVisibility(View.GONE);
													target.root.findViewById(R.id.category_featured_empty).setVisibility(View.GONE);
													
													target.category_empty.setVisibility(View.GONE);
												}
												else if ("FEATURED".equalsIgnoreCase(target._categoryName)) {
													target.root.findViewById(R.id.category_favourite_empty).setVisibility(View.GONE);
													target.root.findViewById(R.id.category_recent_empty).setVisibility(View.GONE);
													target.root.findViewById(R.id.category_featured_empty).setVisibility(View.VISIBLE);
													
													target.category_empty.setVisibility(View.GONE);
												}
												else if ("RECENT".equalsIgnoreCase(target._categoryName)) {
													target.root.findViewById(R.id.category_favourite_empty).setVisibility(View.GONE);
													target.root.findViewById(R.id.category_recent_empty).setVisibility(View.VISIBLE);
													target.root.findViewById(R.id.category_featured_empty).setVisibility(View.GONE);
													
													target.category_empty.setVisibility(View.GONE);
												}
												else {
													target.root.findViewById(R.id.category_favourite_empty).setVisibility(View.GONE);
													target.root.findViewById(R.id.category_recent_empty).setVisibility(View.GONE);
													target.root.findViewById(R.id.category_featured_empty).setVisibility(View.GONE);
													
													target.category_empty.setVisibility(View.VISIBLE);
												}
											}
											// Rebinds the rows once more after the visibility
											// change, then reports completion to the host. A
											// failure anywhere in this step is swallowed, and then
											// finishedDrawing is not reached.
											target.categoryAdapter.notifyDataSetChanged();
											target.finishedDrawing();
										}
										catch (Exception e) {
										}
									}
								});
							}
						}));
						
						break;
					}
				}
			}
			catch(Exception e) {
				// Failures while setting up the load are logged against the fragment's activity.
				L.fe(target.activity, "Exception", e);
			}
		}
		
		/**
		 * Loader handed to Watchables.runOnBackground. It builds all the rows, posting each one to
		 * the UI thread, and then runs executeLater as its last act.
		 */
		class CategoryViewRunnable implements Runnable {
			/**
			 * Strong reference used by populateVideos for the database and the category name. run
			 * itself reads the fragment again through the handler's weak reference.
			 */
			CategoryView target = null;
			Runnable executeLater = null;
			
			public CategoryViewRunnable(CategoryView target, Runnable executeLater) {
				this.target = target;
				this.executeLater = executeLater;
			}
			
			@Override
			public void run() {
				final CategoryView target = CategoryViewHandler.this.parent.get();
				
				// get the set of videos to display
				Queue<FPPVideo> videos = populateVideos();
				
				// 5-column mode groups 13 videos per row, otherwise 8, and the last row takes the
				// remainder. With 30 videos that gives rows 0 to 2 holding 13, 13 and 4, or rows 0
				// to 3 holding 8, 8, 8 and 6.
				if (target.using5Columns()) {
					// Row ids count up from 0 and become the adapter's item ids. An empty queue
					// produces no rows, so the completion step shows an empty panel.
					for (int x = 0; !videos.isEmpty(); x++) {
						final FPPCategoryLayout row = new FPPCategoryLayout();
						row.setId(x);
						
						// Each poll is guarded, so the final short row stops at the end of the
						// queue instead of adding nulls.
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						
						// Each row is posted as soon as it is built, so the list fills in while
						// later rows are still being grouped.
						target.activity.runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
			                	try {
									target.categoryVideos.add(row);
									target.categoryAdapter.notifyDataSetChanged();
								}
								catch (Exception e) {
								}
			                }
						});
					}
				}
				else {
					// Same grouping as above, but with 8 videos per row to match the 8-tile
					// layouts.
					for (int x = 0; !videos.isEmpty(); x++) {
						final FPPCategoryLayout row = new FPPCategoryLayout();
						row.setId(x);
						
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						if (!videos.isEmpty()) { row.getVideos().add(videos.poll()); }
						
						target.activity.runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
			                	try {
									target.categoryVideos.add(row);
									target.categoryAdapter.notifyDataSetChanged();
								}
								catch (Exception e) {
								}
			                }
						});
					}
				}
				
				// Runs on the loader's thread once every row post has been queued; the completion
				// step itself only posts UI work.
				executeLater.run();
			}
			
			/**
			 * Returns the matching videos in display order. No match gives an empty queue, and an
			 * exception during the read is logged and returns the videos gathered up to that
			 * point.
			 */
			private Queue<FPPVideo> populateVideos() {
				Queue<FPPVideo> videos = new ArrayDeque<FPPVideo>();
				
				try {
					FingerprintDatabase _db = FingerprintDatabase.getR(target.activity);
					StringBuilder sb = new StringBuilder();
					// Uses SELECT *, so every column read below by name must exist.
					// getColumnIndexOrThrow raises for a missing column, which ends the read.
					sb.append("SELECT ")
					.append("* FROM ").append("fingerprint_video");
					
					// The filter depends on the category key: favourite or featured flag equal to
					// 1, RECENT as any access above -1, or else an exact category match.
					if (target._categoryName != null) {
						sb.append(" WHERE ");
						if (target._categoryName.equalsIgnoreCase("FAVOURITE")) {
							sb.append("is_favourite").append(" = ").append("1");
						}
						else if (target._categoryName.equalsIgnoreCase("FEATURED")) {
							sb.append("is_featured").append(" = ").append("1");
						}
						else if (target._categoryName.equalsIgnoreCase("RECENT")) {
							sb.append("access").append(" > ").append(-1L);
						}
						else {
							// quotes are doubled so the name stays a single SQL literal
							sb.append("category").append(" = ").append("'").append(target._categoryName.replace("'", "''")).append("'");
						}
					}
					
					// RECENT lists the most recently accessed first. Every other case, null
					// included, orders by category_ordering ascending.
					sb.append(" ORDER BY ");
					if ("RECENT".equalsIgnoreCase(target._categoryName)) {
						sb.append("access").append(" DESC");
					}
					else {
						sb.append("category_ordering").append(" ASC");
					}
					
					Cursor cr = _db.rawQry(sb.toString(), null);
					
					// A null or empty cursor skips the loop and leaves the queue empty.
					if (cr != null && cr.getCount() > 0 && cr.moveToFirst()) {
			        	do {
			        		FPPVideo video = new FPPVideo();
			        		
			        		video.setId(cr.getString(cr.getColumnIndexOrThrow("id")));
			        		video.setCategory(cr.getString(cr.getColumnIndexOrThrow("category")));
			        		video.setSource(cr.getString(cr.getColumnIndexOrThrow("source")));
			        		// The stored type integer is turned into an FPPSize through
			        		// FPPSize.to.
			        		video.setType(FPPSize.to(cr.getInt(cr.getColumnIndexOrThrow("type"))));
			        		// Integer flags become true when above 0, so any positive value counts
			        		// as set.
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
			        		
			        		// Images are appended to the video's own list and then set back on it.
			        		ArrayList<FPPImage> images = video.getImages();
			        		try {
								StringBuilder sb2 = new StringBuilder();
								sb2.append("SELECT ")
								.append("* FROM ").append("fingerprint_video_image").append(" WHERE ")
								.append("video").append(" = ").append(video.getId().hashCode())
								.append(" ORDER BY ")
								.append("ordering");
								
								Cursor icr = _db.rawQry(sb2.toString(), null);
								
								if (icr != null && icr.getCount() > 0 && icr.moveToFirst()) {
						        	do {
						        		FPPImage image = new FPPImage();
						        		
						        		image.setId(icr.getInt(icr.getColumnIndexOrThrow("id")));
						        		image.setOf(icr.getInt(icr.getColumnIndexOrThrow("video")));
						        		image.setOrder(icr.getInt(icr.getColumnIndexOrThrow("ordering")));
						        		image.setSize(FPPSize.to(icr.getInt(icr.getColumnIndexOrThrow("type"))));
						        		image.setImage(icr.getBlob(icr.getColumnIndexOrThrow("image")));
						        		image.setUrl(icr.getString(icr.getColumnIndexOrThrow("url")));
						        		
						        		images.add(image);
						        	} while(icr.moveToNext());
								}
								
								if (icr != null && !icr.isClosed())
									icr.close();
							}
							catch (Exception e) {
								L.fe(target.activity, "Exception", e);
							}
			        		
			        		video.setImages(images);
			        		
			        		// Drops a video only from the FAVOURITE, RECENT and FEATURED lists,
			        		// and only when it is in a pack and not purchased. Null and ordinary
			        		// categories keep every row. A favourite with in_pack 1 and
			        		// is_purchased 0 is skipped here, but the same video still shows in
			        		// its own category.
			        		if ((target._categoryName == null) || !((target._categoryName.equalsIgnoreCase("FAVOURITE") || target._categoryName.equalsIgnoreCase("RECENT") || target._categoryName.equalsIgnoreCase("FEATURED")) && video.getInPack() && !video.getIsPurchased())) {
			        			videos.offer(video);
			        		}
			        	} while(cr.moveToNext());
					}
					
					if (cr != null && !cr.isClosed())
						cr.close();
				}
				catch (Exception e) {
					L.fe(target.activity, "Exception", e);
				}
				
				return videos;
			}
		}
	}
	
	/**
	 * Binds each FPPCategoryLayout row to a tiled layout. Even positions use
	 * category_fpp_layout_rtl and odd positions use category_fpp_layout_ltr.
	 */
	class CategoryAdapter extends BaseAdapter {
		/**
		 * View holder kept in a row view's tag. It has fields for both layouts, but a given holder
		 * only fills the tiles of the layout it was built for.
		 */
		private class CategoryRow {
			FPPTileVideoBig category_rtl_pos_one, category_rtl_pos_twelve, category_ltr_pos_six, category_ltr_pos_eight;
			FPPTileVideoMedium category_rtl_pos_four, category_rtl_pos_thirteen, category_rtl_pos_seven, category_ltr_pos_three, category_ltr_pos_thirteen, category_ltr_pos_seven;
			FPPTileVideoSmall category_rtl_pos_two, category_rtl_pos_three, category_rtl_pos_five, category_rtl_pos_six, category_rtl_pos_eight, category_rtl_pos_nine, category_rtl_pos_ten, category_rtl_pos_eleven, category_ltr_pos_one, category_ltr_pos_two, category_ltr_pos_four, category_ltr_pos_five, category_ltr_pos_nine, category_ltr_pos_ten, category_ltr_pos_eleven, category_ltr_pos_twelve;
		}
		
		LayoutInflater inflater = null;
		/**
		 * The fragment's categoryVideos list itself, so getCount always reflects the rows added so
		 * far.
		 */
		ArrayList<FPPCategoryLayout> categoryList = null;
		
		CategoryAdapter(ArrayList<FPPCategoryLayout> cList) {
			inflater = activity.getLayoutInflater();
			categoryList = cList;
		}
		
		@Override
		public int getCount() {
			return categoryList.size();
		}

		@Override
		public Object getItem(int position) {
			return categoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the id the loader gave the row, which equals its position because rows are
			// added in order.
			return categoryList.get(position).getId();
		}

		// Even and odd rows have their own layouts, so the list recycles a row only into a row
		// of the same layout.
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position % 2;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			try {
				// A recycled view's tag is its holder. A new or untagged view gets a fresh holder.
				CategoryRow ncr = (view == null) ? null : (CategoryRow) view.getTag();
				if (ncr == null) ncr = new CategoryRow();
				
				if (position % 2 == 0) {
					if (using5Columns()) {
						// A view is inflated only when none can be reused or when the holder lacks
						// this branch's key tile. The check looks at that single tile.
						if (view == null || ncr.category_rtl_pos_one == null) {
							try {
								try {
									// If inflating against the parent fails, the error is logged
									// and the layout is inflated again without a parent. The
									// layout is still chosen by parity, which in this branch
									// always gives rtl.
									view = inflater.inflate(R.layout.category_fpp_layout_rtl, parent, false);
								}
								catch (Exception e) {
									L.fe(activity, "Exception", e);
									
									if ((position % 2) == 0) {
										view = inflater.inflate(R.layout.category_fpp_layout_rtl, null);
									}
									else {
										view = inflater.inflate(R.layout.category_fpp_layout_ltr, null);
									}
								}
								
								ncr.category_rtl_pos_one = (FPPTileVideoBig) view.findViewById(R.id.category_rtl_pos_one);
								ncr.category_rtl_pos_two = (FPPTileVideoSmall) view.findViewById(R.id.category_rtl_pos_two);
								ncr.category_rtl_pos_three = (FPPTileVideoSmall) view.findViewById(R.id.category_rtl_pos_three);
								ncr.category_rtl_pos_four = (FPPTileVideoMedium) view.findViewById(R.id.category_rtl_pos_four);
								ncr.category_rtl_pos_five = (FPPTileVideoSmall) view.findViewById(R.id.category_rtl_pos_five);
								ncr.category_rtl_pos_six = (FPPTileVideoSmall) view.findViewById(R.id.category_rtl_pos_six);
								ncr.category_rtl_pos_seven = (FPPTileVideoMedium) view.findViewById(R.id.category_rtl_pos_seven);
								ncr.category_rtl_pos_eight = (FPPTileVideoSmall) view.findViewById(R.id.category_rtl_pos_eight);
								ncr.category_rtl_pos_nine = (FPPTileVideoSmall) view.findViewById(R.id.category_rtl_pos_nine);
								ncr.category_rtl_pos_ten = (FPPTileVideoSmall) view.findViewById(R.id.category_rtl_pos_ten);
								ncr.category_rtl_pos_eleven = (FPPTileVideoSmall) view.findViewById(R.id.category_rtl_pos_eleven);
								ncr.category_rtl_pos_twelve = (FPPTileVideoBig) view.findViewById(R.id.category_rtl_pos_twelve);
								ncr.category_rtl_pos_thirteen = (FPPTileVideoMedium) view.findViewById(R.id.category_rtl_pos_thirteen);
								
								// The holder is stored on the view so that later recycling of this
								// view skips the lookups above.
								view.setTag(ncr);
							}
							catch (Exception e) {
								L.fe(activity, "Exception", e);
							}
						}
						
						FPPCategoryLayout fppl = categoryList.get(position);
						
						// Videos 0 to 12 fill tiles one to thirteen in order, and any tile with no
						// video is hidden through hideChildren. Each tile is handed this fragment,
						// whose VideoLink methods forward to the host.
						if (fppl.getVideos().size() > 0) { ncr.category_rtl_pos_one.initilize(fppl.getVideos().get(0), CategoryView.this); } else { ncr.category_rtl_pos_one.hideChildren(); }
						if (fppl.getVideos().size() > 1) { ncr.category_rtl_pos_two.initilize(fppl.getVideos().get(1), CategoryView.this); } else { ncr.category_rtl_pos_two.hideChildren(); }
						if (fppl.getVideos().size() > 2) { ncr.category_rtl_pos_three.initilize(fppl.getVideos().get(2), CategoryView.this); } else { ncr.category_rtl_pos_three.hideChildren(); }
						if (fppl.getVideos().size() > 3) { ncr.category_rtl_pos_four.initilize(fppl.getVideos().get(3), CategoryView.this); } else { ncr.category_rtl_pos_four.hideChildren(); }
						if (fppl.getVideos().size() > 4) { ncr.category_rtl_pos_five.initilize(fppl.getVideos().get(4), CategoryView.this); } else { ncr.category_rtl_pos_five.hideChildren(); }
						if (fppl.getVideos().size() > 5) { ncr.category_rtl_pos_six.initilize(fppl.getVideos().get(5), CategoryView.this); } else { ncr.category_rtl_pos_six.hideChildren(); }
						if (fppl.getVideos().size() > 6) { ncr.category_rtl_pos_seven.initilize(fppl.getVideos().get(6), CategoryView.this); } else { ncr.category_rtl_pos_seven.hideChildren(); }
						if (fppl.getVideos().size() > 7) { ncr.category_rtl_pos_eight.initilize(fppl.getVideos().get(7), CategoryView.this); } else { ncr.category_rtl_pos_eight.hideChildren(); }
						if (fppl.getVideos().size() > 8) { ncr.category_rtl_pos_nine.initilize(fppl.getVideos().get(8), CategoryView.this); } else { ncr.category_rtl_pos_nine.hideChildren(); }
						if (fppl.getVideos().size() > 9) { ncr.category_rtl_pos_ten.initilize(fppl.getVideos().get(9), CategoryView.this); } else { ncr.category_rtl_pos_ten.hideChildren(); }
						if (fppl.getVideos().size() > 10) { ncr.category_rtl_pos_eleven.initilize(fppl.getVideos().get(10), CategoryView.this); } else { ncr.category_rtl_pos_eleven.hideChildren(); }
						if (fppl.getVideos().size() > 11) { ncr.category_rtl_pos_twelve.initilize(fppl.getVideos().get(11), CategoryView.this); } else { ncr.category_rtl_pos_twelve.hideChildren(); }
						if (fppl.getVideos().size() > 12) { ncr.category_rtl_pos_thirteen.initilize(fppl.getVideos().get(12), CategoryView.this); } else { ncr.category_rtl_pos_thirteen.hideChildren(); }
					}
					else {
						// 8-column rtl rows look up only eight tiles; tiles five to nine are left
						// as the layout defines them.
						if (view == null || ncr.category_rtl_pos_one == null) {
							try {
								try {
									view = inflater.inflate(R.layout.category_fpp_layout_rtl, parent, false);
								}
								catch (Exception e) {
									L.fe(activity, "Exception", e);
									
									if ((position % 2) == 0) {
										view = inflater.inflate(R.layout.category_fpp_layout_rtl, null);
									}
									else {
										view = inflater.inflate(R.layout.category_fpp_layout_ltr, null);
									}
								}
								
								ncr.category_rtl_pos_one = (FPPTileVideoBig) view.findViewById(R.id.category_rtl_pos_one);
								ncr.category_rtl_pos_two = (FPPTileVideoSmall) view.findViewById(R.id.category_rtl_pos_two);
								ncr.category_rtl_pos_three = (FPPTileVideoSmall) view.findViewById(R.id.category_rtl_pos_three);
								ncr.category_rtl_pos_four = (FPPTileVideoMedium) view.findViewById(R.id.category_rtl_pos_four);
								ncr.category_rtl_pos_ten = (FPPTileVideoSmall) view.findViewById(R.id.category_rtl_pos_ten);
								ncr.category_rtl_pos_eleven = (FPPTileVideoSmall) view.findViewById(R.id.category_rtl_pos_eleven);
								ncr.category_rtl_pos_twelve = (FPPTileVideoBig) view.findViewById(R.id.category_rtl_pos_twelve);
								ncr.category_rtl_pos_thirteen = (FPPTileVideoMedium) view.findViewById(R.id.category_rtl_pos_thirteen);
								
								view.setTag(ncr);
							}
							catch (Exception e) {
								L.fe(activity, "Exception", e);
							}
						}
						
						FPPCategoryLayout fppl = categoryList.get(position);
						
						if (fppl.getVideos().size() > 0) { ncr.category_rtl_pos_one.initilize(fppl.getVideos().get(0), CategoryView.this); } else { ncr.category_rtl_pos_one.hideChildren(); }
						if (fppl.getVideos().size() > 1) { ncr.category_rtl_pos_two.initilize(fppl.getVideos().get(1), CategoryView.this); } else { ncr.category_rtl_pos_two.hideChildren(); }
						if (fppl.getVideos().size() > 2) { ncr.category_rtl_pos_three.initilize(fppl.getVideos().get(2), CategoryView.this); } else { ncr.category_rtl_pos_three.hideChildren(); }
						if (fppl.getVideos().size() > 3) { ncr.category_rtl_pos_four.initilize(fppl.getVideos().get(3), CategoryView.this); } else { ncr.category_rtl_pos_four.hideChildren(); }
						// The tile order here is one, two, three, four, eleven, ten, twelve,
						// thirteen, so video 4 goes to tile eleven and video 5 to tile ten.
						if (fppl.getVideos().size() > 4) { ncr.category_rtl_pos_eleven.initilize(fppl.getVideos().get(4), CategoryView.this); } else { ncr.category_rtl_pos_eleven.hideChildren(); }
						if (fppl.getVideos().size() > 5) { ncr.category_rtl_pos_ten.initilize(fppl.getVideos().get(5), CategoryView.this); } else { ncr.category_rtl_pos_ten.hideChildren(); }
						if (fppl.getVideos().size() > 6) { ncr.category_rtl_pos_twelve.initilize(fppl.getVideos().get(6), CategoryView.this); } else { ncr.category_rtl_pos_twelve.hideChildren(); }
						if (fppl.getVideos().size() > 7) { ncr.category_rtl_pos_thirteen.initilize(fppl.getVideos().get(7), CategoryView.this); } else { ncr.category_rtl_pos_thirteen.hideChildren(); }
					}
				}
				else {
					if (using5Columns()) {
						// ltr rows in 5-column mode key reuse on tile one and bind all thirteen
						// tiles, in the same order as the rtl branch.
						if (view == null || ncr.category_ltr_pos_one == null) {
							try {
								try {
									view = inflater.inflate(R.layout.category_fpp_layout_ltr, parent, false);
								}
								catch (Exception e) {
									L.fe(activity, "Exception", e);
									
									if ((position % 2) == 0) {
										view = inflater.inflate(R.layout.category_fpp_layout_rtl, null);
									}
									else {
										view = inflater.inflate(R.layout.category_fpp_layout_ltr, null);
									}
								}
								
								ncr.category_ltr_pos_one = (FPPTileVideoSmall) view.findViewById(R.id.category_ltr_pos_one);
								ncr.category_ltr_pos_two = (FPPTileVideoSmall) view.findViewById(R.id.category_ltr_pos_two);
								ncr.category_ltr_pos_three = (FPPTileVideoMedium) view.findViewById(R.id.category_ltr_pos_three);
								ncr.category_ltr_pos_four = (FPPTileVideoSmall) view.findViewById(R.id.category_ltr_pos_four);
								ncr.category_ltr_pos_five = (FPPTileVideoSmall) view.findViewById(R.id.category_ltr_pos_five);
								ncr.category_ltr_pos_six = (FPPTileVideoBig) view.findViewById(R.id.category_ltr_pos_six);
								ncr.category_ltr_pos_seven = (FPPTileVideoMedium) view.findViewById(R.id.category_ltr_pos_seven);
								ncr.category_ltr_pos_eight = (FPPTileVideoBig) view.findViewById(R.id.category_ltr_pos_eight);
								ncr.category_ltr_pos_nine = (FPPTileVideoSmall) view.findViewById(R.id.category_ltr_pos_nine);
								ncr.category_ltr_pos_ten = (FPPTileVideoSmall) view.findViewById(R.id.category_ltr_pos_ten);
								ncr.category_ltr_pos_eleven = (FPPTileVideoSmall) view.findViewById(R.id.category_ltr_pos_eleven);
								ncr.category_ltr_pos_twelve = (FPPTileVideoSmall) view.findViewById(R.id.category_ltr_pos_twelve);
								ncr.category_ltr_pos_thirteen = (FPPTileVideoMedium) view.findViewById(R.id.category_ltr_pos_thirteen);
								
								view.setTag(ncr);
							}
							catch (Exception e) {
								L.fe(activity, "Exception", e);
							}
						}
						
						FPPCategoryLayout fppl = categoryList.get(position);
						
						if (fppl.getVideos().size() > 0) { ncr.category_ltr_pos_one.initilize(fppl.getVideos().get(0), CategoryView.this); } else { ncr.category_ltr_pos_one.hideChildren(); }
						if (fppl.getVideos().size() > 1) { ncr.category_ltr_pos_two.initilize(fppl.getVideos().get(1), CategoryView.this); } else { ncr.category_ltr_pos_two.hideChildren(); }
						if (fppl.getVideos().size() > 2) { ncr.category_ltr_pos_three.initilize(fppl.getVideos().get(2), CategoryView.this); } else { ncr.category_ltr_pos_three.hideChildren(); }
						if (fppl.getVideos().size() > 3) { ncr.category_ltr_pos_four.initilize(fppl.getVideos().get(3), CategoryView.this); } else { ncr.category_ltr_pos_four.hideChildren(); }
						if (fppl.getVideos().size() > 4) { ncr.category_ltr_pos_five.initilize(fppl.getVideos().get(4), CategoryView.this); } else { ncr.category_ltr_pos_five.hideChildren(); }
						if (fppl.getVideos().size() > 5) { ncr.category_ltr_pos_six.initilize(fppl.getVideos().get(5), CategoryView.this); } else { ncr.category_ltr_pos_six.hideChildren(); }
						if (fppl.getVideos().size() > 6) { ncr.category_ltr_pos_seven.initilize(fppl.getVideos().get(6), CategoryView.this); } else { ncr.category_ltr_pos_seven.hideChildren(); }
						if (fppl.getVideos().size() > 7) { ncr.category_ltr_pos_eight.initilize(fppl.getVideos().get(7), CategoryView.this); } else { ncr.category_ltr_pos_eight.hideChildren(); }
						if (fppl.getVideos().size() > 8) { ncr.category_ltr_pos_nine.initilize(fppl.getVideos().get(8), CategoryView.this); } else { ncr.category_ltr_pos_nine.hideChildren(); }
						if (fppl.getVideos().size() > 9) { ncr.category_ltr_pos_ten.initilize(fppl.getVideos().get(9), CategoryView.this); } else { ncr.category_ltr_pos_ten.hideChildren(); }
						if (fppl.getVideos().size() > 10) { ncr.category_ltr_pos_eleven.initilize(fppl.getVideos().get(10), CategoryView.this); } else { ncr.category_ltr_pos_eleven.hideChildren(); }
						if (fppl.getVideos().size() > 11) { ncr.category_ltr_pos_twelve.initilize(fppl.getVideos().get(11), CategoryView.this); } else { ncr.category_ltr_pos_twelve.hideChildren(); }
						if (fppl.getVideos().size() > 12) { ncr.category_ltr_pos_thirteen.initilize(fppl.getVideos().get(12), CategoryView.this); } else { ncr.category_ltr_pos_thirteen.hideChildren(); }
					}
					else {
						// ltr rows in 8-column mode key reuse on tile three, because tiles one,
						// two, eleven, twelve and thirteen are not used here.
						if (view == null || ncr.category_ltr_pos_three == null) {
							try {
								try {
									view = inflater.inflate(R.layout.category_fpp_layout_ltr, parent, false);
								}
								catch (Exception e) {
									L.fe(activity, "Exception", e);
									
									if ((position % 2) == 0) {
										view = inflater.inflate(R.layout.category_fpp_layout_rtl, null);
									}
									else {
										view = inflater.inflate(R.layout.category_fpp_layout_ltr, null);
									}
								}
								
								ncr.category_ltr_pos_three = (FPPTileVideoMedium) view.findViewById(R.id.category_ltr_pos_three);
								ncr.category_ltr_pos_four = (FPPTileVideoSmall) view.findViewById(R.id.category_ltr_pos_four);
								ncr.category_ltr_pos_five = (FPPTileVideoSmall) view.findViewById(R.id.category_ltr_pos_five);
								ncr.category_ltr_pos_six = (FPPTileVideoBig) view.findViewById(R.id.category_ltr_pos_six);
								ncr.category_ltr_pos_seven = (FPPTileVideoMedium) view.findViewById(R.id.category_ltr_pos_seven);
								ncr.category_ltr_pos_eight = (FPPTileVideoBig) view.findViewById(R.id.category_ltr_pos_eight);
								ncr.category_ltr_pos_nine = (FPPTileVideoSmall) view.findViewById(R.id.category_ltr_pos_nine);
								ncr.category_ltr_pos_ten = (FPPTileVideoSmall) view.findViewById(R.id.category_ltr_pos_ten);
								
								view.setTag(ncr);
							}
							catch (Exception e) {
								L.fe(activity, "Exception", e);
							}
						}
						
						FPPCategoryLayout fppl = categoryList.get(position);
						
						// Videos 0 to 5 fill tiles three to eight in order, a row of 3 videos
						// hides tiles six to ten, and so on.
						if (fppl.getVideos().size() > 0) { ncr.category_ltr_pos_three.initilize(fppl.getVideos().get(0), CategoryView.this); } else { ncr.category_ltr_pos_three.hideChildren(); }
						if (fppl.getVideos().size() > 1) { ncr.category_ltr_pos_four.initilize(fppl.getVideos().get(1), CategoryView.this); } else { ncr.category_ltr_pos_four.hideChildren(); }
						if (fppl.getVideos().size() > 2) { ncr.category_ltr_pos_five.initilize(fppl.getVideos().get(2), CategoryView.this); } else { ncr.category_ltr_pos_five.hideChildren(); }
						if (fppl.getVideos().size() > 3) { ncr.category_ltr_pos_six.initilize(fppl.getVideos().get(3), CategoryView.this); } else { ncr.category_ltr_pos_six.hideChildren(); }
						if (fppl.getVideos().size() > 4) { ncr.category_ltr_pos_seven.initilize(fppl.getVideos().get(4), CategoryView.this); } else { ncr.category_ltr_pos_seven.hideChildren(); }
						if (fppl.getVideos().size() > 5) { ncr.category_ltr_pos_eight.initilize(fppl.getVideos().get(5), CategoryView.this); } else { ncr.category_ltr_pos_eight.hideChildren(); }
						// Videos 6 and 7 go to tiles ten and nine, in that order.
						if (fppl.getVideos().size() > 6) { ncr.category_ltr_pos_ten.initilize(fppl.getVideos().get(6), CategoryView.this); } else { ncr.category_ltr_pos_ten.hideChildren(); }
						if (fppl.getVideos().size() > 7) { ncr.category_ltr_pos_nine.initilize(fppl.getVideos().get(7), CategoryView.this); } else { ncr.category_ltr_pos_nine.hideChildren(); }
					}
				}
			}
			catch (Exception e) {
				// Any failure while binding is logged, and a freshly inflated, unbound layout for
				// the row's parity is returned in place of the bound one.
				L.fe(activity, "Exception", e);
				
				if ((position % 2) == 0) {
					view = inflater.inflate(R.layout.category_fpp_layout_rtl, null);
				}
				else {
					view = inflater.inflate(R.layout.category_fpp_layout_ltr, null);
				}
			}
			
			return view;
		}
	}
	
	/**
	 * Message codes for CategoryViewHandler. CATEGORY is the only one handled and starts a full
	 * load.
	 */
	public static class Do {
		public static final int CATEGORY = 20;
	}
	
	/**
	 * Contract the host activity implements. The fragment forwards tile callbacks to it, asks it
	 * for the column mode, has it restyle the action bar, and reports when a load has been drawn.
	 */
	public interface CategoryViewLink {
		void onVideoUnlock(String id);
		void onVideoUnlockAllow(FPPVideo video);
		void onVideoClicked(String id, String category);
		boolean using5Columns();
		void changeActionBar(boolean hideBack, boolean moveBack, boolean hideAge, boolean hideNavigation, boolean changeColor, String toColor, String forCategory, boolean showHub);
		void finishedDrawingCategory();
	}
}
