/*
 * Turns drag and tap gestures on a video player into volume, brightness and seek changes,
 * reporting each value to PlayerHelper for display. The owner forwards touch events to
 * onTouchEvent, and a GestureDetector feeds onScroll. onScroll picks one direction per gesture and
 * routes vertical drags by which half of the screen the gesture began in. ACTION_UP applies a
 * pending seek, and endScrollGesture resets the per-gesture state: the start values for volume,
 * brightness, position and duration are cached on a gesture's first move and cleared at its end.
 * mDismissHandler hides the progress view half a second after a gesture ends.
 */
package com.garrenor.joke;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

public class GestureUiHelper {
	private static final String TAG = "GestureUiHelper";
	/**
	 * These are the values of mOrientationTag; 0 means no direction has been chosen for the
	 * current gesture.
	 */
	private static final int ORIEN_HORIZONTAL = 2;
	private static final int ORIEN_VERTICAL = 1;

	private Activity mContext;
	private AudioManager mAudioManager;
	/** 最大声音 */
	private int mMaxVolume;
	/** 当前声音 */
	private int mCurrentVolume = -1;
	/** 当前亮度 */
	private int mIntCurrentBrightness = -1;
	/**
	 * Starts as automatic, so the first brightness slide switches the system to manual mode.
	 */
	private int mBrightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	/** 最大滑动时长（毫秒） */
	private int mMaxSlideDuration = 120000;
	/** 当前视频播放到的现在 */
	private int mCurrentPlayerProgress = -1;
	/** 播放时间 */
	private int mDuration = -1;
	private int mNewPosition = 0;
	/** 滑动方向 */
	private int mOrientationTag = 0;

	private boolean isSrolled = false;

	int windowWidth;
	int windowHeight;
	private GestureDetector mGestureDetector;
	private PlayerHelper playerHelper;

	public GestureUiHelper(Activity context, PlayerHelper playerHelper) {
		super();
		this.playerHelper = playerHelper;
		mContext = context;
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		mMaxVolume = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// 获取屏幕的尺寸，以方便进行手势相关运算
		Display disp = context.getWindowManager().getDefaultDisplay();
		// The display size is the fallback when the player view reports no size, and its width
		// sets the left/right split.
		windowWidth = disp.getWidth();
		windowHeight = disp.getHeight();
		mGestureDetector = new GestureDetector(context, new GestureListener());
	}

	/**
	 * 滑动改变声音大小
	 * 
	 * @param percent
	 */
	private void onVolumeSlide(float percent) {
		if (mCurrentVolume == -1) {
			mCurrentVolume = mAudioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (mCurrentVolume < 0)
				mCurrentVolume = 0;
		}
		// percent is a signed share of the range added to the volume at the gesture start: max 15,
		// start 5 and percent 0.54 give 5 + 8 = 13.
		int index = (int) (mMaxVolume * percent) + mCurrentVolume;
		if (index > mMaxVolume)
			index = mMaxVolume;
		else if (index < 0)
			index = 0;

		// The index goes to PlayerHelper; no volume is set in this method.
		playerHelper.setScrollProgressValue(
				PlayerHelper.DRAG_TYPE_VOLUME, index, percent);

	}

	/**
	 * 滑动改变亮度
	 * 
	 * @param percent
	 * @throws Settings.SettingNotFoundException
	 */
	private void onBrightnessSlide(float percent)
			throws Settings.SettingNotFoundException {
		// After the switch the mode is re-read, so later slides skip this block once the system
		// reports manual.
		if (mBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
			Settings.System.putInt(mContext.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			mBrightnessMode = Settings.System
					.getInt(mContext.getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE);
		}

		// Read once per gesture, as the volume is: percent is measured from the gesture start.
		if (mIntCurrentBrightness == -1) {
			mIntCurrentBrightness = Settings.System.getInt(
					mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 125);
		}
		// With start 125 and percent 0.1, index is 125 + 25 = 150, which stays within 26..255; the
		// window then gets 150/255, about 0.59.
		int index = mIntCurrentBrightness + (int) (percent * 255);
		
		if (index < 26) {
			index = 26;
		}
		if (index > 255)
			index = 255;
		
		// Writes the system-wide setting as well as the window value below, so the change lasts
		// beyond this window.
		Settings.System.putInt(mContext.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, index);

		// 同步更新当前窗口的亮度
		float brightness = index * 1.0f/255;
		WindowManager.LayoutParams wl = mContext.getWindow().getAttributes();
		if (brightness > 1) {
	         brightness = 1;  
	     }  
	     else if (brightness < 0.02f)  
	     {  
	         brightness = 0.02f;  
	     }  
		wl.screenBrightness = brightness;
		mContext.getWindow().setAttributes(wl);
		playerHelper.setScrollProgressValue(
				PlayerHelper.DRAG_TYPE_BRIGHTNESS, wl.screenBrightness, percent);

	}

	/**
	 * 滑动改变视频进度
	 * 
	 * @param percent
	 */
	private void onPlayerProgressSlide(float percent) {
		if (mDuration == -1) {
			mDuration = playerHelper.getDuration();
		}
		// Position is re-read on every move, unlike duration, so the seek target follows the
		// current playback point.
		mCurrentPlayerProgress = playerHelper.getCurrentPosition();
		if (mCurrentPlayerProgress < 0)
			mCurrentPlayerProgress = 0;
		// A swipe across the full width seeks 120 s, and the result is held at least 10 s before
		// the end and never below 0 (a video under 10 s long). For example, at 30000 ms a ratio of
		// 0.25 gives 60000 ms.
		mNewPosition = (int) (mMaxSlideDuration * percent)
				+ mCurrentPlayerProgress;
		if (mNewPosition > mDuration - 10000)
			mNewPosition = mDuration - 10000;
		if (mNewPosition < 0)
			mNewPosition = 0;

		playerHelper.setScrollProgressValue(
				PlayerHelper.DRAG_TYPE_PLAYPROGRESS, mNewPosition,
				percent);
	}

	private void endScrollGesture() {
		mCurrentVolume = -1;
		mIntCurrentBrightness = -1;
		mCurrentPlayerProgress = -1;
		mDuration = -1;
		mNewPosition = 0;
		mOrientationTag = 0;
		// Any pending hide is dropped first, so the progress view disappears 500 ms after the
		// latest gesture rather than an earlier one.
		mDismissHandler.removeMessages(0);
		if (isSrolled) {
			mDismissHandler.sendEmptyMessageDelayed(0, 500);
		}
		isSrolled = false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		// The detector drives onScroll and onSingleTapUp; only an ACTION_UP it does not consume is
		// handled here.
		if (mGestureDetector.onTouchEvent(event)) {
			ret = true;
		} else {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				if (isSrolled) {
					if (mOrientationTag == ORIEN_HORIZONTAL) {
						// Seeking happens once, on release, to the last position computed in
						// onPlayerProgressSlide.
						playerHelper.seekPlayer(mNewPosition);
						mOrientationTag=0;
					}
					endScrollGesture();
				}
				break;
			}
		}

		return ret;
	}

	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {
		/**
		 * Thresholds in pixels that the total movement from the gesture start must exceed.
		 */
		private int verticalMinistance = 10;
		private int horizontalMinistance = 10;// 滑动操作最小距离
		private int minVelocity = 5;// 滑动操作最小速度

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (e1 == null || e2 == null) {
				return true;
			}

			// In the view's own coordinates: the player may sit below a bar.
			final float mOldX = e1.getX(), mOldY = e1.getY();
			final float mNewX = e2.getX(), mNewY = e2.getY();

			// 各方向位移
			final float leftDistance = mOldX - mNewX;
			// Ratios use the total movement from e1, the gesture start. distanceX and distanceY,
			// the change since the last event, decide whether the move is mostly vertical or
			// horizontal.
			final float rightDistance = mNewX - mOldX;
			final float downDistance = mOldY - mNewY;
			final float upDistance = mNewY - mOldY;
			int nWindowWith = playerHelper.getCurrentPlayerViewWidth();
			int nWindowHeight = playerHelper.getCurrentPlayerViewHeight();
			if (nWindowWith <= 0) {
				nWindowWith = windowWidth;
			}
			if (nWindowHeight <= 0) {
				nWindowHeight = windowHeight;
			}
			// Positive when the finger moves right or up: 100 px to the right on a 400 px wide
			// view gives a ratioX of 0.25.
			float ratioX = (mNewX - mOldX) * 1.0f / nWindowWith;// 水平位移比率
			float ratioY = (mOldY - mNewY) * 1.0f / nWindowHeight;// 竖直方向位移比率

			isSrolled = true;
			float volumePercent = ratioY * 1.08f;
			// This branch takes an upward move of over 10 px and the next takes a downward one;
			// both do the same work, and a gesture already marked horizontal skips both.
			if (downDistance > verticalMinistance
					&& Math.abs(distanceY) > Math.abs(distanceX)
					&& mOrientationTag != ORIEN_HORIZONTAL) {
				mOrientationTag = ORIEN_VERTICAL;
				// A start exactly at the middle matches neither side and changes nothing.
				if (mOldX > windowWidth / 2.0) {
					playerHelper.showScrollProgressView(PlayerHelper.DRAG_TYPE_VOLUME);
					onVolumeSlide(volumePercent);
				} else if (mOldX < windowWidth / 2.0) {
					playerHelper.showScrollProgressView(PlayerHelper.DRAG_TYPE_BRIGHTNESS);
					try {
						// Brightness moves at a quarter of the drag ratio, so a full-height upward
						// drag adds 63 of 255.
						onBrightnessSlide(ratioY*1.0f/4);
					} catch (Settings.SettingNotFoundException e) {
						
						e.printStackTrace();
					}
				}
			} else if (upDistance > verticalMinistance
					&& Math.abs(distanceY) > Math.abs(distanceX)
					&& mOrientationTag != ORIEN_HORIZONTAL) {
				mOrientationTag = ORIEN_VERTICAL;
				if (mOldX > windowWidth / 2.0) {
					playerHelper.showScrollProgressView(PlayerHelper.DRAG_TYPE_VOLUME);
					onVolumeSlide(volumePercent);
				} else if (mOldX < windowWidth / 2.0) {
					playerHelper.showScrollProgressView(PlayerHelper.DRAG_TYPE_BRIGHTNESS);
					try {
						onBrightnessSlide(ratioY*1.0f/4);
					} catch (Settings.SettingNotFoundException e) {
						
						e.printStackTrace();
					}
				}
			}
			// 横向位移
			else if (leftDistance > horizontalMinistance
					&& Math.abs(distanceX) > Math.abs(distanceY)
					&& mOrientationTag != ORIEN_VERTICAL) {

				// Cancels a pending hide from an earlier gesture, so the progress view stays up
				// during this drag.
				mDismissHandler.removeMessages(0);
				mOrientationTag = ORIEN_HORIZONTAL;
				playerHelper.showScrollProgressView(PlayerHelper.DRAG_TYPE_PLAYPROGRESS);
				onPlayerProgressSlide(ratioX);
			} else if (rightDistance > horizontalMinistance
					&& Math.abs(distanceX) > Math.abs(distanceY)
					&& mOrientationTag != ORIEN_VERTICAL) {

				mDismissHandler.removeMessages(0);
				mOrientationTag = ORIEN_HORIZONTAL;
				playerHelper.showScrollProgressView(PlayerHelper.DRAG_TYPE_PLAYPROGRESS);
				onPlayerProgressSlide(ratioX);
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		public boolean onSingleTapUp(MotionEvent e) {
			playerHelper.toggleMediaControlsVisiblity();
			return super.onSingleTapUp(e);
		}
	}

	/**
	 * Binds to the Looper of the thread that builds the helper, which must have one, so the helper
	 * is built on the UI thread.
	 */
	private Handler mDismissHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			playerHelper.hideScrollProgressView();
		}
	};
}
