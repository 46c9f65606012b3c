/*
 * Plain stand-in for the YouTube player fragment (a video renderer and service, not served here).
 * Initialisation is reported a moment later, as the service does. A loaded video plays on a
 * clock: its position moves with the time, listeners hear loading, loaded, started, playing,
 * paused, seek and the end, and the view shows which video plays.
 */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	/** Every video lasts this long here. */
	public static final int DURATION_MILLIS = 90 * 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Player player = new Player();
	private TextView screen;

	/**
	 * The key is ignored and success always comes after 500 ms; the real service can report
	 * failure.
	 */
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, player, false);
			}
		}, 500);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A text view naming the video stands in for the real rendered player.
		screen = new TextView(getActivity());
		screen.setGravity(Gravity.CENTER);
		screen.setBackgroundColor(Color.BLACK);
		screen.setTextColor(Color.WHITE);
		screen.setTextSize(24);
		player.show();
		return screen;
	}

	private class Player implements YouTubePlayer {
		private YouTubePlayer.PlaybackEventListener playback;
		private YouTubePlayer.PlayerStateChangeListener state;
		private String videoId;
		private int position;
		private long startedAt;
		private boolean playing;

		private final Runnable end = new Runnable() {
			@Override
			public void run() {
				position = DURATION_MILLIS;
				playing = false;
				show();
				state.onVideoEnded();
			}
		};

		void show() {
			if (screen != null) {
				screen.setText(videoId == null ? "" : (playing ? "Playing " : "Paused ") + videoId);
			}
		}

		private void start() {
			startedAt = SystemClock.uptimeMillis();
			playing = true;
			handler.removeCallbacks(end);
			handler.postDelayed(end, DURATION_MILLIS - position);
			show();
		}

		@Override
		public void setPlayerStyle(PlayerStyle style) {
		}

		@Override
		public void setFullscreenControlFlags(int flags) {
		}

		/**
		 * Does nothing, so onFullscreen is never called, unlike the real player.
		 */
		@Override
		public void setOnFullscreenListener(OnFullscreenListener listener) {
		}

		@Override
		public void setPlaybackEventListener(PlaybackEventListener listener) {
			playback = listener;
		}

		@Override
		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			state = listener;
		}

		@Override
		public void loadVideo(String videoId) {
			loadVideo(videoId, 0);
		}

		@Override
		public void loadVideo(final String videoId, final int timeMillis) {
			handler.removeCallbacks(end);
			playing = false;
			state.onLoading();
			handler.post(new Runnable() {
				@Override
				public void run() {
					Player.this.videoId = videoId;
					position = Math.min(timeMillis, DURATION_MILLIS);
					state.onLoaded(videoId);
					start();
					state.onVideoStarted();
					playback.onPlaying();
				}
			});
		}

		@Override
		public void play() {
			if (videoId != null && !playing) {
				if (position >= DURATION_MILLIS) {
					position = 0;
				}
				start();
				playback.onPlaying();
			}
		}

		@Override
		public void pause() {
			if (playing) {
				position = getCurrentTimeMillis();
				playing = false;
				handler.removeCallbacks(end);
				show();
				playback.onPaused();
			}
		}

		@Override
		public boolean isPlaying() {
			return playing;
		}

		@Override
		public void seekToMillis(int millis) {
			position = Math.max(0, Math.min(millis, DURATION_MILLIS));
			if (playing) {
				start();
			}
			playback.onSeekTo(position);
		}

		@Override
		public int getCurrentTimeMillis() {
			if (!playing) {
				return position;
			}
			return (int) Math.min(DURATION_MILLIS, position + SystemClock.uptimeMillis() - startedAt);
		}

		@Override
		public int getDurationMillis() {
			return DURATION_MILLIS;
		}
	}
}
