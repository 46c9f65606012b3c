package com.melrania.goog.watchablesfree.model;

import java.util.ArrayList;

/**
 * One row of the category screen: its id and the videos of its tiles.
 */
public class FPPCategoryLayout {

	Integer id;
	ArrayList<FPPVideo> videos = new ArrayList<FPPVideo>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public ArrayList<FPPVideo> getVideos() {
		return videos;
	}
}
