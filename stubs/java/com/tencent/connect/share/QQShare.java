/*
 * Stand-in for the Tencent Open SDK's QQShare (share to a QQ friend): shareToQQ completes its
 * IUiListener, on the main thread, with {"ret":0}. Nothing is sent anywhere.
 */
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQShare {
	public QQShare(Context context, QQToken token) {
	}

	/**
	 * params go unread here; the Tencent SDK builds the share from them and validates them.
	 */
	public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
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
