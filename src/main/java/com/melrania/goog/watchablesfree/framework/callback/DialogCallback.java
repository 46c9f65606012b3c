/*
 * Callback that hands a DialogInterface to its one method, response.
 */
package com.melrania.goog.watchablesfree.framework.callback;

import android.content.DialogInterface;

public interface DialogCallback {
	public void response(DialogInterface dialog);
}
