package com.melrania.goog.watchablesfree.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Sign-in is the Fingerprint SDK's, started in Main, so this screen opens Main and closes.
 */
public class Login extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = new Intent(this, Main.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
}
