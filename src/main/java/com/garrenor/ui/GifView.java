/*
 * Custom view that plays GIF bytes with android.graphics.Movie, or shows a still cover.
 * setGifImage decodes the bytes, chooses the movie or a fallback bitmap, sets the starting mode
 * from mType and notifies the listener. onMeasure sizes the view from setShowDimension or the
 * image's own size, and onDraw either draws one movie frame and schedules the next, or stretches
 * the cover over the view. showAnimation and showCover switch modes later.
 */
package com.garrenor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 显示GIF: the cover (first frame) or the playing animation. The platform's Movie decodes the
 * bytes; when it cannot, the first frame from BitmapFactory is shown as the cover.
 */
public class GifView extends View {

	/**
	 * What shows once the bytes are decoded: the cover, or the animation at once.
	 */
	public enum GifImageType {
		COVER, ANIMATION
	}

	public interface OnDecodeFinishListener {
		public void onFinish(GifView gifView);
	}

	private Movie mMovie;
	private Bitmap mCover;
	private GifImageType mType = GifImageType.COVER;
	private boolean mAnimating = false;
	private long mAnimationStart;
	private int mShowWidth = -1;
	private int mShowHeight = -1;
	private OnDecodeFinishListener mOnDecodeFinishListener;

	public GifView(Context context) {
		this(context, null);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Movie draws only on a software canvas.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public void setOnDecodeListener(OnDecodeFinishListener listener) {
		mOnDecodeFinishListener = listener;
	}

	public void setGifImageType(GifImageType type) {
		mType = type;
	}

	public void setGifImage(byte[] bytes) {
		// bytes must not be null, since its length is read.
		mMovie = Movie.decodeByteArray(bytes, 0, bytes.length);
		// A movie that decodes with a zero or negative size counts as a failure, which sends the
		// code down the bitmap fallback.
		if (mMovie != null && (mMovie.width() <= 0 || mMovie.height() <= 0)) {
			mMovie = null;
		}
		// The cover bitmap is decoded only when there is no movie, so at most one of the two is
		// ever set.
		mCover = mMovie == null ? BitmapFactory.decodeByteArray(bytes, 0,
				bytes.length) : null;
		// The chosen type only sets the starting mode. Calling setGifImageType after this changes
		// nothing until the next setGifImage.
		mAnimating = mType == GifImageType.ANIMATION;
		mAnimationStart = SystemClock.uptimeMillis();
		// The intrinsic size may have changed, so both layout and redraw are requested.
		requestLayout();
		invalidate();
		// The listener runs synchronously on the calling thread, after the state above is set.
		if (mOnDecodeFinishListener != null) {
			mOnDecodeFinishListener.onFinish(this);
		}
	}

	public int getGifWidth() {
		// Returns 0 before any bytes have decoded; onMeasure then falls back to 0 unless
		// setShowDimension gave a size.
		return mMovie != null ? mMovie.width() : mCover != null ? mCover.getWidth() : 0;
	}

	public int getGifHeigth() {
		return mMovie != null ? mMovie.height() : mCover != null ? mCover.getHeight() : 0;
	}

	/**
	 * Size the GIF is drawn at, in pixels.
	 */
	public void setShowDimension(int width, int height) {
		mShowWidth = width;
		mShowHeight = height;
		requestLayout();
		invalidate();
	}

	public void showAnimation() {
		mAnimating = true;
		// Animation restarts from frame 0 each time. Without a Movie, only the cover is drawn, so
		// this has no visible effect.
		mAnimationStart = SystemClock.uptimeMillis();
		invalidate();
	}

	public void showCover() {
		// With a movie, the cover is frame 0, because onDraw uses time 0 when not animating.
		mAnimating = false;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sizes of 0 or less, including the default -1, mean the GIF's own size is used.
		// resolveSize then fits the size to the parent's spec.
		int w = mShowWidth > 0 ? mShowWidth : getGifWidth();
		int h = mShowHeight > 0 ? mShowHeight : getGifHeigth();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec),
				resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie != null) {
			int duration = mMovie.duration();
			int time = 0;
			if (mAnimating && duration > 0) {
				// The elapsed time wraps around the movie length: duration 1000 ms and 2350 ms
				// elapsed gives frame time 350. A duration of 0 always gives frame 0.
				time = (int) ((SystemClock.uptimeMillis() - mAnimationStart) % duration);
			}
			mMovie.setTime(time);
			canvas.save();
			// The scale is set on each axis separately to fill the view, so a show size with
			// another aspect ratio stretches the image.
			canvas.scale((float) getWidth() / mMovie.width(),
					(float) getHeight() / mMovie.height());
			mMovie.draw(canvas, 0, 0);
			canvas.restore();
			if (mAnimating && duration > 0) {
				// A redraw every 20 ms, about 50 frames a second, for as long as the animation
				// runs.
				postInvalidateDelayed(20);
			}
		} else if (mCover != null) {
			// A null source rect means the whole bitmap, stretched to the view's bounds.
			canvas.drawBitmap(mCover, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
	}
}
