/*
 * Plain stand-in for the Fingerprint SDK (sign-in, hub, parent gate), which is not served here.
 * It calls the delegate as the SDK does: login completes at once, the hub is a plain dialog
 * opened from a "Hub" button (onUIOpen when it opens, onUIComplete when it closes), and the
 * parent gate never passes.
 */
package com.melrania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import org.json.JSONObject;

public final class Fingerprint {

	private static final Fingerprint API = new Fingerprint();

	private Activity activity;
	private FingerprintAPIDelegate delegate;
	private Button hubButton;
	private AlertDialog hub;

	public static Fingerprint GetAPI() {
		return API;
	}

	public void onCreate(Activity activity, JSONObject options) {
		this.activity = activity;
		hubButton = new Button(activity);
		hubButton.setText("Hub");
		hubButton.setVisibility(View.GONE);
		hubButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHub("", new JSONObject());
			}
		});
		activity.addContentView(hubButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
	}

	public void setDelegate(FingerprintAPIDelegate delegate) {
		this.delegate = delegate;
	}

	public void login() {
		delegate.onLoginComplete();
	}

	public void onResume(Activity activity) {
	}

	public void onPause() {
	}

	public void onDestroy() {
		if (hub != null) {
			hub.dismiss();
		}
	}

	public void showHubButton(boolean show) {
		if (hubButton != null) {
			hubButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public void openHub(String screen, JSONObject options) {
		hub = new AlertDialog.Builder(activity)
				.setTitle("Hub")
				.setPositiveButton("Close", null)
				.create();
		hub.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				hub = null;
				delegate.onUIComplete("");
			}
		});
		hub.show();
		delegate.onUIOpen();
	}

	public void parentGate(JSONObject options) {
		delegate.onParentGate(false, options);
	}
}
