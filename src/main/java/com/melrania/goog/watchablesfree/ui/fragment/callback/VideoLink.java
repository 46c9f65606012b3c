/*
 * Callbacks for a video click with its category, an unlock request by id, and an allowed unlock
 * carrying the video.
 */
package com.melrania.goog.watchablesfree.ui.fragment.callback;

import com.melrania.goog.watchablesfree.model.FPPVideo;

public interface VideoLink {
	public void onVideoClicked(String objectId, String category);
	public void onVideoUnlock(String objectId);
	public void onVideoUnlockAllow(FPPVideo video);
}
