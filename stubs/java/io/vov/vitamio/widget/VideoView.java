/*
 * Stand-in for Vitamio's VideoView (a customised build): the platform's android.widget.VideoView,
 * with Vitamio's listener types and the members the platform lacks (seek-start and seek-complete
 * listeners, isInPlaybackState, toggleMediaControlsVisiblity, setPlayBtnEnable, setVideoLayout).
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends android.widget.VideoView {
	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;
	private MediaPlayer.OnSeekStartListener onSeekStartListener;
	private MediaPlayer.OnInfoListener onInfoListener;
	private MediaPlayer.OnErrorListener onErrorListener;
	private MediaPlayer.OnCompletionListener onCompletionListener;
	private MediaController mediaController;
	/** The player of the video now open, as the listeners get it, and the platform's one it wraps. */
	private MediaPlayer player;
	private android.media.MediaPlayer platformPlayer;
	/** True from prepared until the video is closed, reopened or fails. */
	private boolean inPlaybackState = false;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(android.media.MediaPlayer mp) {
				inPlaybackState = true;
				if (mediaController != null) {
					mediaController.setEnabled(true);
				}
				mp.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(android.media.MediaPlayer mp) {
						if (onSeekCompleteListener != null) {
							onSeekCompleteListener.onSeekComplete(wrap(mp));
						}
					}
				});
				if (onPreparedListener != null) {
					onPreparedListener.onPrepared(wrap(mp));
				}
			}
		});
		super.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
				if (what == MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED) {
					// kbit/s to KB/s
					extra = extra / 8;
				}
				return onInfoListener != null && onInfoListener.onInfo(wrap(mp), what, extra);
			}
		});
		super.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
				inPlaybackState = false;
				return onErrorListener != null && onErrorListener.onError(wrap(mp), what, extra);
			}
		});
		super.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(android.media.MediaPlayer mp) {
				if (onCompletionListener != null) {
					onCompletionListener.onCompletion(wrap(mp));
				}
			}
		});
	}

	private MediaPlayer wrap(android.media.MediaPlayer mp) {
		if (player == null || platformPlayer != mp) {
			platformPlayer = mp;
			player = new MediaPlayer(mp);
		}
		return player;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		onPreparedListener = l;
	}

	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
		onSeekCompleteListener = l;
	}

	public void setOnSeekStartListener(MediaPlayer.OnSeekStartListener l) {
		onSeekStartListener = l;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		onInfoListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		onErrorListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		onCompletionListener = l;
	}

	/**
	 * The platform ties the controller to this view only once a player is open; it is tied here
	 * at once as well (as the platform does it), so that it can show while nothing plays yet.
	 */
	public void setMediaController(MediaController controller) {
		mediaController = controller;
		super.setMediaController(controller);
		if (controller != null) {
			controller.setMediaPlayer(this);
			controller.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
			controller.setEnabled(inPlaybackState);
		}
	}

	@Override
	public void setVideoPath(String path) {
		inPlaybackState = false;
		super.setVideoPath(path);
	}

	/** The platform opens the video again, so playback starts over from prepared. */
	@Override
	public void resume() {
		inPlaybackState = false;
		super.resume();
	}

	@Override
	public void stopPlayback() {
		inPlaybackState = false;
		super.stopPlayback();
	}

	/** Tells the seek-start listener, then seeks; the seek-complete listener is told when done. */
	@Override
	public void seekTo(int msec) {
		if (onSeekStartListener != null) {
			onSeekStartListener.onSeekStart(player);
		}
		super.seekTo(msec);
	}

	/** True once the video is prepared, until it is closed, reopened or fails. */
	public boolean isInPlaybackState() {
		return inPlaybackState;
	}

	public void toggleMediaControlsVisiblity() {
		if (mediaController != null) {
			if (mediaController.isShowing()) {
				mediaController.hide();
			} else {
				mediaController.show();
			}
		}
	}

	/** Lets the controller's play button be pressed even when nothing is playing, e.g. to retry. */
	public void setPlayBtnEnable(boolean enable) {
		if (mediaController != null) {
			mediaController.setPlayBtnEnable(enable);
		}
	}

	/** Lays the video out again in the view's new size (the platform keeps its aspect ratio). */
	public void setVideoLayout() {
		requestLayout();
	}

	/**
	 * Touches go on to the view's parent, whose owner decides when the controls show; the
	 * platform's own toggle on touch is not done here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
