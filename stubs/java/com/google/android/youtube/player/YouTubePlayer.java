/*
 * Stand-in for the YouTube player API (a video renderer and service, not served here): the
 * members the app calls.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	int FULLSCREEN_FLAG_CONTROL_SYSTEM_UI = 2;

	enum PlayerStyle { DEFAULT, MINIMAL, CHROMELESS }

	/**
	 * Three values here; the real ErrorReason has many more, such as EMBEDDING_DISABLED.
	 */
	enum ErrorReason { NOT_PLAYABLE, NETWORK_ERROR, UNKNOWN }

	/**
	 * Empty in this stub, while the real Provider declares initialize(developerKey, listener).
	 */
	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
		void onInitializationFailure(Provider provider, YouTubeInitializationResult reason);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean isFullscreen);
	}

	interface PlaybackEventListener {
		void onBuffering(boolean isBuffering);
		void onPaused();
		void onPlaying();
		void onSeekTo(int newPositionMillis);
		void onStopped();
	}

	interface PlayerStateChangeListener {
		void onAdStarted();
		void onError(ErrorReason reason);
		void onLoaded(String videoId);
		void onLoading();
		void onVideoEnded();
		void onVideoStarted();
	}

	void setPlayerStyle(PlayerStyle style);
	void setFullscreenControlFlags(int flags);
	void setOnFullscreenListener(OnFullscreenListener listener);
	void setPlaybackEventListener(PlaybackEventListener listener);
	void setPlayerStateChangeListener(PlayerStateChangeListener listener);
	void loadVideo(String videoId);
	void loadVideo(String videoId, int timeMillis);
	void play();
	void pause();
	boolean isPlaying();
	void seekToMillis(int millis);
	int getCurrentTimeMillis();
	int getDurationMillis();
}
