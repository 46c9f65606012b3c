package com.melrania.goog.watchablesfree.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The favourite toggle of a video, used from layouts; ticked and unticked look different.
 */
public class FPPVideoFavourite extends CheckBox {

	public FPPVideoFavourite(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
