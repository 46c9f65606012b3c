/*
 * Runs the app's landscape screen: a side drawer of categories and a fragment area that the static
 * MainHandler fills with gallery, category, video or help views in response to Do message codes.
 * Start-up goes UPDATE, which may download a JSON feed and rebuild the database through a worker
 * pool, then CATEGORY_UPDATE, which reads categories back into the drawer and starts the viewing
 * timer, then SHOW_SCREEN_GALLERY. The viewing timer is a chain of delayed TIMER_REFRESH messages
 * counting down in one-second steps, saving the time left in Watchables.P.TIMERLIMIT_COUNTER so
 * that pauses, the Fingerprint UI and resumes can carry it on; at zero a thanks dialog stops
 * playback. Fragments call back through the Link interfaces to switch screens, restyle the action
 * bar and clear the per-screen drawing flags. The action bar spinner holds age ranges, the timer
 * readout and entries that open the about, terms and timer dialogs.
 */
package com.melrania.goog.watchablesfree.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.melrania.Fingerprint;
import com.melrania.goog.watchablesfree.R;
import com.melrania.goog.watchablesfree.Watchables;
import com.melrania.goog.watchablesfree.db.FingerprintDatabase;
import com.melrania.goog.watchablesfree.framework.L;
import com.melrania.goog.watchablesfree.framework.callback.DeterminateRequestCallback;
import com.melrania.goog.watchablesfree.framework.listener.RequestListener;
import com.melrania.goog.watchablesfree.model.FPPCategory;
import com.melrania.goog.watchablesfree.model.FPPImage;
import com.melrania.goog.watchablesfree.model.FPPNavigationCategory;
import com.melrania.goog.watchablesfree.model.FPPPack;
import com.melrania.goog.watchablesfree.model.FPPSize;
import com.melrania.goog.watchablesfree.model.FPPVideo;
import com.melrania.goog.watchablesfree.ui.fpp.FPPVideoAPIDelegate;
import com.melrania.goog.watchablesfree.ui.fragment.CategoryView;
import com.melrania.goog.watchablesfree.ui.fragment.GalleryView;
import com.melrania.goog.watchablesfree.ui.fragment.HelpView;
import com.melrania.goog.watchablesfree.ui.fragment.VideoView;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Link interfaces so its fragments and the FPPVideoAPIDelegate can call back into
 * the activity; the state those callbacks share with MainHandler lives in the fields below,
 * several of them static.
 */
public class Main extends SherlockFragmentActivity implements GalleryView.GalleryViewLink, CategoryView.CategoryViewLink, VideoView.VideoViewLink, FPPVideoAPIDelegate.FPPVideoAPIDelegateLink {

	/**
	 * Message codes for MainHandler. TIMER_REFRESH carries the remaining milliseconds in arg1.
	 */
	public static class Do {
		/**
		 * Only CHECK_INTERNET is public; the others are package-visible. MainHandler switches on
		 * these values alone, so each code must stay distinct from the rest.
		 */
		public static final int CHECK_INTERNET = 0;
		static final int UPDATE = 10;
		static final int CATEGORY_UPDATE = 20;
		static final int FILTER_ALL = 1;
		static final int FILTER_00_to_05 = 2;
		static final int FILTER_06_to_08 = 3;
		static final int FILTER_09_to_12 = 4;
		/**
		 * The screen codes double as the values stored in previousShownScreen and returned by
		 * identifyShownScreen.
		 */
		static final int SHOW_SCREEN_GALLERY = 51;
		static final int SHOW_SCREEN_CATEGORY = 52;
		static final int SHOW_SCREEN_VIDEO = 53;
		static final int SHOW_SCREEN_HELP = 54;
		static final int TIMER_REFRESH = 90;
		static final int TIMER_EXPIRED = 99;
		/**
		 * SUICIDE finishes the activity; it is sent when back is pressed with no fragment shown,
		 * and from the back key of the offline and thanks dialogs.
		 */
		static final int SUICIDE = -1;}

	/**
	 * Static, so it outlives any one activity instance. It is 0 while the gallery is shown, 10 for
	 * featured, 20 for favourite, 30 for recent and 40 for a named category, and it is put into
	 * the bundles for video screens and named categories under
	 * isCategoryFeaturedOrRecentOrFavourites.
	 */
	static int categoryFeaturedOrRecentOrFavourites = 0;
	/**
	 * Starts at 1; a tap on a drawer row sets 2. onCategoryClicked uses it only to choose the text
	 * of its category-selected event.
	 */
	static int categorySelectedfromGalleryOrNavigation = 1;
	/**
	 * Screen that was showing when the latest video was opened; back from a video goes to the
	 * category only when this holds SHOW_SCREEN_CATEGORY.
	 */
	static int previousShownScreen = Do.SHOW_SCREEN_GALLERY;

	/**
	 * Static and replaced on each onCreate. It holds the activity only through a weak reference,
	 * so messages that arrive after the activity has been collected are dropped.
	 */
	static MainHandler HANDLER = null;
	Intent intent = null;
	ActionBar actionBar = null;
	ImageView main_wait_help = null;
	ProgressBar main_wait_ipb = null;
	ProgressBar main_wait_dpb = null;
	DrawerLayout main = null;
	FrameLayout landing = null;
	RelativeLayout drawer = null;
	ListView drawerList = null;
	DrawerListAdapter drawerAdapter = null;
	ArrayList<FPPNavigationCategory> drawerItems = null;
	ImageButton gallery_back = null;
	Spinner settings = null;
	SettingsSpinnerAdapter settingsAdapter = null;
	boolean settingsInitialized = false;

	ImageButton navigationToggle = null;
	LayoutInflater inflater = null;
	FragmentManager fm = null;
	ProgressBar categories_wait = null;
	public ImageLoaderConfiguration ilc = null;
	/**
	 * _categoryName and _categoryColor are saved by changeActionBar and read by the back key to
	 * reopen the last category after a video.
	 */
	String _categoryName = null;
	String _categoryColor = null;
	/**
	 * Holds whichever of the about, terms, timer, offline or unlock dialogs was opened last; each
	 * opener dismisses the one held here before replacing it.
	 */
	Dialog mDialog = null;
	/** The timer's thanks dialog, kept apart so that no other dialog, resume or retry closes it. */
	Dialog thanksDialog = null;
	ActionBarDrawerToggle drawerToggle;

	/**
	 * Read from a bool resource in onCreate, so it follows the layout qualifiers; fragments ask
	 * for it through using5Columns().
	 */
	private boolean using5Columns = true;
	/**
	 * True while the limit is 0; a TIMER_REFRESH that sees it only shows "Timer OFF" and ends the
	 * countdown chain.
	 */
	private boolean timerSwitchedOff = false;
	/** Whether onPause stopped a running countdown, which onResume then goes on with. */
	private boolean timerPaused = false;
	/**
	 * Text shown in row 5 of the spinner drop-down, rewritten on each tick as hh:mm:ss; for
	 * example 1,199,000 ms left gives "00:19:59".
	 */
	private String timerValue = "0:20:00";

	/**
	 * Stores the new intent so later getIntent calls return it; the intent field still holds the
	 * one read in onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN); // Making full screen, removing status bar
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); // Setting landscape
		Watchables.P.read(this); // pull the settings from the preferences right at the beginning 
		if (Watchables.P.TIMERLIMIT == 0) { // a saved limit of 0 keeps the timer off
			timerSwitchedOff = true;
			timerValue = "Timer OFF";
		}

		// Created before anything posts to it; the drawer header and footer clicks and the UPDATE
		// sent at the end of onCreate all go through HANDLER.
		HANDLER = new MainHandler(this); // initialize the global handler for the activity
		using5Columns = this.getResources().getBoolean(R.bool.using_five_column_layout); // check if the current layout is of 4 or 5 column and set the variable accordingly
		L.fwtf(this, "using5Columns :  " + using5Columns);
		intent = getIntent(); // retrieve the intent that started the activity

		fm = getSupportFragmentManager();
		// After each back-stack change, restyles the action bar from the tag of the fragment now
		// in the landing frame: the gallery gets the logo and hub button, help gets its title, a
		// category only makes the bar visible.
		fm.addOnBackStackChangedListener(new OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				SherlockFragment visibleFragment = (SherlockFragment) fm.findFragmentById(R.id.landing);
				String shown = visibleFragment.getTag();
				L.fi(Main.this, "Warning", "shown :  " + shown);
				if (shown.equalsIgnoreCase("GALLERY")) {
					actionBar.show();
					changeActionBar(true, false, false, false, false, null, null, true);
				} else if (shown.equalsIgnoreCase("HELP")) {
					changeActionBar(false, false, false, false, false, null, getString(R.string.navigation_drawer_more_help), true);
				} else if (shown.equalsIgnoreCase("CATEGORY")) {
					actionBar.show();
				} 
			}
		});
		
		inflater = getLayoutInflater();
		actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.navigation_actionbar);
		
		// The back arrow closes the drawer and then runs the same path as the hardware back key.
		gallery_back = (ImageButton) actionBar.getCustomView().findViewById(R.id.gallery_back);
		gallery_back.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (main != null && drawer != null)
					main.closeDrawer(drawer);
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});

		settings = (Spinner) actionBar.getCustomView().findViewById(R.id.choose_age);
		settings.setVisibility(View.GONE);
		settings.setVerticalScrollBarEnabled(false);
		settings.setHorizontalScrollBarEnabled(false);
		try {
			// setDropDownWidth is missing on some platform levels, so NoSuchMethodError is caught
			// along with any other exception and the spinner keeps its default width.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				settings.setDropDownWidth(LayoutParams.MATCH_PARENT);
		} catch(NoSuchMethodError ignore) { 
			L.fe(this, "Exception", ignore);
		} catch(Exception ignore) {
			L.fe(this, "Exception", ignore);
		}
		
		// Hidden until SHOW_SCREEN_GALLERY shows it; each tap opens or closes the right-hand
		// drawer.
		navigationToggle = (ImageButton) actionBar.getCustomView().findViewById(R.id.navigation_toggle);
		navigationToggle.setVisibility(View.GONE);			
		navigationToggle.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (main.isDrawerOpen(Gravity.RIGHT))
					main.closeDrawer(Gravity.RIGHT);
				else
					main.openDrawer(Gravity.RIGHT);
			}
		});

		// Wait views: the help image with the indeterminate bar at start, swapped for the
		// determinate bar while a feed download reports progress.
		main_wait_help = (ImageView) findViewById(R.id.main_wait_help);
		main_wait_help.setVisibility(View.VISIBLE);
		main_wait_ipb = (ProgressBar) findViewById(R.id.main_wait_ipb);
		main_wait_ipb.setVisibility(View.VISIBLE);
		main_wait_dpb = (ProgressBar) findViewById(R.id.main_wait_dpb);
		main_wait_dpb.setVisibility(View.GONE);

		landing = (FrameLayout) findViewById(R.id.landing);

		main = (DrawerLayout) findViewById(R.id.main);
		main.setDrawerShadow(R.drawable.navigation_shadow, GravityCompat.START);
		drawer = (RelativeLayout) main.findViewById(R.id.drawer);
		drawerList = (ListView) drawer.findViewById(R.id.categories);
		drawerList.setVerticalScrollBarEnabled(false);

		// Adding headers to the list
		View header = inflater.inflate(R.layout.navigation_header, null);
		TextView category_featured = (TextView) header.findViewById(R.id.category_featured);
		category_featured.setTypeface(Watchables.proximaNovaBold);
		// Each header entry sets categoryFeaturedOrRecentOrFavourites first (10, 20 or 30), then
		// asks the handler for a category screen with a fixed category key and an empty color, and
		// closes the drawer.
		category_featured.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Message message = Message.obtain(HANDLER, Do.SHOW_SCREEN_CATEGORY);
				Bundle b = new Bundle();
				b.putString("category", "featured");
				b.putString("color", "");
				categoryFeaturedOrRecentOrFavourites = 10;
				message.setData(b);
				HANDLER.sendMessage(message);
				main.closeDrawer(drawer);
			}
		});

		TextView category_favourite = (TextView) header.findViewById(R.id.category_favourite);
		category_favourite.setTypeface(Watchables.proximaNovaBold);
		category_favourite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Message message = Message.obtain(HANDLER, Do.SHOW_SCREEN_CATEGORY);
				Bundle b = new Bundle();
				b.putString("category", "favourite");
				b.putString("color", "");
				categoryFeaturedOrRecentOrFavourites = 20;
				message.setData(b);
				HANDLER.sendMessage(message);
				main.closeDrawer(drawer);
			}
		});

		TextView category_recent = (TextView) header.findViewById(R.id.category_recent);
		category_recent.setTypeface(Watchables.proximaNovaBold);
		category_recent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Message message = Message.obtain(HANDLER, Do.SHOW_SCREEN_CATEGORY);
				Bundle b = new Bundle();
				b.putString("category", "recent");
				b.putString("color", "");
				categoryFeaturedOrRecentOrFavourites = 30;
				message.setData(b);
				HANDLER.sendMessage(message);
				main.closeDrawer(drawer);
			}
		});

		TextView categories_header = (TextView) header.findViewById(R.id.categories_header);
		categories_header.setTypeface(Watchables.proximaNovaBold);
		// Header and footer are added before setAdapter, which older platform levels require for
		// ListView headers.
		drawerList.addHeaderView(header);

		// Adding footers to the list
		View footer = inflater.inflate(R.layout.navigation_footer, null);
		TextView categories_footer = (TextView) footer.findViewById(R.id.categories_footer);
		categories_footer.setTypeface(Watchables.proximaNovaBold);

		TextView more_help = (TextView) footer.findViewById(R.id.more_help);
		more_help.setTypeface(Watchables.proximaNovaBold);
		more_help.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HANDLER.sendEmptyMessage(Do.SHOW_SCREEN_HELP);
				main.closeDrawer(drawer);
			}
		});
		drawerList.addFooterView(footer);
		
		// drawerItems is the very list the adapter reads; CATEGORY_UPDATE adds to it and then
		// calls notifyDataSetChanged.
		drawerItems = new ArrayList<FPPNavigationCategory>();
		drawerAdapter = new DrawerListAdapter(this, drawerItems);
		drawerList.setAdapter(drawerAdapter);
		drawerList.setClickable(true);
		drawerList.setItemsCanFocus(true);

		categories_wait = (ProgressBar) drawer.findViewById(R.id.categories_wait);
		// The drawer overrides only call through; the home item opens or closes the right drawer.
		// Setting the toggle as drawer listener lets syncState and onConfigurationChanged keep its
		// indicator in step.
		drawerToggle = new ActionBarDrawerToggle(this, main, R.drawable.btn_navigation_toggle, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			@Override
			public void onDrawerOpened(View view) {
				super.onDrawerOpened(view);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
			}

			@Override
			public boolean onOptionsItemSelected(MenuItem item) {
				if (item != null && item.getItemId() == android.R.id.home) {
					if (main.isDrawerOpen(Gravity.RIGHT))
						main.closeDrawer(Gravity.RIGHT);
					else
						main.openDrawer(Gravity.RIGHT);
				}
				return false;
			}
		};
		main.setDrawerListener(drawerToggle);

		// The Fingerprint API is set up before the image loader is configured and before the first
		// UPDATE is posted.
		fpInit();

		// Image loader with two threads, a weak-reference memory cache sized at 13 percent of
		// available memory and one size per image kept in memory; it has to be initialised before
		// the drawer adapter or the unlock dialog call loadImage.
		ilc = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.threadPoolSize(2)
		.memoryCache(new WeakMemoryCache())
		.denyCacheImageMultipleSizesInMemory()
		.memoryCacheSizePercentage(13)
		.build();
		ImageLoader.getInstance().init(ilc);

		HANDLER.sendEmptyMessage(Do.UPDATE); // Check if update/s required, if any run them all first then draw the gallery
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
		L.fi(this, "Verbose", "onStart");
	}

	/**
	 * Re-reads saved values, reschedules tasks and resumes a countdown that onPause stopped,
	 * taking up from TIMERLIMIT_COUNTER one second later.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		L.fi(this, "Warning", "onResume");
		Fingerprint.GetAPI().onResume(this);
		Watchables.P.read(this); // pull the settings from the preferences right at the beginning 
		Watchables.scheduleTasks(this); // when resuming activity set the alarms if needed
		if (timerPaused) // the countdown stopped in onPause goes on from the time left
			HANDLER.sendMessageDelayed(Message.obtain(HANDLER, Do.TIMER_REFRESH, Watchables.P.TIMERLIMIT_COUNTER, 0), 1000);
		// Any tracked dialog is closed on resume; the CHECK_INTERNET sent at the end brings the
		// offline dialog back if the network is still down.
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		if(settings != null) {
			// A fresh adapter is built on every resume from the string array; selecting position 1
			// does not change the collapsed view, whose getView ignores the position.
			String[] settingsData = getResources().getStringArray(R.array.navigation_actionbar_ages_array);
			settingsAdapter = new SettingsSpinnerAdapter(Main.this,
					R.layout.navigation_actionbar_settings_item,
					settingsData);
			settings.setAdapter(settingsAdapter);
			settings.setSelection(1);
			settings.setVerticalScrollBarEnabled(false);
		}
		HANDLER.sendEmptyMessage(Do.CHECK_INTERNET);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the countdown while the activity is in the background. The remaining time was
		// already saved on the last tick, and onResume goes on from it.
		timerPaused = HANDLER.hasMessages(Do.TIMER_REFRESH);
		HANDLER.removeMessages(Do.TIMER_REFRESH);
		Watchables.P.write(Main.this);
		L.fi(this, "Warning", "onPause M");
		Fingerprint.GetAPI().onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		L.fi(this, "Verbose", "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Fingerprint.GetAPI().onDestroy();
		// Showing dialogs are dismissed so that no dialog window stays attached to the destroyed
		// activity; a failure while dismissing is ignored.
		try {
			if (mDialog != null && mDialog.isShowing())
				mDialog.dismiss();
			if (thanksDialog != null && thanksDialog.isShowing())
				thanksDialog.dismiss();
		} catch (Exception ignore) {
		}
		System.gc();
		L.fi(this, "Warning", "onDestroy M");
	}

	/**
	 * On Back Button pressed after Categories are loaded, it redraws the Gallery and changes the actionbar accordingly, maintaining the back stack
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acts by the tag of the fragment in the landing frame and returns false for each handled
		// tag so the key goes no further. Only with no fragment shown does it send SUICIDE and
		// fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SherlockFragment visibleFragment = (SherlockFragment) fm.findFragmentById(R.id.landing);
			if (visibleFragment != null) {
				String shown = visibleFragment.getTag();
				// Back from the gallery finishes the activity.
				if (shown.equalsIgnoreCase("GALLERY")) {
					finish();
					return false;
				} else if (shown.equalsIgnoreCase("CATEGORY")) {
					// From a category, the kept gallery fragment is put back and the flag reset to
					// 0; the back stack is popped only when no gallery fragment exists.
					FragmentTransaction ft = fm.beginTransaction();
					GalleryView gallery = (GalleryView) fm.findFragmentByTag("GALLERY");
					if (gallery != null) {
						categoryFeaturedOrRecentOrFavourites = 0;
						actionBar.show();
						changeActionBar(true, false, false, false, false, null, null, true);
						ft.replace(R.id.landing, gallery, "GALLERY");
						ft.commit();
					} else
						fm.popBackStack();
					return false;
				} else if (shown.equalsIgnoreCase("VIDEO")) {
					VideoView video = (VideoView) fm.findFragmentByTag("VIDEO");
					// A full-screen video first leaves full screen; only a later back leaves the
					// video itself.
					if (video != null && video.isFullScreen())
						video.exitFullScreen();
					else {
						// Reopens the category recorded by changeActionBar, so _categoryName and
						// _categoryColor must still hold it; otherwise the gallery comes back as
						// for a category.
						if(previousShownScreen == Do.SHOW_SCREEN_CATEGORY)
							onCategoryClicked(_categoryName, _categoryColor);
						else {
							FragmentTransaction ft = fm.beginTransaction();
							GalleryView gallery = (GalleryView) fm.findFragmentByTag("GALLERY");
							if (gallery != null) {
								categoryFeaturedOrRecentOrFavourites = 0;
								actionBar.show();
								changeActionBar(true, false, false, false, false, null, null, true);
								ft.replace(R.id.landing, gallery, "GALLERY");
								ft.commit();
							} else
								fm.popBackStack();
						}
					}
					return false;
				} else {
					// Any other tag, such as HELP, pops the back stack.
					fm.popBackStack();
					return false;
				}
			} else {
				HANDLER.sendEmptyMessage(Do.SUICIDE);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// The home item opens or closes the drawer view; the result of the superclass call is
		// still returned.
		if (item.getItemId() == android.R.id.home) {
			if (main.isDrawerOpen(drawer))
				main.closeDrawer(drawer);
			else
				main.openDrawer(drawer);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// syncState after restoration lets the toggle indicator match whether the drawer is open.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * When the timer expires, playback is stopped and a thank you message is shown
	 */

	public void showThanksMessage() {
		try {
			// Runs on the UI thread and does nothing until APP_TIMER_FIRST has been set by the
			// first gallery display. It pauses the player, cancels the video's timer and calls
			// onDetach on the video fragment, closes both tracked dialogs, then shows a thanks
			// dialog that cannot be cancelled.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (Watchables.P.APP_TIMER_FIRST) {				
						VideoView video = (VideoView) fm.findFragmentByTag("VIDEO");
						if(video != null) {
							try {
								if(video.getPlayer() != null && video.getPlayer().isPlaying())
									video.getPlayer().pause();
							} catch (Exception e) {
								L.fe(Main.this, "Exception", e);
							}
							try {
								if(video.getTimer() != null)
									video.getTimer().cancel();
							} catch (Exception e) {
								L.fe(Main.this, "Exception", e);
							}
							video.onDetach();
						}
						
						// if modal dialog is open, close it
						if (mDialog != null && mDialog.isShowing())
							mDialog.dismiss();
						if (thanksDialog != null && thanksDialog.isShowing())
							thanksDialog.dismiss();
						
						AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
						LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.dialog_timer_expired, null);	
						TextView thanksMsg = (TextView) dialogView.findViewById(R.id.set_timer_thanks);
						thanksMsg.setTypeface(Watchables.proximaNovaBold);
						TextView text_parents = (TextView) dialogView.findViewById(R.id.text_parents);
						text_parents.setTypeface(Watchables.proximaNovaBold);
						TextView trackMsg = (TextView) dialogView.findViewById(R.id.message_description);
						trackMsg.setTypeface(Watchables.proximaNovaBold);
						// Wording of THRESHOLD: a limit of 1 gives "1 minute", a limit of 20 gives
						// "20 minutes".
						if(Watchables.P.TIMERLIMIT == 1)
							trackMsg.setText(getString(R.string.timer_expired_message).replace("THRESHOLD", "1 minute"));
						else
							trackMsg.setText(getString(R.string.timer_expired_message).replace("THRESHOLD", Watchables.P.TIMERLIMIT + " minutes"));
						builder.setView(dialogView);
						thanksDialog = builder.create();	
						thanksDialog.setCancelable(false);
						// Every key is consumed; only back acts, by finishing the activity, so the
						// dialog stays until the activity ends.
						thanksDialog.setOnKeyListener(new OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK)
									HANDLER.sendEmptyMessage(Do.SUICIDE);
								return true;
							}
						});
						thanksDialog.show();		
					}
				}
			});
		} catch (Exception e) {
			L.fe(Main.this, "Exception", e);
		}
	}

	/**
	 * Dismisses the tracked dialog, shows about.html from the app assets in a WebView, and after
	 * show() sizes the window to two thirds of the display, e.g. 1280×800 gives 853×533.
	 */
	public void openAboutDailog() {
		if (mDialog != null)
			mDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		RelativeLayout dialogView = (RelativeLayout) inflater.inflate(R.layout.dialog_about, null);
		ImageButton dialog_close = (ImageButton) dialogView.findViewById(R.id.dialog_close);
		WebView body = (WebView) dialogView.findViewById(R.id.body);
		body.loadUrl("file:///android_asset/about.html");
		builder.setView(dialogView);
		mDialog = builder.create();
		mDialog.setCancelable(false);
		dialog_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog.show();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		mDialog.getWindow().setLayout(width * 2 / 3, height * 2 / 3);
	}

	/**
	 * Same as the about dialog but loads terms.html; it also replaces whatever mDialog held.
	 */
	public void openTermsDailog() {
		if (mDialog != null)
			mDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		RelativeLayout dialogView = (RelativeLayout) inflater.inflate(R.layout.dialog_terms, null);
		ImageButton dialog_close = (ImageButton) dialogView.findViewById(R.id.dialog_close);
		WebView body = (WebView) dialogView.findViewById(R.id.body);
		body.loadUrl("file:///android_asset/terms.html");
		builder.setView(dialogView);
		mDialog = builder.create();
		mDialog.setCancelable(false);
		dialog_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog.show();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		mDialog.getWindow().setLayout(width * 2 / 3, height * 2 / 3);
	}

	/**
	 * Shows the limit as "Timer OFF", "1 minute" or "N minutes". Moving the bar saves each value
	 * at once, pressing set restarts the countdown from the full new limit unless it is off, and
	 * close dismisses and clears mDialog.
	 */
	public void showTimerSettingDialog () {
		if (mDialog != null)
			mDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		RelativeLayout dialogView = (RelativeLayout) inflater.inflate(R.layout.dialog_timer, null);
		TextView timer_set_limit = (TextView) dialogView.findViewById(R.id.timer_set_limit);		
		TextView timer_set_note = (TextView) dialogView.findViewById(R.id.timer_set_note);		
		final TextView timer_set_value = (TextView) dialogView.findViewById(R.id.timer_set_value);		
		Button timer_set = (Button) dialogView.findViewById(R.id.timer_set);	
		final SeekBar timer_set_bar = (SeekBar) dialogView.findViewById(R.id.timer_set_bar);		
	
		timer_set_limit.setTypeface(Watchables.proximaNovaBold);
		timer_set_note.setTypeface(Watchables.proximaNovaBold);
		timer_set_value.setTypeface(Watchables.proximaNovaBold);
		timer_set.setTypeface(Watchables.proximaNovaBold);
		if(Watchables.P.TIMERLIMIT == 0) {
			timer_set_value.setText("Timer OFF");
			timerSwitchedOff  = true;
		} else {
			if(Watchables.P.TIMERLIMIT == 1)
				timer_set_value.setText(Watchables.P.TIMERLIMIT + " minute");
			else
				timer_set_value.setText(Watchables.P.TIMERLIMIT + " minutes");
		}
		timer_set.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pending ticks are removed first so only one countdown chain runs; arg1 is the
				// limit in ms, e.g. 15 minutes gives 900,000, first shown one second later.
				if(!timerSwitchedOff) {
					HANDLER.removeMessages(Do.TIMER_REFRESH);
					Message m = new Message();
					m.what = Do.TIMER_REFRESH;
					m.arg1 = Watchables.P.TIMERLIMIT * 60 * 1000;	
					HANDLER.sendMessageDelayed(m, 1000);		
				}
				mDialog.dismiss();
			}
		});		
		// The bar runs from 0 to 60 minutes, and 0 switches the timer off.
		timer_set_bar.setProgress(Watchables.P.TIMERLIMIT);
		timer_set_bar.setMax(60);
		timer_set_bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The listener is registered after setProgress, so opening the dialog does not
				// rewrite the limit. Each later move clears timerSwitchedOff unless the value is
				// 0, and writes TIMERLIMIT straight away.
				timerSwitchedOff  = false;
				if (progress == 0) {
					timerSwitchedOff  = true;
					timerValue = "Timer OFF";
					timer_set_value.setText("Timer OFF");
				} else if(progress == 1) 
					timer_set_value.setText(progress + " minute");
				else
					timer_set_value.setText(progress + " minutes");				
				Watchables.P.TIMERLIMIT = progress;
				Watchables.P.write(Main.this);
			}
		});	
		builder.setView(dialogView);
		mDialog = builder.create();
		mDialog.setCancelable(false);
		ImageButton dialog_close = (ImageButton) dialogView.findViewById(R.id.dialog_close);
		dialog_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				mDialog = null;
			}
		});
		mDialog.show();	
	}
	
	/**
	 * With networkOk true it only dismisses the tracked dialog, whichever one that is. Otherwise
	 * it replaces it with an offline dialog that cannot be cancelled: retry sends CHECK_INTERNET
	 * again and back finishes the activity.
	 */
	public void internetOKDialog (boolean networkOk) {
		if(networkOk) {
			if (mDialog != null)
				mDialog.dismiss();
		} else {
			if (mDialog != null)
				mDialog.dismiss();
			L.fi(this, "", " internetOKDialog : " + networkOk);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.dialog_watch_offline, null);	
			TextView offline_heading = (TextView) dialogView.findViewById(R.id.offline_heading);		
			TextView offline_message = (TextView) dialogView.findViewById(R.id.offline_message);		
			offline_heading.setTypeface(Watchables.proximaNovaBold);
			offline_message.setTypeface(Watchables.proximaNovaBold);
			Button offline_retry = (Button) dialogView.findViewById(R.id.offline_retry);		
			offline_retry.setTypeface(Watchables.proximaNovaBold);		
			offline_retry.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The handler dismisses this dialog when the network is back, or builds it
					// again otherwise.
					HANDLER.sendEmptyMessage(Do.CHECK_INTERNET);	
				}
			});		
			builder.setView(dialogView);
			mDialog = builder.create();	
			mDialog.setCancelable(false);
			mDialog.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						HANDLER.sendEmptyMessage(Do.SUICIDE);
					}
					return true;
				}
			});
			mDialog.show();		
		}
	}

	/**
	 * Shows a dialog offering the given video to be watched for free
	 */
	@Override
	public void onVideoUnlockAllow(final FPPVideo video) {
		if (mDialog != null)
			mDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		RelativeLayout dialogView = (RelativeLayout) inflater.inflate(R.layout.dialog_unlock_free, null);
		TextView free_heading = (TextView) dialogView.findViewById(R.id.free_heading);
		free_heading.setTypeface(Watchables.proximaNovaBold);
		Button free_watch = (Button) dialogView.findViewById(R.id.free_watch);
		free_watch.setTypeface(Watchables.proximaNovaBold);

		ImageView free_image = (ImageView) dialogView.findViewById(R.id.free_image);

		ImageLoader il = ImageLoader.getInstance();
		DisplayImageOptions dio = new DisplayImageOptions.Builder()
		.showImageOnLoading(getResources().getDrawable(R.drawable.img_video_loading_big))
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.showImageOnFail(getResources().getDrawable(R.drawable.img_video_loading_big))
		.build();
		// Uses the video's first image. Stored bytes are decoded at once; without them the image
		// is loaded from its URL and shown, then compressed on a background thread to JPEG at
		// quality 100, passed to FingerprintDatabase.uOt for fingerprint_video_image with selector
		// id=<image id>, and kept on the in-memory image so the next dialog skips the download.
		FPPImage image = video.getImages().get(0);
		byte[] bitmap = image.getImage();
		if (bitmap == null) {
			try {
				il.loadImage(image.getUrl(), dio, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
						L.fe(Main.this, "", "VS : Loaded NOT OK from : " + imageUri + " failed : " + failReason.getType().name());
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						free_image.setImageBitmap(loadedImage);
						Watchables.runOnBackground(Main.this, new Runnable() {
							@Override
							public void run() {
								try {
									ByteArrayOutputStream stream = new ByteArrayOutputStream();
									loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
									final byte[] bitmap = stream.toByteArray();
									stream.close();
									ContentValues cv = new ContentValues();
									cv.put("image", bitmap);
									FingerprintDatabase.uOt(Main.this, 
											"fingerprint_video_image", 
											cv, 
											"id=" + image.getId(), 
											null);
									video.getImages().get(0).setImage(bitmap);
								} catch (Exception e) {
									L.fe(Main.this, "Exception", e);
								}
							}
						});
					}
				});
			}
			catch (Exception e) {
				L.fe(this, "Exception", e);
			}
		} else {
			free_image.setImageBitmap(BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length));
		}

		ImageButton dialog_close = (ImageButton) dialogView.findViewById(R.id.dialog_close);
		builder.setView(dialogView);
		mDialog = builder.create();	
		// Can be cancelled, unlike the other dialogs in this class.
		mDialog.setCancelable(true);
		// Watch sends the same SHOW_SCREEN_VIDEO bundle as onVideoClicked, without the network
		// check or the previousShownScreen update.
		free_watch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Message message = Message.obtain(HANDLER, Do.SHOW_SCREEN_VIDEO);
				Bundle b = new Bundle();
				b.putString("video", video.getId());
				b.putString("category", video.getCategory());
				b.putInt("isCategoryFeaturedOrRecentOrFavourites", categoryFeaturedOrRecentOrFavourites);
				message.setData(b);
				HANDLER.sendMessage(message);
				mDialog.dismiss();
			}
		});		
		dialog_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		mDialog.show();	
	}

	/**
	 * when a video is clicked in Gallery or Category, this gets called that switches the fragment in the Activity
	 * 
	 * @param video ID of the video from Model
	 */
	@Override
	public void onVideoClicked(String video, String category) {
		// The current screen is recorded before the video replaces it, so back can return there;
		// without a network the offline dialog is shown instead.
		previousShownScreen = identifyShownScreen();
		if(Watchables.isNetworkOK(Main.this)) {
			Message message = Message.obtain(HANDLER, Do.SHOW_SCREEN_VIDEO);
			Bundle b = new Bundle();
			b.putString("video", video);
			b.putString("category", category);
			b.putInt("isCategoryFeaturedOrRecentOrFavourites", categoryFeaturedOrRecentOrFavourites);
			message.setData(b);
			HANDLER.sendMessage(message);
		} else {
			internetOKDialog(false);
		}
	}

	/**
	 * when a category is clicked in Gallery or Navigation drawer, this gets called that switches the fragment in the Activity
	 * 
	 * @param categoryName name of the category to filter videos
	 */
	@Override
	public void onCategoryClicked(String categoryName, String categoryColor) {
		Message message = Message.obtain(HANDLER, Do.SHOW_SCREEN_CATEGORY);
		// Only the event text depends on categorySelectedfromGalleryOrNavigation; the flag is then
		// set to 40 and sent with the name and color.
		if (categorySelectedfromGalleryOrNavigation == 1) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("isMenu", "Not Selected From Menu");
			L.fi(Main.this, getResources().getString(R.string.event_category_selected),
					parameters); // send category selection event
		} else {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("isMenu", "Category is Selected From Menu");
			L.fi(Main.this, getResources().getString(R.string.event_category_selected),
					parameters); // send category selection event
		}
		categoryFeaturedOrRecentOrFavourites = 40;
		Bundle b = new Bundle();
		b.putString("category", categoryName);
		b.putString("color", categoryColor);
		b.putInt("isCategoryFeaturedOrRecentOrFavourites", categoryFeaturedOrRecentOrFavourites);
		message.setData(b);
		HANDLER.sendMessage(message);
	}

	@Override
	public void changeActionBar(final boolean hideBack, final boolean moveBack, final boolean hideAge, final boolean hideNavigation, final boolean changeColor, final String toColor, final String forCategory, final boolean showHub) {
		runOnUiThread(new Runnable() {
			@SuppressLint("DefaultLocale")
			@Override
			public void run() {
				gallery_back.setVisibility(hideBack ? View.GONE : View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gallery_back.getLayoutParams();
				// The left margin is the dimension's pixel value divided by density, e.g. 48 px at
				// density 2 gives 24.
				if (moveBack)
					params.setMargins(0, 0, 0, 0);
				else
					params.setMargins((int) (getResources().getDimension(R.dimen.fpp_back_left_margin) / getResources().getDisplayMetrics().density), 0, 0, 0);
				gallery_back.setLayoutParams(params);
				
				settings.setVisibility(hideAge? View.GONE : View.VISIBLE);
				
				navigationToggle.setVisibility(hideNavigation? View.GONE : View.VISIBLE);

				RelativeLayout root = (RelativeLayout) actionBar.getCustomView();

				if (forCategory == null) {
					root.findViewById(R.id.fingerprint_logo).setVisibility(View.VISIBLE);
					root.findViewById(R.id.category_name).setVisibility(View.GONE);
				} else {
					root.findViewById(R.id.fingerprint_logo).setVisibility(View.GONE);
					TextView category_name = (TextView) root.findViewById(R.id.category_name);
					category_name.setTypeface(Watchables.proximaNovaBold);
					category_name.setVisibility(View.VISIBLE);
					L.fi(Main.this, "", "forCategory : " + forCategory);
					// HELP and INFO get titles from strings and leave _categoryName as it was; any
					// other value is remembered for the back key, and FAVOURITE, RECENT and
					// FEATURED get their own strings.
					if(forCategory.equalsIgnoreCase("HELP") || forCategory.equalsIgnoreCase("INFO")) {
						if(forCategory.equalsIgnoreCase("HELP"))
							category_name.setText(getString(R.string.navigation_drawer_more_help));
						else if(forCategory.equalsIgnoreCase("INFO"))	
							category_name.setText(getString(R.string.navigation_drawer_more_info));
					} else {
						_categoryName = forCategory;
						if(_categoryName.equalsIgnoreCase("FAVOURITE"))
							category_name.setText(getString(R.string.navigation_drawer_category_favourite));
						else if(_categoryName.equalsIgnoreCase("RECENT"))
							category_name.setText(getString(R.string.navigation_drawer_category_recent));
						else if(_categoryName.equalsIgnoreCase("FEATURED"))
							category_name.setText(getString(R.string.navigation_drawer_category_featured));
						else
							category_name.setText(forCategory);
					} try {
						// The icon file is "stub/icon_category_" plus the lower-cased name with
						// "_" for each space, as in the drawer; icon_category_new.png is used when
						// that file cannot be opened.
						category_name.setCompoundDrawablesWithIntrinsicBounds(Drawable.createFromStream(getAssets().open("stub/icon_category_" + forCategory.toLowerCase().replaceAll("\\s", "_") + ".png"), null), null, null, null);
					} catch (Exception e) {
						try {
							category_name.setCompoundDrawablesWithIntrinsicBounds(Drawable.createFromStream(getAssets().open("stub/icon_category_new.png"), null), null, null, null);
						} catch (IOException e1) {
							L.fe(Main.this, "Exception", e1);
						}
					}
				}
				
				// The three special names get fixed colour resources; any other category parses
				// toColor, e.g. "#3399FF". The colour is stored for the back key.
				if (changeColor) {
					if(_categoryName.equalsIgnoreCase("FAVOURITE"))
						root.setBackgroundColor(getResources().getColor(R.color.category_color_favourite));
					else if(_categoryName.equalsIgnoreCase("RECENT"))
						root.setBackgroundColor(getResources().getColor(R.color.category_color_recent));
					else if(_categoryName.equalsIgnoreCase("FEATURED"))
						root.setBackgroundColor(getResources().getColor(R.color.category_color_featured));
					else
						root.setBackgroundColor(Color.parseColor(toColor));

					_categoryColor = toColor;
				} else {
					// Without changeColor the bar returns to the tomato_red resource.
					root.setBackgroundColor(getResources().getColor(R.color.tomato_red));
				}				
				
				if (showHub)
					fpShowHubButton();
				else
					fpHideHubButton();
			}
		});	
	}

	@Override
	public void hideActionBar(final boolean hide) {
		// Hiding the bar also hides the hub button; showing it leaves the hub button as it was.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(hide) {
					fpHideHubButton();
					actionBar.hide();
				} else
					actionBar.show();
			}
		});
	}

	@Override
	public boolean using5Columns() {
		return this.using5Columns;
	}

	/**
	 * Each is set when MainHandler starts building that screen and cleared by the matching
	 * finishedDrawing* callback from the fragment; while one is set, further requests for that
	 * screen are ignored.
	 */
	private boolean isGalleryDrawing = false;
	private boolean isCategoryDrawing = false;
	private boolean isVideoDrawing = false;

	@Override
	public void finishedDrawingGallery() {
		isGalleryDrawing = false;
	}

	@Override
	public void finishedDrawingCategory() {
		isCategoryDrawing = false;
	}

	@Override
	public void finishedDrawingVideo() {
		isVideoDrawing = false;
	}
	
	/**
	 * Adapter for the navigation drawer
	 */
	public class DrawerListAdapter extends BaseAdapter {
		/**
		 * Reads drawerItems directly, with no copy, and builds a fresh row on every getView.
		 */
		private ArrayList<FPPNavigationCategory> itemList = null;
		private Context context = null;
		DisplayImageOptions dio = null;
		ImageLoader il = null;

		public DrawerListAdapter(Context context, ArrayList<FPPNavigationCategory> drawerItems) {
			setContext(context);
			itemList = drawerItems;

			il = ImageLoader.getInstance();
			try {
				// Both the loading and the failure image come from the stub/icon_category_new.png
				// asset; if that asset cannot be opened, dio stays null.
				dio = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(Drawable.createFromStream(context.getAssets().open(
						"stub/icon_category_new.png"), null)).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnFail(Drawable.createFromStream(context.getAssets().open(
						"stub/icon_category_new.png"), null)).build();
			} catch (Resources.NotFoundException e) {
				L.fe(getContext(), "Exception", e);
			} catch (IOException e) {
				L.fe(getContext(), "Exception", e);
			}
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from the category's image row; hasStableIds reports them as stable.
			return itemList.get(position).getId();
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int position, View child, ViewGroup parent) {
			// A new holder and row on each call; the recycled child view is not reused, so a late
			// icon download lands on the row that asked for it.
			final DrawerListItem ndli = new DrawerListItem();
			View row = inflater.inflate(R.layout.navigation_list, parent, false);
			ndli.name = (TextView) row.findViewById(R.id.category_name);
			row.setTag(ndli);
			
			final FPPNavigationCategory category = itemList.get(position);
			ndli.name.setText(category.getName());
			ndli.name.setTypeface(Watchables.proximaNovaBold);
			
			// Icon order: the asset stub/icon_category_<name lower-cased, whitespace to _>.png,
			// e.g. "Arts and Crafts" gives stub/icon_category_arts_and_crafts.png; then a download
			// when no bytes are stored and a URL is set; otherwise the stored bytes; and if those
			// fail, icon_category_new.png.
			try {
				ndli.name.setCompoundDrawablesWithIntrinsicBounds(Drawable.createFromStream(
						getContext().getAssets().open(
								"stub/icon_category_" +
								category.getName().toLowerCase().replaceAll("\\s", "_") + ".png"), null), null, null, null);
			} catch (Exception e) {
				try {
					// With no stored bytes and an empty URL the else branch runs, where null bytes
					// throw and the catch sets the fallback icon.
					if (category.getImage() == null && category.getUrl().length() > 0) {
						il.loadImage(category.getUrl(), dio, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view, loadedImage);
								// The icon is set through runOnUiThread; on a background thread
								// the PNG bytes are kept on the category and passed to
								// FingerprintDatabase.uOt for fingerprint_category_image with
								// selector id=<category id>, even if compression failed.
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										ndli.name.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), loadedImage), null, null, null);
									}
								});
								Watchables.runOnBackground(getContext(), new Runnable() { @Override public void run() { 
									ByteArrayOutputStream stream = new ByteArrayOutputStream();
									try {
										loadedImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
										category.setImage(stream.toByteArray());
										stream.close();
									} catch (Exception ignore) {
									}
									ContentValues cv = new ContentValues();
									cv.put("image", stream.toByteArray());
									FingerprintDatabase.uOt(
											DrawerListAdapter.this.getContext(), 
											"fingerprint_category_image",
											cv, 
											"id=" + category.getId(),
											null);
								}});
							}
						});

					} else // image exists OR url does not
						ndli.name.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), new ByteArrayInputStream(category.getImage())), null, null, null);
				} catch (Exception ex) {
					try {
						ndli.name.setCompoundDrawablesWithIntrinsicBounds(Drawable.createFromStream(
								getContext().getAssets().open("stub/icon_category_new.png"), null), null, null, null);
					} catch (IOException ignore) {
					}
				}
			}

			ndli.name.setClickable(true);
			// Marks the choice as coming from the drawer (2) before onCategoryClicked; if that
			// throws, the gallery is requested instead. The drawer closes either way.
			ndli.name.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						categorySelectedfromGalleryOrNavigation = 2;
						onCategoryClicked(category.getName(), category.getColor());
					} catch (Exception e) {
						L.fe(Main.this, "Exception", e);
						HANDLER.sendEmptyMessage(Do.SHOW_SCREEN_GALLERY);
					}
					main.closeDrawer(drawer);
				}
			});
			return row;
		}

		public Context getContext() {
			return context;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		private class DrawerListItem {
			TextView name;
		}
	}

	/**
	 * @dependencies
	 * <ul>
	 * 	<li>Watchables</li>
	 * 	<li>Database Helper</li>
	 * 	<li>ImageLoader</li>
	 * </ul>
	 */
	
	@SuppressWarnings("unused")
	public static class MainHandler extends Handler {
		/**
		 * Created on the UI thread with no looper given, so handleMessage runs there; JSON parsing
		 * and database reads are moved off it through Watchables.runOnBackground.
		 */
		private final WeakReference<Main> parent;

		MainHandler(Main parent) {
			this.parent = new WeakReference<Main>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages arriving after the activity has been collected are ignored.
			final Main target = parent.get();
			if (target != null) {
				try {
					Bundle b = msg.getData();
					switch (msg.what) {
					case Do.SUICIDE:
						target.finish();
						break;
						
					// Offline shows the retry dialog; online dismisses whichever dialog is
					// tracked.
					case Do.CHECK_INTERNET:
						if(!Watchables.isNetworkOK(target)) {  
							target.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									target.internetOKDialog(false);
								}							
							});
							L.fi(target, "Verbose", "isNetwork : No internet");
						} else
							target.internetOKDialog(true);
						break;
					
					case Do.UPDATE:
						// Whole hours since the last check. A non-zero timestamp under 6 hours old
						// skips the download, e.g. 5 h 59 min counts as 5 and skips; a timestamp
						// of 0 always downloads.
						org.joda.time.Period period  = new org.joda.time.Period(new org.joda.time.DateTime(Watchables.P.DATA_CHECK_TIMESTAMP), org.joda.time.DateTime.now(), org.joda.time.PeriodType.hours());
						if (Watchables.P.DATA_CHECK_TIMESTAMP != 0 && period.getHours() < 6) { // If UPDATE was done less than 6 hours
							HANDLER.sendEmptyMessage(Do.CATEGORY_UPDATE);
						} else {
							if(Watchables.isNetworkOK(target)) {  
								target.main_wait_help.setVisibility(View.VISIBLE);
								target.main_wait_ipb.setVisibility(View.GONE);
								target.main_wait_dpb.setVisibility(View.VISIBLE);
								target.main_wait_dpb.setProgress(0);
								
								// Request 2 with the callback below: update adds each reported
								// step to the determinate bar, result with data handles the feed,
								// and result without data reports failure. Every result path ends
								// by sending CATEGORY_UPDATE.
								RequestListener.onReceive(2,
										new DeterminateRequestCallback() {
									@Override
									public void update(int progress) {
										target.main_wait_dpb.incrementProgressBy(progress);
									}

									@Override
									public void result(boolean updated, Object data) {
										Watchables.runOnBackground(target, new Runnable() {
											@Override
											public void run() {
												ExecutorService executor = null;
												try {
													// The feed is parsed on a background thread; its
													// checksum is the hashCode of the re-serialised
													// JSON, so an unchanged feed gives the same value.
													JSONObject fpp = new JSONObject((String) data);
													final int check = fpp.toString().hashCode();
													final long now = org.joda.time.DateTime.now().getMillis();
													if (check != Watchables.P.DATA_CHECKSUM) {												
														FingerprintDatabase.getRW(target);
														FingerprintDatabase.removeAllVideos(target);
														// The stored checksum goes with the removed videos, so
														// the same feed is written again if this rebuild fails.
														Watchables.P.DATA_CHECKSUM = 0;
														Watchables.P.write(target);

														// Twenty threads run one worker per pack, one per
														// category with its index, and one per video in
														// tile1, tile2 and tile3 with sizes BIG, MEDIUM and
														// SMALL. getJSONArray throws if a key is missing,
														// which sends control to the catch below.
														executor = Executors.newFixedThreadPool(20);
														JSONArray pack = fpp.getJSONArray("pack");
														int packSize = pack.length();
														for (int x = 0; x < packSize; x++)
															executor.execute(new FPPPack().new FPPPackWorker(target, pack.getJSONObject(x)));

														int x;
														JSONArray category = fpp.getJSONArray("category");
														int categorySize = category.length();
														for (x = 0; x < categorySize; x++)
															executor.execute(new FPPCategory().new FPPCategoryWorker(target, category.getJSONObject(x), x));

														JSONObject video = fpp.getJSONObject("video");
														JSONArray tile1 = video.getJSONArray("tile1");
														int tile1Size = tile1.length();
														for (x = 0; x < tile1Size; x++)
															executor.execute(new FPPVideo().new FPPVideoWorker(target, tile1.getJSONObject(x), FPPSize.Size.BIG));

														JSONArray tile2 = video.getJSONArray("tile2");
														int tile2Size = tile2.length();
														for (x = 0; x < tile2Size; x++)
															executor.execute(new FPPVideo().new FPPVideoWorker(target, tile2.getJSONObject(x), FPPSize.Size.MEDIUM));

														JSONArray tile3 = video.getJSONArray("tile3");
														int tile3Size = tile3.length();
														for (x = 0; x < tile3Size; x++)
															executor.execute(new FPPVideo().new FPPVideoWorker(target, tile3.getJSONObject(x), FPPSize.Size.SMALL));

														// shutdown takes no new tasks while queued ones
														// finish; the wait views switch to the indeterminate
														// bar, then the background thread polls isTerminated
														// without sleeping until all workers end.
														executor.shutdown();
														target.runOnUiThread(new Runnable(){
															@Override
															public void run() {
																target.main_wait_help.setVisibility(View.VISIBLE);
																target.main_wait_ipb.setVisibility(View.VISIBLE);																
																target.main_wait_dpb.setVisibility(View.GONE);
															}							
														});

														// spinlock
														while(!executor.isTerminated());														
														// Saved once every worker has finished, so a feed
														// that fails part way is fetched again next time.
														Watchables.P.DATA_CHECK_TIMESTAMP = now; 
														Watchables.P.DATA_CHECKSUM = check;
														Watchables.P.write(target);				
														HANDLER.sendEmptyMessage(Do.CATEGORY_UPDATE);
													}

													else { // check does match										
														// Same feed: nothing is rebuilt, and only the check
														// time moves forward, so the next download waits
														// another 6 hours.
														L.fi(target, "Verbose", "Skipping UPDATE as checksum matched.");
														Watchables.P.DATA_CHECK_TIMESTAMP = now; 
														Watchables.P.write(target);
														HANDLER.sendEmptyMessage(Do.CATEGORY_UPDATE);
													}
												} catch (Exception e) {
													// A failure stops the pool and still goes on to
													// CATEGORY_UPDATE with what the database holds; if
													// the checksum had been reset to 0, the next check
													// rebuilds.
													L.fe(target, "Exception", e);
													if (executor != null) executor.shutdown();
													HANDLER.sendEmptyMessage(Do.CATEGORY_UPDATE);
												}
											}
										});								
									}

									@Override
									public void result(boolean updated) {
										// Failure without data reports an error, shows the
										// update-failed toast on the UI thread and goes on to
										// CATEGORY_UPDATE.
										L.fe(target, "Exception", new Exception("UPDATE failed."));
										// Results arrive on the request thread; a toast needs the UI thread.
										target.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(target,
														target.getString(R.string.update_failed),
														Toast.LENGTH_LONG).show();
											}
										});
										HANDLER.sendEmptyMessage(Do.CATEGORY_UPDATE);
									}
								}, null);
							} else {
								// No network and no recent check: the offline dialog is shown and
								// this path sends no CATEGORY_UPDATE.
								L.fi(target, "Verbose", "isNetwork : No internet");
								target.internetOKDialog(false);
							}
						}
						break;

					case Do.CATEGORY_UPDATE:
						target.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								target.main_wait_help.setVisibility(View.VISIBLE);
								target.main_wait_ipb.setVisibility(View.VISIBLE);
								target.main_wait_dpb.setVisibility(View.GONE);
								// Starts the countdown from the full limit when it is above 0,
								// e.g. 20 minutes sends arg1 1,200,000 after one second.
								if(Watchables.P.TIMERLIMIT > 0) {
									Message m = new Message();
									m.what = Do.TIMER_REFRESH;
									m.arg1 = Watchables.P.TIMERLIMIT * 60 * 1000;	
									HANDLER.sendMessageDelayed(m, 1000);	
								}
								
								Watchables.runOnBackground(target, new Runnable() {
									@Override
									public void run() {
										try {
											// Reads categories in their ordering. For each, the
											// first MEDIUM image row whose category column equals
											// the name's hashCode supplies id, URL and stored
											// bytes; categories without such a row keep an empty
											// URL and null image.
											FingerprintDatabase _db = FingerprintDatabase.getR(target);
											StringBuilder sb = new StringBuilder();			
											sb.append("SELECT * FROM ");
											sb.append("fingerprint_category");
											sb.append(" ORDER BY ");
											sb.append("ordering");

											Cursor _cr = _db.rawQry(sb.toString(), null);
											if(_cr != null && _cr.getCount() > 0 && _cr.moveToFirst()) {
												// Gathered here and handed to the adapter's list on the UI thread.
												final ArrayList<FPPNavigationCategory> categories = new ArrayList<FPPNavigationCategory>();
												do {
													FPPNavigationCategory category = new FPPNavigationCategory();
													category.setName(_cr.getString(_cr.getColumnIndexOrThrow("name"))); 
													category.setUrl("");
													category.setColor(_cr.getString(_cr.getColumnIndexOrThrow("color"))); 
													category.setImage(null); 
													StringBuilder imageSb = new StringBuilder();			
													imageSb.append("SELECT * FROM ");
													imageSb.append("fingerprint_category_image");
													imageSb.append(" WHERE ");
													imageSb.append("category").append(" = ").append(category.getName().hashCode());
													imageSb.append(" AND ");
													imageSb.append("type").append(" = ").append(FPPSize.of(FPPSize.Size.MEDIUM)); 
													imageSb.append(" ORDER BY ");
													imageSb.append("ordering");
													imageSb.append(" LIMIT 1");
													Cursor imageCr = _db.rawQry(imageSb.toString(), null);
													if(imageCr != null && imageCr.getCount() > 0 && imageCr.moveToFirst()) {
														category.setId(imageCr.getInt(imageCr.getColumnIndexOrThrow("id")));
														category.setUrl(imageCr.getString(imageCr.getColumnIndexOrThrow("url")));
														category.setImage(imageCr.getBlob(imageCr.getColumnIndexOrThrow("image"))); 
													}
													if(imageCr != null && !imageCr.isClosed()) imageCr.close();
													
													categories.add(category);
												} while(_cr.moveToNext());
												
												target.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// Whether or not categories were found, the gallery
														// is requested next; an empty result hides the list
														// but leaves the drawer.
														target.drawerItems.addAll(categories);
														target.drawerList.setVisibility(View.VISIBLE);
														target.categories_wait.setVisibility(View.GONE);
														target.drawerAdapter.notifyDataSetChanged();
														HANDLER.sendEmptyMessage(Do.SHOW_SCREEN_GALLERY);
													}
												});
											
											} else {
												target.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														target.drawerList.setVisibility(View.GONE);
														target.categories_wait.setVisibility(View.GONE);
														target.drawerAdapter.notifyDataSetChanged();
														HANDLER.sendEmptyMessage(Do.SHOW_SCREEN_GALLERY);
													}
												});
											}
											
											if(_cr != null && !_cr.isClosed()) _cr.close();
										} catch (Exception e) {
											L.fe(target, "Exception", e);
											HANDLER.sendEmptyMessage(Do.SHOW_SCREEN_GALLERY);
										}
									}								
								});
							}
						});
						break;
						
					case Do.SHOW_SCREEN_GALLERY:
						// Resets the flag to 0, shows the spinner, drawer and toggle, hides the
						// wait views, and replaces any gallery fragment with a new one built from
						// the message bundle, added to the back stack. At start-up the bundle is
						// empty; after an age change it carries reference=CATEGORY_UPDATE.
						if (!target.isGalleryDrawing) {
							try {
								target.isGalleryDrawing = true;
								categoryFeaturedOrRecentOrFavourites = 0;
								target.settings.setVisibility(View.VISIBLE);
								target.drawer.setVisibility(View.VISIBLE);
								target.navigationToggle.setVisibility(View.VISIBLE);			

								target.main_wait_help.setVisibility(View.GONE);
								target.main_wait_ipb.setVisibility(View.GONE);
								target.main_wait_dpb.setVisibility(View.GONE);
								target.changeActionBar(true, false, false, false, false, null, null, true);
								target.fpShowHubButton();
								FragmentTransaction ft = target.fm.beginTransaction();
								GalleryView gallery = (GalleryView) target.fm.findFragmentByTag("GALLERY");
								if (gallery != null)
									ft.remove(gallery);
								gallery = GalleryView.newInstance(b);
								ft.replace(R.id.landing, gallery, "GALLERY");
								ft.addToBackStack(null);
								ft.commit();
								// APP_TIMER_FIRST becomes true at the first gallery display;
								// showThanksMessage does nothing before that.
								if (!Watchables.P.APP_TIMER_FIRST) {
									Watchables.P.APP_TIMER_FIRST = true;
									Watchables.P.write(target);
								}
							} catch (Exception e) {
								L.fe(target, "Exception", e);
							}
						}
						break;
					case Do.SHOW_SCREEN_CATEGORY:
						// Unlike the gallery, the category screen is not added to the back stack;
						// onKeyDown swaps the gallery back in instead.
						if (!target.isCategoryDrawing) {
							try {
								target.isCategoryDrawing = true;
								target.drawer.setVisibility(View.VISIBLE);
								FragmentTransaction ft = target.fm.beginTransaction();
								CategoryView category = (CategoryView) target.fm.findFragmentByTag("CATEGORY");
								if (category != null)
									ft.remove(category);
								category = CategoryView.newInstance(b);
								ft.replace(R.id.landing, category, "CATEGORY");
								ft.commit();
							} catch (Exception e) {
								L.fe(target, "Exception", e);
							}
						}
						break;
					case Do.SHOW_SCREEN_VIDEO:
						if (!target.isVideoDrawing) {
							try {
								// Hides the hub button and drawer; an existing YOUTUBE fragment is
								// removed in its own transaction before the old video fragment
								// goes.
								target.fpHideHubButton();
								target.drawer.setVisibility(View.GONE);
								target.isVideoDrawing = true;
								FragmentTransaction ft = target.fm.beginTransaction();
								VideoView video = (VideoView) target.fm.findFragmentByTag("VIDEO");
								if (video != null) {
									final Fragment youtube = target.getSupportFragmentManager().findFragmentByTag("YOUTUBE");
									if (youtube != null)
										target.getSupportFragmentManager().beginTransaction().remove(youtube).commit();
									ft.remove(video);
								}
								video = VideoView.newInstance(b);
								ft.replace(R.id.landing, video, "VIDEO");
								ft.commit();
							} catch (Exception e) {
								L.fe(target, "Exception", e);
							}
						}
						break;
					case Do.SHOW_SCREEN_HELP:
						// Reuses a HELP fragment if the manager still has one and adds the swap to
						// the back stack; no drawing flag guards this screen.
						try {
							target.fpShowHubButton();
							FragmentTransaction ft = target.fm.beginTransaction();
							HelpView help = (HelpView) target.fm.findFragmentByTag("HELP");
							if (help == null)
								help = new HelpView();
							ft.replace(R.id.landing, help, "HELP").addToBackStack(null).commit();
						} catch (Exception e) {
							L.fe(target, "Exception", e);
						}
						break;
					// Each tick takes 1000 ms off arg1, formats the rest, saves it in
					// TIMERLIMIT_COUNTER and reposts itself one second later. A tick arriving with
					// 0 or less sends TIMER_EXPIRED, so expiry comes one tick after the count
					// reaches 0.
					case Do.TIMER_REFRESH:
						if (!target.timerSwitchedOff) {
							if(msg.arg1 > 0) {	
								final int pending = msg.arg1 - 1000;
								// Whole hours, then minutes and seconds left over after whole
								// hours and minutes: 3,661,000 ms gives "01:01:01".
								target.timerValue = String.format("%02d:%02d:%02d", 
										TimeUnit.MILLISECONDS.toHours(pending),
										TimeUnit.MILLISECONDS.toMinutes(pending) - 
										TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(pending)), 
										TimeUnit.MILLISECONDS.toSeconds(pending) - 
										TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(pending)));
								Message m = new Message();
								m.what = Do.TIMER_REFRESH;
								m.arg1 = pending; 
								Watchables.P.TIMERLIMIT_COUNTER = pending;							
								Watchables.P.write(target);
								L.fi(target, "Verbose", "TIMER_REFRESH : " + pending  + " TIMERLIMIT : " + Watchables.P.TIMERLIMIT );							
								HANDLER.sendMessageDelayed(m, 1000);		
							} else {
								HANDLER.sendEmptyMessage(Do.TIMER_EXPIRED);
							}	
						} else {
							// With the timer off, the chain stops and the spinner row reads "Timer
							// OFF".
							target.timerValue = "Timer OFF";
							HANDLER.removeMessages(Do.TIMER_REFRESH);				
						}
						// Redraws the spinner so that row 5 shows the new timerValue.
						target.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								target.settingsAdapter.notifyDataSetChanged();
							}							
						});					
						break;
					case Do.TIMER_EXPIRED:
						// Shown on the UI thread; showThanksMessage posts to the UI thread again
						// itself.
						target.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								target.showThanksMessage();
							}							
						});	
						break;
					default:
						break;
					}
				} catch (Exception e) {
					// Any exception inside a case ends the activity with RESULT_CANCELED.
					L.fe(target, "Exception", e);
					target.setResult(RESULT_CANCELED, null);
					target.finish();
				}
			}
		}
	}

	/**
	 * Drop-down rows by position: 0, 4 and 7 are disabled headers, 1 to 3 are age ranges, 5 is the
	 * live timer text, 6 opens the timer dialog, 8 about and 9 terms.
	 */
	class SettingsSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {
		private String[] values = null;

		public SettingsSpinnerAdapter(Context context, int textViewResourceId, String[] values) {
			super(context, textViewResourceId, values);
			this.values = values;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// The collapsed spinner always shows this one inflated layout, only given its
			// typeface; the position and values are not used.
			if (view == null) {
				view = inflater.inflate(R.layout.navigation_actionbar_settings, parent, false);
			}
			TextView v = (TextView) view.findViewById(R.id.navigation_actionbar_settings_label);
			v.setTypeface(Watchables.proximaNovaBold);
			return view;
		}

		/**
		 * Clears selection on each view whose class is exactly TextView, so subclasses such as
		 * Button keep theirs; nested groups are walked depth first.
		 */
		void unSelectRecursively(ViewGroup parent) {
			try {
				for(int i = 0; i < parent.getChildCount(); i++) {
					View child = parent.getChildAt(i);
					if(child instanceof ViewGroup) {
						unSelectRecursively((ViewGroup) child);
					} else {
						if(child != null)
							if(child.getClass() == TextView.class) {
								((TextView) child).setSelected(false);
							}
					} 
				}
			} catch(Exception e) {
				L.fe(Main.this, "Exception", e);
			}
		}

		@Override
		public View getDropDownView(final int position, View view, final ViewGroup parent) {
			View row;

			// Headers are inflated from their own layout and made unclickable; row 5 is disabled
			// so the timer text cannot be picked.
			if(position == 0 || position == 4 || position == 7) {
				row = inflater.inflate(R.layout.navigation_actionbar_settings_header, null);
				row.setClickable(false);
				row.setEnabled(false);
				row.setFocusable(false);
			} else {
				row = inflater.inflate(R.layout.navigation_actionbar_settings_item, null);
				if(position == 5) {
					row.setSelected(false);
					row.setEnabled(false);
					row.setFocusable(false);
				}
			}

			final TextView label = (TextView) row.findViewById(R.id.navigation_actionbar_settings_label);
			label.setTypeface(Watchables.proximaNovaBold);
			label.setText(values[position]);
			
			if(position == 5) {
				// Row 5 writes the current timerValue into the values array as well as into the
				// label.
				label.setText(values[position] = timerValue);
			}
			
			if(position == 6) {				
				label.setBackgroundResource(R.drawable.btn_age_setter);
				label.setTextColor(getResources().getColor(android.R.color.white));
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						label.setSelected(true);
						showTimerSettingDialog();
					}
				});
			}

			if(position == 8) {
				// Touch listeners return false so the spinner still gets the event; the dialog
				// opens on ACTION_DOWN after other labels are unselected.
				row.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						unSelectRecursively(parent);
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							label.setSelected(true);
							openAboutDailog();
						}
						return false;
					}
				});
			}

			if(position == 9) {
				row.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						unSelectRecursively(parent);
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							label.setSelected(true);
							openTermsDailog();
						}
						return false;
					}
				});
			}

			// Only age rows 1 to 3 continue; the saved APP_AGE_SELECTED marks which of them is
			// selected.
			if(!(position > 0 && position < 4)) return row; // don't process further if its not a valid value

			if(position == Watchables.P.APP_AGE_SELECTED)
				label.setSelected(true);

			row.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A touch on the age already chosen does nothing. Otherwise 2 maps to 3-6, 3
					// to 7-12 and 1 to 3-12; each is written at once and sent as an age-selected
					// event.
					if (Watchables.P.APP_AGE_SELECTED != position) {
						unSelectRecursively(parent);
						Map<String, String> parameters = new HashMap<String, String>();
						Watchables.P.APP_AGE_SELECTED = position;
						if (position == 2) {
							parameters.put("Age", "3-6");
							L.fi(Main.this,
									getResources().getString(R.string.event_age_selected), parameters); // sending the age selected
							Watchables.P.APP_MIN_AGE = 3;
							Watchables.P.APP_MAX_AGE = 6;
							Watchables.P.write(Main.this);
						} else if (position == 3) {
							parameters.put("Age", "7-12");
							L.fi(Main.this,
									getResources().getString(R.string.event_age_selected), parameters); // sending the age selected
							Watchables.P.APP_MIN_AGE = 7;
							Watchables.P.APP_MAX_AGE = 12;
							Watchables.P.write(Main.this);
						} else {
							parameters.put("Age", "3-12");
							L.fi(Main.this,
									getResources().getString(R.string.event_age_selected), parameters); // sending the age selected
							Watchables.P.APP_MIN_AGE = 3;
							Watchables.P.APP_MAX_AGE = 12;
							Watchables.P.write(Main.this);
						}
						label.setSelected(true);

						// Unless help is showing, any pending gallery request is dropped and a new
						// one is sent with reference=CATEGORY_UPDATE, so the gallery is rebuilt
						// after the change.
						SherlockFragment visibleFragment = (SherlockFragment) fm.findFragmentById(R.id.landing);
						if (visibleFragment != null) {
							String shown = visibleFragment.getTag();
							if (!shown.equalsIgnoreCase("HELP")) {
								Message message = Message.obtain(HANDLER, Do.SHOW_SCREEN_GALLERY);
								Bundle partition = new Bundle();
								partition.putInt("reference", Do.CATEGORY_UPDATE);
								message.setData(partition);
								HANDLER.removeMessages(Do.SHOW_SCREEN_GALLERY);
								HANDLER.sendMessage(message);
							}
						}
					}
					return false;
				}
			});
			return row;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Maps the landing frame's tag to a Do screen code; no manager, no fragment or any other tag
	 * gives SHOW_SCREEN_GALLERY. The local shadows the static field, so callers assign the result
	 * themselves.
	 */
	public int identifyShownScreen() {
		int previousShownScreen = Do.SHOW_SCREEN_GALLERY;
		if(fm != null) {
			SherlockFragment visibleFragment = (SherlockFragment) fm.findFragmentById(R.id.landing);
			if (visibleFragment != null) {
				String shown = visibleFragment.getTag();
				if(shown.equalsIgnoreCase("VIDEO")) {
					previousShownScreen = Do.SHOW_SCREEN_VIDEO;
				} else if(shown.equalsIgnoreCase("HELP")) {
					previousShownScreen = Do.SHOW_SCREEN_HELP;
				} else if(shown.equalsIgnoreCase("CATEGORY")) {
					previousShownScreen = Do.SHOW_SCREEN_CATEGORY;
				} 
			}
		}
		return previousShownScreen;
	}
	
	/**
	 * Options are passed to the Fingerprint API's onCreate, then the delegate is set and login is
	 * called. These puts use non-null names with boolean values, so the RuntimeException wrapper
	 * is not reached in practice.
	 */
	private void fpInit() {
		JSONObject fpOptions = new JSONObject();
		try {
			fpOptions.put("bMultiplayer", false);
			fpOptions.put("bLandscape", true);
		    fpOptions.put("bPracticeRound", false);
			fpOptions.put("bSuppressPauseScreen", true);
			fpOptions.put("bDelegateWorkerThread", true);
		} catch (JSONException e) {
		    throw new RuntimeException("Error initializing JSON object", e);
		}

		Fingerprint.GetAPI().onCreate(this, fpOptions);
		Fingerprint.GetAPI().setDelegate(new FPPVideoAPIDelegate(this));
		Fingerprint.GetAPI().login();
	}
	
	public void fpOpenHub() {
		JSONObject n = new JSONObject();
	    Fingerprint.GetAPI().openHub("", n);
	}
	
	public void fpReportProgress() {
	}
	
	public void fpSendMessage() {
	}
	
	public void fpUpload() {
	}
	
	public void fpMetric() {
	}
	
	public void fpAvatarDescription() {
	}
	
	public void fpAwardAchievement() {
	}
	
	/**
	 * Show and hide both go through showHubButton with a boolean.
	 */
	public void fpShowHubButton() {
		Fingerprint.GetAPI().showHubButton(true);
	}
	
	public void fpHideHubButton() {
		Fingerprint.GetAPI().showHubButton(false);
	}
	
	public void fpParentGate() {
		JSONObject n = new JSONObject();
		Fingerprint.GetAPI().parentGate(n);
	}

	@Override
	public void onParentGatePass (boolean isParent) {
		return;
	}

	@Override
	public void onVideoUnlock (String sID) {
		return;
	}

	@Override
	public void onFPPUIOpen() {
		// Stops the countdown while the Fingerprint UI is open; the time left stays in
		// TIMERLIMIT_COUNTER from the last tick.
		HANDLER.removeMessages(Do.TIMER_REFRESH);
	}

	@Override
	public void onFPPUIClosed() {
		// Re-reads saved values and restarts the countdown from TIMERLIMIT_COUNTER one second
		// later; if the timer is off, that first tick only shows "Timer OFF".
		Watchables.P.read(this);
		Message m = new Message();
		m.what = Do.TIMER_REFRESH;
		m.arg1 = Watchables.P.TIMERLIMIT_COUNTER;	
		HANDLER.sendMessageDelayed(m, 1000);		
	}
	
	static {
		// Loads the native fpp library when the class is initialised, before any instance exists;
		// UnsatisfiedLinkError is thrown if the library cannot be found.
		System.loadLibrary("fpp");
	}
}
