/*
 * Stand-in for the Sina Weibo SDK's AccessTokenKeeper: keeps the Weibo token in SharedPreferences,
 * so readAccessToken gives back what writeAccessToken stored (empty after clear).
 */
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

public class AccessTokenKeeper {
	private static final String PREFS_NAME = "weibo_access_token";
	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_TIME = "expires_time";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		if (context == null || token == null) {
			return;
		}
		getPrefs(context).edit()
				.putString(KEY_UID, token.getUid())
				.putString(KEY_ACCESS_TOKEN, token.getToken())
				.putLong(KEY_EXPIRES_TIME, token.getExpiresTime())
				.commit();
	}

	/** Never null: with nothing stored, the token is empty and not valid. */
	public static Oauth2AccessToken readAccessToken(Context context) {
		if (context == null) {
			return new Oauth2AccessToken("", "", 0);
		}
		SharedPreferences prefs = getPrefs(context);
		return new Oauth2AccessToken(prefs.getString(KEY_UID, ""),
				prefs.getString(KEY_ACCESS_TOKEN, ""), prefs.getLong(KEY_EXPIRES_TIME, 0));
	}

	public static void clear(Context context) {
		if (context == null) {
			return;
		}
		getPrefs(context).edit().clear().commit();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
