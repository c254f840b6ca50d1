/*
 * Parents clear the no-intercept flag when they dispatch each ACTION_DOWN, before the event
 * reaches this layout. The flag is therefore set again on every down and holds for that gesture.
 * The request travels up through every ancestor.
 */
package com.garrenor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Keeps its gestures (e.g. the player's seek and volume drags) for its children: on each touch
 * down it asks the parents, such as SlideOutFrameLayout, not to intercept.
 */
public class SlideInterceptRelativeLayout extends RelativeLayout {

	public SlideInterceptRelativeLayout(Context context) {
		super(context);
	}

	public SlideInterceptRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return super.dispatchTouchEvent(ev);
	}
}
