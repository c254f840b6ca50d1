/*
 * Wraps the platform Toast. A duration of 1000 ms shows a short toast and 2000 ms a long one,
 * while LENGTH_LONG itself (1) stays long. show() needs an instance made by makeText.
 */
package com.garrenor.view;

import android.content.Context;

/**
 * 自定义时长的提示，时长以毫秒计，超过1500毫秒按长提示显示
 */
public class Toast {
	private android.widget.Toast toast;

	public static Toast makeText(Context context, CharSequence text, int duration) {
		Toast t = new Toast();
		t.toast = android.widget.Toast.makeText(context, text,
				duration == android.widget.Toast.LENGTH_LONG || duration > 1500
						? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT);
		return t;
	}

	public void show() {
		toast.show();
	}
}
