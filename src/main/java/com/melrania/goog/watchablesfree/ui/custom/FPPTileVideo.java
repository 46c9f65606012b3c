/*
 * Abstract base for video tiles: it holds the child views and the bound video and link. Its
 * hideChildren, initilize and onClick do nothing; subclasses inflate a layout, fill the view
 * fields and override them.
 */
package com.melrania.goog.watchablesfree.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrania.goog.watchablesfree.model.FPPVideo;
import com.melrania.goog.watchablesfree.ui.fragment.callback.VideoLink;

public abstract class FPPTileVideo extends RelativeLayout {

	/* Instance Variables */
	protected TextView					name;
	protected ImageView					background;
	protected FPPVideoFavourite			favourite;
	protected ImageView					featured;

	protected ImageView					locked;

	protected FPPVideo					video;
	protected VideoLink					link;

	public FPPTileVideo(Context context) {
		this(context, null);
	}

	public FPPTileVideo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Reads the video bound by initilize, so it throws if called before any binding.
	 */
	public String getVideoId() {
		return video.getId();
	}

	/* Custom methods */
	/** Hide all child views */
	public void hideChildren() {
	}

	/**
	 * Does nothing here; subclasses bind the video and link and fill the views.
	 */
	public void initilize(FPPVideo _video, final VideoLink _link) {
	}

	protected void onClick(View v) {
	};
}
