/*
 * Stand-in for the Tencent Open SDK's QQAuth (QQ sign-in): login completes its IUiListener, on
 * the main thread, with {"ret":0,"openid","access_token","expires_in"} for the one local QQ
 * identity, and the session then holds that token. The identity's open id is made once per
 * install and kept in SharedPreferences; each login issues a new token. No QQ server is reached.
 */
package com.tencent.connect.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class QQAuth {
	/** Lifetime of an issued token: 90 days, in seconds. */
	private static final long TOKEN_LIFETIME = 90L * 24 * 3600;
	private static final String PREFS_NAME = "qq_sdk_local_account";
	private static final String KEY_OPEN_ID = "openid";

	private final Context context;
	private final QQToken qqToken;

	/**
	 * appId is not kept here; the Tencent SDK ties the session to that app.
	 */
	private QQAuth(String appId, Context context) {
		this.context = context.getApplicationContext();
		this.qqToken = new QQToken();
	}

	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth(appId, context);
	}

	public boolean isSessionValid() {
		return qqToken.isSessionValid();
	}

	public QQToken getQQToken() {
		return qqToken;
	}

	/** expiresInSecond: the seconds the token has left. */
	public void setAccessToken(String accessToken, String expiresInSecond) {
		long expiresIn = 0;
		try {
			expiresIn = Long.parseLong(expiresInSecond);
		} catch (NumberFormatException e) {
		}
		qqToken.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(Context context, String openId) {
		qqToken.setOpenId(openId);
	}

	/**
	 * activity and scope go unused here; the Tencent SDK opens QQ's sign-in screen from the
	 * activity, asking for scope.
	 */
	public void login(Activity activity, String scope, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONObject response = new JSONObject();
				try {
					String openId = getLocalOpenId();
					String accessToken = UUID.randomUUID().toString().replace("-", "")
							.toUpperCase(Locale.US);
					response.put("ret", 0);
					response.put("openid", openId);
					response.put("access_token", accessToken);
					response.put("expires_in", TOKEN_LIFETIME);
					qqToken.setOpenId(openId);
					qqToken.setAccessToken(accessToken, TOKEN_LIFETIME);
				} catch (JSONException e) {
					if (listener != null) {
						listener.onError(new UiError(-1, e.toString(), null));
					}
					return;
				}
				if (listener != null) {
					listener.onComplete(response);
				}
			}
		});
	}

	/** The local identity's open id: 32 hex digits, made on first use. */
	private synchronized String getLocalOpenId() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String openId = prefs.getString(KEY_OPEN_ID, null);
		if (TextUtils.isEmpty(openId)) {
			openId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
			prefs.edit().putString(KEY_OPEN_ID, openId).commit();
		}
		return openId;
	}
}
