/*
 * A ScrollView whose first child can be dragged past the top or bottom edge and springs back on
 * release. onTouchEvent runs a small state machine over DONE, PULL_To_REFRESH and
 * RELEASE_To_REFRESH. While a pull is active it scrolls the child itself by a fraction of the
 * finger travel. onMeasure keeps innerLayout pointing at that child. On ACTION_UP or
 * resetScrollView, smoothScrollTo posts a SmoothScrollRunnable to the Handler, which eases the
 * child's scroll back to 0 over 300 ms.
 */
package com.garrenor.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ScrollView;

/**
 * 带回弹效果的滚动布局
 * 
 */
public class PullScrollView extends ScrollView {
    private static final String TAG = "PullScrollView";
    private final Handler mHandler = new Handler();
    private SmoothScrollRunnable mCurrentSmoothScrollRunnable;
    /**
     * Finger travel is divided by this before it is compared with defaultPullCount, so reaching
     * RELEASE_To_REFRESH needs 3 * 100 = 300 px of movement.
     */
    private static final int RATIO = 3;
    private static final int PULL_To_REFRESH = 1;
    private static final int RELEASE_To_REFRESH = 0;
    private static final int DONE = 2;
    private int defaultPullCount = 100;
    private View innerLayout;
    private boolean isPulling;
    private int startY;
    private int state;
    /*
     * 上下刷新的默认方式
     */
    public static final int MODE_PULL_UP = 0x012;
    public static final int MODE_PULL_DOWN = 0x011;
    private int currentMode;

    /**
     * Fraction of finger travel applied to the child's scroll: 100 px of pull moves the content 20
     * px.
     */
    private float pullRate = 0.2f;

    public void setPullRate(float pullRate) {
        this.pullRate = pullRate;
    }

    public PullScrollView(Context context) {
        super(context);
        init(context);
    }

    public PullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        state = DONE;
        canReturn = false;
    }

    private boolean isReadyForPull() {
        return (isReadyForPullDown() || isReadyForPullUp());
    }

    private boolean isReadyForPullDown() {
        return getScrollY() == 0;
    }

    private boolean isReadyForPullUp() {
        // True once the bottom of the visible area reaches the full content height, i.e. scrolled
        // to the end.
        return getScrollY() + getHeight() >= computeVerticalScrollRange();
    }

    /**
     * Set when a move is handled as a pull, so that event is consumed instead of reaching
     * ScrollView's own scrolling. It is cleared as soon as it is used.
     */
    private boolean canReturn;

    public void resetScrollView() {
        if (state == PULL_To_REFRESH || state == RELEASE_To_REFRESH) {
            state = DONE;
            smoothScrollTo(0);
        }
        isPulling = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int tempY;
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP: // 放开
            if (state == PULL_To_REFRESH || state == RELEASE_To_REFRESH) {
                state = DONE;
                smoothScrollTo(0);
            }
            isPulling = false;
            break;
        case MotionEvent.ACTION_DOWN: // 按下
            // startY is recorded only at an edge; elsewhere the first move resets it.
            if (!isPulling && isReadyForPull()) {
                startY = (int) event.getY();
            }
            break;
        case MotionEvent.ACTION_MOVE: // 移动
            tempY = (int) event.getY();
            // The first move toward an open edge starts a pull. startY is moved to this point
            // either way, so travel is measured from here.
            if (!isPulling) {
                if (tempY > startY && isReadyForPullDown()) {
                    isPulling = true;
                } else if (tempY < startY && isReadyForPullUp()) {
                    isPulling = true;
                }
                startY = tempY;
            }

            if (state == RELEASE_To_REFRESH) { // 释放刷新
                canReturn = true;

                // Example: 240 px of travel / 3 = 80, which is under 100, so the state drops back
                // to PULL_To_REFRESH. Moving back past startY against the mode's direction ends
                // the pull.
                if (Math.abs(tempY - startY) / RATIO < defaultPullCount) { // 低于拉动阀值
                    state = PULL_To_REFRESH;
                } else if ((currentMode == MODE_PULL_DOWN && tempY
                        - startY <= 0)
                        || (currentMode == MODE_PULL_UP && tempY - startY >= 0)) {
                    state = DONE;
                }
            }
            if (state == PULL_To_REFRESH) { // 下拉刷新
                canReturn = true;
                if (Math.abs(tempY - startY) / RATIO >= defaultPullCount) { // 下拉到达阀值
                    state = RELEASE_To_REFRESH;
                } else if ((currentMode == MODE_PULL_DOWN && tempY
                        - startY <= 0)
                        || (currentMode == MODE_PULL_UP && tempY - startY >= 0)) {
                    state = DONE;
                }
            }
            if (state == DONE) {
                float dY = tempY - startY;
                // A downward move at the top enters pull-down mode, and an upward move at the
                // bottom enters pull-up mode.
                if (Math.abs(dY) > 0) {
                    if ((dY >= 0.0001f) && isReadyForPullDown()) {
                        state = PULL_To_REFRESH;
                        currentMode = MODE_PULL_DOWN;
                    } else if ((dY <= 0.0001f) && isReadyForPullUp()) {
                        state = PULL_To_REFRESH;
                        currentMode = MODE_PULL_UP;
                    }
                }
            }
            if (state == PULL_To_REFRESH && innerLayout != null) {
                // Pulling down makes startY smaller than tempY, so the scroll is negative and
                // opens space above the content. For example, 100 px down at pullRate 0.2 scrolls
                // the child to -20.
                innerLayout.scrollTo(0, (int) ((startY - tempY) * pullRate));
            }
            if (state == RELEASE_To_REFRESH && innerLayout != null) {
                innerLayout.scrollTo(0, (int) ((startY - tempY) * pullRate));
            }
            if (canReturn) {
                canReturn = false;
                return true;
            }
            break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Any running animation is stopped first so that two runnables never scroll the child at once.
     * Nothing is posted when the child is already at y or has not been measured yet.
     */
    protected final void smoothScrollTo(int y) {
        if (null != mCurrentSmoothScrollRunnable) {
            mCurrentSmoothScrollRunnable.stop();
        }
        if (innerLayout != null) {
            if (innerLayout.getScrollY() != y) {
                this.mCurrentSmoothScrollRunnable = new SmoothScrollRunnable(
                        mHandler, innerLayout.getScrollY(), y);
                mHandler.post(mCurrentSmoothScrollRunnable);
            }
        }
    }

    final class SmoothScrollRunnable implements Runnable {
        static final int ANIMATION_DURATION_MS = 300;
        /**
         * Used as the delay between frames, 1000 / 10 = 100 ms, which gives about three steps over
         * the 300 ms duration.
         */
        static final int ANIMATION_FPS = 1000 / 10;
        private final Interpolator mInterpolator;
        private final int mScrollToY;
        private final int mScrollFromY;
        private final Handler mHandler;
        private boolean mContinueRunning = true;
        private long mStartTime = -1;
        private int mCurrentY = -1;

        public SmoothScrollRunnable(Handler handler, int fromY, int toY) {
            this.mHandler = handler;
            this.mScrollFromY = fromY;
            this.mScrollToY = toY;
            this.mInterpolator = new AccelerateDecelerateInterpolator();
        }

        public void run() {
            // The first run only records the start time; scrolling begins on the next post.
            if (mStartTime == -1) {
                mStartTime = System.currentTimeMillis();
            } else {
                // Elapsed time is mapped to thousandths of the duration. At 150 ms this gives 500,
                // which interpolates to 0.5. Scrolling from -60 to 0, deltaY is round(-60 * 0.5) =
                // -30, so the child sits at -60 - (-30) = -30.
                long normalizedTime = (1000 * (System.currentTimeMillis() - mStartTime))
                        / ANIMATION_DURATION_MS;
                normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);
                int deltaY = Math.round((mScrollFromY - mScrollToY)
                        * mInterpolator
                                .getInterpolation(normalizedTime / 1000f));
                mCurrentY = mScrollFromY - deltaY;
                if (innerLayout != null) {
                    innerLayout.scrollTo(0, mCurrentY);
                }
            }
            // Reposting ends once the target is reached, which the clamp to 1000 ensures after 300
            // ms, or once stop() has run.
            if (mContinueRunning && mScrollToY != mCurrentY) {
                mHandler.postDelayed(this, ANIMATION_FPS);
            }
        }

        public void stop() {
            mContinueRunning = false;
            mHandler.removeCallbacks(this);
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Refreshed on every measure, so a replaced child is picked up. Until the first measure
        // innerLayout is null and a pull does not move the content.
        if (getChildCount() > 0) {
            innerLayout = getChildAt(0);
        }
    }

    public interface OnRefreshListener {
        public void onRefresh();
    }
}
