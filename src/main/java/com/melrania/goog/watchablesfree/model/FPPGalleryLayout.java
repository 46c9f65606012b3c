/*
 * Holds a gallery layout: an id, three lists of videos grouped by size and a list of categories,
 * exposed through plain getters and setters.
 */
package com.melrania.goog.watchablesfree.model;

import java.util.ArrayList;

public class FPPGalleryLayout {

	Integer id;
	ArrayList<FPPVideo> big = null;
	ArrayList<FPPVideo> medium = null;
	ArrayList<FPPVideo> small = null;
	ArrayList<FPPCategory> categories = null;
	
	/**
	 * The constructor gives every list an empty instance, so getters return non-null lists unless
	 * a setter is passed null.
	 */
	public FPPGalleryLayout () {
		setBig(new ArrayList<FPPVideo>());
		setMedium(new ArrayList<FPPVideo>());
		setSmall (new ArrayList<FPPVideo>());
		setCategories(new ArrayList<FPPCategory>());
	}
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public ArrayList<FPPVideo> getBig() {
		return big;
	}
	public void setBig(ArrayList<FPPVideo> big) {
		this.big = big;
	}
	public ArrayList<FPPVideo> getMedium() {
		return medium;
	}
	public void setMedium(ArrayList<FPPVideo> medium) {
		this.medium = medium;
	}
	public ArrayList<FPPVideo> getSmall() {
		return small;
	}
	public void setSmall(ArrayList<FPPVideo> small) {
		this.small = small;
	}
	public ArrayList<FPPCategory> getCategories() {
		return categories;
	}
	public void setCategories(ArrayList<FPPCategory> categories) {
		this.categories = categories;
	}
}
