/*
 * The frame holds the RefreshListView and, once one is set, an empty view beside it.
 * RefreshListView's onTouchEvent moves mState from DONE through PULL_TO_REFRESH and
 * RELEASE_TO_REFRESH to REFRESHING. The header moves only through mHeaderBox's top padding, from
 * -mHeaderHeight (hidden) up to +mHeaderHeight. startRefresh is the only way into REFRESHING and
 * onRefreshComplete the only way out; pullDownToRefresh starts a refresh from code.
 */
package com.garrenor.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garrenor.joke.R;

/**
 * 下拉刷新列表的基类: a ListView whose only header row holds a LoadingLayout, hidden above the first
 * row. Pulled down from the top it shows; released once fully shown, it stays in the refreshing
 * state and the listener's onHeaderRefresh runs until onRefreshComplete. Pulling is on only while
 * a listener is set, so adapters can always count list position as data index + 1.
 */
public abstract class PullToRefreshBase extends FrameLayout {

	/**
	 * This class calls only onHeaderRefresh.
	 */
	public interface OnRefreshListener {
		public void onRefresh();

		public void onHeaderRefresh();

		public void onFooterRefresh();
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/**
	 * Finger travel is divided by RATIO, so the header shows fully after twice its height.
	 */
	private static final int RATIO = 2;

	private final RefreshListView mListView;
	private final LoadingLayout mHeader;
	/**
	 * Holds the header and takes its negative top padding: a FrameLayout such as LoadingLayout
	 * ignores one (it pads by the larger of padding and foreground padding).
	 */
	private final LinearLayout mHeaderBox;
	private final int mHeaderHeight;
	private int mState = DONE;
	private boolean mDisableScrollingWhileRefreshing = true;
	private OnRefreshListener mOnRefreshListener;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = context.getResources();
		mHeader = new LoadingLayout(context, 0,
				res.getString(R.string.pull_to_refresh_release_label),
				res.getString(R.string.pull_down_to_refresh_pull_label),
				res.getString(R.string.pull_to_refresh_refreshing_label));
		// Measures the header without limits before any layout, so mHeaderHeight is known for the
		// padding that hides it.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mHeader.measure(unspecified, unspecified);
		mHeaderHeight = mHeader.getMeasuredHeight();
		mHeaderBox = new LinearLayout(context);
		mHeaderBox.setOrientation(LinearLayout.VERTICAL);
		mHeaderBox.addView(mHeader);
		setHeaderTop(-mHeaderHeight);
		mListView = new RefreshListView(context);
		// Passing false for isSelectable keeps the header row from being clicked or selected.
		mListView.addHeaderView(mHeaderBox, null, false);
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public ListView getRefreshableView() {
		return mListView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public boolean isDisableScrollingWhileRefreshing() {
		return mDisableScrollingWhileRefreshing;
	}

	public void setDisableScrollingWhileRefreshing(boolean disable) {
		mDisableScrollingWhileRefreshing = disable;
	}

	/**
	 * Shows the header refreshing at the top of the list and tells the listener, as a pull would.
	 */
	public void pullDownToRefresh() {
		if (mState != REFRESHING && mOnRefreshListener != null) {
			// Scrolls to the top first so the refreshing header is in view.
			mListView.setSelection(0);
			startRefresh();
		}
	}

	/**
	 * Hides the header again.
	 */
	public void onRefreshComplete() {
		// Resets the header even when no refresh is running; the touch code also calls this to
		// abandon a pull.
		mState = DONE;
		mHeader.reset();
		setHeaderTop(-mHeaderHeight);
	}

	private void startRefresh() {
		mState = REFRESHING;
		setHeaderTop(0);
		mHeader.refreshing();
		mOnRefreshListener.onHeaderRefresh();
	}

	private void setHeaderTop(int top) {
		mHeaderBox.setPadding(0, top, 0, 0);
	}

	private final class RefreshListView extends ListView implements
			EmptyViewMethodAccessor {

		private float mStartY;
		private boolean mTracking;
		/**
		 * True once this gesture pulls the header. The list itself got a cancel then.
		 */
		private boolean mPulled;

		RefreshListView(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			if (mState == REFRESHING) {
				// While refreshing with scrolling disabled, the event is consumed and dropped, so
				// the list does not move.
				return mDisableScrollingWhileRefreshing || super.onTouchEvent(ev);
			}
			if (mOnRefreshListener == null) {
				return super.onTouchEvent(ev);
			}
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mTracking = false;
				mPulled = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Tracking starts at the first move seen with the list at its top. mStartY is
				// therefore where the top was reached, not where the finger went down.
				if (!mTracking && isAtTop()) {
					mTracking = true;
					mStartY = ev.getY();
				}
				if (mTracking) {
					// The cast applies to the difference before the integer division. With a 60 px
					// header, a 130 px move gives a pull of 65, which is at least 60: the state
					// becomes release-to-refresh and the top padding is 5.
					int pull = (int) (ev.getY() - mStartY) / RATIO;
					if (pull > 0) {
						if (!mPulled) {
							// The list must not take the pull as a scroll, tap or long press.
							mPulled = true;
							MotionEvent cancel = MotionEvent.obtain(ev);
							cancel.setAction(MotionEvent.ACTION_CANCEL);
							super.onTouchEvent(cancel);
							cancel.recycle();
						}
						setPull(pull);
						return true;
					}
					// Moving back above the start point hides the header again and lets the list
					// scroll normally.
					if (mState != DONE) {
						onRefreshComplete();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A row that takes the next ACTION_DOWN keeps it from here, so tracking ends now.
				mTracking = false;
				if (mPulled) {
					mPulled = false;
					// Only a release (not a cancel) in the release state starts the refresh;
					// anything else hides the header.
					if (mState == RELEASE_TO_REFRESH
							&& ev.getAction() == MotionEvent.ACTION_UP) {
						startRefresh();
					} else {
						onRefreshComplete();
					}
					return true;
				}
				break;
			}
			return super.onTouchEvent(ev);
		}

		private boolean isAtTop() {
			// An empty list counts as being at the top.
			return getFirstVisiblePosition() == 0
					&& (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
		}

		private void setPull(int pull) {
			// The padding is capped at one header height below the header's natural place, reached
			// when pull equals twice the height.
			setHeaderTop(Math.min(pull, mHeaderHeight * 2) - mHeaderHeight);
			if (pull >= mHeaderHeight) {
				// The header's labels change only when the threshold is crossed, not on every
				// move.
				if (mState != RELEASE_TO_REFRESH) {
					mHeader.releaseToRefresh();
				}
				mState = RELEASE_TO_REFRESH;
			} else {
				if (mState == RELEASE_TO_REFRESH) {
					mHeader.pullToRefresh();
				}
				mState = PULL_TO_REFRESH;
			}
		}

		/**
		 * The empty view is shown in the frame around this list.
		 */
		@Override
		public void setEmptyView(View emptyView) {
			ViewParent parent = emptyView.getParent();
			if (parent != PullToRefreshBase.this) {
				// A view can have only one parent, so it is detached from any other parent first;
				// otherwise addView would throw.
				if (parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(emptyView);
				}
				PullToRefreshBase.this.addView(emptyView, new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			// Hands the view to ListView's own setEmptyView, which shows it and hides the list
			// while the adapter is empty.
			setEmptyViewInternal(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
