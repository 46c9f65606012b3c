package com.melrania.goog.watchablesfree.ui.fragment.callback;

/**
 * Called when a category is selected, with its name and colour.
 */
public interface CategoryLink {
	public void onCategoryClicked(String name, String color);
}
