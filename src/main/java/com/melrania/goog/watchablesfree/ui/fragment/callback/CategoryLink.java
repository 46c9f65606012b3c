package com.melrania.goog.watchablesfree.ui.fragment.callback;

/**
 * Called when a category is selected, with its object id and name.
 */
public interface CategoryLink {
	public void onCategoryClicked(String objectId, String categoryName);
}
