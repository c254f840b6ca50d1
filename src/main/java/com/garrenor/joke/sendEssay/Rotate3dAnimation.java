/*
 * Animation that spins a view about a vertical axis while pushing it along Z, drawn through an
 * android.graphics.Camera. Each frame, applyTransformation interpolates the angle and the depth,
 * builds a 3D matrix with the camera and then shifts it so the turn is centred on the given point.
 * initialize must run before the first frame, because it creates the camera that
 * applyTransformation uses.
 */
package com.garrenor.joke.sendEssay;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical axis through (centerX, centerY), from fromDegrees to toDegrees,
 * while moving it along Z. With reverse the view moves away from 0 to depthZ over the animation;
 * without it, it comes back from depthZ to 0. JudgeEssay plays 0 to 90 with reverse, then 270 to
 * 360 without, for one card flip.
 */
public class Rotate3dAnimation extends Animation {
    private final float mFromDegrees;
    private final float mToDegrees;
    private final float mCenterX;
    private final float mCenterY;
    private final boolean mReverse;
    private final float mDepthZ;
    private Camera mCamera;

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
            boolean reverse, float depthZ) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mCenterX = centerX;
        mCenterY = centerY;
        mReverse = reverse;
        mDepthZ = depthZ;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // A new Camera is made each time initialize runs, so every start of the animation begins
        // with a clean camera.
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The angle is a linear blend: from 0 to 90 at interpolatedTime 0.5 gives 45 degrees.
        float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
        // The depth follows the same progress. With reverse and depthZ 300, time 0.5 gives z 150;
        // without reverse it gives 300 × 0.5 = 150 as well, but falling toward 0.
        float z = mReverse ? mDepthZ * interpolatedTime : mDepthZ * (1.0f - interpolatedTime);

        Matrix matrix = t.getMatrix();
        // save and restore wrap the translate and rotate, so they don't pile up across frames on
        // the same camera.
        mCamera.save();
        mCamera.translate(0.0f, 0.0f, z);
        mCamera.rotateY(degrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();

        // rotate about the centre instead of the view's top-left corner
        matrix.preTranslate(-mCenterX, -mCenterY);
        // Without this post-translate, the view would be left shifted by minus the centre after
        // the pre-translate.
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
