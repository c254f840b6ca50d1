/*
 * Stand-in for Vitamio's MediaPlayer: hands on to the platform's android.media.MediaPlayer that
 * widget.VideoView plays with, and declares the listeners VideoView reports to.
 */
package io.vov.vitamio;

public class MediaPlayer {
	public static final int MEDIA_INFO_BUFFERING_START = android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START;
	public static final int MEDIA_INFO_BUFFERING_END = android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END;
	/**
	 * The download rate changed; extra is the rate in KB/s. VideoView reports it from the
	 * platform's network-bandwidth info (703, whose extra is in kbit/s).
	 */
	public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 703;

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(MediaPlayer mp);
	}

	/** Told when a seek starts, before it completes (OnSeekCompleteListener). */
	public interface OnSeekStartListener {
		void onSeekStart(MediaPlayer mp);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	private final android.media.MediaPlayer player;

	/**
	 * Wraps a platform player given by the caller; Vitamio's own MediaPlayer is built from a
	 * Context and plays natively.
	 */
	public MediaPlayer(android.media.MediaPlayer player) {
		this.player = player;
	}

	public void start() {
		player.start();
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}
}
