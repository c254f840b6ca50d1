/*
 * Stand-in for the Tencent Open SDK's Tencent Weibo API (com.tencent.t.Weibo), a closed service:
 * a post completes its IUiListener, on the main thread, with {"ret":0,"data":{"id","time"}} while
 * the QQ session is valid, and with {"ret":100030} (sign in again, as the callers read it)
 * otherwise. A picture post whose file is missing ends in onError. Nothing is posted anywhere.
 */
package com.tencent.t;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Weibo {
	private static final int RET_NEED_LOGIN = 100030;

	private final QQToken token;

	public Weibo(Context context, QQToken token) {
		this.token = token;
	}

	/**
	 * content is dropped here; the Tencent SDK posts it as the text.
	 */
	public void sendText(String content, IUiListener listener) {
		post(null, listener);
	}

	public void sendPicText(String content, String picPath, IUiListener listener) {
		post(picPath == null ? "" : picPath, listener);
	}

	private void post(final String picPath, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (picPath != null && !new File(picPath).isFile()) {
					listener.onError(new UiError(-1, "picture not found", picPath));
					return;
				}
				try {
					JSONObject response = new JSONObject();
					if (token == null || !token.isSessionValid()) {
						response.put("ret", RET_NEED_LOGIN);
					} else {
						long now = System.currentTimeMillis();
						response.put("ret", 0);
						response.put("data", new JSONObject().put("id", String.valueOf(now))
								.put("time", now / 1000L));
					}
					listener.onComplete(response);
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.toString(), null));
				}
			}
		});
	}
}
