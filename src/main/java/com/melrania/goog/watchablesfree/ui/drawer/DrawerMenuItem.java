/*
 * Plain holder with one public TextView that callers assign and read directly.
 */
package com.melrania.goog.watchablesfree.ui.drawer;

import android.widget.TextView;

public class DrawerMenuItem {
		
	    public TextView heading;
	}
