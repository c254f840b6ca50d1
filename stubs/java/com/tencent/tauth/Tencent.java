/*
 * Stand-in for the Tencent Open SDK's Tencent entry point: shareToQzone completes its IUiListener,
 * on the main thread, with {"ret":0}. Nothing is posted anywhere.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQzone(Activity activity, Bundle params, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				try {
					listener.onComplete(new JSONObject().put("ret", 0));
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.toString(), null));
				}
			}
		});
	}
}
