package com.melrania.goog.watchablesfree.model;

/**
 * One category of the navigation drawer. The id is that of its image row, 0 when it has none.
 */
public class FPPNavigationCategory {

	int id;
	String name;
	String url;
	String color;
	byte[] image;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}
}
