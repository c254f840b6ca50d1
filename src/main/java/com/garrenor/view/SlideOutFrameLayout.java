/*
 * Lets the user drag a screen away to the right. Nothing happens until enableSlideBack is called.
 * After that, onInterceptTouchEvent watches moves that start at the left edge and takes the
 * gesture once it goes mostly rightward, and onTouchEvent shifts the content by scrolling to a
 * negative x. On release, an ObjectAnimator animates scrollX; while it runs, mAnimator is set and
 * no new slide can start.
 */
package com.garrenor.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 可右滑关闭的页面根布局: a drag to the right that starts at the left edge moves the content along
 * with the finger. Released past a third of the width, the content slides out and the observer is
 * told; otherwise it slides back.
 */
public class SlideOutFrameLayout extends FrameLayout {

	public interface SlideBackObserver {
		public void onSlideBack();
	}

	/**
	 * Width of the left edge, in dp, where a slide may start.
	 */
	private static final int EDGE_DP = 30;

	private ObjectAnimator mAnimator;
	private final int mTouchSlop;
	private final int mEdge;
	private boolean mEnabled = false;
	private boolean mFromEdge = false;
	private boolean mDragging = false;
	private float mDownX, mDownY;
	private SlideBackObserver mObserver;

	public SlideOutFrameLayout(Context context) {
		this(context, null);
	}

	public SlideOutFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mEdge = (int) (EDGE_DP * getResources().getDisplayMetrics().density);
	}

	public void enableSlideBack() {
		mEnabled = true;
	}

	public void setOnSlideBackListener(SlideBackObserver observer) {
		mObserver = observer;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mEnabled) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mFromEdge = mDownX <= mEdge && mAnimator == null;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			// Takes the gesture only past the touch slop and only when the move is more sideways
			// than vertical, so vertical scrolling in children keeps working.
			if (mFromEdge && dx > mTouchSlop
					&& dx > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
			}
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mEnabled) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// No child took the touch. Keep the gesture only when it starts at the edge.
			mDownX = ev.getX();
			mDownY = ev.getY();
			mFromEdge = mDownX <= mEdge && mAnimator == null;
			return mFromEdge;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			// No direction check is needed here, because the gesture already belongs to this
			// layout.
			if (!mDragging && mFromEdge && dx > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				// A negative scroll shows the content shifted right; moving back left of the down
				// point clamps at 0.
				scrollTo(-(int) Math.max(0, dx), 0);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				// Example: with a width of 1080, a release 400 px in exceeds 360, so the content
				// slides out to -1080 over 250 ms and slideBack runs. At 300 px it slides back to
				// 0. A cancel always slides back.
				final boolean closing = ev.getAction() == MotionEvent.ACTION_UP
						&& -getScrollX() > getWidth() / 3;
				mAnimator = ObjectAnimator.ofInt(this, "scrollX", getScrollX(),
						closing ? -getWidth() : 0).setDuration(250);
				mAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Clearing mAnimator lets the next edge touch start a slide.
						mAnimator = null;
						if (closing) {
							slideBack();
						}
					}
				});
				mAnimator.start();
			}
			mFromEdge = false;
			return true;
		}
		// While the layout is enabled, every event that reaches here is consumed.
		return true;
	}

	private void slideBack() {
		if (mObserver != null) {
			mObserver.onSlideBack();
		}
		// The back press may only close a panel; the screen then comes back into view.
		if (!(getContext() instanceof Activity)
				|| !((Activity) getContext()).isFinishing()) {
			scrollTo(0, 0);
		}
	}
}
