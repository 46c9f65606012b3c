/*
 * Shows the bundled help page in a WebView built in code, so no layout is inflated.
 */
package com.melrania.goog.watchablesfree.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * The help screen: the bundled help page.
 */
public class HelpView extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView body = new WebView(getActivity());
		body.loadUrl("file:///android_asset/help.html");
		return body;
	}
}
