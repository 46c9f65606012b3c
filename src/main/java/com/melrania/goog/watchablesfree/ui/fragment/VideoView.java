/*
 * Plays YouTube videos in a player fragment above a horizontal list of videos read from the local
 * database. The list holds one category, or all featured, favourite or recently watched videos,
 * depending on a mode value passed in the arguments. onCreateView inflates the layout, starts
 * player initialization and posts VIDEO to a static handler. That message sets the action bar,
 * loads the list on a background thread and then shows it on the UI thread. VIDEO_LOAD needs both
 * the initialized player and the loaded list, so whichever of the two is ready last starts
 * playback. Player callbacks then drive the seek bar timer, advance to the next video when one
 * ends, and post a delayed message that stamps the video's access time after 30 seconds of play.
 */
package com.melrania.goog.watchablesfree.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melrania.goog.watchablesfree.R;
import com.melrania.goog.watchablesfree.Watchables;
import com.melrania.goog.watchablesfree.db.FingerprintDatabase;
import com.melrania.goog.watchablesfree.framework.L;
import com.melrania.goog.watchablesfree.framework.callback.InDeterminateRequestCallback;
import com.melrania.goog.watchablesfree.framework.listener.RequestListener;
import com.melrania.goog.watchablesfree.model.FPPImage;
import com.melrania.goog.watchablesfree.model.FPPSize;
import com.melrania.goog.watchablesfree.model.FPPVideo;
import com.melrania.goog.watchablesfree.ui.custom.FPPVideoFavourite;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import it.sephiroth.android.library.widget.HListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment hosting the player and its video strip; it shares the handler, player, timer and mode
 * through static fields, so only one instance is active at a time.
 */
@SuppressLint({ "HandlerLeak" })
public class VideoView extends SherlockFragment {
	
	RelativeLayout root = null;

	HListView category_videos_list = null;
	VideoAdapter categoryVideosAdapter = null;
	ArrayList<FPPVideo> category_videos = null;
	ArrayList<String> videos = null;
	ProgressBar category_videos_wait = null;
	TextView category_videos_empty = null;

	SherlockFragmentActivity activity = null;

	// Replaced on every onCreateView; the adapter, the player listener and the handler itself all
	// post through whichever instance is current.
	private static VideoViewHandler HANDLER = null;
	private static YouTubePlayerSupportFragment video = null;
	// Assigned only on a fresh player initialization, and read by the handler, the buttons, the
	// seek bar and the timer task, each of which checks or catches a null.
	private static YouTubePlayer player = null;

	String _video = null;
	String _category = null;
	/** Set when the player was ready before the video list, whose arrival then loads the video. */
	boolean loadWaiting = false;
	// Mode selector: 10 is featured, 20 favourite, 30 recent, and any other value a single
	// category. It is saved into the arguments and reset to 0 in onDestroyView.
	static int _isFeaturedOrRecentOrFavourites = 0;

	VideoViewLink vvl = null;
	
	SeekBar seekBar = null;
	RelativeLayout fpp_video_list = null;
	RelativeLayout youtube_player_buttons = null;
	ImageButton youtube_screen_control_full = null;
	ImageButton youtube_screen_control_partial = null;
	ImageButton youtube_player_control_play = null;
	ImageButton youtube_player_control_pause = null;
	String playingCategory = null, playingCategoryColor = null;
	
	// Single repeating timer that copies the playback position into the seek bar; any start
	// cancels the previous one.
	private static Timer videoTimer = null;
	// wasPlaying is set by onPaused and cleared by onLoaded after it resumes play. isFullScreen
	// follows the full and partial screen buttons.
	private boolean wasPlaying = false, isFullScreen = false;
	
	// Arguments are read in onCreateView under the keys "video", "category" and
	// "isCategoryFeaturedOrRecentOrFavourites"; VIDEO is posted whether or not they are present.
	public static VideoView newInstance(Bundle b){
		VideoView videoView = new VideoView();
		videoView.setArguments(b);
		return videoView;
	}
	
	// what codes for VideoViewHandler messages; VIDEOPAUSE has no case in handleMessage, so such a
	// message does nothing.
	public static class Do {
		static final int VIDEO = 20;
		static final int VIDEO_LOAD = 21;
		static final int VIDEO_PLAYED_FOR_30 = 30;
		static final int VIDEOPAUSE = 0;
	}
	// Holds the fragment weakly, so a queued or delayed message does not keep the fragment alive.
	public static class VideoViewHandler extends Handler {

		private final WeakReference<VideoView> parent;

		VideoViewHandler(VideoView fragment) {
			this.parent = new WeakReference<VideoView>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {

			// If the fragment has been collected, target is null, the first field access throws,
			// and the outer catch drops the error without logging.
			final VideoView target = parent.get();

			try {
				switch (msg.what) {
				// Shows the spinner, then does both database reads off the UI thread; visibility
				// is settled only in the runOnUiThread block below.
				case Do.VIDEO: {
					target.category_videos_wait.setVisibility(View.VISIBLE);
					target.category_videos_list.setVisibility(View.GONE);
					target.category_videos_empty.setVisibility(View.GONE);

					Watchables.runOnBackground(target.activity,
							new Runnable() {
								@Override
								public void run() {
									try {
										FingerprintDatabase _db = FingerprintDatabase
												.getR(target.activity);
										StringBuilder sb = new StringBuilder();
										sb.append("SELECT * FROM ");
										sb.append("fingerprint_category");
										sb.append(" WHERE ");
										// Category rows are keyed by the hash of the category
										// name. A null _category throws here, the error is logged,
										// and populateVideos still runs.
										sb.append(
												"id")
												.append(" = ")
												.append(target._category
														.hashCode());
										sb.append(" LIMIT 1");

										Cursor cr = _db.rawQry(sb.toString(),
												null);

										// The title and colour come from the mode. Only the
										// category case reads them from the row and keeps them in
										// playingCategory and playingCategoryColor.
										if (cr != null && cr.getCount() > 0 && cr.moveToFirst()) {
											switch (_isFeaturedOrRecentOrFavourites) {
											case 10:
												target.vvl.changeActionBar(
														false, true, true, true, true,
														"#ef4023",
														"FEATURED", false);
												break;
											case 20:
												target.vvl.changeActionBar(
														false, true, true, true, true,
														"#fdc134",
														"FAVOURITE", false);
												break;
											case 30:
												target.vvl.changeActionBar(
														false, true, true, true, true,
														"#33b56a",
														"RECENT", false);
												break;
											default:
												target.playingCategoryColor = cr
														.getString(cr.getColumnIndexOrThrow("color"));
												
												target.playingCategory = cr
														.getString(cr.getColumnIndexOrThrow("name"));
												target.vvl.changeActionBar(
														false,
														true,
														true,
														true,
														true,
														target.playingCategoryColor,
														target.playingCategory, false);
												break;
											}
										}

										if (cr != null && !cr.isClosed()) {
											cr.close();
										}
									} catch (Exception e) {
										L.fe(target.activity, "Exception", e);
									}

									// The UI is updated only when population succeeded. After a
									// failure the spinner stays visible and the list stays hidden.
									if (populateVideos()) {
										target.activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												try {
													// An empty result also hides the player and its
													// buttons and shows the large empty message, so
													// nothing can be played.
													if (target.category_videos.size() > 0) {
														target.category_videos_list.setVisibility(View.VISIBLE);
														target.category_videos_wait.setVisibility(View.GONE);
														target.category_videos_empty.setVisibility(View.GONE);
													} else {
														target.category_videos_list.setVisibility(View.GONE);
														target.category_videos_wait.setVisibility(View.GONE);
														target.category_videos_empty.setVisibility(View.VISIBLE);
														target.root.findViewById(
																R.id.big_videos_empty).setVisibility(View.VISIBLE);
														target.root.findViewById(R.id.video)
																.setVisibility(View.GONE);
														target.root.findViewById(
																R.id.youtube_player_buttons).setVisibility(View.GONE);
													}

													target.categoryVideosAdapter
															.notifyDataSetChanged();
													// A VIDEO_LOAD that arrived before the list set
													// loadWaiting, so it is posted again now that videos
													// exists.
													if (target.loadWaiting)
														HANDLER.sendEmptyMessage(Do.VIDEO_LOAD);
												} catch (Exception e) {
													L.fe(target.activity, "Exception", e);
												}
											}
										});
									}
								}

								// Builds the query for the current mode and fills category_videos
								// and videos in the same order, so index i names the same video in
								// both. It returns true unless an exception was thrown, even when
								// no rows match.
								private boolean populateVideos() {
									boolean result = false;
									try {
										FingerprintDatabase _db = FingerprintDatabase
												.getR(target.activity);

										StringBuilder sb = new StringBuilder();
										String[] args = null;
										sb.append("SELECT * FROM ");
										sb.append("fingerprint_video");
										sb.append(" WHERE ");
										switch (_isFeaturedOrRecentOrFavourites) {
										case 10: {
											sb.append(
													"is_featured")
													.append(" = ")
													.append(1);
											sb.append(" ORDER BY ");
											sb.append(
													"category_ordering");
											break;
										}
										case 20: {
											sb.append(
													"is_favourite")
													.append(" = ")
													.append(1);
											sb.append(" ORDER BY ");
											sb.append(
													"category_ordering");
											break;
										}
										// Recent mode keeps rows whose access is above -1 and
										// orders them newest first. VIDEO_PLAYED_FOR_30 writes the
										// current time into that column.
										case 30: {
											sb.append(
													"access")
													.append(" > ")
													.append(-1L);
											sb.append(" ORDER BY ");
											sb.append(
													"access")
													.append(" DESC");

											break;
										}
										// Only the category value is bound as a query argument;
										// the other modes use fixed conditions.
										default: {
											sb.append(
													"category")
													.append(" = ?");
											args = new String[] {target._category};
											sb.append(" ORDER BY ");
											sb.append(
													"category_ordering");
											break;
										}
										}

										Cursor cr = _db.rawQry(sb.toString(),
												args);

										// No rows gives two empty lists, and result stays true, so
										// the caller shows the empty state instead of the spinner.
										if (cr == null || cr.getCount() <= 0 || !cr.moveToFirst()) {
											target.category_videos = new ArrayList<FPPVideo>();
											target.videos = new ArrayList<String>(0);
										} else {
											target.category_videos = new ArrayList<FPPVideo>();
											target.videos = new ArrayList<String>(cr.getCount());
											do {
												FPPVideo fv = new FPPVideo();

												fv.setId(cr.getString(cr
														.getColumnIndexOrThrow("id")));
												fv.setCategory(cr.getString(cr
														.getColumnIndexOrThrow("category")));
												fv.setSource(cr.getString(cr
														.getColumnIndexOrThrow("source")));
												fv.setType(FPPSize
														.to(cr.getInt(cr
																.getColumnIndexOrThrow("type"))));
												fv.setIsShowcased(cr
														.getInt(cr
																.getColumnIndexOrThrow("is_showcased")) > 0);
												fv.setIsFeatured(cr
														.getInt(cr
																.getColumnIndexOrThrow("is_featured")) > 0);
												fv.setIsFavourite(cr
														.getInt(cr
																.getColumnIndexOrThrow("is_favourite")) > 0);
												fv.setInPack(cr
														.getInt(cr
																.getColumnIndexOrThrow("in_pack")) > 0);
												fv.setOrder(cr
														.getInt(cr
																.getColumnIndexOrThrow("ordering")));
												fv.setCategoryOrder(cr
														.getInt(cr
																.getColumnIndexOrThrow("category_ordering")));
												fv.setAccess(cr.getLong(cr
														.getColumnIndexOrThrow("access")));
												fv.setIsPurchased(cr
														.getInt(cr
																.getColumnIndexOrThrow("is_purchased")) > 0);
												fv.setMinAge(cr.getInt(cr
														.getColumnIndexOrThrow("min_age")));
												fv.setMaxAge(cr.getInt(cr
														.getColumnIndexOrThrow("max_age")));

												ArrayList<FPPImage> images = fv
														.getImages();

												{
													// Fetches at most one image per video, the one with
													// the lowest ordering, matched on the hash of the
													// video id. Its bytes are left null so the adapter
													// loads them when the row is first drawn.
													StringBuilder isb = new StringBuilder();
													isb.append("SELECT * FROM ");
													isb.append("fingerprint_video_image");
													isb.append(" WHERE ");
													isb.append(
															"video")
															.append(" = ")
															.append(fv.getId()
																	.hashCode());
													isb.append(" ORDER BY ");
													isb.append(
															"ordering");
													isb.append(" LIMIT 1");

													Cursor icr = _db.rawQry(
															isb.toString(),
															null);

													if (icr != null && icr.getCount() > 0 && icr.moveToFirst()) {
														FPPImage fi = new FPPImage();
														fi.setId(icr.getInt(icr
																.getColumnIndexOrThrow("id")));
														fi.setOf(icr.getInt(icr
																.getColumnIndexOrThrow("video")));
														fi.setOrder(icr
																.getInt(icr
																		.getColumnIndexOrThrow("ordering")));
														fi.setSize(FPPSize
																.to(icr.getInt(icr
																		.getColumnIndexOrThrow("type"))));
														fi.setImage(null);
														fi.setUrl(icr
																.getString(icr
																		.getColumnIndexOrThrow("url")));

														images.add(fi);
													}

													if (icr != null && !icr.isClosed()) {
														icr.close();
													}
												}

												fv.setImages(images);

												// Both lists are appended together, which keeps the
												// positions that VIDEO_LOAD and the player callbacks
												// look up in videos valid for the adapter.
												target.category_videos.add(fv);
												target.videos.add(fv.getId());
											} while (cr.moveToNext());
										}

										if (cr != null && !cr.isClosed()) {
											cr.close();
										}
										result = true;
									} catch (Exception e) {
										L.fe(target.activity, "Exception", e);
									}
									
									return result;
								}
							});
					break;
				}
				// VIDEO_LOAD needs the player to be initialized and the list loaded; a load before the
				// list waits for it. If _video is not in the list the first row is checked, but
				// _video itself is still loaded; with no _video the first listed video is used, and
				// an empty list throws into the outer catch.
				case Do.VIDEO_LOAD:{
					if(target.videos == null) {
						target.loadWaiting = true;
						break;
					}
					if(target._video != null) {
						int index = target.videos.indexOf(target._video);
						if(index < 0) {
							index = 0;
						}
						
						// Starts _video at 0 ms even when it is not in the list. Only the checked
						// row falls back to position 0.
						player.loadVideo(target._video, 0);
						target.category_videos_list.setItemChecked(index, true);
					} else {
						player.loadVideo(target.videos.get(0));
						target.category_videos_list.setItemChecked(0, true);	
					}
					
					break;
				}
				
				// Sent 30 seconds after onVideoStarted. It counts only if the same video (ignoring
				// case) is still current: if A starts and B is chosen 10 s later, A's message is
				// dropped.
				case Do.VIDEO_PLAYED_FOR_30:{
					Bundle b = msg.getData();
					if(b != null) {
						String videoId = b.getString("video");
						
						if(videoId != null && videoId.equalsIgnoreCase(target._video)) {
							L.fi(target.activity, "", "VV Video played for 30 seconds : " + videoId);
							Watchables.runOnBackground(target.activity, new Runnable() {
								@Override
								public void run() {
									
									try {
										ContentValues cv = new ContentValues();
										// Milliseconds since the epoch; this value orders the
										// recent mode list.
										cv.put("access", System.currentTimeMillis());
										
										FingerprintDatabase.uOt(target.activity, "fingerprint_video", cv, "id='" + target._video + "'", null);
									} catch (Exception e) {
										L.fe(target.activity, "Exception", e);
									}
								}
							});
						}
					}
					
					break;
				}
				}
			} catch (Exception e) {
				if (target != null) {
					L.fe(target.activity, "Exception", e);
				}
			}
		}
	}

	// Reads category_videos directly, so that list must exist before the adapter is attached;
	// onCreateView creates it first.
	class VideoAdapter extends BaseAdapter {
		
		private class EachVideo {
			ImageView background = null;
			TextView name = null;
			FPPVideoFavourite favourite = null;
		}
		
		LayoutInflater inflater = null;
		
		/**
		 * Uses the activity stored by onAttach, so the adapter can only be built after attachment.
		 */
		VideoAdapter(){
			inflater = activity.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return category_videos.size();
		}

		@Override
		public Object getItem(int position) {
			return category_videos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return category_videos.get(position).getId().hashCode();
		}

		@Override
		public View getView(final int position, View child, ViewGroup parent) {
			// Rows are recycled: a reused row keeps its EachVideo holder in its tag, and a new row
			// is inflated and tagged.
			RelativeLayout each = ((RelativeLayout)child);
			
			try{
				EachVideo nev = child == null ? null : (EachVideo)each.getTag();
				if(nev == null) {
					nev = new EachVideo();
				}
			
				if(each == null) {
					each = (RelativeLayout)inflater.inflate(R.layout.fpp_video, parent, false);
					
					nev.background = (ImageView)each.findViewById(R.id.background);
					nev.name = (TextView)each.findViewById(R.id.name);

					nev.favourite = (FPPVideoFavourite)each.findViewById(R.id.favourite);
					
					each.setTag(nev);
				}
				
				final FPPVideo video = category_videos.get(position);
				
				final ImageLoader il = ImageLoader.getInstance();
				// A new stub stream and options object are made on each call; the stub image shows
				// on failure and the loading drawable while loading.
				InputStream stub = activity.getAssets().open("stub/img_video_small.png");
				final DisplayImageOptions dio = new DisplayImageOptions.Builder()
				.showImageOnLoading(VideoView.this.getResources().getDrawable(R.drawable.img_video_loading_small))
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnFail(
						Drawable.createFromStream(stub, null)).build();
				stub.close();
				
				// The name text holds the video id. The image listener compares against it to tell
				// whether the row still shows this video.
				nev.name.setText(video.getId());
				nev.background.setImageDrawable(getResources().getDrawable(R.drawable.img_video_loading_small));
				
				// A video with no image row makes get(0) throw; the catch at the end then returns
				// a freshly inflated row with no data or listeners.
				final FPPImage image = video.getImages().get(0);
				
				// Image bytes are looked up in three places in turn: the in-memory copy, the
				// database blob, then a network download that is written back to both.
				byte[] bi = image.getImage();
				if(bi == null) {
					try{
						{
							FingerprintDatabase _db = FingerprintDatabase.getR(activity);
							
							StringBuilder sb = new StringBuilder();
							sb.append("SELECT * FROM ");
							sb.append("fingerprint_video_image");
							sb.append(" WHERE ");
							sb.append("video").append(" = ").append(video.getId().hashCode());
							sb.append(" ORDER BY ");
							sb.append("ordering");
							sb.append(" LIMIT 1");
							
							Cursor icr = _db.rawQry(sb.toString(), null);
							
							if(icr != null && icr.getCount() > 0 && icr.moveToFirst()) {
								bi = icr.getBlob(icr.getColumnIndexOrThrow("image"));
							}
							
							if(icr != null && !icr.isClosed()) {
								icr.close();
							}
						}
						
						if(bi == null) {
							try{
								final EachVideo holder = nev;
								// loadImage is used instead of display, so the listener sets the
								// bitmap itself, and only if the row still belongs to this video.
								il.loadImage(image.getUrl(), dio, new SimpleImageLoadingListener() {
									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										super.onLoadingFailed(imageUri, view, failReason);
										
										L.fi(activity, "", "VV IMG : Loaded NOT OK from : " + imageUri + " failed : " + failReason.getType().name());
									}
									@Override
									public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
										super.onLoadingComplete(imageUri, view, loadedImage);
										
										// A row bound to another video since keeps its picture.
										if (video.getId().equals(holder.name.getText().toString()))
											holder.background.setImageBitmap(loadedImage);
										
										Watchables.runOnBackground(activity, new Runnable() {
											@Override
											public void run() {
												try{
													ByteArrayOutputStream stream = new ByteArrayOutputStream();
													// The downloaded bitmap is stored as JPEG at quality
													// 100. The database row and the in-memory image are
													// both updated, so the next getView decodes bytes
													// without downloading.
													loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
													byte[] bi = stream.toByteArray();
													stream.close();
													
													ContentValues cv = new ContentValues();
													cv.put("image", bi);
													FingerprintDatabase.uOt(activity, "fingerprint_video_image", cv, "id=" + image.getId(), null);
													
													video.getImages().get(0).setImage(bi);
												} catch (Exception e) {
													L.fe(activity, "Exception", e);
												}
											}
										});										
									}
								});
							} catch (Exception e) {
								L.fe(activity, "Exception", e);
							}
						} else {
							nev.background.setImageBitmap(BitmapFactory.decodeByteArray(bi, 0, bi.length));
						}
					} catch (Exception e) {
						L.fe(activity, "Exception", e);
					}
				} else {
					nev.background.setImageBitmap(BitmapFactory.decodeByteArray(bi, 0, bi.length));
				}
				
				// Toggling changes the model right away and writes is_favourite in the background.
				// The list is not queried again, so in favourite mode an unfavourited row stays
				// until the list reloads.
				nev.favourite.setChecked(video.getIsFavourite());
				nev.favourite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						video.setIsFavourite(!video.getIsFavourite());
						category_videos.set(position, video);
						
						Watchables.runOnBackground(activity, new Runnable() {
							@Override
							public void run() {
								try{
									ContentValues cv = new ContentValues();
									cv.put("is_favourite", video.getIsFavourite());
									FingerprintDatabase.uOt(activity, "fingerprint_video", cv, "id='" + video.getId() + "'", null);
								} catch (Exception e) {
									L.fe(activity, "Exception", e);
								}
							}
						});
					}
				});
				
				// The listener returns false, so the row still receives normal touch handling
				// after the gesture detector has seen the event.
				each.setOnTouchListener(new View.OnTouchListener() {
					private GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
						public boolean onSingleTapConfirmed(MotionEvent e) {
							// A single tap on a different video makes it current and posts
							// VIDEO_LOAD. Tapping the video already playing does nothing.
							if(!video.getId().equalsIgnoreCase(_video)) {
								L.fi(activity, "", "Video with : " + video.getId() + " clicked");
								_video = video.getId();
								HANDLER.sendEmptyMessage(Do.VIDEO_LOAD);
							}
								
							return super.onSingleTapConfirmed(e);
						}
						
						public boolean onDoubleTap(MotionEvent e) {
							// A double tap counts only on the current video, and sends a
							// one-element array with the time, category and id to RequestListener;
							// the callback ignores the result.
							if(video.getId().equalsIgnoreCase(_video)) {
								L.fi(activity, "", "Video " + video.getId() + " flagged");
								
								try{
									JSONArray flagged = new JSONArray();
									
									JSONObject flag = new JSONObject();
									
									flag.put("timestamp", System.currentTimeMillis());
									flag.put("category", video.getCategory());
									flag.put("video_id", video.getId());
									
									flagged.put(flag);
									
									RequestListener.onReceive(999, new InDeterminateRequestCallback() {
										@Override
										public void result(boolean finished) {
										}
										@Override
										public void result(boolean finished, Object results) {
										}
									}, flagged);
								} catch (Exception ex) {
									L.fe(activity, "Exception", ex);
								}
							}
							
							return super.onDoubleTap(e);
						}
					});
					
					public boolean onTouch(View v, MotionEvent event) {
						gestureDetector.onTouchEvent(event);
						return false;
					}
				});
			} catch (Exception e) {
				L.fe(activity, "Exception", e);
				
				// Any failure while binding returns an empty, freshly inflated row, so the list
				// still gets a view for this position.
				each = (RelativeLayout)inflater.inflate(R.layout.fpp_video, parent, false);
			}
			return each;
		}
	}
	
    // Stores the host as the VideoViewLink. If the cast fails the error is logged, vvl stays null,
    // and later action bar calls throw.
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			vvl = (VideoViewLink) activity;
		} catch (ClassCastException e) {
			L.fe(activity, 
					"Exception", 
					new ClassCastException(activity.toString()
							+ " must implement "
							+ VideoViewLink.class.getName()));
		}
		
		this.activity = (SherlockFragmentActivity)activity;
		L.fi(this.activity, "Verbose", "onAttach : " + VideoView.class.getName());
	}
    
     @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	// A new handler per view; messages still queued on the previous handler reach the fragment
    	// that created them.
    	HANDLER = new VideoViewHandler(this);
    	
    	try{
			// The activity's inflater puts the player <fragment> in the activity's manager, where
			// it is looked up below.
			root  = (RelativeLayout) activity.getLayoutInflater().inflate(
					R.layout.fragment_video, container, false);
			
			category_videos  = new ArrayList<FPPVideo>();
			
			category_videos_list = (HListView)root.findViewById(R.id.category_videos_list);
			category_videos_list.setChoiceMode(HListView.CHOICE_MODE_SINGLE);
			category_videos_list.setAdapter(categoryVideosAdapter = new VideoAdapter());
			
			// The player fragment lives in the activity's fragment manager. initialize reports
			// back through VideoListener, which stores the player and posts VIDEO_LOAD.
			video = (YouTubePlayerSupportFragment)activity.getSupportFragmentManager().findFragmentById(R.id.video);
			video.initialize(getString(R.string.google_developer_key), new VideoListener());
			
			category_videos_wait = (ProgressBar)root.findViewById(R.id.category_videos_wait);
			category_videos_empty = (TextView)root.findViewById(R.id.category_videos_empty);
			category_videos_empty.setTypeface(Watchables.proximaNovaBold);
			
			fpp_video_list = (RelativeLayout)root.findViewById(R.id.fpp_video_list);
			
			youtube_player_buttons = (RelativeLayout)root.findViewById(R.id.youtube_player_buttons);
			
			youtube_player_control_play = (ImageButton)youtube_player_buttons.findViewById(R.id.youtube_player_control_play);
			// Play and pause swap their buttons' visibility even when no player exists yet.
			youtube_player_control_play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					if(player != null) {
						player.play();
					}
					
					youtube_player_control_play.setVisibility(View.GONE);
					youtube_player_control_pause.setVisibility(View.VISIBLE);
				}
			});
			
			youtube_player_control_pause = (ImageButton)youtube_player_buttons.findViewById(R.id.youtube_player_control_pause);
			youtube_player_control_pause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					if(player != null && player.isPlaying()) {
						player.pause();
					}
					
					youtube_player_control_pause.setVisibility(View.GONE);
					youtube_player_control_play.setVisibility(View.VISIBLE);
				}
			});
			
			youtube_screen_control_full = (ImageButton)youtube_player_buttons.findViewById(R.id.youtube_screen_control_full);
			youtube_screen_control_full.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					// The assignment sets isFullScreen and passes true. The controls lose their
					// bottom margin and the video list is hidden.
					vvl.hideActionBar(isFullScreen = true);
					
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)youtube_player_buttons.getLayoutParams();
					
					params.setMargins(0, 0, 0, 0);
					
					youtube_player_buttons.setLayoutParams(params);
					
					fpp_video_list.setVisibility(View.GONE);
					
					youtube_screen_control_full.setVisibility(View.GONE);
					youtube_screen_control_partial.setVisibility(View.VISIBLE);
				}
			});
			
			youtube_screen_control_partial = (ImageButton)youtube_player_buttons.findViewById(R.id.youtube_screen_control_partial);
			youtube_screen_control_partial.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					// Restores the bottom margin from the dimension resource and shows the list
					// again; exitFullScreen does the same steps.
					vvl.hideActionBar(isFullScreen = false);
					
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)youtube_player_buttons.getLayoutParams();
					
					params.setMargins(0, 0, 0,
							(int)getResources().getDimension(R.dimen.fpp_video_controls_bottom_margin)
						);
					
					youtube_player_buttons.setLayoutParams(params);
					
					fpp_video_list.setVisibility(View.VISIBLE);
					
					youtube_screen_control_partial.setVisibility(View.GONE);
					youtube_screen_control_full.setVisibility(View.VISIBLE);
				}
			});
		
			// Progress is in milliseconds of playback: onPlaying sets the maximum to the duration,
			// and the timer updates the position.
			seekBar = (SeekBar)root.findViewById(R.id.seek_bar);
			SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBarChangeListerner();
			
			seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
			
			// The root consumes every touch, so touches on empty space do not reach views behind
			// the fragment.
			root.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("loadScreen", getResources().getString(R.string.event_gallery_screen_selected));
			
			L.fi(activity, getResources().getString(R.string.event_gallery_screen_selected), parameters);			
			
			Bundle b = getArguments();
			
			// Both branches post VIDEO. Without the keys, _video and _category stay null and the
			// mode keeps its previous static value.
			if(b != null && b.containsKey("video") && b.containsKey("category")) {
				_video = b.getString("video");
				_category = b.getString("category");
				_isFeaturedOrRecentOrFavourites = b.getInt("isCategoryFeaturedOrRecentOrFavourites");
				HANDLER.sendEmptyMessage(Do.VIDEO);
			} else {
				HANDLER.sendEmptyMessage(Do.VIDEO);
				
				L.fi(activity, "Warning", "VideoView onCreate");
			}
    	} catch (Exception e) {
    		// On a setup failure the player fragment is removed and onAttach runs again; root may
    		// be null or partly set up when returned.
    		if(activity != null && !activity.isFinishing()) {
    			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
    			ft.remove(video).commit();
    			onAttach(activity);
    		}
		}
		
		return root;
	}

     // Scales by the horizontal physical dpi over 160, not by the display density. With an xdpi of
     // 320, 10 dp gives 20 px.
     public int dpToPx(int dp) {
    	 DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
    	 int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
    	 return px;
     }
     
     @Override
     public void onResume() {
    	 super.onResume();
    	 
    	 Watchables.P.read(activity);
    	 
    	 L.fi(activity, "Warning", "VideoView onResume");
     }
     
     @Override
     public void onPause() {
    	 super.onPause();
    	 
    	 Watchables.P.write(activity);
    	 
    	 // Stops position updates while paused. The timer restarts only on the next onPlaying.
    	 if(videoTimer != null) {
    		 videoTimer.cancel();
    	 }
    	 
    	 L.fi(activity, "Warning", "VideoView onPause");
     }
     
     @Override
     public void onDestroyView() {
    	 super.onDestroyView();
    	 
    	 if(videoTimer != null) {
    		 videoTimer.cancel();
    	 }
    	 
    	 // The mode is written back into the arguments, so a recreated view reads it again, and
    	 // then reset to 0.
    	 Bundle b = getArguments();
			
		 if(b != null) {
			 b.putInt("isCategoryFeaturedOrRecentOrFavourites", _isFeaturedOrRecentOrFavourites);
		 }
    	 _isFeaturedOrRecentOrFavourites = 0;
		 
		 L.fi(activity, "Warning", "onDestroyView VV");
    	 
    	 // Player callbacks that arrive later and touch the list throw, and their catch blocks
    	 // swallow the error.
    	 category_videos_list = null;
    	 System.gc();
     }
    
     @Override
     public void onDestroy() {
    	 super.onDestroy();
    	 
    	 L.fi(activity, "Warning", "onDestroy VV");
    	 
    	 category_videos_list = null;
    	 System.gc();
     }
     
     @Override
     public void onDetach() {
    	 super.onDetach();

    	 L.fi(activity, "Warning", "onDetach VV");

    	 try {
    		 // Removes the shared player fragment from the activity when this fragment leaves a
    		 // host that is not finishing.
    		 if (activity != null && !activity.isFinishing() && video != null) {
    			 FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
    			 ft.remove(video).commit();
    		 }
    	 } catch (Exception e) {
    		 L.fe(activity, "Exception", e);
    	 }
     }

     public YouTubePlayer getPlayer(){
    	 return player;
     }
     
     // Exposes the shared static timer, which may be null or already cancelled.
     public Timer getTimer(){
    	 return videoTimer;
     }
     
     public boolean isFullScreen() {
    	 return isFullScreen;
     }
     
    // The seek bar controls the player only when a drag ends; progress changes from the timer just
    // set the same value again.
    private class SeekBarChangeListerner implements
 			SeekBar.OnSeekBarChangeListener {
 		@Override
 		public void onProgressChanged(SeekBar seekBar, int progress,
 				boolean fromUser) {
 			seekBar.setProgress(progress);
 		}
 
 		@Override
 		public void onStartTrackingTouch(SeekBar seekBar) {
 		}
 
 		@Override
 		public void onStopTrackingTouch(SeekBar seekBar) {
 			// Progress is a position in milliseconds, so it is passed directly to seekToMillis,
 			// and playback then resumes.
 			final int val = seekBar.getProgress();

 			if (player != null) {
 				player.seekToMillis(val);
 				player.play();
 			}
 		}
 	}

    // Tells the host that the player is set up; it is called after every successful
    // initialization, restored or not.
    public void finishedDrawing () {
		vvl.finishedDrawingVideo();
	}
    
    public void exitFullScreen() {
    	vvl.hideActionBar(isFullScreen = false);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)youtube_player_buttons.getLayoutParams();
		
		params.setMargins(0, 0, 0,
				(int)getResources().getDimension(R.dimen.fpp_video_controls_bottom_margin)
			);
		
		youtube_player_buttons.setLayoutParams(params);
		
		fpp_video_list.setVisibility(View.VISIBLE);
		
		youtube_screen_control_partial.setVisibility(View.GONE);
		youtube_screen_control_full.setVisibility(View.VISIBLE);
	}
    
    // Cancels any earlier timer and schedules a new one that, after 1 s and then every 1 s, posts
    // the player's position to the seek bar on the UI thread. Failures, such as a null player, are
    // ignored.
    private void startVideoTimer() {

		try {
			if (videoTimer != null) {
				videoTimer.cancel();
				videoTimer = null;
			}

			videoTimer = new Timer();
			int delayTime = 1000;
			int period = 1000;

			final TimerTask videoTimerTask = new TimerTask() {
				public void run() {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								seekBar.setProgress(player.getCurrentTimeMillis());
							} catch (Exception e) {
							}
						}
					});
				}
			};

			videoTimer.schedule(videoTimerTask, delayTime, period);
		} catch (Exception e) {
		}
	}
    
	// One object is the player's initialization, full screen, playback and state listener; it is
	// registered on the player in onInitializationSuccess.
	private class VideoListener implements YouTubePlayer.OnInitializedListener
			, YouTubePlayer.OnFullscreenListener
    		, YouTubePlayer.PlaybackEventListener
			, YouTubePlayer.PlayerStateChangeListener {

		@Override
		public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
			// A restored player is not stored and no load is posted; only a fresh player is
			// configured without chrome and starts playback.
			if (!wasRestored) {
				try {
					VideoView.player = player;

					VideoView.player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
					VideoView.player.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
					VideoView.player.setOnFullscreenListener(this);
					VideoView.player.setPlaybackEventListener(this);
					VideoView.player.setPlayerStateChangeListener(this);
					
					// Loads the first video if the list is ready, or sets loadWaiting so the
					// list's arrival does it.
					HANDLER.sendEmptyMessage(Do.VIDEO_LOAD);
				} catch (Exception e) {
				}
			}
			
			finishedDrawing ();
		}

		@Override
		public void onInitializationFailure(YouTubePlayer.Provider provider,
				YouTubeInitializationResult reason) {
			Toast.makeText(activity, "Youtube player failed.", Toast.LENGTH_LONG).show();

			// YouTube error
			try {
				if (reason.isUserRecoverableError()) {
					// Shows the library's recovery dialog with request code 1 when the error can
					// be fixed by the user; otherwise the error is only logged.
					reason.getErrorDialog(activity, 1).show();
				} else {
					String errorMessage = "YouTube failed :)";
					L.fwtf(activity, errorMessage);
				}
			} catch (Exception e) {
				L.fe(activity, "Exception", e);
			}
		}			
		
		@Override
		public void onFullscreen(boolean isFullscreen) {
			try{
				L.fi(activity, "", "onFullscreen : " + _video + " isFullscreen : " + isFullscreen);
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onBuffering(boolean isBuffering) {
			try{
				L.fi(activity, "", "onBuffering : " + _video + " isBuffering : " + isBuffering);
				
				// Buffering stops position updates; onPlaying starts a new timer.
				if(isBuffering && videoTimer != null) {
					videoTimer.cancel();
				}
			} catch (Exception e) {
			}
		}		
		
		@Override
		public void onPaused() {
			try{
				L.fi(activity, "", "onPaused : " + _video);
				
				// Remembered so onLoaded resumes play once the next video has loaded.
				wasPlaying = true;
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onPlaying() {
			try{
				L.fi(activity, "", "onPlaying : " + _video);
				
				// Marks the playing video's row; indexOf returns -1 when the id is not in the
				// list.
				category_videos_list.setItemChecked(videos.indexOf(_video), true);
				
				seekBar.setMax(player.getDurationMillis());
				
				startVideoTimer();
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onSeekTo(int newPositionMillis) {
			try{
				L.fi(activity, "", "onSeekTo : " + _video + " newPositionMillis : " + newPositionMillis);
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onStopped() {
			try{
				L.fi(activity, "", "onStopped : " + _video);
				
				if(videoTimer != null) {
					videoTimer.cancel();
				}
			} catch (Exception e) {
			}
		}		
		
		@Override
		public void onAdStarted() {
			try{
				L.fi(activity, "", "onAdStarted : " + System.currentTimeMillis());
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onError(YouTubePlayer.ErrorReason reason) {
			try{
				L.fwtf(activity, "onError : " + _video + " reason : " + reason.name());
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onLoaded(String videoId) {
			try{
				L.fi(activity, "", "onLoaded : " + _video + " videoId : " + videoId);
				
				// The player's reported id becomes _video, so the later callbacks and the
				// 30-second check use the video actually loaded.
				category_videos_list.setItemChecked(videos.indexOf(_video = videoId), true);
				
				if(wasPlaying) {
					player.play();
					wasPlaying = false;
				}
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onLoading() {
			try{
				L.fi(activity, "", "onLoading : " + _video);
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onVideoEnded() {
			try{
				L.fi(activity, "", "onVideoEnded : " + _video);
				
				int currentTimeMillis = player.getCurrentTimeMillis(); 
				int durationMillis = player.getDurationMillis();
				
				HashMap<String, String> parameters = new HashMap<String, String>();
				// Counts as completed only if the position equals the duration to the millisecond.
				if(currentTimeMillis == durationMillis) {
					parameters.put("didComplete", "completed");
				} else {
					parameters.put("didComplete", "notCompleted");
				}
				parameters.put("videoId", _video);
				parameters.put("watchTime", "" + currentTimeMillis);
				parameters.put("xaxTime", "" + durationMillis);
				
				L.fi(activity, 
						getResources().getString(R.string.event_video_watched), 
						parameters);
				
				// Advances with wraparound: with 5 videos, finishing index 4 gives 5, which resets
				// to 0. A current video not in the list gives -1 + 1, so the first video is next.
				int index = videos.indexOf(_video) + 1;
				if(index >= videos.size()) {
					index = 0;
				}
				
				seekBar.setProgress(0);
				_video = videos.get(index);
				category_videos_list.setItemChecked(index, true);
				// _video is already the next id, so VIDEO_LOAD loads it and checks its row.
				HANDLER.sendEmptyMessage(Do.VIDEO_LOAD);
			} catch (Exception e) {
			}
		}
		
		@Override
		public void onVideoStarted() {
			try{
				L.fi(activity, "", "onVideoStarted : " + _video);

				// Tags the message with the id that started, so the handler can ignore it if
				// another video is current 30 000 ms later.
				Message message = Message.obtain(HANDLER, Do.VIDEO_PLAYED_FOR_30);
				Bundle b = new Bundle();
				b.putString("video", _video);
				message.setData(b);
				
				HANDLER.sendMessageDelayed(message, 30000L);
				
				// Scrolls the strip to the current video's position.
				category_videos_list.setSelectionInt(videos.indexOf(_video));
			} catch (Exception e) {
			}
		}
	}
	
	// Implemented by the host activity and bound in onAttach; the fragment uses it to hide or
	// restyle the action bar and to report that the player is ready.
	public interface VideoViewLink {
		public void hideActionBar(boolean hide);
		/**
		 * The handler always passes false, true, true, true, true for the flags and false for
		 * showHub, varying only the colour and title.
		 */
		public void changeActionBar(boolean hideBack, boolean moveBack, boolean hideAge, boolean hideNavigation, boolean changeColor, String toColor, String forCategory, boolean showHub);
		public void finishedDrawingVideo();
	}
}
