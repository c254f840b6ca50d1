/*
 * Header or footer view for a pull-to-refresh list. It inflates pull_to_refresh_header into itself
 * and drives an arrow image, a label, a progress bar and a last-update row. The owning list calls
 * pullToRefresh and releaseToRefresh as the pull crosses its threshold, refreshing while loading,
 * and reset, resetFailed or setLastPage afterwards. Each call only changes the text, visibility
 * and animation of these shared children. Labels passed to setPullLabel and setReleaseLabel are
 * shown from the next state change on.
 */
package com.garrenor.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrenor.joke.R;

/**
 * 加载时listview的header/footer界面
 */
public class LoadingLayout extends FrameLayout {

    /**
     * 上拉顶部图
     */
    private final ImageView mHeaderImage;

    /**
     * 上拉框中的文字
     */
    private final TextView mHeaderText;

    /**
     * 上拉框中的刷新进条
     */
    private final ProgressBar mHeaderProgress;

    private final View mTimelayout;

    private final TextView mTimeText;

    /**
     * Two 300 ms half turns about the image centre. fillAfter keeps the arrow at its end angle
     * between calls, so releaseToRefresh flips it and pullToRefresh flips it back.
     */
    private final Animation mRotateAnimation, mResetRotateAnimation;
    /**
     * 上拉提示文字
     */
    private String mPullLabel;

    /**
     * 释放后提示文字
     */
    private String mReleaseLabel;

    public LoadingLayout(Context context, int mode, String releaseLabel,
            String pullLabel, String refreshingLabel) {
        super(context);

        // Because attachToRoot is true, the layout becomes a child of this FrameLayout and the
        // returned view is this one, so the lookups below search within it.
        View header = LayoutInflater.from(context).inflate(
                R.layout.pull_to_refresh_header, this, true);
        mHeaderText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        mHeaderImage = (ImageView) header
                .findViewById(R.id.pull_to_refresh_image);
        mHeaderProgress = (ProgressBar) header
                .findViewById(R.id.pull_to_refresh_progress);
        mTimelayout = header.findViewById(R.id.refreshTime_layout);
        mTimeText = (TextView) header.findViewById(R.id.update_lasttime);

        final Interpolator interpolator = new LinearInterpolator();
        mRotateAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(interpolator);
        mRotateAnimation.setDuration(300);
        mRotateAnimation.setFillAfter(true);

        mResetRotateAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mResetRotateAnimation.setInterpolator(interpolator);
        mResetRotateAnimation.setDuration(300);
        mResetRotateAnimation.setFillAfter(true);

        mReleaseLabel = releaseLabel;
        mPullLabel = pullLabel;

        // Mode 33 shows the pull label and the up-release image and hides the time row. Any other
        // mode only sets the pull-down image and leaves the text and time row as the layout
        // defines them.
        switch (mode) {
        case 33:
            mHeaderText.setText(mPullLabel);
            mHeaderImage.setImageResource(R.drawable.refresh_list_release_up);
            mTimelayout.setVisibility(View.GONE);
            break;

        default:
            mHeaderImage.setImageResource(R.drawable.refresh_list_pull_down);
            break;
        }
    }

    /**
     * Shows a fixed label with no arrow or progress bar; reset brings back the arrow and the pull
     * label.
     */
    public void setInternalText(String lable) {
        mHeaderText.setText(lable);
        mHeaderImage.setVisibility(View.GONE);
        mHeaderProgress.setVisibility(View.GONE);
    }

    /**
     * 设置到底了背景
     */
    public void setLastPage() {
        mHeaderImage.setVisibility(View.GONE);
        mHeaderProgress.setVisibility(View.GONE);
    }

    /**
     * 复位
     */
    public void reset() {
        mHeaderText.setVisibility(View.VISIBLE);
        mHeaderText.setText(mPullLabel);
        mHeaderImage.setVisibility(View.VISIBLE);
        mHeaderProgress.setVisibility(View.GONE);
    }

    /**
     * Unlike reset, this keeps the current text and leaves the arrow hidden.
     */
    public void resetFailed() {
        mHeaderText.setVisibility(View.VISIBLE);
        mHeaderImage.setVisibility(View.GONE);
        mHeaderProgress.setVisibility(View.GONE);
    }

    /**
     * 释放刷新
     */
    public void releaseToRefresh() {
        mHeaderText.setText(mReleaseLabel);
        // Clearing first makes the flip start from its own start angle even if the reverse flip is
        // still running.
        mHeaderImage.clearAnimation();
        mHeaderImage.startAnimation(mRotateAnimation);
    }

    /**
     * 刷新中
     */
    public void refreshing() {
        // Only the progress bar stays visible. reset or resetFailed must be called to show the
        // text again.
        mHeaderText.setVisibility(View.GONE);
        mHeaderImage.clearAnimation();
        mHeaderImage.setVisibility(View.GONE);
        mHeaderProgress.setVisibility(View.VISIBLE);
    }

    public void setPullLabel(String pullLabel) {
        mPullLabel = pullLabel;
    }

    public void setRefreshingLabel(String refreshingLabel) {
    }

    public void setReleaseLabel(String releaseLabel) {
        mReleaseLabel = releaseLabel;
    }

    public void setReleaseImg(int img) {
        mHeaderImage.setImageResource(img);
    }

    /**
     * 小于阀，上拉刷新
     */
    public void pullToRefresh() {
        mHeaderText.setText(mPullLabel);
        mHeaderImage.clearAnimation();
        mHeaderImage.startAnimation(mResetRotateAnimation);
    }

    public void setTextColor(int color) {
        mHeaderText.setTextColor(color);
    }

    public void setTextSize(float size) {
        mHeaderText.setTextSize(size);
    }

    public void setUpdateTime(String time) {
        // A null or empty time hides the whole row rather than showing an empty label.
        if (TextUtils.isEmpty(time)) {
            mTimelayout.setVisibility(View.GONE);
        } else {
            mTimelayout.setVisibility(View.VISIBLE);
            mTimeText.setText(time);
        }
    }

}
