/*
 * TextView that plays a short "float up and fade" effect for like and dislike feedback. The text
 * defaults to a string resource when the layout gives none. start makes the view visible, runs a
 * 600 ms move-and-fade and hides the view again at the end.
 */
package com.garrenor.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.garrenor.joke.R;

/**
 * 顶/踩的"+1"动画: start() shows the text (by default "+1"), floats it up while it fades, then
 * hides it again.
 */
public class ActionAnimView extends TextView {

	public ActionAnimView(Context context) {
		this(context, null);
	}

	public ActionAnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default text and colour apply only when the XML set no text, so a layout can supply
		// its own label.
		if (TextUtils.isEmpty(getText())) {
			setText(R.string.action_increase);
			setTextColor(getResources().getColor(R.color.ss_anim_increase_text));
		}
	}

	public void start() {
		setVisibility(View.VISIBLE);
		// true makes the set's interpolator shared by both child animations.
		AnimationSet set = new AnimationSet(true);
		// A Y delta of -1 relative to self moves the view up by one full view height.
		set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1));
		set.addAnimation(new AlphaAnimation(1, 0));
		set.setDuration(600);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// INVISIBLE keeps the view's layout space. The animation doesn't fill after, so
				// the view returns to its place while hidden, ready for the next start.
				setVisibility(View.INVISIBLE);
			}
		});
		startAnimation(set);
	}
}
