/*
 * Stand-in for Vitamio's MediaController (a customised build): the platform's
 * android.widget.MediaController (its own controls, no layout of ours), plus what the platform
 * lacks: a full-screen button beside the controls, a listener that takes over the play/pause
 * button, shown/hidden listeners, full-screen mode and setPlayBtnEnable.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garrenor.joke.R;

public class MediaController extends android.widget.MediaController {
	public interface OnShownListener {
		void onShown();
	}

	public interface OnHiddenListener {
		void onHidden();
	}

	private OnShownListener onShownListener;
	private OnHiddenListener onHiddenListener;
	private View.OnClickListener fullScreenBtnClickListener;
	private View.OnClickListener doPauseResumeListener;
	private ImageButton fullScreenBtn;
	private boolean fullScreenMode = false;
	private boolean playBtnEnable = false;

	public MediaController(Context context) {
		super(context);
	}

	/** The platform's controls with the full-screen button on their right. */
	@Override
	protected View makeControllerView() {
		View controls = super.makeControllerView();
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setBackgroundColor(0xCC000000);
		row.addView(controls, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		fullScreenBtn = new ImageButton(getContext());
		fullScreenBtn.setImageResource(R.drawable.control_icon_full_screen);
		fullScreenBtn.setBackgroundColor(Color.TRANSPARENT);
		fullScreenBtn.setContentDescription("full screen");
		fullScreenBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fullScreenBtnClickListener != null) {
					fullScreenBtnClickListener.onClick(v);
				}
			}
		});
		fullScreenBtn.setVisibility(fullScreenMode ? View.GONE : View.VISIBLE);
		row.addView(fullScreenBtn, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return row;
	}

	/**
	 * The controls reach the player through this; with a pause/resume listener set, the play/pause
	 * button (and the media keys) go to that listener instead of starting or pausing the player.
	 */
	@Override
	public void setMediaPlayer(final MediaPlayerControl player) {
		// player is the platform's MediaPlayerControl, inherited from the superclass; Vitamio's
		// MediaController declares its own MediaPlayerControl interface.
		if (player == null) {
			super.setMediaPlayer(null);
			return;
		}
		super.setMediaPlayer(new MediaPlayerControl() {
			@Override
			public void start() {
				if (doPauseResumeListener != null) {
					doPauseResumeListener.onClick(MediaController.this);
				} else {
					player.start();
				}
			}

			@Override
			public void pause() {
				if (doPauseResumeListener != null) {
					doPauseResumeListener.onClick(MediaController.this);
				} else {
					player.pause();
				}
			}

			@Override
			public int getDuration() {
				return player.getDuration();
			}

			@Override
			public int getCurrentPosition() {
				return player.getCurrentPosition();
			}

			@Override
			public void seekTo(int pos) {
				player.seekTo(pos);
			}

			@Override
			public boolean isPlaying() {
				return player.isPlaying();
			}

			@Override
			public int getBufferPercentage() {
				return player.getBufferPercentage();
			}

			@Override
			public boolean canPause() {
				return playBtnEnable || player.canPause();
			}

			@Override
			public boolean canSeekBackward() {
				return player.canSeekBackward();
			}

			@Override
			public boolean canSeekForward() {
				return player.canSeekForward();
			}

			@Override
			public int getAudioSessionId() {
				return player.getAudioSessionId();
			}
		});
	}

	@Override
	public void show(int timeout) {
		boolean wasShowing = isShowing();
		super.show(timeout);
		if (!wasShowing && isShowing() && onShownListener != null) {
			onShownListener.onShown();
		}
	}

	@Override
	public void hide() {
		boolean wasShowing = isShowing();
		super.hide();
		if (wasShowing && !isShowing() && onHiddenListener != null) {
			onHiddenListener.onHidden();
		}
	}

	public void setOnShownListener(OnShownListener l) {
		onShownListener = l;
	}

	public void setOnHiddenListener(OnHiddenListener l) {
		onHiddenListener = l;
	}

	public void setFullScreenBtnClickListener(View.OnClickListener l) {
		fullScreenBtnClickListener = l;
	}

	public void setDoPauseResumeListener(View.OnClickListener l) {
		doPauseResumeListener = l;
	}

	/** In full screen there is nothing to go full screen to, so the button is hidden. */
	public void setFullScreenMode(boolean fullScreen) {
		fullScreenMode = fullScreen;
		if (fullScreenBtn != null) {
			fullScreenBtn.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Enables the controls with the play/pause button pressable even while the player cannot
	 * pause (nothing prepared), so that it can reopen the video; false disables them.
	 */
	void setPlayBtnEnable(boolean enable) {
		playBtnEnable = enable;
		setEnabled(enable);
	}
}
