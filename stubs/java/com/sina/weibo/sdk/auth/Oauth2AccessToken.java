/*
 * Stand-in for the Sina Weibo SDK's Oauth2AccessToken: a Weibo access token with its user id and
 * the time it ends.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private String uid = "";
	private String token = "";
	/** When the token ends, in epoch milliseconds; 0 when unknown. */
	private long expiresTime = 0;

	public Oauth2AccessToken(String uid, String token, long expiresTime) {
		this.uid = uid == null ? "" : uid;
		this.token = token == null ? "" : token;
		this.expiresTime = expiresTime;
	}

	/**
	 * Reads the Bundle an authorization completes with. "expires_in" is the token's lifetime in
	 * seconds from now.
	 */
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		if (values == null) {
			return null;
		}
		long expiresTime = 0;
		try {
			expiresTime = System.currentTimeMillis()
					+ Long.parseLong(values.getString("expires_in")) * 1000L;
		} catch (NumberFormatException e) {
		}
		return new Oauth2AccessToken(values.getString("uid"),
				values.getString("access_token"), expiresTime);
	}

	/** True while a token is held and has not ended. */
	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token)
				&& (expiresTime == 0 || System.currentTimeMillis() < expiresTime);
	}

	public String getToken() {
		return token;
	}

	public String getUid() {
		return uid;
	}

	public long getExpiresTime() {
		return expiresTime;
	}
}
