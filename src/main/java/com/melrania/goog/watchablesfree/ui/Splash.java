/*
 * Shows a full-screen landscape splash and, on every resume, checks the network before moving on.
 * onResume posts CHECK_INTERNET to the static HANDLER. That handler either shows a non-cancelable
 * offline dialog, whose retry button posts the same check again, or posts LOGIN. LOGIN starts
 * Login and then posts SUICIDE, which finishes this activity. Messages always go through the
 * handler, so each step runs after the current one returns and never nested inside it.
 */
package com.melrania.goog.watchablesfree.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrania.goog.watchablesfree.R;
import com.melrania.goog.watchablesfree.Watchables;
import com.melrania.goog.watchablesfree.framework.L;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;

/**
 * Holds at most one offline dialog at a time, in mDialog, which the handler both creates and
 * dismisses.
 */
public class Splash extends Activity {

	/* Constants */
	public static class Do {
		/**
		 * Handled by finishing the activity; it is posted after Login or Main starts, and when
		 * back is pressed in the offline dialog.
		 */
		final static int		SUICIDE										= -1;

		final static int		CHECK_INTERNET								= 1;
		final static int		LOGIN										= 2;
		final static int		MAIN										= 3;
	}

	/* Instance variables */
	static SplashHandler		HANDLER										= null;

	/* UI variables */
	Intent						intent										= null;
	/**
	 * Kept so that a new offline dialog replaces the old one instead of stacking, and so that a
	 * successful retry can close it.
	 */
	Dialog						mDialog										= null;

	/* Implemented methods */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow()
		.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.setContentView(R.layout.activity_splash);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// Watchables.P is read here and again in onResume, and written in onPause.
		Watchables.P.read(this);

		// Recreated on each onCreate; it is static so the dialog listeners and the handler itself
		// can post to it without holding the activity.
		HANDLER = new SplashHandler(this);

		intent = this.getIntent();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this,
				this.getString(R.string.flurry_api_key));
		L.fi(this, "Verbose", "onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();

		Watchables.P.read(this);

		L.fi(this, "Verbose", "onResume");
		// Runs on every resume, so coming back to the splash repeats the connectivity check.
		HANDLER.sendEmptyMessage(Do.CHECK_INTERNET);
	}

	@Override
	protected void onPause() {
		super.onPause();

		Watchables.P.write(this);

		L.fi(this, "Verbose", "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		L.fi(this, "Verbose", "onStop");
	}

	/* Custom functions */
	/** Custom Dialog : Tell the user there is no internet connection, offering a retry */
	public void internetNotOKDialog() {
		// Repeated failed retries each reach this method, so the previous dialog is dismissed
		// before a new one is built.
		if (mDialog != null) {
			mDialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater layoutInflater = getLayoutInflater();
		LinearLayout layout = (LinearLayout) layoutInflater.inflate(
				R.layout.dialog_watch_offline, null);

		TextView offline_heading = (TextView) layout
				.findViewById(R.id.offline_heading);
		TextView offline_message = (TextView) layout
				.findViewById(R.id.offline_message);
		offline_heading.setTypeface(Watchables.proximaNovaBold);
		offline_message.setTypeface(Watchables.proximaNovaBold);

		Button offline_retry = (Button) layout.findViewById(R.id.offline_retry);
		offline_retry.setTypeface(Watchables.proximaNovaBold);
		offline_retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HANDLER.sendEmptyMessage(Do.CHECK_INTERNET);
			}
		});

		builder.setView(layout);
		mDialog = builder.create();
		// Not cancelable, so touches outside the dialog and the default back handling do not close
		// it; back is handled by the key listener below.
		mDialog.setCancelable(false);
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back dismisses the dialog and then finishes the activity through SUICIDE,
				// instead of leaving a splash with no dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					HANDLER.sendEmptyMessage(Do.SUICIDE);
				}
				// Returns true for every key, so no key event reaches the dialog's default
				// handling.
				return true;
			}
		});
		mDialog.show();
	}

	/* Custom classes */
	public static class SplashHandler extends Handler {
		/**
		 * A weak reference, so messages still queued on the handler do not keep a finished
		 * activity in memory.
		 */
		private final WeakReference<Splash>	parent;

		/* Constructors */
		SplashHandler(Splash parent) {
			this.parent = new WeakReference<Splash>(parent);
		}

		/* Implemented methods */
		@Override
		public void handleMessage(Message msg) {
			final Splash target = parent.get();
			try {
				
				// Unknown message codes fall to default and are ignored.
				switch (msg.what) {
				default:
					break;

				case Do.CHECK_INTERNET: {
					if (Watchables.isNetworkOK(target)) {
						L.fi(target, "Verbose", "isNetwork : OK");
						// A retry that finds the network closes the offline dialog before leaving.
						if (target.mDialog != null)
							target.mDialog.dismiss();
						// Posted rather than handled inline, so the offline dialog has already
						// been dismissed when Login starts.
						HANDLER.sendEmptyMessage(Do.LOGIN);
					} else {
						L.fi(target, "Verbose", "isNetwork : No internet");
						target.internetNotOKDialog();
					}
					break;
				}

				case Do.LOGIN: {
					L.fi(target, "Verbose", "Showing Login");
					Intent i = new Intent(target, Login.class);
					// CLEAR_TOP: if a Login activity is already in the task, the activities above
					// it are removed and that instance is reused.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					target.startActivity(i);
					// Finishing after Login starts means back from Login does not return to the
					// splash.
					HANDLER.sendEmptyMessage(Do.SUICIDE);
					break;
				}

				case Do.MAIN: {
					L.fi(target, "Verbose", "Showing Main");
					Intent i = new Intent(target, Main.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					target.startActivity(i);
					HANDLER.sendEmptyMessage(Do.SUICIDE);
					break;
				}

				case Do.SUICIDE: {
					target.finish();
					break;
				}
				}
			} catch (Exception e) {
				// Any failure in a step is logged, and the activity then finishes with a cancelled
				// result.
				L.fe(target, "Exception", e);
				target.setResult(Activity.RESULT_CANCELED, null);
				target.finish();
			}
		}
	}
}
