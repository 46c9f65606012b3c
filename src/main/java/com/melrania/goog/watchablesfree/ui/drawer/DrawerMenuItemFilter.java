/*
 * Plain holder with one public EditText that callers assign and read directly.
 */
package com.melrania.goog.watchablesfree.ui.drawer;

import android.widget.EditText;

public class DrawerMenuItemFilter {
	    public EditText filter;
	}
