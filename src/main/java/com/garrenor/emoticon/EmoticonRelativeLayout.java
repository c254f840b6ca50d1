/*
 * Uses its own height change as a signal that the soft keyboard opened and then shows the bound
 * panel in keyboard mode. Nothing happens until setEmoticonInputPopupView is called.
 */
package com.garrenor.emoticon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root of the editor screens: when the soft keyboard opens (the layout gets shorter), the emoticon
 * panel shows in its keyboard mode, in place of the picker or after it was dismissed.
 */
public class EmoticonRelativeLayout extends RelativeLayout {

	private EmoticonPopupable mPopupable;

	public EmoticonRelativeLayout(Context context) {
		super(context);
	}

	public EmoticonRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEmoticonInputPopupView(EmoticonPopupable popupable) {
		mPopupable = popupable;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// oldh > 0 skips the first layout; a shrink such as 1800 to 1100 px counts as the keyboard
		// opening, unless the panel already shows with the keyboard.
		if (mPopupable != null && oldh > 0 && h < oldh
				&& !(mPopupable.isShowing() && mPopupable.isSoftInputMode())) {
			// Not during this layout pass, which the panel change would alter.
			post(new Runnable() {
				@Override
				public void run() {
					mPopupable.show();
				}
			});
		}
	}
}
