/*
 * Fades a view in with a one-shot alpha animation.
 */
package com.garrenor.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class AnimationUtils {

    /**
     * 第一帧alpha值为0，最后一帧alpha为1.0
     * 第一帧完全透明，最后一帧完全不透明
     * @param v
     * @param duration
     */
    public static void setShowAnimation(View v, int duration) {
        // A null view or a negative duration does nothing; a duration of zero shows the view at
        // once.
        if (v == null || duration < 0)
            return;

        // Clearing first cancels any running fade, and setFillAfter keeps the view fully opaque
        // once the fade ends.
        v.clearAnimation();
        AlphaAnimation mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
        mShowAnimation.setDuration(duration);
        mShowAnimation.setFillAfter(true);
        v.startAnimation(mShowAnimation);
    }

}
