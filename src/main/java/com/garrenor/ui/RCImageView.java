/*
 * ImageView with rounded corners, made by painting over the image and not by clipping. After the
 * normal draw, a rounded-rect path with inverse fill paints everything outside the rectangle in
 * the mask colour. The mask colour must match whatever lies behind the view, or the corners show
 * as patches of colour.
 */
package com.garrenor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片: the corners outside a rounded rectangle are painted in the colour of the background
 * behind the view (setColor).
 */
public class RCImageView extends ImageView {

	private static final float RADIUS_DP = 6;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mMask = new Path();
	private final RectF mRect = new RectF();
	private final float mRadius;

	public RCImageView(Context context) {
		this(context, null);
	}

	public RCImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is 6dp in pixels: at density 2 it is 12px.
		mRadius = RADIUS_DP * getResources().getDisplayMetrics().density;
		// White is the default mask colour until setColor changes it.
		mPaint.setColor(Color.WHITE);
	}

	public void setColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The image is drawn first, so the corner paint lands on top of it.
		super.onDraw(canvas);
		mRect.set(0, 0, getWidth(), getHeight());
		mMask.reset();
		mMask.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
		// Inverse winding fills the area outside the rounded rectangle, inside the canvas, which
		// is just the four corners.
		mMask.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.drawPath(mMask, mPaint);
	}
}
